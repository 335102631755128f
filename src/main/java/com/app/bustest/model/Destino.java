/*
 * Serializable destination of a line: a display name, a numeric code and, optionally, the id of
 * the line it belongs to.
 */
package com.app.bustest.model;

import java.io.Serializable;

public class Destino  implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nombreDestino;
    private int codigoDestino;
    private String idLinea;

    /**
     * Leaves idLinea null. BusService.getParadasDestino reads that id to load the line's stops, so
     * a Destino passed there needs the three-argument constructor.
     */
    public Destino(String nombreDestino, int codigoDestino) {
        this.nombreDestino = nombreDestino;
        this.codigoDestino = codigoDestino;
    }

    public Destino(String nombre, int codigoDestino, String idLinea) {
        this.nombreDestino = nombre;
        this.codigoDestino = codigoDestino;
        this.idLinea= idLinea;
    }

    public String getNombreDestino() {
        return nombreDestino;
    }

    public int getCodigoDestino() {
        return codigoDestino;
    }

    public String getIdLinea() {
        return idLinea;
    }
}

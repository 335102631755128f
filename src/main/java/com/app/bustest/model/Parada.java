/*
 * Serializable stop as seen by one line, optionally tied to a group id, a line id and a Destino.
 * The two-argument constructor keeps only the line name and the stop number, leaving the rest null
 * or 0. GeoService builds the stops for arrival results this way, and BusService matches them by
 * line name.
 */
package com.app.bustest.model;

import java.io.Serializable;

public class Parada implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nombreLinea;
    private String nombreParada;
    private int numeroParada;
    private int idGrupo;
    private int idLinea;
    private Destino destino;

    public Parada(String nombreLinea, String nombreParada, int numeroParada,
                  int idGrupo, int idLinea, Destino destino) {

        this.nombreLinea = nombreLinea;
        this.nombreParada = nombreParada;
        this.numeroParada = numeroParada;
        this.idGrupo = idGrupo;
        this.idLinea = idLinea;
        this.destino = destino;

    }

    public Parada(String nombreLinea, int numeroParada) {
        this.nombreLinea = nombreLinea;
        this.numeroParada = numeroParada;
    }

    public String getNombreParada() {
        return nombreParada;
    }

    public int getNumeroParada() {
        return numeroParada;
    }

    public String getNombreLinea() {
        return nombreLinea;
    }

    public int getIdGrupo() {
        return idGrupo;
    }

    public int getIdLinea() {
        return idLinea;
    }

    public Destino getDestino() {
        return destino;
    }

    @Override
    public String toString() {
        // A stop number of 0 is treated as absent. Example: 1234 with the name "Sol" gives "1234 -
        // Sol", while 0 gives just "Sol".
        return (numeroParada != 0 ? String.valueOf(numeroParada) + " - " : "") + nombreParada;
    }

}

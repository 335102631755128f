/*
 * Stop row for one line and direction, with name, position on the route, destination name,
 * distance from the start and an optional attached TiempoBus. The direction is never set directly:
 * setSentido takes a direction code string, keeps it, and maps it to 1 or 2.
 */
package com.app.bustest.model;

public class DBParada {

    private String numLinea;
    /**
     * Holds 1 or 2 once a recognised code has been passed to setSentido, otherwise 0.
     */
    private int sentido;

    private String numParada;
    private String nombreParada;
    private int ordenParada;
    private String nombreDestino;
    private Long distanciaCabecera;


    private String codigoSentido;
    private TiempoBus solicitudTiempo;


    public Long getDistanciaCabecera() {
        return distanciaCabecera;
    }

    public void setDistanciaCabecera(Long distanciaCabecera) {
        this.distanciaCabecera = distanciaCabecera;
    }

    public String getNumLinea() {
        return numLinea;
    }

    public void setNumLinea(String numLinea) {
        this.numLinea = numLinea;
    }

    public int getSentido() {
        return sentido;
    }

    /**
     * Codes "10" and "19" give direction 1, and "20" and "29" give direction 2. Any other code is
     * stored but leaves sentido at its previous value, which is 0 on a new object. The code must
     * not be null, since equals is called on it.
     */
    public void setSentido(String codigoSentido) {
        this.codigoSentido = codigoSentido;

        if (codigoSentido.equals("10") || codigoSentido.equals("19"))
            this.sentido = 1;

        if (codigoSentido.equals("20") || codigoSentido.equals("29"))
            this.sentido = 2;

    }

    public String getNumParada() {
        return numParada;
    }

    public void setNumParada(String numParada) {
        this.numParada = numParada;
    }

    public String getNombreParada() {
        return nombreParada;
    }

    public int getOrdenParada() {
        return ordenParada;
    }

    public void setNombreParada(String nombreParada) {
        this.nombreParada = nombreParada;
    }

    public void setOrdenParada(int ordenParada) {
        this.ordenParada = ordenParada;
    }

    public String getNombreDestino() {
        return nombreDestino;
    }

    public void setNombreDestino(String nombreDestino) {
        this.nombreDestino = nombreDestino;
    }
    public TiempoBus getSolicitudTiempo() {
        return solicitudTiempo;
    }

    public void setSolicitudTiempo(TiempoBus solicitud) {
        this.solicitudTiempo = solicitud;
    }

}

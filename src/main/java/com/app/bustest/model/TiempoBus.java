/*
 * Serializable arrival estimate: the seconds left until the bus arrives and its distance,
 * optionally with the Parada it belongs to. The display strings are derived on demand by Toolbox
 * from these two numbers.
 */
package com.app.bustest.model;

import java.io.Serializable;

public class TiempoBus implements Serializable {

    private static final long serialVersionUID = 1L;

    private long tiempoRestante;
    private long distanciaBus;
    private Parada parada;

    public TiempoBus(long tiempoRestante, long distanciaBus) {
        this.tiempoRestante= tiempoRestante;
        this.distanciaBus = distanciaBus;
    }

    public TiempoBus(long tiempoRestante, long distanciaBus, Parada p) {
        this.tiempoRestante = tiempoRestante;
        this.distanciaBus = distanciaBus;
        this.parada = p;
    }

    public long getTiempoRestante(){
        return tiempoRestante;
    }

    public long getDistanciaBus(){
        return distanciaBus;
    }

    public Parada getParada() { return parada; }

    public String getShowFormatTiempoRestante(){
        return Toolbox.formatearMinutos(tiempoRestante);
    }

    public String getShowFormatDistanciaBus(){
        // The time is passed too, because Toolbox chooses the distance text from the derived
        // minutes as well as from the distance.
        return Toolbox.formatearDistancia(distanciaBus,tiempoRestante);
    }

    @Override
    public String toString(){

        // Needs parada to be set, so only objects built with the three-argument constructor can be
        // printed this way.
        return "Linea:"+parada.getNombreLinea()+" (T: "+this.getShowFormatTiempoRestante() +" - D: "+ this.getShowFormatDistanciaBus()+") ";

    }

}

/*
 * Holds an hour, minutes and a duration passed to the constructor. There are no setters, so the
 * values stay fixed, and the constructor does no range checks.
 */
package com.app.bustest.model;

public class ActualizacionProgramada {

    private int hora;

    private int minutos;

    private int duracion;

    public ActualizacionProgramada(int hora, int minutos, int duracion) {
        this.hora = hora;
        this.minutos = minutos;
        this.duracion = duracion;
    }

    public int getHora() {
        return hora;
    }

    public int getMinutos() {
        return minutos;
    }

    public int getDuracion() {
        return duracion;
    }
}

/*
 * Line with numeric ids, display names and the stops of each direction as two lists of DBParada.
 * The six-argument constructor fixes the scalar values; the empty constructor leaves the strings
 * null and the ids 0. Neither constructor sets the stop lists, which stay null until setSentido1
 * or setSentido2 is called.
 */
package com.app.bustest.model;

import java.util.ArrayList;

public class Linea {

    private int idLinea;
    private String nombreLinea;
    private String nombreCabecera;
    private String nombreDestino;
    private int idSubGrupo;
    private int idGrupo;


    /**
     * The getters return these same list objects, so changes a caller makes to a returned list
     * show up in this Linea.
     */
    ArrayList<DBParada> sentido1;
    ArrayList<DBParada> sentido2;


    public Linea() {

    }

    public Linea(int idLinea, String nombreLinea, String nombreCabecera,
                 String nombreDestino, int idSubGrupo, int idGrupo) {

        this.idLinea = idLinea;
        this.nombreLinea = nombreLinea;
        this.nombreCabecera = nombreCabecera;
        this.nombreDestino = nombreDestino;

        this.idSubGrupo = idSubGrupo;
        this.idGrupo = idGrupo;
    }

    public int getIdLinea() {
        return idLinea;
    }

    public String getNombreLinea() {
        return nombreLinea;
    }

    public String getNombreCabecera() {
        return nombreCabecera;
    }

    public String getNombreDestino() {
        return nombreDestino;
    }

    public int getIdSubGrupo() {
        return idSubGrupo;
    }

    public int getIdGrupo() {
        return idGrupo;
    }

    public ArrayList<DBParada> getSentido1() {
        return sentido1;
    }

    public void setSentido1(ArrayList<DBParada> sentido1) {
        this.sentido1 = sentido1;
    }

    public ArrayList<DBParada> getSentido2() {
        return sentido2;
    }

    public void setSentido2(ArrayList<DBParada> sentido2) {
        this.sentido2 = sentido2;
    }

    @Override
    public String toString(){
        // Example: "27: Sol - Pinar" when there is a destination, or "27: Sol" when nombreDestino
        // is null.
        return nombreLinea+": " + nombreCabecera + (nombreDestino!=null ? " - "+ nombreDestino: "") ;
    }

}

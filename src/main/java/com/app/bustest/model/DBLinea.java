/*
 * Line row filled through setters: the line number, the start and end names, the subgroup, the
 * group and an ordering value. The group id has no setter of its own and is derived from the
 * subgroup id. It is built the same way DBGrupo.getId shortens its id, from the first character
 * only.
 */
package com.app.bustest.model;

public class DBLinea {

    private String id;

    private String numLinea;

    private String nombreCabecera;

    private String nombreDestino;

    private String idGrupo;

    private String idSubGrupo;

    private int ordenLinea;

    public String getId() {
        return id;
    }
    public String getNumLinea() {
        return numLinea;
    }

    public String getNombreCabecera() {
        return nombreCabecera;
    }

    public String getNombreDestino() {
        return nombreDestino;
    }

    public String getIdSubGrupo() {
        return idSubGrupo;
    }

    public String getIdGrupo() {
        return idGrupo;
    }

    public int getOrdenLinea() {
        return ordenLinea;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNumLinea(String numLinea) {
        this.numLinea = numLinea;
    }

    public void setNombreCabecera(String nombreCabecera) {
        this.nombreCabecera = nombreCabecera;
    }

    public void setNombreDestino(String nombreDestino) {
        this.nombreDestino = nombreDestino;
    }

    public void setOrdenLinea(int ordenLinea) {
        this.ordenLinea = ordenLinea;
    }

    public void setIdSubGrupo(String idSubGrupo) {
        this.idSubGrupo = idSubGrupo;
        // Example: subgroup "3A" gives group "3". A null subgroup sets both fields to null, while
        // an empty string throws because charAt(0) has no character to return.
        this.idGrupo = idSubGrupo != null ? String.valueOf(idSubGrupo.charAt(0)) : null;
    }

}

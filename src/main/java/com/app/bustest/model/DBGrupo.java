/*
 * Group row with an id and a name. It is filled either by the two-argument constructor or by the
 * empty constructor followed by the setters.
 */
package com.app.bustest.model;

public class DBGrupo {

    private String id;

    private String nombreGrupo;

    public DBGrupo(){

    }

    public DBGrupo(String id, String nombreGrupo) {
        this.id = id;
        this.nombreGrupo = nombreGrupo;
    }

    /**
     * Returns only the first character of the stored id, so "12" reads back as "1". A null or
     * empty id throws here.
     */
    public String getId() {
        return String.valueOf(id.charAt(0));
    }

    public String getNombreGrupo() {
        return nombreGrupo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNombreGrupo(String nombreGrupo) {
        this.nombreGrupo = nombreGrupo;
    }
}

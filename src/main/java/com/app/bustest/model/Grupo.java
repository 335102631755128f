package com.app.bustest.model;

import java.io.Serializable;

/**
 * Group of lines shown in the configuration screen; Serializable because it travels in a Bundle.
 */
public class Grupo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String nombreGrupo;

    public Grupo(int id, String nombreGrupo) {
        this.id = id;
        this.nombreGrupo = nombreGrupo;
    }

    public int getId() {
        return id;
    }

    public String getNombreGrupo() {
        return nombreGrupo;
    }
}

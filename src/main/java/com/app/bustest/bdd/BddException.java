package com.app.bustest.bdd;

/**
 * Clase que maneja las excepciones relacionadas a la base de datos.
 */
public class BddException extends Exception {

	/**
	 * Metodo generador: incluye un msje de error y un Throwable
	 * 
	 * @param msg
	 * @param t
	 */
	public BddException(String msg, Throwable t) {
		// t may be null, as when the writable database cannot be opened.
		super(msg, t);
	}

}

package org.ksoap2;

/**
 * Stand-in for ksoap2-android (not served by any registry here): the SOAP version constant the
 * services choose. Only SOAP 1.2 is written.
 */
public class SoapEnvelope {

    public static final int VER12 = 120;

    /** Namespace of a SOAP 1.2 envelope. */
    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
}

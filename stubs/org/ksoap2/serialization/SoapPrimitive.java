package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2-android (not served by any registry here): an element that holds only
 * text; toString gives the text.
 */
public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}

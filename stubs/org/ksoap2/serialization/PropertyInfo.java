package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2-android (not served by any registry here): a named value of a SoapObject.
 */
public class PropertyInfo {

    public String namespace;
    String name;
    Object value;
    Object type;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public Object getType() {
        return type;
    }
}

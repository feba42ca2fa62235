// Stand-in for ksoap2's PropertyInfo: only the members this app calls.
package org.ksoap2.serialization;

public class PropertyInfo {
    private String name;
    private Object value;

    public void setName(String name) { this.name = name; }

    public void setValue(Object value) { this.value = value; }

    /** Kept for the caller; every value is written as text. */
    public void setType(Object type) { }

    String getName() { return name; }

    Object getValue() { return value; }
}

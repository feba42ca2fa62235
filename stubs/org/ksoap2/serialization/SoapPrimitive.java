// Stand-in for ksoap2's SoapPrimitive: only the members this app calls.
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String text;

    public SoapPrimitive(String text) { this.text = text; }

    @Override
    public String toString() { return text; }
}

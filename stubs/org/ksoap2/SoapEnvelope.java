// Stand-in for ksoap2's SoapEnvelope: only the members this app calls.
package org.ksoap2;

public class SoapEnvelope {
    /** SOAP 1.1, the only version this app speaks. */
    public static final int VER11 = 110;
}

// Stand-in for the ksoap2 SOAP client library (org.ksoap2), which no registry here serves.
// Written from the app's callers; only the members they use.
package org.ksoap2;

/**
 * A SOAP envelope: the object sent (bodyOut) and the object received (bodyIn).
 * Only SOAP 1.1 is supported.
 */
public class SoapEnvelope {

    public static final int VER11 = 110;

    /** The body element of the answer, set by the transport (a SoapObject). */
    public Object bodyIn;

    /** The request object written into the body. */
    public Object bodyOut;

    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}

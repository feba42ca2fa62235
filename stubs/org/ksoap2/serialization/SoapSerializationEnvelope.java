// Stand-in for ksoap2's SoapSerializationEnvelope: only the members this app calls, plus the
// request writer and reply parser HttpTransportSE uses. SOAP 1.1, .NET (document/literal) style.
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class SoapSerializationEnvelope {
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Kept for the caller; the request is always written .NET style. */
    public boolean dotNet;
    private SoapObject request;
    private Object response;

    /** Only SoapEnvelope.VER11 is spoken, whatever is passed. */
    public SoapSerializationEnvelope(int version) { }

    public void setOutputSoapObject(SoapObject request) { this.request = request; }

    /** The reply's result as a SoapPrimitive, or null when the reply held no result element. */
    public Object getResponse() { return response; }

    /** The UTF-8 request document. */
    public byte[] requestBytes() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>");
        if (request != null) {
            sb.append('<').append(request.getName()).append(" xmlns=\"")
                    .append(escape(request.getNamespace())).append("\">");
            for (PropertyInfo p : request.getProperties()) {
                if (p.getValue() == null) {
                    sb.append('<').append(p.getName()).append(" />");
                } else {
                    sb.append('<').append(p.getName()).append('>').append(escape(String.valueOf(p.getValue())))
                            .append("</").append(p.getName()).append('>');
                }
            }
            sb.append("</").append(request.getName()).append('>');
        }
        return sb.append("</soap:Body></soap:Envelope>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads a reply document: keeps the text of the first child element of the Body's first
     * element. Throws an IOException carrying the faultstring when the Body holds a Fault, or
     * when the reply is not a SOAP envelope.
     */
    public void parseResponse(byte[] reply) throws IOException {
        response = null;
        Element body = body(reply);
        Element first = firstElement(body);
        if (first == null) throw new IOException("SOAP reply has an empty Body");
        if ("Fault".equals(first.getLocalName())) throw new IOException("SOAP fault: " + faultString(first));
        Element result = firstElement(first);
        response = result == null ? null : new SoapPrimitive(result.getTextContent());
    }

    /** The faultstring of a reply that is a SOAP fault, or null when it is not one. */
    public static String faultStringOf(byte[] reply) {
        try {
            Element first = firstElement(body(reply));
            return first != null && "Fault".equals(first.getLocalName()) ? faultString(first) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static Element body(byte[] reply) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            try { f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch (Exception ignored) { }
            DocumentBuilder builder = f.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // report by exception only, print nothing
            doc = builder.parse(new ByteArrayInputStream(reply));
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP reply: " + e.getMessage(), e);
        }
        Element env = doc.getDocumentElement();
        Element body = null;
        for (Node n = env.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Body".equals(n.getLocalName())) { body = (Element) n; break; }
        }
        if (!"Envelope".equals(env.getLocalName()) || body == null) throw new IOException("Reply is not a SOAP envelope");
        return body;
    }

    private static String faultString(Element fault) {
        for (Node n = fault.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "faultstring".equals(n.getLocalName())) return n.getTextContent();
        }
        return fault.getTextContent().trim();
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private static String escape(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

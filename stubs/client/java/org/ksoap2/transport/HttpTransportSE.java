// Stand-in for the ksoap2 SOAP client library (org.ksoap2), which no registry here serves.
// Written from the app's callers; only the members they use.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sends a SOAP 1.1 request over HttpURLConnection and reads the answer back into the envelope.
 */
public class HttpTransportSE {

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final int TIMEOUT_MS = 20000;

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * POSTs envelope.bodyOut (a SoapObject) to the URL and sets envelope.bodyIn to a SoapObject
     * for the first element of the answer's Body.
     *
     * @throws IOException on a network error, an HTTP error without a SOAP body, an unreadable
     *                     answer, or a SOAP Fault (the message carries the faultstring)
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = writeEnvelope((SoapObject) envelope.bodyOut).getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            byte[] answer;
            try {
                answer = readAll(in);
            } finally {
                in.close();
            }

            Element body;
            try {
                body = findBody(answer);
            } catch (Exception e) {
                if (status >= 400) {
                    throw new IOException("HTTP " + status + " from " + url);
                }
                throw new IOException("Unreadable SOAP answer from " + url + ": " + e, e);
            }
            Element first = firstChildElement(body);
            // A Fault ends up as a plain IOException carrying the faultstring, with bodyIn left
            // unset. ksoap2 instead parses the Fault into its SoapFault class.
            if (first != null && "Fault".equals(localName(first))) {
                Element faultString = childElement(first, "faultstring");
                throw new IOException("SOAP fault: "
                        + (faultString != null ? faultString.getTextContent() : first.getTextContent()));
            }
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            if (first == null) {
                throw new IOException("Empty SOAP body from " + url);
            }
            envelope.bodyIn = toSoapObject(first);
        } finally {
            connection.disconnect();
        }
    }

    private static String writeEnvelope(SoapObject request) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(SOAP_ENV).append("\"><soap:Body>");
        xml.append("<n0:").append(request.getName())
                .append(" xmlns:n0=\"").append(escape(request.getNamespace())).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.getPropertyName(i);
            Object value = request.getProperty(i);
            // A null value is written as an empty element, and no value gets an xsi:type
            // attribute. ksoap2's SoapSerializationEnvelope writes xsi:type for each property
            // unless implicitTypes is set, and marks a null with an xsi attribute.
            if (value == null) {
                xml.append('<').append(name).append("/>");
            } else {
                xml.append('<').append(name).append('>')
                        .append(escape(value.toString()))
                        .append("</").append(name).append('>');
            }
        }
        xml.append("</n0:").append(request.getName()).append('>');
        xml.append("</soap:Body></soap:Envelope>");
        return xml.toString();
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static Element findBody(byte[] answer) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(new ByteArrayInputStream(answer));
        Element body = childElement(document.getDocumentElement(), "Body");
        if (body == null) {
            throw new IOException("no SOAP Body");
        }
        return body;
    }

    private static SoapObject toSoapObject(Element element) {
        SoapObject result = new SoapObject(element.getNamespaceURI(), localName(element));
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // Each child element becomes its text content as a String, even when it has child
                // elements of its own. ksoap2 would read such an element as a nested SoapObject.
                result.addProperty(localName(n), n.getTextContent());
            }
        }
        return result;
    }

    private static Element firstChildElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element childElement(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(localName(n))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String localName(Node node) {
        String name = node.getLocalName();
        if (name == null) {
            name = node.getNodeName();
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
        }
        return name;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}

// Stand-in for ksoap2's HttpTransportSE: only the members this app calls. Posts a SOAP 1.1
// request over HttpURLConnection and hands the reply to the envelope.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) { this.url = url; }

    /** Throws an IOException on a network error, a non-2xx status or a SOAP fault. */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] request = envelope.requestBytes();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            conn.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = conn.getOutputStream()) { out.write(request); }
            int status = conn.getResponseCode();
            // A non-2xx reply becomes a plain IOException whose message carries the faultstring,
            // or the body text cut to 500 characters. ksoap2 itself throws a SoapFault for a fault
            // reply and an HttpResponseException for other statuses.
            if (status < 200 || status > 299) {
                byte[] error = readAll(conn.getErrorStream());
                String fault = SoapSerializationEnvelope.faultStringOf(error);
                String text = fault != null ? fault : new String(error, StandardCharsets.UTF_8).trim();
                if (text.length() > 500) text = text.substring(0, 500) + "...";
                throw new IOException("HTTP " + status + (text.isEmpty() ? "" : ": " + text));
            }
            envelope.parseResponse(readAll(conn.getInputStream()));
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) return new byte[0];
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = is.read(chunk)) != -1; ) buf.write(chunk, 0, n);
            return buf.toByteArray();
        }
    }
}

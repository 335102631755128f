package org.ksoap2.transport;

import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Stand-in for ksoap2-android (not served by any registry here): POSTs the envelope over HTTP
 * and reads the reply into it. An HTTP error or a SOAP fault is an IOException.
 */
public class HttpTransportSE {

    public boolean debug;
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope, List<HeaderProperty> headers)
            throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type",
                "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
        for (HeaderProperty header : headers) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(envelope.createRequest());
        }
        int code = connection.getResponseCode();
        if (code >= 400) {
            try (InputStream error = connection.getErrorStream()) {
                if (error != null) {
                    // A SOAP fault in the body throws its own IOException.
                    envelope.parseResponse(error);
                }
            } catch (XmlPullParserException e) {
                // Not a SOAP reply: the HTTP status is the error.
            }
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        try (InputStream in = connection.getInputStream()) {
            envelope.parseResponse(in);
        }
    }
}

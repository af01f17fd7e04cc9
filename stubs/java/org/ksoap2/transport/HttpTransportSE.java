// A small replacement for ksoap2, written for this project (ksoap2 is not served by any registry
// here). It has only the members the app calls.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/** POSTs a SOAP 1.1 envelope to one URL (http or https) and parses the reply into it. */
public class HttpTransportSE {
	public boolean debug;
	// kept only when debug is true
	public String requestDump;
	public String responseDump;

	private final String url;
	private final int timeout = 20000;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = envelope.createRequestData();
		if (debug)
			requestDump = new String(request, StandardCharsets.UTF_8);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
			conn.setRequestProperty("Accept", "text/xml");
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream out = conn.getOutputStream();
			out.write(request);
			out.close();

			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			byte[] reply = in == null ? new byte[0] : readAll(in);
			if (debug)
				responseDump = new String(reply, StandardCharsets.UTF_8);
			if (code >= 400) {
				// a SOAP Fault (sent with status 500) throws its own message from the parser
				if (reply.length > 0) {
					Object before = envelope.bodyIn;
					try {
						envelope.parseResponse(reply);
					} catch (XmlPullParserException e) {
						// not a SOAP reply: report the status below
					}
					envelope.bodyIn = before;
				}
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
			}
			envelope.parseResponse(reply);
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				bo.write(buf, 0, n);
			return bo.toByteArray();
		} finally {
			in.close();
		}
	}
}

// The tracker-service stand-in: a plain program that plays the SOAP service the app talks to (the
// real one commands real trackers). It answers every method of shared/reference/server.md from its
// own state (TrackerState, loaded from stubs/tracker/seed.json), GET /getapp.aspx, and GET /reset
// for tests. HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443 with the key in -Dstub.keystore.
package tracker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class TrackerServer {
	static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	static final String NAMESPACE = "http://tempuri.org/";

	private final TrackerState state;

	TrackerServer(TrackerState state) {
		this.state = state;
	}

	public static void main(String[] args) throws Exception {
		String seed = System.getProperty("stub.data", "stubs/tracker/seed.json");
		int httpPort = Integer.getInteger("stub.httpPort", 80);
		int httpsPort = Integer.getInteger("stub.httpsPort", 443);
		TrackerServer server = new TrackerServer(new TrackerState(Path.of(seed)));

		SSLContext ssl = null;
		String keystore = System.getProperty("stub.keystore");
		if (keystore == null || !new File(keystore).isFile()) {
			System.out.println("tracker stand-in: no keystore (-Dstub.keystore=" + keystore + "), serving http only");
		} else {
			ssl = sslContext(keystore);
		}

		HttpServer http;
		HttpsServer https = null;
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
		} catch (BindException e) {
			System.out.println("tracker stand-in: cannot listen on 127.0.0.1:" + httpPort + " (" + e.getMessage()
					+ "); another copy is probably running already");
			return;
		}
		if (ssl != null) {
			try {
				https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
			} catch (BindException e) {
				http.stop(0);
				System.out.println("tracker stand-in: cannot listen on 127.0.0.1:" + httpsPort + " (" + e.getMessage()
						+ "); another copy is probably running already");
				return;
			}
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		}
		ExecutorService pool = Executors.newFixedThreadPool(16);
		http.createContext("/", ex -> server.handle(ex, "http"));
		http.setExecutor(pool);
		http.start();
		if (https != null) {
			https.createContext("/", ex -> server.handle(ex, "https"));
			https.setExecutor(pool);
			https.start();
			System.out.println("tracker stand-in listening on 127.0.0.1:" + httpPort + " and :" + httpsPort);
		} else {
			System.out.println("tracker stand-in listening on 127.0.0.1:" + httpPort);
		}
		System.out.println("seed " + Path.of(seed).toAbsolutePath());
	}

	private static SSLContext sslContext(String keystore) throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange ex, String scheme) {
		try {
			String path = ex.getRequestURI().getPath();
			String lower = path.toLowerCase(Locale.ROOT);
			String method = ex.getRequestMethod();
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null || host.isEmpty())
				host = "127.0.0.1";
			if (method.equals("GET") && lower.equals("/getapp.aspx")) {
				// the older Login screen takes the first line as its SOAP endpoint
				send(ex, 200, "text/plain; charset=utf-8", scheme + "://" + host + "/openapiv3.asmx\r\n");
			} else if (method.equals("GET") && lower.equals("/reset")) {
				state.reset();
				log("reset from the seed");
				send(ex, 200, "text/plain; charset=utf-8", "ok");
			} else if (method.equals("POST") && lower.endsWith(".asmx")) {
				soap(ex, TrackerState.normalizeUrl(scheme + "://" + host + path));
			} else if (lower.endsWith(".asmx")) {
				send(ex, 405, "text/plain; charset=utf-8", "SOAP 1.1 only: POST text/xml");
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
			} catch (IOException ignored) {
				// the client is gone
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

	private static void log(String s) {
		System.out.println(LocalTime.now().format(LOG_TIME) + " " + s);
	}

	// ---------------------------------------------------------------- SOAP

	private void soap(HttpExchange ex, String servicePath) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		Element call;
		try {
			call = bodyElement(body);
		} catch (Exception e) {
			fault(ex, "soap:Client", "Server was unable to read request: " + e.getMessage());
			return;
		}
		String method = call.getLocalName();
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) n;
			boolean nil = "true".equals(e.getAttributeNS(XSI, "nil"));
			params.put(e.getLocalName(), nil ? null : e.getTextContent());
		}
		String result;
		try {
			result = state.call(method, new TrackerState.Params(params), servicePath);
		} catch (TrackerState.UnknownMethodException e) {
			log(servicePath + " " + method + " -> unknown method");
			fault(ex, "soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: "
					+ ex.getRequestHeaders().getFirst("SOAPAction") + " (" + e.getMessage() + ")");
			return;
		} catch (IllegalArgumentException e) {
			log(servicePath + " " + method + " -> bad request: " + e.getMessage());
			fault(ex, "soap:Client", "Server was unable to read request: " + e.getMessage());
			return;
		} catch (Exception e) {
			e.printStackTrace();
			fault(ex, "soap:Server", "Server was unable to process request: " + e);
			return;
		}
		log(servicePath + " " + method + " " + params.keySet() + " -> " + (result.length() > 200 ? result.substring(0, 200) + "..." : result));
		send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\" xmlns:xsi=\"" + XSI + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body><" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>" + escape(result)
				+ "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>");
	}

	/** The first element inside the request's soap:Body: the call. */
	private static Element bodyElement(byte[] data) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setExpandEntityReferences(false);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		DocumentBuilder b = f.newDocumentBuilder();
		// throw instead of printing to stderr
		b.setErrorHandler(new DefaultHandler() {
			@Override
			public void fatalError(SAXParseException e) throws SAXException {
				throw e;
			}
		});
		Document doc = b.parse(new ByteArrayInputStream(data));
		Element env = doc.getDocumentElement();
		if (!SOAP_ENV.equals(env.getNamespaceURI()) || !"Envelope".equals(env.getLocalName()))
			throw new IllegalArgumentException("not a SOAP 1.1 envelope");
		for (Node n = env.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && SOAP_ENV.equals(n.getNamespaceURI()) && "Body".equals(n.getLocalName())) {
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
					if (c.getNodeType() == Node.ELEMENT_NODE)
						return (Element) c;
			}
		}
		throw new IllegalArgumentException("no call in the SOAP Body");
	}

	private static void fault(HttpExchange ex, String code, String text) throws IOException {
		send(ex, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body><soap:Fault><faultcode>" + code
				+ "</faultcode><faultstring>" + escape(text) + "</faultstring><detail /></soap:Fault></soap:Body></soap:Envelope>");
	}

	static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\r': sb.append("&#13;"); break;
			default:
				if (c >= 0x20 || c == '\n' || c == '\t')
					sb.append(c);
			}
		}
		return sb.toString();
	}
}

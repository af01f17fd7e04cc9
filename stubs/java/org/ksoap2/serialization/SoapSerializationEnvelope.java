// A small replacement for ksoap2, written for this project (ksoap2 is not served by any registry
// here). It has only the members the app calls, plus the request writer and reply parser that
// HttpTransportSE uses.
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

/** A SOAP 1.1 envelope: bodyOut is written as the request Body, bodyIn is the parsed reply Body. */
public class SoapSerializationEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public Object bodyOut;
	public Object bodyIn;
	// true: child elements are qualified by the body element's default namespace (.NET style)
	public boolean dotNet;
	boolean base64;

	/**
	 * Only version 110 is accepted in this stub, and any other value throws; the ksoap2 envelope
	 * also takes its SOAP 1.0 and 1.2 version constants.
	 */
	public SoapSerializationEnvelope(int version) {
		if (version != VER11)
			throw new IllegalArgumentException("only SOAP 1.1 (110) is supported");
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The request document for bodyOut, UTF-8. */
	public byte[] createRequestData() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:xsi=\"").append(XSI)
				.append("\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"").append(ENV).append("\">");
		sb.append("<soap:Body>");
		if (bodyOut instanceof SoapObject) {
			SoapObject so = (SoapObject) bodyOut;
			if (dotNet) {
				writeObject(sb, so, so.getName(), " xmlns=\"" + escape(nz(so.getNamespace())) + "\"");
			} else {
				writeObject(sb, so, "n0:" + so.getName(), " xmlns:n0=\"" + escape(nz(so.getNamespace())) + "\"");
			}
		}
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private void writeObject(StringBuilder sb, SoapObject so, String tag, String attrs) {
		sb.append('<').append(tag).append(attrs).append('>');
		for (int i = 0; i < so.count(); i++)
			writeValue(sb, so.nameAt(i), so.valueAt(i));
		sb.append("</").append(tag).append('>');
	}

	private void writeValue(StringBuilder sb, String name, Object value) {
		if (value == null) {
			sb.append('<').append(name).append(" xsi:nil=\"true\" />");
		} else if (value instanceof SoapObject) {
			writeObject(sb, (SoapObject) value, name, "");
		} else {
			String text;
			if (value instanceof byte[])
				text = base64 ? Base64.getEncoder().encodeToString((byte[]) value) : new String((byte[]) value, StandardCharsets.UTF_8);
			else
				text = value.toString();
			sb.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
		}
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\r': sb.append("&#13;"); break;
			default:
				// characters XML 1.0 cannot carry are dropped
				if (c >= 0x20 || c == '\n' || c == '\t')
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Parses a reply document into bodyIn. A SOAP Fault becomes an IOException; a document that
	 * is not a SOAP envelope becomes an XmlPullParserException.
	 */
	public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
		Document doc;
		try {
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
			doc = b.parse(in);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new XmlPullParserException("reply is not XML: " + e.getMessage());
		}
		Element env = doc.getDocumentElement();
		if (!ENV.equals(env.getNamespaceURI()) || !"Envelope".equals(env.getLocalName()))
			throw new XmlPullParserException("reply is not a SOAP 1.1 envelope");
		Element body = null;
		for (Element e = firstElement(env); e != null; e = nextElement(e)) {
			if (ENV.equals(e.getNamespaceURI()) && "Body".equals(e.getLocalName()))
				body = e;
		}
		if (body == null)
			throw new XmlPullParserException("reply has no SOAP Body");
		Element first = firstElement(body);
		if (first == null)
			throw new XmlPullParserException("reply Body is empty");
		if (ENV.equals(first.getNamespaceURI()) && "Fault".equals(first.getLocalName())) {
			SoapObject fault = toSoapObject(first);
			throw new IOException("SOAP fault " + childText(fault, "faultcode") + ": " + childText(fault, "faultstring"));
		}
		bodyIn = toSoapObject(first);
	}

	/** Parses a whole reply held in memory. */
	public void parseResponse(byte[] data) throws IOException, XmlPullParserException {
		parseResponse(new ByteArrayInputStream(data));
	}

	private static String childText(SoapObject so, String name) {
		try {
			return String.valueOf(so.getProperty(name));
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * In this stub, leaf elements become plain String values and xsi:nil elements become null.
	 * ksoap2 wraps simple values in SoapPrimitive objects, so here getProperty hands callers the
	 * text itself.
	 */
	private static SoapObject toSoapObject(Element e) {
		SoapObject so = new SoapObject(e.getNamespaceURI(), e.getLocalName());
		for (Element c = firstElement(e); c != null; c = nextElement(c)) {
			String name = c.getLocalName();
			if ("true".equals(c.getAttributeNS(XSI, "nil")))
				so.addProperty(name, null);
			else if (firstElement(c) != null)
				so.addProperty(name, toSoapObject(c));
			else
				so.addProperty(name, c.getTextContent());
		}
		return so;
	}

	private static Element firstElement(Node parent) {
		Node n = parent.getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static Element nextElement(Node node) {
		Node n = node.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}
}

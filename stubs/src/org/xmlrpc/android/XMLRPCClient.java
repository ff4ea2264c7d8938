// Stand-in for org.xmlrpc.android.XMLRPCClient of the android-xmlrpc library (not served by any registry):
// an XML-RPC client over HTTP(S) with HttpURLConnection. struct <-> HashMap, array <-> Object[],
// i4/int <-> Integer, boolean, string (and untyped values); read only: double, base64 -> byte[],
// dateTime.iso8601 -> Date.
package org.xmlrpc.android;

import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLRPCClient {

	private static final String DATE_FORMAT = "yyyyMMdd'T'HH:mm:ss";

	private final String url;

	public XMLRPCClient(String url) {
		this.url = url;
	}

	/** Calls method with one argument (none when param is null) and returns the decoded result. */
	public Object call(String method, Object param) throws XMLRPCException {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>");
		b.append(escape(method)).append("</methodName><params>");
		if (param != null) {
			b.append("<param>");
			writeValue(b, param);
			b.append("</param>");
		}
		b.append("</params></methodCall>");
		Element response;
		HttpURLConnection c = null;
		try {
			byte[] body = b.toString().getBytes("UTF-8");
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			c.setFixedLengthStreamingMode(body.length);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new XMLRPCException("HTTP status code: " + c.getResponseCode());
			}
			response = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(c.getInputStream()).getDocumentElement();
		} catch (XMLRPCException e) {
			throw e;
		} catch (Exception e) {
			throw new XMLRPCException(e);
		} finally {
			if (c != null) c.disconnect();
		}
		try {
			// methodResponse holds either params/param/value or fault/value.
			Element first = firstElement(response);
			if (first == null) throw new XMLRPCException("Bad response: no params or fault");
			if ("fault".equals(first.getNodeName())) {
				Map<?, ?> fault = (Map<?, ?>) readValue(firstElement(first));
				throw new XMLRPCFault(String.valueOf(fault.get("faultString")),
						Integer.parseInt(String.valueOf(fault.get("faultCode")).trim()));
			}
			Element p = firstElement(first);
			return p == null ? null : readValue(firstElement(p));
		} catch (XMLRPCException e) {
			throw e;
		} catch (Exception e) {
			throw new XMLRPCException(e);
		}
	}

	private static void writeValue(StringBuilder b, Object o) {
		b.append("<value>");
		if (o instanceof Integer) {
			b.append("<i4>").append(o).append("</i4>");
		} else if (o instanceof Boolean) {
			b.append("<boolean>").append((Boolean) o ? 1 : 0).append("</boolean>");
		} else if (o instanceof Map) {
			b.append("<struct>");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append("<member><name>").append(escape(String.valueOf(e.getKey()))).append("</name>");
				writeValue(b, e.getValue());
				b.append("</member>");
			}
			b.append("</struct>");
		} else if (o != null && o.getClass().isArray()) {
			b.append("<array><data>");
			for (int i = 0; i < Array.getLength(o); i++) writeValue(b, Array.get(o, i));
			b.append("</data></array>");
		} else {
			b.append("<string>").append(escape(String.valueOf(o))).append("</string>");
		}
		b.append("</value>");
	}

	private static Object readValue(Element value) throws Exception {
		Element t = firstElement(value);
		if (t == null) return value.getTextContent();
		String type = t.getNodeName(), text = t.getTextContent();
		switch (type) {
		case "i4":
		case "int":
			return Integer.valueOf(text.trim());
		case "boolean":
			return "1".equals(text.trim());
		case "double":
			return Double.valueOf(text.trim());
		case "base64":
			return Base64.getMimeDecoder().decode(text.trim());
		case "dateTime.iso8601":
			return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
		case "struct":
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Node m = t.getFirstChild(); m != null; m = m.getNextSibling()) {
				if (!(m instanceof Element)) continue;
				String name = null;
				Object v = null;
				for (Node n = m.getFirstChild(); n != null; n = n.getNextSibling()) {
					if ("name".equals(n.getNodeName())) name = n.getTextContent();
					else if ("value".equals(n.getNodeName())) v = readValue((Element) n);
				}
				map.put(name, v);
			}
			return map;
		case "array":
			ArrayList<Object> list = new ArrayList<Object>();
			Element data = firstElement(t);
			for (Node n = data == null ? null : data.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) list.add(readValue((Element) n));
			}
			return list.toArray();
		case "nil":
			return null;
		// Any other type, such as i8, comes back as its raw text, while the library parses i8 into
		// a Long.
		default:
			return text;
		}
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) return (Element) n;
		}
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

package dorvolor.db;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Reads the raw XML resources into DOM documents and takes values out of their elements.
 */
public class XMLParser {

	/**
	 * Whole stream as UTF-8 text; the stream is closed.
	 */
	public String readTextFile(InputStream inputStream) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		try {
			while ((len = inputStream.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			inputStream.close();
			// The bytes are decoded only once all have been read, so a multi-byte character split
			// across two reads stays whole.
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.e("XMLParser", "Read failed", e);
			// Returns "" on a read failure, the same as for an empty stream.
			return "";
		}
	}

	public Document getDomElement(String xml) {
		try {
			// Returns null on any parse failure, so callers must check the result.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.e("XMLParser", "Parse failed", e);
			return null;
		}
	}

	/**
	 * Text of the first child element named tag, "" when there is none.
	 */
	public String getValue(Element item, String tag) {
		// getElementsByTagName searches all descendants in document order, not only direct
		// children.
		NodeList nl = item.getElementsByTagName(tag);
		if (nl.getLength() == 0) return "";
		return nl.item(0).getTextContent();
	}

	public String getAttribute(Element item, String name) {
		// The DOM returns "" for a missing attribute.
		return item.getAttribute(name);
	}
}

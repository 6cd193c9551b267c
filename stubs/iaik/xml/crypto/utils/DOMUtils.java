/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.utils.DOMUtils (not served by any registry): writes a
 * document as UTF-8, with its XML declaration and without changing its text.
 */
package iaik.xml.crypto.utils;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class DOMUtils {

	public static void serialize(Node nodo, OutputStream out) throws TransformerException {
		serialize(nodo, out, false);
	}

	static void serialize(Node nodo, OutputStream out, boolean sinDeclaracion) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, sinDeclaracion ? "yes" : "no");
		transformer.transform(new DOMSource(nodo), new StreamResult(out));
	}
}

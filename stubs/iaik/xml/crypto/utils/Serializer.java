/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.utils.Serializer (not served by any registry): writes the
 * nodes one after the other as UTF-8, without an XML declaration.
 */
package iaik.xml.crypto.utils;

import java.io.OutputStream;

import javax.xml.transform.TransformerException;

import org.w3c.dom.NodeList;

public class Serializer {

	private final NodeList nodos;
	private final OutputStream out;

	public Serializer(NodeList nodos, OutputStream out) {
		this.nodos = nodos;
		this.out = out;
	}

	public void serialize() throws TransformerException {
		for (int i = 0; i < nodos.getLength(); i++) {
			DOMUtils.serialize(nodos.item(i), out, true);
		}
	}
}

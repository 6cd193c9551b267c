/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.dom.DOMStructure (not served by any registry): a DOM node
 * as XML content, which the JDK's signature marshals into ds:Object.
 */
package iaik.xml.crypto.dom;

import org.w3c.dom.Node;

public class DOMStructure extends javax.xml.crypto.dom.DOMStructure {

	public DOMStructure(Node node) {
		super(node);
	}
}

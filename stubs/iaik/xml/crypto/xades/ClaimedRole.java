/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.ClaimedRole (not served by any registry): ClaimedRole, whose content is any XML.
 */
package iaik.xml.crypto.xades;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.XMLStructure;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ClaimedRole extends PropiedadXades {

	public ClaimedRole(Element elemento) {
		super(elemento);
	}

	public List<XMLStructure> getContent() {
		List<XMLStructure> contenido = new ArrayList<XMLStructure>();
		for (Node nodo = elemento().getFirstChild(); nodo != null; nodo = nodo.getNextSibling()) {
			contenido.add(new javax.xml.crypto.dom.DOMStructure(nodo));
		}
		return contenido;
	}
}

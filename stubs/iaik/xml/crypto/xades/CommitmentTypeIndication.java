/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.CommitmentTypeIndication (not served by any registry): CommitmentTypeIndication.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class CommitmentTypeIndication extends PropiedadXades {

	public CommitmentTypeIndication(Element elemento) {
		super(elemento);
	}
}

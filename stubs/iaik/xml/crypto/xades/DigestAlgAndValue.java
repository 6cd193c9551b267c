/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.DigestAlgAndValue (not served by any registry): a DigestAlgAndValue (SigPolicyHash).
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class DigestAlgAndValue extends PropiedadXades {

	public DigestAlgAndValue(Element elemento) {
		super(elemento);
	}
}

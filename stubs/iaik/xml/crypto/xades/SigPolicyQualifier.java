/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.SigPolicyQualifier (not served by any registry): SigPolicyQualifier.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SigPolicyQualifier extends PropiedadXades {

	public SigPolicyQualifier(Element elemento) {
		super(elemento);
	}
}

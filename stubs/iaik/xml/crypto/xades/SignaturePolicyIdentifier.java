/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.SignaturePolicyIdentifier (not served by any registry): SignaturePolicyIdentifier.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SignaturePolicyIdentifier extends PropiedadXades {

	public SignaturePolicyIdentifier(Element elemento) {
		super(elemento);
	}

	public SignaturePolicyId getSignaturePolicyId() {
		return leer(SignaturePolicyId::new, "SignaturePolicyId");
	}
}

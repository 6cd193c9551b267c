/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.SignaturePolicyId (not served by any registry): SignaturePolicyId.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SignaturePolicyId extends PropiedadXades {

	public SignaturePolicyId(Element elemento) {
		super(elemento);
	}

	public ObjectIdentifier getSigPolicyId() {
		return leer(ObjectIdentifier::new, "SigPolicyId");
	}
}

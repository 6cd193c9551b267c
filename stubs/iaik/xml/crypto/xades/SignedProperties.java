/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.SignedProperties (not served by any registry): SignedProperties.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SignedProperties extends PropiedadXades {

	public SignedProperties(Element elemento) {
		super(elemento);
	}

	public SignedSignatureProperties getSignedSignatureProperties() {
		return leer(SignedSignatureProperties::new, "SignedSignatureProperties");
	}

	public SignedDataObjectProperties getSignedDataObjectProperties() {
		return leer(SignedDataObjectProperties::new, "SignedDataObjectProperties");
	}
}

/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.QualifyingProperties (not served by any registry): QualifyingProperties, the XAdES properties of a signature.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class QualifyingProperties extends PropiedadXades {

	public QualifyingProperties(Element elemento) {
		super(elemento);
	}

	public SignedProperties getSignedProperties() {
		return leer(SignedProperties::new, "SignedProperties");
	}

	public UnsignedProperties getUnsignedProperties() {
		return leer(UnsignedProperties::new, "UnsignedProperties");
	}
}

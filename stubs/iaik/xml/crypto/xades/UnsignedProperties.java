/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.UnsignedProperties (not served by any registry): UnsignedProperties.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class UnsignedProperties extends PropiedadXades {

	public UnsignedProperties(Element elemento) {
		super(elemento);
	}

	public UnsignedSignatureProperties getUnsignedSignatureProperties() {
		return leer(UnsignedSignatureProperties::new, "UnsignedSignatureProperties");
	}
}

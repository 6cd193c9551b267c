/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.SigningCertificate (not served by any registry): SigningCertificate (or SigningCertificateV2).
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SigningCertificate extends PropiedadXades {

	public SigningCertificate(Element elemento) {
		super(elemento);
	}
}

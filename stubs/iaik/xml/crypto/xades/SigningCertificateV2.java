/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.SigningCertificateV2 (not served by any registry): the V2 form of
 * SigningCertificate.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SigningCertificateV2 extends SigningCertificate {

	public SigningCertificateV2(Element elemento) {
		super(elemento);
	}
}

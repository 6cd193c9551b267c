/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.CertIDV2 (not served by any registry): Cert in SigningCertificateV2.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class CertIDV2 extends PropiedadXades {

	public CertIDV2(Element elemento) {
		super(elemento);
	}
}

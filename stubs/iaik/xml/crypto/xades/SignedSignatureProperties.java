/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.SignedSignatureProperties (not served by any registry): SignedSignatureProperties.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SignedSignatureProperties extends PropiedadXades {

	public SignedSignatureProperties(Element elemento) {
		super(elemento);
	}

	public SigningTime getSigningTime() {
		return leer(SigningTime::new, "SigningTime");
	}

	public SigningCertificate getSigningCertificate() {
		return leer(SigningCertificate::new, "SigningCertificateV2", "SigningCertificate");
	}

	public SignaturePolicyIdentifier getSignaturePolicyIdentifier() {
		return leer(SignaturePolicyIdentifier::new, "SignaturePolicyIdentifier");
	}

	public SignatureProductionPlace getSignatureProductionPlace() {
		return leer(SignatureProductionPlace::new, "SignatureProductionPlaceV2", "SignatureProductionPlace");
	}

	public SignerRole getSignerRole() {
		return leer(SignerRole::new, "SignerRoleV2", "SignerRole");
	}
}

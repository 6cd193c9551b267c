/*
 * Stand-in for IAIK-JCE iaik.x509.stream.RevokedCertificatesCRLListener (not served by any
 * registry): collects, from the CRLs that X509CRLStream parses, the entries of the certificates it
 * watches (same issuer and serial number).
 */
package iaik.x509.stream;

import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;

import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Hashtable;

public class RevokedCertificatesCRLListener {

	private final X509Certificate[] certificados;
	private final Hashtable<X509Certificate, RevokedCertificate> revocados = new Hashtable<X509Certificate, RevokedCertificate>();

	public RevokedCertificatesCRLListener(X509Certificate[] certificados, Object emisor) {
		this.certificados = certificados;
	}

	void leida(X509CRL crl) {
		for (X509Certificate certificado : certificados) {
			X509CRLEntry entrada = crl.getRevokedCertificate(certificado.getSerialNumber());
			if (entrada != null && crl.getIssuerX500Principal().equals(certificado.getIssuerX500Principal())) {
				revocados.put(certificado, new RevokedCertificate(entrada));
			}
		}
	}

	/** The revoked certificates watched, with their CRL entries. */
	public Hashtable<X509Certificate, RevokedCertificate> getRevokedCertificates() {
		return revocados;
	}
}

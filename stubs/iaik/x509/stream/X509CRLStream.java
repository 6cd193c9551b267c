/*
 * Stand-in for IAIK-JCE iaik.x509.stream.X509CRLStream (not served by any registry): parses a CRL
 * (DER or PEM) with the JDK and gives it to its listener.
 */
package iaik.x509.stream;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

public class X509CRLStream {

	private final RevokedCertificatesCRLListener oyente;

	public X509CRLStream(RevokedCertificatesCRLListener oyente) {
		this.oyente = oyente;
	}

	public void parse(InputStream in) throws IOException {
		try {
			oyente.leida((X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in));
		} catch (CRLException | CertificateException e) {
			throw new IOException("CRL incorrecta: " + e.getMessage(), e);
		}
	}
}

/*
 * Stand-in for IAIK-JCE iaik.x509.RevokedCertificate (not served by any registry): a CRL entry,
 * handed on to the JDK's X509CRLEntry.
 */
package iaik.x509;

import java.math.BigInteger;
import java.security.cert.X509CRLEntry;
import java.util.Date;

public class RevokedCertificate {

	private final X509CRLEntry entrada;

	public RevokedCertificate(X509CRLEntry entrada) {
		this.entrada = entrada;
	}

	public BigInteger getSerialNumber() {
		return entrada.getSerialNumber();
	}

	public Date getRevocationDate() {
		return entrada.getRevocationDate();
	}
}

/*
 * Stand-in for IAIK-JCE iaik.pkcs.pkcs7.IssuerAndSerialNumber (not served by any registry): the
 * issuer name and serial number that identify a signer's certificate.
 */
package iaik.pkcs.pkcs7;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;

public class IssuerAndSerialNumber {

	private final org.bouncycastle.asn1.cms.IssuerAndSerialNumber valor;

	public IssuerAndSerialNumber(X509Certificate certificado) {
		valor = new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(
				X500Name.getInstance(certificado.getIssuerX500Principal().getEncoded()), certificado.getSerialNumber());
	}

	IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber valor) {
		this.valor = valor;
	}

	public BigInteger getSerialNumber() {
		return valor.getSerialNumber().getValue();
	}

	org.bouncycastle.asn1.cms.IssuerAndSerialNumber toBC() {
		return valor;
	}

	/** True when the certificate is the one this names. */
	boolean identifica(X509Certificate certificado) {
		return getSerialNumber().equals(certificado.getSerialNumber())
				&& valor.getName().equals(X500Name.getInstance(certificado.getIssuerX500Principal().getEncoded()));
	}
}

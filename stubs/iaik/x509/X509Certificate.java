/*
 * Stand-in for IAIK-JCE iaik.x509.X509Certificate (not served by any registry): a
 * java.security.cert.X509Certificate parsed from its DER encoding by the JDK, to which every member
 * is handed on. Two certificates are equal when their encodings are.
 */
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class X509Certificate extends java.security.cert.X509Certificate {

	private static final long serialVersionUID = 1L;

	private final java.security.cert.X509Certificate cert;

	public X509Certificate(byte[] der) throws CertificateException {
		cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity();
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	@Override
	public int getVersion() {
		return cert.getVersion();
	}

	@Override
	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	/**
	 * Gives the JDK's issuer Principal, whereas IAIK-JCE gives an iaik.asn1.structures.Name here,
	 * so code that casts the result to Name fails with this stub.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Principal getIssuerDN() {
		return cert.getIssuerDN();
	}

	/**
	 * As with the issuer, this is the JDK's Principal rather than the IAIK-JCE Name.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Principal getSubjectDN() {
		return cert.getSubjectDN();
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return cert.getIssuerX500Principal();
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return cert.getSubjectX500Principal();
	}

	@Override
	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	@Override
	public byte[] getSignature() {
		return cert.getSignature();
	}

	@Override
	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	@Override
	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	@Override
	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		cert.verify(key);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key, sigProvider);
	}

	@Override
	public String toString() {
		return cert.toString();
	}

	@Override
	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}
}

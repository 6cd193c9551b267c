/*
 * Stand-in for IAIK-JCE iaik.pkcs.pkcs7.SignedData (not served by any registry): a PKCS#7
 * SignedData being built, written with BouncyCastle's ASN.1 classes. Mode 1 (IMPLICIT) carries the
 * content, mode 2 (EXPLICIT) leaves it out.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

public class SignedData {

	public static final int IMPLICIT = 1;
	public static final int EXPLICIT = 2;

	private final byte[] contenido;
	private final int modo;
	private X509Certificate[] certificados = new X509Certificate[0];
	private SignerInfo[] firmantes = new SignerInfo[0];

	public SignedData(byte[] contenido, int modo) {
		this.contenido = contenido;
		this.modo = modo;
	}

	public void setCertificates(X509Certificate[] certificados) {
		this.certificados = certificados;
	}

	public void setSignerInfos(SignerInfo[] firmantes) {
		this.firmantes = firmantes;
	}

	/** The digest is already in each signer's messageDigest attribute. */
	public void setMessageDigest(AlgorithmID algoritmo, byte[] resumen) {
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(contenido);
	}

	ContentInfo toBC() throws CertificateEncodingException {
		Set<AlgorithmIdentifier> algoritmos = new LinkedHashSet<AlgorithmIdentifier>();
		ASN1EncodableVector infos = new ASN1EncodableVector();
		for (SignerInfo firmante : firmantes) {
			algoritmos.add(firmante.getDigestAlgorithm());
			infos.add(firmante.toBC());
		}
		ASN1EncodableVector certs = new ASN1EncodableVector();
		Set<X509Certificate> distintos = new LinkedHashSet<X509Certificate>();
		for (X509Certificate certificado : certificados) {
			if (distintos.add(certificado)) {
				certs.add(Certificate.getInstance(certificado.getEncoded()));
			}
		}
		ContentInfo datos = new ContentInfo(CMSObjectIdentifiers.data, modo == IMPLICIT ? new DEROctetString(contenido) : null);
		// With no certificates the certificates field is left out entirely, and the CRL field is
		// always left out, since null is passed for it.
		ASN1Set certificadosSet = certs.size() == 0 ? null : new BERSet(certs);
		return new ContentInfo(CMSObjectIdentifiers.signedData, new org.bouncycastle.asn1.cms.SignedData(
				new DERSet(algoritmos.toArray(new AlgorithmIdentifier[0])), datos, certificadosSet, null, new DERSet(infos)));
	}
}

/*
 * Stand-in for IAIK-JCE iaik.pkcs.pkcs7.SignedDataStream (not served by any registry): a PKCS#7
 * SignedData that is read, with its content (mode 1, attached) or with the content given apart
 * (mode 2, detached). Signatures are verified by BouncyCastle's CMSSignedData.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class SignedDataStream {

	private byte[] contenido;
	private AlgorithmID[] algoritmos;
	private SignedData firmado;

	/** Detached: the signed content, to which decode adds the signatures. */
	public SignedDataStream(InputStream contenido, AlgorithmID[] algoritmos) throws IOException {
		this.contenido = IOUtils.toByteArray(contenido);
		this.algoritmos = algoritmos;
	}

	SignedDataStream(ASN1Encodable firmado) throws PKCSParsingException {
		leer(firmado);
		ASN1Encodable datos = this.firmado.getEncapContentInfo().getContent();
		// Explicit mode falls out here: a SignedData with no encapsulated content leaves contenido
		// null, which getMode reports as 2.
		contenido = datos == null ? null : ASN1OctetString.getInstance(datos).getOctets();
	}

	private void leer(ASN1Encodable firmado) throws PKCSParsingException {
		try {
			this.firmado = SignedData.getInstance(firmado);
			List<AlgorithmID> leidos = new ArrayList<AlgorithmID>();
			for (Enumeration<?> e = this.firmado.getDigestAlgorithms().getObjects(); e.hasMoreElements();) {
				leidos.add(new AlgorithmID(AlgorithmIdentifier.getInstance(e.nextElement())));
			}
			algoritmos = leidos.toArray(new AlgorithmID[0]);
		} catch (RuntimeException e) {
			throw new PKCSParsingException("SignedData incorrecto: " + e.getMessage(), e);
		}
	}

	/** Reads the DER SignedData of a detached signature. */
	public void decode(InputStream firmado) throws PKCSParsingException, IOException {
		try {
			leer(ASN1Primitive.fromByteArray(IOUtils.toByteArray(firmado)));
		} catch (IOException e) {
			throw new PKCSParsingException("SignedData incorrecto: " + e.getMessage(), e);
		}
	}

	/** 1 when the content is inside, 2 when it is not. */
	public int getMode() {
		return contenido == null ? 2 : 1;
	}

	public AlgorithmID[] getDigestAlgorithms() {
		return algoritmos;
	}

	public InputStream getInputStream() {
		return contenido == null ? null : new ByteArrayInputStream(contenido);
	}

	public SignerInfo[] getSignerInfos() {
		List<SignerInfo> infos = new ArrayList<SignerInfo>();
		// The order is that of the signerInfos SET as read, and verify(int) indexes into the same
		// order.
		for (Enumeration<?> e = firmado.getSignerInfos().getObjects(); e.hasMoreElements();) {
			infos.add(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(e.nextElement())));
		}
		return infos.toArray(new SignerInfo[0]);
	}

	public X509Certificate[] getCertificates() {
		List<X509Certificate> certificados = new ArrayList<X509Certificate>();
		if (firmado.getCertificates() != null) {
			for (Enumeration<?> e = firmado.getCertificates().getObjects(); e.hasMoreElements();) {
				try {
					certificados.add(new X509Certificate(((ASN1Encodable) e.nextElement()).toASN1Primitive().getEncoded()));
				} catch (Exception ex) {
					// Only X.509 certificates are kept
				}
			}
		}
		return certificados.toArray(new X509Certificate[0]);
	}

	public X509Certificate getCertificate(IssuerAndSerialNumber emisor) {
		for (X509Certificate certificado : getCertificates()) {
			if (emisor.identifica(certificado)) {
				return certificado;
			}
		}
		return null;
	}

	/** Verifies the signer at that index and gives its certificate. */
	public X509Certificate verify(int indice) throws SignatureException {
		X509Certificate certificado = getCertificate(getSignerInfos()[indice].getIssuerAndSerialNumber());
		if (certificado == null) {
			throw new SignatureException("No se encuentra el certificado del firmante " + indice);
		}
		verify(certificado);
		return certificado;
	}

	/** Verifies the signature of the signer of that certificate. */
	public SignerInfo verify(java.security.cert.X509Certificate certificado) throws SignatureException {
		try {
			ContentInfo info = new ContentInfo(CMSObjectIdentifiers.signedData, firmado);
			// When content is held, BouncyCastle receives it beside the structure and checks the
			// digest against it; otherwise only what the structure carries is used.
			CMSSignedData cms = contenido == null ? new CMSSignedData(info)
					: new CMSSignedData(new CMSProcessableByteArray(contenido), info);
			for (SignerInformation firmante : cms.getSignerInfos().getSigners()) {
				// Only the first signer whose identifier matches the certificate is verified and
				// returned; further signers of the same certificate are not reached.
				if (firmante.getSID().match(new org.bouncycastle.cert.jcajce.JcaX509CertificateHolder(certificado))) {
					if (!firmante.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificado.getPublicKey()))) {
						throw new SignatureException("Firma incorrecta de " + certificado.getSubjectX500Principal());
					}
					return new SignerInfo(firmante.toASN1Structure());
				}
			}
		} catch (SignatureException e) {
			throw e;
		} catch (Exception e) {
			throw new SignatureException(e.getMessage(), e);
		}
		throw new SignatureException("No hay firma de " + certificado.getSubjectX500Principal());
	}
}

/*
 * Stand-in for IAIK-JCE iaik.pkcs.pkcs7.SignerInfo (not served by any registry): a PKCS#7/CMS
 * SignerInfo as BouncyCastle's ASN.1 structure. The signature value is set by the caller.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SignerInfo {

	private IssuerAndSerialNumber emisor;
	private AlgorithmIdentifier algoritmoResumen;
	private AlgorithmIdentifier algoritmoFirma;
	private ASN1Set atributos;
	private byte[] firma;

	public SignerInfo(IssuerAndSerialNumber emisor, AlgorithmID algoritmoResumen, PrivateKey clave) {
		this.emisor = emisor;
		// The private key is ignored and nothing here signs, so setEncryptedDigest must be called
		// before the SignedData is written, whereas IAIK's SignerInfo signs with that key itself.
		this.algoritmoResumen = algoritmoResumen.toBC();
		// The signature value is made with SHA256withRSA by the caller: rsaEncryption in PKCS#7
		this.algoritmoFirma = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
	}

	SignerInfo(org.bouncycastle.asn1.cms.SignerInfo leido) {
		emisor = new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(leido.getSID().getId()));
		algoritmoResumen = leido.getDigestAlgorithm();
		algoritmoFirma = leido.getDigestEncryptionAlgorithm();
		atributos = leido.getAuthenticatedAttributes();
		firma = leido.getEncryptedDigest().getOctets();
	}

	public void setAuthenticatedAttributes(Attribute[] atributos) {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		for (Attribute atributo : atributos) {
			vector.add(atributo.toASN1Object().toBC());
		}
		this.atributos = new DERSet(vector);
	}

	public void setEncryptedDigest(byte[] firma) {
		this.firma = firma;
	}

	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return emisor;
	}

	public Attribute getAuthenticatedAttribute(ObjectID tipo) {
		if (atributos == null) {
			return null;
		}
		org.bouncycastle.asn1.cms.Attribute atributo = new AttributeTable(atributos).get(tipo.getOid());
		return atributo == null ? null : new Attribute(atributo);
	}

	AlgorithmIdentifier getDigestAlgorithm() {
		return algoritmoResumen;
	}

	org.bouncycastle.asn1.cms.SignerInfo toBC() {
		return new org.bouncycastle.asn1.cms.SignerInfo(new SignerIdentifier(emisor.toBC()), algoritmoResumen, atributos,
				algoritmoFirma, new DEROctetString(firma), null);
	}
}

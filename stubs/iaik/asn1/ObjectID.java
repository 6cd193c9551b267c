/*
 * Stand-in for IAIK-JCE iaik.asn1.ObjectID (not served by any registry): the object identifiers the
 * project names, with their names.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class ObjectID extends ASN1Object {

	/**
	 * Only these five identifiers exist in this stub; IAIK's ObjectID defines many more constants.
	 */
	public static final ObjectID contentType = new ObjectID(PKCSObjectIdentifiers.pkcs_9_at_contentType, "ContentType");
	public static final ObjectID messageDigest = new ObjectID(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, "MessageDigest");
	public static final ObjectID signingTime = new ObjectID(PKCSObjectIdentifiers.pkcs_9_at_signingTime, "SigningTime");
	public static final ObjectID pkcs7_data = new ObjectID(PKCSObjectIdentifiers.data, "PKCS#7 data");
	public static final ObjectID pkcs7_signedData = new ObjectID(PKCSObjectIdentifiers.signedData, "PKCS#7 signedData");

	private final String nombre;

	public ObjectID(ASN1ObjectIdentifier oid, String nombre) {
		super(oid);
		this.nombre = nombre;
	}

	public String getName() {
		return nombre;
	}

	public ASN1ObjectIdentifier getOid() {
		return (ASN1ObjectIdentifier) valor;
	}
}

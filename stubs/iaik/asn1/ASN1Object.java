/*
 * Stand-in for IAIK-JCE iaik.asn1.ASN1Object (not served by any registry): an ASN.1 value held as a
 * BouncyCastle ASN1Encodable.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

public class ASN1Object implements ASN1Type {

	protected final ASN1Encodable valor;

	public ASN1Object(ASN1Encodable valor) {
		this.valor = valor;
	}

	/** The BouncyCastle value, for the other stand-ins. */
	public ASN1Encodable toBC() {
		return valor;
	}

	@Override
	public ASN1Object toASN1Object() {
		return this;
	}
}

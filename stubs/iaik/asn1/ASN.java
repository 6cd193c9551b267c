/*
 * Stand-in for IAIK-JCE iaik.asn1.ASN (not served by any registry): builds a SET OF; a DER set is
 * always sorted, as the sort flag asks.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;

public class ASN {

	public static ASN1Object createSetOf(ASN1Type[] elementos, boolean ordenar) throws CodingException {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		for (ASN1Type elemento : elementos) {
			vector.add(elemento.toASN1Object().toBC());
		}
		return new ASN1Object(new DERSet(vector));
	}
}

/*
 * Stand-in for IAIK-JCE iaik.asn1.DerCoder (not served by any registry): DER encoding by
 * BouncyCastle.
 */
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;

public class DerCoder {

	public static byte[] encode(ASN1Object objeto) throws CodingException {
		try {
			return objeto.toBC().toASN1Primitive().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new CodingException(e.getMessage(), e);
		}
	}
}

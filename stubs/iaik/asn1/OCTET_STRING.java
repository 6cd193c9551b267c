/*
 * Stand-in for IAIK-JCE iaik.asn1.OCTET_STRING (not served by any registry).
 */
package iaik.asn1;

import org.bouncycastle.asn1.DEROctetString;

public class OCTET_STRING extends ASN1Object {

	public OCTET_STRING(byte[] valor) {
		super(new DEROctetString(valor));
	}
}

/*
 * Stand-in for IAIK-JCE iaik.asn1.ASN1Type (not served by any registry): what can be turned into
 * an ASN.1 object.
 */
package iaik.asn1;

public interface ASN1Type {

	ASN1Object toASN1Object() throws CodingException;
}

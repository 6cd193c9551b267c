/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.Attribute (not served by any registry): a CMS
 * attribute, type and SET OF values.
 */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;

public class Attribute implements ASN1Type {

	private final ObjectID tipo;
	private final ASN1Object[] valores;

	public Attribute(ObjectID tipo, ASN1Object[] valores) {
		this.tipo = tipo;
		this.valores = valores;
	}

	/** From a BouncyCastle attribute read from a signature. */
	public Attribute(org.bouncycastle.asn1.cms.Attribute atributo) {
		this.tipo = new ObjectID(atributo.getAttrType(), atributo.getAttrType().getId());
		ASN1Encodable[] leidos = atributo.getAttributeValues();
		this.valores = new ASN1Object[leidos.length];
		for (int i = 0; i < leidos.length; i++) {
			valores[i] = new ASN1Object(leidos[i]);
		}
	}

	public ASN1Object[] getValue() {
		return valores;
	}

	@Override
	public ASN1Object toASN1Object() {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		for (ASN1Object valor : valores) {
			vector.add(valor.toBC());
		}
		return new ASN1Object(new org.bouncycastle.asn1.cms.Attribute(tipo.getOid(), new DERSet(vector)));
	}
}

/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.ObjectIdentifier (not served by any registry): an ObjectIdentifier (SigPolicyId, CommitmentTypeId...): Identifier and Description.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class ObjectIdentifier extends PropiedadXades {

	public ObjectIdentifier(Element elemento) {
		super(elemento);
	}

	public Identifier getIdentifier() {
		return leer(Identifier::new, "Identifier");
	}

	public String getDescription() {
		Element descripcion = hijo(elemento(), "Description");
		return descripcion == null ? null : descripcion.getTextContent();
	}
}

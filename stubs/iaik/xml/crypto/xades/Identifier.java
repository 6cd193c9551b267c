/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.Identifier (not served by any registry): Identifier, the URI or URN of an ObjectIdentifier.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class Identifier extends PropiedadXades {

	public Identifier(Element elemento) {
		super(elemento);
	}

	/** The Qualifier attribute. */
	public enum Qualifier {
		OID_AS_URI("OIDAsURI"), OID_AS_URN("OIDAsURN");

		final String valor;

		Qualifier(String valor) {
			this.valor = valor;
		}
	}

	public String getURI() {
		return elemento().getTextContent().trim();
	}
}

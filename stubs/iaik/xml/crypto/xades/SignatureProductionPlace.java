/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.SignatureProductionPlace (not served by any registry): SignatureProductionPlace (or SignatureProductionPlaceV2).
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SignatureProductionPlace extends PropiedadXades {

	public SignatureProductionPlace(Element elemento) {
		super(elemento);
	}
}

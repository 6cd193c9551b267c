/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.SignatureProductionPlaceV2 (not served by any registry): the V2 form of
 * SignatureProductionPlace.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SignatureProductionPlaceV2 extends SignatureProductionPlace {

	public SignatureProductionPlaceV2(Element elemento) {
		super(elemento);
	}
}

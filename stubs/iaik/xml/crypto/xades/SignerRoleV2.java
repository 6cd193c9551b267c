/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.SignerRoleV2 (not served by any registry): the V2 form of
 * SignerRole.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SignerRoleV2 extends SignerRole {

	public SignerRoleV2(Element elemento) {
		super(elemento);
	}
}

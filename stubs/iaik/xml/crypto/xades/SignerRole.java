/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.SignerRole (not served by any registry): SignerRole (or SignerRoleV2).
 */
package iaik.xml.crypto.xades;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class SignerRole extends PropiedadXades {

	public SignerRole(Element elemento) {
		super(elemento);
	}

	public List<ClaimedRole> getClaimedRoles() {
		return hijo(elemento(), "ClaimedRoles") == null ? new ArrayList<ClaimedRole>()
				: new SignerRole(hijo(elemento(), "ClaimedRoles")).leerTodos(ClaimedRole::new, "ClaimedRole");
	}
}

/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.CounterSignature (not served by any registry): a
 * CounterSignature, holding the ds:Signature that countersigns. One made by the factory holds the
 * signature to be signed; one read gives the signature found in it.
 */
package iaik.xml.crypto.xades;

import iaik.xml.crypto.utils.KeySelectorImpl;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CounterSignature extends PropiedadXades {

	private XMLSignature firma;

	public CounterSignature(Element elemento) {
		super(elemento);
	}

	CounterSignature(Element elemento, XMLSignature firma) {
		super(elemento);
		this.firma = firma;
	}

	public XMLSignature getSignature() {
		if (firma == null) {
			for (Node hijo = elemento().getFirstChild(); hijo != null; hijo = hijo.getNextSibling()) {
				if ("Signature".equals(hijo.getLocalName()) && XMLSignature.XMLNS.equals(hijo.getNamespaceURI())) {
					DOMValidateContext contexto = new DOMValidateContext(new KeySelectorImpl(), hijo);
					contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
					try {
						firma = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
					} catch (MarshalException e) {
						throw new IllegalArgumentException("Contrafirma incorrecta: " + e.getMessage(), e);
					}
				}
			}
		}
		return firma;
	}
}

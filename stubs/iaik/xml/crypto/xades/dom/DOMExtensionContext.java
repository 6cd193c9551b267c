/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.dom.DOMExtensionContext (not served by any
 * registry): where XAdESSignature.appendCounterSignature has put a new CounterSignature element,
 * and the sign context that places the countersignature in it.
 */
package iaik.xml.crypto.xades.dom;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMExtensionContext {

	private Element contrafirma;

	public DOMExtensionContext(DOMCryptoContext contexto) {
	}

	public void setCounterSignatureElement(Element contrafirma) {
		this.contrafirma = contrafirma;
	}

	/** A sign context whose parent is the CounterSignature element. */
	public DOMSignContext createCounterSignContext(KeySelector selector, Node documento) {
		return new DOMSignContext(selector, contrafirma);
	}
}

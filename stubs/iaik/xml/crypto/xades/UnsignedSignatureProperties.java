/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.UnsignedSignatureProperties (not served by any registry): UnsignedSignatureProperties.
 */
package iaik.xml.crypto.xades;

import java.util.List;

import org.w3c.dom.Element;

public class UnsignedSignatureProperties extends PropiedadXades {

	public UnsignedSignatureProperties(Element elemento) {
		super(elemento);
	}

	public List<CounterSignature> getCounterSignatures() {
		return leerTodos(CounterSignature::new, "CounterSignature");
	}
}

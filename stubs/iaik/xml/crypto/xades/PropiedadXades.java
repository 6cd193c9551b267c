/*
 * Part of the stand-in for IAIK XSECT's XAdES 1.3.2 classes (not served by any registry): the
 * common base of the XAdES properties. Each one is its DOM element (namespace
 * http://uri.etsi.org/01903/v1.3.2#), built by QualifyingPropertiesFactory or read from a
 * signature; as a javax DOMStructure, the JDK marshals it into ds:Object. A part that is absent is
 * read as null.
 */
package iaik.xml.crypto.xades;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class PropiedadXades extends javax.xml.crypto.dom.DOMStructure {

	public static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	protected PropiedadXades(Element elemento) {
		super(elemento);
	}

	protected Element elemento() {
		return (Element) getNode();
	}

	/** The XAdES child elements with one of these local names. */
	protected static List<Element> hijos(Element padre, String... nombres) {
		List<Element> hijos = new ArrayList<Element>();
		if (padre != null) {
			for (Node hijo = padre.getFirstChild(); hijo != null; hijo = hijo.getNextSibling()) {
				if (hijo instanceof Element && XADES.equals(hijo.getNamespaceURI())) {
					for (String nombre : nombres) {
						if (nombre.equals(hijo.getLocalName())) {
							hijos.add((Element) hijo);
						}
					}
				}
			}
		}
		return hijos;
	}

	protected static Element hijo(Element padre, String... nombres) {
		List<Element> hijos = hijos(padre, nombres);
		return hijos.isEmpty() ? null : hijos.get(0);
	}

	protected <T> T leer(Function<Element, T> tipo, String... nombres) {
		Element hijo = hijo(elemento(), nombres);
		return hijo == null ? null : tipo.apply(hijo);
	}

	protected <T> List<T> leerTodos(Function<Element, T> tipo, String... nombres) {
		List<T> lista = new ArrayList<T>();
		for (Element hijo : hijos(elemento(), nombres)) {
			lista.add(tipo.apply(hijo));
		}
		return lista;
	}
}

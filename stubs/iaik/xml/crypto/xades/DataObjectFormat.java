/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.DataObjectFormat (not served by any registry): DataObjectFormat.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class DataObjectFormat extends PropiedadXades {

	public DataObjectFormat(Element elemento) {
		super(elemento);
	}
}

/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.AllDataObjectsTimeStamp (not served by any registry): AllDataObjectsTimeStamp.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class AllDataObjectsTimeStamp extends PropiedadXades {

	public AllDataObjectsTimeStamp(Element elemento) {
		super(elemento);
	}
}

/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp (not served by any registry): IndividualDataObjectsTimeStamp.
 */
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class IndividualDataObjectsTimeStamp extends PropiedadXades {

	public IndividualDataObjectsTimeStamp(Element elemento) {
		super(elemento);
	}
}

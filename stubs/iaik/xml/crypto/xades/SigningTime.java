/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.SigningTime (not served by any registry): SigningTime.
 */
package iaik.xml.crypto.xades;

import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Element;

public class SigningTime extends PropiedadXades {

	public SigningTime(Element elemento) {
		super(elemento);
	}

	public Date getDate() {
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(elemento().getTextContent().trim())
					.toGregorianCalendar().getTime();
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}

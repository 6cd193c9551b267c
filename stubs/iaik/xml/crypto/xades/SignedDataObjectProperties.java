/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.SignedDataObjectProperties (not served by any registry): SignedDataObjectProperties.
 */
package iaik.xml.crypto.xades;

import java.util.List;

import org.w3c.dom.Element;

public class SignedDataObjectProperties extends PropiedadXades {

	public SignedDataObjectProperties(Element elemento) {
		super(elemento);
	}

	public List<DataObjectFormat> getDataObjectFormats() {
		return leerTodos(DataObjectFormat::new, "DataObjectFormat");
	}

	public List<CommitmentTypeIndication> getCommitmentTypeIndications() {
		return leerTodos(CommitmentTypeIndication::new, "CommitmentTypeIndication");
	}

	public List<IndividualDataObjectsTimeStamp> getIndividualDataObjectsTimeStamps() {
		return leerTodos(IndividualDataObjectsTimeStamp::new, "IndividualDataObjectsTimeStamp");
	}
}

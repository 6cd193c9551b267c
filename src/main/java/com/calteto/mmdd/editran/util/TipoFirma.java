/*
 * Classifies an XML-DSig document by how its signature relates to the signed data, checking in a
 * fixed order and returning at the first match. A Transform using the enveloped-signature or XPath
 * algorithm gives ENVELOPED. A Signature root gives ENVELOPING_IMPLICITA when a "#" Reference
 * points to an Object Id, and DETACHED_EXTERNA otherwise. A root holding Signature children beside
 * other elements gives DETACHED_INTERNA_IMPLICITA when a Reference URI names one of those
 * elements' Id. Otherwise the result is null, as it is for a null document or when an exception is
 * caught and logged.
 */
package com.calteto.mmdd.editran.util;

import com.calteto.mmdd.editran.plantilla.ModoFirmaTy;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TipoFirma {

	private static final Logger LOGGER = LogManager.getLogger();

	public static ModoFirmaTy tipoFirmaContenida(Document doc) {
		NodeList nodeList = null;
		NodeList referenceList = null;
		NodeList objectList = null;
		NodeList mainChildNodes = null;
		Element actNodeElement = null;
		Element actRefElement = null;
		Element actObjElement = null;
		int i = 0, j = 0;
		String strURI = null;
		List<String> dataNodeId = new ArrayList<>();
		ModoFirmaTy tipoFirma = null;
		int nSignatureInDoc = 0;
		int nDocumentInDoc = 0;
		int nObject = 0;

		if (doc == null)
			return tipoFirma;

		try {
			nodeList = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Transform");

			for (i = 0; i < nodeList.getLength(); i++) {
				actNodeElement = (Element) nodeList.item(i);

				// The Transform check runs before the root is inspected, so a Signature root with
				// an enveloped Transform is still reported as ENVELOPED.
				if (actNodeElement.getAttribute("Algorithm")
						.equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
					tipoFirma = ModoFirmaTy.ENVELOPED;
					return tipoFirma;
				} else if (actNodeElement.getAttribute("Algorithm").equals("http://www.w3.org/TR/1999/REC-xpath-19991116")) {
					tipoFirma = ModoFirmaTy.ENVELOPED;
					return tipoFirma;
				}
			}
			if ("Signature".equals(doc.getDocumentElement().getLocalName())
					&& "http://www.w3.org/2000/09/xmldsig#".equals(doc.getDocumentElement().getNamespaceURI())) {
				referenceList = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference");

				for (i = 0; i < referenceList.getLength(); i++) {
					actRefElement = (Element) referenceList.item(i);

					// Only same-document references are compared; the "#" is stripped, so URI
					// "#obj1" matches an Object with Id "obj1".
					if (actRefElement.getAttribute("URI").startsWith("#")) {
						strURI = actRefElement.getAttribute("URI").substring(1);

						objectList = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Object");
						for (j = 0; j < objectList.getLength(); j++) {
							actObjElement = (Element) objectList.item(j);
							if (actObjElement.getAttribute("Id").equals(strURI)) {
								tipoFirma = ModoFirmaTy.ENVELOPING_IMPLICITA;
								nObject++;
								return tipoFirma;
							}
						}
					}
				}
				// Reaching this point with a Signature root means no Reference matched any Object,
				// so the signed data is outside the document.
				if (nObject == 0) {
					return ModoFirmaTy.DETACHED_EXTERNA;
				}
			}

			mainChildNodes = doc.getDocumentElement().getChildNodes();

			// Only direct children of the root are examined: xmldsig Signature elements are
			// counted, and every other element is counted as data with its Id kept; text and
			// comment nodes are skipped.
			for (i = 0; i < mainChildNodes.getLength(); i++) {
				if ("Signature".equals(mainChildNodes.item(i).getLocalName())
						&& "http://www.w3.org/2000/09/xmldsig#".equals(mainChildNodes.item(i).getNamespaceURI())) {
					nSignatureInDoc++;
				} else if (mainChildNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
					nDocumentInDoc++;
					dataNodeId.add(((Element) mainChildNodes.item(i)).getAttribute("Id"));
				}
			}

			if ((nDocumentInDoc > 0) && (nSignatureInDoc > 0)) {
				/**
				 * Se comprueba que se ha hecho Detached Interna Implicita
				 */
				referenceList = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference");
				for (i = 0; i < referenceList.getLength(); i++) {
					actRefElement = (Element) referenceList.item(i);

					for (j = 0; j < nDocumentInDoc; j++) {
						// A URI matches with or without the leading "#", so Id "doc1" matches both
						// "#doc1" and "doc1".
						if (actRefElement.getAttribute("URI").equals('#' + dataNodeId.get(j))
								|| actRefElement.getAttribute("URI").equals(dataNodeId.get(j))) {
							tipoFirma = ModoFirmaTy.DETACHED_INTERNA_IMPLICITA;
							return tipoFirma;
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		return tipoFirma;
	}

}

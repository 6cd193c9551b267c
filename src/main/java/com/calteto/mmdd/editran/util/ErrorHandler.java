/*
 * Logs SAX parsing progress at info level: the document's start and end, each element's local name
 * when it opens and closes, and each of that element's attributes as name = value.
 */
package com.calteto.mmdd.editran.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ErrorHandler extends DefaultHandler 
{
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	public void startDocument() throws SAXException 
	{
		LOGGER.info("Comienzo del Documento XML");
	}

	public void endDocument() throws SAXException 
	{
		LOGGER.info("Final del Documento XML");
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException 
	{
		// Only localName is logged; SAX parsers leave it empty unless they are namespace-aware.
		LOGGER.info("tElemento: " + localName);
		// An element with no attributes logs only its own line.
		for (int i = 0; i < attributes.getLength(); i++) 
		{
			LOGGER.info("ttAtributo: " + attributes.getLocalName(i) + " = "
					+ attributes.getValue(i));
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		LOGGER.info("tFin Elemento: " + localName);
	}
}

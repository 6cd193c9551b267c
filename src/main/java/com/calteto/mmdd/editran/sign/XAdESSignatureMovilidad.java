/*
 * Holds what one signing step needs in one of two shapes, picked by the constructor: an IAIK
 * XAdESSignature with its target node and id flag, or a javax XMLSignature with its DOM document
 * and extension context. Only the time-stamp processor is set by both. Getters for the other
 * shape's fields return null, and hayId returns false.
 */
package com.calteto.mmdd.editran.sign;

import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;

import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XAdESSignatureMovilidad {
	private XAdESSignature xadesSignature;
	private XMLSignature xmlSig;
	private Node node;
	private Document doc;
	private boolean bHayId;
	private TimeStampProcessor tsp;
	private DOMExtensionContext extensionContext;
	
	public XAdESSignatureMovilidad (XAdESSignature xadesSignature, Node node, boolean bHayId, TimeStampProcessor tsp) {
		this.xadesSignature = xadesSignature;
		this.node = node;
		this.bHayId = bHayId;
		this.tsp = tsp;
	}
	
	/**
	 * Leaves xadesSignature and node null and bHayId false.
	 */
	public XAdESSignatureMovilidad(XMLSignature xmlSig, Document doc, DOMExtensionContext extensionContext, TimeStampProcessor tsp) {
		this.xmlSig = xmlSig;
		this.doc = doc;
		this.extensionContext = extensionContext;
		this.tsp = tsp;
	}
	
	public XAdESSignature getXAdESSignature() {
		return this.xadesSignature;
	}
	
	public XMLSignature getXMLSignature() {
		return this.xmlSig;
	}
	
	public Node getNode() {
		return this.node;
	}
	
	public boolean hayId() {
		return bHayId;
	}
	
	public DOMExtensionContext getExtensionContext() {
		return this.extensionContext;
	}
	
	public TimeStampProcessor getTimeStampProcessor() {
		return this.tsp;
	}
	
	public Document getDoc() {
		return this.doc;
	}
}

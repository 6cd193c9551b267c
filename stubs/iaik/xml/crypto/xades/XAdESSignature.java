/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.XAdESSignature (not served by any registry): a
 * ds:Signature of the JDK's XML signature API with its XAdES parts. Signing and validating resolve
 * "#Id" references to elements inside imported XAdES content, and turn the JDK's secure validation
 * off so that rsa-sha1/sha1 signatures work. With a TimeStampProcessor in the sign context, the
 * AllDataObjectsTimeStamp gets a token over the signed data objects before the SignedProperties
 * are digested (the signature is made, its data objects stamped, and it is made again). A
 * signature read back lists its QualifyingProperties as such, and takes counter signatures.
 */
package iaik.xml.crypto.xades;

import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XAdESSignature implements XMLSignature {

	private static final String PROCESADOR = "iaik.xml.crypto.xades.timestamp.TimeStampProcessor";
	private static final String TIPO_PROPIEDADES = "http://uri.etsi.org/01903#SignedProperties";

	private final XMLSignatureFactory fabrica;
	private XMLSignature firma;
	private final Element elemento;

	/** elemento is the ds:Signature a signature was read from, or null for a new one. */
	public XAdESSignature(XMLSignatureFactory fabrica, XMLSignature firma, Element elemento) {
		this.fabrica = fabrica;
		this.firma = firma;
		this.elemento = elemento;
	}

	@Override
	public void sign(XMLSignContext contexto) throws MarshalException, XMLSignatureException {
		preparar(contexto, ((DOMSignContext) contexto).getParent());
		Element sello = contexto.get(PROCESADOR) == null ? null : sello();
		if (sello == null) {
			firma.sign(contexto);
			return;
		}
		contexto.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
		firma.sign(contexto);
		ByteArrayOutputStream datos = new ByteArrayOutputStream();
		try {
			for (Reference referencia : firma.getSignedInfo().getReferences()) {
				if (!TIPO_PROPIEDADES.equals(referencia.getType())) {
					try (InputStream in = referencia.getDigestInputStream()) {
						in.transferTo(datos);
					}
				}
			}
			byte[] token = ((TimeStampProcessor) contexto.get(PROCESADOR)).timeStamp(datos.toByteArray());
			sello.setTextContent(Base64.getEncoder().encodeToString(token));
		} catch (IOException e) {
			throw new XMLSignatureException("Error en el sellado de tiempo: " + e.getMessage(), e);
		}
		// The first signature only gave the signed data objects
		Node padre = ((DOMSignContext) contexto).getParent();
		for (Node hijo = padre.getFirstChild(); hijo != null; hijo = hijo.getNextSibling()) {
			if (hijo instanceof Element && getId().equals(((Element) hijo).getAttribute("Id"))) {
				padre.removeChild(hijo);
				break;
			}
		}
		SignedInfo si = firma.getSignedInfo();
		List<Reference> referencias = new ArrayList<Reference>();
		for (Reference r : si.getReferences()) {
			referencias.add(fabrica.newReference(r.getURI(), r.getDigestMethod(), r.getTransforms(), r.getType(), r.getId()));
		}
		firma = fabrica.newXMLSignature(fabrica.newSignedInfo(si.getCanonicalizationMethod(), si.getSignatureMethod(), referencias, si.getId()),
				firma.getKeyInfo(), firma.getObjects(), firma.getId(), firma.getSignatureValue().getId());
		firma.sign(contexto);
	}

	/** The EncapsulatedTimeStamp of the AllDataObjectsTimeStamp of this signature's properties. */
	private Element sello() {
		for (XMLObject objeto : firma.getObjects()) {
			for (XMLStructure contenido : objeto.getContent()) {
				if (contenido instanceof QualifyingProperties) {
					NodeList sellos = ((QualifyingProperties) contenido).elemento().getElementsByTagNameNS(PropiedadXades.XADES,
							"EncapsulatedTimeStamp");
					for (int i = 0; i < sellos.getLength(); i++) {
						if ("AllDataObjectsTimeStamp".equals(sellos.item(i).getParentNode().getLocalName())) {
							return (Element) sellos.item(i);
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public boolean validate(XMLValidateContext contexto) throws XMLSignatureException {
		preparar(contexto, ((DOMValidateContext) contexto).getNode());
		return firma.validate(contexto);
	}

	private void preparar(XMLCryptoContext contexto, Node nodo) {
		contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		contexto.setURIDereferencer(new Dereferenciador(fabrica.getURIDereferencer(),
				nodo instanceof Document ? (Document) nodo : nodo.getOwnerDocument()));
	}

	/** Registers the element of a "#Id" reference as an ID before the JDK dereferences it. */
	private static class Dereferenciador implements URIDereferencer {

		private final URIDereferencer defecto;
		private final Document doc;

		Dereferenciador(URIDereferencer defecto, Document doc) {
			this.defecto = defecto;
			this.doc = doc;
		}

		@Override
		public Data dereference(javax.xml.crypto.URIReference referencia, XMLCryptoContext contexto) throws URIReferenceException {
			String uri = referencia.getURI();
			if (uri != null && uri.startsWith("#") && !uri.startsWith("#xpointer(")) {
				NodeList todos = doc.getElementsByTagNameNS("*", "*");
				for (int i = 0; i < todos.getLength(); i++) {
					Element candidato = (Element) todos.item(i);
					if (uri.substring(1).equals(candidato.getAttribute("Id"))) {
						((DOMCryptoContext) contexto).setIdAttributeNS(candidato, null, "Id");
						break;
					}
				}
			}
			return defecto.dereference(referencia, contexto);
		}
	}

	/** Adds an empty CounterSignature to this signature's unsigned properties. */
	public void appendCounterSignature(CounterSignature contrafirma, DOMExtensionContext contexto) {
		Element qp = null;
		for (Node hijo = elemento.getFirstChild(); hijo != null && qp == null; hijo = hijo.getNextSibling()) {
			if (hijo instanceof Element && "Object".equals(hijo.getLocalName())) {
				qp = PropiedadXades.hijo((Element) hijo, "QualifyingProperties");
			}
		}
		Element noFirmadas = hijoOCrear(qp, "UnsignedProperties");
		Element propiedades = hijoOCrear(noFirmadas, "UnsignedSignatureProperties");
		Element nueva = (Element) propiedades.appendChild(qp.getOwnerDocument().createElementNS(PropiedadXades.XADES,
				prefijo(qp) + "CounterSignature"));
		contexto.setCounterSignatureElement(nueva);
	}

	private static Element hijoOCrear(Element padre, String nombre) {
		Element hijo = PropiedadXades.hijo(padre, nombre);
		return hijo != null ? hijo : (Element) padre.appendChild(padre.getOwnerDocument().createElementNS(PropiedadXades.XADES,
				prefijo(padre) + nombre));
	}

	private static String prefijo(Element elemento) {
		return elemento.getPrefix() == null ? "" : elemento.getPrefix() + ":";
	}

	@Override
	public List<XMLObject> getObjects() {
		if (elemento == null) {
			return firma.getObjects();
		}
		List<XMLObject> objetos = new ArrayList<XMLObject>();
		for (XMLObject objeto : firma.getObjects()) {
			List<XMLStructure> contenido = new ArrayList<XMLStructure>();
			for (XMLStructure parte : objeto.getContent()) {
				Node nodo = parte instanceof javax.xml.crypto.dom.DOMStructure ? ((javax.xml.crypto.dom.DOMStructure) parte).getNode() : null;
				contenido.add(nodo instanceof Element && PropiedadXades.XADES.equals(nodo.getNamespaceURI())
						&& "QualifyingProperties".equals(nodo.getLocalName()) ? new QualifyingProperties((Element) nodo) : parte);
			}
			objetos.add(fabrica.newXMLObject(contenido, objeto.getId(), objeto.getMimeType(), objeto.getEncoding()));
		}
		return objetos;
	}

	@Override
	public KeyInfo getKeyInfo() {
		return firma.getKeyInfo();
	}

	@Override
	public SignedInfo getSignedInfo() {
		return firma.getSignedInfo();
	}

	@Override
	public String getId() {
		return firma.getId();
	}

	@Override
	public SignatureValue getSignatureValue() {
		return firma.getSignatureValue();
	}

	@Override
	public KeySelectorResult getKeySelectorResult() {
		return firma.getKeySelectorResult();
	}

	@Override
	public boolean isFeatureSupported(String feature) {
		return firma.isFeatureSupported(feature);
	}
}

/*
 * Produces XAdES signatures over an input file and writes the signed document to the request's
 * output file. The constructor checks and builds the template, probes whether the input parses as
 * XML to pick the content encoding, and takes all DOM factories from the XSECT provider. sign()
 * calls signCofirma, which loads the input, adds one signature per new signer, counter-signs
 * earlier signatures and then serializes the result; signing failures end up as codes and messages
 * on the request rather than as exceptions. The crear* methods build each signature's parts around
 * one random number, so that ids such as "Signature-n", "SignedProperties-n" and
 * "#SignedProperties-n" point at each other. crearSignedInfo sets the id field that
 * crearSignedDataObjectProperties reads later, so it has to run first for each signature.
 */
package com.calteto.mmdd.editran.sign;

import com.ctc.wstx.osgi.InputFactoryProviderImpl;
import com.calteto.mmdd.editran.plantilla.ModoFirmaTy;
import com.calteto.mmdd.editran.plantilla.PlantillaXAdES;
import com.calteto.mmdd.editran.plantilla.PlantillaXAdESUtils;
import com.calteto.mmdd.editran.plantilla.PoliticaItemsTy;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.MapaOID;
import com.calteto.mmdd.editran.util.MyAuthenticator;
import com.calteto.mmdd.editran.util.Request;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.CertIDV2;
import iaik.xml.crypto.xades.ClaimedRole;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.SigPolicyQualifier;
import iaik.xml.crypto.xades.SignaturePolicyId;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlaceV2;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRoleV2;
import iaik.xml.crypto.xades.SigningCertificateV2;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.HTTPTSPTimeStampProcessor;

import jakarta.activation.MimetypesFileTypeMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FirmaXAdES {

	/**
	 * Carries input and output names, signing mode, proxy data and the optional signer data, and
	 * receives the RetProc/RetVal codes and the error message written by every failure path.
	 */
	protected final Request request;

	/**
	 * Built from the request in the constructor. Its signing mode overrides the request's mode,
	 * and sign() may switch it to an explicit mode before retrying.
	 */
	protected final PlantillaXAdES plantilla;

	/**
	 * Set to true when the StAX reader could read the first event of the input. It is false when
	 * that parse threw, and the content is then handled as base64 data in the implicit modes.
	 */
	protected boolean xmlFileIn;

	/**
	 * Holds either the xmldsig base64 URI or the encoding the StAX reader reported for the XML
	 * input. It is used as the Encoding of the enveloping Object and of every DataObjectFormat.
	 */
	protected String encoding;

	/**
	 * Creates signatures, references, transforms and Objects, and unmarshals existing signatures.
	 * It comes from the same provider as the two factories below.
	 */
	protected final XMLSignatureFactory xmlSignFac;

	protected final KeyInfoFactory keyInfoFac;

	/**
	 * Builds the XAdES qualifying-property structures, including counter-signatures. Its types
	 * only combine with signatures made by the XSECT factory above.
	 */
	protected final QualifyingPropertiesFactory qualPropsFac;

	/**
	 * Id of the only data reference, or of the first one when there is a file list, as built by
	 * crearSignedInfo. The single DataObjectFormat refers to it.
	 */
	protected String id;

	/**
	 * File names reported by the input structure. When the list is non-empty, detached internal
	 * signatures get one "#originalN" reference and one DataObjectFormat per file.
	 */
	protected List<String> listaFicheros;

	static MapaOID mapaOID = new MapaOID();

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Prepares a signer for one request. Template problems and conflicting options are thrown
	 * after the codes are set. Input read failures only set codes and construction continues, so
	 * callers must check the request before signing.
	 */
	public FirmaXAdES(final Request request) throws SAXException, IOException, Exception {

		InputStream	inputStream 	= null;
		XMLStreamReader reader 		= null;


		this.request = request;

		try{
			// Validation runs only when the request names a template or policy. Generation always
			// runs and falls back on whatever generarPlantilla does without one.
			if (request.getPlantillaOPolitica() != null) {
				PlantillaXAdESUtils.validarPlantilla(request);
			}
			this.plantilla = PlantillaXAdESUtils.generarPlantilla(request);
		}catch (final Exception e){
			final Codes codigo = Codes.ERR_PLANTILLA;
			LOGGER.error(codigo.getMensaje(), e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(
					codigo.getMensaje() + " " + e.getMessage());
			throw new SAXException(e);
		}

		// A null template is reported with the same code as a generation failure, but only the
		// generic message is stored.
		if (plantilla == null){
			final Codes codigo = Codes.ERR_PLANTILLA;
			LOGGER.error("La plantilla no se ha podido generar");
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje());
			throw new Exception("La plantilla no se ha podido generar");
		}

		// From here on only the template's mode is used. The request's mode serves only for the
		// warning below.
		final ModoFirmaTy modoFirma = plantilla.getFirma().getModoFirma();

		if (modoFirma.name() != request.getModoFirma().name()) {
			//Warning
			LOGGER.warn("El modo de firma de la peticion y el de la plantilla no coinciden, la firma se va a realizar en el modo indicado en la plantilla: " + modoFirma.name());
		}

		// In the single-file detached mode the input is re-read after the signed XML has been
		// written to the output and appended to it. Equal input and output names are therefore
		// rejected, and so is an auxiliary file holding previous signatures.
		if (modoFirma.equals(ModoFirmaTy.DETACHED_INTERNA_EXPLICITA_UNFICH)) {
			if (request.getNameFileIn().contentEquals(request.getNameFileOut())) {
				final Codes codigo = Codes.ERR_REQUEST;
				final String detalle = ". El modo de firma " + modoFirma.name() + " no permite que el fichero de entrada y el de salida sean el mismo.";
				LOGGER.error(codigo.getMensaje() + detalle);
				request.setRetProc(codigo.getCodigo());
				request
				.setErrorMsg(codigo.getMensaje() + detalle);
				throw new Exception("No se permite el mismo fichero de entrada y salida");
			} else if(request.getNameFileAux() != null) {
				final Codes codigo = Codes.ERR_REQUEST;
				final String detalle = ". El modo de firma " + modoFirma.name() + " no permite firmar ficheros que tienen firmas previas.";
				LOGGER.error(codigo.getMensaje() + detalle);
				request.setRetProc(codigo.getCodigo());
				request
				.setErrorMsg(codigo.getMensaje() + detalle);
				throw new Exception("No se permiten firmar previas");
			}
		}

		// Used only to tell a directory apart from other read failures in the catch below.
		final File f = new File(this.request.getNameFileIn());

		try {

			inputStream 	= ManejoFicheros.getInputStream(request.getNameFileIn(), request.getLengMachOrg());
			reader = new InputFactoryProviderImpl().createInputFactory().createXMLStreamReader(inputStream);
			// Reading one event forces the reader to parse the prolog. Non-XML content throws
			// XMLStreamException here, and that exception is what sets xmlFileIn to false.
			reader.next();
			// The four listed modes always declare base64 content, even for XML input. Every other
			// mode keeps the encoding that the reader found in the input.
			this.encoding =
					(modoFirma.equals(ModoFirmaTy.ENVELOPING_EXPLICITA) ||
							modoFirma.equals(ModoFirmaTy.DETACHED_INTERNA_EXPLICITA)	||
							modoFirma.equals(ModoFirmaTy.DETACHED_INTERNA_EXPLICITA_UNFICH) ||
							modoFirma.equals(ModoFirmaTy.DETACHED_EXTERNA) ) ?
									"http://www.w3.org/2000/09/xmldsig#base64"
									: reader.getEncoding();
					// Reached only when parsing succeeded, so this flag records that the input is
					// well-formed enough to start reading.
					xmlFileIn = true;
		}catch (final XMLStreamException e){
			// A parse error is not a failure here: it marks the input as binary and selects base64
			// encoding.
			encoding = "http://www.w3.org/2000/09/xmldsig#base64";
			xmlFileIn = false;
		}catch (final FactoryConfigurationError e){
			encoding = "http://www.w3.org/2000/09/xmldsig#base64";
			xmlFileIn = false;
		}catch (final Exception e) {
			/* Considerar fichero no existe o es un directorio */
			final Codes codigo = Codes.ERR_READ_FILE_IN;
			// Missing or unreadable input sets ERR_READ_FILE_IN without throwing. In that case
			// encoding stays null and xmlFileIn stays false.
			request.setRetProc(codigo.getCodigo());
			// A directory gets its own message, because the exception text would not explain the
			// cause.
			if (f.isDirectory()) {
				LOGGER.error(codigo.getMensaje() + ". En la petición se ha recibido un directorio "
						+ request.getNameFileIn() + " en lugar de un fichero.");
				request
				.setErrorMsg(codigo.getMensaje() + ". En la petición se ha recibido un directorio "
						+ request.getNameFileIn() + " en lugar de un fichero.");

			} else {
				LOGGER.error(codigo.getMensaje(), e);
				request
				.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
			}
		}finally{
			// Closing is best effort. Any exception here, including when the reader was never
			// created, is ignored so that the stream below still gets closed.
			try{
				reader.close();
			}catch (final Exception e) {
			}
			IOUtils.closeQuietly(inputStream);
		}
		// The XSECT provider is looked up by name. All three factories must come from it so that
		// the XAdESSignature cast and the qualifying-property types below work together.
		Provider provider = Security.getProvider("XSECT");
		this.xmlSignFac = XMLSignatureFactory.getInstance("DOM", provider);
		this.keyInfoFac = KeyInfoFactory.getInstance("DOM", provider);
		this.qualPropsFac = QualifyingPropertiesFactory.getInstance("DOM", provider);
	}

	/**
	 * Firma el documento con los pares de claves recibidos. Ante un error de memoria
	 * se reintenta la firma en modo explicito.
	 */

	public void sign(final List<KeyPair> keyPairs) {

		// Catching Throwable means nothing escapes sign(). The caller learns the outcome only from
		// the request's codes and message.
		try{
			this.signCofirma(keyPairs);
		}catch (final Throwable e) {
			// On memory exhaustion an implicit enveloping or detached-internal mode is switched to
			// its explicit counterpart and the whole signing runs again. The new mode is not
			// implicit, so a second OutOfMemoryError reaches the else branch and records
			// ERR_MEMORY; at most one retry happens.
			if (e instanceof OutOfMemoryError) {
				LOGGER.error(Codes.ERR_MEMORY.getMensaje(), e);
				if(this.plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.ENVELOPING_IMPLICITA) ) {
					this.plantilla.getFirma().setModoFirma(ModoFirmaTy.ENVELOPING_EXPLICITA);
				} else if(this.plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.DETACHED_INTERNA_IMPLICITA) ) {
					this.plantilla.getFirma().setModoFirma(ModoFirmaTy.DETACHED_INTERNA_EXPLICITA);
				} else {
					request.setRetProc(Codes.ERR_MEMORY.getCodigo());
					request.setErrorMsg(Codes.ERR_MEMORY.getMensaje() + ". " + e.toString());
					return;
				}
				LOGGER.warn("Error de memoria. Se intenta realizar la misma firma de forma explicita");
				this.sign(keyPairs);
				// A retry that succeeded still marks RetProc with WARN_FIRMA, so the caller can
				// see that the signature was produced in the explicit mode.
				if (request.getRetVal() == Codes.OK.getCodigo()) {
					request.setRetProc(Codes.WARN_FIRMA.getCodigo());
					request.setErrorMsg(Codes.WARN_FIRMA.getMensaje());
				}
			} else {
				// Every other error, including runtime exceptions thrown from signCofirma, is
				// recorded as ERR_UNEXPECTED.
				LOGGER.error(Codes.ERR_UNEXPECTED.getMensaje(), e);
				request.setRetProc(Codes.ERR_UNEXPECTED.getCodigo());
				request.setErrorMsg(Codes.ERR_UNEXPECTED.getMensaje() + ". " + e.getMessage());
			}
		}
	}

	/**
	 * Firma, cofirma y contrafirma el documento de entrada y escribe el resultado
	 * en el fichero de salida.
	 */
	@SuppressWarnings("unlikely-arg-type")
	private void signCofirma(final List<KeyPair> keyPairs) throws ParserConfigurationException
	{
		LOGGER.debug("FirmaXAdES.signCofirma--->");

		Node node 					= null;
		int numFirmas 				= 0;
		Document doc 				= null;
		Document docDatos	= null;
		boolean bHayId 				= false;


		try{
			// creaDoc returns the number of signatures already present in the input. A result of
			// -1 ends signing without setting any code here.
			EstructuraDocEntrada estructuraDocEntrada = new EstructuraDocEntrada(plantilla, xmlFileIn, request);
			numFirmas = estructuraDocEntrada.creaDoc();
			if (numFirmas == -1){
				return;
			}
			doc	= estructuraDocEntrada.getDoc();
			// Looks at the root's direct children, skipping ds:Signature elements, for any element
			// with an Id attribute, and stops at the first one. bHayId then turns on Id
			// registration and picks the "#original" reference over "" in the detached C14N
			// branch.
			for (int nDoc = 0; doc.getDocumentElement() != null && nDoc <doc.getDocumentElement()
					.getChildNodes().getLength(); nDoc++) {
				if (!"Signature".equals(doc.getDocumentElement().getChildNodes().item(nDoc).getLocalName()) ||
						!"http://www.w3.org/2000/09/xmldsig#".equals(
								doc.getDocumentElement().getChildNodes().item(nDoc).getNamespaceURI())) {
					final NamedNodeMap map = doc.getDocumentElement().getChildNodes().item(nDoc).getAttributes();
					if (null != map && null != map.getNamedItem("Id")) {
						bHayId = true;
						break;
					}
				}
			}
			// A non-null docDatos holds the data separately, and its root becomes the signed
			// content. Otherwise doc's root element is used.
			docDatos = estructuraDocEntrada.getDocDatos();
			listaFicheros = estructuraDocEntrada.getListaFicheros();
			// Parent element under which DOMSignContext appends each new signature.
			node = estructuraDocEntrada.getNode();
		}catch(final Exception e){
			// Errors at the signing stage set RetVal to the error while RetProc stays OK. Only
			// output-writing failures set RetProc instead.
			final Codes codigo = Codes.ERR_PARSE_FILE_IN;
			LOGGER.error(codigo.getMensaje(), e);
			request.setRetVal(codigo.getCodigo());
			request.setRetProc(Codes.OK.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
			return;
		}

		// An enveloping signature cannot take co-signers. The input is rejected when it already
		// holds signatures, or when a fresh enveloping signature is asked for with several keys.
		// Example: 0 existing signatures and 2 keys is rejected; 0 and 1 key goes ahead.
		if ((numFirmas > 0 || (numFirmas == 0 && keyPairs.size() > 1)) &&
				(plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.ENVELOPING_EXPLICITA) ||
						plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.ENVELOPING_IMPLICITA))) {
			final Codes codigo = Codes.ERR_PARSE_FILE_IN;
			request.setRetVal(codigo.getCodigo());
			request.setRetProc(Codes.OK.getCodigo());

			LOGGER.error(codigo.getMensaje() + ". No se puede cofirmar una firma de tipo ENVELOPING");
			request
			.setErrorMsg(codigo.getMensaje() + ". No se puede cofirmar una firma de tipo ENVELOPING");

			return;
		}

		List<KeyPair> keysFirmantes = new ArrayList<>();
		List<KeyPair> keysAContrafirmar = new ArrayList<>();

		// With no prior signatures every key signs. Otherwise only keys whose certificate does not
		// appear in an existing KeyInfo sign, so repeating a signer adds nothing. Any key with a
		// counter-signer is queued in both cases. Example: doc signed by A, keys A (counter-signer
		// C) and B: B signs, and C counter-signs A's signature.
		if(numFirmas == 0){
			keysFirmantes = keyPairs;
			for(final KeyPair keyPair : keyPairs){
				if(keyPair.getContraFirmante() != null){
					keysAContrafirmar.add(keyPair);
				}
			}
		}else{
			//Obtener los certificados de las firmas anteriores
			final List<X509Certificate> certificadosFirma = this.getCertificadosFirmantes(doc);
			for(final KeyPair keyPair : keyPairs){
				if(!certificadosFirma.contains(keyPair.getPublicCertificate())){
					keysFirmantes.add(keyPair);
				}
				if(keyPair.getContraFirmante() != null){
					keysAContrafirmar.add(keyPair);
				}
			}
		}

		for(final KeyPair keyPair : keysFirmantes){
			// A random value from 0 to Integer.MAX_VALUE-1 becomes the suffix of every id for this
			// signature: Signature-, SignatureValue-, KeyInfo-, SignedProperties- and
			// SignedDataObject-Reference-.
			int idSign = new Random().nextInt(Integer.MAX_VALUE);

			SignedInfo signedInfo = null;
			try{
				// crearSignedInfo must run before crearQualifyingProperties, because it sets
				// this.id, which the single DataObjectFormat refers to.
				signedInfo = crearSignedInfo(idSign, bHayId);
			}catch (final Exception e) {
				final Codes codigo = Codes.ERR_SIGNED_INFO;
				LOGGER.error(codigo.getMensaje(), e);
				request.setRetVal(codigo.getCodigo());
				request.setRetProc(Codes.OK.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
				return;
			}

			KeyInfo keyInfo = null;
			try{
				keyInfo = crearKeyInfo(keyPair, idSign);
			}catch (final Exception e) {
				final Codes codigo = Codes.ERR_KEY_INFO;
				LOGGER.error(codigo.getMensaje(), e);
				request.setRetVal(codigo.getCodigo());
				request.setRetProc(Codes.OK.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
				return;
			}

			// Objects go in this order: the embedded data (enveloping modes only), then the
			// qualifying properties.
			List<XMLObject> xmlObjects = new ArrayList<>();
			XMLObject signedDataObj	;

			XMLObject qualPropsObj	;
			QualifyingProperties qualProps	= null;

			try{
				qualProps = crearQualifyingProperties(keyPair, idSign);
			}catch (final Exception e) {
				final Codes codigo = Codes.ERR_QUAL_PROPS;
				LOGGER.error(codigo.getMensaje(), e);
				request.setRetVal(codigo.getCodigo());
				request.setRetProc(Codes.OK.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
				return;
			}

			// The whole root element of the data document, or of the main document, becomes the
			// content of the enveloping Object.
			final XMLStructure content = new DOMStructure(docDatos != null ? docDatos.getDocumentElement() : doc.getDocumentElement());

			if(plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.ENVELOPING_EXPLICITA) ||
					plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.ENVELOPING_IMPLICITA)){

				// The Object id "original" is what the "#original" reference in crearSignedInfo
				// resolves to. Its MIME type comes from the input file name.
				signedDataObj = this.xmlSignFac.newXMLObject
						(Collections.singletonList(content),
								"original",
								tipoContenido(request.getNameFileIn()),
								encoding);
				xmlObjects.add(signedDataObj);
			}

			// The qualifying properties travel in their own Object with no id, MIME type or
			// encoding. The properties point to the signature themselves through their
			// "#Signature-n" target.
			qualPropsObj = this.xmlSignFac.newXMLObject
					(Collections.singletonList(qualProps),
							null,
							null,
							null);
			xmlObjects.add(qualPropsObj);

			// Create the XMLSignature
			final XAdESSignature signature = (XAdESSignature) this.xmlSignFac
					.newXMLSignature(signedInfo, keyInfo, xmlObjects, "Signature-"
							+ idSign, "SignatureValue-" + idSign);


			// Create a DOMSignContext and specify the PrivateKey and
			// location of the resulting XMLSignature's parent element
			final DOMSignContext context = new DOMSignContext(keyPair.getPrivateKey(), node);

			try {
				// Only detached modes refer to data inside the same document by fragment, so only
				// they register Ids. The outer catch also swallows failures such as a document
				// without a root element.
				if (plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.DETACHED_EXTERNA) ||
						plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.DETACHED_INTERNA_EXPLICITA) ||
						plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.DETACHED_INTERNA_EXPLICITA_UNFICH) ||
						plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.DETACHED_INTERNA_IMPLICITA)) {
					// Each root child's Id attribute is registered as an XML ID so that "#..."
					// references resolve while signing. A child that is not an element or has no
					// Id is skipped, and signing continues.
					for (int nDoc = 0; nDoc < doc.getDocumentElement().getChildNodes().getLength() && bHayId; nDoc++) {
						try {
							context.setIdAttributeNS((Element) doc.getDocumentElement().getChildNodes().item(nDoc),
									null, "Id");
						} catch (final Exception e) {
						}
					}
				}
			} catch (final Exception e) {
			}

			// Fixed prefixes for the xmldsig and XAdES 1.3.2 namespaces decide how the elements
			// are written in the output document.
			context.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
			context.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "etsi");

			try {
				// Authenticator.setDefault replaces the JVM-wide default, so these proxy
				// credentials apply to every later HTTP connection in the process. The time-stamp
				// processor placed in the context under this key is what requests the
				// AllDataObjectsTimeStamp during signing.
				if (plantilla.getFirma().getQPropertiesFirmadasObligatorias() != null &&
						plantilla.getFirma().getQPropertiesFirmadasObligatorias().getAllDataObjectsTimeStamp() != null) {
					// referenciar seteando el MyAutenticator utilizado por defecto
					// en el HTTPTSPTimeStampProcessor
					Authenticator.setDefault(
							new MyAuthenticator(
									request.getIpProxy(),
									request.getPuertoProxy(),
									request.getUserProxy() == null ? null : request.getUserProxy().getBytes(),
									request.getPassProxy()));
					context.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor",
							new HTTPTSPTimeStampProcessor(
									plantilla.getFirma().getQPropertiesFirmadasObligatorias().getAllDataObjectsTimeStamp())
							);
				}
			} catch (final Exception e) {
				// Any failure while setting up the time-stamp processor is reported as
				// ERR_URL_INCORRECTA_TS, and signing stops.
				final Codes codigo = Codes.ERR_URL_INCORRECTA_TS;
				LOGGER.error(codigo.getMensaje(), e);
				request.setRetVal(codigo.getCodigo());
				request.setRetProc(Codes.OK.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
				return;
			}

			try{
				// Signing computes the reference digests and the value and inserts the signature
				// under node. A failure returns before the output is written, so signatures
				// already added to doc are discarded.
				signature.sign(context);
			}catch (final Exception e) {
				final Codes codigo = Codes.ERR_FIRMA;
				LOGGER.error(codigo.getMensaje(), e);
				request.setRetVal(codigo.getCodigo());
				request.setRetProc(Codes.OK.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
				return;
			}
		}

		// Counter-signing runs after all new signatures exist, so a key can counter-sign a
		// signature added in this same call.
		if(keysAContrafirmar != null&& !keysAContrafirmar.isEmpty()){
			try{
				for(final KeyPair keyPair : keysAContrafirmar){
					DOMValidateContext 		valContext 	= null;
					XMLSignature 			signature 	= null;
					boolean firmado = false;
					// getElementsByTagNameNS searches all descendants, so earlier
					// counter-signatures nested in unsigned properties are candidates too. The
					// first signature whose KeyInfo holds this key's certificate wins.
					final NodeList nodeList = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
					for (int it = 0; it < nodeList.getLength(); it++) {

						final Node nodeOriginal = nodeList.item(it);

						// Create a DOMValidateContext and specify a KeySelector
						// and document context
						valContext = new DOMValidateContext(
								new KeySelectorImpl(), nodeOriginal);

						// Unmarshal the XMLSignature
						signature = this.xmlSignFac
								.unmarshalXMLSignature(valContext);
						// localiza los certificados de firma
						final KeyInfo keyInfoOut = signature.getKeyInfo();
						for (final Object data : keyInfoOut.getContent()) {
							if (data instanceof X509Data) {
								final X509Data x509Data = (X509Data) data;
								for (final Object cert : x509Data.getContent()) {
									if (cert instanceof X509Certificate) {
										final X509Certificate x509Certificate = (X509Certificate) cert;
										if (x509Certificate.equals(keyPair.getPublicCertificate())) 	{
											// The counter-signature refers to the target by "#"
											// plus its SignatureValue Id. The target therefore
											// needs an Id on its SignatureValue, as the ones built
											// here have.
											final String sigValId = signature.getSignatureValue().getId();

											final XMLSignature xmlSignCS = crearXmlSignatureCounterSignature(keyPair.getContraFirmante(),
													sigValId);

											//Se añade la contrafirma a la firma original
											final DOMExtensionContext extensionContext = new DOMExtensionContext(
													valContext);
											((XAdESSignature)signature).appendCounterSignature(
													qualPropsFac.newCounterSignature(xmlSignCS, KeySelector.singletonKeySelector(keyPair.getPrivateKey())),
													extensionContext);

											//Se prepara el contexto de firma
											final DOMSignContext counterSignContext = extensionContext
													.createCounterSignContext(KeySelector.singletonKeySelector(
															keyPair.getContraFirmante().getPrivateKey()), doc);

											try {
												if (plantilla.getFirma().getQPropertiesFirmadasObligatorias() != null &&
														plantilla.getFirma().getQPropertiesFirmadasObligatorias().getAllDataObjectsTimeStamp() != null) {
													// referenciar seteando el MyAutenticator utilizado por defecto
													// en el HTTPTSPTimeStampProcessor
													Authenticator.setDefault(
															new MyAuthenticator(
																	request.getIpProxy(),
																	request.getPuertoProxy(),
																	request.getUserProxy() == null ? null : request.getUserProxy().getBytes(),
																	request.getPassProxy()));

													// The same process-wide authenticator and time-stamp
													// processor setup as for main signatures, this time
													// attached to the counter-signing context.
													counterSignContext.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor",
															new HTTPTSPTimeStampProcessor(
																	plantilla.getFirma().getQPropertiesFirmadasObligatorias()
																	.getAllDataObjectsTimeStamp())
															);
												}
											} catch (final Exception e) {
												final Codes codigo = Codes.ERR_URL_INCORRECTA_TS;
												LOGGER.error(codigo.getMensaje(), e);
												request.setRetVal(codigo.getCodigo());
												request.setRetProc(Codes.OK.getCodigo());
												request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
												return;
											}

											//Se firma
											try{
												xmlSignCS.sign(counterSignContext);
												firmado = true;
												// This break leaves only the certificate loop. The
												// firmado check after the KeyInfo loop is what stops
												// the search over signatures.
												break;
											}catch (final Exception e) {
												final Codes codigo = Codes.ERR_FIRMA;
												LOGGER.error(codigo.getMensaje(), e);
												request.setRetVal(codigo.getCodigo());
												request.setRetProc(Codes.OK.getCodigo());
												request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
												return;
											}
										}
									}
								}
							}
						}

						if(firmado){
							break;
						}
					}
					// No signature in doc carries this key's certificate, so the counter-signature
					// cannot be placed and signing stops with ERR_CERT_CONTRAFIRMA.
					if(!firmado){
						final Codes codigo = Codes.ERR_CERT_CONTRAFIRMA;
						LOGGER.error(codigo.getMensaje());
						request.setRetVal(codigo.getCodigo());
						request.setRetProc(Codes.OK.getCodigo());
						request.setErrorMsg(codigo.getMensaje());
						return;
					}
				}
			}catch(final Exception e){
				// Unmarshalling or appending failures for any counter-signature end up here, with
				// nothing written to the output.
				final Codes codigo = Codes.ERR_FIRMA;
				LOGGER.error(codigo.getMensaje(), e);
				request.setRetVal(codigo.getCodigo());
				request.setRetProc(Codes.OK.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
				return;
			}
		}

		// Output the resulting document
		OutputStream salida 		= null;
		InputStream tempIn			= null;
		File temp = null;
		try {
			LOGGER.debug("Inicio proceso escritura");
			salida = ManejoFicheros.getOutputStream(request.getNameFileOut(), true, request.getLengMachOrg());
			// When the output name starts with two separators and the language is not EBCDIC, the
			// document is first serialized to a local temp file named after the last path segment.
			// That file is then copied to the output stream.
			if(request.getLengMachOrg() != Request.LENGUAJE.EBCDIC && request.getNameFileOut().startsWith(File.separator+File.separator)){
				temp = File.createTempFile(request.getNameFileOut().substring(request.getNameFileOut().lastIndexOf(File.separator)), null);

				final OutputStream tempOut = new FileOutputStream(temp);

				LOGGER.debug("Inicio escritura local");
				// The temp stream is closed explicitly here because it is not tracked by the
				// finally block; only tempIn and the temp file itself are.
				DOMUtils.serialize(doc,tempOut);
				tempOut.flush();
				tempOut.close();
				LOGGER.debug("Fin escritura local");

				LOGGER.debug("Inicio escritura remota");
				tempIn = new FileInputStream(temp);
				IOUtils.copy(tempIn, salida);
				salida.flush();
				LOGGER.debug("Fin escritura remota");
			} else {
				LOGGER.debug("Inicio escritura local");
				DOMUtils.serialize(doc,salida);
				salida.flush();
				LOGGER.debug("Fin escritura local");
			}

			// Single-file detached output is the signed XML followed by a newline and the raw
			// input bytes. This is why the constructor forbids equal input and output names.
			if (plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.DETACHED_INTERNA_EXPLICITA_UNFICH)) {
				salida.write("\n".getBytes("UTF-8"));
				InputStream inputStreamDocEnClaro = ManejoFicheros.getInputStream(request.getNameFileIn(), request.getLengMachOrg());
				// The input is copied in chunks of up to 100000 bytes. copyOf trims each write to
				// the bytes actually read, so a final 2500-byte read writes exactly 2500 bytes.
				final byte[] lectura = new byte[100000];
				int leidos = 0;
				final BufferedOutputStream bout = new BufferedOutputStream(salida, 100000);
				while ((leidos = inputStreamDocEnClaro.read(lectura)) != -1) {
					bout.write(Arrays.copyOf(lectura, leidos));
					bout.flush();
				}
				// Closing the BufferedOutputStream also closes salida, so the closeQuietly in the
				// finally block finds it already closed.
				bout.close();
				IOUtils.closeQuietly(inputStreamDocEnClaro);
			}
			LOGGER.debug("Fin proceso escritura");

			// RetVal is promoted to OK only while it still holds ERR_VAL_UNDEF and RetProc is OK.
			// That OK is what sign() checks after a memory retry.
			if(request.getRetProc() == Codes.OK.getCodigo() && request.getRetVal() == Codes.ERR_VAL_UNDEF.getCodigo()){
				request.setRetVal(Codes.OK.getCodigo());
				request.setErrorMsg(Codes.OK.getMensaje());
			}
			LOGGER.info("Firma realizada correctamente");
		}catch (final Exception e) {
			// Write failures set RetProc rather than RetVal, because the signatures themselves
			// were built.
			final Codes codigo = Codes.ERR_WRITE_FILEOUT;
			LOGGER.error(codigo.getMensaje(), e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
			return;
		} finally {
			IOUtils.closeQuietly(salida);
			IOUtils.closeQuietly(tempIn);
			// The temp copy is removed on every path, including failures.
			if (temp != null && temp.exists()) temp.delete();
			LOGGER.debug("<---FirmaXAdES.signCofirma");
		}
	}

	/**
	 * Busca los certificados en el Document del xml recibido que son los certificados
	 * con los que se realizaron las firmas anteriormente que encuentre
	 *
	 * @param doc : Document del xml en el que se buscan los certificados
	 *
	 * @return List<X509Certificate> : lista de los certificados utilizados en las firmas
	 */
	private List<X509Certificate> getCertificadosFirmantes(final Document doc){
		// Collects every X509Certificate from the KeyInfo of every ds:Signature in doc, nested
		// counter-signatures included. An error on any signature stops the scan, and only the
		// certificates found up to then are returned.
		final List<X509Certificate> certificados = new ArrayList<>();
		try{
			DOMValidateContext 		valContext 	= null;
			XMLSignature 			signature 	= null;

			// XMLSignature.XMLNS is the same xmldsig namespace used literally elsewhere in this
			// class.
			final NodeList nodeList = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			for (int it = 0; it < nodeList.getLength(); it++) {

				final Node nodeOriginal = nodeList.item(it);

				// Create a DOMValidateContext and specify a KeySelector
				// and document context
				valContext = new DOMValidateContext(
						new KeySelectorImpl(), nodeOriginal);

				// Unmarshal the XMLSignature
				signature = this.xmlSignFac
						.unmarshalXMLSignature(valContext);

				// localiza los certificados de firma
				final KeyInfo keyInfoOut = signature.getKeyInfo();
				for (final Object data : keyInfoOut.getContent()) {
					if (data instanceof X509Data) {
						final X509Data x509Data = (X509Data) data;
						for (final Object cert : x509Data.getContent()) {
							if (cert instanceof X509Certificate) {
								certificados.add((X509Certificate)cert);
							}
						}
					}
				}
			}
		}catch(final Exception e){
			LOGGER.warn("Error al intentar buscar las firmas anteriores: ",e);
		}
		return certificados;
	}

	/*
	 * Creadores de las estructuras de datos necesarios para las firmas de tipo XAdES-EPES
	 */

	/**
	 * Crea el objeto SignedInfo para una determinada firma XAdES-EPES.
	 */
	protected SignedInfo crearSignedInfo(final int idSign, final boolean bHayId) throws Exception {

		// Hacer una referencia a las SignedProperties
		final Reference signedPropsRef = this.xmlSignFac
				.newReference(
						"#SignedProperties-" + idSign,
						this.xmlSignFac.newDigestMethod(plantilla.getFirma().getAlgoritmoDigest()
								.value(), null),
								null,
								"http://uri.etsi.org/01903#SignedProperties",
								null);

		// The SignedProperties reference built above, typed as XAdES SignedProperties, always ends
		// up in the list. The data references depend on the mode.
		Reference signedDataRef 	= null;
		List<Transform> transforms	= new LinkedList<>();

		final List<Reference> refs = new ArrayList<>();

		switch (plantilla.getFirma().getModoFirma()){
		// URI "" covers the whole document. The enveloped transform and the XPath filter drop
		// every ds:Signature subtree before digesting, so adding co-signatures later leaves
		// earlier digests valid.
		case ENVELOPED:
			// Hacer una referencia a los SignedData

			final Map<String, String> xpathNamespaceMap = new HashMap<>();
			xpathNamespaceMap.put("ds", XMLSignature.XMLNS);

			transforms.add(this.xmlSignFac.newTransform(CanonicalizationMethod.INCLUSIVE,
					(TransformParameterSpec) null));
			transforms.add(this.xmlSignFac.newTransform(Transform.ENVELOPED,
					(TransformParameterSpec) null));
			transforms.add(xmlSignFac.newTransform
					("http://www.w3.org/TR/1999/REC-xpath-19991116",
							new XPathFilterParameterSpec("not(ancestor-or-self::ds:Signature)",
									xpathNamespaceMap)));
			signedDataRef = xmlSignFac
					.newReference("",
							this.xmlSignFac
							.newDigestMethod(plantilla.getFirma().getAlgoritmoDigest()
									.value(), null),
									transforms,
									XMLObject.TYPE,
									"SignedDataObject-Reference-" + idSign);
			break;

		case ENVELOPING_EXPLICITA:
		case ENVELOPING_IMPLICITA:

			// A Base64 transform is used when the data was embedded as base64: in the explicit
			// mode, or in the implicit mode with non-XML input. Implicit XML content is
			// canonicalized instead.
			if( (!xmlFileIn &&
					plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.ENVELOPING_IMPLICITA)) ||
					plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.ENVELOPING_EXPLICITA)){
				transforms.add(this.xmlSignFac.newTransform(Transform.BASE64,
						(TransformParameterSpec) null));
			}else{
				transforms.add(this.xmlSignFac.newTransform(CanonicalizationMethod.INCLUSIVE,
						(TransformParameterSpec) null));
			}

			// The URI matches the "original" Object id created in signCofirma.
			signedDataRef = this.xmlSignFac
					.newReference (
							"#original",
							this.xmlSignFac
							.newDigestMethod(plantilla.getFirma().getAlgoritmoDigest().value(),
									null),
									transforms,
									XMLObject.TYPE,
									"SignedDataObject-Reference-" + idSign);
			break;

		case DETACHED_EXTERNA:
		case DETACHED_INTERNA_EXPLICITA:
		case DETACHED_INTERNA_EXPLICITA_UNFICH:
		case DETACHED_INTERNA_IMPLICITA:

			// A base64 reference is used for the explicit detached internal mode, and for the
			// implicit one when the input is not XML.
			if ((!xmlFileIn &&
					plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.DETACHED_INTERNA_IMPLICITA)) ||
					plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.DETACHED_INTERNA_EXPLICITA)) {
				// With a file list, SignedProperties comes first, then one reference per file.
				// Example: idSign 100 and 3 files give "#original1".."#original3" with ids
				// SignedDataObject-Reference-100, -101, -102, and this.id is the -100 one.
				if (listaFicheros != null && listaFicheros.size() > 0) {
					refs.add(signedPropsRef);

					int idSignBis = idSign;
					for (int nF = 0; nF < listaFicheros.size(); nF++) {
						transforms = new LinkedList<>();

						transforms.add(this.xmlSignFac.newTransform(Transform.BASE64,
								(TransformParameterSpec) null));

						signedDataRef = this.xmlSignFac
								.newReference(
										"#original" + (nF+1),
										this.xmlSignFac
										.newDigestMethod(plantilla.getFirma()
												.getAlgoritmoDigest().value(), null),
												transforms,
												null,
												"SignedDataObject-Reference-"
														+ idSignBis);

						idSignBis++;
						if(nF == 0)
							this.id = signedDataRef.getId();

						refs.add(signedDataRef);
					}
				} else {
					// A single detached file gets one base64 reference to "#original" with no
					// Type. It is added to refs at the end.
					transforms = new LinkedList<>();

					transforms.add(this.xmlSignFac.newTransform(Transform.BASE64,
							(TransformParameterSpec) null));

					signedDataRef = this.xmlSignFac
							.newReference (
									"#original",
									this.xmlSignFac
									.newDigestMethod(plantilla.getFirma().getAlgoritmoDigest()
											.value(), null),   transforms, null,
											"SignedDataObject-Reference-"
													+ idSign);
				}

			} else {

				// Covers the external detached mode, the single-file explicit mode, and implicit
				// detached with XML input. All are canonicalized, without the enveloped transform
				// or XPath filter used for ENVELOPED.
				transforms = new LinkedList<>();
				final Map<String, String> xpathNamespaceMap2 = new HashMap<>();
				xpathNamespaceMap2.put("ds", XMLSignature.XMLNS);

				transforms.add(this.xmlSignFac.newTransform(CanonicalizationMethod.INCLUSIVE,
						(TransformParameterSpec) null));

				// When a root child has an Id, the data is referenced as "#original". Otherwise ""
				// signs the whole document.
				if (bHayId)	{
					signedDataRef = this.xmlSignFac
							.newReference ("#original",
									this.xmlSignFac
									.newDigestMethod(plantilla.getFirma().getAlgoritmoDigest()
											.value(), null),
											transforms,
											XMLObject.TYPE,
											"SignedDataObject-Reference-"
													+ idSign);
				} else {
					signedDataRef = this.xmlSignFac
							.newReference (
									"",
									this.xmlSignFac
									.newDigestMethod(plantilla.getFirma().getAlgoritmoDigest()
											.value(), null),
											transforms,
											XMLObject.TYPE,
											"SignedDataObject-Reference-"
													+ idSign);
				}
			}
			break;

		default:
			break;
		}

		// Without a file list exactly two references result, data first and then SignedProperties,
		// and the data reference's id is kept for DataObjectFormat.
		if (listaFicheros == null || listaFicheros.size() == 0) {
			this.id = signedDataRef.getId();
			refs.add(signedDataRef);
			refs.add(signedPropsRef);
		}

		// Create SignedInfo
		final SignedInfo signedInfo = this.xmlSignFac.newSignedInfo(
				this.xmlSignFac.newCanonicalizationMethod(
						CanonicalizationMethod.INCLUSIVE,
						(C14NMethodParameterSpec) null),
						this.xmlSignFac.newSignatureMethod(
								plantilla.getFirma().getAlgoritmoFirma().value(), null),
								refs);
		return signedInfo;
	}

	/**
	 * Crea el objeto KeyInfo para una determinada firma XAdES-EPES.
	 */
	protected KeyInfo crearKeyInfo(final KeyPair keyPair, final int idSign) throws Exception {
		// Crear el objeto KeyInfo que contendrá el certificado X509, encoded
		// en Base64 dentro de un X509Data

		final X509Data x509Data = this.keyInfoFac
				.newX509Data(Collections.singletonList(keyPair.getPublicCertificate()));
		// Only the signer's certificate goes into the KeyInfo. getCertificadosFirmantes and the
		// counter-signing search read back exactly this X509Data.
		return this.keyInfoFac.newKeyInfo(Collections.singletonList(x509Data),
				"KeyInfo-" + idSign);
	}

	/**
	 * Crea el objeto QualifyingProperties para una determinada firma XAdES-EPES.
	 */
	protected QualifyingProperties crearQualifyingProperties(
			final KeyPair keyPair, final int idSign) throws Exception {
		// Create SignedProperties element and add them to a new
		// QualifyingProperties object
		final SignedProperties signedProps 		= crearSignedProperties(keyPair, idSign);

		// The target "#Signature-" + idSign must match the Id given to the signature in
		// signCofirma. There are no unsigned properties at creation; counter-signatures are added
		// to them later.
		return this.qualPropsFac.newQualifyingProperties(signedProps,
				"#Signature-" + idSign, /*UnsignedProperties*/ null);

	}

	/**
	 * Crea el objeto SignedProperties para una determinada firma XAdES-EPES.
	 */
	protected SignedProperties crearSignedProperties(
			final KeyPair keyPair, final int idSign) throws Exception {
		// The Id SignedProperties-n is the one the first reference in crearSignedInfo points to.
		final SignedSignatureProperties signedSignatureProps = crearSignedSignatureProperties(keyPair);
		final SignedDataObjectProperties signedDataObjProps	= crearSignedDataObjectProperties(keyPair, idSign);

		return this.qualPropsFac.newSignedProperties(signedSignatureProps,
				signedDataObjProps, "SignedProperties-" + idSign);

	}

	/**
	 * Crea el objeto SignedSignatureProperties para una determinada firma XAdES-EPES.
	 */
	protected SignedSignatureProperties crearSignedSignatureProperties(final KeyPair keyPair) throws Exception {

		// The signing time is taken when the properties are built, before signature.sign runs.
		final SigningTime signingTime = this.qualPropsFac.newSigningTime();

		// Identifies the signing certificate by its serial number as a decimal string, with a
		// digest made by the template's digest algorithm.
		final CertIDV2 certID = this.qualPropsFac.newCertIDV2(keyPair.getPublicCertificate()
				.getSerialNumber().toString(),
				keyPair.getPublicCertificate(), this.xmlSignFac.newDigestMethod(plantilla.getFirma()
						.getAlgoritmoDigest()
						.value(), null),
						true);

		final  SigningCertificateV2 signingCer = this.qualPropsFac
				.newSigningCertificateV2(Collections.singletonList(certID));

		SignaturePolicyIdentifier signaturePolicyIdentifier = null;
		// A policy identifier is added only when the template's protection level includes EPES.
		if (plantilla.getNivelProteccion().getEPES() != null) {
			signaturePolicyIdentifier = crearSignaturePolicyIdentifier();
		}

		SignatureProductionPlaceV2 signatureProductionPlace = null;
		// Any one non-empty value among city, province, postal code or country is enough to
		// produce a place, and the others are passed through as they are. If all are missing while
		// the template requires the place, the exception is recorded by signCofirma as
		// ERR_QUAL_PROPS.
		if( (keyPair.getDatosOpcionales().getCiudad() != null && !keyPair.getDatosOpcionales().getCiudad().isEmpty()) ||
				(keyPair.getDatosOpcionales().getProvincia() != null && !keyPair.getDatosOpcionales().getProvincia().isEmpty()) ||
				(keyPair.getDatosOpcionales().getCodigoPostal() != null && !keyPair.getDatosOpcionales().getCodigoPostal().isEmpty()) ||
				(keyPair.getDatosOpcionales().getPais() != null && !keyPair.getDatosOpcionales().getPais().isEmpty())){
			signatureProductionPlace = this.qualPropsFac
					.newSignatureProductionPlaceV2(keyPair.getDatosOpcionales().getCiudad(),
							null,
							keyPair.getDatosOpcionales().getProvincia(),
							keyPair.getDatosOpcionales().getCodigoPostal(),
							keyPair.getDatosOpcionales().getPais());
		}else if (plantilla.getFirma().getQPropertiesFirmadasObligatorias() != null &&
				plantilla.getFirma().getQPropertiesFirmadasObligatorias().getSignatureProductionPlace() != null	){
			throw new Exception ("Error: No viene la informacion para completar SignatureProductionPlace");
		}

		SignerRoleV2 signerRole = null;
		if(keyPair.getDatosOpcionales().getRol() != null && !keyPair.getDatosOpcionales().getRol().isEmpty()){
			// The role text needs a DOM node, so a throwaway document is created just to make a
			// text node for ClaimedRole.
			final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			final DOMStructure ts = new DOMStructure(doc.createTextNode(keyPair.getDatosOpcionales().getRol()));
			final ClaimedRole clr = qualPropsFac.newClaimedRole(Collections.singletonList(ts));
			signerRole = qualPropsFac.newSignerRoleV2(Collections.singletonList(clr), null, null);
		}else if (plantilla.getFirma().getQPropertiesFirmadasObligatorias() != null &&
				plantilla.getFirma().getQPropertiesFirmadasObligatorias().getSignerRole() != null	){
			throw new Exception ("Error: No viene la informacion para completar SignerRole");
		}

		return this.qualPropsFac.newSignedSignatureProperties(
				signingTime,
				signingCer,
				signaturePolicyIdentifier,
				signatureProductionPlace,
				signerRole,
				null);
	}

	/**
	 * Crea el objeto SignaturePolicyIdentifyer para una determinada firma XAdES-EPES.
	 */
	protected SignaturePolicyIdentifier crearSignaturePolicyIdentifier() throws Exception {
		final PoliticaItemsTy politicaEpes =  plantilla.getNivelProteccion().getEPES().getPolitica();
		// The policy identifier is written as an OID in URI form together with the template's
		// description.
		final ObjectIdentifier objectIdentifier = qualPropsFac.newObjectIdentifier(
				politicaEpes.getIdentificador(),
				Identifier.Qualifier.OID_AS_URI,
				politicaEpes.getDescripcion(),
				null);

		final List<SigPolicyQualifier> sigPolQualifiers = new ArrayList<>();

		final List<XMLStructure> sigPolUris = new ArrayList<>();
		// A null SPURI falls back to the policy path. An empty SPURI adds no URI, though its
		// qualifier is still added with an empty list.
		if (politicaEpes.getSPURI() == null) {
			sigPolUris.add(qualPropsFac.newSPURI(politicaEpes.getPath()));
		} else if (! politicaEpes.getSPURI().isEmpty()) {
			sigPolUris.add(qualPropsFac.newSPURI(politicaEpes.getSPURI()));
		}

		sigPolQualifiers.add(qualPropsFac.newSigPolicyQualifier(sigPolUris));

		final List<XMLStructure> sigPolUserNotices = new ArrayList<>();
		// The user notice carries only the message the template defines for a verified signature.
		sigPolUserNotices.add(qualPropsFac.newSPUserNotice(
				politicaEpes.getMensajeFirmaVerificada(),
				null));

		sigPolQualifiers.add(qualPropsFac.newSigPolicyQualifier(sigPolUserNotices));

		// The template holds the policy digest as base64 text, which is decoded here into the raw
		// digest bytes.
		final DigestAlgAndValue digestAlgAndValue = qualPropsFac
				.newDigestAlgAndValue(this.xmlSignFac
						.newDigestMethod(politicaEpes.getDigestMethod().value(), null),
						Base64.decode(politicaEpes.getDigestValue()));

		final SignaturePolicyId signaturePolicyId =  qualPropsFac
				.newSignaturePolicyId(objectIdentifier,
						null, digestAlgAndValue, sigPolQualifiers);

		return qualPropsFac.newSignaturePolicyIdentifier(signaturePolicyId);

	}

	/**
	 * Crea el objeto SignedDataObjectProperties para una determinada firma XAdES-EPES.
	 */
	protected SignedDataObjectProperties crearSignedDataObjectProperties(final KeyPair keyPair, int idSign) throws Exception {
		/************************  DataObjectFormat ************************/

		List<DataObjectFormat> dataObjectFormat = new ArrayList<>();
		// DataObjectFormat entries are built only when the template requires them. Any exception
		// while building them is swallowed, leaving the list empty or partly filled.
		if ( plantilla.getFirma().getQPropertiesFirmadasObligatorias() != null &&
				plantilla.getFirma().getQPropertiesFirmadasObligatorias().getDataObjectFormat() != null)	{
			try{
				// One format is built per file, pointing at the references of crearSignedInfo,
				// e.g. SignedDataObject-Reference-100, -101, -102. The increment changes only
				// this local copy.
				// Sin lista (cofirma de FIRMA) es el caso de un solo fichero, como en crearSignedInfo
				if(listaFicheros != null && listaFicheros.size() > 0) {
					for (int nF = 0; nF < listaFicheros.size(); nF++) {
						dataObjectFormat
						.add(this.qualPropsFac.newDataObjectFormat(
								null, // String objectReference
								null, // String description
								tipoContenido(listaFicheros.get(nF)), // String
								// mimeType
								encoding, // String encoding
								"SignedDataObject-Reference-" + idSign)); // String id
						idSign++;
					}
				} else {
					dataObjectFormat
					.add(this.qualPropsFac.newDataObjectFormat(
							null, // String objectReference
							null, // String description
							tipoContenido(request.getNameFileIn()), // String
							// mimeType
							encoding, // String encoding
							this.id)); // String id
				}
			}catch(final Exception e){

			}
		}


		/*******************  CommitmentTypeIndicationList *****************/
		List<CommitmentTypeIndication> commTypeIndic = null;
		// The action value from the key's data becomes the commitment OID, applied to all signed
		// data objects through the AllSignedDataObjects marker.
		if(keyPair.getDatosOpcionales().getAccion() != null && !keyPair.getDatosOpcionales().getAccion().isEmpty()){
			commTypeIndic = new ArrayList<>();
			final ObjectIdentifier  objId 	= qualPropsFac.
					newObjectIdentifier(keyPair.getDatosOpcionales().getAccion(), null, null, null);
			final List<String> allDataObjs 	= new ArrayList<>();
			allDataObjs.add("AllSignedDataObjects");
			commTypeIndic.add(qualPropsFac.newCommitmentTypeIndication(objId, allDataObjs, null));
		}else if (plantilla.getFirma().getQPropertiesFirmadasObligatorias() != null &&
				plantilla.getFirma().getQPropertiesFirmadasObligatorias().getCommitmentTypeIndication() != null	){
			// A commitment required by the template but missing from the key's data aborts
			// building the properties.
			throw new Exception ("Error: No viene la informacion para completar CommitmentTypeIndication");
		}

		/*************************  AllDataObjectsTimeStamp *****************/
		List<AllDataObjectsTimeStamp> allDataObjTs = null;
		// Only the structure with exclusive canonicalization and id AllDataObjectsTimeStamp-n is
		// declared here. The token itself comes from the time-stamp processor put into the signing
		// context.
		if (plantilla.getFirma().getQPropertiesFirmadasObligatorias() != null &&
				plantilla.getFirma().getQPropertiesFirmadasObligatorias().getAllDataObjectsTimeStamp() != null) {
			allDataObjTs = new ArrayList<>();
			allDataObjTs
			.add(qualPropsFac.newAllDataObjectsTimeStamp(this.xmlSignFac
					.newCanonicalizationMethod(
							CanonicalizationMethod.EXCLUSIVE,
							(C14NMethodParameterSpec)null),
							"AllDataObjectsTimeStamp-" + idSign,
							null));
		}


		/********************** SignedDataObjectProperties *******************/
		final SignedDataObjectProperties signedDataObjProps =
				this.qualPropsFac.newSignedDataObjectProperties(
						dataObjectFormat,
						commTypeIndic,
						allDataObjTs,
						null,
						null);

		return signedDataObjProps;
	}

	/**
	 * Crea el objeto XmlSignature para la contrafirma de una firma previa XAdES-EPES.
	 */
	protected XMLSignature crearXmlSignatureCounterSignature(final KeyPair keyPair, final String idSign) throws Exception {

		// signCofirma queues only keys with a counter-signer, so this null check only protects
		// other callers.
		if(keyPair == null)
			return null;

		final Random random 			= new Random();

		// A fresh random suffix keeps the counter-signature's ids separate from those of the
		// signature it countersigns.
		final int idSignCF			= random.nextInt(Integer.MAX_VALUE);

		final SignedProperties signedProps = crearSignedProperties(keyPair, idSignCF);
		final KeyInfo countersignKeyInfo = crearKeyInfo(keyPair, idSignCF);

		//Crear las referencias.
		final List<Reference> references = new ArrayList<>();
		// Two references are signed: the counter-signature's own SignedProperties, and the
		// target's SignatureValue typed as CountersignedSignature.
		references.add(this.xmlSignFac.newReference("#SignedProperties-" + idSignCF,
				this.xmlSignFac.newDigestMethod(plantilla.getFirma().getAlgoritmoDigest().value(),
						null),
						null,
						"http://uri.etsi.org/01903#SignedProperties",
						null));

		references.add(this.xmlSignFac.newReference("#"+ idSign,
				this.xmlSignFac.newDigestMethod(plantilla.getFirma().getAlgoritmoDigest().value(),
						null),
						null,
						"http://uri.etsi.org/01903#CountersignedSignature",
						"Reference-"+ idSignCF));

		// Creo el SignedInfo
		final SignedInfo countersignSignedInfo = this.xmlSignFac.newSignedInfo (
				this.xmlSignFac.newCanonicalizationMethod (
						CanonicalizationMethod.INCLUSIVE,
						(C14NMethodParameterSpec) null),
						this.xmlSignFac.newSignatureMethod(plantilla.getFirma().getAlgoritmoFirma().value(), null),
						references);

		// Create SignedProperties element and add them to a new QualifyingProperties object
		final QualifyingProperties qualProps = this.qualPropsFac.newQualifyingProperties(signedProps, "#Signature-" + idSignCF, null);
		// The qualifying properties, targeted at "#Signature-" + idSignCF, sit in an Object of the
		// counter-signature built below with that same Id.
		final XMLObject qualPropsObj = this.xmlSignFac.newXMLObject (
				Collections.singletonList(qualProps),
				null,
				null,
				null);
		final XMLSignature xmlSignCS = this.xmlSignFac.newXMLSignature(countersignSignedInfo,
				countersignKeyInfo,
				Collections.singletonList(qualPropsObj),
				"Signature-" + idSignCF,
				"SignatureValue-" + idSignCF);

		return xmlSignCS;
	}

	/*
	 * Getters
	 */

	public PlantillaXAdES getPlantilla() {
		// Returns the template held by this signer, including any mode change made by sign()
		// during a memory retry.
		return plantilla;
	}

	public List<String> getListaFicheros() {
		// Stays null until signCofirma has loaded the input structure.
		return listaFicheros;
	}


	protected String tipoContenido(final String fileName) {
		MimetypesFileTypeMap mimeTypesMap = null;
		File fileMime = null;
		try {
			// Reads conf/mimetypes.default relative to the working directory and builds a new map
			// on every call. An IOException there falls back to the default map.
			fileMime = new File("conf"+System.getProperty("file.separator")+"mimetypes.default");
			mimeTypesMap = new MimetypesFileTypeMap(fileMime.getAbsolutePath());
		} catch (final IOException e) {
			mimeTypesMap = new MimetypesFileTypeMap();
		}

		// Looks up the type by the file name's extension. Unknown extensions get the map's default
		// type, application/octet-stream.
		return mimeTypesMap.getContentType(fileName);
	}
}

/*
 * Verifies the XAdES signatures in an XML document and pulls the signed original content back out
 * of it, reporting every outcome through the Request's retVal, retProc and errorMsg rather than by
 * throwing. parsearFicheroEntrada turns the input file into a DOM. In mode
 * DETACHED_INTERNA_EXPLICITA_UNFICH it first splits a concatenated file into a temporary signature
 * file and the auxiliary data file, and stores a SHA-512 of the data in the instance field hash.
 * verificar must then run on the same instance: it validates each ds:Signature, checks signing
 * time against certificate validity, the CA chain and an optional policy, compares the signed
 * content with the auxiliary data, and deletes the split files. The static getListDocOriginal and
 * getDocOriginal rebuild the original content from a signed DOM according to the signature type.
 */
package com.calteto.mmdd.editran.validate;

import com.calteto.mmdd.editran.plantilla.ModoFirmaTy;
import com.calteto.mmdd.editran.sign.EstructuraDocEntrada;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.ManagerKeystore;
import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.MapaOID;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.util.TipoFirma;

import iaik.security.md.SHA512;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Nodes;
import iaik.xml.crypto.utils.Serializer;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.UnsignedProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VerificaXAdES {

	/**
	 * Transform algorithm URI of an enveloped signature; isEnveloped looks for it in any Algorithm
	 * attribute under a Signature.
	 */
	private final static String ENVELOPED = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";

	private final static Logger	LOGGER = LogManager.getLogger();

	/**
	 * SHA-512 of the data part that SeparaFicherosExplUnFich copies into the auxiliary file.
	 * verificar compares it with the documents extracted from the signature, so it only holds a
	 * meaningful value after a split on this same instance.
	 */
	private byte[] hash;

	/**
	 * Shared OID-to-keyword map used to render subject DNs in RFC1779 form for logs, errors and
	 * the DN output file.
	 */
	static MapaOID mapaOID = new MapaOID();


	/**
	 * Returns the parsed DOM, or null after recording the error in the request. In single-file
	 * explicit mode the split runs first and replaces request.nameFileIn with the temporary
	 * signature file, so the read below parses only the signature and not the trailing data.
	 */
	public Document parsearFicheroEntrada(Request request, boolean bVerifica) {

		InputStream inputIn = null;

		LOGGER.debug("VerificaXAdES.parsearFicheroEntrada--->");
		LOGGER.debug("Modo de firma:" + request.getModoFirma());

		if (request.getModoFirma() ==  Request.MODO_FIRMA.DETACHED_INTERNA_EXPLICITA_UNFICH) {

			if (request.getNameFileAux() == null || request.getNameFileAux().isEmpty()) {
				String error = "No se ha definido fichero auxiliar en la petición, obligatorio para modo de firma "
						+ request.getModoFirma() + ".";
				LOGGER.error(error);
				Codes codigo = Codes.ERR_READ_FILE_AUX;
				LOGGER.error(codigo.getMensaje());
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". " + error);
				return null;
			}
			// The split writes the data part into the auxiliary file while the input is still
			// being read, so both names must differ.
			if (request.getNameFileIn().contentEquals(request.getNameFileAux())) {
				String error = "Los nombres de los ficheros de entrada y salida no pueden ser iguales.";
				LOGGER.error(error);
				Codes codigo = Codes.ERR_REQUEST;
				LOGGER.error(codigo.getMensaje());
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". " + error);
				return null;
			}

			// On failure the split has already filled retProc and errorMsg, so returning null here
			// is enough.
			boolean resultSepaParser = SeparaFicherosExplUnFich(request);
			
			if (resultSepaParser == false) {
				return null;
			}
			
        }

		try {
			try {
				inputIn = ManejoFicheros.getInputStream(request.getNameFileIn(), request.getLengMachOrg());
			} catch (Exception e) {
				Codes codigo = Codes.ERR_READ_FILE_IN;
				LOGGER.error(codigo.getMensaje(), e);
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
				return null;
			}

			// Any failure inside the parser lands in the Throwable handler below; the finally
			// block closes the stream on every path, including the early returns.
			return EstructuraDocEntrada.parsearFicheroEntrada(inputIn, bVerifica);

		} catch (Throwable e) {

			// OutOfMemoryError is reported separately from other unexpected failures, which is why
			// Throwable and not Exception is caught.
			Codes codigo = (e instanceof OutOfMemoryError) ? Codes.ERR_MEMORY : Codes.ERR_UNEXPECTED;
			// Malformed XML counts as a verification result, so it goes to retVal and leaves
			// retProc as it was.
			if (e instanceof SAXException) {
				codigo = Codes.ERR_PARSE_FILE_IN;
				request.setRetVal(codigo.getCodigo());
			} else {
				request.setRetProc(codigo.getCodigo());
			}
			LOGGER.error(codigo.getMensaje(), e);
			request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
			return null;

		} finally {
			IOUtils.closeQuietly(inputIn);
		}

	}
	

	/**
	 * Splits one file holding a signature document followed by raw data. Bytes are copied one by
	 * one to a temporary file until the closing tag of the first captured element is matched. The
	 * rest then goes to the auxiliary file and into the digest kept in hash. Returns true when
	 * exactly two logical files were counted, leaving request.nameFileIn pointing at the temporary
	 * signature file.
	 */
	private boolean SeparaFicherosExplUnFich(Request request) {
		
		InputStream		ficheroConcatenadoIn = null;
        OutputStream	ficheroXSigTmpOut = null;

		// Keeps the caller's name for error messages, because nameFileIn is overwritten once the
		// signature has been extracted.
		String ficheroConcatenado = request.getNameFileIn();

		//Obtencion del fichero con la firma
		try {
			ficheroConcatenadoIn = ManejoFicheros.getInputStream (request.getNameFileIn(), request.getLengMachOrg());
		} catch (Exception e) {
			Codes codigo = Codes.ERR_READ_FILE_IN;
			LOGGER.error(codigo.getMensaje(), e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
			return false;
		}

		//generación del nombre del fichero temporal con la firma
		String[] nombreFichero = request.getNameFileIn().replace("'", "").split(Pattern.quote(System.getProperty("file.separator")));

		// Temporary name is the last path segment of the input with quotes removed, plus a dot and
		// the current milliseconds, for example "firma.xml.<millis>" inside java.io.tmpdir.
		String pathDirTmp = System.getProperty("java.io.tmpdir");
		String pathXsigTmp = null;

		try {
			if (pathDirTmp != null) {
				// Avoids a doubled separator when tmpdir already ends with one.
				if (pathDirTmp.endsWith(System.getProperty("file.separator"))) {
					pathXsigTmp = pathDirTmp + nombreFichero[nombreFichero.length - 1] + "."
							+ Long.toString(new Date().getTime());
				} else {
					pathXsigTmp = pathDirTmp + System.getProperty("file.separator")
							+ nombreFichero[nombreFichero.length - 1] + "." + Long.toString(new Date().getTime());
				}
			} else {
				// Without a tmpdir property the file is created relative to the working directory.
				pathXsigTmp = nombreFichero[nombreFichero.length - 1] + "." + Long.toString(new Date().getTime());
			}
			// If the temporary file cannot be opened, the input stream is closed by hand here,
			// because this error path runs before the try that owns the finally cleanup.
			ficheroXSigTmpOut = ManejoFicheros.getOutputStream(pathXsigTmp, true, request.getLengMachOrg());

		} catch (Exception e) {
			Codes codigo = Codes.ERR_WRITE_TMP;
			LOGGER.error(codigo.getMensaje(), e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + " " + e);
			IOUtils.closeQuietly(ficheroConcatenadoIn);
			return false;
		}

		//variables generales para el bucle
		int nRetorno = 0;				//caracter leido devuelto por el inputstream
		int nFich = 0;					//nº de ficheros logicos leidos
		int nCaracteresLeidos = 0;		//nº de caracteres leidos
		boolean bTextoEtiqueta = false;	//bandera que indica que hay que leer el contenido de la etiqueta actual

		StringBuilder sbStringEtiTemp = new StringBuilder();	//etiqueta actual leida
		StringBuilder sbStringFirmaTemp = new StringBuilder();	//fichero completo leido en caso de no ser la firma aun
		String sStringEtiqueta = null;							//etiqueta con la que cerrara el bloque de texto actual
		// Only bytes after the signature's closing tag are fed to this digest.
		SHA512 huella = new SHA512();

		try {
			// Each outer pass handles one character. Before a tag name is captured, the inner scan
			// also runs and consumes characters until it finds one; afterwards the inner scan is
			// skipped, and characters are matched one per pass against the expected closing tag.
			while ((nRetorno = ficheroConcatenadoIn.read()) != -1) {

				//se desecha el carácter codificado BOM que pueda tener el fichero al inicio
				if (nRetorno == 65279) {
					continue;
				}

				// Every character goes to the temporary file. Only characters read at this outer
				// level reach sbStringFirmaTemp; the ones consumed by the inner scan do not.
				nCaracteresLeidos++;
				ficheroXSigTmpOut.write(nRetorno);

				sbStringFirmaTemp.append((char) nRetorno);

				//se lee hasta encontrar etiqueta o terminar el fichero
				while (!bTextoEtiqueta && (nRetorno = ficheroConcatenadoIn.read()) != -1) {

					// The inner scan ends when bTextoEtiqueta becomes true or the input ends.
					nCaracteresLeidos++;
					ficheroXSigTmpOut.write(nRetorno);

					/*
					 * se comprueban los primeros caracteres del fichero, se desecha si no tiene
					 * formato XML
					 */
					if (nCaracteresLeidos > 500 && !bTextoEtiqueta) {
						String error = "El primer fichero lógico leído no tiene formato XML.";
						Codes codigo = Codes.ERR_READ_FILE_IN;
						LOGGER.error(codigo.getMensaje() + ". " + error);
						request.setRetProc(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje() + ". " + error);
						return false;
					}

					/*
					 * si se encontró uno o más '>' y nRetorno ahora vale 32(espacio) realmente no
					 * se ha encontrado ninguna etiqueta válida.
					 */
					if (nRetorno == 62 && sbStringEtiTemp.length() == 0) {
						sbStringEtiTemp.append((char) nRetorno);
						continue;
					} else if (sbStringEtiTemp.length() > 0 && (nRetorno == 62 || nRetorno == 32)) {
						// si ya se había encontrado uno y se vuelve a encontrar otro hay que comprobar
						// que no sea el cierre del comentario
						if (sbStringEtiTemp.toString().startsWith("><!--")) {
							sbStringEtiTemp = new StringBuilder();
							sbStringEtiTemp.append('>');
							continue;
						} else if (nRetorno == 32 && sbStringEtiTemp.toString().startsWith("><?xml")) {
							// si se encuentra un espacio después de '>' y es el inicio de la etiqueta xml
							sbStringEtiTemp = new StringBuilder();
							nFich++;
							continue;
						}

						// si la etiqueta es válida se pondrá la bandera a true
						nFich++;
						bTextoEtiqueta = true;
						sStringEtiqueta = "/" + sbStringEtiTemp.toString().substring(2).trim() + ">";
						sbStringEtiTemp = new StringBuilder();
						continue;

					} else if (sbStringEtiTemp.length() > 0 && !Character.isWhitespace(nRetorno)) {
						sbStringEtiTemp.append((char) nRetorno);
					}
				}

				// The character that ended the inner scan or was read at the top of this pass is
				// appended; whitespace is never added, so the closing-tag match ignores spaces.
				if (!Character.isWhitespace(nRetorno)) {
					sbStringEtiTemp.append((char) nRetorno);
				}

				// The buffer grows only while it stays a prefix of the expected closing tag; any
				// mismatch resets it. For example, "<" fails against "/" and is dropped, then "/",
				// "/d", ... up to "/ds:Signature>" all match.
				if (sbStringEtiTemp.toString().contentEquals(sStringEtiqueta.substring(0, sbStringEtiTemp.length()))) {

					//si se supera el tamaño máximo buscado y no se encuentra la firma
					if (sbStringFirmaTemp.length() > 500
							&& !sbStringFirmaTemp.toString().contains("http://www.w3.org/2000/09/xmldsig#")
							&& nFich == 1) {
						String error = "El primer fichero logico leido no contiene una firma XAdES en la localizacion esperada.";
						Codes codigo = Codes.ERR_READ_FILE_IN;
						LOGGER.error(codigo.getMensaje() + ". " + error);
						request.setRetProc(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje() + ". " + error);

						return false;
					}

					//si se encuentra una etiqueta que cierre el fichero
					if (sbStringEtiTemp.length() == sStringEtiqueta.length()
							&& sbStringEtiTemp.toString().contentEquals(sStringEtiqueta) && nFich == 1) {

						bTextoEtiqueta = false;
						sStringEtiqueta = null;
						sbStringEtiTemp = new StringBuilder();
						ficheroXSigTmpOut.flush();
						IOUtils.closeQuietly(ficheroXSigTmpOut);
						LOGGER.debug("Se extrae el fichero con la firma en " + pathXsigTmp);

						//se cambia el fichero de entrada al generado
						request.setNameFileIn(pathXsigTmp);
						LOGGER.debug("Se establece " + pathXsigTmp + " como fichero de entrada.");
											
						//se crea o abre el outputstream con el que guardar lo que siga a la firma
						ficheroXSigTmpOut = ManejoFicheros.getOutputStream(request.getNameFileAux(), true, request.getLengMachOrg());
						
						//guardar primer caracter después de la firma
						while ((nRetorno = ficheroConcatenadoIn.read()) != -1) {
							if (!Character.isWhitespace(nRetorno)) {
								huella.update((byte)nRetorno);
								ficheroXSigTmpOut.write(nRetorno);
								break;
							}
						}
						//leer y guardar en el buffer el resto del fichero con sus datos
						byte buffer[] = new byte[100000];
						nRetorno = 0;
						while ((nRetorno = ficheroConcatenadoIn.read(buffer)) != -1) {
							// copyOf trims each chunk to the count actually read, so a final short
							// read of 42 bytes writes and hashes just those 42.
							ficheroXSigTmpOut.write(Arrays.copyOf(buffer, nRetorno));
							ficheroXSigTmpOut.flush();
							huella.update(Arrays.copyOf(buffer, nRetorno));
						}

						IOUtils.closeQuietly(ficheroXSigTmpOut);
						LOGGER.debug("Se extrae el fichero de datos en " + request.getNameFileAux());
						// hash is assigned only on this path; on every other outcome the field
						// keeps its previous value.
						hash = huella.digest();
						nFich++;
					}
				} else {
					sbStringEtiTemp = new StringBuilder();
				}

			}

			//si no se consigue el formato esperado de dos ficheros
			if (nFich != 2) {
				String error = null;
				if (nFich == 0) {
					error = "El fichero " + ficheroConcatenado + " está vacío o tiene un formato incorrecto.";
				} else if (nFich == 1) {
					error = "El formato del fichero " + ficheroConcatenado
							+ " es incorrecto, se ha encontrado un único fichero lógico.";
				} else if (nFich > 2) {
					error = "El formato del fichero " + ficheroConcatenado
							+ " es incorrecto, se han encontrado más de dos ficheros lógicos.";
				}

				Codes codigo = Codes.ERR_READ_FILE_IN;
				LOGGER.error(codigo.getMensaje() + ". " + error);
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + " " + error);
				return false;
			}

		} catch (Exception e) {
			Codes codigo = Codes.ERR_READ_FILE_IN;
			LOGGER.error(codigo.getMensaje(), e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje());
			return false;
		} finally {
			//se cierran los streams en caso de que no se haya hecho antes
			IOUtils.closeQuietly(ficheroConcatenadoIn);
			IOUtils.closeQuietly(ficheroXSigTmpOut);

			//en caso de error intermedio se eliminan los ficheros generados (firma y datos)
			if (request.getRetProc() == Codes.ERR_READ_FILE_IN.getCodigo()) {

				if (new File(pathXsigTmp).exists()) {
					try {
						ManejoFicheros.borrarFichero(pathXsigTmp, request.getLengMachOrg());
						LOGGER.debug("Se elimina el fichero temporal " + pathXsigTmp);
					} catch (Exception eb) {
						LOGGER.error("No se ha podido eliminar el fichero temporal " + request.getNameFileIn() + ". ",
								eb);
					}
				}

				if (new File(request.getNameFileAux()).exists()) {
					try {
						ManejoFicheros.borrarFichero(request.getNameFileAux(), request.getLengMachOrg());
						LOGGER.debug("Se elimina el fichero de datos " + request.getNameFileAux());
					} catch (Exception eb) {
						LOGGER.error("No se ha podido eliminar el fichero de datos " + request.getNameFileAux() + ". ",
								eb);
					}
				}
			}
		}
		// Reaching here means both files exist and nameFileIn now names the temporary signature
		// file.
		return true;
	}	


	/**
	 * Verifies every ds:Signature in doc in document order and stops at the first failure, leaving
	 * the result in the request: retVal for verification results, retProc for process errors. The
	 * caller's maps are keyed by signer certificate, so a later signature with the same
	 * certificate replaces the earlier entry. rootCertsList collects the issuer of each signer.
	 */
	public void verificar(Document doc, Request request,
			Map<X509Certificate, Date> mapCertsAndSignDates,
			Map<X509Certificate, List<X509Certificate>> mapCertsAndCounterCerts,
			List<X509Certificate> rootCertsList) {

		// Subject DNs of the signers that pass every check; they are written to the DN file only
		// when processing ends without error.
		List<byte []>	dn		=	new ArrayList<byte []>();	//Usado para generar el fichero con los DN
		DOMValidateContext	valContext	=	null;

		try {

			LOGGER.debug(request.getNameFileIn());
			LOGGER.debug("Localizando la firma dentro del documento...");
			// Returns every ds:Signature at any depth in document order, so signatures nested
			// inside another signature's properties are verified as entries of their own.
			NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			// No signature is a verification result, not a process error, so retProc is set to OK.
			if (nl.getLength() == 0) {
				Codes codigo = Codes.ERR_SIGNATURE_NOT_FOUND;
				LOGGER.error(codigo.getMensaje());
				request.setRetVal(codigo.getCodigo());
				request.setRetProc(Codes.OK.getCodigo());
				request.setErrorMsg(codigo.getMensaje());
				return;
			}

			// The IAIK provider is passed explicitly; its unmarshalling yields the XAdES types
			// such as QualifyingProperties that are checked further down.
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
			
			//Obtener todos los Id del doc para validar los integros
			LOGGER.debug("Se obtienen los elementos con atributoId");
            // A plain DOM does not treat Id attributes as XML IDs, so same-document references
            // such as "#obj1" would not resolve. The elements carrying one are collected once here
            // and registered in each signature's context before validation.
            List<Element> elementsWithIdAttribute = new ArrayList<Element>();
            NodeList nList = doc.getElementsByTagName("*");
                
            for (int i = 0; i < nList.getLength(); i++) {

                Node node = nList.item(i);
                // The cast holds because the "*" query returns only elements.
                Element element = (Element) node;

				if (element.getAttributes().getNamedItem("Id") != null || element.getAttributes().getNamedItem("id") != null) {
	                elementsWithIdAttribute.add(element);
                }
            }

			for (int it = 0; it < nl.getLength(); it++) {

				LOGGER.debug("Se crea el objeto de parseo");

				// A new context per signature, rooted at that Signature node. Its key selector
				// records the certificates it sees, which getCertificate reads after validation.
				valContext = new DOMValidateContext(new KeyValueKeySelector(), nl.item(it));

				// Standard property that keeps each Reference's dereferenced input after
				// validation.
				valContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);

				LOGGER.debug("NODO: " + valContext.getNode().getLocalName());

				LOGGER.debug("Se carga el documento en memoria");
				XMLSignature signature = null;
				try {
					// A Signature element that cannot be unmarshalled stops the whole verification
					// with ERR_PARSE_SIGNATURE_ELEMENT.
					signature = fac.unmarshalXMLSignature(valContext);
				} catch (MarshalException e) {
					Codes codigo = Codes.ERR_PARSE_SIGNATURE_ELEMENT;
					LOGGER.error(codigo.getMensaje(), e);
					request.setRetVal(codigo.getCodigo());
					request.setRetProc(Codes.OK.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
					return;
				}

				LOGGER.debug("Se valida la firma");

				boolean coreValidity = false;

				try {

					// Registration errors are ignored, element by element: an element with only
					// a lowercase id has no "Id" to register.
                    for (Element element : elementsWithIdAttribute) {
                    	try {
	                    	//Establecer ID
	                    	valContext.setIdAttributeNS(element, null, "Id");
		                } catch (Exception e ) {
		                	// los errores al registrar los Id se ignoran
		                }
                	}
                    
                    // Core validation covers the SignatureValue and every Reference in SignedInfo.
                    coreValidity = signature.validate(valContext);

				} catch (XMLSignatureException e) {
					Codes codigo = Codes.ERR_SIGNATURE_VALIDATION_PROCESS;
					LOGGER.error(codigo.getMensaje(), e);
					request.setRetVal(codigo.getCodigo());
					request.setRetProc(Codes.OK.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
					return;
				}

				LOGGER.debug("Fin validación firma");

				// signingTime stays null when no QualifyingProperties is found; a later object
				// that carries one overwrites an earlier value.
				Date		signingTime	= null;
				List<XMLObject> objects = signature.getObjects();
				List<X509Certificate> counterCertificates = new ArrayList<>();
				
                try {

					for (XMLObject object : objects) {
						
						List<XMLStructure> contents = null;
						// An object whose content cannot be read is skipped rather than failing
						// the signature.
						try {

							contents = object.getContent();

						} catch (Exception e) {
							// sin contenido legible se omite el objeto
						}

						if (contents != null) {

                            for (int nC = 0; nC < contents.size(); nC++) {

                            	// QualifyingProperties arrives in one of two shapes: the
                            	// provider's typed object, or a raw DOMStructure whose node is
                            	// walked by hand below.
                            	if (contents.get(nC) instanceof QualifyingProperties) {

                            		QualifyingProperties content = (QualifyingProperties) contents.get(nC);

									// A missing SignedProperties, SignedSignatureProperties or
									// SigningTime throws NullPointerException here, which the
									// handler below reports as a parse error.
									signingTime = content.getSignedProperties()
											.getSignedSignatureProperties().getSigningTime().getDate();
									// Countersigner certificates are collected only from the typed
									// form; the raw DOM path leaves the list empty.
									counterCertificates = getCounterCertificates(content);

                                } else if (contents.get(nC) instanceof DOMStructure){

                                	DOMStructure dm = (DOMStructure) contents.get(nC);
                                	
                                	if("QualifyingProperties".equals(dm.getNode().getLocalName())) {
                                		
                                    	// nChilds indexes the current node's children. A child
                                    	// with the wanted name becomes the new current node and
                                    	// the index restarts; any other child, including
                                    	// whitespace text with a null local name, advances the
                                    	// index. The walk ends when the child at the index is
                                    	// SigningTime, and running past the last child throws,
                                    	// which the handler below catches.
                                    	int nChilds = 0;
                                    	
                                    	Node nodo = dm.getNode();
                                    	String nmNodo = "SignedProperties";
                                    	
                                    	// se desciende SignedProperties -> SignedSignatureProperties -> SigningTime
                                    	do {
                                    		
                                    		if (nmNodo.equals(nodo.getChildNodes().item(nChilds).getLocalName())) {
                                    		
                                    			if (nmNodo.equalsIgnoreCase("SignedProperties")) { 
                                    				nmNodo = "SignedSignatureProperties";
                                    			} else if (nmNodo.equalsIgnoreCase("SignedSignatureProperties")){
                                    				nmNodo = "SigningTime";
                                    			}
                                    		
                                    			nodo = nodo.getChildNodes().item(nChilds);
                                    			nChilds = 0;
                                    		} else {
                                    			nChilds++;
                                    		}
                                    	} while (!"SigningTime".equals(nodo.getChildNodes().item(nChilds).getLocalName()));
                                    	
    									nodo = nodo.getChildNodes().item(nChilds);
    									
    									// The element text is parsed as xsd:dateTime; an invalid
    									// lexical form throws IllegalArgumentException and is
    									// caught below.
    									DatatypeFactory dtF = DatatypeFactory.newInstance();
    									XMLGregorianCalendar xgc = dtF.newXMLGregorianCalendar(nodo.getTextContent());
    									GregorianCalendar gc = xgc.toGregorianCalendar();
    									signingTime = gc.getTime();
                                	}
                                }

                            }
                        }

					}
					
                } catch(Exception e){
                	Codes codigo = Codes.ERR_PARSE_SIGNATURE_ELEMENT;
					LOGGER.error(codigo.getMensaje() + ". No se ha encontrado el elemento <SigningTime>", e);
					request.setRetVal(codigo.getCodigo());
					request.setRetProc(Codes.OK.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
					return;
				}				

				LOGGER.debug("Se comprueba el resultado de la verificacion");

				// Signing time is read before this check, so broken properties are reported ahead
				// of an invalid signature value.
				if (coreValidity == false) {

					LOGGER.debug("Error al verificar la firma.");

					boolean sv;
					try {
						// The signature value and each reference are re-checked only to log which
						// part failed; the result stays ERR_SIGNATURE_VALIDATION whatever they
						// return.
						sv = signature.getSignatureValue().validate(valContext);
					} catch (XMLSignatureException e) {
						Codes codigo = Codes.ERR_SIGNATURE_VALIDATION_INF;
						LOGGER.error(codigo.getMensaje(), e);
						request.setRetVal(codigo.getCodigo());
						request.setRetProc(Codes.OK.getCodigo());
						request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
						return;
					}
					LOGGER.debug("Estado de la validacion de la firma: " + sv);

					// check the validation status of each Reference
					Iterator<?> i = signature.getSignedInfo().getReferences().iterator();
					for (int j = 0; i.hasNext(); j++) {
						boolean refValid;
						try {
							refValid = ((Reference) i.next()).validate(valContext);
						} catch (XMLSignatureException e) {
							Codes codigo = Codes.ERR_SIGNATURE_VALIDATION_INF;
							LOGGER.error(codigo.getMensaje(), e);
							request.setRetVal(codigo.getCodigo());
							request.setRetProc(Codes.OK.getCodigo());
							request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
							return;
						}
						LOGGER.debug("ref[" + j + "] estado de validacion: " + refValid);
					}
					request.setRetVal(Codes.ERR_SIGNATURE_VALIDATION.getCodigo());
					request.setRetProc(Codes.OK.getCodigo());
					// The output file is written even though the signature failed.
					EscribirFicheroSalida.writeFileOut(request, doc);
					request.setErrorMsg(Codes.ERR_SIGNATURE_VALIDATION.getMensaje());
					return;
				}

				LOGGER.debug("Se obtiene el certificado con el que se firmo");
				// The first certificate the key selector collected during validation; null when
				// none was found.
				X509Certificate cert = getCertificate(valContext);
				
				if (cert == null) {
					Codes codigo = Codes.ERR_GET_CERTIFICATE;
					LOGGER.error(codigo.getMensaje());
					request.setRetVal(codigo.getCodigo());
					request.setRetProc(Codes.OK.getCodigo());
					request.setErrorMsg(codigo.getMensaje());
					return;
				}
				LOGGER.debug(cert.getSubjectX500Principal().getName("RFC1779",mapaOID.gethmap()));
				
				// Entries are stored before the date checks, so the caller's maps hold this signer
				// even when the method returns for an expired certificate. Keys are certificates,
				// so a repeated signer replaces its earlier entry.
				mapCertsAndCounterCerts.put(cert, counterCertificates);
            	mapCertsAndSignDates.put(cert, signingTime);

            	boolean certExpiredOnSignDate = checkCertificateExpiredOnSigningTime(cert, signingTime);
            	
            	
				if (certExpiredOnSignDate) {
					EscribirFicheroSalida.writeFileOut(request, doc);
					String error = ". El certificado solo es valido desde " + cert.getNotBefore() + " hasta "
							+ cert.getNotAfter() + " y la fecha de la firma, " + signingTime
							+ ", no se encuentra entre ellas";
					request.setRetVal(Codes.ERR_CERTIFICATE_EXPIRED.getCodigo());
					request.setRetProc(Codes.OK.getCodigo());
					request.setErrorMsg(Codes.ERR_CERTIFICATE_EXPIRED.getMensaje() + error);
					LOGGER.error(Codes.ERR_CERTIFICATE_EXPIRED.getMensaje() + error);
					return;
				}

				boolean contraCertExpiredOnSignDate = false;
					
				// Each countersigner is checked against the main signature's signing time, and the
				// first one outside its validity stops the loop.
				for (X509Certificate counterCert : counterCertificates) {
					
					contraCertExpiredOnSignDate = checkCertificateExpiredOnSigningTime(counterCert, signingTime);
					// si contraCertExpiredOnSignDate == true se sale del for sin comprobar mas contracertificados, ya que la firma es inválida
					if (contraCertExpiredOnSignDate) {
						EscribirFicheroSalida.writeFileOut(request, doc);
						String error = ". El certificado que ha contrafirmado solo es valido desde "
								+ counterCert.getNotBefore() + " hasta " + counterCert.getNotAfter()
								+ " y la fecha de la firma, " + signingTime + ", no se encuentra entre ellas";
						request.setRetVal(Codes.ERR_CERTIFICATE_EXPIRED.getCodigo());
						request.setRetProc(Codes.OK.getCodigo());
						request.setErrorMsg(Codes.ERR_CERTIFICATE_EXPIRED.getMensaje() + error);
						LOGGER.error(Codes.ERR_CERTIFICATE_EXPIRED.getMensaje() + error);
						return;

					}

				}

				/*
				 * Obtenemos la cadena de certificacion
				 */
				ManagerKeystore managerKeystore = new ManagerKeystore();
				
				// getCAChain resolves the signer's chain through the request's trust
				// configuration; an empty or null chain means the issuer is not accepted.
				List<Certificate> caChain;
				try {

					caChain = managerKeystore.getCAChain(request, cert);
					if (caChain == null || caChain.isEmpty()) {
						Codes codigo = Codes.ERR_CA_UNAUTHORIZED;
						LOGGER.error(codigo.getMensaje() + ". El firmante ha sido: " + cert.getSubjectX500Principal().getName("RFC1779",mapaOID.gethmap()));
						request.setRetVal(codigo.getCodigo());
						request.setRetProc(Codes.OK.getCodigo());
						request.setErrorMsg(codigo.getMensaje() + ". El firmante ha sido: " + cert.getSubjectX500Principal().getName("RFC1779",mapaOID.gethmap()));
						return;
					}

					// Each signer's entry is its issuer, so that the revocation checks pair every
					// certificate with the CA that issued it.
					rootCertsList.add((X509Certificate) caChain.get(0));

				} catch (Exception e) {
					// Any exception here, including a failed cast of the chain's first element, is
					// a process error and goes to retProc.
					Codes codigo = Codes.ERR_READ_TRUSTSTORE;
					LOGGER.error(codigo.getMensaje(), e);
					request.setRetProc(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + ". " + e);
					return;
				}
		

				/*
				 * Validamos la politica/PR
				 */
				if (request.getPlantillaOPolitica() != null) {
					LOGGER.debug("Se comprueba la politica de firma");
					try {
						// rootCertsList holds the issuers of every signature processed so far, not
						// just this one.
						VerificaPolitica.verificar(doc, signature, request, mapCertsAndSignDates, rootCertsList);
					} catch (Exception e) {
						Codes codigo = Codes.ERR_POLITICA;
						LOGGER.error(codigo.getMensaje(), e);
						request.setRetVal(codigo.getCodigo());
						request.setRetProc(Codes.OK.getCodigo());
						request.setErrorMsg(codigo.getMensaje());
						return;
					}
				}

				// Added only after this signature has passed every check; getBytes uses the
				// platform default charset.
				dn.add(cert.getSubjectX500Principal().getName("RFC1779",mapaOID.gethmap()).getBytes());

			}

			/*
			 * Borramos valContext
			 */
			valContext = null;

			//Escribimos el fichero de salida firmado
			EscribirFicheroSalida.writeFileOut(request, doc);

			/*
			 * Realizamos la comparación de los ficheros
			 */

			// En VERIFICAM el auxiliar es la lista y se comparan sus ficheros uno a uno
			if (request.getNameFileAux() != null && request.getNameFileOut() != null
					&& request.getFunPet() != Request.PETICION.VERIFICAM) {
				
				// Compares the signed content with the auxiliary file; the two result codes below
				// stop before the DN file is written and before the result is promoted to OK.
				VerificaFicheros.comparar(request);

				if (request.getRetVal() == Codes.ERR_SIGNATURE_VALIDATION.getCodigo()
						|| request.getRetVal() == Codes.ERR_READ_FILE_IN.getCodigo()) {

					return;
				}

			} else if (request.getNameFileAux() != null) {

				// The documents extracted from the signature are compared byte for byte, via their
				// hex strings, with the SHA-512 stored by the split. This needs
				// parsearFicheroEntrada to have run on this same instance.
				if (request.getModoFirma() ==  Request.MODO_FIRMA.DETACHED_INTERNA_EXPLICITA_UNFICH) {
					//ficheros de interna explicita en un unico fichero


					List<byte[]> docsExtraidos = getListDocOriginal(doc, null, null);

					for (byte[] docExtraido : docsExtraidos) {
						if (!Hex.encodeHexString(docExtraido).contentEquals(Hex.encodeHexString(hash))) {
							Codes codigo = Codes.ERR_SIGNATURE_VALIDATION;
							LOGGER.error("Error al comparar ficheros");
							request.setRetVal(codigo.getCodigo());
							request.setRetProc(Codes.OK.getCodigo());
							request.setErrorMsg(codigo.getMensaje());
							return;
						}
						LOGGER.debug("Los hash de los ficheros comparados son iguales.");
					}			
						
				} else {
				
					VerificaFicheros.comparar(request, doc);

					if (request.getRetVal() == Codes.ERR_SIGNATURE_VALIDATION.getCodigo()
							|| request.getRetVal() == Codes.ERR_READ_FILE_IN.getCodigo()) {
						return;
					}
				}

			}

			//Obtenemos la lista de DN
			if ((request.getRetProc() == Codes.OK.getCodigo() 
					|| request.getRetProc() == Codes.WARN_FIRMA.getCodigo()) 
					&& request.getNameFileOutDn() != null) {
				EscribirFicheroSalida.writeFileOutDn(request,dn);
			}

			// A retVal still at ERR_VAL_UNDEF means no check recorded a verification result, so it
			// is promoted to OK.
			if (request.getRetProc() == Codes.OK.getCodigo() 
					&& request.getRetVal() == Codes.ERR_VAL_UNDEF.getCodigo()) {
				request.setRetVal(Codes.OK.getCodigo());
				request.setErrorMsg(Codes.OK.getMensaje());
			}

			if (request.getPlantillaOPolitica() != null) {				
				LOGGER.info(
						"Verificacion de contenido, estructura, politica, CA y caducidad certificados de la firma: correcta");
			} else {
				LOGGER.info("Verificacion de contenido, estructura, CA y caducidad certificados de la firma: correcta");
			}

		} catch (Throwable e) {
			// Any escaped failure is a process error in retProc, with OutOfMemoryError kept apart.
			Codes codigo = (e instanceof OutOfMemoryError) ? Codes.ERR_MEMORY : Codes.ERR_UNEXPECTED;
			LOGGER.error(codigo.getMensaje(), e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());

		} finally {
			LOGGER.debug("<---VerificaXAdES.verificar");
			// In single-file mode the temporary signature file, now named by nameFileIn, is always
			// deleted. The data file is kept only when verification ended OK. If the first
			// deletion fails, the return skips the second.
			if (request.getModoFirma() == Request.MODO_FIRMA.DETACHED_INTERNA_EXPLICITA_UNFICH) {
				//eliminar ficheros temporales de firma y datos
            	try {
					ManejoFicheros.borrarFichero(request.getNameFileIn(), request.getLengMachOrg());
					LOGGER.debug("Se elimina el fichero temporal " + request.getNameFileIn());
				} catch (Exception e) {
					LOGGER.error("No se ha podido eliminar el fichero temporal " + request.getNameFileIn() + ". ", e);
					return;
				}
            
				if(request.getRetVal() != Codes.OK.getCodigo()) {
					try {
						ManejoFicheros.borrarFichero(request.getNameFileAux(), request.getLengMachOrg());
						LOGGER.debug("Se elimina el fichero de datos " + request.getNameFileAux());
					} catch (Exception e) {
						LOGGER.error("No se ha podido eliminar el fichero de datos " + request.getNameFileAux() + ". ", e);
						return;
					}
				}			
			}
			
		}

	}

	/**
	 * Rebuilds the signed original content according to the signature type found in doc. With a
	 * null outStream the results are returned as byte arrays; otherwise they are written to
	 * outStream. Base64-encoded nodes are decoded one by one. When any node is base64, the XML
	 * serialization step is skipped for all of them.
	 */
	public static List<byte[]> getListDocOriginal(Document doc, OutputStream outStream, String fileName) {
		// Declared once for the whole list and never reset, so a node without an encoding
		// attribute keeps the value found on an earlier node.
		String encoding = null;
		ModoFirmaTy tipoFirma = TipoFirma.tipoFirmaContenida(doc);
		boolean bEsXML = true;
		List<Node> listDocs = new ArrayList<Node>();

		// Enveloping: each Reference with a "#id" URI selects the first ds:Object whose Id equals
		// id, and that Object's first child node is taken.
		if (tipoFirma == ModoFirmaTy.ENVELOPING_IMPLICITA || tipoFirma == ModoFirmaTy.ENVELOPING_EXPLICITA) {

			NodeList referenceList = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference");

			for (int i = 0; i < referenceList.getLength(); i++) {
				if (((Element) referenceList.item(i)).getAttribute("URI").startsWith("#")) {
					String strURI = ((Element) referenceList.item(i)).getAttribute("URI").substring(1);
					NodeList objectList = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Object");
					for (int j = 0; j < objectList.getLength(); j++) {
						//se busca el Object cuyo Id coincide con la URI
						if (!((Element) objectList.item(j)).getAttribute("Id").equals(strURI)) {
							continue;
						}
						listDocs.add(objectList.item(j).getFirstChild());
						break;
					}

				}
			}

		} else if (tipoFirma == ModoFirmaTy.ENVELOPED) {

			// Enveloped: each ds:Signature is removed from the root of the caller's document. The
			// live list shrinks after each removal, so item(0) is always the next one.
			NodeList nlSig = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			while (nlSig.getLength() > 0) {
				doc.getDocumentElement().removeChild(nlSig.item(0));
			}
			listDocs.add(doc.getDocumentElement());

		} else if (tipoFirma == ModoFirmaTy.DETACHED_INTERNA_IMPLICITA || tipoFirma == ModoFirmaTy.DETACHED_INTERNA_EXPLICITA) {

			 // Detached internal: for each element child of the root that is not a Signature, the
			 // first Reference with a matching "#Id" or an empty URI selects it. The break keeps
			 // each child from being added twice.
			 NodeList childNodes = doc.getDocumentElement().getChildNodes();
            
			 for (int i = 0;i < childNodes.getLength();i++) {
				 if ("Signature".equals(childNodes.item(i).getLocalName()) && "http://www.w3.org/2000/09/xmldsig#".equals(childNodes.item(i).getNamespaceURI())) {
					 continue;
				 }
				 // Text and other nodes that are not elements are skipped.
				 if (childNodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
					 continue;
				 }
				 // Re-queried for every child, and it includes References at any depth, such as
				 // those of countersignatures.
				 NodeList referenceList = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference");
				 for (int r = 0;r < referenceList.getLength();r++) {
					 if (((Element) referenceList.item(r)).getAttribute("URI").startsWith("#")) {

						 String strURI = ((Element) referenceList.item(r)).getAttribute("URI").substring(1);
						 if (((Element) childNodes.item(i)).getAttribute("Id").equals(strURI)) {

							 // A child whose first node is an element contributes that inner
							 // element; otherwise the child itself is taken.
							 if (childNodes.item(i).hasChildNodes() && childNodes.item(i).getFirstChild().getNodeType() == Node.ELEMENT_NODE) {
								 listDocs.add((Element) childNodes.item(i).getFirstChild());
							 } else {
								 listDocs.add((Element) childNodes.item(i));
							 }                             
							 break;
						 }
					 } else if (((Element) referenceList.item(r)).getAttribute("URI").equalsIgnoreCase("")) {
                        
						 listDocs.add((Element) childNodes.item(i));
						 break;
					 }
				 }
			 }
		}

		List<byte[]> listSalida = new ArrayList<byte[]>();

		/*
		 * Para todos los documentoOriginal que se hayan obtenido, sacarlos por stream
		 * o recoger el byte[] dependiendo de si es binario o xml
		 */

		for (int t = 0; t < listDocs.size(); t++) {
			try {

				// getAttributes returns null for non-element nodes; the resulting exception is
				// swallowed by the empty catch below, and that node is not decoded.
				NamedNodeMap map = listDocs.get(t).getAttributes();

				if (map.getNamedItem("encoding") != null)
					encoding = map.getNamedItem("encoding").getTextContent();
				else if (map.getNamedItem("Encoding") != null)
					encoding = map.getNamedItem("Encoding").getTextContent();
				else if (map.getNamedItem("codec") != null)
					encoding = map.getNamedItem("codec").getTextContent();

				// Both the short name and the XML-DSig base64 URI mark binary content.
				if (encoding != null && (encoding.equals("base64")
						|| encoding.equals("http://www.w3.org/2000/09/xmldsig#base64"))) {
					bEsXML = false;

					if (outStream != null) {

						outStream.write(Base64.decodeBase64(listDocs.get(t).getTextContent()));

					} else {

						listSalida.add(Base64.decodeBase64(listDocs.get(t).getTextContent()));

					}

				}

			} catch (Exception e) {
			}
		}

		// All collected nodes are serialized together under one UTF-8 declaration, so two
		// referenced Objects produce a single byte array or a single stream output.
		if (bEsXML) {

			LOGGER.debug("Escribiendo documento original");

			NodeList nodeList = Nodes.nodeList(listDocs);

			ByteArrayOutputStream byteArrayOutStream = null;

			InputStream tempIn = null;
			File temp = null;
			try {
				if (outStream != null) {
					LOGGER.debug("Inicio escritura con stream");
					// With a file name the XML is serialized into a temporary file and then copied
					// to outStream; without one it goes straight to outStream.
					if (fileName != null) {
						LOGGER.debug("Escritura en remoto");
						// File.createTempFile rejects prefixes shorter than three characters; that
						// exception is caught below and only logged.
						temp = File.createTempFile(fileName, (String)null);
						OutputStream tempOut = new FileOutputStream(temp);
						tempOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8));
						Serializer serializer = new Serializer(nodeList, tempOut);
						serializer.serialize();
						tempOut.flush();
						tempOut.close();
						tempIn = new FileInputStream(temp);
						IOUtils.copy(tempIn, outStream);
						outStream.flush();
					} else {
						LOGGER.debug("Escritura en local");
						outStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8));
						Serializer serializer = new Serializer(nodeList, outStream);
						serializer.serialize();
						outStream.flush();
					}
					LOGGER.debug("Fin escritura con stream");
				} else {
					LOGGER.debug("Inicio escritura sin stream");
					byteArrayOutStream = new ByteArrayOutputStream();
					byteArrayOutStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8));
					Serializer serializer = new Serializer(nodeList, byteArrayOutStream);
					serializer.serialize();

					listSalida.add(byteArrayOutStream.toByteArray());
					byteArrayOutStream.flush();
					LOGGER.debug("Fin escritura sin stream");
				}
			} catch (Exception e) {
				LOGGER.error("Error al obtener el documento orginal.", e);
				
			} finally {
				// The caller's outStream is closed here once the XML path has run; in the
				// base64-only path it is left open.
				listDocs.clear();
				IOUtils.closeQuietly(outStream);
				IOUtils.closeQuietly(byteArrayOutStream);
				IOUtils.closeQuietly(tempIn);
				if (temp != null && temp.exists()) {
					temp.delete();
				}
			}

		}
		return listSalida;
	}

	/**
	 * Returns a single original document or null. A root ds:Signature uses its child with Id
	 * "original". Otherwise the first Documento or documentoOriginal element is used, and failing
	 * that the content left after stripping every signature. Base64 content is decoded; anything
	 * else is serialized without an XML declaration as UTF-8.
	 */
	public static byte[] getDocOriginal(Document doc) {

		Node originalDoc = null;
		String encoding = null;
		boolean enveloping = false;

		// Enveloping signature
		try {
			// The first child may be a comment or be absent; any exception simply means the
			// document is not treated as enveloping.
			enveloping = "Signature".equals(doc.getFirstChild().getLocalName()) && "http://www.w3.org/2000/09/xmldsig#".equals(doc.getFirstChild().getNamespaceURI());
		} catch(Exception e) {}
		if(enveloping) {

			NodeList nlSig = doc.getFirstChild().getChildNodes();
			for(int it = 0; it < nlSig.getLength(); it++) {
				try {
					// Text nodes have no attributes and elements may lack an Id; both throw here
					// and the child is skipped.
					Node node = nlSig.item(it).getAttributes().getNamedItem("Id");
					if(!"original".equals(node.getTextContent())) {
						continue;
					}
					originalDoc = nlSig.item(it).getFirstChild();
				} catch(Exception e) {
					continue;
				}
				try {
					NamedNodeMap map = originalDoc.getAttributes();
					if (map.getNamedItem("encoding") != null) {
						encoding = map.getNamedItem("encoding").getTextContent();
					} else if (map.getNamedItem("codec") != null) {
						encoding = map.getNamedItem("codec").getTextContent();
					}
				} catch(Exception e) {

				}
				// Stops at the first child marked "original".
				break;
			}

		} else {

			// getElementsByTagName matches the qualified name, so a prefixed element such as
			// "x:Documento" is not found.
			NodeList nl = doc.getElementsByTagName("Documento");
			if (nl.getLength() == 0)
				nl = doc.getElementsByTagName("documentoOriginal");
			if (nl.getLength() == 0) {

				// Internal detached signature
				NodeList nlSig = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
				// docAux is the same object as doc, so the removals below change the caller's
				// document.
				Document docAux = doc;
				boolean enveloped = false;
				// La lista es viva y se acorta al borrar: se recorre desde el final
				for (int it = nlSig.getLength() - 1; it >= 0; it--) {
					// The result is treated as enveloped when any removed signature carries the
					// enveloped transform.
					if(!enveloped && isEnveloped(nlSig.item(it))) {
						enveloped = true;
					}
					removeRecursively(docAux, nlSig.item(it));
				}
				// Enveloped returns the whole stripped document. Otherwise the first child of the
				// root is used: for <root><doc/><ds:Signature/></root> that is <doc/>.
				originalDoc = (enveloped)? docAux : docAux.getFirstChild().getFirstChild();

			} else {
				originalDoc = nl.item(0);
				NamedNodeMap map = nl.item(0).getAttributes();
				if (map.getNamedItem("encoding") != null)
					encoding = map.getNamedItem("encoding").getTextContent();
				else if (map.getNamedItem("codec") != null)
					encoding = map.getNamedItem("codec").getTextContent();
			}
		}

		byte[] salida = null;
		// Only the exact value "base64" is decoded here, unlike getListDocOriginal, which also
		// accepts the XML-DSig URI.
		if (encoding != null && encoding.equals("base64")) {
			salida = Base64.decodeBase64(originalDoc.getTextContent());
		} else {
			try {
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				StringWriter writer = new StringWriter();
				transformer.transform(new DOMSource(originalDoc), new StreamResult(writer));
				salida = writer.getBuffer().toString().getBytes("UTF-8");
			} catch (Exception e) {
			}
		}
		return salida;
	}

	/**
	 * Depth-first search for the enveloped transform in an Algorithm attribute on the node or any
	 * descendant element. Nodes without attributes throw inside the try, and their children are
	 * still searched.
	 */
	private static boolean isEnveloped(Node node) {
		try {
			String sAlg = node.getAttributes().getNamedItem("Algorithm").getTextContent();
			if(ENVELOPED.equals(sAlg)) {
				return true;
			}
		} catch(Exception ee) { }

		for(int i = 0; i < node.getChildNodes().getLength(); i++) {
			Node nodeChild = node.getChildNodes().item(i);
			if(nodeChild.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if(isEnveloped(nodeChild)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Walks the subtree under nodeParent and detaches nodeABorrar from its parent when it is
	 * reached.
	 */
	private static void removeRecursively(Node nodeParent, Node nodeABorrar) {

		if (nodeParent.equals(nodeABorrar)) {
			nodeParent.getParentNode().removeChild(nodeParent);
		} else {
			NodeList nl = nodeParent.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				removeRecursively(nl.item(i), nodeABorrar);
			}
		}
	}

	/**
	 * Reads the certificate list the KeyValueKeySelector filled during validation and returns its
	 * first entry, or null when it is empty or absent.
	 */
	private X509Certificate getCertificate(DOMValidateContext contexto) {

		LOGGER.debug("VerificaXAdES.getCertificate-->");

		KeyValueKeySelector selector = (KeyValueKeySelector) contexto.getKeySelector();
		X509Certificate cert = null;
		if (selector.getCertificateList() != null && selector.getCertificateList().size() > 0) {
			LOGGER.debug("Se obtiene el certificado de la firma");
			cert = selector.getCertificateList().get(0);
		}

		LOGGER.debug("Se devuelve el certificado");
		LOGGER.debug("<---VerificaXAdES.getCertificate");
		return cert;
	}

	/**
	 * Gathers each X509Certificate inside the X509Data of every CounterSignature's KeyInfo. With
	 * no unsigned properties an empty list is returned. A counter-signature without KeyInfo
	 * throws, which the caller's parse-error handler catches.
	 */
	private List<X509Certificate> getCounterCertificates(QualifyingProperties properties) {

		List<X509Certificate> counterCertificatesList = new ArrayList<>();
		
		UnsignedProperties unsignedProperties = properties.getUnsignedProperties();
		if (unsignedProperties == null || unsignedProperties.getUnsignedSignatureProperties() == null) {
			return counterCertificatesList;
		}
		
		List<CounterSignature> counterSignatures = unsignedProperties.getUnsignedSignatureProperties().getCounterSignatures();
		for (CounterSignature counterSignature : counterSignatures) {
			
			List<? extends XMLStructure> contentlist = counterSignature.getSignature().getKeyInfo().getContent();
			
			for (XMLStructure content : contentlist) {
			
				if (!(content instanceof X509Data)) {
					continue;
				}
				
				X509Data data = (X509Data) content;
				
				for (Object object : data.getContent()) {
					if (object instanceof X509Certificate) {
						counterCertificatesList.add((X509Certificate)object);
					}
				}
			
			}
		
		}
		return counterCertificatesList;
	}
	
	private boolean checkCertificateExpiredOnSigningTime(X509Certificate certificate, Date signingTime) {
		// Returns false only when signingTime lies strictly between notBefore and notAfter. A
		// signing time equal to notBefore, or to notAfter, counts as outside the validity window.
		return (!certificate.getNotBefore().before(signingTime) || !certificate.getNotAfter().after(signingTime));
	}
	

}

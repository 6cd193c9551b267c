/*
 * Builds the DOM structures a signing step needs from the input file named in a request. creaDoc
 * picks one of two paths: reading an existing signatures file when an auxiliary file name is set,
 * or building a fresh structure from the unsigned input. The signed path falls back to the
 * unsigned one when it finds no XML-DSig Signature elements. It also falls back when it runs out
 * of memory in an implicit mode, after switching the template to the explicit counterpart of that
 * mode. Results are left in the fields doc, docDatos, node, nodeList and listaFicheros, which
 * callers read through the getters after creaDoc returns. Errors are reported as codes and
 * messages written to the request, together with a return value of -1.
 */
package com.calteto.mmdd.editran.sign;

import com.calteto.mmdd.editran.plantilla.ModoFirmaTy;
import com.calteto.mmdd.editran.plantilla.PlantillaXAdES;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.ListaFicherosFirmaM;
import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.util.TipoFirma;
import com.calteto.mmdd.editran.validate.VerificaFicheros;

import iaik.security.md.SHA512;
import iaik.utils.Base64OutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Each instance holds state for one request and is meant to have creaDoc called on it once before
 * its getters are used.
 */
public class EstructuraDocEntrada {

	/**
	 * Name of the root element created in doc for the DETACHED modes; the DocumentoOriginal
	 * elements are placed under it.
	 */
	public static final String documentoRaiz = "Documento";
	/**
	 * Name of the element that carries the original content: base64 bytes, a base64 SHA-512
	 * digest, or an imported XML tree.
	 */
	public static final String documentoOriginal= "DocumentoOriginal";

	/**
	 * Its signing mode chooses the branch in ficheroSinFirmar, and ficheroFirmado may rewrite that
	 * mode when memory runs out.
	 */
	private final PlantillaXAdES plantilla;
	/**
	 * Whether the input file is treated as XML: ENVELOPED fails without it,
	 * DETACHED_INTERNA_EXPLICITA_UNFICH rejects non-XML, and the implicit modes parse the input
	 * instead of base64-encoding it.
	 */
	private final boolean xmlFileIn;
	/**
	 * Supplies file names, the value passed to ManejoFicheros.getInputStream and the petition
	 * type, and receives every return code and error message.
	 */
	private final Request request;

	// Salidas...
	private Document doc = null;
	/**
	 * Separate document holding the DocumentoOriginal element; for the DETACHED modes a copy of
	 * its root is also imported into doc.
	 */
	private Document docDatos = null;
	/**
	 * Element where the signing step works: the input's root for ENVELOPED and for the signed
	 * path, the empty doc itself for ENVELOPING, and the Documento element for the DETACHED modes.
	 */
	private Node node = null;
	/**
	 * Set only on the signed path: the Signature elements found, whose count creaDoc returns.
	 */
	private NodeList nodeList = null;

	/**
	 * Paths read from the input file for FIRMAM petitions; each path of creaDoc resets it to an
	 * empty list first.
	 */
	private List<String> listaFicheros = null;	// Para el caso de FirmaM

	private static final Logger LOGGER = LogManager.getLogger();  
	
/**
 * Only stores its arguments; no file is read until creaDoc runs, so the getters return null before
 * then.
 */
public EstructuraDocEntrada(PlantillaXAdES plantilla, boolean xmlFileIn, Request request) throws Exception {
    this.plantilla = plantilla;
    this.xmlFileIn = xmlFileIn;
    this.request = request;
}

/**
 * Gestiona el tipo de estructura de documento que necesita la firma
 * @return -1 en caso de error. En caso contrario devuelve el número de firmas que contiene el fichero
 */
public int creaDoc() {

	// Returns the number of existing signatures, 0 for a structure built from scratch, or -1 after
	// the error has been recorded in the request.
	if (request.getNameFileAux() == null)		// No contiene firmas previas o hay que ignorarlas
		return ficheroSinFirmar();
	else		// Tiene el nombre del fichero de firmas
		return ficheroFirmado();
}

/**
 * Crea la estructura del documento auxiliar cuando el fichero es una fichero con firmas previas.
 * Si no detecta firmas, se va al caso de ficheroSinFirmar.
 * @return -1 en caso de error. En caso contrario devuelve el número de firmas que contiene el fichero
 */
private int ficheroFirmado() {

	InputStream fichFirmas = null;
	InputStream fichDatos = null;
	listaFicheros = new ArrayList<String>();

	try {
		try {
			// A failure to open the signatures file is reported through retProc as
			// ERR_READ_FILE_AUX, not through retVal.
			fichFirmas = ManejoFicheros.getInputStream(request.getNameFileAux(), request.getLengMachOrg());
		} catch (Exception e) {
			Codes codigo = Codes.ERR_READ_FILE_AUX;
			LOGGER.error(codigo.getMensaje(), e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
			return -1;
		}

		// Genera el Document con el contenido del fichero y valida el mismo
		try {
			// Parsed without validation and only to be compared; the stream is consumed here, so
			// it is closed straight away.
			Document document = parsearFicheroEntrada(fichFirmas, false);
			fichFirmas.close();
			
			// comparar reports through the request; only an ERR_SIGNATURE_VALIDATION value in
			// retVal stops the process here.
			VerificaFicheros.comparar(request, document); 
			if (request.getRetVal() == Codes.ERR_SIGNATURE_VALIDATION.getCodigo())
				return -1;

			// The file is opened and parsed a second time because the first stream has been
			// consumed, and this second document is the one kept in doc.
			fichFirmas = ManejoFicheros.getInputStream(request.getNameFileAux(), request.getLengMachOrg());
			document = EstructuraDocEntrada.parsearFicheroEntrada(
					fichFirmas, false);
			fichFirmas.close();
			
			// The lookup is namespace-qualified, so Signature elements outside the XML-DSig
			// namespace are not counted.
			nodeList = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
			// Si no hay firmas, se trata como un fichero sin firmar
			if (nodeList == null || nodeList.getLength() == 0) {
				// nodeList keeps the empty list, while ficheroSinFirmar rebuilds doc and resets
				// listaFicheros, and its 0 or -1 becomes the result.
				return ficheroSinFirmar();
			}
			
			// Comprobación de que todas las firmas contenidas en el fichero, son del mismo tipo, devolviéndolo si hay más de una.
			ModoFirmaTy mft = TipoFirma.tipoFirmaContenida(document);
			
			// The signatures file itself becomes the working document, with its root as node.
			doc = document;
			node = doc.getDocumentElement();
		
			
			// In the ENVELOPING modes nothing more is read, so listaFicheros stays empty.
			if (mft == ModoFirmaTy.ENVELOPING_IMPLICITA || mft == ModoFirmaTy.ENVELOPING_EXPLICITA) {
				// En envelope no se devuelve el string suelto...
			} else {
				DocumentBuilderFactory docBuilderFac = DocumentBuilderFactory.newInstance();
				docBuilderFac.setNamespaceAware(true);
				
				// For FIRMAM, the input file is read as a list of paths, resolved against the
				// directory that contains it.
				if (request.getFunPet() == Request.PETICION.FIRMAM) {
					// FirmaM
					
		            try {
		            	fichDatos = ManejoFicheros.getInputStream(request.getNameFileIn(), request.getLengMachOrg());
		            	File f = new File(request.getNameFileIn());
		            	// The directory is the absolute path with the file name cut off, keeping
		            	// the trailing separator: /data/in/lista.txt gives /data/in/.
		            	String dir = f.getAbsolutePath().substring(0,f.getAbsolutePath().length()-f.getName().length());             	          	
		            	listaFicheros = ListaFicherosFirmaM.dameListaFicheros(fichDatos, dir);
		            	
		    		} catch (Exception e) {
		    			Codes codigo = Codes.ERR_READ_FILE_IN;
		    			LOGGER.error(codigo.getMensaje(), e);
		    			request.setRetProc(codigo.getCodigo());
		    			request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
		    			return -1;
		    		}
				}
			}
			// For example, a file with two Signature elements in the XML-DSig namespace returns 2.
			return nodeList.getLength();	// número de firmas
			
		} catch (Throwable e) {
			// Throwable is caught so that an OutOfMemoryError from parsing a large file can be
			// recovered from.
			IOUtils.closeQuietly(fichFirmas);
			// On running out of memory, the implicit modes are switched to their explicit
			// counterparts, which store only a SHA-512 digest instead of the whole content; any
			// other mode throws a new OutOfMemoryError.
			if (e instanceof OutOfMemoryError) {
				
				if (plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.ENVELOPING_IMPLICITA)) {
					plantilla.getFirma().setModoFirma(ModoFirmaTy.ENVELOPING_EXPLICITA);
				} else {
					if (plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.DETACHED_INTERNA_IMPLICITA)) {
						plantilla.getFirma().setModoFirma(ModoFirmaTy.DETACHED_INTERNA_EXPLICITA);
					} else {
						throw new OutOfMemoryError();
					}
				}
				
				LOGGER.warn("Error de memoria. Se intenta realizar la misma firma de forma explicita");
				// The warning is set before the rebuild, and the unsigned path's result is
				// returned; that path overwrites retProc if it fails.
				request.setRetProc(Codes.WARN_FIRMA.getCodigo());
				request.setErrorMsg(Codes.WARN_FIRMA.getMensaje());
				return ficheroSinFirmar();
			}

			// Other failures, including those from comparar or tipoFirmaContenida, put
			// ERR_PARSE_FILE_IN in retVal and leave retProc as OK.
			Codes codigo = Codes.ERR_PARSE_FILE_IN;
			LOGGER.error(codigo.getMensaje(), e);
			request.setRetVal(codigo.getCodigo());
			request.setRetProc(Codes.OK.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
			return -1;
		
		}
	} finally {
		// closeQuietly ignores null and already closed streams, so closing here again after the
		// earlier closes does no harm.
		IOUtils.closeQuietly(fichFirmas);
		IOUtils.closeQuietly(fichDatos);
	}

}

/**
 * Crea la estructura del documento auxiliar cuando el fichero de entrada
 * es un fichero sin firmas.
 * @return -1 en caso de error. 0 en caso contrario
 */
private int ficheroSinFirmar() {
	// The streams are declared outside the try blocks so that the finally block can close
	// whichever of them were opened.
	InputStream fichAux = null;
	ByteArrayOutputStream salida = null;
	Base64OutputStream stream = null;
	listaFicheros = new ArrayList<String>();
	
	try {

		// Lectura del fichero...
		try {
			// The input is opened once, and each branch below reads it at most once.
			fichAux = ManejoFicheros.getInputStream(request.getNameFileIn(), request.getLengMachOrg());

			// Creación de la estructura necesaria para firmar...
			DocumentBuilderFactory docBuilderFac = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required for the namespace-qualified elements the signing
			// step works with.
			docBuilderFac.setNamespaceAware(true);
			// Sin resolución de entidades externas ni carga de DTD externas
			docBuilderFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature name is specific to the Apache parser; it stops external DTDs from
			// being fetched during parsing.
			docBuilderFac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Para el modo ENVELOPED, documento original está en el fichero de entrada...
			if (plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.ENVELOPED)) {
				try {
					
					// Non-XML input is thrown into the same catch, so it is reported with the
					// message that ENVELOPED needs an XML file (retVal set, retProc OK).
					if (!xmlFileIn)
						throw new Exception();
				
					doc = docBuilderFac.newDocumentBuilder().parse(fichAux);
					
				} catch (Exception e) {
					Codes codigo = Codes.ERR_PARSE_FILE_IN;
					request.setRetVal(codigo.getCodigo());
					request.setRetProc(Codes.OK.getCodigo());
					LOGGER.error(codigo.getMensaje() + ". En el modo de firma ENVELOPED el fichero de entrada debe ser un fichero XML", e);
					request.setErrorMsg(codigo.getMensaje() + ". En el modo de firma ENVELOPED el fichero de entrada debe ser un fichero XML");
					return -1;
				}
				this.node = doc.getDocumentElement();
				
			} else {	// ENVELOPING y DETACHED...
					// The other modes start from an empty document; node points at the document
					// itself until a root element exists.
					doc = docBuilderFac.newDocumentBuilder().newDocument();
					this.node = doc;

					// Para el modo ENVELOPING, documento original está en el fichero de entrada...
					//			   DETACHED... Debe ir en una estructura distinta.
					if  (plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.ENVELOPING_IMPLICITA)) {
		    			if (xmlFileIn) {
	    					docDatos = docBuilderFac.newDocumentBuilder().parse(fichAux);
		    			} else {
		        			// Lee el fichero y lo codifica en base 64...
		        			salida = new ByteArrayOutputStream();
		    				// The input is copied in 1024-byte chunks, and copyOf trims each chunk
		    				// to the bytes actually read: a 2500-byte file is written as 1024,
		    				// 1024 and 452 bytes.
		    				stream = new Base64OutputStream(salida);
		    				byte[] lectura = new byte[1024];
		    				int leidos = 0;
		    
		    				while ((leidos = fichAux.read(lectura))!= -1) {
		    					stream.write(Arrays.copyOf(lectura, leidos));
		    				}
		    				// The encoder is closed before salida is read so that it writes out
		    				// its buffered final bytes.
		    				IOUtils.closeQuietly(stream);
		    				IOUtils.closeQuietly(salida);
		    
		    				// y... lo mete en una estructura xml...
		    				docDatos = docBuilderFac.newDocumentBuilder().newDocument();
		    				Element documentoBase64 = docDatos.createElement(EstructuraDocEntrada.documentoOriginal);
		    				documentoBase64.setAttribute("encoding", "base64");
		    				documentoBase64.setAttribute("fileName", new File(request.getNameFileIn()).getName());		    				

		    				// Base64 text is plain ASCII, so decoding the buffer as UTF-8 gives it
		    				// back exactly.
		    				documentoBase64.setTextContent(salida.toString("UTF-8"));

		    				docDatos.appendChild(documentoBase64);
		    			}
					} else {
						// ENVELOPING_EXPLICITA stores only the SHA-512 digest of the input: 64
						// bytes, which become 88 base64 characters.
						if  (plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.ENVELOPING_EXPLICITA)) {
							
							SHA512 huella = new SHA512();
		    				byte[] lectura = new byte[1024];
		    				int leidos = 0;

							// Calcula el digest del contenido y... 
		    				while ((leidos = fichAux.read(lectura))!= -1) 
		    					huella.update(Arrays.copyOf(lectura, leidos));
		    				
							byte[] hash = huella.digest();
		        			salida = new ByteArrayOutputStream();
		    				stream = new Base64OutputStream(salida);
		    				stream.write(hash);
		    				IOUtils.closeQuietly(stream);
		    				IOUtils.closeQuietly(salida);
		    
		    				// y... lo mete en una estructura xml
		    				docDatos = docBuilderFac.newDocumentBuilder().newDocument();
		    				Element documentoBase64 = docDatos.createElement(EstructuraDocEntrada.documentoOriginal);
		    				documentoBase64.setAttribute("encoding", "base64");
		    				// Here fileName gets the full path as given in the request, while the
		    				// other branches keep only the file name.
		    				documentoBase64.setAttribute("fileName", request.getNameFileIn());		    				

		    				documentoBase64.setTextContent(salida.toString("UTF-8"));
		    				
		    				docDatos.appendChild(documentoBase64);
						} else {
					    			
							// DETACHED_INTERNA_IMPLICITA wraps the whole content in a
							// DocumentoOriginal element with Id original: XML input as a subtree,
							// any other input as base64.
							if  (plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.DETACHED_INTERNA_IMPLICITA)) {
				    			if (xmlFileIn) {
									docDatos = docBuilderFac.newDocumentBuilder().newDocument();
									Document docFich = docBuilderFac.newDocumentBuilder().parse(fichAux);
									Element documentoCapa = docDatos.createElement(EstructuraDocEntrada.documentoOriginal);
									documentoCapa.setAttribute("Encoding", "UTF-8");
									documentoCapa.setAttribute("fileName", new File(request.getNameFileIn()).getName());
									documentoCapa.setAttribute("Id", "original");
									documentoCapa.setAttribute("MimeType", "text/xml");
									
									docDatos.appendChild(documentoCapa);
									
									// importNode makes a deep copy owned by docDatos, because the
									// parsed root belongs to a different document and cannot be
									// appended directly.
									Node nodeDatos = docDatos.importNode(docFich.getDocumentElement(), true);										
									documentoCapa.appendChild(nodeDatos);
				    			} else {
				        			salida = new ByteArrayOutputStream();
				    				stream = new Base64OutputStream(salida);
				    				byte[] lectura = new byte[1024];
				    				int leidos = 0;
				    
				    				while ((leidos = fichAux.read(lectura))!= -1) {
				    					stream.write(Arrays.copyOf(lectura, leidos));
				    				}
				    				IOUtils.closeQuietly(stream);
				    				IOUtils.closeQuietly(salida);
				    
				    				// y... lo mete en una estructura xml
				    				docDatos = docBuilderFac.newDocumentBuilder().newDocument();
				    				Element documentoBase64 = docDatos.createElement(EstructuraDocEntrada.documentoOriginal);
				    				documentoBase64.setAttribute("encoding", "base64");
				    				documentoBase64.setAttribute("fileName", new File(request.getNameFileIn()).getName());		    				
				    				documentoBase64.setAttribute("Id", "original");
				    				
				    				documentoBase64.setTextContent(salida.toString("UTF-8"));
				    				
				    				docDatos.appendChild(documentoBase64);
				    			}
							} else {
								// Both explicit detached modes store a digest instead of the
								// content.
								if  (plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.DETACHED_INTERNA_EXPLICITA) ||
										plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.DETACHED_INTERNA_EXPLICITA_UNFICH)) {
									SHA512 huella = new SHA512();
				    				byte[] lectura = new byte[1024];
				    				int leidos = 0;

									// The plain Exception is caught below and reported as
									// ERR_PARSE_FILE_IN through retProc.
									if (plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.DETACHED_INTERNA_EXPLICITA_UNFICH) && ! xmlFileIn) {
										String errorMessage = "El modo " + ModoFirmaTy.DETACHED_INTERNA_EXPLICITA_UNFICH + " sólo permite firmar ficheros de formato XML.";
										LOGGER.error(errorMessage);
										throw new Exception();
									}
									
									// For FIRMAM, doc gets its Documento root first, and each
									// listed file is hashed into its own DocumentoOriginal child.
									if (request.getFunPet() == Request.PETICION.FIRMAM) {
										
										Element elDatos = doc.createElement(EstructuraDocEntrada.documentoRaiz);
										doc.appendChild(elDatos);							

										// Lee la lista de ficheros que hay dentro del fichero de entrada
										File f = new File(request.getNameFileIn());
										String dir = f.getAbsolutePath().substring(0,f.getAbsolutePath().length()-f.getName().length());					

										listaFicheros = ListaFicherosFirmaM.dameListaFicheros(fichAux, dir);
										int nFic = 0;
										// nFic is incremented before use, so the Ids run
										// original1, original2, and so on.
										for (String strFicheroLeido : listaFicheros) {
											nFic++;
									    	// Encapsulo el fichero de entrada en un Document aparte.
											InputStream fichAuxLeidoMultiple = ManejoFicheros.getInputStream(strFicheroLeido, request.getLengMachOrg());
												while ((leidos = fichAuxLeidoMultiple.read(lectura))!= -1)
													huella.update(Arrays.copyOf(lectura, leidos));
												
												byte[] hash = huella.digest();
												salida = new ByteArrayOutputStream();
												stream = new Base64OutputStream(salida);
												stream.write(hash);
												IOUtils.closeQuietly(stream);
												IOUtils.closeQuietly(salida);
												// Each listed file's stream is closed inside the
												// loop, and salida and stream are replaced on the
												// next pass.
												IOUtils.closeQuietly(fichAuxLeidoMultiple);
												
												// y... lo mete en una estructura xml
												docDatos = docBuilderFac.newDocumentBuilder().newDocument();
												Element documentoBase64 = docDatos.createElement(EstructuraDocEntrada.documentoOriginal);
												documentoBase64.setAttribute("encoding", "base64");
												documentoBase64.setAttribute("fileName", new File(strFicheroLeido).getName());		    				
												documentoBase64.setAttribute("Id", "original"+nFic);		    				

												documentoBase64.setTextContent(salida.toString("UTF-8"));
				    
												docDatos.appendChild(documentoBase64);
												// Each element is copied into doc under Documento;
												// after the loop, docDatos holds only the last
												// file's element.
												Node nodeDatos = doc.importNode(docDatos.getDocumentElement(), true);
												elDatos.appendChild(nodeDatos);							
												
										}
									} else {
										// El caso de DETACHED
					    				while ((leidos = fichAux.read(lectura))!= -1)  
					    					huella.update(Arrays.copyOf(lectura, leidos));
 
										byte[] hash = huella.digest();
					        			salida = new ByteArrayOutputStream();
					    				stream = new Base64OutputStream(salida);
					    				stream.write(hash);
					    				IOUtils.closeQuietly(stream);
					    				IOUtils.closeQuietly(salida);
					    
					    				// y... lo mete en una estructura xml
					    				docDatos = docBuilderFac.newDocumentBuilder().newDocument();
					    				Element documentoBase64 = docDatos.createElement(EstructuraDocEntrada.documentoOriginal);
					    				documentoBase64.setAttribute("encoding", "base64");
					    				documentoBase64.setAttribute("fileName", new File(request.getNameFileIn()).getName());		    				
					    				documentoBase64.setAttribute("Id", "original");
					    				
					    				documentoBase64.setTextContent(salida.toString("UTF-8"));
					    				
					    				docDatos.appendChild(documentoBase64);
									}
								} else {	// DETACHED_EXTERNA
									// DETACHED_EXTERNA: no DocumentoOriginal element is built for
									// the content.
									if (plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.DETACHED_EXTERNA)) {
										// documentoOriginal está externamente. No se hace nada
									}
								}
							}

							// Si no hay documento raiz... se crea el documento raiz
							if (doc.getDocumentElement() == null) {
								Element elDatos = doc.createElement(EstructuraDocEntrada.documentoRaiz);
								doc.appendChild(elDatos);							
								
								Node nodeDatos = doc.importNode(docDatos.getDocumentElement(), true);
								elDatos.appendChild(nodeDatos);
							} 
							
							// node becomes the Documento element.
							this.node = doc.getDocumentElement();
						}
					}
			}
		
		} catch (IOException e1) {
			// Read failures give ERR_READ_FILE_IN and any other exception gives ERR_PARSE_FILE_IN;
			// both are set through retProc only.
			Codes codigo = Codes.ERR_READ_FILE_IN;
			LOGGER.error(codigo.getMensaje(), e1);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". " + e1.getMessage());
			return -1;
		} catch (Exception e) {
			Codes codigo = Codes.ERR_PARSE_FILE_IN;
			LOGGER.error(codigo.getMensaje(), e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
			return -1;
		}
	} finally {
		// The streams are closed here whether the method succeeded or failed.
		IOUtils.closeQuietly(stream);
		IOUtils.closeQuietly(salida);
		IOUtils.closeQuietly(fichAux);
	}
	
	// A structure built from unsigned input has no previous signatures.
	return 0;	// Número de firmas del fichero...
}
	/** 
	 * Método que devuelve un DOM a partir de un fichero
	 *
	 * @param inputStream 
	 * @param bValidate
	 * @return
	 * @throws Exception
	 */
	public static Document parsearFicheroEntrada(InputStream inputStream, boolean bValidate) throws Exception {

		// The bValidate argument is not read, and the caller keeps ownership of the stream and
		// must close it.
		LOGGER.debug("Se instancia el documento a validar");
		// The Load and Save DOM implementation is looked up through the standard registry so that
		// an LSParser can be created.
		DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
		final DOMImplementationLS impl = (DOMImplementationLS) registry.getDOMImplementation("LS");
		// A synchronous parser returns the finished document from parse; the null argument
		// requests no schema type.
		LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
		// Los recursos externos (entidades, DTD) se resuelven como vacíos
		parser.getDomConfig().setParameter("resource-resolver", new LSResourceResolver() {
			// The resolver answers every request with empty content, so DTDs and external entities
			// are never read from disk or the network.
			@Override
			public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
				LSInput vacio = impl.createLSInput();
				vacio.setStringData("");
				return vacio;
			}
		});
		// The stream is given as raw bytes, so the parser works out the character encoding from
		// the XML itself.
		LSInput domInput = impl.createLSInput();
		domInput.setByteStream(inputStream);
		return parser.parse(domInput);
	}

public Document getDoc() {
	return doc;
}

/**
 * docDatos stays null on the ENVELOPED path and on the signed path.
 */
public Document getDocDatos() {
	return docDatos;
}

public Node getNode() {
	return node;
}

/**
 * nodeList is null unless the signed path ran, even if that path then fell back to
 * ficheroSinFirmar.
 */
public NodeList getNodeList() {
	return nodeList;
}

public List<String> getListaFicheros() {
	return listaFicheros;
}

/**
 * Debug helper that prints the serialised document to standard output without an XML declaration,
 * wrapped in asterisks so that leading and trailing whitespace can be seen.
 */
public static void pintaDocument(String tit, Document doc) {
	// Imprime el xml
	TransformerFactory tf = TransformerFactory.newInstance();
	Transformer transformerPru = null;
	try {
		transformerPru = tf.newTransformer();
	} catch (TransformerConfigurationException e1) {
		e1.printStackTrace();
	}
	transformerPru.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	StringWriter writer = new StringWriter();
	
	try {
		transformerPru.transform(new DOMSource(doc), new StreamResult(writer));
	} catch (TransformerException e1) {
		e1.printStackTrace();
	}
	String output = writer.getBuffer().toString();
	System.out.println(tit + " *" + output + "*");
}

}

/*
 * Checks that the documents carried by a signature match the original files they were signed from,
 * first as XML and then by digest. Both comparar methods open the original files through
 * ManejoFicheros and call comparaXml. They fall back to comparaHash only when comparaXml reports
 * that the inputs were not both XML. The outcome is written into the Request as return value,
 * process code and error message, and a match leaves the Request untouched. The static bSonXML
 * flag carries the XML verdict from comparaXml back to the caller, so each caller clears it before
 * comparing.
 */
package com.calteto.mmdd.editran.validate;

import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.ListaFicherosFirmaM;
import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.Request;

import iaik.security.md.SHA;
import iaik.security.md.SHA512;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.XMLUnit;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Comprobaci&oacute;n de ficheros
 */
public class VerificaFicheros {

	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Set to true by comparaXml once both inputs parse as XML, whether or not they match. Callers
	 * reset it to false before each comparison and read it right after it. Being static, it is one
	 * value shared by every call.
	 */
	static boolean bSonXML = false;
	
	/**
	 * @param request             Datos de la petici&oacute;n
	 */
	public static void comparar(Request request) {
		LOGGER.debug("VerificaFicheros.comparar--->");

		InputStream inputDoc = null;
		InputStream inputDatos = null;
		String nombreFichero = "";
		
		bSonXML = false;
		
		try {
			// Comprobamos si los dos ficheros son XML y, si lo son, si son iguales 
			inputDatos = ManejoFicheros.getInputStream(request.getNameFileAux(), request.getLengMachOrg());
			inputDoc = ManejoFicheros.getInputStream(request.getNameFileOut(), request.getLengMachOrg());
			
			// A similar XML pair ends the check with the Request unchanged. A false result means
			// either that the XML differs (bSonXML true) or that parsing failed (bSonXML false),
			// and the step below tells these apart.
			if(comparaXml(inputDatos, inputDoc))
				return;
		} catch (Throwable e) {
			// Failures here are only logged, so that the digest comparison still runs.
			LOGGER.debug("Error al comparar ficheros XML", e);
			// Continuamos, ya que queremos comprobar si coinciden sus hashes
		} finally {
			IOUtils.closeQuietly(inputDoc);
			IOUtils.closeQuietly(inputDatos);
		}			

		try {

			LOGGER.debug("Se comprueba el fichero original con el hash que esta firmado");

			// The streams are reopened because the XML attempt consumed the first pair and the
			// finally block closed it.
			inputDatos = ManejoFicheros.getInputStream(request.getNameFileAux(), request.getLengMachOrg());
			inputDoc = ManejoFicheros.getInputStream(request.getNameFileOut(), request.getLengMachOrg());

			// An XML pair that parsed but was not similar fails at once, without hashing.
			// Otherwise the files fail only if none of the digest comparisons in comparaHash
			// matches.
			if (bSonXML || !comparaHash(inputDatos, inputDoc)) {
				Codes codigo = Codes.ERR_SIGNATURE_VALIDATION;
				nombreFichero = request.getNameFileAux();
				// Only the last path segment goes into the log: with "dir/sub/a.xml"
				// lastIndexOf("/") is 7 and the name becomes "a.xml". Backslashes are tried only
				// when there is no forward slash.
				if (nombreFichero.lastIndexOf("/") > -1) {
					nombreFichero = nombreFichero.substring(nombreFichero.lastIndexOf("/") + 1);
				} else if (nombreFichero.lastIndexOf("\\") > -1) {
					nombreFichero = nombreFichero.substring(nombreFichero.lastIndexOf("\\") + 1);
				}
				LOGGER.error(codigo.getMensaje() + ". El fichero \"" + nombreFichero + "\" no coincide con el firmado");
				request.setRetVal(codigo.getCodigo());
				// Callers thus see a process that completed with a failed verdict in the return
				// value.
				request.setRetProc(Codes.OK.getCodigo());
				request.setErrorMsg(codigo.getMensaje());
				return;
			}

			LOGGER.debug("Los hash de los ficheros binarios comparados son iguales");

		} catch (Throwable e) {
			// Any error while reopening or hashing is reported as a signature validation failure,
			// not as a processing error.
			Codes codigo = Codes.ERR_SIGNATURE_VALIDATION;
			LOGGER.error("Error al comparar ficheros binarios", e);
			request.setRetVal(codigo.getCodigo());
			request.setRetProc(Codes.OK.getCodigo());
			request.setErrorMsg(codigo.getMensaje());
		} finally {
			IOUtils.closeQuietly(inputDoc);
			IOUtils.closeQuietly(inputDatos);
			LOGGER.debug("<---VerificaFicheros.comparar");
		}
	}
	
	/**
	 * @param request             Datos de la petici&oacute;n
	 * @param document            Documento XML
	 */
	public static void comparar(Request request, Document document){
		// Compares every original document extracted from the signed XML with the files named by
		// the request. FIRMA and VERIFICA use one file. FIRMAM and VERIFICAM use a list read from
		// that file, matched to the extracted documents by position.
		LOGGER.debug("VerificaFicheros.comparar---> " + request.getFunPet());

		bSonXML = false;
		InputStream inputDatos = null;
		List<String> listaFicheros = new ArrayList<String>();
		List<byte[]> docsExtraidos = VerificaXAdES.getListDocOriginal(document, null, null);

		// nF is the index of the next list entry. It advances once for each document that matches,
		// and a mismatch returns, so it always equals the loop position.
		int nF = 0;
		String dir = "";
		String nombreFichero = "";
		String path = "";
		try {
			// Se obtiene la lista de datos del fichero MIME o del documento XML de entrada
			if (request.getFunPet()==Request.PETICION.FIRMA || request.getFunPet()==Request.PETICION.FIRMAM) {
				inputDatos = ManejoFicheros.getInputStream(request.getNameFileIn(), request.getLengMachOrg());
				nombreFichero = request.getNameFileIn();
				path = request.getNameFileIn();
			} else if (request.getFunPet()==Request.PETICION.VERIFICA || request.getFunPet()==Request.PETICION.VERIFICAM) {
				inputDatos = ManejoFicheros.getInputStream(request.getNameFileAux(), request.getLengMachOrg());
				nombreFichero = request.getNameFileAux();
				path = request.getNameFileAux();
			}		
			
			String strSlash = "";
			// dir keeps the folder of the request file, trailing separator included, for
			// dameListaFicheros: "c:\in\lista.txt" gives "c:\in\". The tests need an index above
			// 0, so "/a.txt" leaves dir empty.
			if(path.lastIndexOf("\\")>0) {
				strSlash = "\\";
			} else if (path.lastIndexOf("/")>0) {
				strSlash = "/";
			}
			if(!strSlash.isEmpty() && path.lastIndexOf(strSlash)>0){
				dir = path.substring(0, path.lastIndexOf(strSlash) + 1);
			}
			
			// Se comprueban todos los documentos originales que tiene el documento XML
			if (request.getFunPet()==Request.PETICION.FIRMAM || request.getFunPet()==Request.PETICION.VERIFICAM) {

				// If the list is non-empty and its size differs from the number of extracted
				// documents, the error is recorded. The method does not return, and the loop below
				// still runs.
				listaFicheros = ListaFicherosFirmaM.dameListaFicheros(inputDatos, dir);
				if (listaFicheros.size()>0 && docsExtraidos.size()!=listaFicheros.size()) {
					Codes codigo = Codes.ERR_SIGNATURE_VALIDATION;
					LOGGER.error(codigo.getMensaje() + ". No coincide el número de documentos originales en la firma con los proporcionados en " +request.getNameFileIn());
					request.setRetVal(codigo.getCodigo());
					request.setRetProc(Codes.OK.getCodigo());
					request.setErrorMsg(codigo.getMensaje());
				} 

			}
			
			for(byte[] docExtraido : docsExtraidos) {
				bSonXML = false;
			
				// With a list, the previous stream is closed and the entry at nF is opened. With
				// an empty list, the stream opened from the request file is used for every
				// extracted document.
				if(listaFicheros.size()>0) {
					try {
						IOUtils.closeQuietly(inputDatos);
						inputDatos = ManejoFicheros.getInputStream(listaFicheros.get(nF), request.getLengMachOrg());
						nombreFichero = listaFicheros.get(nF);
					} catch (FileNotFoundException fnfe) {
						LOGGER.error(fnfe);
						Codes codigo = Codes.ERR_READ_FILE_IN;
						request.setRetProc(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje());
					}
				}
				
				if (inputDatos==null) {
					LOGGER.error("No se han podido comparar los ficheros");
				}
	
				// Each extracted document gets a fresh ByteArrayInputStream. bSonXML was cleared
				// at the top of the iteration, so the next branch sees only this pair's XML
				// verdict.
				if(comparaXml(inputDatos,new ByteArrayInputStream(docExtraido))) {
					if (nombreFichero.lastIndexOf("/") > -1) {
						nombreFichero = nombreFichero.substring(nombreFichero.lastIndexOf("/") + 1);
					} else if (nombreFichero.lastIndexOf("\\") > -1) {
						nombreFichero = nombreFichero.substring(nombreFichero.lastIndexOf("\\") + 1);
					}
					LOGGER.debug("El fichero original \"" + nombreFichero + "\" no ha sido modificado (XML).");
					nF++;
				} else if (!bSonXML && comparaHash(inputDatos,new ByteArrayInputStream(docExtraido))) {
					if (nombreFichero.lastIndexOf("/") > -1) {
						nombreFichero = nombreFichero.substring(nombreFichero.lastIndexOf("/") + 1);
					} else if (nombreFichero.lastIndexOf("\\") > -1) {
						nombreFichero = nombreFichero.substring(nombreFichero.lastIndexOf("\\") + 1);
					}
					LOGGER.debug("El fichero original \"" + nombreFichero + "\" no ha sido modificado (hash).");
					nF++;
				} else {
					Codes codigo = Codes.ERR_SIGNATURE_VALIDATION;
					if (nombreFichero.lastIndexOf("/") > -1) {
						nombreFichero = nombreFichero.substring(nombreFichero.lastIndexOf("/") + 1);
					} else if (nombreFichero.lastIndexOf("\\") > -1) {
						nombreFichero = nombreFichero.substring(nombreFichero.lastIndexOf("\\") + 1);
					}
					LOGGER.error(codigo.getMensaje() + ". El fichero \"" + nombreFichero + "\" no coincide con el firmado");
					request.setRetVal(codigo.getCodigo());
					request.setRetProc(Codes.OK.getCodigo());
					request.setErrorMsg(codigo.getMensaje());
					// The first mismatch ends the method, so later documents are not checked.
					return;
				}
			}
	
		} catch (Exception e) {
			// Any exception from opening, listing or comparing is reported as a signature
			// validation failure.
			Codes codigo = Codes.ERR_SIGNATURE_VALIDATION;
			LOGGER.error("Error al comparar ficheros", e);
			request.setRetVal(codigo.getCodigo());
			request.setRetProc(Codes.OK.getCodigo());
			request.setErrorMsg(codigo.getMensaje());
		} finally {
			IOUtils.closeQuietly(inputDatos);
		}
	}	

	/**
	 * Comparamos si los ficheros son XML y, si lo son, si son iguales
	 * @param inputDatos			Bytes del fichero original
	 * @param inputDoc				Bytes del fichero obtenido de la firma
	 * @return						TRUE si coinciden, FALSE en caso contrario
	 * @throws Exception            
	 */
	private static boolean comparaXml(InputStream inputDatos, InputStream inputDoc) throws Exception{
		boolean similar = false;
			try {
				// XMLUnit keeps these settings in static state, so they also apply to any later
				// comparison in the same process.
				XMLUnit.setIgnoreAttributeOrder(true);
				XMLUnit.setIgnoreWhitespace(true);
				// Parsers sin resolucion de entidades externas
				DocumentBuilderFactory factoria = crearFactoriaSegura();
				XMLUnit.setControlDocumentBuilderFactory(factoria);
				XMLUnit.setTestDocumentBuilderFactory(factoria);
				
				// inputDoc is the control document and inputDatos the test document. similar() is
				// true when XMLUnit finds no differences other than ones it classes as
				// recoverable.
				Diff diff = XMLUnit.compareXML(new InputSource(inputDoc), new InputSource(inputDatos));
												
				similar = diff.similar();
                if(similar) {
                	LOGGER.debug("Los ficheros XML comparados son iguales");
                } else {
                	LOGGER.error("Los ficheros XML comparados son distintos");
                }
                
                // This line is reached only if both inputs parsed, so a true flag with a false
                // result means well-formed XML that differs.
                bSonXML = true;
                
			} catch (Exception e) {
                // Any exception is swallowed: the method returns false and leaves bSonXML as the
                // caller set it.
                LOGGER.debug("No son ficheros XML");
			}
		return similar;
	}

	/**
	 * Builds the namespace-aware parser factory used on both sides of the XML comparison, with
	 * external general and parameter entities, external DTD loading and XInclude turned off. The
	 * three features are set inside one try. If the parser rejects one of them, the later ones are
	 * skipped and the factory is returned with only the earlier settings.
	 */
	private static DocumentBuilderFactory crearFactoriaSegura() {
		DocumentBuilderFactory factoria = DocumentBuilderFactory.newInstance();
		factoria.setNamespaceAware(true);
		try {
			factoria.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factoria.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factoria.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			LOGGER.debug("No se han podido desactivar las entidades externas", e);
		}
		factoria.setXIncludeAware(false);
		return factoria;
	}
	
	/**
	 * @param inputDatos			Bytes del fichero original
	 * @param inputDoc				Bytes del fichero obtenido de la firma
	 * @return						TRUE si coinciden, FALSE en caso contrario
	 * @throws Exception            
	 */
	public static boolean comparaHash(InputStream inputDatos, InputStream inputDoc) throws Exception {
		
		// Each stream is read to its end in 1024-byte blocks and fed to a SHA and a SHA-512
		// digest. Neither stream is closed here.
		SHA sha1 = new SHA();
		SHA512 sha512 = new SHA512();
		
		// Calculamos los hashes del fichero original
		byte[] lectura = new byte[1024];
		int leidos = 0;
		while((leidos = inputDatos.read(lectura)) != -1) {
			// copyOf trims the buffer to the bytes actually read. A 2500-byte file read in blocks
			// of 1024, 1024 and 452 therefore hashes exactly 2500 bytes, with no stale bytes from
			// earlier reads.
			sha1.update(Arrays.copyOf(lectura, leidos));
			sha512.update(Arrays.copyOf(lectura, leidos));
		}
		byte[] hash1Datos = sha1.digest();
		byte[] hash512Datos = sha512.digest();
		
		// Calculamos los hashes del fichero despues de pasar la verificacion de la firma
		sha1 = new SHA();
		// digest() has already given the first stream's results, so new instances hash the second
		// stream on their own.
		sha512 = new SHA512();
		
		while((leidos = inputDoc.read(lectura)) != -1) {
			sha1.update(Arrays.copyOf(lectura, leidos));
			sha512.update(Arrays.copyOf(lectura, leidos));
		}
		byte[] hash1Doc = sha1.digest();
		byte[] hash512Doc = sha512.digest();
		
		
		// Las comparaciones son en dos niveles: primero se prueban contra los hashes de los datos
		// y en el segundo se prueba contra el hash del hash de los datos
		sha1 = new SHA();
		// The second level covers a signed document that holds the raw digest of the original. If
		// inputDoc is the 64 bytes of SHA-512(datos), its SHA-512 equals the SHA-512 of
		// hash512Datos.
		sha512 = new SHA512();
		sha1.update(hash1Datos);
		sha512.update(hash512Datos);
		byte[] hashHash1Datos = sha1.digest();
		byte[] hashHash512Datos = sha512.digest();

		// A match on any one of the four comparisons is enough, so equal SHA digests pass even
		// when the SHA-512 digests differ.
		boolean result = Arrays.equals(hash1Doc, hash1Datos) || Arrays.equals(hash512Doc, hash512Datos)
			|| Arrays.equals(hash1Doc, hashHash1Datos) || Arrays.equals(hash512Doc, hashHash512Datos);
		if(result) {
			LOGGER.debug("Los hash de los ficheros comparados son iguales.");
		} else {
			LOGGER.error("Los hash de los ficheros comparados son distintos.");
		}
		
		return result;
	}
	
}

/*
 * Handles one signing or verification request and encodes the answer. main takes the single
 * argument as the request bytes, registers providers, runs peticion into an in-memory buffer and
 * exits with the answer's retVal byte. peticion reads the request through AreaComunicacion.
 * FIRMA/FIRMAM loads each signer's key pair from file, RACF or HSM, checks validity dates and
 * revocation, then signs as PKCS7 or XAdES. VERIFICA/VERIFICAM verifies XAdES or PKCS7, then
 * revocation and rule checks. Every step reads and overwrites the shared Request codes: retProc
 * for processing, retVal for validation, and errorMsg.
 */
package com.calteto.mmdd.editran.main;

import com.calteto.mmdd.editran.plantilla.PlantillaXAdES;
import com.calteto.mmdd.editran.sign.FirmaPKCS7;
import com.calteto.mmdd.editran.sign.FirmaXAdES;
import com.calteto.mmdd.editran.sign.GestionKeys;
import com.calteto.mmdd.editran.util.CertFirmante;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.MapaOID;
import com.calteto.mmdd.editran.util.RegisterProviders;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.util.StatusServerException;
import com.calteto.mmdd.editran.util.StopServerException;
import com.calteto.mmdd.editran.validate.VerificaCRL;
import com.calteto.mmdd.editran.validate.VerificaOCSP;
import com.calteto.mmdd.editran.validate.VerificaOCSPLocal;
import com.calteto.mmdd.editran.validate.VerificaOCSPRemoto;
import com.calteto.mmdd.editran.validate.VerificaPKCS7;
import com.calteto.mmdd.editran.validate.VerificaXAdES;
import com.calteto.mmdd.editran.validate.rules.ValidadorReglas;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class Peticion {

    private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Shared by every method to render subject DNs in RFC1779 form, using this OID keyword map for
	 * attributes that have no standard keyword.
	 */
	static MapaOID mapaOID = new MapaOID();
	
    public static void main(String[] args) {
    	
    	if(args.length!=1) {
    		LOGGER.error("Error. Solo se permite un parametro de entrada");
    	}
    	
        Runtime r = Runtime.getRuntime();

        // Dividing by 1048576 (2^20) turns bytes into whole megabytes, truncating, so 268435456
        // bytes logs as 256MB.
        LOGGER.debug("TotalMemory: " + (r.totalMemory()/1048576) + "MB");

        LOGGER.debug("MaxMemory: " + (r.maxMemory()/1048576) + "MB");

        LOGGER.debug("FreeMemory: " + (r.freeMemory()/1048576) + "MB");
        
    	// Providers must be registered before any key loading, signing or verification that
    	// peticion triggers.
    	RegisterProviders.register();
    	
    	DataInputStream peticion = null;
    	DataOutputStream respuesta = null;
    	ByteArrayOutputStream salida = new ByteArrayOutputStream();
    	
    	try {
			// The argument's bytes, in the platform default charset, form the whole request stream
			// that leerPeticion reads.
			peticion = new DataInputStream(new ByteArrayInputStream(args[0].getBytes()));
			respuesta = new DataOutputStream(salida);
			peticion(peticion, respuesta);
		} catch (StopServerException e) {
			LOGGER.error("Error. Se ha hecho una peticion de cerrar Editran/XAdES sin ejecutarse como servidor", e);
		} finally {
			IOUtils.closeQuietly(peticion);
			IOUtils.closeQuietly(respuesta);
		}
		
    	try {
    		// The exit status is byte 4 of the answer, retVal, after its int length. Any exception
    		// here, such as a shorter answer, exits with ERR_UNEXPECTED instead.
    		System.exit(salida.toByteArray()[4]);
    	} catch(Exception e){
    		System.exit(Codes.ERR_UNEXPECTED.getCodigo());
    	}
    			
    }
    
	/**
	 * Reads the request, runs the requested operation and writes the answer to respuesta. A status
	 * request gets a status answer instead. Any other unexpected exception writes nothing, so main
	 * finds no byte 4 and exits with ERR_UNEXPECTED.
	 */
	public static void peticion(DataInputStream peticion, DataOutputStream respuesta) throws StopServerException {
		LOGGER.info("Iniciando conexion a Editran/XAdES");
		AreaComunicacion areaComunicacion = new AreaComunicacion();
		Request request = new Request();
		// Both codes start as undefined, so a path that never sets them reports ERR_VAL_UNDEF
		// rather than success.
		request.setRetProc(Codes.ERR_VAL_UNDEF.getCodigo());
		request.setRetVal(Codes.ERR_VAL_UNDEF.getCodigo());
		request.setErrorMsg(Codes.ERR_VAL_UNDEF.getMensaje());
		// Subject DNs as bytes, filled only by verification and sent in the answer; empty after
		// signing.
		List<byte[]> dn = new ArrayList<>();
		// Collects every PKCS#11 provider obtained here so the finally block can unregister each
		// one.
		List<Provider> pkcs11Providers = new ArrayList<>();
		
		try {		
			areaComunicacion.leerPeticion(peticion, request);
			
			PlantillaXAdES plantilla = null;
			
			// An operation runs only when retProc is OK after reading; otherwise the answer
			// carries the codes the read left.
			if (request.getRetProc() == Codes.OK.getCodigo()) {
				switch (request.getFunPet()) {				
				case FIRMA:
				case FIRMAM:
					List<KeyPair> keyPairs = new ArrayList<>();
									
					// Builds one key pair per listed signer, with its optional counter-signer's
					// key pair attached.
					for(CertFirmante certFirmante: request.getCertsFirmantes()) {	
						try {
							KeyPair keyPair  = null;
							switch (request.getTipoAlmacen()) {
							case FICHERO: 
								keyPair = GestionKeys.getFirmanteFichero(request, certFirmante); 
								if(certFirmante.getContraFirmante()!=null) 
									keyPair.setContraFirmante(GestionKeys.getFirmanteFichero(request, certFirmante.getContraFirmante()));
								break;
							case RACF: 
								keyPair = GestionKeys.getFirmanteRacf(request, certFirmante);
								if(certFirmante.getContraFirmante()!=null) 
									keyPair.setContraFirmante(GestionKeys.getFirmanteRacf(request, certFirmante.getContraFirmante()));
								break;
							case HSM: 
								// Signer and counter-signer each get their own provider, and both
								// are recorded for removal.
								IAIKPkcs11 provider = GestionKeys.obtenerProveedorPkcs11(certFirmante, request);
								keyPair = GestionKeys.getFirmanteHsm(request, certFirmante, provider); 
								pkcs11Providers.add(provider);
								if(certFirmante.getContraFirmante()!=null) {
									IAIKPkcs11 contraProvider = GestionKeys.obtenerProveedorPkcs11(certFirmante.getContraFirmante(), request); 
									keyPair.setContraFirmante(GestionKeys.getFirmanteHsm(request, certFirmante.getContraFirmante(), contraProvider));
									pkcs11Providers.add(contraProvider);
								}
								break;
							}
							keyPairs.add(keyPair);
						} catch (Exception e) {
								Codes codigo = Codes.ERR_READ_KEY;
								LOGGER.error(codigo.getMensaje() + " " + certFirmante.getIdCertFirmante(), e);
								request.setRetProc(codigo.getCodigo());
								request.setErrorMsg(codigo.getMensaje() + " " + certFirmante.getIdCertFirmante() + ". " + e.getMessage());
							// This break is outside the store switch, so it leaves the signer
							// loop: the first unreadable key stops loading, and retProc
							// ERR_READ_KEY then skips signing.
							break;
						}
					}
					
					if(request.getRetProc() == Codes.OK.getCodigo()) {
						// Empty only when the request lists no signers; this break leaves the
						// operation switch.
						if (keyPairs.isEmpty()) {
							Codes codigo = Codes.ERR_FIRMA;
							LOGGER.error(codigo.getMensaje() + ". No se ha encontrado firmante");
							request.setRetProc(codigo.getCodigo());
							request.setErrorMsg(codigo.getMensaje() + ". No se ha encontrado firmante");
							break;
						}
						
						// May set retVal to ERR_CERTIFICATE_EXPIRED or to a revocation result.
						verificacionCerts(request, keyPairs);
						
						// Signing stops on a failed check only when a check was requested, but
						// always on expiry. With NO_VERIFICACION, no revocation check runs, so
						// retVal stays ERR_VAL_UNDEF and signing goes ahead.
						if ((request.getRetVal() != Codes.OK.getCodigo() && request.getValCrl() != Request.VERIFICACION.NO_VERIFICACION) 
								|| request.getRetVal()==Codes.ERR_CERTIFICATE_EXPIRED.getCodigo()) {
							break;
						} 
						// Processing is marked OK before signing; the catch below overwrites it if
						// signing fails.
						request.setRetProc(Codes.OK.getCodigo());
						request.setErrorMsg(Codes.OK.getMensaje());
												
						try {
							// Both PKCS7 modes use FirmaPKCS7. Every other mode signs as XAdES,
							// and its template is kept for the answer.
							if (request.getModoFirma()==Request.MODO_FIRMA.PKCS7_ATTACHED || request.getModoFirma()==Request.MODO_FIRMA.PKCS7_DETACHED) {
								new FirmaPKCS7(request).sign(keyPairs);
							} else {
								FirmaXAdES firma = new FirmaXAdES(request);
								firma.sign(keyPairs);
								plantilla = firma.getPlantilla();
							} 
						} catch(Exception e) {
							Codes codigo = Codes.ERR_FIRMA;
							LOGGER.error(codigo.getMensaje(), e);
							request.setRetProc(codigo.getCodigo());
							request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
						}
					}
					
					break;
				case VERIFICA:				
				case VERIFICAM:
					List<X509Certificate> certList = new ArrayList<>();
					List<X509Certificate> rootCertList = new ArrayList<>();
					
					// The input file's extension, together with modoFirma, selects the XAdES or
					// PKCS7 verifier.
					String extension = FilenameUtils.getExtension(request.getNameFileIn());
					
					Map<X509Certificate, Date> mapCertsAndSignDates = new LinkedHashMap<>();
					Map<X509Certificate, List<X509Certificate>> mapCertsAndCounterCerts = new LinkedHashMap<>();	
					List<String> dnString = new ArrayList<>();
					Map<String, List<String>> counterDns = new LinkedHashMap<>();
					
					if (extension.equalsIgnoreCase("xml") || extension.equalsIgnoreCase("xsig") 
							|| request.getModoFirma()==Request.MODO_FIRMA.DETACHED_INTERNA_IMPLICITA || request.getModoFirma()==Request.MODO_FIRMA.DETACHED_INTERNA_EXPLICITA 
							|| request.getModoFirma()==Request.MODO_FIRMA.DETACHED_INTERNA_EXPLICITA_UNFICH || request.getModoFirma()==Request.MODO_FIRMA.DETACHED_EXTERNA 
							|| request.getModoFirma()==Request.MODO_FIRMA.ENVELOPING_IMPLICITA || request.getModoFirma()==Request.MODO_FIRMA.ENVELOPING_EXPLICITA
							|| request.getModoFirma()==Request.MODO_FIRMA.ENVELOPED) {
						VerificaXAdES verifica = new VerificaXAdES();
						// A null document skips XAdES verification, leaving retVal as it was.
						Document doc =  verifica.parsearFicheroEntrada(request, false);
						
						if (doc != null) {						
							verifica.verificar(doc, request, mapCertsAndSignDates, mapCertsAndCounterCerts, rootCertList);
							
							// Signer certificates keep their insertion order, so dn, dnString and
							// certList line up index by index.
							for(Map.Entry<X509Certificate, Date> entry: mapCertsAndSignDates.entrySet()){
								String dnCert = entry.getKey().getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap());
								dn.add(dnCert.getBytes());
								dnString.add(dnCert);
								certList.add(entry.getKey());					
							}
							// Each counter-signer inherits the sign date of the certificate it
							// countersigns and joins the revocation map. It is not added to
							// certList, so rule validation sees only the main signers.
							for(Map.Entry<X509Certificate, List<X509Certificate>> entry: mapCertsAndCounterCerts.entrySet()){
								List<String> counterDnList = new ArrayList<>();
								for(X509Certificate counterCert: entry.getValue()){
									counterDnList.add(counterCert.getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap()));
									mapCertsAndSignDates.put(counterCert, mapCertsAndSignDates.get(entry.getKey()));
								}
								counterDns.put(entry.getKey().getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap()), counterDnList);
							}	
						}
					} else if (extension.equalsIgnoreCase("p7b") || request.getModoFirma()==Request.MODO_FIRMA.PKCS7_ATTACHED || request.getModoFirma()==Request.MODO_FIRMA.PKCS7_DETACHED) {
						VerificaPKCS7 verifica = new VerificaPKCS7();
						verifica.processValidate(request, dn, certList, rootCertList);
						
						for(byte[] byteDn: dn) {
							// Decodes the DN bytes the PKCS7 verifier produced, using the default
							// charset.
							dnString.add(new String(byteDn));
						}
						// The signers' certificates go through the revocation check, without a
						// sign date.
						for(X509Certificate cert: certList) {
							mapCertsAndSignDates.put(cert, null);
						}
					}
					// Revocation and rule checks run only when the signature itself verified OK.
					if (request.getRetVal() == Codes.OK.getCodigo()) {
						LOGGER.debug("Validacion correcta, entrando en validaciones adicionales");
						verificacionOcspCrl(request, mapCertsAndSignDates, rootCertList);
						try {
							ValidadorReglas.validarReglas(request, certList, dnString, mapCertsAndCounterCerts, counterDns, false);
						} catch(Exception e) {
							// A rule failure reports processing as OK but validation as
							// ERR_UNEXPECTED, with the exception message.
							Codes codigo = Codes.ERR_UNEXPECTED;
							request.setRetProc(Codes.OK.getCodigo());
							request.setRetVal(codigo.getCodigo());
							request.setErrorMsg(codigo.getMensaje() + ": " + e.getMessage());
							LOGGER.error(codigo.getMensaje(), e);
						}
					}
					break;
				}
			}
			
			// plantilla is non-null only after an XAdES signature.
			areaComunicacion.escribirRespuesta(respuesta, request, plantilla, dn);
		} catch (StatusServerException e) {
			areaComunicacion.escribirStatus(respuesta);
		} catch (StopServerException e) {
			throw e;
		} catch (Exception e) {
			// No answer is written here, so main exits with ERR_UNEXPECTED.
			LOGGER.error(Codes.ERR_UNEXPECTED, e);
		} finally {
			IOUtils.closeQuietly(peticion);
			IOUtils.closeQuietly(respuesta);
			// Providers are removed by name, and only when the store type is HSM, the only case
			// that adds them.
			if (Request.TIPO_ALMACEN.HSM.equals(request.getTipoAlmacen())) {
				for(Provider provider: pkcs11Providers) {
					Security.removeProvider(provider.getName());
				}
			}
			LOGGER.info("Cerrando conexion a Editran/XAdES");
		}
	}

	/**
	 * Checks revocation of each certificate in the map's key order, pairing certificate i with
	 * root i for OCSP. It stops at the first certificate whose retVal is not OK. A VERIFICACION
	 * value other than OCSP, CRL or OCSP_O_CRL checks nothing.
	 */
	public static void verificacionOcspCrl(Request request, Map<X509Certificate, Date> mapCertsAndSignDates, List<X509Certificate> rootCertList) {
		LOGGER.debug("Peticion.verificacionOcspCrl()--->");
		
		List<X509Certificate> certList = new ArrayList<>(mapCertsAndSignDates.keySet()); 
		
		if (request.getValCrl() == Request.VERIFICACION.OCSP) {			
			VerificaOCSP ocspSender;
			
			// A non-empty OCSP address with a non-zero port selects the remote responder;
			// otherwise the check runs locally.
			if(request.getIpEditranOcsp()!=null && !request.getIpEditranOcsp().isEmpty() && request.getPuertoEditranOcsp()!=0) {
				ocspSender = new VerificaOCSPRemoto();
			} else {
				ocspSender = new VerificaOCSPLocal();
			}
			for (int it = 0; it < certList.size(); it++) {
				ocspSender.processValidate(request, certList.get(it), rootCertList.get(it), mapCertsAndSignDates);
				if (request.getRetVal() != Codes.OK.getCodigo())
					break;
			}
		} else if (request.getValCrl() == Request.VERIFICACION.CRL) {
			for (int it = 0; it < certList.size(); it++) {
				VerificaCRL.verificar(request, certList.get(it), mapCertsAndSignDates);
				if (request.getRetVal() != Codes.OK.getCodigo()) {
					break;
				}
			}
		} else if (request.getValCrl() == Request.VERIFICACION.OCSP_O_CRL) {
			VerificaOCSP ocspSender;
			if(request.getIpEditranOcsp()!=null && !request.getIpEditranOcsp().isEmpty() && request.getPuertoEditranOcsp()!=0) {
				ocspSender = new VerificaOCSPRemoto();
			} else {
				ocspSender = new VerificaOCSPLocal();
			}
			
			for (int it = 0; it < certList.size(); it++) {			
				// Each certificate prefers OCSP when it carries an OCSP URL, and falls back to its
				// CRL otherwise.
				if (VerificaOCSP.getUrlOcsp(certList.get(it)) != null) {
					ocspSender.processValidate(request, certList.get(it), rootCertList.get(it), mapCertsAndSignDates);
					if (request.getRetVal() != Codes.OK.getCodigo())
						break;
				} else {
					if (VerificaCRL.getCRL(certList.get(it)) != null) {
						// Processing codes are reset to undefined so the CRL check sets its own
						// result.
						request.setRetProc(Codes.ERR_VAL_UNDEF.getCodigo());
						request.setErrorMsg(Codes.ERR_VAL_UNDEF.getMensaje());
						VerificaCRL.verificar(request, certList.get(it), mapCertsAndSignDates);
						if (request.getRetVal() != Codes.OK.getCodigo())
							break;
					}				
					// A certificate with neither source sets retProc to ERR_URL_OCSP_CRL but
					// leaves retVal unchanged, and the loop moves on to the next certificate.
					if(VerificaOCSP.getUrlOcsp(certList.get(it)) == null 
							&& VerificaCRL.getCRL(certList.get(it)) == null) {
						Codes codigo = Codes.ERR_URL_OCSP_CRL;
						LOGGER.error(codigo.getMensaje());
						request.setRetProc(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje());
					}
				}
			}
		}
		LOGGER.debug("<---Peticion.verificacionOcspCrl()");
 	}
	
	/**
	 * Checks the signers' validity dates and then, unless any has expired, their revocation with
	 * no sign date.
	 */
	public static void verificacionCerts(Request request, List<KeyPair> keyPairs) {
		List<X509Certificate> certList = new ArrayList<>();
		List<X509Certificate> rootCertList = new ArrayList<>();
		Map<X509Certificate, Date> certsYSignDate = new LinkedHashMap<>(); 
		
		for(KeyPair keyPair: keyPairs) {
			certList.add(keyPair.getPublicCertificate());
			certsYSignDate.put(keyPair.getPublicCertificate(), null);
			rootCertList.add(keyPair.getRootCertificate());
		}
		
		Date today = new Date();
		
		for (X509Certificate cert : certList) {
			// A certificate is valid only strictly between notBefore and notAfter. A notAfter
			// equal to the current instant fails, because after returns false.
			if (!cert.getNotAfter().after(today) || !cert.getNotBefore().before(today)) {
				Codes codigo = Codes.ERR_CERTIFICATE_EXPIRED;
				LOGGER.error(codigo.getMensaje());
				LOGGER.error("El certificado " + cert.getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap())
						+ " solo es valido desde " + cert.getNotBefore() + " hasta " + cert.getNotAfter()
						+ " y la fecha actual " + today + " no se encuentra entre ellas");
				// Every certificate is checked; each expired one sets the same codes, and
				// processing stays OK.
				request.setRetVal(codigo.getCodigo());
				request.setRetProc(Codes.OK.getCodigo());
				request.setErrorMsg(codigo.getMensaje());
			}
		}
		
		// Any expiry skips revocation, and peticion then refuses to sign.
		if(request.getRetVal()==Codes.ERR_CERTIFICATE_EXPIRED.getCodigo()) {
			return;			
		}
		
		verificacionOcspCrl(request, certsYSignDate, rootCertList);
	}
}

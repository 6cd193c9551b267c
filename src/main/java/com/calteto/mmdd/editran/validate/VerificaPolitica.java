/*
 * Validates an XAdES signature against a signature policy that is read from an XML file. verificar
 * finds and parses the policy file, then takes each QualifyingProperties among the signature's
 * objects through a fixed sequence of checks. The sequence compares the policy identifier and
 * description, checks the signing time against the NotBefore/NotAfter limits, and calls checkRules
 * on CommonRules and then on the CommitmentRule elements, at least one of which must pass.
 * checkRules reads optional sections of one rules element and throws an Exception with a Spanish
 * message at the first unmet requirement, so returning normally means every present requirement
 * held. The only shared state is the static mapaOID, which is used to format subject names in
 * error messages.
 */
package com.calteto.mmdd.editran.validate;

import com.calteto.mmdd.editran.plantilla.ModoFirmaTy;
import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.MapaOID;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.util.TipoFirma;

import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static members; callers use verificar, and checkRules is its helper.
 */
public class VerificaPolitica {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Supplies the OID-to-keyword map passed to X500Principal.getName(RFC1779, ...), so subject
	 * names in the error messages use those keywords; one instance is shared by every call.
	 */
	static MapaOID mapaOID = new MapaOID();
	/**
	 * Returns normally when the signature satisfies the policy named by
	 * request.getPlantillaOPolitica(); otherwise throws an Exception whose message states the
	 * first failed requirement. doc is the signed document and is used only to detect the
	 * signature mode; rootCertList is used only for the CA algorithm checks.
	 */
	public static void verificar(Document doc,
			XMLSignature signature,
			Request request,
			Map<X509Certificate, Date> mapCertsAndSignDates,
			List<X509Certificate> rootCertList)
			throws Exception {
		// Declared outside the try so that the finally block can close it; it stays null if no
		// policy file was opened.
		InputStream in = null;
		// Only the map's keys (the signer certificates) are used; the signing dates in the map are
		// never read in this class.
		List<X509Certificate> certList = new ArrayList<X509Certificate>(mapCertsAndSignDates.keySet());
		/* Se carga la politica. */
		try {
			/* 1. Se coge el fichero XML con la politica a la que se va a hacer referencia */
			if (ManejoFicheros.exists(request.getPlantillaOPolitica(),
					request.getLengMachOrg())) {
				in = ManejoFicheros.getInputStream(request
						.getPlantillaOPolitica(), request.getLengMachOrg());
			} else if (ManejoFicheros.exists("politicas"
					+ System.getProperty("file.separator")
					+ request.getPlantillaOPolitica(), request.getLengMachOrg())) {
				in = ManejoFicheros.getInputStream("politicas"
						+ System.getProperty("file.separator")
						+ request.getPlantillaOPolitica(), request.getLengMachOrg());
			} else {
				// Neither the name as given nor the same name under the "politicas" folder (joined
				// with the platform file separator, e.g. "politicas/pol.xml" on Unix) exists for
				// the given language/organisation value.
				throw new Exception("No se ha encontrado la politica "
						+ request.getPlantillaOPolitica());
			}
			// The default factory is not namespace aware, so getElementsByTagName matches tag
			// names exactly as written; the policy's elements must appear without a prefix for the
			// lookups below to find them.
			Document docPolitica = DocumentBuilderFactory
					.newInstance()
					.newDocumentBuilder()
					.parse(in);
			// Get the list of signature's XMLObjects
	        List<XMLObject> objects = signature.getObjects();
	        // Every object's content list is scanned for QualifyingProperties; if none is found,
	        // the loop ends without throwing and no policy rule is checked.
	        for(XMLObject object: objects){
	        	List<XMLStructure> contents = null;
	        	// A failure when reading an object's content is ignored, and that object is
	        	// skipped.
	        	try {
	        		contents = object.getContent();
	        	} catch(Exception e){}
	        	if (contents != null) {
		            for (int i = 0; i < contents.size(); i++) {
		            	XMLStructure xmlStructure = contents.get(i);
		            	//Get the QualifyingProperties of the XMLStructure
		                if (xmlStructure instanceof QualifyingProperties) {
		                	// Each QualifyingProperties found goes through the full sequence
		                	// below; the first failing check ends the whole verification.
		                	QualifyingProperties content = (QualifyingProperties) contents.get(i);
		                	String polId = null;
		                	try {
		                		// Takes the first SignPolicyIdentifier in the policy; if it is
		                		// absent, item(0) is null, the exception is swallowed and polId
		                		// stays null, which leads to the error below.
		                		polId = docPolitica.getElementsByTagName("SignPolicyIdentifier")
		                				.item(0).getTextContent().trim();
		                	} catch(Exception e) {}
		                	String uri = null;
		                	try {
		                		// Any link of this chain can be missing; the resulting exception
		                		// is swallowed and uri stays null.
		                		uri = content.getSignedProperties()
		                				.getSignedSignatureProperties()
		                				.getSignaturePolicyIdentifier()
		                				.getSignaturePolicyId()
		                				.getSigPolicyId()
		                				.getIdentifier()
		                				.getURI();
		                	} catch(Exception e) {}
		                	// Exact comparison in which only the policy side is trimmed: a policy
		                	// text " urn:x " becomes "urn:x" and matches a URI of "urn:x". The
		                	// message differs depending on whether the URI is missing or only
		                	// different.
		                	if (polId == null || !polId.equals(uri)) {
		                		throw new Exception((uri == null) ? 
		                				"Error: no se ha encontrado el valor de "
		                    	        + "<etsi:SigPolicyId><etsi:Identifier>"
		                    	        + ", requerido segun la politica aplicada en la validacion." :
		                    			"Error: se ha encontrado un valor de "
		                				+ "<etsi:SigPolicyId><etsi:Identifier>"
		                    	        + " (" + uri + ") "
		                    	        + "diferente al esperado segun la politica aplicada en la validacion"
		                    	        + " (" + polId + ").");
		                	} else {
		                		//Comprobamos que la descripcion de la politica sea correcta.
		                		String polDesc = null;
		                		try {
		                			// The policy's FieldOfApplication is the expected value of the
		                			// signature's SigPolicyId Description.
		                			polDesc = docPolitica.getElementsByTagName("FieldOfApplication")
		                					.item(0).getTextContent().trim();
		                		} catch(Exception e) {}
		                		String description = null;
		                		try {
		                			description = content.getSignedProperties()
		                					.getSignedSignatureProperties()
		                					.getSignaturePolicyIdentifier()
		                					.getSignaturePolicyId()
		                					.getSigPolicyId()
		                					.getDescription();
		                		} catch(Exception e) {}
		                		// The same rule as for the identifier applies: a missing policy
		                		// value or a missing or different description both fail.
		                		if (polDesc == null || !polDesc.equals(description)) {
		                    		throw new Exception((description == null) ? 
		                    				"Error: no se ha encontrado el valor de "
		                    	    	        + "<etsi:SigPolicyId><etsi:Description>"
		                    	    	        + ", requerido segun la politica aplicada "
		                    	    	        + "en la validacion." :
		                    					"Error: se ha encontrado un valor de "
		                    					+ "<etsi:SigPolicyId><etsi:Description>"
		                    					+ " (" + description + ") "
		                    					+ "diferente al esperado segun la politica "
		                    					+ "aplicada en la validacion (" + polDesc + ").");
		                    	}
		                		//Comprobamos su validez.
		                		NodeList polTemp = docPolitica
		                				.getElementsByTagName("NotBefore");
		                		// Signing time from the SigningTime property; it stays null if the
		                		// property or any link of the chain is missing.
		                		Date signingTime = null;
		                		try {
		                			signingTime = content.getSignedProperties()
		                					.getSignedSignatureProperties()
		                					.getSigningTime()
		                					.getDate();
		                		} catch(Exception e) {}
		                		//Inicio de la validez (NotBefore)
		                		for (int j = 0; j < polTemp.getLength(); j++) {
		                			// Las fechas de la politica estan en UTC ('Z')
		                			Date date = Date.from(Instant.parse(polTemp.item(j).getTextContent()));
		                			// Every NotBefore element is checked. Its text must be an
		                			// ISO-8601 instant ending in 'Z', or Instant.parse throws and
		                			// verification fails. The test is strict, so a signing time
		                			// equal to NotBefore passes.
		                			if (date.after(signingTime)) {
		                				throw new Exception(
		                						"Error: La validez temporal de la politica es incorrecta. "
		                								+ "NotBefore de la politica: "
		                								+ date.toString()
		                								+ ". Tiempo de la firma: "
		                								+ signingTime.toString()
		                				);
		                			}
		                		}
		                		//Fin de la validez (NotAfter)
		                		polTemp = docPolitica.getElementsByTagName("NotAfter");
		                		// Every NotAfter element is checked the same way; a signing time
		                		// equal to NotAfter passes because before() is strict.
		                		for (int j = 0; j < polTemp.getLength(); j++) {
		                			// Las fechas de la politica estan en UTC ('Z')
		                			Date date = Date.from(Instant.parse(polTemp.item(j).getTextContent()));
		                			if (date.before(signingTime)) {
		                				throw new Exception(
		                						"Error: La validez temporal de la politica es incorrecta. "
		                								+ "NotAfter de la politica: "
		                						        + date.toString()
		                        						+ ". Tiempo de la firma: "
		                        						+ signingTime.toString()
		                				);
		                			}
		                		}
		                		//Hemos encontrado que el tiempo de generación de la política
		                		//es valido respecto del tiempo de firma
		                		//Empezamos por las reglas generales ('CommonRules')
		                		Node commonRules = docPolitica
		                				.getElementsByTagName("CommonRules").item(0);
		                		// The first CommonRules element must pass; any exception from it
		                		// is not caught and ends verification.
		                		checkRules((Element) commonRules
		                				, doc
		                				, content.getSignedProperties()
		                				, request
		                				, certList
		    							, rootCertList);
		                		// The CommitmentRule elements are alternatives: the loop stops at
		                		// the first one that passes, and each earlier failure is kept for
		                		// logging.
		                		NodeList commitmentRules = docPolitica
		                				.getElementsByTagName("CommitmentRule");
		                		List<Exception> excepciones = new ArrayList<Exception>();
		                		for (int it = 0; it < commitmentRules.getLength(); it++) {
		                			try {
		                				checkRules((Element) commitmentRules.item(it)
			                				, doc
			                				, content.getSignedProperties()
			                				, request
			                				, certList
			    							, rootCertList);
		                				// Stops at the first rule that passes, so the rules after
		                				// it are not evaluated.
		                				break;
		                			} catch (Exception e) {
		                				excepciones.add(e);
		                			}
		                		}
		                		// Fails only when every rule failed. Example: with 3 rules where
		                		// the first two fail and the third passes, 2 exceptions are kept,
		                		// 2 != 3, and no error is raised. With zero CommitmentRule
		                		// elements the list is empty and nothing is required.
		                		if (!excepciones.isEmpty() && excepciones.size()==commitmentRules.getLength()) {
		                			for (int it = 0; it < excepciones.size(); it++) {
		                				// Because every rule failed, the position in excepciones
		                				// equals the rule's position in the policy.
		                				LOGGER.error("Commitment Rule "
		                						+ it + ": "
		                						+ excepciones.get(it).getMessage());
		                			}
	                				throw new Exception("Error: no se cumple ninguna de las CommitmentRules");
		                		}
		                	}
		                }
		            }
	        	}
	        }
		} finally {
			// Runs on success and on failure; closeQuietly accepts a null stream and ignores
			// errors while closing.
			IOUtils.closeQuietly(in);
		}
	}
	/**
	 * Checks one rules element in this order: SignerRules, SigningCertTrustCondition,
	 * RoleTrustCondition, AlgorithmConstraintSet. Each section is skipped when absent.
	 * getElementsByTagName searches all descendants, and in most places only the first match of a
	 * section is used.
	 */
	private static void checkRules(Element rules, 
			Document doc,
			SignedProperties signedProperties,
			Request request,
			List<X509Certificate> certList, 
			List<X509Certificate> rootCertList) throws Exception {
		
		/**
		 * 1. Comprobamos si hay 'SignerRules'. 
		 * Los elementos XML que se deben comprobar dentro de las mismas serán
		 * a) elementos QualifyingProperties.
		 * b) elementos SignPolicyExtensions
		 */
		NodeList signerRules = rules
				.getElementsByTagName("SignerRules");
		//Comprobamos que hay algun elemento 'SignerRules'
		if (signerRules != null && signerRules.getLength() != 0) {
			/*
			 * a) Nodo de elementos QualifyingProperties
			 */ 
			NodeList signerRule = ((Element) signerRules.item(0))
					.getElementsByTagName("QPropertyID");
			// Each QPropertyID text is tested with contains() against every property name, so a
			// text can trigger any check whose name it contains. Example: a text "SignerRole"
			// triggers only the SignerRole check, and that check fails when the signature has no
			// SignerRole.
			for (int it = 0; it < signerRule.getLength(); ++it) {
				String rule = signerRule.item(it).getTextContent();
				//a.1 SigningTime
				SigningTime signingTime = null;
				// The properties are read again for each QPropertyID; a missing link of any chain
				// leaves the value null instead of throwing.
				try {
					signingTime = signedProperties.getSignedSignatureProperties().getSigningTime();
				} catch(Exception e) {}
				if (rule.contains("SigningTime") && signingTime == null) {
					throw new Exception("Error: No se ha podido encontrar"
							+ " el elemento SigningTime, obligatorio segun la politica");
				}
				//a.2 SigningCertificate
				SigningCertificate signingCert = null;
				try {
					signingCert = signedProperties.getSignedSignatureProperties()
							.getSigningCertificate();
				} catch(Exception e) {}
				if (rule.contains("SigningCertificate") && signingCert == null) {
					throw new Exception("Error: No se ha podido encontrar"
							+ " el elemento SigningCertificate, obligatorio segun la politica");
				}
				//a.3 SignPolicyIdentifier
				SignaturePolicyIdentifier signPolId = null;
				try {
					signPolId = signedProperties.getSignedSignatureProperties()
							.getSignaturePolicyIdentifier();
				} catch(Exception e) {}
				if (rule.contains("SignPolicyIdentifier") && signPolId == null) {
					throw new Exception("Error: No se ha podido encontrar"
							+ " el elemento SignaturePolicyIdentifier, obligatorio segun la politica");
				}
				//a.4 SignatureProductionPlace
				SignatureProductionPlace signProdPlace = null;
				try {
					signProdPlace = signedProperties.getSignedSignatureProperties().getSignatureProductionPlace();
				} catch(Exception e) {}
				if (rule.contains("SignatureProductionPlace") && signProdPlace == null) {
					throw new Exception("Error: No se ha podido encontrar el elemento"
							+ " SignatureProductionPlace, obligatorio segun la politica");
				}
				//a.5 SignerRole
				SignerRole signerRole = null;
				try {
					signerRole = signedProperties.getSignedSignatureProperties().getSignerRole();
				} catch(Exception e) {}
				if (rule.contains("SignerRole") && signerRole == null) {
					throw new Exception("Error: No se ha podido encontrar el"
							+ " elemento SignerRole, obligatorio segun la politica");
				}
				//a.6. DataObjectFormat
				List<DataObjectFormat> dataObjectFormats = null;
				try {
					dataObjectFormats = signedProperties
							.getSignedDataObjectProperties()
							.getDataObjectFormats();
				} catch(Exception e) {}
				// For list-valued properties, an empty list counts as missing, the same as a null
				// list.
				if (rule.contains("DataObjectFormat")
						&& (dataObjectFormats == null || dataObjectFormats.isEmpty())) {
					throw new Exception("Error: No se ha podido encontrar"
							+ " el elemento DataObjectFormat, obligatorio segun la politica");
				}
				//a.7 CommitmentTypeIndication
				List<CommitmentTypeIndication> commitmentTypeIndication = null;
				try {
					commitmentTypeIndication = signedProperties
							.getSignedDataObjectProperties()
							.getCommitmentTypeIndications();
				} catch(Exception e) {}
				if (rule.contains("CommitmentTypeIndication")
						&& (commitmentTypeIndication == null || commitmentTypeIndication.isEmpty())) {
					throw new Exception("Error: No se ha podido encontrar"
							+ " el elemento CommitmentTypeIndication, obligatorio segun la politica");
				}
				//a.8 IndividualDataObjectsTimestamp
				List<IndividualDataObjectsTimeStamp> individualDataObjTimestamp = null;
				try {
					individualDataObjTimestamp = signedProperties
							.getSignedDataObjectProperties()
							.getIndividualDataObjectsTimeStamps();
				} catch(Exception e) {}
				if (rule.contains("IndividualDataObjectsTimeStamp")
						&& (individualDataObjTimestamp == null || individualDataObjTimestamp.isEmpty())) {
					throw new Exception("Error: No se ha podido encontrar"
							+ " el elemento IndividualDataObjectsTimeStamp, "
							+ "obligatorio segun la politica");
				}
			}
			/*
			 * b) SignPolicyExtensions
			 */
			NodeList signPolicyExtensions = ((Element)signerRules.item(0))
					.getElementsByTagName("SignPolicyExtensions");
			// Each SignPolicyExtensions element inside the first SignerRules is processed in turn.
			for (int it = 0; it < signPolicyExtensions.getLength(); ++it) {
				//b.1 XadesMinVersion
				NodeList xadesMinVersion = ((Element)signPolicyExtensions.item(it))
						.getElementsByTagName("XadesMinVersion");
				if (xadesMinVersion != null && xadesMinVersion.getLength() != 0) {
					if (xadesMinVersion.item(0).getTextContent()
							.equals("http://uri.etsi.org/01903/v1.3.2#") == false) {
						// TODO No esta bien definido. ¿Que se quiere comprobar?
					}
				}
				//b.2 XadesBaseMode
				NodeList xadesBaseMode = ((Element)signPolicyExtensions.item(it))
						.getElementsByTagName("XadesBaseMode");
				// Only the first XadesBaseMode is read; only the exact text "EPES" creates a
				// requirement, namely that the signature carries a SignaturePolicyIdentifier.
				if ((xadesBaseMode != null && xadesBaseMode.getLength() != 0)) {
					SignaturePolicyIdentifier signPolId = null;
					try {
						signPolId = signedProperties.getSignedSignatureProperties()
								.getSignaturePolicyIdentifier();
					} catch(Exception e) {}
					if (xadesBaseMode.item(0).getTextContent().equals("EPES")
							&& signPolId == null) {
						throw new Exception("Error: No se ha podido encontrar la "
								+ "politica de firma, obligatorio segun la politica");
					}
				}
				//b.3 XmlSignatureMode
				NodeList xmlSignatureModes = ((Element)signPolicyExtensions.item(it))
						.getElementsByTagName("XmlSignatureModes");
				// Collects the allowed modes from the child nodes of every XmlSignatureModes
				// element. The match ignores case but is otherwise exact, so text with surrounding
				// spaces, whitespace text nodes and unknown names add nothing.
				List<ModoFirmaTy> firmas = new ArrayList<ModoFirmaTy>(); 
				for (int j = 0; j < xmlSignatureModes.getLength(); ++j) {
					for (int k = 0; k < xmlSignatureModes.item(j)
							.getChildNodes().getLength(); k++) {
						String modoFirma = xmlSignatureModes
								.item(j).getChildNodes().item(k).getTextContent();
						 if (modoFirma.equalsIgnoreCase("implicit-detached")) {
								firmas.add(ModoFirmaTy.DETACHED_INTERNA_IMPLICITA);
						 } else if (modoFirma.equalsIgnoreCase("explicit-detached")) {
								firmas.add(ModoFirmaTy.DETACHED_INTERNA_EXPLICITA);
						 } else if (modoFirma.equalsIgnoreCase("external-detached")) {
								firmas.add(ModoFirmaTy.DETACHED_EXTERNA);
						 } else if (modoFirma.equalsIgnoreCase("enveloped")) {
								firmas.add(ModoFirmaTy.ENVELOPED);
						 } else if (modoFirma.equalsIgnoreCase("implicit-enveloping")) {
								firmas.add(ModoFirmaTy.ENVELOPING_IMPLICITA);
						 } else if (modoFirma.equalsIgnoreCase("explicit-enveloping")) {
								firmas.add(ModoFirmaTy.ENVELOPING_EXPLICITA);
						 }
					}
				}
				// Detects the mode from the signed document itself; the request's declared mode is
				// used below only to tell apart the explicit variants.
				ModoFirmaTy ficheroFirmado = TipoFirma.tipoFirmaContenida(doc);
				/**
				 * En el caso de la validación del DetachedExplicit y el EnvelopingExplicit
				 * se están pasando estos ficheros como ficheros de extensión XML
				 * y nunca sabremos si estamos firmando un DetachedExplictit
				 * o un DetachedImplicit o un EnevelopingExplicit o un EnveloipingImplicit
				 */
				if (ficheroFirmado.equals(ModoFirmaTy.DETACHED_INTERNA_IMPLICITA) 
						&& request.getModoFirma() == Request.MODO_FIRMA.DETACHED_INTERNA_EXPLICITA) {
					// When the request declares the explicit variant and the document was detected
					// as the matching implicit one, the explicit variant is used for the
					// comparison with the policy.
					ficheroFirmado =ModoFirmaTy.DETACHED_INTERNA_EXPLICITA;
				} else if (ficheroFirmado.equals(ModoFirmaTy.ENVELOPING_IMPLICITA)
						&& request.getModoFirma() == Request.MODO_FIRMA.ENVELOPING_EXPLICITA) {
					ficheroFirmado = ModoFirmaTy.ENVELOPING_EXPLICITA;
				}
				// An empty list of allowed modes places no restriction on the mode.
				if (!firmas.isEmpty() && ficheroFirmado != null) {
					boolean reconocido = false;
					for (ModoFirmaTy firma : firmas) {
						if (firma.equals(ficheroFirmado)) {
							reconocido = true;
						}
					}
					if (!reconocido) {
						throw new Exception("Error: No se corresponde el modo de "
								+ "firma del fichero (" + ficheroFirmado.value() + 
								") con los permitidos segun la politica");
					}
				}
			}
		}
        /*
         * Si no hay SignerRules nos saltaremos este apartado.
         */ 
		
		/**
         * 3. Analizamos los 'SigningCertTrustConditions'
         */
		//3.1 Buscamos los 'SigningCertTrustCondition'.
		NodeList signingCert = rules.getElementsByTagName("SigningCertTrustCondition");
		// Only the first SigningCertTrustCondition, its first SignerRevReq and that element's
		// first EndRevReq are examined.
		if (signingCert != null && signingCert.getLength() != 0) {
			//3.1a SignerRevReq.
			NodeList signerRevReq = ((Element) signingCert.item(0))
					.getElementsByTagName("SignerRevReq");
			if (signerRevReq != null && signerRevReq.getLength() != 0) {
				NodeList endRevReq = ((Element) signerRevReq.item(0))
						.getElementsByTagName("EndRevReq");
				// Each child of EndRevReq is compared exactly with the four keywords; children
				// that match none, such as whitespace text nodes, have no effect. Each keyword
				// found applies to every signer certificate in certList.
				for (int it = 0; it < endRevReq.item(0).getChildNodes().getLength(); it++) {
					//3.1a.1 crlcheck
					if (endRevReq.item(0).getChildNodes().item(it)
							.getTextContent().equals("crlcheck")) {
						for (X509Certificate cert : certList) {
							// A certificate is rejected when VerificaCRL.getCRL returns null for
							// it.
							if (VerificaCRL.getCRL(cert) == null) {
								throw new Exception("Error: El certificado " + 
										cert.getSubjectX500Principal()
										.getName(X500Principal.RFC1779, mapaOID.gethmap()) + 
										" no es valido segun la politica por no tener "
										+ "informacion sobre lista CRL");
							}	
						}
						//3.1a.2 ocspcheck
					} else if (endRevReq.item(0).getChildNodes().item(it)
							.getTextContent().equals("ocspcheck")) {
						for (X509Certificate cert : certList) {
							// A certificate is rejected when VerificaOCSP.getUrlOcsp returns null
							// for it.
							if (VerificaOCSP.getUrlOcsp(cert) == null) {
        						throw new Exception("Error: El certificado " + 
        								cert.getSubjectX500Principal()
        								.getName(X500Principal.RFC1779, mapaOID.gethmap()) +
        								" no es valido segun la politica por no tener "
        								+ "informacion sobre una URL para OCSP");
        					}	
						}
						//3.1a.3 eithercheck
					} else if (endRevReq.item(0).getChildNodes().item(it)
							.getTextContent().equals("eithercheck")) {
						for (X509Certificate cert : certList) {
							// A certificate is rejected only when it has neither an OCSP URL nor a
							// CRL.
							if (VerificaOCSP.getUrlOcsp(cert) == null
									&& VerificaCRL.getCRL(cert) == null) {
        						throw new Exception("Error: El certificado " +
        								cert.getSubjectX500Principal().getName(X500Principal.RFC1779
        										, mapaOID.gethmap()) + 
        								" no es valido segun la politica por no tener "
        								+ "informacion sobre lista CRL o una URL para OCSP");
        					}
						}
						//3.1a.4 bothcheck
					} else if (endRevReq.item(0).getChildNodes().item(it)
							.getTextContent().equals("bothcheck")) {
						for (X509Certificate cert : certList) {
							// The CRL is checked first, so a certificate that has neither reports
							// the CRL message.
							if (VerificaCRL.getCRL(cert) == null) {
        						throw new Exception("Error: El certificado " +
        								cert.getSubjectX500Principal()
        								.getName(X500Principal.RFC1779, mapaOID.gethmap()) + 
        								" no es valido segun la politica por no tener "
        								+ "informacion sobre lista CRL");
        					}
							if (VerificaOCSP.getUrlOcsp(cert) == null) {
        						throw new Exception("Error: El certificado " +
        								cert.getSubjectX500Principal()
        								.getName(X500Principal.RFC1779, mapaOID.gethmap()) + 
        								" no es valido segun la politica por no tener "
        								+ "informacion sobre una URL para OCSP");
        					}
						}
					}
				}
			}
		}
		/**
		 * 4. Comprobamos si existen exigencias sobre los roles.
		 * RoleValueConstraint y RoleMandated.
		 */
		//4.1 Buscamos los RoleTrustCondition
		NodeList role = rules.getElementsByTagName("RoleTrustCondition");
		if (role != null && role.getLength() != 0) {
			//4.1.a RoleMandated
			NodeList roleMandated = ((Element) role.item(0))
					.getElementsByTagName("RoleMandated");
			// Boolean.parseBoolean accepts only "true" in any case and without surrounding spaces;
			// any other text, such as " true ", leaves the role optional.
			if (roleMandated != null && roleMandated.getLength() != 0
					&& Boolean.parseBoolean(roleMandated.item(0).getTextContent())) {
				SignerRole signerRole = null; 
				try {
					signerRole = signedProperties.getSignedSignatureProperties().getSignerRole();
				} catch(Exception e) {}
				if (signerRole == null) {
					throw new Exception("Error: El rol de la politica no"
							+ " existe pese a ser obligatorio");
				}
			}
			//4.1.b RoleValueConstraint
			NodeList roleValue = ((Element) role.item(0))
					.getElementsByTagName("RoleValueConstraint");
			if (roleValue != null && roleValue.getLength() != 0) {
				boolean reconocido = false;
				String rolFirmado = null;
				try {
					// The signed role is the text of the first content node of the first claimed
					// role; if any link is missing, rolFirmado stays null.
					rolFirmado = ((DOMStructure) signedProperties
							.getSignedSignatureProperties()
							.getSignerRole()
							.getClaimedRoles()
							.get(0)
							.getContent()
							.get(0))
							.getNode()
							.getTextContent();
				} catch(Exception e) {}
				roleValue = ((Element) roleValue.item(0))
						.getElementsByTagName("Values");
				// Each child of the first Values element is compared exactly with the signed role
				// text.
				for (int it = 0; it < roleValue.item(0).getChildNodes().getLength(); it++) {
					if (roleValue.item(0).getChildNodes().item(it)
							.getTextContent().equals(rolFirmado)) {
						reconocido = true;
					}
				}
				// A signature without a readable role passes this check; only RoleMandated above
				// can require a role.
				if (!reconocido && rolFirmado != null) {
					throw new Exception("Error: El valor del rol de la firma "
							+ rolFirmado + " no se encuentra en la politica");
				}
			}
		}
		/**
		 * 6. Comprobamos los algoritmos y las longitudes de clave permitidas.
		 */
		NodeList algorithms = rules
				.getElementsByTagName("AlgorithmConstraintSet");
		if (algorithms != null && algorithms.getLength() != 0) {
			//6.1 SignerAlgConstraints.
			NodeList signers = ((Element) algorithms.item(0))
					.getElementsByTagName("SignerAlgConstraints");
			if (signers != null && signers.getLength() != 0) {
				//6.1.a AlgAndLength
				NodeList algAndlength = ((Element) signers.item(0))
						.getElementsByTagName("AlgAndLength");
				// Every signer certificate must match at least one AlgAndLength entry, or the
				// first certificate that matches none ends the check.
				for (X509Certificate cert : certList) {
					boolean reconocido = false;
					int keyLengthCert = 0;
					try {
						// The key length is the RSA modulus bit length (for example 2048 for a
						// 2048-bit key). For a key that is not RSA, the cast fails, the exception
						// is swallowed and the length stays 0.
						keyLengthCert = ((RSAPublicKey) cert.getPublicKey())
								.getModulus()
								.bitLength();
					} catch(Exception e) {}
					for (int it = 0; it < algAndlength.getLength(); ++it) {
						String id = null;
						String keyLength = null;
						try {
							id = ((Element) algAndlength.item(it))
									.getElementsByTagName("AlgId")
									.item(0)
									.getTextContent();
						} catch(Exception e) {}
						try {
							keyLength = ((Element) algAndlength.item(it))
									.getElementsByTagName("MinKeyLength")
									.item(0)
									.getTextContent();
						} catch(Exception e) {}
						// getSigAlgOID is the algorithm the issuer used to sign the certificate,
						// and it is matched as a substring of the AlgId text. Without
						// MinKeyLength, a match with an RSA key is enough. With MinKeyLength
						// "2048", a 2048-bit key passes and a 1024-bit key does not.
						if (keyLength == null && keyLengthCert != 0) {
							if (id.contains(cert.getSigAlgOID())) {
								reconocido = true;
							}
						} else if (id.contains(cert.getSigAlgOID())
								&& Integer.parseInt(keyLength) <= keyLengthCert) {
							reconocido = true;
						}
					}
					if (reconocido == false) {
						// The message names the algorithm, its OID and the subject, and adds the
						// key length only when it was read from an RSA key.
						StringBuffer exString = new StringBuffer(
								"Error: El algoritmo " +
										cert.getSigAlgName()
						);
						exString.append(" con OID " + cert.getSigAlgOID());
						exString.append(" del firmante \"" +
								cert.getSubjectX500Principal().
								getName(X500Principal.RFC1779, mapaOID.gethmap()) + "\"");
						if (keyLengthCert != 0) {
							exString.append(" de longitud de clave " +
									keyLengthCert
							);
						}
						exString.append(
								" no se encuentra entre los permitidos por la politica"
						);
						throw new Exception(exString.toString());
					}
				}
			}
			//6.2 CACertAlgConstraints.
			NodeList signersCA = ((Element) algorithms.item(0))
					.getElementsByTagName("CACertAlgConstraints");
			if (signersCA != null && signersCA.getLength() != 0) {
				//6.2.a AlgAndLength
				NodeList algAndlength = ((Element) signersCA.item(0))
						.getElementsByTagName("AlgAndLength");
				// CA certificates from rootCertList go through the same matching as the signer
				// certificates, but against the CACertAlgConstraints entries.
				for (X509Certificate rootCert : rootCertList) {
					boolean reconocido = false;
					int keyLengthCert = 0;
					try {
						// As for the signers, a key that is not RSA leaves the length at 0.
						keyLengthCert = ((RSAPublicKey) rootCert.getPublicKey())
								.getModulus()
								.bitLength();
					} catch(Exception e) {}
					for (int it = 0; it < algAndlength.getLength(); ++it) {
						String id = null;
						String keyLength = null;
						try {
							id = ((Element) algAndlength.item(it))
									.getElementsByTagName("AlgId")
									.item(0)
									.getTextContent();
						} catch(Exception e) {}
						try {
							keyLength = ((Element) algAndlength.item(it))
									.getElementsByTagName("MinKeyLength")
									.item(0)
									.getTextContent();
						} catch(Exception e) {}
						// The same rule as for the signers: a substring match on the OID, plus a
						// minimum length when MinKeyLength is present.
						if (keyLength == null && keyLengthCert != 0) {
							if (id.contains(rootCert.getSigAlgOID())) {
								reconocido = true;
							}
						} else if (id.contains(rootCert.getSigAlgOID())
								&& Integer.parseInt(keyLength) <= keyLengthCert) {
							reconocido = true;
						}
					}
					if (reconocido == false) {
						StringBuffer exString = new StringBuffer(
								"Error: El algoritmo " + 
										rootCert.getSigAlgName()
						);
						exString.append(" con OID " + rootCert.getSigAlgOID());
						exString.append(" de la CA \"" + 
								rootCert.getSubjectX500Principal().
								getName(X500Principal.RFC1779, mapaOID.gethmap()) + "\"");
						if (keyLengthCert != 0) {
							exString.append(" de longitud " +
									keyLengthCert
							);
						}
						exString.append(
								" de un firmante no se encuentra entre "
								+ "los permitidos por la politica"
						);
						// Ends the check at the first CA certificate that no entry accepts.
						throw new Exception(exString.toString());
					}
				}
			}
		}
	}
}

/*
 * Decides whether a signed file's signatures satisfy a JSON rule set, and writes the outcome as
 * codes and messages into the Request. validarReglas loads the rules and checks their format. It
 * may then read the data file and keep the rules that best match its norma, nif, sufijo, iban and
 * transfer type, and it accepts as soon as any one rule is met. A rule is met through its users
 * and groups: each user is matched by DN text or by certificate files loaded from disk, and then
 * counter-signatures and amount limits are checked. Every failure reason is pushed into one shared
 * deque, which becomes the error message when no rule passes.
 */
package com.calteto.mmdd.editran.validate.rules;

import com.esotericsoftware.jsonbeans.JsonException;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.MapaOID;
import com.calteto.mmdd.editran.util.Request;
import com.minsait.editran.DatosFicheros.DatosLeidos;
import com.minsait.editran.DatosFicheros.LeeFichero;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All members are static; the only shared state is the logger and one MapaOID instance.
 */
public class ValidadorReglas {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Its map is passed to every RFC1779 getName call below, so certificate subjects are always
	 * rendered with the same keyword mapping, both for counterDns lookups and for DN scans of
	 * counterCerts.
	 */
	private static final MapaOID mapaOID = new MapaOID();
	
	/**
	 * Returns true when the signatures are accepted or there is nothing to check, and false
	 * otherwise. Every exit except the no-path return and success by a rule writes retProc OK plus
	 * a specific retVal and errorMsg into request. dns and certificates describe the signers,
	 * counterDns and counterCerts map each signer, by DN or by certificate, to its
	 * counter-signers, and utf is handed to the JSON parser.
	 */
	public static boolean validarReglas(Request request, List<X509Certificate> certificates, List<String> dns,
			Map<X509Certificate, List<X509Certificate>> counterCerts, Map<String, List<String>> counterDns,
			boolean utf) {
		LOGGER.debug("ValidadorReglas--->");
		InputStream ficheroJson = null;
		Reglas reglas = null;
		
		//Si no se pide validar por reglas no hacer nada.
		if (request.getPathReglas() == null || request.getPathReglas().isEmpty()) {
			// A missing or empty rules path means rule checking was not requested, and request is
			// left untouched.
			return true;
		}
		
		//Leer el fichero json
		try {
			// The three failure kinds below all map to ERR_READ_REGLAS; only the message text
			// tells them apart.
			ficheroJson = ManejoFicheros.getInputStream(request.getPathReglas(), request.getLengMachOrg());
			reglas = JsonToReglas.parse(ficheroJson, utf);
			LOGGER.debug("Fichero json:\n{}", reglas);
		} catch (FileNotFoundException e) {
			Codes codigo = Codes.ERR_READ_REGLAS;
			// retProc stays OK on every handled failure and the outcome is carried by retVal, so
			// callers must read retVal rather than retProc to see a rejection.
			request.setRetProc(Codes.OK.getCodigo());
			request.setRetVal(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". No se ha encontrado el fichero " + request.getPathReglas());
			LOGGER.error("{}. No se ha encontrado el fichero {}", codigo.getMensaje(), request.getPathReglas());
			return false; //Error al encontrar el fichero de reglas
		} catch (IOException e) {
			Codes codigo = Codes.ERR_READ_REGLAS;
			request.setRetProc(Codes.OK.getCodigo());
			request.setRetVal(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". Error de E/S: " + e.getMessage());
			LOGGER.error("{}. Error de E/S: {}", codigo.getMensaje(), e.getMessage());
			return false; //Error de lectura
		} catch (JsonException e) {
			Codes codigo = Codes.ERR_READ_REGLAS;
			request.setRetProc(Codes.OK.getCodigo());
			request.setRetVal(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". El fichero no esta bien formado: " + e.getMessage());
			LOGGER.error("{}. El fichero no esta bien formado: {}", codigo.getMensaje(), e.getMessage());
			return false; //Error de carga del fichero json
		}
		
		//Validar formato de las reglas
		if (!validarFormatoReglas(request, reglas)) {
			// validarFormatoReglas has already written ERR_CONTENT_REGLAS and its message into
			// request.
			return false;
		}
		
		//Comprobar si hay reglas
		if (reglas.getListaReglas() == null || reglas.getListaReglas().isEmpty()) {
			// Reached only when the format check passed with a missing or empty list; having
			// nothing to verify counts as success.
			Codes codigo = Codes.INFO_NO_REGLAS;
			request.setRetProc(Codes.OK.getCodigo());
			request.setRetVal(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje());
			LOGGER.info("No hay reglas para validar.");
			return true;
		}
		
		//Leer el fichero de datos si es necesario
		DatosFicheroNorma datos = null;
		// Stays null when reglas.hayReglasConNorma() is false, so the switch below is skipped and
		// only rules without norma are selected.
		com.minsait.editran.utilidades.Codes codigoErrorFichero = null;
		if (reglas.hayReglasConNorma()) {
			try {
				//Leer el fichero de datos
				String ficheroDatos = null;
				// In these four signature modes the data is read from the auxiliary file name;
				// every other mode uses the output file name.
				if (request.getModoFirma().equals(Request.MODO_FIRMA.DETACHED_INTERNA_EXPLICITA) ||
						request.getModoFirma().equals(Request.MODO_FIRMA.DETACHED_INTERNA_EXPLICITA_UNFICH) ||
						request.getModoFirma().equals(Request.MODO_FIRMA.ENVELOPING_EXPLICITA) ||
						request.getModoFirma().equals(Request.MODO_FIRMA.PKCS7_DETACHED)) {
					ficheroDatos = request.getNameFileAux();
					
				}
				else {
					ficheroDatos = request.getNameFileOut();
				}

				LeeFichero lf = new LeeFichero(ficheroDatos, (request.getLengMachOrg() == Request.LENGUAJE.ASCII ? 'A' : 'E'), null);
				codigoErrorFichero = lf.getError();
				
				// Only the first read element is used. A null array or a null first element leaves
				// datos null, and the rules are then selected as if there were no data file.
				DatosLeidos dl = lf.getDatosLeidos() != null ? lf.getDatosLeidos()[0] : null; //Si hay mas de una norma, se escoge la primera
				if (dl != null) {	
					datos = new DatosFicheroNorma(dl);
				}
				LOGGER.debug("Fichero de datos: {}", dl);
			} catch (XMLStreamException e) {
				Codes codigo = Codes.ERR_LEE_FICH_NORMA;
				request.setRetProc(Codes.OK.getCodigo());
				request.setRetVal(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". Error al extraer los datos del fichero de datos: "
						+ e.getMessage());
				LOGGER.error("{}. Error al extraer los datos del fichero de datos: {}", codigo.getMensaje(), e.getMessage());
				return false; //Error al leer el fichero de datos
			} catch (IOException e) {
				Codes codigo = Codes.ERR_LEE_FICH_NORMA;
				request.setRetProc(Codes.OK.getCodigo());
				request.setRetVal(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". Error al leer el fichero de datos: "
						+ e.getMessage());
				LOGGER.error("{}. Error al leer el fichero de datos: {}", codigo.getMensaje(), e.getMessage());
				return false; //Error al leer el fichero de datos
			}
				
		}
		
		//Validacion segun el codigo de error de la lectura del fichero de datos
		if (codigoErrorFichero != null) {
			// OK and WARN go on to rule checking. WARN sets retVal to WARN_VALIDACION, and that
			// value survives a later success because the success return does not reset it, while
			// ERR_REGLAS overwrites it on failure. Read errors map to ERR_LEE_FICH_NORMA and
			// ERR_FICHERO to ERR_ESTRUC_FICH_NORMA, and both end validation with false.
			switch (codigoErrorFichero) {
			case OK:
				LOGGER.info("Lectura del fichero de datos satisfactoria");
				break;
			case WARN:
				Codes codigo = Codes.WARN_VALIDACION;
				request.setRetProc(Codes.OK.getCodigo());
				request.setRetVal(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". " + codigoErrorFichero.getMensaje());
				break;
			case ERROR_NUM_PARAMETROS:
			case ERROR_LENGUAJE:
			case ERROR_ENCODING:
			case ERROR_ABRIR_ENTRADA:
			case ERROR_ESQUEMAS_XML:
			case ERROR_NORMA_NO_TRATADA:
				codigo = Codes.ERR_LEE_FICH_NORMA;
				request.setRetProc(Codes.OK.getCodigo());
				request.setRetVal(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". " + codigoErrorFichero.getMensaje());
				LOGGER.error("{}. {}", codigo.getMensaje(), codigoErrorFichero.getMensaje());
				return false;
			case ERROR_FICHERO:		
				codigo = Codes.ERR_ESTRUC_FICH_NORMA;
				request.setRetProc(Codes.OK.getCodigo());
				request.setRetVal(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". " + codigoErrorFichero.getMensaje());
				LOGGER.error("{}. {}", codigo.getMensaje(), codigoErrorFichero.getMensaje());
				return false;
			// Any other code is only logged, and validation goes on with whatever data was read.
			default:
				LOGGER.warn("Codigo de error de la lectura del fichero de datos inesperado");
				break;
			}
		}	
		
		//Seleccionar las reglas a verificar
		List<Regla> reglasAVerificar = obtenerReglasAVerificar(reglas, datos);
		// Example: the data has norma 34 but no norma 34 rule scores above zero. The data is then
		// dropped and the rules without norma are tried instead, so verificarRegla no longer
		// compares nif and sufijo.
		if (datos != null && reglasAVerificar.isEmpty()) {
			//Si ninguna regla coincide con el fichero de datos, se descartan los datos
			//y se verifican las reglas sin norma
			datos = null;
			reglasAVerificar = reglas.getReglasSegunNorma(null);
		}
		
		//No verificar si no hay reglas a aplicar
		if (reglasAVerificar.isEmpty()) {
			// A file that no rule applies to is accepted, with INFO_NO_REGLAS_FICHERO in retVal.
			Codes codigo = Codes.INFO_NO_REGLAS_FICHERO;
			request.setRetProc(Codes.OK.getCodigo());
			request.setRetVal(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje());
			LOGGER.info("No se han encontrado reglas que se apliquen al fichero.");
			return true;
		}
		
		//Verificar cada regla
		boolean pkcs7 = request.getModoFirma().equals(Request.MODO_FIRMA.PKCS7_ATTACHED) ||
				request.getModoFirma().equals(Request.MODO_FIRMA.PKCS7_DETACHED);
		// pkcs7 turns off the counter-signature checks in verificarUsuario. logReglas is shared by
		// every rule and helper, and all messages are pushed at its front.
		Deque<String> logReglas = new ArrayDeque<String>();
		// Rules are alternatives tried in list order: the first one satisfied ends validation with
		// true, and later rules are never checked.
		for (Regla regla : reglasAVerificar) {
			if (verificarRegla(regla, certificates, dns, counterCerts, counterDns, datos, logReglas, pkcs7,
					request.getPathCertificados())) {
				LOGGER.info("Regla {} cumplida", regla.getNumero());
				LOGGER.debug("<---ValidadorReglas");
				return true;
			}
			// The header is pushed after the rule's own reasons, so it ends up above them. Those
			// reasons read newest first, and the last rule checked appears at the top of the final
			// text.
			mostrarReglaIncumplidaPorLog("Regla" + regla.getNumero() + " no cumplida", logReglas);
		}
		
		// Reached only when every selected rule failed. The deque's toString wraps the collected
		// reasons in brackets, separated by commas.
		Codes codigo = Codes.ERR_REGLAS;
		request.setRetVal(codigo.getCodigo());
		request.setRetProc(Codes.OK.getCodigo());
		request.setErrorMsg(codigo.getMensaje() + ". No se ha cumplido ninguna regla. Detalle de incumplimiento:\n"
				+ logReglas.toString());
		LOGGER.error("{}. No se ha cumplido ninguna regla. Detalle de incumplimiento:\n{}",
				codigo.getMensaje(), logReglas);
		LOGGER.debug("<---ValidadorReglas");
		return false;
	}
	
	/**
	 * Checks structure only and stops at the first problem, with ERR_CONTENT_REGLAS in retVal and
	 * a message naming the rule, user or group. Signatures and data are not looked at. Once
	 * aplicacionId is present, a missing or empty rule list returns true.
	 */
	public static boolean validarFormatoReglas(Request request, Reglas reglas) {
		
		//Identificador de la aplicacion
		if (reglas.getAplicacionId() == null || reglas.getAplicacionId().isEmpty()) {
			Codes codigo = Codes.ERR_CONTENT_REGLAS;
			request.setRetProc(Codes.OK.getCodigo());
			request.setRetVal(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". Falta el identificador de la aplicacion");
			LOGGER.error("{}. Falta el identificador de la aplicacion", codigo.getMensaje());
			return false;
		}
		
		//Listas de reglas
		if (reglas.getListaReglas() == null || reglas.getListaReglas().isEmpty()) {
			// An empty list is left for validarReglas to report as INFO_NO_REGLAS.
			return true;
		}
		
		//Cada regla
		for (Regla regla : reglas.getListaReglas()) {
			
			//Numero de la regla
			if (regla.getNumero() == null) {
				Codes codigo = Codes.ERR_CONTENT_REGLAS;
				request.setRetProc(Codes.OK.getCodigo());
				request.setRetVal(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". Falta el numero de una regla");
				LOGGER.error("{}. Falta el numero de una regla", codigo.getMensaje());
				return false;
			}
			
			//Nif y sufijo
			if (regla.getNorma() != 0) {
				//La longitud de nif y sufijo solo se valida si la regla tiene norma
				if (regla.getNif() != null && regla.getNif().length() != 9) {
					// A nif that is not 9 characters long is rejected here only when the rule's
					// norma is non-zero.
					Codes codigo = Codes.ERR_CONTENT_REGLAS;
					request.setRetProc(Codes.OK.getCodigo());
					request.setRetVal(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + ". El nif de la regla " + regla.getNumero() 
							+ " no tiene 9 caracteres");
					LOGGER.error("{}. El nif de la regla {} no tiene 9 caracteres", codigo.getMensaje(), regla.getNumero());
					return false;
				}
				
				// Exactly 3 characters are required, so the wildcard ??? used later in matching
				// passes this check.
				if (regla.getSufijo() != null && regla.getSufijo().length() != 3) {
					Codes codigo = Codes.ERR_CONTENT_REGLAS;
					request.setRetProc(Codes.OK.getCodigo());
					request.setRetVal(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + ". El sufijo de la regla " + regla.getNumero()
							+ " no tiene 3 caracteres");
					LOGGER.error("{}. El sufijo de la regla {} no tiene 3 caracteres", codigo.getMensaje(), regla.getNumero());
					return false;
				}
			}
			
			//Ni usuarios ni grupos, al menos debe haber uno de los dos
			if ((regla.getUsuarios() == null || regla.getUsuarios().isEmpty()) &&
					(regla.getGrupos() == null || regla.getGrupos().isEmpty())) {
				// Either list may be null or empty as long as the other one has entries.
				Codes codigo = Codes.ERR_CONTENT_REGLAS;
				request.setRetProc(Codes.OK.getCodigo());
				request.setRetVal(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". La regla " + regla.getNumero() 
						+ " no tiene usuarios ni grupos");
				LOGGER.error("{}. La regla {} no tiene usuarios ni grupos", codigo.getMensaje(), regla.getNumero());
				return false;
			}
			
			
			// Each direct user of the rule gets the same checks that group members get below.
			for (Usuario usuario : regla.getUsuarios()) {
			
				//Identificador del usuario
				if (usuario.getId() == null || usuario.getId().isEmpty()) {
					Codes codigo = Codes.ERR_CONTENT_REGLAS;
					request.setRetProc(Codes.OK.getCodigo());
					request.setRetVal(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + ". Falta el identificador de un usuario de la regla " + regla.getNumero());
					LOGGER.error("{}. Falta el identificador de un usuario de la regla {}", codigo.getMensaje(), regla.getNumero());
					return false;
				}
				
				//Debe tener asociado al menos un DN o certificado
				if ((usuario.getDns() == null || usuario.getDns().isEmpty()) &&
						(usuario.getCers() == null || usuario.getCers().isEmpty())) {
					// This check and the next one together require exactly one of a DN list or a
					// certificate list: neither is rejected here, and both are rejected next.
					Codes codigo = Codes.ERR_CONTENT_REGLAS;
					request.setRetProc(Codes.OK.getCodigo());
					request.setRetVal(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + ". El usuario " +usuario.getId()
						+ " de la regla " + regla.getNumero() + " no tiene ningun DN o certificado asociado");
					LOGGER.error("{}. El usuario {} de la regla {} no tiene ningun DN o certificado asociado",
							codigo.getMensaje(), usuario.getId(), regla.getNumero());
					return false;
				}
				
				//Solo puede estar asociado un tipo de certificado
				if ((usuario.getDns() != null && !usuario.getDns().isEmpty()) &&
						(usuario.getCers() != null && !usuario.getCers().isEmpty())) {
					Codes codigo = Codes.ERR_CONTENT_REGLAS;
					request.setRetProc(Codes.OK.getCodigo());
					request.setRetVal(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + ". El usuario " +usuario.getId()
						+ " de la regla " + regla.getNumero() + " tiene tanto DN como certificado asociado");
					LOGGER.error("{}. El usuario {} de la regla {} tiene tanto DN como certificado asociado",
							codigo.getMensaje(), usuario.getId(), regla.getNumero());
					return false;
				}
				
				//Solo puede estar asociado un tipo de certificado de contrafirmante
				if ((usuario.getDnsContrafirma() != null && !usuario.getDnsContrafirma().isEmpty()) &&
						(usuario.getCersContrafirma() != null && !usuario.getCersContrafirma().isEmpty())) {
					// Counter-signer lists are optional, but a user may not name both DN and
					// certificate counter-signers. verificarUsuario consults the DN list first.
					Codes codigo = Codes.ERR_CONTENT_REGLAS;
					request.setRetProc(Codes.OK.getCodigo());
					request.setRetVal(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + ". El usuario " +usuario.getId()
						+ " de la regla " + regla.getNumero() + " tiene tanto DN como certificado contrafirmante asociado");
					LOGGER.error("{}. El usuario {} de la regla {} tiene tanto DN como certificado contrafirmante asociado",
							codigo.getMensaje(), usuario.getId(), regla.getNumero());
					return false;
				}
				
				// Amount fields matter only for rules with a norma. An importe whose long value is
				// 0 counts as absent, so tipoImporte and a non-zero importe must be given
				// together.
				if (regla.getNorma() != 0) {
					//Un tipo de importe viene con un importe
					if (usuario.getTipoImporte() != null && usuario.getImporte().longValue() == 0L) {
						Codes codigo = Codes.ERR_CONTENT_REGLAS;
						request.setRetProc(Codes.OK.getCodigo());
						request.setRetVal(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje() + ". El usuario " +usuario.getId()
							+ " de la regla " + regla.getNumero() + " tiene un tipo de importe asociado"
									+ " pero ningun valor en importe.");
						LOGGER.error("{}. El usuario {} de la regla {} tiene un tipo de importe asociado"
								+ " pero ningun valor en importe.", codigo.getMensaje(), usuario.getId(), regla.getNumero());
						return false;
					}
								
					//Un importe viene con un tipo de importe
					if (usuario.getImporte().longValue() != 0L && usuario.getTipoImporte() == null) {
						Codes codigo = Codes.ERR_CONTENT_REGLAS;
						request.setRetProc(Codes.OK.getCodigo());
						request.setRetVal(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje() + ". El usuario " +usuario.getId()
							+ " de la regla " + regla.getNumero() + " tiene un importe asociado"
									+ " pero ningun valor en tipo de importe.");
						LOGGER.error("{}. El usuario {} de la regla {} tiene un importe asociado"
								+ " pero ningun valor en tipo de importe.", codigo.getMensaje(), usuario.getId(), regla.getNumero());
						return false;
					}
				}
				
			}
			
			// Groups need a non-empty id and a non-empty user list, and each member gets the same
			// per-user checks as direct users.
			for (Grupo grupo : regla.getGrupos()) {
			
				//Identificador del grupo
				if (grupo.getId() == null || grupo.getId().isEmpty()) {
					Codes codigo = Codes.ERR_CONTENT_REGLAS;
					request.setRetProc(Codes.OK.getCodigo());
					request.setRetVal(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + ". Falta el identificador de un grupo de la regla " + regla.getNumero());
					LOGGER.error("{}. Falta el identificador de un grupo de la regla {}", codigo.getMensaje(), regla.getNumero());
					return false;
				}
				
				//Ha de haber usuarios
				if ((grupo.getUsuarios() == null) || grupo.getUsuarios().isEmpty()) {
					Codes codigo = Codes.ERR_CONTENT_REGLAS;
					request.setRetProc(Codes.OK.getCodigo());
					request.setRetVal(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + ". El grupo " + grupo.getId()
							+ " de la regla " + regla.getNumero() + " no tiene usuarios.");
					LOGGER.error("{}. El grupo {} de la regla {} no tiene usuarios.", codigo.getMensaje(), grupo.getId(), regla.getNumero());
					return false;
				}
				
				for (Usuario usuario : grupo.getUsuarios()) {
				
					//Identificador de usuario
					if (usuario.getId() == null || usuario.getId().isEmpty()) {
						Codes codigo = Codes.ERR_CONTENT_REGLAS;
						request.setRetProc(Codes.OK.getCodigo());
						request.setRetVal(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje() + ". Falta el identificador de un usuario del grupo " 
								+ grupo.getId() + " de la regla " + regla.getNumero());
						LOGGER.error("{}. Falta el identificador de un usuario del grupo {} de la regla {}",
								codigo.getMensaje(), grupo.getId(), regla.getNumero());
						return false;
					}
			
					//Debe tener asociado al menos un DN o certificado
					if ((usuario.getDns() == null || usuario.getDns().isEmpty()) &&
							(usuario.getCers() == null || usuario.getCers().isEmpty())) {
						Codes codigo = Codes.ERR_CONTENT_REGLAS;
						request.setRetProc(Codes.OK.getCodigo());
						request.setRetVal(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje() + ". El usuario " +usuario.getId()
							+ " del grupo " + grupo.getId() + " de la regla " + regla.getNumero() + 
							" no tiene ningun DN o certificado asociado");
						LOGGER.error("{}. El usuario {} del grupo {} de la regla {} no tiene ningun DN o certificado asociado",
								codigo.getMensaje(), usuario.getId(), grupo.getId(), regla.getNumero());
						return false;
					}
					
					//Solo puede estar asociado un tipo de certificado
					if ((usuario.getDns() != null && !usuario.getDns().isEmpty()) &&
							(usuario.getCers() != null && !usuario.getCers().isEmpty())) {
						Codes codigo = Codes.ERR_CONTENT_REGLAS;
						request.setRetProc(Codes.OK.getCodigo());
						request.setRetVal(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje() + ". El usuario " +usuario.getId()
							+ " del grupo " + grupo.getId() + " de la regla " + regla.getNumero() +
							" tiene tanto DN como certificado firmante asociado");
						LOGGER.error("{}. El usuario {} del grupo {} de la regla {} tiene tanto DN como certificado firmante asociado",
								codigo.getMensaje(), usuario.getId(), grupo.getId(), regla.getNumero());
						return false;
					}
			
					//Solo puede estar asociado un tipo de certificado de contrafirmante
					if ((usuario.getDnsContrafirma() != null && !usuario.getDnsContrafirma().isEmpty()) &&
							(usuario.getCersContrafirma() != null && !usuario.getCersContrafirma().isEmpty())) {
						Codes codigo = Codes.ERR_CONTENT_REGLAS;
						request.setRetProc(Codes.OK.getCodigo());
						request.setRetVal(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje() + ". El usuario " +usuario.getId()
							+ " del grupo " + grupo.getId() + " de la regla " + regla.getNumero() +
							" tiene tanto DN como certificado contrafirmante asociado");
						LOGGER.error("{}. El usuario {} del grupo {} de la regla {} tiene tanto DN como certificado contrafirmante asociado",
								codigo.getMensaje(), usuario.getId(), grupo.getId(), regla.getNumero());
						return false;
					}
					
					if (regla.getNorma() != 0) {
						//Un tipo de importe viene con un importe
						if (usuario.getTipoImporte() != null && usuario.getImporte().longValue() == 0L) {
							Codes codigo = Codes.ERR_CONTENT_REGLAS;
							request.setRetProc(Codes.OK.getCodigo());
							request.setRetVal(codigo.getCodigo());
							request.setErrorMsg(codigo.getMensaje() + ". El usuario " +usuario.getId()
								+ " del grupo " + grupo.getId() + " de la regla " + regla.getNumero() +
								" tiene un tipo de importe asociado pero ningun valor en importe.");
							LOGGER.error("{}. El usuario {} del grupo {} de la regla {} tiene un tipo de importe asociado"
									+ " pero ningun valor en importe.", codigo.getMensaje(), usuario.getId(), 
									grupo.getId(), regla.getNumero());
							return false;
						}
									
						//Un importe viene con un tipo de importe
						if (usuario.getImporte().longValue() != 0L && usuario.getTipoImporte() == null) {
							Codes codigo = Codes.ERR_CONTENT_REGLAS;
							request.setRetProc(Codes.OK.getCodigo());
							request.setRetVal(codigo.getCodigo());
							request.setErrorMsg(codigo.getMensaje() + ". El usuario " +usuario.getId()
								+ " del grupo " + grupo.getId() + " de la regla " + regla.getNumero() +
								" tiene un importe asociado pero ningun valor en tipo de importe.");
							LOGGER.error("{}. El usuario {} del grupo {} de la regla {} tiene un importe asociado"
									+ " pero ningun valor en tipo de importe.", codigo.getMensaje(), usuario.getId(), 
									grupo.getId(), regla.getNumero());
							return false;
						}
					}
					
				}
			}
			
		}
		
		return true;
	}
	
	/**
	 * Without data, returns the rules without norma. With data, scores each rule of the data's
	 * norma with comprobarCoincidenciasRegla and returns every rule sharing the highest non-zero
	 * score, so a more specific match hides less specific ones. Example: rule A matches on nif
	 * only (score 2) and rule B on nif and sufijo (score 3), so only B is returned.
	 */
	private static List<Regla> obtenerReglasAVerificar(Reglas reglas, DatosFicheroNorma datos) {
		//No hay fichero de datos, se verifican las reglas que no tengan norma
		if (datos == null) {
			return reglas.getReglasSegunNorma(null);
		}
		
		//Se verifican las reglas segun las coincidencias. Se verifica el numero de coincidencias
		//de cada regla para usar las que tengan el maximo de ellas
		Map<Integer, List<Regla>> puntuaciones = new HashMap<Integer, List<Regla>>();
		// A score is one base point plus at most one point each for nif, sufijo, iban and transfer
		// type, so it runs from 1 to 5. These five buckets cover every non-zero result, and get
		// never returns null.
		puntuaciones.put(1, new ArrayList<Regla>());
		puntuaciones.put(2, new ArrayList<Regla>());
		puntuaciones.put(3, new ArrayList<Regla>());
		puntuaciones.put(4, new ArrayList<Regla>());
		puntuaciones.put(5, new ArrayList<Regla>());
		for (Regla regla : reglas.getReglasSegunNorma(datos.getNorma())) {
			//Asignar puntos a la regla
			int puntuacion = comprobarCoincidenciasRegla(regla, datos);		
			
			// A score of 0 means a criterion set in the rule did not match, so that rule is
			// dropped.
			if (puntuacion > 0) {
				puntuaciones.get(puntuacion).add(regla);
			}
		}
		
		if (!puntuaciones.get(5).isEmpty()) {
			return puntuaciones.get(5);
		}
		else if (!puntuaciones.get(4).isEmpty()) {
			return puntuaciones.get(4);
		}
		else if (!puntuaciones.get(3).isEmpty()) {
			return puntuaciones.get(3);
		}
		else if (!puntuaciones.get(2).isEmpty()) {
			return puntuaciones.get(2);
		}
		else if (!puntuaciones.get(1).isEmpty()) {
			return puntuaciones.get(1);
		}
		else {
			// Empty when no rule of that norma matches; validarReglas then falls back to the rules
			// without norma.
			return new ArrayList<Regla>();
		}
	}
	
	/**
	 * Returns 0 as soon as a criterion set in the rule differs from the data, and otherwise 1 plus
	 * one point per matched criterion. Example: equal nif, sufijo ???, no iban, and norma 34 with
	 * a matching transfer type gives 1+1+1+1 = 4.
	 */
	private static int comprobarCoincidenciasRegla(Regla regla, DatosFicheroNorma datos) {
		//Una regla sin criterios de coincidencia tiene la puntuacion minima
		int puntuacion = 1;
		
		//Comprobar nif
		if (regla.getNif() != null) {
			if (!regla.getNif().equals(datos.getNif())) {
				return 0;
			}
			puntuacion++;
							
			//Comprobar sufijo
			if (regla.getSufijo() != null) {
				// Sufijo is looked at only when the rule has a nif; ??? accepts any sufijo and
				// still earns the point.
				if (!regla.getSufijo().equals("???") && !regla.getSufijo().equals(datos.getSufijo())) {
					return 0;
				}
				puntuacion++;
			}
		}
		
		//Comprobar iban
		if (regla.getIban() != null) {
			if (!regla.getIban().equals(datos.getIban())) {
				return 0;
			}
			puntuacion++;
		}
		
		//Comprobar tipo de transferencia 
		if ((regla.getNorma() == 34) && (regla.getTipoTransferencia() != null)) {
			// Transfer type counts only for norma 34 rules and is ignored for any other norma,
			// even when set.
			if (!regla.getTipoTransferencia().equals(datos.getTipoTransferencia())) {
				return 0;
			}
			puntuacion++;
		}
		
		return puntuacion;
	}
	
	/**
	 * Returns true when the signatures meet the rule's counts and criteria. The checks run in this
	 * order: the signature count, then nif and sufijo, then every direct user, then every group,
	 * and last the group and signer totals. A failing mandatory user or group stops the check at
	 * once, while optional ones only lower the totals. Every failure reason is added to logReglas.
	 */
	private static boolean verificarRegla(Regla regla, List<X509Certificate> certificates, List<String> dns,
			Map<X509Certificate, List<X509Certificate>> counterCerts, Map<String, List<String>> counterDns,
			DatosFicheroNorma datos, Deque<String> logReglas, boolean pkcs7, String rutaCertificados) {
		
		//Numero de firmantes de la regla
		if (dns.size() < regla.getFirmasObligatorias()) {
			// dns.size() is taken as the number of signatures present, so a rule needing more
			// signers than that fails without any user being checked.
			mostrarReglaIncumplidaPorLog("Regla incumplida por numero insuficiente de firmas. "
					+ "Se necesitan " + regla.getFirmasObligatorias() + " firmas y hay "
							+ dns.size() + " firmas", logReglas);
			return false;
		}
		
		//Verificar nif y sufijo
		if (datos != null) {
			//Comprobar nif
			if (regla.getNif() != null && !regla.getNif().equals(datos.getNif())) {
				mostrarReglaIncumplidaPorLog("Regla incumplida debido a nif no coincidente", logReglas);
				return false;
			}
		
			//Comprobar sufijo
			if (regla.getSufijo() != null && !regla.getSufijo().equals("???") 
					&& !regla.getSufijo().equals(datos.getSufijo())) {
				// Unlike the scoring, sufijo is checked here even when the rule has no nif. Both
				// checks are skipped when datos is null, as in the no-norma fallback.
				mostrarReglaIncumplidaPorLog("Regla incumplida debido a sufijo no coincidente", logReglas);
				return false;
			}
		}
		
		//Verificar usuarios obligatorios de la regla y guardar usuarios firmantes
		Set<String> usuariosFirmantesTotales = new HashSet<String>();
		// Signers are counted by user id in a set, so a user who appears both directly and in a
		// group, or in two groups, counts once toward firmasObligatorias.
		for (Usuario usuario : regla.getUsuarios()) {
			//Verificar usuario
			int verificacionUsuario = verificarUsuario(usuario, certificates, dns, counterCerts, counterDns, 
					datos, logReglas, pkcs7, rutaCertificados);
		
			if (verificacionUsuario == -1) {
				mostrarReglaIncumplidaPorLog("Regla incumplida debido a firma de usuario obligatorio no presente"
						+ " o no valida", logReglas);
				return false;
			}
			else if (verificacionUsuario == 1) {
				usuariosFirmantesTotales.add(usuario.getId());
			}
		}

		//Verificar grupos
		int gruposFirmantes = 0;
		// The same set goes to verificarGrupo, which adds the ids of the group members that
		// signed.
		for (Grupo grupo : regla.getGrupos()) {
			int verificacionGrupo = verificarGrupo(grupo, certificates, dns, counterCerts, counterDns,
					datos, logReglas, pkcs7, usuariosFirmantesTotales, rutaCertificados);
			
			if (verificacionGrupo == -1) {
				mostrarReglaIncumplidaPorLog("Regla incumplida debido a firma de grupo obligatoria no presente"
						+ " o no valida", logReglas);
				return false;
			}
			else {
				// Here verificarGrupo returns only 0 or 1, so gruposFirmantes counts the groups
				// that met their own minimum.
				gruposFirmantes += verificacionGrupo;
			}
		}
		
		//Numero de grupos que han firmado
		if (regla.getGruposObligatorios() > gruposFirmantes) {
			mostrarReglaIncumplidaPorLog("Regla incumplida por numero insuficiente"
					+ " de firmas de grupos validas", logReglas);
			return false;
		}
		
		//Numero de firmas de la regla
		if (regla.getFirmasObligatorias() > usuariosFirmantesTotales.size()) {
			// Example: with firmasObligatorias 3, two direct signers plus one other group member
			// who signed give 3 ids and the rule passes. If that member is also one of the direct
			// signers, the set holds 2 and the rule fails.
			mostrarReglaIncumplidaPorLog("Regla incumplida por numero insuficiente de firmas validas", logReglas);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns 1 when the user signed and passes the counter-signature and amount checks. Otherwise
	 * it returns -1 if obligatorio is TRUE and 0 in any other case, including a null obligatorio.
	 * The signer is found by DN when the user has DNs and by certificate otherwise, and that
	 * choice decides how counter-signers are looked up.
	 */
	private static int verificarUsuario(Usuario usuario, List<X509Certificate> certificates, List<String> dns,
			Map<X509Certificate, List<X509Certificate>> counterCerts, Map<String, List<String>> counterDns,
			DatosFicheroNorma datos, Deque<String> logReglas, boolean pkcs7, String rutaCertificados) {
		
		String dnFirmante = null;
		X509Certificate certFirmante = null;
		if (usuario.getDns() != null && !usuario.getDns().isEmpty()) {
			//Comprobar el DN
			dnFirmante = comprobarDN(dns, usuario.getDns());
		}
		else {
			//Comprobar el certificado
			certFirmante = comprobarCertificados(rutaCertificados, certificates, usuario.getCers());
		}
		
		if (dnFirmante == null && certFirmante == null) {
			mostrarReglaIncumplidaPorLog("El usuario " + usuario.getId() + " no ha firmado", logReglas);
			// Not signing fails the rule or group only for a mandatory user; an optional user is
			// simply not counted.
			return Boolean.TRUE.equals(usuario.getObligatorio()) ? -1 : 0;
		}
		
		// In PKCS7 modes counter-signatures are not checked at all.
		if (!pkcs7) {
			//Verificar contrafirmantes
			if (usuario.getDnsContrafirma() != null && !usuario.getDnsContrafirma().isEmpty()) {
				boolean contrafirma = false;
				// counterDns is keyed by signer DN. For a signer identified by certificate, the
				// key is that certificate's subject rendered in RFC1779 with mapaOID.
				List<String> dnsContrafirmantes = dnFirmante != null ? 
						counterDns.get(dnFirmante) 
						: counterDns.get(certFirmante.getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap()));
				if (dnsContrafirmantes != null&& !dnsContrafirmantes.isEmpty()) {
					// Each counter-signer of this signature must appear in the user's list, and a
					// signature with no counter-signers fails.
					contrafirma = comprobarDNContrafirmantes(dnsContrafirmantes, usuario.getDnsContrafirma());
				}
				if (!contrafirma) {
					mostrarReglaIncumplidaPorLog("La firma del usuario " + usuario.getId() + 
							" no tiene las contrafirmas esperadas", logReglas);
					return Boolean.TRUE.equals(usuario.getObligatorio()) ? -1 : 0;
				}
			}
			//Verificar contrafirmantes
			else if (usuario.getCersContrafirma() != null && !usuario.getCersContrafirma().isEmpty()) {
				boolean contrafirma = false;
				// For a signer identified by DN, the counter-certificates are found by scanning
				// counterCerts for a key whose RFC1779 subject equals that DN exactly;
				// compararValoresDN is not used here.
				List<X509Certificate> certContrafirmantes = certFirmante != null ? 
						counterCerts.get(certFirmante)
						: obtenerCertificadosContrafirmantesPorDN(dnFirmante, counterCerts);
				if (certContrafirmantes != null && !certContrafirmantes.isEmpty()) {
					contrafirma = comprobarCertificadosContrafirmantes(rutaCertificados,
						certContrafirmantes, usuario.getCersContrafirma());
				}
				if (!contrafirma) {
					mostrarReglaIncumplidaPorLog("La firma del usuario " + usuario.getId() + 
							" no tiene las contrafirmas esperadas", logReglas);
					return Boolean.TRUE.equals(usuario.getObligatorio()) ? -1 : 0;
				}
			}
		}
		
		//Verificar importe
		if (datos != null && usuario.getTipoImporte() != null && !usuario.getTipoImporte().isEmpty()) {
			// Only the long value of importe is compared against the data's amounts: IM limits the
			// largest single amount and IT the total. An equal amount passes, and any other
			// tipoImporte skips the check. Example: importe 1000 with IM fails when the largest
			// amount is 1000.50 and passes at 1000.00.
			BigDecimal importeBig = new BigDecimal(usuario.getImporte().longValue());
			if (usuario.getTipoImporte().equals("IM")
				&& datos.getImporteMayor().compareTo(importeBig) > 0) {
					mostrarReglaIncumplidaPorLog("El usuario " + usuario.getId() + " ha firmado por un"
							+ " importe individual mayor superior al permitido",
							logReglas);
					return Boolean.TRUE.equals(usuario.getObligatorio()) ? -1 : 0;
			}
			else if (usuario.getTipoImporte().equals("IT")
				&& datos.getImporteTotal().compareTo(importeBig) > 0) {
					mostrarReglaIncumplidaPorLog("El usuario " + usuario.getId() + " ha firmado por un"
							+ " importe total superior al permitido",
							logReglas);
					return Boolean.TRUE.equals(usuario.getObligatorio()) ? -1 : 0;
			}
		}
		
		return 1;
	}
	
	/**
	 * Returns the first signature DN that matches any rule DN, trying the rule DNs in order, so
	 * the earliest listed rule DN decides which signer is returned; null means no match. A match
	 * is exact text equality or equal values under compararValoresDN.
	 */
	private static String comprobarDN(List<String> dnsFirma, List<DN> dnsRegla) {
		for (DN dnRegla : dnsRegla) {
			for (String dnFirma : dnsFirma) {
				if (dnFirma.equals(dnRegla.getDn()) || compararValoresDN(dnFirma, dnRegla.getDn())) {
					return dnFirma;
				}
			}
		}
		return null;
	}
	
	/**
	 * True only if every counter-signer DN matches some rule DN. Rule DNs that no counter-signer
	 * carries are not required.
	 */
	private static boolean comprobarDNContrafirmantes(List<String> dnsContrafirmantes, List<DN> dnsReglaContrafirmantes) {
		for (String dnContrafirmante : dnsContrafirmantes) {
			if (dnsReglaContrafirmantes.stream().noneMatch(dnRegla 
					-> dnContrafirmante.equals(dnRegla.getDn()) || compararValoresDN(dnContrafirmante, dnRegla.getDn()))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Attribute names are ignored, so CN=Ana, O=X and CN=Ana,OU=X compare equal, while the same
	 * values in a different order do not.
	 */
	private static boolean compararValoresDN(String dn1, String dn2) {
		// Los mismos valores, en el mismo orden y ni uno mas
		return dividirDN(dn1).equals(dividirDN(dn2));
	}
	
	/**
	 * Splits on = and keeps, from each piece, the trimmed text before its last comma, then appends
	 * the final piece untrimmed. Example: CN=Ana, O=X, C=ES splits into CN, Ana, O, X, C and ES
	 * and yields Ana, X, ES. A string without = yields just itself.
	 */
	private static List<String> dividirDN(String dn) {
		List<String> dnDividido = new ArrayList<String>();
		String[] divisionPorIgual = dn.split("=");
		for (String division : divisionPorIgual) {
			int ultimaComa = division.lastIndexOf(",");
			if (ultimaComa != -1) {
				dnDividido.add(division.substring(0, ultimaComa).trim());
			}
		}
		dnDividido.add(divisionPorIgual[divisionPorIgual.length - 1]);
		return dnDividido;
	}

	/**
	 * With no certificate directory, the name from the rule is used as given; otherwise it is
	 * resolved under that directory.
	 */
	private static String obtenerRutaCertificado(String rutaCertificados, Certificado certRegla) {
		if (rutaCertificados == null || rutaCertificados.isEmpty()) {
			return certRegla.getCer();
		}
		return Paths.get(rutaCertificados, certRegla.getCer()).toString();
	}

	/**
	 * Loads each rule certificate file in turn and returns the first signing certificate equal to
	 * it, so rule order decides which signer is returned. A file that cannot be read or parsed is
	 * logged and skipped. Null means no match, or that no X.509 factory could be created.
	 */
	private static X509Certificate comprobarCertificados(String rutaCertificados,
			List<X509Certificate> certsFirma, List<Certificado> certsRegla) {
		CertificateFactory factory;
		try {
			factory = CertificateFactory.getInstance("X.509");
		} catch (Exception e) {
			LOGGER.error("Error al intentar leer los certificados", e);
			return null;
		}

		for (Certificado certRegla : certsRegla) {
			try {
				//Leer el certificado de la regla del sistema de archivos
				X509Certificate certificado = (X509Certificate) factory.generateCertificate(
					ManejoFicheros.getInputStream(
						obtenerRutaCertificado(rutaCertificados, certRegla),
						Request.LENGUAJE.ASCII));
				
				LOGGER.debug("Certificado de regla: {}", certificado.getSubjectX500Principal()
					.getName("RFC1779", mapaOID.gethmap()));
				for (X509Certificate certFirma : certsFirma) {
					LOGGER.debug("Certificado firmante: {}", certFirma.getSubjectX500Principal()
						.getName("RFC1779", mapaOID.gethmap()));
					// Certificate.equals compares the encoded forms, so the signer must hold
					// exactly the certificate stored in the file, not just one with the same
					// subject.
					if (certFirma.equals(certificado)) {
						return certFirma;
					}
					LOGGER.debug("No coincide");
				}
			} catch (Exception e) {
				LOGGER.error("Error al leer el certificado en {}", certRegla.getCer(), e);
			}
		}
		return null;
	}
	
	/**
	 * A linear scan that returns the counter-signer list of the first key whose RFC1779 subject
	 * equals dn exactly, or null when no key matches.
	 */
	private static List<X509Certificate> obtenerCertificadosContrafirmantesPorDN(String dn,
			Map<X509Certificate, List<X509Certificate>> contraCerts) {
		for (X509Certificate certificado : contraCerts.keySet()) {
			if (certificado.getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap()).equals(dn)) {
				return contraCerts.get(certificado);
			}
		}
		return null;
	}
		
	/**
	 * Fails when no rule certificate could be loaded. Otherwise each counter-signing certificate
	 * must equal one of the loaded certificates, and extra rule certificates are not required.
	 */
	private static boolean comprobarCertificadosContrafirmantes(String rutaCertificados,
			List<X509Certificate> contraCertsFirma, List<Certificado> contraCertsRegla) {
		List<X509Certificate> contraCertificados = obtenerCertificadosDesdeRegla(rutaCertificados, contraCertsRegla);
		if (contraCertificados.isEmpty()) {
			return false;
		}
		for (X509Certificate contraCertFirma : contraCertsFirma) {
			if (contraCertificados.stream().noneMatch(contraCert -> contraCert.equals(contraCertFirma))) {
				return false;
			}
		}
		return true;
	}
		
	/**
	 * Unreadable files are logged and left out, so the result may be shorter than the rule list.
	 * It is empty if the factory cannot be created.
	 */
	private static List<X509Certificate> obtenerCertificadosDesdeRegla(String rutaCertificados,
			List<Certificado> certificadosRegla){
		List<X509Certificate> certificados = new ArrayList<X509Certificate>();
		CertificateFactory factory;
		try {
			factory = CertificateFactory.getInstance("X.509");
		} catch (Exception e) {
			LOGGER.error("Error al intentar leer los certificados", e);
			return certificados;
		}

		for (Certificado certRegla : certificadosRegla) {
			try {
				certificados.add((X509Certificate) factory.generateCertificate(
					ManejoFicheros.getInputStream(
							obtenerRutaCertificado(rutaCertificados, certRegla), Request.LENGUAJE.ASCII)));
			} catch (Exception e) {
				LOGGER.error("Error al leer el certificado en {}", certRegla.getCer(), e);
			}
		}
		return certificados;
	}
	
	/**
	 * Returns 1 when at least firmasObligatorias members signed validly, and otherwise -1 for a
	 * mandatory group and 0 for an optional one. A member returning -1 ends the group at once, and
	 * the remaining members are not checked. The ids of members who signed are added to the
	 * caller's set even when the group then fails.
	 */
	private static int verificarGrupo(Grupo grupo, List<X509Certificate> certificates, List<String> dns,
			Map<X509Certificate, List<X509Certificate>> counterCerts, Map<String, List<String>> counterDns,
			DatosFicheroNorma datos, Deque<String> logReglas, boolean pkcs7,
			Set<String> usuariosFirmantesTotales, String rutaCertificados) {
		int usuariosFirmantes = 0;
		
		for (Usuario usuario : grupo.getUsuarios()) {
			//Verificar usuario
			int resultado = verificarUsuario(usuario, certificates, dns, counterCerts, counterDns, datos, 
					logReglas, pkcs7, rutaCertificados);
			if (resultado == -1) {
				mostrarReglaIncumplidaPorLog("El usuario " + usuario.getId() + " del grupo " + grupo.getId()
					+ " deberia haber firmado", logReglas);
				return Boolean.TRUE.equals(grupo.getObligatorio()) ? -1 : 0;
			}
			else if(resultado == 1) {
				usuariosFirmantes+=resultado;
				usuariosFirmantesTotales.add(usuario.getId());
			}
		}
		
		// Example: three members, firmasObligatorias 2 and two valid signers give 2 >= 2, so the
		// group counts. A minimum of 0 is met unless a member returned -1.
		if (usuariosFirmantes >= grupo.getFirmasObligatorias()) {
			return 1; //El grupo ha cumplido satisfactoriamente
		}
		else {
			mostrarReglaIncumplidaPorLog("No ha firmado el numero de usuarios minimo para el grupo " 
					+ grupo.getId(), logReglas);
			return Boolean.TRUE.equals(grupo.getObligatorio()) ? -1 : 0; //El grupo no ha cumplido y es obligatorio o no
		}
						
	}
	
	/**
	 * Logs at debug level and pushes the message to the front of the deque, so the deque reads
	 * newest first.
	 */
	private static void mostrarReglaIncumplidaPorLog(String mensaje, Deque<String> logReglas) {
		LOGGER.debug(mensaje);
		logReglas.addFirst(mensaje + "\n");
	}
	
}

/*
 * Builds OCSP requests for certificates, finds the OCSP responder URL for a certificate, and turns
 * a parsed OCSP response into result codes on a Request. getUrlOcsp reads the certificate's
 * Authority Information Access extension and falls back to entries in revocados.properties.
 * codificarCertificado encodes a request whose CertificateID and nonce come from
 * generateOCSPRequest. comprobarResultadoVerificacion reads the response status and the status of
 * the matching certificate, and for revoked certificates compares the revocation time with the
 * signing dates passed in. processValidate is the abstract step that subclasses implement.
 */
package com.calteto.mmdd.editran.validate;

import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.MapaOID;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.util.SerializableOcspResponse;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

public abstract class VerificaOCSP {

	/**
	 * A relative path built with the platform separator, such as conf/revocados.properties on
	 * Unix-like systems. It is opened through ManejoFicheros as ASCII.
	 */
	private static final String FICHERO_REVOCADOS = "conf" + System.getProperty("file.separator")
		+ "revocados.properties";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * One SecureRandom, shared by every request, supplies the 16-byte nonces.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Passed to X500Principal.getName as the OID-to-keyword map, so the RFC1779 names used in logs
	 * and in the revocados.properties match are rendered with its keywords.
	 */
	static MapaOID mapaOID = new MapaOID();

	/**
	 * @param request
	 *            Datos de la petici&oacute;n
	 * @param cert
	 *            Certificado X509Certificate
	 * @param rootCert
	 *            Certificado padre de cert
	 * @param mapCertsAndSignDates
	 *            Map de certificado y fecha de firma (si la hay)
	 */
	public abstract void processValidate(Request request, X509Certificate cert, X509Certificate rootCert,
			Map<X509Certificate, Date> mapCertsAndSignDates);

	/**
	 * 
	 * @param request
	 * @param cert
	 * @param rootCert
	 * @return Petici&oacute;n OCSP codificada para el certificado
	 */
	public static byte[] codificarCertificado(Request request, X509Certificate cert, X509Certificate rootCert) {

		try {
			// The issuer certificate goes into the CertificateID. Without rootCert, the
			// certificate is taken as its own issuer, which fits self-signed certificates.
			OCSPReq ocspRequest = (rootCert != null ? generateOCSPRequest(rootCert, cert.getSerialNumber())
				: generateOCSPRequest(cert, cert.getSerialNumber()));

			return ocspRequest.getEncoded();

		} catch (Exception e) {
			// On any failure the process code and message are set and null is returned, so callers
			// must check for null before using the bytes.
			Codes codigo = Codes.ERR_CODIFICAR_CERTIFICADO;
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
			LOGGER.error(codigo.getMensaje(), e);
		}

		return null;

	}

	/**
	 * @param cert
	 *            Certificado X509Certificate
	 * @return URL del servicio OCSP asociada al certificado cert
	 */
	public static String getUrlOcsp(X509Certificate cert) {
		LOGGER.debug("VerificaOCSP.getUrlOcsp()--->");

		// getExtensionValue returns the extension value still wrapped in an OCTET STRING. Hence
		// the two decoding steps below: first the OCTET STRING, then the
		// AuthorityInformationAccess inside it.
		byte[] value = cert.getExtensionValue(Extension.authorityInfoAccess.toString());
		// Sin la extension, o si no se puede leer, la URL se busca en revocados.properties
		AccessDescription[] accessDescriptions = new AccessDescription[0];
		if (value == null) {
			LOGGER.debug("No hay extension 1.3.6.1.5.5.7.1.1");
		} else {
			try {
				DEROctetString oct = (DEROctetString) new ASN1InputStream(value).readObject();
				accessDescriptions = AuthorityInformationAccess.getInstance(
					new ASN1InputStream(oct.getOctets()).readObject()).getAccessDescriptions();
			} catch (IOException e) {
				LOGGER.error("Error al convertir los octect strings: {}", e.getMessage());
			}
		}

		for (AccessDescription accessDescription : accessDescriptions) {

			// 1.3.6.1.5.5.7.48.1 is the id-ad-ocsp access method; entries with any other method
			// are skipped.
			if (accessDescription.getAccessMethod().getId().equals("1.3.6.1.5.5.7.48.1")) {
				try {
					GeneralName gn = accessDescription.getAccessLocation();
					String urlString = ASN1IA5String.getInstance(gn.getName()).getString();
					LOGGER.debug(urlString);
					// Constructing a URL only checks its syntax. A malformed location throws, and
					// the next access description is tried.
					new URL(urlString);

					// Se descartan las direcciones con extensión .cer, .crt y .cert
					if (!urlString.endsWith(".crt") && 
							!urlString.endsWith(".cer") && 
							!urlString.endsWith(".cert")) {
						LOGGER.debug("<---VerificaOCSP.getUrlOcsp()");
						// The first OCSP location that parses and does not end in a certificate
						// file extension is returned.
						return urlString;
					}
				} catch (Exception e) {
					LOGGER.error("Error al comprobar la URL del OCSP del certificado {}: {}",
						cert.getSubjectDN(), e.getMessage());
				}
			}
		}

		// Si las comprobaciones anteriores no sirven, se obtiene de revocados.properties
		InputStream in = null;
		try {
			Properties revocadosProps = new Properties();
			in = ManejoFicheros.getInputStream(
				FICHERO_REVOCADOS, Request.LENGUAJE.ASCII);

			revocadosProps.load(in);
			String nombreCA;
			String ocsp;
			String clave;

			// Properties is a Hashtable, so keys come in hash order, not file order. When several
			// nombre.ca. entries match, their position in the file does not decide which one is
			// used.
			Enumeration<Object> valores = revocadosProps.keys();
			while (valores.hasMoreElements()) {
				clave = valores.nextElement().toString();

				if (clave.trim().toLowerCase().startsWith("nombre.ca.")) {
					nombreCA = revocadosProps.getProperty(clave);

					// The configured CA name is matched as a substring of either the subject DN or
					// the issuer DN in RFC1779 form.
					if (cert.getSubjectX500Principal().getName(X500Principal.RFC1779, mapaOID.gethmap())
							.contains(nombreCA)
							|| cert.getIssuerX500Principal().getName(X500Principal.RFC1779, mapaOID.gethmap())
								.contains(nombreCA)) {
						// The paired key is found by replacing the nombre.ca. prefix: nombre.ca.X
						// looks up ocsp.X.
						ocsp = revocadosProps.getProperty("ocsp." + clave.replaceFirst("nombre.ca.", ""));

						try {
							if (ocsp != null && !ocsp.isEmpty()) {
								// An invalid or empty URL here does not stop the search, which
								// goes on with the next key.
								new URL(ocsp);
								return ocsp;
							}
						} catch (Exception e) {
							LOGGER.error("Error al comprobar la URL del OCSP en el fichero revocados.properties: {}",
								e.getMessage());
						}

					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error al comprobando el fichero revocados.properties: {}", e.getMessage());
		} finally {
			IOUtils.closeQuietly(in);
		}

		LOGGER.debug("<---VerificaOCSP.getUrlOcsp() no encontrada URL");
		return null;
	}

	/**
	 * @param request
	 *            Datos de la petici&oacute;n
	 * @param ocspResponse
	 *            Respuesta del OCSP
	 * @param cert
	 *            Certificado X509Certificate
	 * @param mapCertsAndSignDates
	 *            Map de certificado y fecha de firma (si la hay)
	 */
	public static void comprobarResultadoVerificacion(Request request, SerializableOcspResponse ocspResponse,
			X509Certificate cert, Map<X509Certificate, Date> mapCertsAndSignDates) {
		// Only a response that is present and has status 0 (successful in OCSP) is examined.
		// Single responses are scanned until one whose request text contains the certificate's
		// decimal serial number is found. If none matches, the Request is left unchanged.
		boolean bEncontrado = false;
		Codes codigo;
		if (ocspResponse != null && ocspResponse.getResponseStatus() == 0) {
			LOGGER.debug("Conexion con el servidor OCSP correcta");
			for (int y = 0; y < ocspResponse.getCountSingleResponses() && !bEncontrado; y++) {
				if (ocspResponse.getReqCerts()[y].indexOf(cert.getSerialNumber().toString()) > -1) {
					switch (ocspResponse.getCertStatuses()[y].getCertStatus()) {
					// Good
					case 0:
						// Good: both the return value and the process code become OK.
						codigo = Codes.OK;
						request.setRetVal(codigo.getCodigo());
						request.setRetProc(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje());

						LOGGER.debug("[Verificacion OCSP] " + codigo.getMensaje() + ": "
							+ cert.getSubjectX500Principal().getName(X500Principal.RFC1779, mapaOID.gethmap()));
						bEncontrado = true;
						break;

					// Revoked
					case 1:
						// Revoked: the result stays ERR_CERTIFICATE_REVOKED whatever the dates
						// below show. The dates only change what is logged.
						codigo = Codes.ERR_CERTIFICATE_REVOKED;
						request.setRetVal(codigo.getCodigo());
						request.setRetProc(Codes.OK.getCodigo());
						request.setErrorMsg(codigo.getMensaje());

						Date signingTime = null;

						// A null map is replaced by an empty one, so the lookup below simply finds
						// no signing time.
						if (mapCertsAndSignDates == null) {
							mapCertsAndSignDates = new LinkedHashMap<X509Certificate, Date>();
						}

						for (Map.Entry<X509Certificate, Date> entry : mapCertsAndSignDates.entrySet()) {
							// Entries are matched by the text of the serial number, not by
							// certificate equality.
							if (cert.getSerialNumber().toString().equalsIgnoreCase(
									entry.getKey().getSerialNumber().toString())) {
								signingTime = entry.getValue();

								// A revocation later than the signing time is logged as such and
								// ends the method. With no signing time, or an earlier revocation,
								// the generic revoked message is logged.
								if (signingTime != null && ocspResponse.getCertStatuses()[y].getRevocationTime()
									.after(signingTime)) {

									LOGGER.error("[Verificacion OCSP] " + codigo.getMensaje() + ": "
										+ cert.getSubjectX500Principal().getName(X500Principal.RFC1779, mapaOID.gethmap())
										+ ". Estado: " + ocspResponse.getCertStatuses()[y].getCertStatusName() + ". " + ocspResponse
											.getCertStatuses()[y].getRevokedInfo());
									LOGGER.error(
										"El certificado se revocó con posterioridad a la realización de firma: " + signingTime);
									return;
								}
							}
						}

						LOGGER.error("[Verificacion OCSP] " + codigo.getMensaje() + ": "
							+ cert.getSubjectX500Principal().getName(X500Principal.RFC1779, mapaOID.gethmap())
							+ ". Estado: " + ocspResponse.getCertStatuses()[y].getCertStatusName() + ". " + ocspResponse
								.getCertStatuses()[y].getRevokedInfo());
						bEncontrado = true;
						break;

					// Unknown
					case 2:
						// Unknown: the responder reported the certificate's status as unknown.
						codigo = Codes.ERR_CERTIFICATE_UNKNOWN;
						request.setRetVal(codigo.getCodigo());
						request.setRetProc(Codes.OK.getCodigo());
						request.setErrorMsg(codigo.getMensaje());

						LOGGER.error("[Verificacion OCSP] " + codigo.getMensaje() + ": "
							+ cert.getSubjectX500Principal().getName(X500Principal.RFC1779, mapaOID.gethmap())
							+ ". Estado: " + ocspResponse.getCertStatuses()[y].getCertStatusName() + ". " + ocspResponse
								.getCertStatuses()[y].getUnknownInfo());
						bEncontrado = true;
						break;

					default:
						// Any other status value sets only the process code, to a connection
						// failure, and leaves the return value as it was.
						codigo = Codes.ERR_FALLO_CONEX;
						request.setRetProc(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje());

						LOGGER.error(codigo.getMensaje());
						bEncontrado = true;
						break;
					}
				}
			}
		} else {
			// A missing response, or any response status other than 0, ends up here with
			// ERR_URL_OCSP_CRL in the process code.
			codigo = Codes.ERR_URL_OCSP_CRL;
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje());

			LOGGER.error("Resultado de conexion: "
				+ (ocspResponse != null ? ocspResponse.getResponseStatusName() : "sin respuesta"));
		}
	}

	/**
	 * Proceso que genera una petición OCSPReq.
	 * 
	 * @param issuerCert
	 *            Certificado x509 que se verificará
	 * @param serialNumber
	 *            Número de serie del certificado x509 que se verificará
	 * @return Petición del tipo OCSPReq generada por los datos de entrada
	 * @throws Exception
	 *             En caso de producirse algún error
	 **/
	private static OCSPReq generateOCSPRequest(X509Certificate issuerCert, BigInteger serialNumber)
			throws Exception {
		
		LOGGER.debug("VerificaOCSP.generateOCSPRequest()--->");

		// addProvider leaves an already installed BouncyCastle provider as it is, so repeated
		// calls do not add it twice.
		Security.addProvider(new BouncyCastleProvider());

		// The CertificateID hashes the issuer's name and public key with SHA-1 and pairs them with
		// the serial number, which is how OCSP identifies a certificate.
		CertificateID id = new CertificateID(
			new BcDigestCalculatorProvider().get(CertificateID.HASH_SHA1), 
			new X509CertificateHolder(issuerCert.getEncoded()),
			serialNumber);

		// basic request generation with nonce
		OCSPReqBuilder gen = new OCSPReqBuilder();

		gen.addRequest(id);

		// create details for nonce extension
		byte[] nonceBytes = new byte[16];
		RANDOM.nextBytes(nonceBytes);
		// Signum 1 makes the nonce non-negative. toByteArray then gives 17 bytes when the first
		// random byte is 0x80 or more, by adding a leading zero, and can give fewer than 16 when
		// the leading bytes are zero.
		BigInteger nonce = new BigInteger(1, nonceBytes);

		// The nonce extension is marked non-critical.
		gen.setRequestExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce,
			false, nonce.toByteArray())));
		
		LOGGER.debug("<---VerificaOCSP.generateOCSPRequest()");
		return gen.build();
	}
}

/*
 * Checks whether an X.509 certificate is revoked by reading certificate revocation lists. getCRL
 * builds the CRL locations from the certificate's distribution points extension and from entries
 * in conf/revocados.properties matched on CA name. verificar tries them in order: LDAP with
 * optional credentials from that same file, or HTTP through the request's proxy. When a download
 * fails it falls back to a local copy under the crl directory. The first list parsed decides the
 * result, which is written into the Request as retVal, retProc and errorMsg; retProc is set to OK
 * even when the certificate is revoked or no list could be read.
 */
package com.calteto.mmdd.editran.validate;

import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.MapaOID;
import com.calteto.mmdd.editran.util.MyAuthenticator;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.util.Rijndael;

import iaik.x509.RevokedCertificate;
import iaik.x509.net.ldap.LdapURLConnection;
import iaik.x509.stream.RevokedCertificatesCRLListener;
import iaik.x509.stream.X509CRLStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class VerificaCRL {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Properties file holding "nombre.ca.", "crl.", "ldap.", "ldap.user." and "ldap.pass."
	 * entries, read by both getCRL and buscarUserPass.
	 */
	private static final String FICHERO_REVOCADOS = "conf" + System.getProperty("file.separator") + "revocados.properties";

    /**
     * AES key passed to Rijndael to decrypt the Base64 "ldap.pass." values from the properties
     * file.
     */
    private static final SecretKey CLAVE_FICHERO = new SecretKeySpec(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, "AES");

	/**
	 * Shared OID-to-keyword map given to getName("RFC1779", ...) so that DNs are rendered with its
	 * keywords before the CA-name substring test.
	 */
	static MapaOID mapaOID = new MapaOID();

	/**
	 * Result codes: no location gives ERR_URL_OCSP_CRL, a list containing the certificate gives
	 * ERR_CERTIFICATE_REVOKED, a list without it gives OK, and no readable list or an unexpected
	 * exception gives ERR_LISTA_CRL. mapCertsAndSignDates is consulted only for revoked
	 * certificates, and then only for logging.
	 */
	public static void verificar(Request request, X509Certificate cert, Map<X509Certificate, Date> mapCertsAndSignDates) {
		Proxy proxy = null;

		try {
			// Cargamos Certificados en iaik para obtener listado de certificados
			// revocados
			iaik.x509.X509Certificate certAux = new iaik.x509.X509Certificate(cert.getEncoded());
			iaik.x509.X509Certificate[] certArray = { certAux };

			// The listener and stream handler are created once and reused for every location tried
			// below; the lookup after parsing reads the listener's table by certAux.
			RevokedCertificatesCRLListener listener = new RevokedCertificatesCRLListener(certArray, null);

			X509CRLStream crlStreamHandler = new X509CRLStream(listener);

			List<String> urls = getCRL(cert);

			if (urls == null) {
				Codes codigo = Codes.ERR_URL_OCSP_CRL;
				LOGGER.warn(codigo.getMensaje());
				request.setRetVal(codigo.getCodigo());
				request.setRetProc(Codes.OK.getCodigo());
				request.setErrorMsg(codigo.getMensaje());
				return;
			}

			boolean comprobado = false;
			for (String url : urls) {
				InputStream crlStream = null;
				try {

					// Authenticator.setDefault is JVM-wide, so the proxy credentials are installed
					// again on each pass and stay in effect after this method returns.
					if (request.getPassProxy() != null && request.getPassProxy().length != 0) {
						Authenticator.setDefault(new MyAuthenticator(request.getUserProxy().getBytes(), request.getPassProxy()));
					}

					try {
						// If InetSocketAddress rejects the host or port, e.g. a null host or a
						// port outside 0–65535, the connection goes direct.
						proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(request.getIpProxy(), request.getPuertoProxy()));
					} catch (Exception e) {
						proxy = Proxy.NO_PROXY;
					}

					if (url != null && url.trim().startsWith("ldap")) {
						try {
							// si es una direccion ldap se necesita user y
							// password
							System.getProperties().put("java.protocol.handler.pkgs", "iaik.x509.net");
							LdapURLConnection con = (LdapURLConnection) new URL(url).openConnection();

							List<byte[]> userPass = buscarUserPass(url);

							// The credentials list holds the user at index 0 and the decrypted
							// password at index 1.
							if (userPass != null && !userPass.isEmpty()) {
								con.setRequestProperty("securityAuthentication", "simple");
								con.setRequestProperty("securityPrincipal", new String(userPass.get(0)));
								con.setRequestProperty("securityCredentials", new String(userPass.get(1)));
							}

							// LDAP waits up to 5 seconds for connect and for read, while HTTP
							// below waits 10 seconds.
							int timeout = 5000;

							con.setConnectTimeout(timeout);
							con.setReadTimeout(timeout);

							crlStream = con.getInputStream();
						} catch (Exception e) {
							IOUtils.closeQuietly(crlStream);

							// Any LDAP failure, including a timeout, falls back to a local file: a
							// URL ending in "/ac%20raiz.crl" is read from "crl" + separator + "ac
							// raiz.crl" if that file exists.
							String nameFile = ficheroCrlLocal(url);
							if (nameFile != null && ManejoFicheros.exists(nameFile, request.getLengMachOrg()))
								crlStream = ManejoFicheros.getInputStream(nameFile, request.getLengMachOrg());

						}
					} else {
						try {
							URLConnection urlConnection = new URL(url).openConnection(proxy);

							int timeout = 10000;
							urlConnection.setConnectTimeout(timeout);
							urlConnection.setReadTimeout(timeout);
							crlStream = urlConnection.getInputStream();

						} catch (Exception e) {
							IOUtils.closeQuietly(crlStream);

							// Primero se carga desde el servicio si no se
							// encuentra se cargara desde ficheros
							String nameFile = ficheroCrlLocal(url);
							if (nameFile != null && ManejoFicheros.exists(nameFile, request.getLengMachOrg()))
								crlStream = ManejoFicheros.getInputStream(nameFile, request.getLengMachOrg());
						}
					}

					// With neither a download nor a local file, the next location is tried.
					if (crlStream == null) {
						LOGGER.warn("No se ha encontrado la direccion de crl " + url);
						continue;
					}

					// Parseamos el fichero de crl
					crlStreamHandler.parse(crlStream);

					Hashtable<?, ?> revocationEntriesTable = listener.getRevokedCertificates();

					RevokedCertificate certRevocado = null;
					Date fechaFirma = null;
					Codes codigo = null;

					// A null map is replaced with an empty one, so the date loop below simply
					// finds nothing.
					if (mapCertsAndSignDates == null)
						mapCertsAndSignDates = new LinkedHashMap<X509Certificate, Date>();

					if ((certRevocado = (RevokedCertificate) revocationEntriesTable.get(certAux)) != null) {
						codigo = Codes.ERR_CERTIFICATE_REVOKED;
						request.setRetVal(codigo.getCodigo());
						request.setRetProc(Codes.OK.getCodigo());
						request.setErrorMsg(codigo.getMensaje());

						// Comprueba si el certificado se revoco con posterioridad a la fecha de firma
						for (Map.Entry<X509Certificate, Date> entry : mapCertsAndSignDates.entrySet()) {
							// Serial numbers are compared as decimal strings. A revocation after
							// the signing date only changes what is logged; the revoked result
							// already stored in the request stays.
							if (certRevocado.getSerialNumber().toString().equalsIgnoreCase(entry.getKey().getSerialNumber().toString())) {
								fechaFirma = entry.getValue();
								if (fechaFirma != null && certRevocado.getRevocationDate().after(fechaFirma)) {
									LOGGER.error("Resultado de verificacion: " + codigo.getMensaje() + " Fecha Revocacion" + certRevocado.getRevocationDate());
									LOGGER.error("El certificado se revocó con posterioridad a la realización de firma: " + fechaFirma);
									return;
								}
							}
						}
						LOGGER.error("Resultado de verificacion: " + codigo.getMensaje());
						return;
					} else {
						codigo = Codes.OK;
					}

					LOGGER.info("Resultado de verificacion: " + codigo.getMensaje());
					// Si ya se marco como revocado, se mantiene ese resultado
					if (request.getRetVal() != Codes.ERR_CERTIFICATE_REVOKED.getCodigo()) {
						request.setRetVal(codigo.getCodigo());
						request.setRetProc(Codes.OK.getCodigo());
						request.setErrorMsg(codigo.getMensaje());
					}
					comprobado = true;
					return;

				} catch (IOException e) {
					IOUtils.closeQuietly(crlStream);
				} finally {
					IOUtils.closeQuietly(crlStream);
				}
			}
			// Sin ninguna lista leida no hay resultado de revocacion
			if (!comprobado) {
				Codes codigo = Codes.ERR_LISTA_CRL;
				LOGGER.error(codigo.getMensaje());
				request.setRetVal(codigo.getCodigo());
				request.setRetProc(Codes.OK.getCodigo());
				request.setErrorMsg(codigo.getMensaje());
			}
			return;
		} catch (Exception e) {
			Codes codigo = Codes.ERR_LISTA_CRL;
			LOGGER.error(codigo.getMensaje(), e);
			request.setRetVal(codigo.getCodigo());
			request.setRetProc(Codes.OK.getCodigo());
			// The exception message is appended directly to the code's message, with no separator.
			request.setErrorMsg(codigo.getMensaje() + e.getMessage());
		}
	}

	/**
	 * Maps a CRL URL to crl/<last path segment>, percent-decoded as UTF-8. It returns null when
	 * that name is empty, "." or "..", or contains a slash, a backslash or the platform separator.
	 * Decoding happens before the check, so an encoded "%2F" is rejected as well.
	 */
	private static String ficheroCrlLocal(String url) throws UnsupportedEncodingException {
		String separador = System.getProperty("file.separator");
		String nombre = URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1), "UTF-8");
		if (nombre.isEmpty() || ".".equals(nombre) || "..".equals(nombre) || nombre.contains("/") || nombre.contains("\\")
				|| nombre.contains(separador))
			return null;
		return "crl" + separador + nombre;
	}

	/**
	 * Finds LDAP credentials for a URL: an "ldap.<id>" entry whose value occurs in the URL selects
	 * "ldap.user.<id>" as plain text and "ldap.pass.<id>" as Base64 ciphertext decrypted with
	 * CLAVE_FICHERO. Returns [user, password], or null when nothing matches or any step fails.
	 * Properties enumerates in no set order, so if two entries match, either may be chosen.
	 */
	private static List<byte[]> buscarUserPass(String url) {
		InputStream in = null;
		try {
			Properties revocadosProps = new Properties();

			in = ManejoFicheros.getInputStream(FICHERO_REVOCADOS, Request.LENGUAJE.ASCII);
			revocadosProps.load(in);

			for (Enumeration<?> valores = revocadosProps.keys(); valores.hasMoreElements();) {
				String key = valores.nextElement().toString();
				// "ldap.user." and "ldap.pass." keys also start with "ldap." and are excluded, so
				// only the base entries are compared with the URL.
				if ((key.trim().toLowerCase().startsWith("ldap.")) && (!key.trim().toLowerCase().startsWith("ldap.user.")) && (!key.trim().toLowerCase().startsWith("ldap.pass."))
						&& (url.contains(revocadosProps.getProperty(key)))) {
					// replaceFirst drops the leading "ldap." to get the id, e.g. "ldap.ca1" gives
					// "ca1", which is then used to build "ldap.user.ca1" and "ldap.pass.ca1".
					byte[] user = revocadosProps.getProperty("ldap.user." + key.replaceFirst("ldap.", "")).getBytes();
					byte[] pass = Rijndael.decrypt(Base64.decodeBase64(revocadosProps.getProperty("ldap.pass." + key.replaceFirst("ldap.", ""))), CLAVE_FICHERO);
					return Arrays.asList(user, pass);
				}
			}

		} catch (Exception e) {
			// No hacemos nada.
		} finally {
			IOUtils.closeQuietly(in);
		}
		return null;
	}

	/**
	 * Returns CRL locations in order: first the URI names from the certificate's distribution
	 * points, then additions from the properties file, or null instead of an empty list. A failure
	 * in either phase is swallowed, keeping whatever was gathered up to that point.
	 */
	public static List<String> getCRL(X509Certificate cert) {
		CRLDistPoint crlDistPoints = null;
		List<String> urls = new ArrayList<String>();
		try {
			byte[] value = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
			if (value != null) {
				// getExtensionValue gives the extension value wrapped in an OCTET STRING
				Extensions asn1Crl = new Extensions(new Extension(new ASN1ObjectIdentifier(Extension.cRLDistributionPoints.getId()), false,
						ASN1OctetString.getInstance(value).getOctets()));
				crlDistPoints = CRLDistPoint.fromExtensions(asn1Crl);
			}

			if (crlDistPoints != null) {
				DistributionPoint[] distPoints = crlDistPoints.getDistributionPoints();
				for (DistributionPoint distPoint : distPoints) {
					GeneralNames names = (GeneralNames) distPoint.getDistributionPoint().getName();
					GeneralName[] generalNames = names.getNames();
					for (GeneralName name : generalNames) {
						try {
							// Only IA5String names, i.e. URIs, are kept here; directory names fail
							// getInstance and are skipped, though they may be used later for LDAP.
							ASN1IA5String url = ASN1IA5String.getInstance(name.getName());
							urls.add(url.toString());
						} catch (Exception e) {
							// si no es un asn1IA5String
							continue;
						}
					}
				}
			}
		} catch (Exception e) {
			// no hacemos nada

		}
		// buscamos en fichero revocados
		InputStream in = null;
		try {
			Properties revocadosProps = new Properties();

			in = ManejoFicheros.getInputStream(FICHERO_REVOCADOS, Request.LENGUAJE.ASCII);
			revocadosProps.load(in);
			String nombreCA;

			// Si el certificado no trae URLs se anaden todas las del fichero;
			// si no, solo las que coinciden con las del certificado
			int numUrlsCert = urls.size();

			for (Enumeration<?> valores = revocadosProps.keys(); valores.hasMoreElements();) {
				String key = valores.nextElement().toString();
				// A "nombre.ca.<id>" entry applies when its value occurs in the subject or issuer
				// DN; its CRLs are then read from "crl.<id>.0", "crl.<id>.1" and so on.
				if (key.trim().toLowerCase().startsWith("nombre.ca.")) {
					nombreCA = revocadosProps.getProperty(key);
					if (cert.getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap()).contains(nombreCA) || cert.getIssuerX500Principal().getName("RFC1779", mapaOID.gethmap()).contains(nombreCA)) {
						int i = 0;
						while (true) {
							// The index stops at the first gap, so with crl.<id>.0, .1 and .3
							// defined, only .0 and .1 are read.
							String crl = revocadosProps.getProperty("crl." + key.replaceFirst("nombre.ca.", "") + "." + (i++));
							if (crl == null) {
								String ldap = revocadosProps.getProperty("ldap." + key.replaceFirst("nombre.ca.", ""));
								// With an "ldap.<id>" base, directory-name distribution points are
								// turned into LDAP query URLs; names that parse as IA5String are
								// URIs already collected above, so only the names that fail to
								// parse are used.
								if (ldap != null && crlDistPoints != null) {
									DistributionPoint[] distPoints = crlDistPoints.getDistributionPoints();
									for (int j = 0; j < distPoints.length; j++)
										try {
											GeneralNames names = (GeneralNames) distPoints[j].getDistributionPoint().getName();
											GeneralName[] generalNames = names.getNames();
											for (int k = 0; k < generalNames.length; k++)
												try {
													ASN1IA5String.getInstance(generalNames[k].getName());
												} catch (Exception e) {
													try {
														// GeneralName.toString gives "4: CN=CRL1,O=Org";
														// dropping the tag, reversing the RDNs and rejoining
														// them yields ldap +
														// "/O=Org,CN=CRL1?certificateRevocationList;binary?base?objectclass=cRLDistributionPoint".
														List<String> namesArray = Arrays.asList(generalNames[k].toString().substring(2).trim().split(","));
														Collections.reverse(namesArray);
														StringBuilder listString = new StringBuilder();
														for (String s : namesArray)
															listString.append(s + ",");
														urls.add(ldap + "/" + listString.substring(0, listString.length() - 1)
																+ "?certificateRevocationList;binary?base?objectclass=cRLDistributionPoint");
													} catch (Exception e2) {
														continue;
													}
												}
										} catch (Exception e) {
											// No hacemos nada
										}
								}
								break;
							}

							// When the certificate carried no URLs, every configured crl entry for
							// this CA is added.
							if (numUrlsCert == 0) {
								urls.add(crl);
							} else {
								// numUrlsCert was captured before any additions, so this loop
								// walks only the certificate's own URLs and not the entries
								// appended during it.
								for (int j = 0; j < numUrlsCert; j++) {
									String urlCert = urls.get(j);
									// For an LDAP URL, each "cn=" RDN gives "<cn>.crl", and a
									// configured entry containing it is added; e.g.
									// "cn=CRL1,o=Org" matches an entry such as "crl/CRL1.crl".
									if (urlCert.startsWith("ldap")) {
										String[] partesUrl = urlCert.split("/");
										for (String parte : partesUrl) {
											String[] rdns = parte.split(",");
											for (String rdn : rdns) {
												if (rdn.toLowerCase().startsWith("cn=")) {
													String cnAComparar = rdn.replace("CN=", "").replace("cn=", "") + ".crl";
													if (crl.contains(cnAComparar))
														urls.add(crl);
												}
											}
										}
									} else {
										// A non-LDAP URL is reduced to the same crl/<decoded last
										// segment> form that ficheroCrlLocal produces, so the test
										// below matches it against local file entries; LDAP URLs
										// are tested there as whole URLs.
										urlCert = "crl" + System.getProperty("file.separator") + URLDecoder.decode(urlCert.substring(urlCert.lastIndexOf('/') + 1), "UTF-8");
									}
									
									if (crl.contains(urlCert))
										urls.add(crl);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// No hacemos nada
		} finally {
			IOUtils.closeQuietly(in);
		}
		// An empty result becomes null, which verificar reports as ERR_URL_OCSP_CRL.
		return urls.isEmpty() ? null : urls;
	}

}

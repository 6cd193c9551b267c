/*
 * Loads certificate stores from PKCS12 files, RACF rings or the Windows certificate stores, and
 * reads X.509 details from any opened KeyStore. A caller first opens a store with one of the
 * loaders, then passes it to the key pair or properties methods. Each method stands alone and the
 * class keeps no state apart from its logger.
 */
package com.calteto.mmdd.editran.util;

import com.calteto.mmdd.editran.sign.RACFConnector;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Clase dedicada a tareas de leer información del keystore y devolver certificados con su información.
 * 
 */
public class CertAnalyzer {
	private static final Logger LOGGER = LogManager.getLogger();	
	/**
	 * Type names of the Windows personal and trusted root stores, used by the two Windows loaders
	 * below.
	 */
	static final String WINDOWS_MY = "Windows-MY";
	static final String WINDOWS_ROOT = "Windows-ROOT";
	
	/**
	 * Chooses the encoding that ManejoFicheros uses for the path from the os string. Matching is
	 * case-sensitive against lowercase fragments, so os must already be lowercased: "linux"
	 * matches "nux" and gets ASCII, and "z/os" gets EBCDIC. The ASCII list is tested first, and a
	 * name matching neither list passes a null encoding on.
	 */
	public static KeyStore getKeyStore(String keyStorePath, char[] password, String os) throws FileNotFoundException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException {
		Request.LENGUAJE l = null;
		if (os.contains("win") || os.contains("unix") || os.contains("mac") || os.contains("hp.ux") || os.contains("sun os") || os.contains("sunos") || os.contains("solaris") || os.contains("os/400") || os.contains("nux") || os.contains("aix")) {
			LOGGER.info("Sistema operativo: "+os+". Usar codificación ASCII.");
			l = Request.LENGUAJE.ASCII;
		} else if (os.contains("z/os")) {
			LOGGER.info("Sistema operativo: "+os+". Usar codificación EBCDIC.");
			l = Request.LENGUAJE.EBCDIC;
		}
		InputStream in = ManejoFicheros.getInputStream(keyStorePath, l);
		RegisterProviders.register();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// Closing in finally releases the stream even when load fails on a wrong password or a
		// damaged file.
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		LOGGER.info("Petición de certificados completada.");
		return keyStore;
	}
	
	/**
	 * Always reads the file as ASCII, whatever the operating system, and otherwise follows the
	 * same register, load and close steps as getKeyStore.
	 */
	public static KeyStore getTrustStore(String trustStorePath, char[] password) throws IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		InputStream in = ManejoFicheros.getInputStream(trustStorePath, Request.LENGUAJE.ASCII);
		RegisterProviders.register();
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		try {
			trustStore.load(in, password);
		} finally {
			in.close();
		}
		return trustStore;
	}
	
	/**
	 * Delegates to the JCECCARACFKS reader with a fresh Request, putting the ring name first.
	 * RACFConnector catches its own exceptions and records the error in that Request, so here a
	 * failure shows only as a null return.
	 */
	public static KeyStore getRacfKeyStore(String userName, String ksfname, char[] storePass) 
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		return RACFConnector.getKeyStoreRacfCCA(new Request(), ksfname, userName, storePass);
	}

	/*
	 * Este método recibe un keystore ABIERTO y el nombre del privatekey y devuelve el KeyPair correspondiente.
	 * 
	 */
	public static java.security.KeyPair getKeyPairByAlias (KeyStore ks, String alias, char[] password) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
		// Aliases are trimmed and compared case-insensitively, so a stored " Firma " matches
		// "firma". The first match whose key is a PrivateKey wins, and null comes back when none
		// qualifies. The public key is taken from the certificate under the same alias.
		Enumeration<String> aliases = ks.aliases();
		while(aliases.hasMoreElements()) {
			String keyAlias = aliases.nextElement().trim();
			if(keyAlias.equalsIgnoreCase(alias)) {
				Key signatureKey = ks.getKey(keyAlias, password);
				if(signatureKey instanceof PrivateKey) {
					X509Certificate signerCertificate = (X509Certificate)ks.getCertificate(keyAlias);
					return new java.security.KeyPair(signerCertificate.getPublicKey(), (PrivateKey) signatureKey);
				}
			}
		}
		return null;
	}
	
	/**
	 * Windows-MY is read from the operating system, so load gets no stream and no password.
	 */
	public static KeyStore getKeyStoreWindows () throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = KeyStore.getInstance(WINDOWS_MY);
		keyStore.load(null, null);
		LOGGER.info("Petición de certificados propios de Windows completada.");
		return keyStore;
	}
	
	public static KeyStore getKeyStoreWindowsRoot () throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
		KeyStore keyStore = KeyStore.getInstance(WINDOWS_ROOT);
		keyStore.load(null, null);
		LOGGER.info("Petición de certificados de terceros de Windows completada.");
		return keyStore;
	}
	
	/**
	 * Builds one CertificateProperties per alias whose certificate is X.509, and only logs the
	 * other aliases. Names use RFC1779 with the MapaOID keyword map, and the serial is hex, so
	 * serial 4660 becomes "1234".
	 */
	public static List<CertificateProperties> getCertificatesProperties(KeyStore ks) throws KeyStoreException {
		List<CertificateProperties> cfProps = new ArrayList<CertificateProperties>();
		Enumeration<String> e = ks.aliases();
		
		while (e.hasMoreElements()) {
			String alias = e.nextElement();
			LOGGER.info("Procesando el certificado con alias "+alias+"...");
			List<String> errors = new ArrayList<String>();
			Certificate cert = ks.getCertificate(alias);
			if (cert instanceof X509Certificate) {
				
				X509Certificate x509cert = (X509Certificate) cert;
				MapaOID mapaOID = new MapaOID();
				String issuerDN = x509cert.getIssuerX500Principal().getName("RFC1779", mapaOID.gethmap());
				String subjectDN = x509cert.getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap());
				String startDate = x509cert.getNotBefore().toString();
				String expDate = x509cert.getNotAfter().toString();
				String serialNumber = x509cert.getSerialNumber().toString(16);
				
				//Comprobando la fecha de validez del certificado.
				try {
					// Validity is checked against the current time, and a failure adds a message
					// instead of stopping the listing.
					x509cert.checkValidity();
				} catch (CertificateExpiredException e1) {
					String error = "Este certificado ha caducado.";
					errors.add(error);
				} catch (CertificateNotYetValidException e1) {
					String error = "Este certificado aun no es valido.";
					errors.add(error);
				}
				
				CertificateProperties certProps = new CertificateProperties(alias, subjectDN, issuerDN, startDate, 
						expDate, errors, serialNumber );
				cfProps.add(certProps);		
				
				//Obtenemos la chain de certificados del certificado.
				Certificate[] certsChain = ks.getCertificateChain(alias);
				
				// Chain problems are appended to the same errors list object that was already
				// passed to the constructor.
				if (certsChain != null) {
					//Empieza en 1, porque el primer elemento es el certificado en sí, y ya lo hemos recorrido.
					for (int i = 1; i < certsChain.length; i++) {
						// Index 0 is the leaf checked above, so the loop starts at 1.
						cert = certsChain[i];
						if (cert instanceof X509Certificate) {
							x509cert = (X509Certificate) cert;
	
							//Comprobando la fecha de validez del certificado.
							try {
								x509cert.checkValidity();
							} catch (CertificateExpiredException e1) {
								String error = "El certificado de la cadena emitido por "+x509cert.getIssuerDN()+" y con numero de serie "+x509cert.getSerialNumber().toString(16)+" ha caducado.";
								errors.add(error);
							} catch (CertificateNotYetValidException e1) {
								String error = "El certificado de la cadena emitido por "+x509cert.getIssuerDN()+" y con numero de serie "+x509cert.getSerialNumber().toString(16)+" aun no es valido.";
								errors.add(error);
							} 
						} else {
							LOGGER.warn("El certificado de la cadena con alias "+alias+" no es X.509, no se ha podido procesar.");
						}
					}
				} else {
					LOGGER.warn("La cadena del certificado con alias "+alias+" es nula.");
				}
			} else {
				LOGGER.warn("El certificado con alias "+alias+" no es X.509, no se ha podido procesar.");
			}
		}
		return cfProps;
	}

	/**
	 * Returns the first alias equal to targetAlias ignoring case, or null. The cast has no type
	 * check, so the matched entry must hold an X.509 certificate, and only that certificate is
	 * checked, not its chain.
	 */
	public static CertificateProperties getCertificateFromAlias(KeyStore ks, String targetAlias) throws KeyStoreException {
		Enumeration<String> e = ks.aliases();
		MapaOID mapaOID = new MapaOID();
		while (e.hasMoreElements()) {
			String alias = e.nextElement();
			if (alias.equalsIgnoreCase(targetAlias.toLowerCase())) {
				Certificate c = ks.getCertificate(alias);
				X509Certificate x509cert = (X509Certificate) c;
				
				String issuerDN = x509cert.getIssuerX500Principal().getName("RFC1779", mapaOID.gethmap());
				String subjectDN = x509cert.getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap());
				String startDate = x509cert.getNotBefore().toString();
				String expDate = x509cert.getNotAfter().toString();
				String serialNumber = x509cert.getSerialNumber().toString(16);
				
				List<String> error = new ArrayList<String>();
				try {
					x509cert.checkValidity();
				} catch (CertificateExpiredException e1) {
					error.add("Este certificado ha caducado.");
				} catch (CertificateNotYetValidException e1) {
					error.add("Este certificado aun no es valido.");
				}
				
				CertificateProperties certProps = new CertificateProperties(alias, subjectDN, issuerDN, startDate, 
						expDate, error, serialNumber );
				return certProps;
			}
		}
		return null;
	}
}

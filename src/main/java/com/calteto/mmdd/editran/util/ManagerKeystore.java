package com.calteto.mmdd.editran.util;

import com.calteto.mmdd.editran.sign.GestionKeys;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.Arrays;

/**
 * Looks up issuer certificates in the keystores that match the request's store type.
 */
public class ManagerKeystore {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Método para obtener la AC Raiz
	 * @throws KeyStoreException 
	 */
	public Certificate getCARaiz (Request request, Certificate cert) throws KeyStoreException {
		// For FICHERO the Windows root store, the Windows MY store and the server truststore are
		// tried in that order, and the first match wins.
		LOGGER.debug("ManagerKeystore()-->");
		
		RegisterProviders.register();
		
		Certificate ca = null;
		
		switch(request.getTipoAlmacen()) {
		case FICHERO:
			// 1. Intentamos obtener la CA de la Raiz desde nuestro KeyStoreWindows.roots
			ca = searchKeystore(cert, GestionKeys.getKeyStoreWindowsRaiz(request));
			
			if (ca!=null)
				return ca;

			// 2. Intentamos obtener la CA de la Raiz desde nuestro KeyStoreWindows.MY
			ca = searchWindowsMyKeyStore(cert);
			
			if (ca!=null)
				return ca;

			// 3. Intentamos obtener la CA Raiz del truststore del servidor
			ca = searchKeystore(cert, GestionKeys.getTruststore(request));
			
			if (ca!=null)
				return ca;
			break;
			
		case RACF:
			// Intentamos obtener la CA Raiz del truststore de RACF
			ca = searchKeystore(cert, GestionKeys.getTrustStoreRacf(request));
			
			if (ca!=null)
				return ca;
			break;
			
		case HSM:
			// Intentamos obtener la CA Raiz del truststore de HSM
			ca = searchKeystore(cert, GestionKeys.getTrustStoreHsm(request));
			
			if (ca != null) {
				return ca;
			}
			
			break;
		default:
			break;
		}

		// Reached when no store yielded an issuer. The cast fails for non-X.509 certificates, so
		// the catch logs a generic message.
		try {
			LOGGER.error("Autoridad Certificadora " + ((X509Certificate)cert).getIssuerDN().toString() + " incorrecta");
		} catch (Exception e) {
			LOGGER.error("Autoridad Certificadora incorrecta", e);
		}

		return null;
	}

	/**
	 * The store is opened with a new Request, not the caller's.
	 */
	private Certificate searchWindowsMyKeyStore (Certificate cert) throws KeyStoreException {
		// Intentamos obtener la CA de la Raiz desde nuestro KeyStoreWindows.MY
		KeyStore keyStore = GestionKeys.getKeyStoreWindows(new Request());
		if (keyStore!=null) {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate certificate = (X509Certificate)keyStore.getCertificate(alias);

				try {
					// Only an entry encoding exactly like cert is used. The result is the first
					// chain member whose key verifies cert, which is cert itself when it is
					// self-signed.
					if (Arrays.areEqual(cert.getEncoded(), certificate.getEncoded())) {
						Certificate[] chain = keyStore.getCertificateChain(alias);
						for (Certificate ca : chain) {
							try {
								cert.verify(ca.getPublicKey());
								try {
									LOGGER.debug("Autoridad Certificadora " + ((X509Certificate)cert).getIssuerDN().toString() + " correcta");
								} catch (Exception e) {
									LOGGER.debug("Autoridad Certificadora correcta");
								}
								LOGGER.debug("<--ManagerKeystore()");
								return ca;
							}
							catch (Exception e) 
							{
								// No es su AC
							}
						}
					}
				} catch (Exception e) {
					// El contenido del certificado no es codificable
				}
			}
		}

		return null;
	}
	
	/**
	 * Returns the first entry, in aliases() order, whose public key verifies cert. Entries that
	 * fail, including ones without a certificate, are skipped.
	 */
	private Certificate searchKeystore (Certificate cert, KeyStore keyStore) throws KeyStoreException {
		// Intentamos obtener la CA desde el KeyStore pasado como parametro
		if (keyStore!=null) {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();

				Certificate certificateCA = keyStore.getCertificate(alias);
				try {
					cert.verify(certificateCA.getPublicKey());
					try {
						LOGGER.debug("Autoridad Certificadora " + ((X509Certificate)cert).getIssuerDN().toString() + " correcta");
					} catch (Exception e) {
						LOGGER.debug("Autoridad Certificadora correcta");
					}
					LOGGER.debug("<--ManagerKeystore()");
					return certificateCA;
				}
				catch (Exception e) 
				{
					// No es su AC
				}
			}
		}

		return null;
	}

	public List<Certificate> getCAChain (Request request, Certificate cert) {
		try {
			List<Certificate> certChain = new ArrayList<Certificate>();
			Certificate current = cert;
			Certificate next = getCARaiz (request, current);

			// Stops when no issuer is found or the issuer is current itself. For
			// leaf→intermediate→root the result is [intermediate, root], without the leaf. Any
			// exception returns null instead of a partial list.
			while (next != null && !current.equals(next)) {
				certChain.add(next);
				current = next;
				next = getCARaiz(request, current);
			}

			return certChain;
		} catch (Exception e) {
			return null;
		}
	}

}

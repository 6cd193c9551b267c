/*
 * Finds the private key and certificate chain of a signer in one of several stores: a PKCS#12
 * file, the Windows personal store, a PKCS#11 token, or a RACF key ring reached through
 * RACFConnector. The getFirmante* entry points pick the store location from the signer record or
 * from the request default. Except for RACF, they look up the stored passwords through
 * GestorClaves, open the store, and then match the signer by alias (getKeyPorAlias) or by subject
 * DN (getKeyPorDN). The store and key helpers log failures, write an error code and message into
 * the Request, and return null. The entry points turn that null into an Exception. For a token,
 * obtenerProveedorPkcs11 must run first, because its provider is the input to getFirmanteHsm.
 */
package com.calteto.mmdd.editran.sign;

import com.calteto.mmdd.editran.util.CertFirmante;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.GestorClaves;
import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.ManagerKeystore;
import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.MapaOID;
import com.calteto.mmdd.editran.util.MyX509Principal;
import com.calteto.mmdd.editran.util.RegisterProviders;
import com.calteto.mmdd.editran.util.Request;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GestionKeys {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared by every caller. In this class it is only passed to getName so the subject DN in the
     * debug log is written with its OID keywords.
     */
    static MapaOID mapaOID = new MapaOID();

    /**
     * Resolves a signer kept in a PKCS#12 file. With no path on the signer, it tries the default
     * file by alias, then the Windows personal store by DN, and throws if both fail. With a path,
     * it uses only that file and throws at the first step that fails.
     */
    public static KeyPair getFirmanteFichero(Request request, CertFirmante certificadoFirmante) throws Exception {
        CertFirmante certificadoRecuperado;
        KeyStore keyStore;
        KeyPair keyPair;
        // No path of its own, so passwords are looked up for the request's default keystore path,
        // and a null record simply moves the search on instead of failing.
        if (certificadoFirmante.getPathKeyStore() == null) {
            keyStore = null;
            certificadoRecuperado = GestorClaves.devolverFirmanteConClaves(Request.TIPO_ALMACEN.FICHERO, request.getPathKeyStoreDefecto(), certificadoFirmante.getIdCertFirmante(), certificadoFirmante.getContraFirmante(), certificadoFirmante.getDatosOpcionales());
            if (certificadoRecuperado != null) {
                // Only the keystore password comes from the stored record. A missing default file
                // or a wrong password leaves keyStore null and skips to the Windows store.
                keyStore = getKeyStorePorDefecto(request, certificadoRecuperado.getPassKeyStore());
            }
            if (keyStore != null) {
                // The alias searched for is the id on the caller's record, and the key password is
                // the one from the stored record.
                keyPair = getKeyPorAlias(request, keyStore, certificadoRecuperado.getPassKey(), certificadoFirmante);
                if (keyPair != null) {
                    return keyPair;
                }
            }
            // Fallback: here the same id is compared as a distinguished name against certificate
            // subjects, not as an alias. On platforms without this store type the call returns
            // null and the search ends in the exception below.
            keyStore = getKeyStoreWindows(request);
            if (keyStore != null) {
                keyPair = getKeyPorDN(request, keyStore, certificadoFirmante);
                if (keyPair != null) {
                    return keyPair;
                }
            }
            // Reached when neither the default file nor the Windows store gave a usable key. Any
            // detail was already written into the request by the helpers.
            throw new Exception("El certificado " + certificadoFirmante.getIdCertFirmante() + " no se ha encontrado en el sistema ni en el keystore por defecto.");
        } else {
            // An explicit path makes a missing password record a hard error, unlike the
            // default-path branch above.
            certificadoRecuperado = GestorClaves.devolverFirmanteConClaves(Request.TIPO_ALMACEN.FICHERO, certificadoFirmante.getPathKeyStore(), certificadoFirmante.getIdCertFirmante(), certificadoFirmante.getContraFirmante(), certificadoFirmante.getDatosOpcionales());
            if (certificadoRecuperado == null) {
                throw new Exception("No estan guardadas en FicheroKeyStores.txt las contrasenas para acceder al certificado " + certificadoFirmante.getIdCertFirmante() + ". " + "Se encuentra actualmente en modo FICHERO, es este el modo esperado?");
            }
            // Path and password both come from the stored record rather than the caller's, so the
            // record decides which file is actually opened.
            keyStore = getKeyStoreFichero(request, certificadoRecuperado.getPathKeyStore(), certificadoRecuperado.getPassKeyStore());
            if (keyStore == null) {
                throw new Exception("No se ha podido abrir el keystore " + certificadoRecuperado.getPathKeyStore() + ". No se ha encontrado o su contrasena no es correcta.");
            }
            keyPair = getKeyPorAlias(request, keyStore, certificadoRecuperado.getPassKey(), certificadoRecuperado);
            if (keyPair == null) {
                throw new Exception("No se ha encontrado el alias en el keystore " + certificadoRecuperado.getPathKeyStore());
            } else {
                return keyPair;
            }
        }
    }

    /**
     * Builds and registers the PKCS#11 provider for the signer's token. Its result is the one
     * expected by getFirmanteHsm, so this call has to come first.
     */
    public static IAIKPkcs11 obtenerProveedorPkcs11(CertFirmante certificadoFirmante, Request request) throws Exception {
        CertFirmante certificado;
        String tokenModulo;
        if (certificadoFirmante.getPathKeyStore() == null) {
            tokenModulo = request.getPathKeyStoreDefecto();
        } else {
            tokenModulo = certificadoFirmante.getPathKeyStore();
        }
        certificado = GestorClaves.devolverFirmanteConClaves(Request.TIPO_ALMACEN.HSM, tokenModulo, certificadoFirmante.getIdCertFirmante(), certificadoFirmante.getContraFirmante(), certificadoFirmante.getDatosOpcionales());
        if (certificado == null) {
            throw new Exception("No estan guardadas en FicheroHSM.txt las contrasenas para acceder al certificado " + certificadoFirmante.getIdCertFirmante() + ". " + "Se encuentra actualmente en modo HSM, es este el modo esperado?");
        }
        // For tokens, the stored record's path is the token label and its keystore password is the
        // user PIN. For example, a record with path "FIRMA_HSM" selects the slot whose trimmed
        // label is exactly "FIRMA_HSM".
        IAIKPkcs11 provider = getPkcs11Provider(request, certificado.getPathKeyStore(), new String(certificado.getPassKeyStore()));
        if (provider == null) {
            // getPkcs11Provider already put the reason (token error or label not found) into the
            // request, so that text is reused here.
            throw new Exception(request.getErrorMsg());
        }
        return provider;
    }

    /**
     * Repeats the password lookup from obtenerProveedorPkcs11 to get the key password and alias.
     * It then reads the key store of the given provider and finds the key by alias.
     */
    public static KeyPair getFirmanteHsm(Request request, CertFirmante certificadoFirmante, IAIKPkcs11 pkcs11) throws Exception {
        CertFirmante certificado;
        KeyStore keyStore;
        KeyPair keyPair;
        String tokenModulo;
        if (certificadoFirmante.getPathKeyStore() == null) {
            tokenModulo = request.getPathKeyStoreDefecto();
        } else {
            tokenModulo = certificadoFirmante.getPathKeyStore();
        }
        certificado = GestorClaves.devolverFirmanteConClaves(Request.TIPO_ALMACEN.HSM, tokenModulo, certificadoFirmante.getIdCertFirmante(), certificadoFirmante.getContraFirmante(), certificadoFirmante.getDatosOpcionales());
        if (certificado == null) {
            throw new Exception("No estan guardadas en FicheroHSM.txt las contrasenas para acceder al certificado " + certificadoFirmante.getIdCertFirmante() + ". " + "Se encuentra actualmente en modo HSM, es este el modo esperado?");
        }
        // Null only when loading the token's key store fails, and the cause is then recorded in
        // the request.
        keyStore = getKeyStoreHsm(request, pkcs11);
        if (keyStore == null) {
            throw new Exception("No se ha podido acceder al token " + certificado.getPathKeyStore());
        }
        keyPair = getKeyPorAlias(request, keyStore, certificado.getPassKey(), certificado);
        if (keyPair == null) {
            throw new Exception("No se ha encontrado el certificado de alias " + certificado.getIdCertFirmante() + " en el token " + certificado.getPathKeyStore());
        } else {
            return keyPair;
        }
    }

    /**
     * Resolves a signer in a RACF key ring. The ring name and the owning user each fall back to
     * the request defaults when the signer leaves them null, and no password lookup is made.
     */
    public static KeyPair getFirmanteRacf(Request request, CertFirmante certificadoFirmante) throws Exception {
        String usuarioRacf;
        String nombreAnillo;
        KeyStore keyStore;
        KeyPair keyPair;
        if (certificadoFirmante.getPathKeyStore() == null) {
            nombreAnillo = request.getPathKeyStoreDefecto();
        } else {
            nombreAnillo = certificadoFirmante.getPathKeyStore();
        }
        if (certificadoFirmante.getUsuarioRACF() == null) {
            usuarioRacf = request.getUsuarioRACFDefecto();
        } else {
            usuarioRacf = certificadoFirmante.getUsuarioRACF();
        }
        keyStore = getKeyStoreRacfCCA(request, nombreAnillo, usuarioRacf);
        if (keyStore == null) {
            throw new Exception("No se ha podido acceder al anillo " + nombreAnillo);
        }
        // Access to ring keys depends on the RACF user rather than a password, so the key is read
        // with a null password.
        keyPair = getKeyPorAlias(request, keyStore, null, certificadoFirmante);
        if (keyPair == null) {
            throw new Exception("No se ha encontrado el certificado de alias " + certificadoFirmante.getIdCertFirmante() + " en el anillo " + nombreAnillo + ". " + "Dispone el usuario de acceso a las claves privadas en el anillo correspondiente?");
        } else {
            return keyPair;
        }
    }

    /**
     * Opens a PKCS#12 file with the given store password. Every failure, from a missing file to a
     * wrong password, yields null with ERR_READ_KEYSTORE and the cause message recorded in the
     * request.
     */
    public static KeyStore getKeyStoreFichero(Request request, String pathKeyStore, char[] passKS) {
        InputStream certStream = null;
        KeyStore keyStore;
        // Providers are registered before getInstance so that the "PKCS12" type can be resolved.
        RegisterProviders.register();
        try {
            certStream = ManejoFicheros.getInputStream(pathKeyStore, request.getLengMachOrg());
            keyStore = KeyStore.getInstance("PKCS12");
            // The password both decrypts and checks the file's integrity, so a wrong value fails
            // here and lands in the catch below.
            keyStore.load(certStream, passKS);
            return keyStore;
        } catch (Exception e) {
            Codes codigoError = Codes.ERR_READ_KEYSTORE;
            LOGGER.error(codigoError.getMensaje(), e);
            request.setRetProc(codigoError.getCodigo());
            request.setErrorMsg(codigoError.getMensaje() + e.getMessage());
            return null;
        } finally {
            // closeQuietly accepts a null stream, which covers the case where opening the file
            // itself threw.
            IOUtils.closeQuietly(certStream);
        }
    }
    
    /**
     * Same as getKeyStoreFichero, but the path and password come from the request's trust store
     * settings instead of parameters.
     */
    public static KeyStore getTruststore(Request request) {
        InputStream certStream = null;
        KeyStore keyStore;
        RegisterProviders.register();
        try {
            certStream = ManejoFicheros.getInputStream(request.getPathTrustStore(), request.getLengMachOrg());
            keyStore = KeyStore.getInstance("PKCS12");

            // The password is rebuilt as a fresh char array from a String before load.
            keyStore.load(certStream, new String(request.getPassTrustStore()).toCharArray());

            return keyStore;
        } catch (Exception e) {
            Codes codigoError = Codes.ERR_READ_KEYSTORE;
            LOGGER.error(codigoError.getMensaje(), e);
            request.setRetProc(codigoError.getCodigo());
            request.setErrorMsg(codigoError.getMensaje() + e.getMessage());
            return null;
        } finally {
            IOUtils.closeQuietly(certStream);
        }
    }

    /**
     * Opens the default keystore file only if it exists. A missing file returns null without
     * recording any error, so the caller can silently try the next store.
     */
    public static KeyStore getKeyStorePorDefecto(Request request, char[] passKS) {
        KeyStore keyStore;
        try {
            if (ManejoFicheros.exists(request.getPathKeyStoreDefecto(), request.getLengMachOrg())) {
                keyStore = getKeyStoreFichero(request, request.getPathKeyStoreDefecto(), passKS);
            } else {
                keyStore = null;
            }
            return keyStore;
        } catch (Exception e) {
            Codes codigoError = Codes.ERR_READ_KEYSTORE;
            LOGGER.error(codigoError.getMensaje(), e);
            request.setRetProc(codigoError.getCodigo());
            request.setErrorMsg(codigoError.getMensaje() + e.getMessage());
            return null;
        }
    }

    /**
     * Opens the current user's Windows personal certificate store through the JCA "Windows-MY"
     * type.
     */
    public static KeyStore getKeyStoreWindows(Request request) {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("Windows-MY");
            // OS-backed stores take no stream or password, so null for both is the usual way to
            // load them.
            keyStore.load(null, null);
            return keyStore;
        } catch (KeyStoreException kse) {
            return null;
        } catch (Exception e) {
            Codes codigoError = Codes.ERR_READ_KEYSTORE;
            LOGGER.error(codigoError.getMensaje(), e);
            request.setRetProc(codigoError.getCodigo());
            request.setErrorMsg(codigoError.getMensaje() + e.getMessage());
            return null;
        }
    }

    /**
     * Same pattern for the Windows trusted root store ("Windows-ROOT").
     */
    public static KeyStore getKeyStoreWindowsRaiz(Request request) {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("Windows-ROOT");
        } catch (Exception e) {
            return null;
        }
        try {
            keyStore.load(null, null);
            return keyStore;
        } catch (Exception e) {
            Codes codigoError = Codes.ERR_READ_KEYSTORE;
            LOGGER.error(codigoError.getMensaje(), e);
            request.setRetProc(codigoError.getCodigo());
            request.setErrorMsg(codigoError.getMensaje() + e.getMessage());
            return null;
        }
    }

    /**
     * These three methods delegate to RACFConnector. The first two pass null as the last argument.
     */
    public static KeyStore getKeyStoreRacf(Request request, String nombreRing, String nombreDueno) {
        return RACFConnector.getKeyStoreRacf(request, nombreRing, nombreDueno, null);
    }

    public static KeyStore getKeyStoreRacfCCA(Request request, String nombreRing, String nombreDueno) {
        return RACFConnector.getKeyStoreRacfCCA(request, nombreRing, nombreDueno, null);
    }

    public static KeyStore getTrustStoreRacf(Request request) {
        return RACFConnector.getTrustStoreRacf(request);
    }

    /**
     * Obtiene un proveedor PKCS11 a partir de una librería de claves
     *
     * @param request datos iniciales de la petición
     * @param tokenLabel etiqueta del token a obtener
     * @param passTrustStore pin de acceso al token
     * @return proveedor PKCS11 registrado, o null si no se pudo obtener el token
     */
    public static IAIKPkcs11 getPkcs11Provider(Request request, String tokenLabel, String passTrustStore) {
        Module pkcs11Module;
        IAIKPkcs11 pkcs11Provider;
        Properties properties = new Properties();

        // The native PKCS#11 library path comes from the request and the PIN from the parameter.
        // The same Properties object gets SLOT_ID added later, before the provider is built.
        properties.setProperty("PKCS11_NATIVE_MODULE", request.getPathLibreria());
        properties.setProperty("USER_PIN", passTrustStore);
        pkcs11Module = IAIKPkcs11.getModule(properties);

        String slotId = null;
        try {
            // Passing true lists only slots that currently hold a token.
            for (Slot slot : pkcs11Module.getSlotList(true)) {
                // PKCS#11 token labels are fixed-width and blank-padded, so the label is trimmed
                // before the exact, case-sensitive comparison. If no label matches, slotId stays
                // null and the token is reported as not found.
                if (slot.getToken().getTokenInfo().getLabel().trim().equals(tokenLabel)) {
                    slotId = Long.toString(slot.getSlotID());
                    break;
                }
            }
        } catch (TokenException e) {
            Codes codigoError = Codes.ERR_READ_KEYSTORE;
            LOGGER.error(codigoError.getMensaje() + ". Error al tratar de obtener el token: " + e.getMessage(), e);
            request.setRetProc(codigoError.getCodigo());
            request.setErrorMsg(codigoError.getMensaje() + ". Error al tratar de obtener el token: " + e.getMessage());
            return null;
        }

        if (slotId == null) {
            Codes codigoError = Codes.ERR_READ_KEYSTORE;
            LOGGER.error(codigoError.getMensaje() + ". No se ha encontrado el token " + tokenLabel);
            request.setRetProc(codigoError.getCodigo());
            request.setErrorMsg(codigoError.getMensaje() + ". No se ha encontrado el token " + tokenLabel);
            return null;
        }
        // The slot id is stored as a decimal string of the numeric id. For example, slot 3 gives
        // "3".
        properties.put("SLOT_ID", slotId);
        pkcs11Provider = new IAIKPkcs11(properties);
        // Adding the provider makes it visible to JCA lookups by the rest of the program, beyond
        // the returned object.
        Security.addProvider(pkcs11Provider);

        return pkcs11Provider;
    }

    /**
     * Loads the key store of an already built token provider. Null, with the cause recorded, means
     * the load failed.
     */
    public static KeyStore getKeyStoreHsm(Request request, IAIKPkcs11 pkcs11Provider) {
        KeyStore keyStore = pkcs11Provider.getTokenManager().getKeyStore();
        try {
            // Token-backed stores are opened without a stream. Access comes from the PIN given
            // when the provider was built.
            keyStore.load(null, null);
            return keyStore;
        } catch (Exception e) {
            Codes codigoError = Codes.ERR_READ_KEYSTORE;
            LOGGER.error(codigoError.getMensaje(), e);
            request.setRetProc(codigoError.getCodigo());
            request.setErrorMsg(codigoError.getMensaje() + e.getMessage());
            return null;
        }
    }

    /**
     * Opens the trust store on a token. The label comes from the request's trust store path and
     * the PIN from its trust store password. Unlike getPkcs11Provider, the provider built here is
     * only used to reach its key store and is not added to Security.
     */
    public static KeyStore getTrustStoreHsm(Request request) {
        Module pkcs11Module;
        IAIKPkcs11 pkcs11Provider;
        Properties properties = new Properties();
        KeyStore keyStore;

        properties.setProperty("PKCS11_NATIVE_MODULE", request.getPathLibreria());
        properties.setProperty("USER_PIN", new String(request.getPassTrustStore()));
        pkcs11Module = IAIKPkcs11.getModule(properties);

        String slotId = null;
        try {
            for (Slot slot : pkcs11Module.getSlotList(true)) {
                // The label comparison is the same as in getPkcs11Provider: trimmed, exact and
                // case-sensitive.
                if (slot.getToken().getTokenInfo().getLabel().trim().equals(request.getPathTrustStore())) {
                    slotId = Long.toString(slot.getSlotID());
                    break;
                }
            }
        } catch (TokenException e) {
            LOGGER.error("Error al tratar de obtener el token: " + e.getMessage(), e);
            request.setRetProc((byte) 120); // TODO determinar el código de vuelta
            request.setErrorMsg("Error al tratar de obtener el token: " + e.getMessage());
            return null;
        }

        if (slotId == null) {
            Codes codigoError = Codes.ERR_READ_KEYSTORE;
            LOGGER.error(codigoError.getMensaje() + ". No se ha encontrado el token " + request.getPathTrustStore());
            request.setRetProc(codigoError.getCodigo());
            request.setErrorMsg(codigoError.getMensaje() + ". No se ha encontrado el token " + request.getPathTrustStore());
            return null;
        }
        // The slot id goes into the same Properties that already hold the library path and PIN,
        // and the provider is built from them.
        properties.put("SLOT_ID", slotId);
        pkcs11Provider = new IAIKPkcs11(properties);

        keyStore = pkcs11Provider.getTokenManager().getKeyStore();
        try {
            keyStore.load(null, null);
            return keyStore;
        } catch (Exception e) {
            Codes codigoError = Codes.ERR_READ_KEYSTORE;
            LOGGER.error(codigoError.getMensaje(), e);
            request.setRetProc(codigoError.getCodigo());
            request.setErrorMsg(codigoError.getMensaje() + e.getMessage());
            return null;
        }
    }

    /**
     * Recupera de un keystore una clave privada de firma, buscando el
     * certificado cuyo DN coincide con el identificador del firmante. El
     * keystore puede ser obtenido con el metodo getKeyStoreWindows.
     *
     * @param request Datos de la petición.
     * @param keyStore Keystore de donde extraer la clave.
     * @param certificado datos del firmante buscado.
     * @return claves del firmante.
     */
    public static KeyPair getKeyPorDN(Request request, KeyStore keyStore, CertFirmante certificado) {
        KeyPair claves;
        // Remembers that a certificate with a matching DN was seen but rejected for signing. This
        // lets the end of the search report that case apart from "not found".
        boolean certNoFirma = false;
        try {
            Enumeration<String> enumeration = keyStore.aliases();
            /*Se recorre el fichero keystore bien hasta encontrar el certificado
            de firma o hasta acabar todos*/
            while (enumeration.hasMoreElements()) {
                String keyAlias = enumeration.nextElement();
                try {
					// A continuacion obtenemos la clave privada, el certificado raiz
                    // y la cadena de certificados
                    Key key = keyStore.getKey(keyAlias, null);
                    // Entries that hold only a certificate, or whose key is not private, are
                    // skipped. The key is requested without a password, which suits OS-backed
                    // stores such as the one from getKeyStoreWindows.
                    if (key instanceof PrivateKey) {
                        Certificate[] cadena = keyStore.getCertificateChain(keyAlias);
                        // Position 0 of the chain is the entity's own certificate.
                        X509Certificate cert = (X509Certificate) cadena[0];
                        X509Certificate rootCert = null;
                        // A chain of length one has no position 1. The index exception is
                        // swallowed, and rootCert stays null for a self-signed certificate.
                        try {
                            rootCert = (X509Certificate) cadena[1];
                        } catch (Exception e) {// Es auto firmado y no hay cert raiz
                        }
                        LOGGER.debug("DN: " + cert.getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap()));
                        // The DN match is done by comparaDN on the parsed names, not by string
                        // equality.
                        if (comparaDN(cert.getSubjectX500Principal(), certificado.getIdCertFirmante())) {//El dn del certificado y el identificador del firmante coinciden
                            boolean[] keyUsageArray = cert.getKeyUsage();
                            // Key usage bits 0 and 1 are digitalSignature and nonRepudiation. For
                            // example, a certificate allowing only keyEncipherment gives
                            // [false,false,true,...] and is rejected, while one without the
                            // extension gives null and is accepted.
                            if (keyUsageArray == null || keyUsageArray[0] || keyUsageArray[1]) {// Debe ser usado para firma, si no conoce el KeyUsage se acepta
                                LOGGER.debug("Certificado encontrado");
                                X509Certificate[] cadenaPublicaArray = null;
                                List<Certificate> cadenaPublica;
                                //Completa cadena si esta recortada
                                cadenaPublica = new ManagerKeystore().getCAChain(request, cert);
                                if (cadenaPublica != null) {
                                    cadenaPublicaArray = new X509Certificate[cadenaPublica.size()];
                                    for (int i = 0; i < cadenaPublica.size(); i++) {
                                        cadenaPublicaArray[i] = (X509Certificate) cadenaPublica.get(i);
                                    }
                                }
                                // The fifth KeyPair argument is always null here, and the signer's
                                // optional data is passed through.
                                claves = new KeyPair((PrivateKey) key, cert, rootCert, cadenaPublicaArray, null, certificado.getDatosOpcionales());
                                return claves;
                            }
                            // The search goes on after a rejected match, so a later alias with the
                            // same DN and a signing usage can still be returned.
                            certNoFirma = true;
                        }
                    }
                } catch (KeyStoreException e) {
                    Codes codigoError = Codes.ERR_READ_KEY;
                    LOGGER.error(codigoError.getMensaje(), e);
                    request.setRetProc(codigoError.getCodigo());
                    request.setErrorMsg(codigoError.getMensaje() + e.getMessage());
                    return null;
                } catch (NoSuchAlgorithmException e) {
                    Codes codigoError = Codes.ERR_READ_KEY;
                    LOGGER.error(codigoError.getMensaje(), e);
                    request.setRetProc(codigoError.getCodigo());
                    request.setErrorMsg(codigoError.getMensaje() + e.getMessage());
                    return null;
                } catch (UnrecoverableKeyException e) {
                    Codes codigoError = Codes.ERR_READ_KEY;
                    LOGGER.error(codigoError.getMensaje(), e);
                    request.setRetProc(codigoError.getCodigo());
                    request.setErrorMsg(codigoError.getMensaje() + e.getMessage());
                    return null;
                }
            }
            // This exception is caught by the outer catch just below. The caller still gets null,
            // but the request then holds ERR_READ_KEYSTORE with this message.
            if (certNoFirma) {
                throw new Exception("La clave privada " + certificado.getIdCertFirmante() + " no se puede usar para firma digital");
            }
            return null;
        } catch (Exception e) {
            Codes codigoError = Codes.ERR_READ_KEYSTORE;
            LOGGER.error(codigoError.getMensaje(), e);
            request.setRetProc(codigoError.getCodigo());
            request.setErrorMsg(codigoError.getMensaje() + e.getMessage());
            return null;
        }
    }

    /**
     * Parses both names into MyX509Principal, one from the DER encoding and one from the string,
     * and compares them with its equals(..., false). Any parse error is logged and counts as no
     * match.
     */
    private static boolean comparaDN(X500Principal dn1, String dn2) {
        try {
            MyX509Principal x500 = new MyX509Principal(dn1.getEncoded());
            MyX509Principal principal2 = new MyX509Principal(dn2);
            return x500.equals(principal2, false);
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
            return false;
        }
    }

    /**
     * String-to-string form of the same comparison. An unparsable DN on either side returns false.
     */
    public static boolean comparaDN(String dn1, String dn2) {
        try {
            MyX509Principal x500 = new MyX509Principal(dn1);
            MyX509Principal principal2 = new MyX509Principal(dn2);
            return x500.equals(principal2, false);
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
            return false;
        }
    }

    /**
     * Recupera de un fichero keystore una clave privada de firma, buscando por
     * el alias.
     *
     * @param request Datos de la petición.
     * @param keyStore Keystore de donde extraer la clave.
     * @param password Password de la clave privada.
     * @param certificado datos del firmante buscado.
     * @return claves del firmante.
     */
    public static KeyPair getKeyPorAlias(Request request, KeyStore keyStore, char[] password, CertFirmante certificado) {
        // Unlike getKeyPorDN, the match here is on the alias name, and the key is read with the
        // given password.
        List<Certificate> cadenaPublica;
        KeyPair claves = null;
        boolean certNoFirma = false;
        Key key;
        Certificate[] cadena;
        X509Certificate cert, rootCert;
        try {
            Enumeration<String> enumeration = keyStore.aliases();
            /*Se recorre el fichero keystore bien hasta encontrar el certificado
            de firma o hasta acabar todos*/
            while (enumeration.hasMoreElements()) {
                // Aliases are trimmed before comparing and before reading the key, so padded
                // aliases still match.
                String keyAlias = enumeration.nextElement().trim();
                LOGGER.debug("Alias: " + keyAlias);
                // The match ignores case. For example, an alias " Firma01 " matches the id
                // "FIRMA01".
                if (keyAlias.equalsIgnoreCase(certificado.getIdCertFirmante())) {
                    // A continuacion obtenemos la clave privada, el certificado raiz
                    // y la cadena de certificados
                    key = keyStore.getKey(keyAlias, password);
                    // A matching alias that holds no private key is passed over without marking
                    // certNoFirma.
                    if (key instanceof PrivateKey) {
                        cadena = keyStore.getCertificateChain(keyAlias);
                        cert = (X509Certificate) cadena[0];
                        rootCert = null;
                        try {
                            rootCert = (X509Certificate) cadena[1];
                        } catch (Exception e) {// Es auto firmado y no hay cert raiz
                        }
                        //Completa cadena si esta recortada
                        X509Certificate[] cadenaPublicaArray = null;
                        // Here the chain is completed before the key usage check, so getCAChain
                        // also runs for certificates that end up rejected.
                        cadenaPublica = new ManagerKeystore().getCAChain(request, cert);
                        if (cadenaPublica != null) {
                            cadenaPublicaArray = new X509Certificate[cadenaPublica.size()];
                            for (int i = 0; i < cadenaPublica.size(); i++) {
                                cadenaPublicaArray[i] = (X509Certificate) cadenaPublica.get(i);
                            }
                        }
                        boolean[] keyUsageArray = cert.getKeyUsage();
                        // Uses the same key usage rule as getKeyPorDN: digitalSignature or
                        // nonRepudiation set, or no extension at all.
                        if (keyUsageArray == null || keyUsageArray[0] || keyUsageArray[1]) {// Debe ser usado para firma
                            claves = new KeyPair((PrivateKey) key, cert, rootCert, cadenaPublicaArray, null, certificado.getDatosOpcionales());
                            return claves;
                        }
                        certNoFirma = true;
                    }
                }
            }
            // Only a rejected match gets this message. An alias that is not there at all returns
            // null with no error recorded.
            if (certNoFirma) {
                throw new Exception("La clave privada " + certificado.getIdCertFirmante() + " no se puede usar para firma digital");
            }
            return null;
        } catch (Exception e) {
            Codes codigoError = Codes.ERR_READ_KEYSTORE;
            LOGGER.error(codigoError.getMensaje(), e);
            request.setRetProc(codigoError.getCodigo());
            request.setErrorMsg(codigoError.getMensaje() + e.getMessage());
            return null;
        }
    }


}

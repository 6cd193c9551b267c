package com.calteto.mmdd.editran;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

/**
 * Tokens de SoftHSM2 para las pruebas: softhsm2-util crea los tokens (en la carpeta de
 * SOFTHSM2_CONF, que fija el pom) y la clave, el certificado y las CAs de confianza se ponen con
 * PKCS#11.
 */
public class Hsm {

	public static final String LIBRERIA = "/usr/lib/softhsm/libsofthsm2.so";
	private static final String PIN_SO = "so-1234";
	private static boolean preparado;

	/**
	 * Crea una vez por proceso los tokens de todas las pruebas (etiqueta y PIN): SoftHSM2 solo ve los
	 * tokens que existen cuando se carga la libreria.
	 */
	public static synchronized void preparar() throws Exception {
		if (preparado) {
			return;
		}
		File conf = new File(System.getenv("SOFTHSM2_CONF"));
		File tokens = new File(conf.getAbsoluteFile().getParentFile(), "tokens");
		// Los tokens de otra ejecucion no cuentan
		org.apache.commons.io.FileUtils.deleteDirectory(tokens);
		tokens.mkdirs();
		Files.writeString(conf.toPath(), "directories.tokendir = " + tokens.getAbsolutePath() + "\n");
		for (String[] token : new String[][] { { "FIRMAS", "1234" }, { "CAS", "4321" }, { "SERVICIO-FIRMAS", "1111" }, { "SERVICIO-CAS", "2222" } }) {
			Process proceso = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", token[0], "--pin", token[1],
					"--so-pin", PIN_SO).redirectErrorStream(true).start();
			String salida = new String(proceso.getInputStream().readAllBytes());
			if (proceso.waitFor() != 0) {
				throw new IllegalStateException(salida);
			}
		}
		preparado = true;
	}

	private static Slot slot(String etiqueta) throws Exception {
		Module modulo = Module.getInstance(LIBRERIA);
		try {
			modulo.initialize(null);
		} catch (TokenException e) {
			// Ya inicializado
		}
		for (Slot slot : modulo.getSlotList(true)) {
			if (slot.getToken().getTokenInfo().getLabel().trim().equals(etiqueta)) {
				return slot;
			}
		}
		throw new IllegalStateException("No hay token " + etiqueta);
	}

	/** Guarda la clave y la cadena del certificado bajo el alias. */
	public static void guardarClave(String etiqueta, String pin, String alias, Pki firmante) throws Exception {
		Provider proveedor = Security.getProvider("SunPKCS11")
				.configure("--name=pruebas" + System.nanoTime() + "\nlibrary=" + LIBRERIA + "\nslot=" + slot(etiqueta).getSlotID() + "\n");
		KeyStore token = KeyStore.getInstance("PKCS11", proveedor);
		token.load(null, pin.toCharArray());
		token.setKeyEntry(alias, firmante.claves.getPrivate(), null, firmante.cadena());
	}

	/** Guarda un certificado de confianza (CKA_TRUSTED, que solo puede poner el SO). */
	public static void guardarCa(String etiqueta, String alias, X509Certificate ca) throws Exception {
		Session sesion = slot(etiqueta).getToken().openSession(Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RW_SESSION, null, null);
		try {
			sesion.login(Session.UserType.SO, PIN_SO.toCharArray());
			X509PublicKeyCertificate cert = new X509PublicKeyCertificate();
			cert.getToken().setBooleanValue(true);
			cert.getPrivate().setBooleanValue(false);
			cert.getTrusted().setBooleanValue(true);
			cert.getLabel().setCharArrayValue(alias.toCharArray());
			cert.getId().setByteArrayValue(alias.getBytes());
			cert.getSubject().setByteArrayValue(ca.getSubjectX500Principal().getEncoded());
			cert.getIssuer().setByteArrayValue(ca.getIssuerX500Principal().getEncoded());
			cert.getSerialNumber().setByteArrayValue(new org.bouncycastle.asn1.ASN1Integer(ca.getSerialNumber()).getEncoded());
			cert.getValue().setByteArrayValue(ca.getEncoded());
			sesion.createObject(cert);
		} finally {
			sesion.closeSession();
		}
	}
}

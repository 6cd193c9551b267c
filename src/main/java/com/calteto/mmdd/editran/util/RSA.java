package com.calteto.mmdd.editran.util;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;

/**
 * Cifrado RSA (PKCS#1 v1.5) de la password del proxy que se envia al servicio OCSP remoto.
 */
public class RSA {

	public static final String ALGORITMO = "RSA/ECB/PKCS1Padding";

	public static byte[] rsaEncrypt(byte[] datos, Key clave) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(ALGORITMO);
		cipher.init(Cipher.ENCRYPT_MODE, clave);
		return cipher.doFinal(datos);
	}
}

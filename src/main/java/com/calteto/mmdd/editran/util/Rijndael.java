package com.calteto.mmdd.editran.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifrado AES de los valores que las herramientas del programa guardan en sus ficheros de
 * configuracion (contrasenas de xades.properties, FicheroKeyStores.txt, revocados.properties).
 */
public class Rijndael {

	private static final String ALGORITMO = "AES/ECB/PKCS5Padding";
	private static final SecretKey CLAVE = new SecretKeySpec(new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}, "AES");

	public static byte[] encrypt(byte[] datos) throws GeneralSecurityException {
		return encrypt(datos, CLAVE);
	}

	public static byte[] decrypt(byte[] datos) throws GeneralSecurityException {
		return decrypt(datos, CLAVE);
	}

	public static byte[] encrypt(byte[] datos, SecretKey clave) throws GeneralSecurityException {
		return cifrar(Cipher.ENCRYPT_MODE, datos, clave);
	}

	public static byte[] decrypt(byte[] datos, SecretKey clave) throws GeneralSecurityException {
		return cifrar(Cipher.DECRYPT_MODE, datos, clave);
	}

	private static byte[] cifrar(int modo, byte[] datos, SecretKey clave) throws GeneralSecurityException {
		// Un valor vacio se guarda vacio
		if (datos.length == 0) {
			return datos;
		}
		Cipher cipher = Cipher.getInstance(ALGORITMO);
		cipher.init(modo, clave);
		return cipher.doFinal(datos);
	}
}

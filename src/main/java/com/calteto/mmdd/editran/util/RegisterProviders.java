package com.calteto.mmdd.editran.util;

import java.security.Security;

import iaik.xml.crypto.XSecProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Registra los proveedores criptograficos que usa el programa: BouncyCastle y XSECT (firmas XML y
 * XAdES). Se puede llamar tantas veces como se quiera: un proveedor ya registrado no se vuelve a
 * anadir.
 */
public class RegisterProviders {

	private static final Logger LOGGER = LogManager.getLogger();

	public static synchronized void register() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
			LOGGER.debug("Registrado el proveedor {}", BouncyCastleProvider.PROVIDER_NAME);
		}
		if (Security.getProvider("XSECT") == null) {
			Security.addProvider(new XSecProvider());
			LOGGER.debug("Registrado el proveedor XSECT");
		}
	}
}

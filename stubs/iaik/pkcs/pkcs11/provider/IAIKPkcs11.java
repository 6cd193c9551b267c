/*
 * Stand-in for the IAIK PKCS#11 provider iaik.pkcs.pkcs11.provider.IAIKPkcs11 (not served by any
 * registry). Each instance is a provider of its own name over a SunPKCS11 instance of the JDK for
 * the token in slot SLOT_ID of the library PKCS11_NATIVE_MODULE; getModule gives the served
 * iaik.pkcs.pkcs11 Module of that library. Needs
 * --add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED.
 */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class IAIKPkcs11 extends Provider {

	private static final long serialVersionUID = 1L;
	private static final AtomicInteger INSTANCIAS = new AtomicInteger();

	private final transient Provider sunPkcs11;
	private final transient TokenManager tokenManager;

	public IAIKPkcs11(Properties propiedades) {
		super("IAIKPkcs11-" + INSTANCIAS.incrementAndGet(), "1.0", "PKCS#11 sobre SunPKCS11");
		String configuracion = "--name=" + getName() + "\nlibrary=" + propiedades.getProperty("PKCS11_NATIVE_MODULE")
				+ "\nslot=" + propiedades.getProperty("SLOT_ID") + "\n";
		sunPkcs11 = Security.getProvider("SunPKCS11").configure(configuracion);
		String pin = propiedades.getProperty("USER_PIN");
		tokenManager = new TokenManager(sunPkcs11, pin == null ? null : pin.toCharArray());
	}

	/**
	 * The module of the library, initialized; IllegalArgumentException when it cannot be loaded or
	 * initialized.
	 */
	public static Module getModule(Properties propiedades) {
		try {
			Module modulo = Module.getInstance(propiedades.getProperty("PKCS11_NATIVE_MODULE"));
			try {
				modulo.initialize(null);
			} catch (PKCS11Exception e) {
				// Already initialized in this process
				if (e.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
					throw e;
				}
			}
			return modulo;
		} catch (IOException | TokenException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public TokenManager getTokenManager() {
		return tokenManager;
	}

	@Override
	public synchronized Service getService(String tipo, String algoritmo) {
		return sunPkcs11.getService(tipo, algoritmo);
	}

	@Override
	public synchronized Set<Service> getServices() {
		return sunPkcs11.getServices();
	}
}

/*
 * Stand-in for IAIK-JCE iaik.security.md.SHA (not served by any registry): SHA-1 through the JDK's
 * MessageDigest. digest() resets it, so an instance can be reused.
 */
package iaik.security.md;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA {

	private final MessageDigest md;

	public SHA() {
		this("SHA-1");
	}

	protected SHA(String algoritmo) {
		try {
			md = MessageDigest.getInstance(algoritmo);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] datos) {
		md.update(datos);
	}

	public void update(byte dato) {
		md.update(dato);
	}

	public byte[] digest() {
		return md.digest();
	}
}

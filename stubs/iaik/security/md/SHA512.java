/*
 * Stand-in for IAIK-JCE iaik.security.md.SHA512 (not served by any registry): SHA-512 through the
 * JDK's MessageDigest.
 */
package iaik.security.md;

public class SHA512 extends SHA {

	public SHA512() {
		super("SHA-512");
	}
}

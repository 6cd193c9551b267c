/*
 * Stand-in for IAIK-JCE iaik.pkcs.PKCSParsingException (not served by any registry): a PKCS#7
 * structure that cannot be parsed.
 */
package iaik.pkcs;

public class PKCSParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public PKCSParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}

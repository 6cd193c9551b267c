/*
 * Stand-in for IAIK-JCE iaik.asn1.CodingException (not served by any registry).
 */
package iaik.asn1;

public class CodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public CodingException(String message, Throwable cause) {
		super(message, cause);
	}
}

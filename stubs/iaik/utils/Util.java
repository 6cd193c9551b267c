/*
 * Stand-in for IAIK-JCE iaik.utils.Util (not served by any registry): stream copy.
 */
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {

	/** Copies in to out until the end of in; the buffer may be null. */
	public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		byte[] buf = buffer == null ? new byte[8192] : buffer;
		int leidos;
		while ((leidos = in.read(buf)) != -1) {
			if (out != null) {
				out.write(buf, 0, leidos);
			}
		}
	}
}

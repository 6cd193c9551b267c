/*
 * Stand-in for IAIK-JCE iaik.utils.Base64OutputStream (not served by any registry): Base64 encoding
 * through java.util.Base64; close() writes the last group and its padding.
 */
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class Base64OutputStream extends FilterOutputStream {

	public Base64OutputStream(OutputStream out) {
		super(Base64.getEncoder().wrap(out));
	}

	@Override
	public void write(byte[] datos, int desde, int longitud) throws IOException {
		out.write(datos, desde, longitud);
	}
}

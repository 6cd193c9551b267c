/*
 * Stand-in for IAIK-CMS iaik.cms.Utils (not served by any registry): stream copy.
 */
package iaik.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		iaik.utils.Util.copyStream(in, out, buffer);
	}
}

/*
 * Stand-in for the IAIK-JCE handler of ldap: URLs (not served by any registry), which the JDK finds
 * with java.protocol.handler.pkgs=iaik.x509.net.
 */
package iaik.x509.net.ldap;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

	@Override
	protected URLConnection openConnection(URL url) {
		return new LdapURLConnection(url);
	}
}

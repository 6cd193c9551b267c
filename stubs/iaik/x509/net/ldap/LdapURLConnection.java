/*
 * Stand-in for IAIK-JCE iaik.x509.net.ldap.LdapURLConnection (not served by any registry): reads
 * the attribute an LDAP URL names (ldap://host:port/dn?attribute?base?filter) over JNDI. The
 * request properties securityAuthentication, securityPrincipal and securityCredentials are the
 * bind; the timeouts go to the JNDI LDAP provider.
 */
package iaik.x509.net.ldap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LdapURLConnection extends URLConnection {

	public LdapURLConnection(URL url) {
		super(url);
	}

	@Override
	public void connect() {
		// Connecting opens nothing in this stub: each getInputStream call binds its own JNDI
		// context, reads the attribute and closes the context, so bind and network errors appear
		// only there.
		connected = true;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		String dn = URLDecoder.decode(url.getPath().replaceFirst("^/", ""), StandardCharsets.UTF_8);
		// Only the attribute part of the query is used. With no query, the attribute is
		// certificateRevocationList;binary. The scope and filter parts that an LDAP URL may carry
		// are ignored here.
		String atributo = url.getQuery() == null ? "certificateRevocationList;binary" : url.getQuery().split("\\?")[0];
		Hashtable<String, String> entorno = new Hashtable<String, String>();
		entorno.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		entorno.put(Context.PROVIDER_URL, "ldap://" + url.getHost() + (url.getPort() > 0 ? ":" + url.getPort() : ""));
		entorno.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(getConnectTimeout()));
		entorno.put("com.sun.jndi.ldap.read.timeout", String.valueOf(getReadTimeout()));
		entorno.put("java.naming.ldap.attributes.binary", atributo.replace(";binary", ""));
		if (getRequestProperty("securityAuthentication") != null) {
			entorno.put(Context.SECURITY_AUTHENTICATION, getRequestProperty("securityAuthentication"));
			entorno.put(Context.SECURITY_PRINCIPAL, getRequestProperty("securityPrincipal"));
			entorno.put(Context.SECURITY_CREDENTIALS, getRequestProperty("securityCredentials"));
		}
		DirContext contexto = null;
		try {
			contexto = new InitialDirContext(entorno);
			Attribute valor = contexto.getAttributes(dn, new String[] { atributo }).get(atributo);
			if (valor == null) {
				valor = contexto.getAttributes(dn, new String[] { atributo }).get(atributo.replace(";binary", ""));
			}
			if (valor == null || valor.size() == 0) {
				throw new IOException("La entrada " + dn + " no tiene " + atributo);
			}
			return new ByteArrayInputStream((byte[]) valor.get());
		} catch (NamingException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			if (contexto != null) {
				try {
					contexto.close();
				} catch (NamingException e) {
					// Nada que cerrar
				}
			}
		}
	}
}

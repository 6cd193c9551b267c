/*
 * Stand-in for com.ibm.crypto.zsecurity.provider.RACFInputStream of IBM's z/OS JCE (not served by
 * any registry): the contents of a RACF key ring, which here is the PKCS12 file
 * <almacenes.host>/<user>/<ring>.p12; the CA ring (*AUTH*, *) is <almacenes.host>/CERTAUTH.p12.
 * The key store types JCERACFKS and JCECCARACFKS of AlmacenesHost read it.
 */
package com.ibm.crypto.zsecurity.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

public class RACFInputStream extends FilterInputStream {

	public RACFInputStream(String usuario, String anillo, char[] password) throws IOException {
		super(new FileInputStream(fichero(usuario, anillo)));
	}

	static File fichero(String usuario, String anillo) {
		File dir = new File(System.getProperty(AlmacenesHost.DIRECTORIO, "almacenes"));
		if ("*AUTH*".equals(usuario) && "*".equals(anillo)) {
			return new File(dir, "CERTAUTH.p12");
		}
		return new File(new File(dir, usuario), anillo + ".p12");
	}
}

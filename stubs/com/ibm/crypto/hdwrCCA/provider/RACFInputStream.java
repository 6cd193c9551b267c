/*
 * Stand-in for com.ibm.crypto.hdwrCCA.provider.RACFInputStream of IBM's z/OS hardware JCE (not
 * served by any registry): the same key ring files as the zsecurity stand-in.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;

public class RACFInputStream extends com.ibm.crypto.zsecurity.provider.RACFInputStream {

	public RACFInputStream(String usuario, String anillo, char[] password) throws IOException {
		super(usuario, anillo, password);
	}
}

package com.calteto.mmdd.editran.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Autenticacion en el proxy para las conexiones a Internet (sellado de tiempo, CRL, OCSP).
 * Con IP y puerto solo responde a las peticiones de ese proxy.
 */
public class MyAuthenticator extends Authenticator {

	private final String ipProxy;
	private final int puertoProxy;
	private final byte[] user;
	private final byte[] pass;

	public MyAuthenticator(byte[] user, byte[] pass) {
		this(null, 0, user, pass);
	}

	public MyAuthenticator(String ipProxy, int puertoProxy, byte[] user, byte[] pass) {
		this.ipProxy = ipProxy;
		this.puertoProxy = puertoProxy;
		this.user = user;
		this.pass = pass;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() != RequestorType.PROXY || user == null) {
			return null;
		}
		if (ipProxy != null && (!ipProxy.equalsIgnoreCase(getRequestingHost()) || puertoProxy != getRequestingPort())) {
			return null;
		}
		return new PasswordAuthentication(new String(user), pass == null ? new char[0] : new String(pass).toCharArray());
	}
}

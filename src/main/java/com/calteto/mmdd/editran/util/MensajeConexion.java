package com.calteto.mmdd.editran.util;

import java.io.Serializable;

/**
 * Primer mensaje al servicio OCSP remoto: version del protocolo y si se le enviara la password del
 * proxy (cifrada con su clave RSA).
 */
public class MensajeConexion implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int version;
	private final boolean proxyPass;

	public MensajeConexion(int version, boolean proxyPass) {
		this.version = version;
		this.proxyPass = proxyPass;
	}
}

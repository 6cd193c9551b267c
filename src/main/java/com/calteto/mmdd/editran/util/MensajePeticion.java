package com.calteto.mmdd.editran.util;

import java.io.Serializable;

/**
 * Peticion de verificacion al servicio OCSP remoto: la peticion OCSP (DER), la URL del servidor
 * OCSP y el proxy por el que salir, con su password cifrada con la clave RSA del servicio.
 */
public class MensajePeticion implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] ocspReq;
	private final byte[] url;
	private final byte[] ipProxy;
	private final int puertoProxy;
	private final byte[] userProxy;
	private final byte[] encPass;

	public MensajePeticion(byte[] ocspReq, byte[] url, byte[] ipProxy, int puertoProxy, byte[] userProxy, byte[] encPass) {
		this.ocspReq = ocspReq;
		this.url = url;
		this.ipProxy = ipProxy;
		this.puertoProxy = puertoProxy;
		this.userProxy = userProxy;
		this.encPass = encPass;
	}

	public byte[] getOcspReq() {
		return ocspReq;
	}

	public byte[] getUrl() {
		return url;
	}

	public byte[] getIpProxy() {
		return ipProxy;
	}

	public int getPuertoProxy() {
		return puertoProxy;
	}

	public byte[] getUserProxy() {
		return userProxy;
	}

	public byte[] getEncPass() {
		return encPass;
	}
}

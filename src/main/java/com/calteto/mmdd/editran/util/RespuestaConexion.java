package com.calteto.mmdd.editran.util;

import java.io.Serializable;
import java.security.Key;

/**
 * Respuesta del servicio OCSP remoto al mensaje de conexion: su codigo y la clave publica RSA con
 * la que se cifra la password del proxy.
 */
public class RespuestaConexion implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Codes code;
	private final Key clavePublicaRSA;

	public RespuestaConexion(Codes code, Key clavePublicaRSA) {
		this.code = code;
		this.clavePublicaRSA = clavePublicaRSA;
	}

	public Codes getCode() {
		return code;
	}

	public Key getClavePublicaRSA() {
		return clavePublicaRSA;
	}
}

package com.calteto.mmdd.editran.util;

import java.io.Serializable;

/**
 * Respuesta del servicio OCSP remoto a una peticion de verificacion.
 */
public class RespuestaPeticion implements Serializable {

	private static final long serialVersionUID = 1L;

	private final SerializableOcspResponse ocspResponse;

	public RespuestaPeticion(SerializableOcspResponse ocspResponse) {
		this.ocspResponse = ocspResponse;
	}

	public SerializableOcspResponse getOCSPResponse() {
		return ocspResponse;
	}
}

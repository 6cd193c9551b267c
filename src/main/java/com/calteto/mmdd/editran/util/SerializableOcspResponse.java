/*
 * Copies the parts of an OCSP response that verification needs into plain serializable fields, so
 * they can travel through Java serialization. The constructor re-parses the response's encoding
 * with BouncyCastle and builds two parallel arrays with one entry per single response: a serial
 * number string and an EstadoCertificado. Index i in reqCerts always matches index i in
 * certStatuses. A response whose status is not successful yields empty arrays.
 */
package com.calteto.mmdd.editran.util;

import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;

/**
 * Los datos de una respuesta OCSP que usa VerificaOCSP, en una forma serializable que tambien viaja
 * desde el servicio OCSP remoto: estado de la respuesta y, por cada certificado, su numero de serie
 * (decimal) y su estado (0 correcto, 1 revocado, 2 desconocido).
 */
public class SerializableOcspResponse implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Names of the OCSP response statuses, indexed by the numeric status.
	 */
	private static final String[] ESTADOS_RESPUESTA = { "successful", "malformedRequest", "internalError", "tryLater", "", "sigRequired",
			"unauthorized" };

	private final int responseStatus;
	private final String[] reqCerts;
	private final EstadoCertificado[] certStatuses;

	public SerializableOcspResponse(OCSPResponse ocspResponse) throws IOException, OCSPException {
		// The response is re-encoded and parsed again, so from here on only the BouncyCastle view
		// is used.
		OCSPResp respuesta = new OCSPResp(ocspResponse.getEncoded());
		responseStatus = respuesta.getStatus();
		// Only a successful response carries a basic response body. For any other status both
		// arrays get length 0, and getCountSingleResponses returns 0.
		SingleResp[] respuestas = responseStatus == OCSPResp.SUCCESSFUL ? ((BasicOCSPResp) respuesta.getResponseObject()).getResponses()
				: new SingleResp[0];
		reqCerts = new String[respuestas.length];
		certStatuses = new EstadoCertificado[respuestas.length];
		for (int i = 0; i < respuestas.length; i++) {
			// The serial number is printed in decimal with a fixed prefix, for example a serial of
			// 255 becomes "serialNumber: 255".
			reqCerts[i] = "serialNumber: " + respuestas[i].getCertID().getSerialNumber().toString();
			Object estado = respuestas[i].getCertStatus();
			if (estado instanceof RevokedStatus) {
				RevokedStatus revocado = (RevokedStatus) estado;
				// Status 1 keeps the revocation Date. Its text uses Date.toString and appends the
				// numeric reason only when the response includes one.
				certStatuses[i] = new EstadoCertificado(1, revocado.getRevocationTime(), "revoked", "Revocado el "
						+ revocado.getRevocationTime() + (revocado.hasRevocationReason() ? ", motivo " + revocado.getRevocationReason() : ""));
			} else if (estado instanceof UnknownStatus) {
				certStatuses[i] = new EstadoCertificado(2, null, "unknown", "El servidor OCSP no conoce el certificado");
			} else {
				// In BouncyCastle a good status comes back as null, so it lands here as status 0.
				// This branch also catches any other status type the response might contain.
				certStatuses[i] = new EstadoCertificado(0, null, "good", "");
			}
		}
	}

	public int getResponseStatus() {
		return responseStatus;
	}

	public String getResponseStatusName() {
		// Statuses outside the array's 0 to 6 range come back as their number in text, for example
		// 9 gives "9".
		return responseStatus >= 0 && responseStatus < ESTADOS_RESPUESTA.length ? ESTADOS_RESPUESTA[responseStatus] : String.valueOf(responseStatus);
	}

	public int getCountSingleResponses() {
		return reqCerts.length;
	}

	public String[] getReqCerts() {
		return reqCerts;
	}

	public EstadoCertificado[] getCertStatuses() {
		return certStatuses;
	}

	/** Estado de un certificado en la respuesta. */
	public static class EstadoCertificado implements Serializable {

		private static final long serialVersionUID = 1L;

		private final int certStatus;
		private final Date revocationTime;
		private final String certStatusName;
		private final String info;

		EstadoCertificado(int certStatus, Date revocationTime, String certStatusName, String info) {
			this.certStatus = certStatus;
			this.revocationTime = revocationTime;
			this.certStatusName = certStatusName;
			this.info = info;
		}

		public int getCertStatus() {
			return certStatus;
		}

		public Date getRevocationTime() {
			return revocationTime;
		}

		public String getCertStatusName() {
			return certStatusName;
		}

		public String getRevokedInfo() {
			// Each info getter returns the text only for its own status. For a good certificate
			// (status 0) both getters return null.
			return certStatus == 1 ? info : null;
		}

		public String getUnknownInfo() {
			return certStatus == 2 ? info : null;
		}
	}
}

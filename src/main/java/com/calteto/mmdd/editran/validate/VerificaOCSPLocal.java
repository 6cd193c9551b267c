/*
 * Checks one certificate's revocation status by querying its OCSP responder directly from this
 * process. The responder URL is read from the certificate, the certificate is encoded with its
 * root, and the query goes out through the request's proxy settings. The shared base-class check
 * then reads the response, and every failure is reported through the request's codes rather than
 * thrown.
 */
package com.calteto.mmdd.editran.validate;

import com.calteto.mmdd.editran.ocsp.VerificacionOcsp;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.util.SerializableOcspResponse;

import iaik.x509.ocsp.OCSPResponse;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VerificaOCSPLocal extends VerificaOCSP {
	
	private static final Logger LOGGER = LogManager.getLogger();
			
	public void processValidate(Request request, X509Certificate cert, X509Certificate rootCert, Map<X509Certificate, Date> mapCertsAndSignDates) {
		LOGGER.debug("VerificaOCSPLocal.processValidate--->");

		// Without a responder URL no query is possible, so the request gets ERR_URL_OCSP_CRL and
		// the method stops.
		String url = VerificaOCSP.getUrlOcsp(cert);
		if (url == null){
			Codes codigo = Codes.ERR_URL_OCSP_CRL;
			LOGGER.warn(codigo.getMensaje());
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje());
			return;
		} 

		try {
			byte[] certificadoCodificado = VerificaOCSP.codificarCertificado(request, cert, rootCert);
			// A null encoding ends the method without this class writing anything to the request.
			if (certificadoCodificado == null) {
				return;
			}

			OCSPResponse ocspResponse = VerificacionOcsp.conexionOcsp(request.getIpProxy(), request.getPuertoProxy(), request.getUserProxy(), request.getPassProxy(), certificadoCodificado, url);
			
			VerificaOCSP.comprobarResultadoVerificacion(request, new SerializableOcspResponse(ocspResponse), cert, mapCertsAndSignDates);		
		} catch(Exception e){
			// An exception from encoding, connecting or checking is reported as a connection
			// failure, with the exception text appended to the message.
			Codes codigo = Codes.ERR_FALLO_CONEX;
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + e.getMessage());
			LOGGER.error(codigo.getMensaje(), e);
		}
		
		LOGGER.debug("<---VerificaOCSPLocal.processValidate");
	}

}

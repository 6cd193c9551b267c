/*
 * Checks a certificate's revocation status by delegating the OCSP query to a separate service
 * reached over a TCP socket and exchanging serialized Java objects. The exchange has a fixed
 * order: a connection message carrying the protocol version and a proxy flag, then the service's
 * reply with an RSA public key, then the request message, then the reply holding the OCSP
 * response. That response goes to the same base-class check that the local variant uses. The
 * socket is instance state that openSocket sets and the finally block closes.
 */
package com.calteto.mmdd.editran.validate;

import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.MensajeConexion;
import com.calteto.mmdd.editran.util.MensajePeticion;
import com.calteto.mmdd.editran.util.RSA;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.util.RespuestaConexion;
import com.calteto.mmdd.editran.util.RespuestaPeticion;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VerificaOCSPRemoto extends VerificaOCSP {

	/**
	 * Protocol version sent in each connection message so the service can accept or reject this
	 * client.
	 */
	private static final int version = 10;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set by openSocket and closed in processValidate's finally block; it is held per instance,
	 * not per call.
	 */
	private Socket socket = null;

	public void processValidate(Request request, X509Certificate cert, X509Certificate rootCert, Map<X509Certificate, Date> mapCertsAndSignDates) {
		LOGGER.debug("VerificaOCSPRemoto.processValidate--->");

		ObjectOutputStream output = null;
		ObjectInputStream input = null;

		try {
			String url = VerificaOCSP.getUrlOcsp(cert);
			if (url == null){
				Codes codigo = Codes.ERR_URL_OCSP_CRL;
				LOGGER.warn(codigo.getMensaje());
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje());
				return;
			} 

			try {
				openSocket(request.getIpEditranOcsp(), request.getPuertoEditranOcsp());
			} catch (Exception e) {
				Codes codigo = Codes.ERR_ABRIR_SOCKET;
				LOGGER.error(codigo.getMensaje(), e);
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + e.getMessage());
				return;
			}

			// A read timeout of 300000 ms (five minutes) bounds each readObject wait for the
			// service.
			socket.setSoTimeout(300000);

			// The output stream is built first because the ObjectInputStream constructor blocks
			// until the peer's stream header arrives.
			output = new ObjectOutputStream(socket.getOutputStream());
			input = new ObjectInputStream(socket.getInputStream());

			// The flag only tests for a non-null password, whereas escribirMensajePeticion also
			// treats an empty one as absent.
			if (request.getPassProxy() == null) {
				output.writeObject(new MensajeConexion(version, false));
			} else {
				output.writeObject(new MensajeConexion(version, true));
			}
			output.flush();
			LOGGER.debug("Enviado el mensaje de conexion");


			// A null reply and a reply with any non-OK code both end the exchange, and the non-OK
			// code is copied into the request as is.
			RespuestaConexion respuestaConexion = (RespuestaConexion) input.readObject();
			if (respuestaConexion == null) {
				Codes codigo = Codes.ERR_RESP_CONEX_XADES;
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje());
				LOGGER.error(codigo.getMensaje());

			} else if (respuestaConexion.getCode() != Codes.OK) {
				request.setRetProc(respuestaConexion.getCode().getCodigo());
				request.setErrorMsg(respuestaConexion.getCode().getMensaje());
				LOGGER.error(respuestaConexion.getCode().getMensaje());
			} else {
				LOGGER.debug("Recibido el mensaje de respuesta de conexion");

				// The public key from the connection reply is the one used to encrypt the proxy
				// password inside the request message.
				output.writeObject(escribirMensajePeticion(request, cert, rootCert, respuestaConexion.getClavePublicaRSA()));
				output.flush();
				LOGGER.debug("Enviada la peticion de verificacion");

				RespuestaPeticion respuesta = (RespuestaPeticion) input.readObject();

				VerificaOCSP.comprobarResultadoVerificacion(request, respuesta.getOCSPResponse(), cert, mapCertsAndSignDates);

			}
		} catch (Throwable e) {
			// Throwable is caught so that even errors get reported through the request, with
			// out-of-memory kept distinct from everything else.
			Codes codigo = (e instanceof OutOfMemoryError) ? Codes.ERR_MEMORY : Codes.ERR_UNEXPECTED;
			LOGGER.error(codigo.getMensaje(), e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());

		} finally {
			// The early returns above also pass through here, and closeQuietly tolerates the
			// streams or socket still being null.
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(output);
			IOUtils.closeQuietly(socket);
			
			LOGGER.debug("<---VerificaOCSPRemoto.processValidate");
		}
	}

	private void openSocket(String ipEditranOcsp, int puertoEditranOcsp) throws Exception{
		socket = new Socket(ipEditranOcsp,puertoEditranOcsp);
		// Asks for a send buffer of 1,000,000 bytes on the new socket.
		socket.setSendBufferSize(1000000);
	}

	/**
	 * Builds the request message. With no password, or an empty one, it sends a null proxy host
	 * and a null encrypted password. Otherwise it sends the host together with the UTF-8 password
	 * encrypted under the service's key. Any exception yields null.
	 */
	private MensajePeticion escribirMensajePeticion(Request request, X509Certificate cert, X509Certificate rootCert, Key publicKey){
		try {
			byte[] certificadoCodificado = VerificaOCSP.codificarCertificado(request, cert, rootCert);

			if (certificadoCodificado == null){
				return null;
			}

			// The URL is read again from the certificate; processValidate has already rejected a
			// null one.
			String url = VerificaOCSP.getUrlOcsp(cert);

			if (request.getPassProxy() == null || request.getPassProxy().length == 0){
				return new MensajePeticion(certificadoCodificado, url.getBytes("UTF8"), null, request.getPuertoProxy(), (request.getUserProxy() == null ? null : request.getUserProxy().getBytes("UTF8")), null);
			} else {
				return new MensajePeticion(certificadoCodificado, url.getBytes("UTF8"), request.getIpProxy().getBytes("UTF8"), request.getPuertoProxy(), (request.getUserProxy() == null ? null : request.getUserProxy().getBytes("UTF8")), RSA.rsaEncrypt(new String(request.getPassProxy()).getBytes("UTF8"), publicKey));
			}
		} catch(Exception e){
			return null;
		}	
	}

}

/*
 * Sends a DER-encoded OCSP request to the given URL by HTTP POST and parses the body of the reply
 * as an OCSPResponse. An HTTP proxy is used only when a proxy address is given. Proxy credentials
 * are installed as the JVM-wide default Authenticator, so they stay in effect for later
 * connections in the same process. Any HTTP status other than 200 ends in an IOException that
 * carries the status code.
 */
package com.calteto.mmdd.editran.ocsp;

import com.calteto.mmdd.editran.util.MyAuthenticator;

import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Conexion con un servidor OCSP por HTTP: envia la peticion OCSP (DER) y devuelve su respuesta,
 * a traves del proxy cuando esta configurado.
 */
public class VerificacionOcsp {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Milliseconds. It is applied separately to the connect and to each read, so one call can take
	 * longer than this in total.
	 */
	private static final int TIEMPO_ESPERA = 10000;

	public static OCSPResponse conexionOcsp(String ipProxy, int puertoProxy, String userProxy, byte[] passProxy, byte[] reqDer,
			String url) throws IOException {
		Proxy proxy = Proxy.NO_PROXY;
		if (ipProxy != null && !ipProxy.isEmpty()) {
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ipProxy, puertoProxy));
			if (userProxy != null && passProxy != null) {
				// Credentials are set only when both user and password are non-null. setDefault
				// replaces any earlier default authenticator. The user name is turned into bytes
				// with the platform charset.
				Authenticator.setDefault(new MyAuthenticator(ipProxy, puertoProxy, userProxy.getBytes(), passProxy));
			}
		}
		LOGGER.debug("Peticion OCSP a {}", url);
		HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection(proxy);
		conexion.setConnectTimeout(TIEMPO_ESPERA);
		conexion.setReadTimeout(TIEMPO_ESPERA);
		conexion.setDoOutput(true);
		conexion.setRequestMethod("POST");
		conexion.setRequestProperty("Content-Type", "application/ocsp-request");
		conexion.setRequestProperty("Accept", "application/ocsp-response");
		try (OutputStream out = conexion.getOutputStream()) {
			out.write(reqDer);
		}
		// Reached only after the whole request has been written and the output stream closed.
		if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("El servidor OCSP " + url + " responde " + conexion.getResponseCode());
		}
		try (InputStream in = conexion.getInputStream()) {
			return new OCSPResponse(in);
		}
	}
}

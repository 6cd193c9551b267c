/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.impl.HTTPTSPTimeStampProcessor (not served by any
 * registry): an RFC 3161 client over HTTP with BouncyCastle's TSP classes. The imprint is the
 * SHA-256 of the data; the answer is checked against the request.
 */
package iaik.xml.crypto.xades.impl;

import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

public class HTTPTSPTimeStampProcessor implements TimeStampProcessor {

	private static final int ESPERA = 15000;

	private final URL url;

	public HTTPTSPTimeStampProcessor(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	@Override
	public byte[] timeStamp(byte[] datos) throws IOException {
		try {
			TimeStampRequestGenerator generador = new TimeStampRequestGenerator();
			generador.setCertReq(true);
			TimeStampRequest peticion = generador.generate(NISTObjectIdentifiers.id_sha256,
					MessageDigest.getInstance("SHA-256").digest(datos), new BigInteger(64, new SecureRandom()));
			HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
			conexion.setConnectTimeout(ESPERA);
			conexion.setReadTimeout(ESPERA);
			conexion.setDoOutput(true);
			conexion.setRequestMethod("POST");
			conexion.setRequestProperty("Content-Type", "application/timestamp-query");
			try (OutputStream out = conexion.getOutputStream()) {
				out.write(peticion.getEncoded());
			}
			if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("La TSA " + url + " responde " + conexion.getResponseCode());
			}
			TimeStampResponse respuesta;
			try (InputStream in = conexion.getInputStream()) {
				respuesta = new TimeStampResponse(in);
			}
			respuesta.validate(peticion);
			if (respuesta.getTimeStampToken() == null) {
				throw new IOException("La TSA " + url + " no da sello: " + respuesta.getStatusString());
			}
			return respuesta.getTimeStampToken().getEncoded();
		} catch (NoSuchAlgorithmException | TSPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}

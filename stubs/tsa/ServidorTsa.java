/*
 * A small RFC 3161 time-stamping authority for runs and tests (stand-in for the TSA that a
 * template's AllDataObjectsTimeStamp names): answers application/timestamp-query on
 * http://127.0.0.1:<port>/ with BouncyCastle's TSP generator, signing with a key and self-signed
 * certificate made at start. Usage: ServidorTsa <port>.
 */
package tsa;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class ServidorTsa {

	private static final AtomicLong SERIE = new AtomicLong();

	public static HttpServer arrancar(int puerto) throws Exception {
		KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
		generador.initialize(2048);
		KeyPair claves = generador.generateKeyPair();
		X500Principal nombre = new X500Principal("CN=TSA de pruebas,O=Pruebas,C=ES");
		long ahora = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(nombre, BigInteger.ONE, new Date(ahora - 86400000L),
				new Date(ahora + 3650L * 86400000L), nombre, claves.getPublic());
		builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		X509Certificate certificado = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(claves.getPrivate())));
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
				claves.getPrivate(), certificado), new JcaDigestCalculatorProviderBuilder().build().get(
						new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.3.6.1.4.1.0.1"));
		tokens.addCertificates(new JcaCertStore(java.util.List.of(certificado)));
		TimeStampResponseGenerator respuestas = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);

		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/", intercambio -> {
			try (InputStream in = intercambio.getRequestBody()) {
				TimeStampRequest peticion = new TimeStampRequest(in);
				byte[] respuesta = respuestas.generate(peticion, BigInteger.valueOf(SERIE.incrementAndGet()), new Date()).getEncoded();
				intercambio.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
				intercambio.sendResponseHeaders(200, respuesta.length);
				try (OutputStream out = intercambio.getResponseBody()) {
					out.write(respuesta);
				}
			} catch (Exception e) {
				// Any failure, including a request body that does not parse as a TimeStampReq,
				// gets only an HTTP 400 with no body here. RFC 3161 instead has a TSA answer a
				// badly formed request with a TimeStampResp whose status is rejection and whose
				// failInfo is badDataFormat.
				intercambio.sendResponseHeaders(400, -1);
			} finally {
				intercambio.close();
			}
		});
		servidor.start();
		return servidor;
	}

	public static void main(String[] args) throws Exception {
		HttpServer servidor = arrancar(Integer.parseInt(args[0]));
		System.out.println("TSA en http://127.0.0.1:" + servidor.getAddress().getPort() + "/");
	}
}

/*
 * Serves revocation data for one test CA held in a Pki. An HTTP server on a free loopback port
 * answers OCSP requests at /ocsp and returns a CRL for any path under /crl/. ldap can also publish
 * the same CRL in an in-memory directory that refuses searches without a bind. revocar and
 * desconocido record statuses by serial number in one map, which both the OCSP answers and each
 * CRL build read, so a status set before a request is seen by that request. aia and puntosCrl
 * build the certificate extensions that point at these services, and close stops both servers.
 */
package com.calteto.mmdd.editran;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.OperationType;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Los servicios de revocacion de una CA de pruebas en 127.0.0.1: un respondedor OCSP (BouncyCastle)
 * en /ocsp y su CRL en /crl/NOMBRE.crl por HTTP, y la CRL en un LDAP en memoria que pide usuario.
 */
public class Revocacion implements AutoCloseable {

	/**
	 * The bind DN and password that the directory from ldap accepts; a search without this bind is
	 * refused.
	 */
	public static final String USUARIO_LDAP = "cn=lector";
	public static final String PASSWORD_LDAP = "secreto";

	private final Pki ca;
	private final String nombre;
	/**
	 * Maps a serial number to its status. A serial that is not present is answered as good by OCSP
	 * and is left off the CRL.
	 */
	private final Map<BigInteger, CertificateStatus> estados = new HashMap<>();
	private final HttpServer http;
	/**
	 * Only ldap creates this, so it stays null until ldap is called.
	 */
	private InMemoryDirectoryServer ldap;

	public Revocacion(Pki ca, String nombre) throws Exception {
		this.ca = ca;
		this.nombre = nombre;
		// Port 0 lets the system pick a free port, and urlOcsp and urlCrl read it back.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/ocsp", intercambio -> {
			try (InputStream in = intercambio.getRequestBody()) {
				responder(intercambio, ocsp(new OCSPReq(in.readAllBytes())));
			} catch (Exception e) {
				// Any failure to parse the request or build the answer gives a 500 with no body,
				// which is what the -1 length means.
				intercambio.sendResponseHeaders(500, -1);
			}
		});
		// The name in the path is not checked, so every request under /crl/ gets this CA's current
		// CRL.
		http.createContext("/crl/", intercambio -> {
			try {
				responder(intercambio, crl());
			} catch (Exception e) {
				intercambio.sendResponseHeaders(500, -1);
			}
		});
		http.start();
	}

	private static void responder(com.sun.net.httpserver.HttpExchange intercambio, byte[] cuerpo) throws java.io.IOException {
		// The exact length is sent before the body, so the exchange is complete once those bytes
		// are written.
		intercambio.sendResponseHeaders(200, cuerpo.length);
		try (OutputStream out = intercambio.getResponseBody()) {
			out.write(cuerpo);
		}
	}

	public String urlOcsp() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/ocsp";
	}

	public String urlCrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/crl/" + nombre + ".crl";
	}

	public void revocar(Pki certificado) {
		// The revocation time is one hour before the call, and the reason is key compromise.
		estados.put(certificado.certificado.getSerialNumber(), new RevokedStatus(new Date(System.currentTimeMillis() - 3600000L), CRLReason.keyCompromise));
	}

	public void desconocido(Pki certificado) {
		estados.put(certificado.certificado.getSerialNumber(), new UnknownStatus());
	}

	/** Extension AIA con el respondedor OCSP de esta CA. */
	public Extension aia() throws Exception {
		return new Extension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
				AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, urlOcsp()))).getEncoded());
	}

	/** Extension de puntos de distribucion con esos nombres (URIs o DNs de directorio). */
	public static Extension puntosCrl(GeneralName... nombres) throws Exception {
		return new Extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
				new DistributionPoint(new DistributionPointName(new GeneralNames(nombres)), null, null) }).getEncoded());
	}

	byte[] ocsp(OCSPReq peticion) throws Exception {
		// The responder ID comes from the CA public key hashed with SHA-1, and the CA key itself
		// signs the response.
		BasicOCSPRespBuilder respuesta = new JcaBasicOCSPRespBuilder(ca.certificado.getPublicKey(),
				new JcaDigestCalculatorProviderBuilder().build().get(org.bouncycastle.cert.ocsp.CertificateID.HASH_SHA1));
		for (Req req : peticion.getRequestList()) {
			// Un certificado de otra CA es desconocido para este respondedor
			boolean deEstaCa = req.getCertID().matchesIssuer(new JcaX509CertificateHolder(ca.certificado), new JcaDigestCalculatorProviderBuilder().build());
			respuesta.addResponse(req.getCertID(), deEstaCa ? estados.getOrDefault(req.getCertID().getSerialNumber(), CertificateStatus.GOOD)
					: new UnknownStatus());
		}
		// The overall response status is successful even when some certificates are unknown, and
		// the CA certificate is sent with it.
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, respuesta.build(new JcaContentSignerBuilder("SHA256withRSA")
				.build(ca.claves.getPrivate()), new X509CertificateHolder[] { new JcaX509CertificateHolder(ca.certificado) }, new Date())).getEncoded();
	}

	public byte[] crl() throws Exception {
		// The issuer is the CA subject, thisUpdate is now, and no nextUpdate is set.
		X509v2CRLBuilder crl = new X509v2CRLBuilder(X500Name.getInstance(ca.certificado.getSubjectX500Principal().getEncoded()), new Date());
		for (Map.Entry<BigInteger, CertificateStatus> estado : estados.entrySet()) {
			if (estado.getValue() instanceof RevokedStatus) {
				// Only revoked entries are listed, each with key compromise as the reason, the
				// same reason revocar uses.
				crl.addCRLEntry(estado.getKey(), ((RevokedStatus) estado.getValue()).getRevocationTime(), CRLReason.keyCompromise);
			}
		}
		return crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.claves.getPrivate())).getEncoded();
	}

	public Path guardarCrl(Path dir) throws Exception {
		Files.createDirectories(dir);
		// The file name matches the one in urlCrl, NAME.crl.
		return Files.write(dir.resolve(nombre + ".crl"), crl());
	}

	/** Un LDAP en 127.0.0.1 con la CRL en la entrada dn, que solo se lee con USUARIO_LDAP. */
	public String ldap(String dn) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("C=ES");
		// With no schema, the server accepts these object classes and the binary attribute without
		// definitions.
		config.setSchema(null);
		config.addAdditionalBindCredentials(USUARIO_LDAP, PASSWORD_LDAP);
		config.setAuthenticationRequiredOperationTypes(java.util.EnumSet.of(OperationType.SEARCH));
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		// The parents are added first because the in-memory server rejects an entry whose parent
		// is missing, so dn must lie under C=ES or O=Pruebas,C=ES.
		ldap.add("C=ES", new Attribute("objectClass", "country"), new Attribute("c", "ES"));
		ldap.add("O=Pruebas,C=ES", new Attribute("objectClass", "organization"), new Attribute("o", "Pruebas"));
		// The CRL is built once here, so revocations made after this call do not show up through
		// LDAP.
		ldap.add(dn, new Attribute("objectClass", "cRLDistributionPoint"), new Attribute("certificateRevocationList;binary", crl()));
		ldap.startListening();
		return "ldap://127.0.0.1:" + ldap.getListenPort();
	}

	@Override
	public void close() {
		http.stop(0);
		if (ldap != null) {
			// true also closes any open connections.
			ldap.shutDown(true);
		}
	}
}

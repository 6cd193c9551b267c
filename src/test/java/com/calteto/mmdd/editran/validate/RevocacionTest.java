/*
 * Checks the revocation answers of VerificaOCSPLocal, VerificaOCSPRemoto and VerificaCRL against a
 * test CA whose OCSP, CRL and LDAP services Revocacion runs. Certificates are issued once, with or
 * without AIA and CRL distribution points, and one is revoked and one marked unknown. Each helper
 * builds a fresh Request, runs one check and returns the code it left behind. Tests that need a
 * fallback rewrite conf/revocados.properties, so its text is saved before every test and written
 * back after it.
 */
package com.calteto.mmdd.editran.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calteto.mmdd.editran.Pki;
import com.calteto.mmdd.editran.Programa;
import com.calteto.mmdd.editran.Revocacion;
import com.calteto.mmdd.editran.Servicio;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.Request;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import ocspremoto.ServicioOcspRemoto;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Revocacion por OCSP y CRL como la piden Peticion.verificacionOcspCrl y verificacionCerts. */
public class RevocacionTest {

	/**
	 * Relative to the working directory; the fallback cases below write OCSP, CRL and LDAP entries
	 * for the CA here.
	 */
	private static final Path REVOCADOS = Path.of("conf/revocados.properties");

	private static Pki ca;
	private static Revocacion servicios;
	private static Pki bueno;
	private static Pki revocado;
	private static Pki desconocido;
	/**
	 * Text of revocados.properties read before each test and written back after it, whatever the
	 * test wrote.
	 */
	private String original;

	@BeforeAll
	static void pki() throws Exception {
		ca = Pki.ca("CN=CA Revocacion,O=Pruebas,C=ES");
		servicios = new Revocacion(ca, "CARevocacion");
		GeneralName crl = new GeneralName(GeneralName.uniformResourceIdentifier, servicios.urlCrl());
		// bueno and revocado carry both the AIA and a CRL distribution point; desconocido gets
		// only the AIA, so it is checked over OCSP only.
		bueno = ca.emitir("CN=Bueno,O=Pruebas,C=ES", -1, 365, servicios.aia(), Revocacion.puntosCrl(crl));
		revocado = ca.emitir("CN=Revocado,O=Pruebas,C=ES", -1, 365, servicios.aia(), Revocacion.puntosCrl(crl));
		desconocido = ca.emitir("CN=Desconocido,O=Pruebas,C=ES", -1, 365, servicios.aia());
		servicios.revocar(revocado);
		servicios.desconocido(desconocido);
	}

	@AfterAll
	static void parar() {
		// Stops the CA's services once every test has run.
		servicios.close();
	}

	@BeforeEach
	void guardarRevocados() throws Exception {
		original = Files.readString(REVOCADOS);
	}

	@AfterEach
	void restaurarRevocados() throws Exception {
		Files.writeString(REVOCADOS, original);
	}

	/**
	 * retProc starts as OK and retVal as ERR_VAL_UNDEF, so a check that never gives a verdict
	 * reads as undefined rather than OK.
	 */
	static Request peticion() {
		Request request = new Request();
		request.setLengMachOrg((byte) 1);
		request.setTipoAlmacen("FICHERO");
		request.setRetProc(Codes.OK.getCodigo());
		request.setRetVal(Codes.ERR_VAL_UNDEF.getCodigo());
		return request;
	}

	static byte ocsp(VerificaOCSP ocsp, Pki certificado, Pki emisor) {
		Request request = peticion();
		Map<X509Certificate, Date> fechas = new LinkedHashMap<>();
		fechas.put(certificado.certificado, new Date());
		ocsp.processValidate(request, certificado.certificado, emisor.certificado, fechas);
		// A processing error in retProc takes priority over the verdict, so callers compare one
		// byte: a socket failure returns ERR_ABRIR_SOCKET even though retVal is still
		// ERR_VAL_UNDEF.
		return request.getRetProc() != Codes.OK.getCodigo() ? request.getRetProc() : request.getRetVal();
	}

	static byte ocspRemoto(int puerto, Pki certificado) {
		Request request = peticion();
		request.setIpEditranOcsp("127.0.0.1");
		request.setPuertoEditranOcsp(puerto);
		// Only the address and port of the remote service are set; the CA is the issuer and the
		// date map is empty.
		new VerificaOCSPRemoto().processValidate(request, certificado.certificado, ca.certificado, new LinkedHashMap<>());
		return request.getRetProc() != Codes.OK.getCodigo() ? request.getRetProc() : request.getRetVal();
	}

	static byte crl(Pki certificado) {
		Request request = peticion();
		Map<X509Certificate, Date> fechas = new LinkedHashMap<>();
		// Al firmar no hay fecha de firma
		fechas.put(certificado.certificado, null);
		VerificaCRL.verificar(request, certificado.certificado, fechas);
		// Only retVal is returned, so CRL failures such as ERR_URL_OCSP_CRL and ERR_LISTA_CRL are
		// expected there.
		return request.getRetVal();
	}

	@Test
	void ocspLocalPorAiaYPorRevocadosProperties() throws Exception {
		assertEquals(Codes.OK.getCodigo(), ocsp(new VerificaOCSPLocal(), bueno, ca));
		assertEquals(Codes.ERR_CERTIFICATE_REVOKED.getCodigo(), ocsp(new VerificaOCSPLocal(), revocado, ca));
		assertEquals(Codes.ERR_CERTIFICATE_UNKNOWN.getCodigo(), ocsp(new VerificaOCSPLocal(), desconocido, ca));

		// Sin extension AIA, la URL del OCSP solo puede venir de revocados.properties
		Pki sinAia = ca.emitir("CN=Sin OCSP,O=Pruebas,C=ES", -1, 365);
		servicios.revocar(sinAia);
		// sinAia is revoked on the service, but with no URL to ask, the result is ERR_URL_OCSP_CRL
		// rather than a revocation.
		assertEquals(Codes.ERR_URL_OCSP_CRL.getCodigo(), ocsp(new VerificaOCSPLocal(), sinAia, ca));
		// Mapping the CA's name to the OCSP URL through the .rev keys makes the same check reach
		// the service and see the revocation.
		Files.writeString(REVOCADOS, "nombre.ca.rev=CN=CA Revocacion\nocsp.rev=" + servicios.urlOcsp() + "\n");
		assertEquals(Codes.ERR_CERTIFICATE_REVOKED.getCodigo(), ocsp(new VerificaOCSPLocal(), sinAia, ca));
	}

	@Test
	void ocspPorElServicioRemotoYServicioCaido() throws Exception {
		// Port 0 asks for any free port, and the actual one is read back from the returned socket.
		ServerSocket servicio = ServicioOcspRemoto.arrancar(0);
		int puerto = servicio.getLocalPort();
		try {
			assertEquals(Codes.OK.getCodigo(), ocspRemoto(puerto, bueno));
			assertEquals(Codes.ERR_CERTIFICATE_REVOKED.getCodigo(), ocspRemoto(puerto, revocado));
			assertEquals(Codes.ERR_CERTIFICATE_UNKNOWN.getCodigo(), ocspRemoto(puerto, desconocido));
		} finally {
			// Closing in finally stops the service even when an assertion above fails.
			servicio.close();
		}
		// El puerto del servicio cerrado aun puede aceptar mientras su hilo sale de accept
		assertEquals(Codes.ERR_ABRIR_SOCKET.getCodigo(), ocspRemoto(Servicio.puertoLibre(), bueno));
	}

	@Test
	void crlPorPuntoDeDistribucionYPorRevocadosProperties() throws Exception {
		assertEquals(Codes.OK.getCodigo(), crl(bueno));
		assertEquals(Codes.ERR_CERTIFICATE_REVOKED.getCodigo(), crl(revocado));

		Pki fichero = ca.emitir("CN=Por fichero,O=Pruebas,C=ES");
		servicios.revocar(fichero);
		// This certificate has no distribution point, so without the fallback file there is no CRL
		// to read.
		assertEquals(Codes.ERR_URL_OCSP_CRL.getCodigo(), crl(fichero));
		// crl.rev.0 gives the first CRL URL for the CA named in nombre.ca.rev.
		Files.writeString(REVOCADOS, "nombre.ca.rev=CN=CA Revocacion\ncrl.rev.0=" + servicios.urlCrl() + "\n");
		assertEquals(Codes.ERR_CERTIFICATE_REVOKED.getCodigo(), crl(fichero));
	}

	@Test
	void crlDeLdapConElUsuarioQueGuardaRevocadosYDeLaCarpetaCrl() throws Exception {
		// The distribution point is a directory name rather than a URL, so the CRL has to come
		// from the LDAP server listed in revocados.properties.
		Pki directorio = ca.emitir("CN=Por directorio,O=Pruebas,C=ES", -1, 365,
				Revocacion.puntosCrl(new GeneralName(X500Name.getInstance(new X500Principal("CN=CRL1,O=Pruebas,C=ES").getEncoded()))));
		servicios.revocar(directorio);
		String ldap = servicios.ldap("CN=CRL1,O=Pruebas,C=ES");
		Files.writeString(REVOCADOS, "nombre.ca.rev=CN=CA Revocacion\nldap.rev=" + ldap + "\n");
		// Sin usuario el LDAP no deja leer la CRL
		assertEquals(Codes.ERR_LISTA_CRL.getCodigo(), crl(directorio));
		// Revocados stores the user and password the LDAP server accepts, after which the same
		// check finds the revoked entry.
		Programa revocados = Programa.ejecutar(new File("."), "S\n" + Revocacion.USUARIO_LDAP + "\n" + Revocacion.PASSWORD_LDAP + "\n", true,
				List.of(), "com.calteto.mmdd.editran.util.Revocados");
		assertEquals(0, revocados.salida, revocados.texto);
		assertEquals(Codes.ERR_CERTIFICATE_REVOKED.getCodigo(), crl(directorio));

		// Un punto de distribucion que no responde se lee de crl/
		int cerrado = Servicio.puertoLibre();
		Pki local = ca.emitir("CN=Local,O=Pruebas,C=ES", -1, 365, Revocacion.puntosCrl(new GeneralName(
				GeneralName.uniformResourceIdentifier, "http://127.0.0.1:" + cerrado + "/crl/CARevocacion.crl")));
		servicios.revocar(local);
		// Writes the current CRL, which now lists local, into crl/ and returns its path.
		Path crl = servicios.guardarCrl(Path.of("crl"));
		try {
			assertEquals(Codes.ERR_CERTIFICATE_REVOKED.getCodigo(), crl(local));
		} finally {
			// Deleting the file in finally keeps other tests from finding a CRL in crl/.
			Files.delete(crl);
		}
	}
}

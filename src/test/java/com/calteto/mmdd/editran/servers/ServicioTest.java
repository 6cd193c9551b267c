/*
 * Drives the signing service end to end through its socket, the way a client talks to it. arrancar
 * sets everything up once: one service instance, two test CAs with their revocation responders,
 * and PKCS#12 keystores for six signers registered through GestorClaves. Each test then builds
 * binary requests with Peticion, sends them with servicio.enviar, and checks the return codes, the
 * reported DNs and the written files. The firmar and verificar helpers fill in the usual fields,
 * so a test mostly varies the function, mode and revocation value. All tests share one directory
 * and one service configuration, so a test that changes the keystore type has to restore FICHERO
 * afterwards.
 */
package com.calteto.mmdd.editran.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calteto.mmdd.editran.Hsm;
import com.calteto.mmdd.editran.Peticiones;
import com.calteto.mmdd.editran.Pki;
import com.calteto.mmdd.editran.Programa;
import com.calteto.mmdd.editran.Revocacion;
import com.calteto.mmdd.editran.Servicio;
import com.calteto.mmdd.editran.Servicio.Peticion;
import com.calteto.mmdd.editran.Servicio.Respuesta;
import com.calteto.mmdd.editran.util.Codes;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** El servicio de firma por su socket, como le habla un cliente. */
public class ServicioTest {

	@TempDir
	static Path tmp;

	/** Unas reglas de firma con una regla: firma obligatoria del DN dado. */
	static final String REGLA = "{\"aplicacion_id\": \"app\", \"reglas\": [{\"n_regla\": 1, \"usuarios\": [{\"usuario_id\": \"u\", "
			+ "\"dns\": [{\"dn\": \"%s\"}], \"firma_obligatoria\": true}]}]}";

	/**
	 * Shared by every test: the running service, the two revocation responders closed in parar,
	 * the first CA (also used to issue HSM and RACF signers), and the service directory's absolute
	 * path.
	 */
	static Servicio servicio;
	static Revocacion revocacion1;
	static Revocacion revocacion2;
	static Pki ca1;
	static String dir;

	/**
	 * Requests carry absolute paths under the service directory, so a name like "datos.xml"
	 * becomes dir/datos.xml.
	 */
	static String ruta(String nombre) {
		return new File(dir, nombre).getAbsolutePath();
	}

	/**
	 * Builds the shared fixture in order: the certificates must exist before they are revoked and
	 * stored, and the keys must be registered and the truststore configured before any request is
	 * sent.
	 */
	@BeforeAll
	static void arrancar() throws Exception {
		servicio = Servicio.arrancar(tmp);
		dir = servicio.dir.getAbsolutePath();
		ca1 = Pki.ca("CN=CA Servicio Uno,O=Pruebas,C=ES");
		Pki ca2 = Pki.ca("CN=CA Servicio Dos,O=Pruebas,C=ES");
		revocacion1 = new Revocacion(ca1, "CAServicioUno");
		revocacion2 = new Revocacion(ca2, "CAServicioDos");
		GeneralName crl1 = new GeneralName(GeneralName.uniformResourceIdentifier, revocacion1.urlCrl());
		GeneralName crl2 = new GeneralName(GeneralName.uniformResourceIdentifier, revocacion2.urlCrl());
		// Both signers carry an AIA and a CRL distribution point, so OCSP, CRL and either-one
		// checks all have a source for them.
		Pki uno = ca1.emitir("CN=Firmante Uno,O=Pruebas,C=ES", -1, 365, revocacion1.aia(), Revocacion.puntosCrl(crl1));
		Pki dos = ca2.emitir("CN=Firmante Dos,O=Pruebas,C=ES", -1, 365, revocacion2.aia(), Revocacion.puntosCrl(crl2));
		// soloCrl and revocadoCrl have only a CRL point and revocadoOcsp only an AIA, which lets
		// each revocation mode be told apart by which source it reads.
		Pki soloCrl = ca1.emitir("CN=Solo CRL,O=Pruebas,C=ES", -1, 365, Revocacion.puntosCrl(crl1));
		Pki revocadoCrl = ca1.emitir("CN=Revocado CRL,O=Pruebas,C=ES", -1, 365, Revocacion.puntosCrl(crl1));
		Pki revocadoOcsp = ca1.emitir("CN=Revocado OCSP,O=Pruebas,C=ES", -1, 365, revocacion1.aia());
		revocacion1.revocar(revocadoCrl);
		revocacion1.revocar(revocadoOcsp);
		// The validity offsets -20 and -10 put the whole validity period in the past, which the
		// tests expect to see reported as ERR_CERTIFICATE_EXPIRED.
		Pki caducado = ca1.emitir("CN=Caducado,O=Pruebas,C=ES", -20, -10);
		StringBuilder claves = new StringBuilder();
		// Each pair is a certificate and the name used as file name, alias and Peticion signer id;
		// the same name must be used in firmar.
		for (Object[] firmante : new Object[][] { { uno, "uno" }, { dos, "dos" }, { soloCrl, "crl" }, { revocadoCrl, "revocado" }, { revocadoOcsp, "revocado-ocsp" },
				{ caducado, "caducado" } }) {
			String ks = ((Pki) firmante[0]).guardarPkcs12(new File(dir, firmante[1] + ".p12"), (String) firmante[1], "kspass", "kspass").getPath();
			claves.append("2\n").append(ks).append("\nkspass\nkspass\n").append(firmante[1]).append("\n\n");
		}
		Programa gestor = Programa.ejecutar(servicio.dir, claves + "E\n", true, List.of(), "com.calteto.mmdd.editran.util.GestorClaves");
		assertTrue(gestor.texto.contains("Fichero escrito correctamente"), gestor.texto);
		File ts = Peticiones.truststore(servicio.dir, ca1, ca2);
		// The truststore password is passed through Servicio.cifrar, as the configuration stores
		// it in that form rather than as plain text.
		servicio.configurar(Map.of("pathTrustStore", ts.getPath(), "passTrustStore", Servicio.cifrar("tspass")));
		Files.writeString(Path.of(dir, "datos.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><datos><a>uno</a></datos>");
	}

	/**
	 * Closes the service and both revocation responders once every test has run.
	 */
	@AfterAll
	static void parar() {
		servicio.close();
		revocacion1.close();
		revocacion2.close();
	}

	/**
	 * Function 0 request: field 1 is the input, field 3 the output, field 5 an optional template,
	 * and one field 6 per signer with keystore path, alias and an empty third value.
	 */
	static Respuesta firmar(int modo, int valCrl, String salida, String plantilla, String... firmantes) throws Exception {
		Peticion peticion = new Peticion(0, modo, valCrl).campo(1, ruta("datos.xml")).campo(3, ruta(salida));
		if (plantilla != null) {
			peticion.campo(5, plantilla);
		}
		for (String firmante : firmantes) {
			peticion.campo(6, ruta(firmante + ".p12"), firmante, "");
		}
		return servicio.enviar(peticion.bytes());
	}

	/**
	 * Function 1 request: field 1 is the signature, and the recovered content goes to salida.xml
	 * and the signer DNs to dn.txt; field 5 carries an optional policy and field 11 an optional
	 * rules file.
	 */
	static Respuesta verificar(int modo, int valCrl, String firmado, String politica, String reglas) throws Exception {
		Peticion peticion = new Peticion(1, modo, valCrl).campo(1, ruta(firmado)).campo(3, ruta("salida.xml")).campo(4, ruta("dn.txt"));
		if (politica != null) {
			peticion.campo(5, politica);
		}
		if (reglas != null) {
			peticion.campo(11, reglas);
		}
		return servicio.enviar(peticion.bytes());
	}

	@Test
	void firmaXAdESYPkcs7YSeVerifican() throws Exception {
		// Mode 0 with the EPES template; verification then returns the signed XML inside
		// salida.xml and the DN in both the response and dn.txt.
		Respuesta firma = firmar(0, 0, "firmado.xsig", "pln-di-i-EPES-AGE-v1.9.xml", "uno");
		assertEquals(Codes.OK.getCodigo(), firma.retVal, firma.toString());
		Respuesta verifica = verificar(0, 0, "firmado.xsig", null, null);
		assertEquals(Codes.OK.getCodigo(), verifica.retVal, verifica.toString());
		assertEquals(List.of("CN=Firmante Uno, O=Pruebas, C=ES"), verifica.dns);
		assertTrue(Files.readString(Path.of(ruta("salida.xml"))).contains("<datos><a>uno</a></datos>"));
		assertTrue(Files.readString(Path.of(ruta("dn.txt"))).contains("CN=Firmante Uno"));
		// The same signature also verifies when the AGE policy file is passed in field 5.
		assertEquals(Codes.OK.getCodigo(), verificar(0, 0, "firmado.xsig", "politica-AGE-v1.9.xml", null).retVal);

		// PKCS#7 (mode 6) with two signers, one of them revoked; with revocation value 0 both DNs
		// come back OK, and only value 1 reports the revocation through OCSP.
		Respuesta pkcs7 = firmar(6, 0, "datos.p7", null, "uno", "revocado-ocsp");
		assertEquals(Codes.OK.getCodigo(), pkcs7.retVal, pkcs7.toString());
		Respuesta verificaPkcs7 = verificar(6, 0, "datos.p7", null, null);
		assertEquals(Codes.OK.getCodigo(), verificaPkcs7.retVal, verificaPkcs7.toString());
		assertEquals(List.of("CN=Firmante Uno, O=Pruebas, C=ES", "CN=Revocado OCSP, O=Pruebas, C=ES"), verificaPkcs7.dns);
		assertEquals(Codes.ERR_CERTIFICATE_REVOKED.getCodigo(), verificar(6, 1, "datos.p7", null, null).retVal);
	}

	@Test
	void firmaComprobandoElCertificadoDelFirmante() throws Exception {
		// Signing with revocation value 1 checks the signer by OCSP; the expired signer is
		// rejected even with value 0.
		assertEquals(Codes.OK.getCodigo(), firmar(1, 1, "ocsp.xsig", "pln-di-e-BES.xml", "uno").retVal);
		assertEquals(Codes.ERR_CERTIFICATE_EXPIRED.getCodigo(), firmar(1, 0, "caducado.xsig", "pln-di-e-BES.xml", "caducado").retVal);
		Respuesta sinClave = servicio.enviar(new Peticion(0, 1, 0).campo(1, ruta("datos.xml")).campo(3, ruta("x.xsig"))
				.campo(6, ruta("uno.p12"), "no-existe", "").bytes());
		// A missing alias inside an existing keystore fails while the request is processed, so the
		// code is in retProc and not in retVal.
		assertEquals(Codes.ERR_READ_KEY.getCodigo(), sinClave.retProc, sinClave.toString());
	}

	@Test
	void verificaDosFirmantesDeDosCasConOcspCrlYOcspOCrl() throws Exception {
		assertEquals(Codes.OK.getCodigo(), firmar(0, 0, "dos.xsig", null, "uno", "dos").retVal);
		// Values 1 to 3 all accept two signers from different CAs, each checked against its own
		// CA's responder or CRL.
		for (int valCrl = 1; valCrl <= 3; valCrl++) {
			Respuesta respuesta = verificar(0, valCrl, "dos.xsig", null, null);
			assertEquals(Codes.OK.getCodigo(), respuesta.retVal, valCrl + ": " + respuesta);
			assertEquals(2, respuesta.dns.size());
		}
		// OCSP o CRL: el firmante sin respondedor OCSP se comprueba por su CRL
		assertEquals(Codes.OK.getCodigo(), firmar(0, 0, "crl.xsig", null, "uno", "crl").retVal);
		assertEquals(Codes.OK.getCodigo(), verificar(0, 3, "crl.xsig", null, null).retVal);
		// revocado has no OCSP responder, so under value 3 its revocation is found in the CRL.
		assertEquals(Codes.OK.getCodigo(), firmar(0, 0, "revocado.xsig", null, "uno", "revocado").retVal);
		assertEquals(Codes.ERR_CERTIFICATE_REVOKED.getCodigo(), verificar(0, 3, "revocado.xsig", null, null).retVal);
	}

	@Test
	void contrafirmaYDatosOpcionalesDelFirmante() throws Exception {
		// Field 7 names a countersigner, field 8 the place (city, province, postal code, country),
		// field 9 the claimed role and field 10 a commitment identifier.
		Respuesta firma = servicio.enviar(new Peticion(0, 1, 0).campo(1, ruta("datos.xml")).campo(3, ruta("contra.xsig"))
				.campo(5, "pln-di-e-BES.xml").campo(6, ruta("uno.p12"), "uno", "").campo(7, ruta("dos.p12"), "dos", "")
				.campo(8, "Madrid", "Madrid", "28001", "ES").campo(9, "Apoderado").campo(10, "1.2.840.113549.1.9.16.6.1").bytes());
		assertEquals(Codes.OK.getCodigo(), firma.retVal, firma.toString());
		String firmado = Files.readString(Path.of(ruta("contra.xsig")));
		assertTrue(firmado.contains("<etsi:City>Madrid</etsi:City>") && firmado.contains("<etsi:ClaimedRole>Apoderado</etsi:ClaimedRole>")
				&& firmado.contains("CounterSignature"), firmado);
		// Mode 1 signatures leave the content outside, so verification gets the original through
		// field 2.
		Respuesta verifica = servicio.enviar(new Peticion(1, 1, 1).campo(1, ruta("contra.xsig")).campo(2, ruta("datos.xml")).bytes());
		assertEquals(Codes.OK.getCodigo(), verifica.retVal, verifica.toString());
	}

	@Test
	void firmaMYVerificaMDeUnaLista() throws Exception {
		Files.writeString(Path.of(ruta("a.txt")), "fichero a");
		Files.writeString(Path.of(ruta("b.txt")), "fichero b");
		// The list file holds one name per line; function 2 signs every listed file into one
		// signature.
		Files.writeString(Path.of(ruta("lista.txt")), "a.txt\nb.txt\n");
		Respuesta firma = servicio.enviar(new Peticion(2, 1, 0).campo(1, ruta("lista.txt")).campo(3, ruta("lista.xsig"))
				.campo(5, "pln-di-e-BES.xml").campo(6, ruta("uno.p12"), "uno", "").bytes());
		assertEquals(Codes.OK.getCodigo(), firma.retVal, firma.toString());
		// Function 3 verifies the list signature, taking the list through field 2.
		Respuesta verifica = servicio.enviar(new Peticion(3, 1, 0).campo(1, ruta("lista.xsig")).campo(2, ruta("lista.txt"))
				.campo(3, ruta("lista-salida.xml")).bytes());
		assertEquals(Codes.OK.getCodigo(), verifica.retVal, verifica.toString());
		// A rule that requires a signature from Firmante Dos fails against a signature made only
		// by Firmante Uno.
		Files.writeString(Path.of(ruta("otro.json")), String.format(REGLA, "CN=Firmante Dos"));
		assertEquals(Codes.ERR_REGLAS.getCodigo(), servicio.enviar(new Peticion(3, 1, 0).campo(1, ruta("lista.xsig")).campo(2, ruta("lista.txt"))
				.campo(11, ruta("otro.json")).bytes()).retVal);
		// Changing one listed file after signing breaks the signature check.
		Files.writeString(Path.of(ruta("b.txt")), "fichero cambiado");
		assertEquals(Codes.ERR_SIGNATURE_VALIDATION.getCodigo(),
				servicio.enviar(new Peticion(3, 1, 0).campo(1, ruta("lista.xsig")).campo(2, ruta("lista.txt")).bytes()).retVal);
	}

	@Test
	void verificaConReglas() throws Exception {
		assertEquals(Codes.OK.getCodigo(), firmar(0, 0, "reglas.xsig", null, "uno").retVal);
		// The rule writes the DN without spaces, while the response reports it with spaces, and it
		// still matches.
		Files.writeString(Path.of(ruta("si.json")), String.format(REGLA, "CN=Firmante Uno,O=Pruebas,C=ES"));
		Files.writeString(Path.of(ruta("no.json")), String.format(REGLA, "CN=Firmante Dos"));
		assertEquals(Codes.OK.getCodigo(), verificar(0, 0, "reglas.xsig", null, ruta("si.json")).retVal);
		Respuesta incumplida = verificar(0, 0, "reglas.xsig", null, ruta("no.json"));
		assertEquals(Codes.ERR_REGLAS.getCodigo(), incumplida.retVal);
		// The signer DNs are still returned when the rules fail.
		assertEquals(List.of("CN=Firmante Uno, O=Pruebas, C=ES"), incumplida.dns);
	}

	@Test
	void erroresDeLaPeticion() throws Exception {
		// Function 9 is not accepted: the request error goes to retProc together with the code's
		// standard message.
		Respuesta funcion = servicio.enviar(new Peticion(9, 0, 0).campo(1, ruta("datos.xml")).bytes());
		assertEquals(Codes.ERR_PET.getCodigo(), funcion.retProc, funcion.toString());
		assertEquals(Codes.ERR_PET.getMensaje(), funcion.mensaje);
		// An empty input path and a request with no field 6 signer are both refused before any
		// signing starts.
		assertEquals(Codes.ERR_LEN_PATH_FILE_IN.getCodigo(), servicio.enviar(new Peticion(0, 0, 0).campo(1, "").bytes()).retProc);
		assertEquals(Codes.ERR_CERTS_VACIO.getCodigo(), servicio.enviar(new Peticion(0, 0, 0).campo(1, ruta("datos.xml"))
				.campo(3, ruta("x.xsig")).bytes()).retProc);
		// Un mensaje con acentos llega entero: su longitud va en bytes
		Respuesta acentos = servicio.enviar(new Peticion(1, 0, 0).campo(1, ruta("no-existe-ñ.xsig")).bytes());
		// The expected text is the code's message, ". ", the path and the file-not-found text that
		// Java gives on Unix-like systems.
		assertEquals(Codes.ERR_READ_FILE_IN.getMensaje() + ". " + ruta("no-existe-ñ.xsig") + " (No such file or directory)", acentos.mensaje);
	}

	@Test
	void firmaConHsmYConRacf() throws Exception {
		Pki hsm = ca1.emitir("CN=Firmante HSM,O=Pruebas,C=ES");
		Hsm.preparar();
		Hsm.guardarClave("SERVICIO-FIRMAS", "1111", "firma-hsm", hsm);
		Hsm.guardarCa("SERVICIO-CAS", "ca1", ca1.certificado);
		servicio.configurar(Map.of("tipoAlmacen", "HSM", "pathLibreria", Hsm.LIBRERIA, "tokenCA", "SERVICIO-CAS", "passTokenCA",
				Servicio.cifrar("2222"), "tokenDefecto", "SERVICIO-FIRMAS"));
		try {
			Programa.ejecutar(servicio.dir, "2\nSERVICIO-FIRMAS\n1111\n1111\nfirma-hsm\n\n2\nNO-EXISTE\n1111\n1111\nfirma-hsm\n\nE\n", true,
					List.of(), "com.calteto.mmdd.editran.util.GestorClaves");
			// An empty token in field 6 makes the service use tokenDefecto from the configuration.
			Respuesta firma = servicio.enviar(new Peticion(0, 1, 0).campo(1, ruta("datos.xml")).campo(3, ruta("hsm.xsig"))
					.campo(5, "pln-di-e-BES.xml").campo(6, "", "firma-hsm", "").bytes());
			assertEquals(Codes.OK.getCodigo(), firma.retVal, firma.toString());
			Respuesta sinToken = servicio.enviar(new Peticion(0, 1, 0).campo(1, ruta("datos.xml")).campo(3, ruta("x.xsig"))
					.campo(6, "NO-EXISTE", "firma-hsm", "").bytes());
			assertTrue(sinToken.mensaje.endsWith("No se ha encontrado el token NO-EXISTE"), sinToken.toString());

			// The RACF store is laid out as almacenes/<user>/<ring>.p12 plus
			// almacenes/CERTAUTH.p12 for the CAs, all with password "almacen", matching
			// usuarioDefecto and anilloDefecto below.
			File anillos = new File(dir, "almacenes/USUARIO");
			anillos.mkdirs();
			ca1.emitir("CN=Firmante RACF,O=Pruebas,C=ES").guardarPkcs12(new File(anillos, "ANILLO.p12"), "firma-racf", "almacen", "almacen");
			KeyStore certauth = KeyStore.getInstance("PKCS12");
			certauth.load(null, null);
			certauth.setCertificateEntry("ca1", ca1.certificado);
			Pki.guardar(certauth, new File(dir, "almacenes/CERTAUTH.p12"), "almacen");
			servicio.configurar(Map.of("tipoAlmacen", "RACF", "usuarioDefecto", "USUARIO", "anilloDefecto", "ANILLO"));
			Respuesta racf = servicio.enviar(new Peticion(0, 1, 0).campo(1, ruta("datos.xml")).campo(3, ruta("racf.xsig"))
					.campo(5, "pln-di-e-BES.xml").campo(6, "", "firma-racf", "").bytes());
			assertEquals(Codes.OK.getCodigo(), racf.retVal, racf.toString());
		} finally {
			servicio.configurar(Map.of("tipoAlmacen", "FICHERO"));
		}
		// The HSM signature still verifies after the store type is back to FICHERO and reports the
		// HSM signer's DN.
		Respuesta verifica = servicio.enviar(new Peticion(1, 1, 0).campo(1, ruta("hsm.xsig")).campo(2, ruta("datos.xml")).bytes());
		assertEquals(List.of("CN=Firmante HSM, O=Pruebas, C=ES"), verifica.dns, verifica.toString());
	}

	@Test
	void peticionMainSaleConElRetVal() throws Exception {
		byte[] peticion = new Peticion(0, 1, 0).campo(1, ruta("datos.xml")).campo(3, ruta("main.xsig")).campo(5, "pln-di-e-BES.xml")
				.campo(6, ruta("uno.p12"), "uno", "").bytes();
		Files.write(Path.of(ruta("peticion.bin")), peticion);
		// Runs LlamadaPeticion in its own JVM with ISO-8859-1 as default charset, the same charset
		// it uses to turn the request bytes, zero bytes included, into a String.
		Programa bien = Programa.ejecutar(servicio.dir, null, false, List.of("-Dfile.encoding=ISO-8859-1"), LlamadaPeticion.class.getName(), "peticion.bin");
		assertEquals(Codes.OK.getCodigo(), bien.salida, bien.texto);
		assertTrue(new File(ruta("main.xsig")).length() > 0);
		Files.write(Path.of(ruta("peticion.bin")), new Peticion(0, 1, 0).campo(1, ruta("datos.xml")).campo(3, ruta("main2.xsig"))
				.campo(6, ruta("caducado.p12"), "caducado", "").bytes());
		Programa caducado = Programa.ejecutar(servicio.dir, null, false, List.of("-Dfile.encoding=ISO-8859-1"), LlamadaPeticion.class.getName(), "peticion.bin");
		assertEquals(Codes.ERR_CERTIFICATE_EXPIRED.getCodigo(), caducado.salida, caducado.texto);
	}
}

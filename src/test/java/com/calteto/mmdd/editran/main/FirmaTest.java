/*
 * Runs main.Firma as a separate process in a temporary copy of conf, plantillas, rsc and stubs.
 * Each signature is then checked in-process with VerificaPKCS7 or VerificaXAdES, and the test
 * reads the signer DN that the check writes to dn.txt. Every test calls directorio first, so
 * datos.xml and the copied files exist before Firma runs. The PKCS7 test first runs GestorClaves
 * with scripted console input under a terminal.
 */
package com.calteto.mmdd.editran.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calteto.mmdd.editran.Peticiones;
import com.calteto.mmdd.editran.Pki;
import com.calteto.mmdd.editran.Programa;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.validate.VerificaPKCS7;
import com.calteto.mmdd.editran.validate.VerificaXAdES;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** main.Firma como lo arranca el README, con la clave de prueba y los almacenes que trae. */
public class FirmaTest {

	private static final String FIRMA = "com.calteto.mmdd.editran.main.Firma";

	@TempDir
	Path tmp;

	File directorio() throws Exception {
		File dir = Programa.directorio(tmp, "conf", "plantillas", "rsc", "stubs");
		// This file is written after the copy; every signing run here names it as its input.
		Files.writeString(tmp.resolve("datos.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><datos><a>uno</a></datos>");
		return dir;
	}

	/** Verifica como Peticion la firma que ha hecho Firma, con la CA de prueba de rsc/keystore. */
	Request verificar(int modo, String firmado, String aux) throws Exception {
		// Every path is resolved inside tmp. A null aux means no third file is given, and the
		// signer DN goes to dn.txt.
		Request request = Peticiones.peticion(1, modo, new File("rsc/keystore/trustStore.p12"), tmp.resolve(firmado).toString(),
				aux == null ? null : tmp.resolve(aux).toString(), tmp.resolve("salida.dat").toString(), tmp.resolve("dn.txt").toString(), null);
		request.setPassTrustStore("password".getBytes());
		// Codes 6 and 7 go to the PKCS7 verifier and all other codes to the XAdES verifier.
		if (modo >= 6 && modo <= 7) {
			new VerificaPKCS7().processValidate(request, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
		} else {
			VerificaXAdES verifica = new VerificaXAdES();
			verifica.verificar(verifica.parsearFicheroEntrada(request, false), request, new LinkedHashMap<>(), new LinkedHashMap<>(), new ArrayList<>());
		}
		return request;
	}

	@ParameterizedTest
	@CsvSource({ "DETACHED, 0, , datos.xml.xsig", "DETACHED-EXPL, 1, datos.xml, firmado.xsig", "DETACHED-EXPL-UNFICH, 8, separado.xml, firmado.xsig",
			"ENVELOPED, 5, , firmado.xsig", "ENVELOPING, 3, , firmado.xsig", "ENVELOPING-EXPL, 4, datos.xml, firmado.xsig" })
	void firmaConLaClaveDePruebaEnCadaModo(String modo, int codigo, String aux, String firmado) throws Exception {
		File dir = directorio();
		// Con dos argumentos la salida es la entrada con .xsig
		Programa firma = firmado.equals("datos.xml.xsig") ? Programa.ejecutar(dir, FIRMA, modo, "datos.xml")
				: Programa.ejecutar(dir, FIRMA, modo, "datos.xml", firmado);
		assertTrue(firma.texto.contains("Firmado en modo " + modo), firma.texto);
		Request request = verificar(codigo, firmado, aux);
		assertEquals(Codes.OK.getCodigo(), request.getRetVal(), request.getErrorMsg());
		assertTrue(Files.readString(tmp.resolve("dn.txt")).contains("CN=Certificado de prueba XAdES"));
	}

	@Test
	void firmaPkcs7ConLasClavesDeGestorClavesYConUnKeystoreGuardado() throws Exception {
		File dir = directorio();
		String ks = new File(dir, "rsc/keystore/keyStore.pfx").getAbsolutePath();
		// Las claves del keystore por defecto (pathKeyStore) y las de otro keystore, por GestorClaves
		String entrada = "2\nrsc/keystore/keyStore.pfx\npassword\npassword\nCertificado de prueba XAdES\nKEY_PASSWORD\nKEY_PASSWORD\n"
				+ "2\n" + ks + "\npassword\npassword\nCertificado de prueba XAdES\nKEY_PASSWORD\nKEY_PASSWORD\nE\n";
		Programa claves = Programa.ejecutar(dir, entrada, true, List.of(), "com.calteto.mmdd.editran.util.GestorClaves");
		assertTrue(claves.texto.contains("Fichero escrito correctamente"), claves.texto);

		// The key alias is the fourth argument.
		Programa pkcs7 = Programa.ejecutar(dir, FIRMA, "PKCS7", "datos.xml", "datos.p7", "Certificado de prueba XAdES");
		assertTrue(pkcs7.texto.contains("Firmado en modo PKCS7"), pkcs7.texto);
		assertEquals(Codes.OK.getCodigo(), verificar(6, "datos.p7", null).getRetVal());

		// A keystore path and then an alias take the place of the default keystore.
		Programa keystore = Programa.ejecutar(dir, FIRMA, "DETACHED", "datos.xml", "ks.xsig", ks, "Certificado de prueba XAdES");
		assertTrue(keystore.texto.contains("Firmado en modo DETACHED"), keystore.texto);
		assertEquals(Codes.OK.getCodigo(), verificar(0, "ks.xsig", null).getRetVal());

		// For an alias that is not present, Firma prints the message of ERR_READ_KEY followed by
		// the alias.
		Programa sinClaves = Programa.ejecutar(dir, FIRMA, "DETACHED", "datos.xml", "otro.xsig", ks, "otro alias");
		assertTrue(sinClaves.texto.contains(Codes.ERR_READ_KEY.getMensaje() + " otro alias"), sinClaves.texto);

		// Un fichero de claves que no se puede leer no se reescribe
		Path fichero = tmp.resolve("conf/FicheroKeyStores.txt");
		Files.writeString(fichero, "no es una clave cifrada\n");
		// The program must exit with 1 and leave the file's contents unchanged.
		Programa roto = Programa.ejecutar(dir, "3\nx\ny\nE\n", true, List.of(), "com.calteto.mmdd.editran.util.GestorClaves");
		assertEquals(1, roto.salida, roto.texto);
		assertEquals("no es una clave cifrada\n", Files.readString(fichero));
	}

	@Test
	void firmaConUnAnilloRacf() throws Exception {
		File dir = directorio();
		File anillo = tmp.resolve("almacenes/EDITRAN").toFile();
		anillo.mkdirs();
		Pki ca = Pki.ca("CN=CA RACF,O=Pruebas,C=ES");
		File truststore = Peticiones.truststore(tmp.toFile(), ca);
		// The signer is issued by a new CA and stored as PKCS12 under alias firma-racf, with
		// almacen as both passwords.
		ca.emitir("CN=Firmante RACF,O=Pruebas,C=ES").guardarPkcs12(new File(anillo, "FIRMAS.p12"), "firma-racf", "almacen", "almacen");
		// These are the same security options as in Servicio.OPCIONES, without the export option.
		Programa racf = Programa.ejecutar(dir, null, false, List.of("-Djava.security.properties=stubs/almacenes-host.security",
				"-Dalmacenes.host=almacenes"), FIRMA, "RACF-DETACHED-EXPL-UNFICH", "datos.xml", "racf.xsig", "EDITRAN", "FIRMAS", "firma-racf");
		assertTrue(racf.texto.contains("Firmado en modo RACF-DETACHED-EXPL-UNFICH"), racf.texto);
		// Mode 8 with separado.xml, checked against a truststore that holds only this new CA.
		Request request = Peticiones.peticion(1, 8, truststore, tmp.resolve("racf.xsig").toString(), tmp.resolve("separado.xml").toString(),
				null, tmp.resolve("dn.txt").toString(), null);
		VerificaXAdES verifica = new VerificaXAdES();
		verifica.verificar(verifica.parsearFicheroEntrada(request, false), request, new LinkedHashMap<>(), new LinkedHashMap<>(), new ArrayList<>());
		assertEquals(Codes.OK.getCodigo(), request.getRetVal(), request.getErrorMsg());
		assertTrue(Files.readString(tmp.resolve("dn.txt")).contains("CN=Firmante RACF"));
	}
}

/*
 * Signs datos.xml once in each XAdES mode with main.Firma. Each test then runs main.Verifica as a
 * separate process on one signature, and again on a copy that has one changed character. tmp and
 * dir are static and shared by all the tests, so firmar must run before any of them.
 */
package com.calteto.mmdd.editran.main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calteto.mmdd.editran.Programa;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** main.Verifica como lo arranca el README, sobre ficheros que ha firmado main.Firma. */
public class VerificaTest {

	private static final String FIRMA = "com.calteto.mmdd.editran.main.Firma";
	private static final String VERIFICA = "com.calteto.mmdd.editran.main.Verifica";

	@TempDir
	static Path tmp;

	static File dir;

	static Programa verificar(String... args) throws Exception {
		// java.io.tmpdir points at the shared directory, so Verifica's temporary files go there.
		return Programa.ejecutar(dir, null, false, List.of("-Djava.io.tmpdir=" + tmp), VERIFICA, args);
	}

	/** Una firma de main.Firma por modo, en <modo>.xsig. */
	@BeforeAll
	static void firmar() throws Exception {
		dir = Programa.directorio(tmp, "conf", "plantillas", "rsc");
		Files.writeString(tmp.resolve("datos.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><datos><a>uno</a></datos>");
		for (String modo : new String[] { "DETACHED", "DETACHED-EXPL", "DETACHED-EXPL-UNFICH", "ENVELOPED", "ENVELOPING", "ENVELOPING-EXPL" }) {
			Programa firma = Programa.ejecutar(dir, FIRMA, modo, "datos.xml", modo + ".xsig");
			assertTrue(firma.texto.contains("Firmado en modo"), firma.texto);
		}
	}

	@ParameterizedTest
	@CsvSource({ "DETACHED, DETACHED, salida.xml", "DETACHED-EXPL, DETACHED-EXPL, datos.xml", "DETACHED-EXPL, Z-DETACHED-EXPL, datos.xml",
			"DETACHED-EXPL-UNFICH, DETACHED-EXPL-UNFICH, separado.xml", "DETACHED-EXPL-UNFICH, Z-DETACHED-EXPL-UNFICH, separado.xml",
			"ENVELOPED, ENVELOPED, salida.xml", "ENVELOPING, ENVELOPING, salida.xml", "ENVELOPING-EXPL, ENVELOPING-EXPL, datos.xml" })
	void verificaLoQueFirmaFirmoYRechazaUnCambio(String modoFirma, String modo, String tercero) throws Exception {
		String firmado = modoFirma + ".xsig";
		// Deleted first, so the DN check reads the file written by this run and not one left by an
		// earlier case on the same signature.
		Files.deleteIfExists(tmp.resolve(firmado + ".DN"));
		Programa verifica = verificar(modo, firmado, tercero);
		assertTrue(verifica.texto.contains("Verificado en modo " + modo), verifica.texto);
		assertTrue(Files.readString(tmp.resolve(firmado + ".DN")).contains("CN=Certificado de prueba XAdES"));

		// El cambio va en una copia de los datos o de la firma
		boolean datos = tercero.equals("datos.xml");
		String cambiado = datos ? "cambiado.xml" : "cambiado.xsig";
		Files.writeString(tmp.resolve(cambiado), Files.readString(tmp.resolve(datos ? tercero : firmado)).replace(">uno<", ">unO<"));
		Programa mala = datos ? verificar(modo, firmado, cambiado) : verificar(modo, cambiado, tercero);
		assertTrue(mala.texto.contains("Error validacion"), mala.texto);
	}

	@Test
	void verificaUnPkcs7QueFirmaFirmo() throws Exception {
		// Keys are stored through GestorClaves under a terminal before signing in PKCS7 mode with
		// that alias.
		Programa.ejecutar(dir, "2\nrsc/keystore/keyStore.pfx\npassword\npassword\nCertificado de prueba XAdES\nKEY_PASSWORD\nKEY_PASSWORD\nE\n",
				true, List.of(), "com.calteto.mmdd.editran.util.GestorClaves");
		Programa firma = Programa.ejecutar(dir, FIRMA, "PKCS7", "datos.xml", "datos.p7", "Certificado de prueba XAdES");
		assertTrue(firma.texto.contains("Firmado en modo PKCS7"), firma.texto);
		Programa verifica = verificar("PKCS7-ATTACHED", "datos.p7", "salida.xml");
		assertTrue(verifica.texto.contains("Verificado en modo PKCS7-ATTACHED"), verifica.texto);
		// Verifica wrote the signed content to salida.xml.
		assertTrue(Files.readString(tmp.resolve("salida.xml")).contains("<datos><a>uno</a></datos>"));
	}
}

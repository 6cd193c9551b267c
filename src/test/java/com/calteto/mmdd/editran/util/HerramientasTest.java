/*
 * Runs the util console tools DatosCer, RutasCerts, ConfiguracionXades and Revocados through
 * Programa, either with arguments or with scripted console input. The checks cover exit status,
 * printed text and the files the tools write. A CA and one signer are issued once and shared, and
 * each test works in its own temporary directory. The two configuration tests start from a
 * directory set up by Programa.directorio for the named properties file, then read the rewritten
 * file back to check stored and encrypted values.
 */
package com.calteto.mmdd.editran.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calteto.mmdd.editran.Pki;
import com.calteto.mmdd.editran.Programa;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Las herramientas de consola de util, arrancadas como en el README. */
public class HerramientasTest {

	/**
	 * Issued once before all tests; firmante is signed by ca.
	 */
	private static Pki ca;
	private static Pki firmante;

	@TempDir
	Path tmp;

	@BeforeAll
	static void pki() throws Exception {
		ca = Pki.ca("CN=CA Herramientas,O=Pruebas,C=ES");
		firmante = ca.emitir("CN=Firmante Uno,O=Pruebas,C=ES");
	}

	@Test
	void datosCerEscribeCuatroLineasYSaleConUnoSiFalla() throws Exception {
		File dir = tmp.toFile();
		firmante.guardarCer(new File(dir, "firmante.cer"));

		// Runs with an input certificate and an output file name, both relative to dir.
		Programa correcto = Programa.ejecutar(dir, "com.calteto.mmdd.editran.util.DatosCer", "firmante.cer", "datos.txt");
		assertEquals(0, correcto.salida, correcto.texto);
		List<String> lineas = Files.readAllLines(new File(dir, "datos.txt").toPath());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// The four lines are the DN, the common name and the notBefore and notAfter dates as
		// yyyyMMdd, each trimmed before comparing.
		assertEquals(List.of("CN=Firmante Uno, O=Pruebas, C=ES", "Firmante Uno", sdf.format(firmante.certificado.getNotBefore()),
				sdf.format(firmante.certificado.getNotAfter())), lineas.stream().map(String::trim).toList());
		// Every line is padded to exactly 450 characters.
		lineas.forEach(linea -> assertEquals(450, linea.length()));

		Programa ayuda = Programa.ejecutar(dir, "com.calteto.mmdd.editran.util.DatosCer", "-help");
		// -help prints the usage text and exits with 1, the same status as a failure.
		assertEquals(1, ayuda.salida);
		assertTrue(ayuda.texto.contains("Modo de uso"), ayuda.texto);

		// A missing input file also exits with 1, and the message names that file.
		Programa noExiste = Programa.ejecutar(dir, "com.calteto.mmdd.editran.util.DatosCer", "otro.cer", "datos.txt");
		assertEquals(1, noExiste.salida);
		assertTrue(noExiste.texto.contains("No se ha encontrado otro.cer"), noExiste.texto);
	}

	@Test
	void rutasCertsListaLosCertificadosDeLaCarpetaYSubcarpetas() throws Exception {
		File certs = new File(tmp.toFile(), "certs");
		// A subfolder and a text file check that the walk goes into subfolders and leaves out
		// files that are not certificates.
		new File(certs, "sub").mkdirs();
		ca.guardarCer(new File(certs, "ca.crt"));
		firmante.guardarCer(new File(certs, "sub/firmante.cer"));
		Files.writeString(new File(certs, "leeme.txt").toPath(), "no es un certificado");

		Programa programa = Programa.ejecutar(tmp.toFile(), "com.calteto.mmdd.editran.util.RutasCerts", "certs", "rutas.txt");
		assertEquals(0, programa.salida, programa.texto);
		String rutas = Files.readString(new File(tmp.toFile(), "rutas.txt").toPath());
		// Each entry is a numbered heading, the canonical path and the subject DN, one per line;
		// ca.crt is number 1 and sub/firmante.cer number 2.
		assertTrue(rutas.contains("Certificado 1:\n" + new File(certs, "ca.crt").getCanonicalPath() + "\nCN=CA Herramientas, O=Pruebas, C=ES\n"), rutas);
		assertTrue(rutas.contains("Certificado 2:\n" + new File(certs, "sub/firmante.cer").getCanonicalPath() + "\nCN=Firmante Uno, O=Pruebas, C=ES\n"), rutas);
		// leeme.txt gets no entry, so numbering stops at 2.
		assertFalse(rutas.contains("Certificado 3"), rutas);

		// En un dataset, una linea mas larga que el registro se avisa
		ca.emitir("CN=" + "X".repeat(1100) + ",O=Pruebas,C=ES").guardarCer(new File(certs, "largo.cer"));
		// The 1100-character CN makes this DN's line too long for the dataset record, and the
		// warning quotes the start of the DN.
		Files.createDirectories(tmp.resolve("datasets"));
		Files.createFile(tmp.resolve("datasets/RUTAS"));
		Programa dataset = Programa.ejecutar(tmp.toFile(), null, false, List.of("-Dos.name=z/OS"), "com.calteto.mmdd.editran.util.RutasCerts",
				"certs", "//'RUTAS'");
		assertTrue(dataset.texto.contains("no se escribe: CN=XXX"), dataset.texto);

		// With only the folder given and no output name, the tool exits with 1 and reports too few
		// parameters.
		Programa unArgumento = Programa.ejecutar(tmp.toFile(), "com.calteto.mmdd.editran.util.RutasCerts", "certs");
		assertEquals(1, unArgumento.salida);
		assertTrue(unArgumento.texto.contains("Numero de parametros insuficiente"), unArgumento.texto);
	}

	@Test
	void configuracionXadesMuestraLasPasswordsOcultasYConConsolaReescribe() throws Exception {
		File dir = Programa.directorio(tmp, "conf/xades.properties");

		// With no console the tool prints the properties, shows passwords as eight asterisks and
		// says it cannot modify them.
		Programa listado = Programa.ejecutar(dir, "com.calteto.mmdd.editran.util.ConfiguracionXades");
		assertTrue(listado.texto.contains("passTrustStore=********\n"), listado.texto);
		assertTrue(listado.texto.contains("pathTrustStore=rsc/keystore/trustStore.p12"), listado.texto);
		assertTrue(listado.texto.contains("No hay consola para modificar"), listado.texto);

		// Respuestas en el orden de las preguntas: modificar, IP, puerto, almacen, truststore,
		// password dos veces, keystore, certificados, IP OCSP, IP proxy, z/OS; una respuesta vacia
		// repite la pregunta y vale la siguiente
		String respuestas = "S\n127.0.0.1\n\n47999\nFICHERO\n\nC:\\almacenes\\ts.p12\nclave1\nclave1\n\n\n\n\nN\n";
		Programa modifica = Programa.ejecutar(dir, respuestas, true, List.of(), "com.calteto.mmdd.editran.util.ConfiguracionXades");
		assertEquals(0, modifica.salida, modifica.texto);
		PropertiesEx props = new PropertiesEx();
		try (InputStream in = new FileInputStream(new File(dir, "conf/xades.properties"))) {
			props.load(in);
		}
		// An empty answer repeats the question, so the port comes from 47999, the answer after the
		// blank line.
		assertEquals("47999", props.getProperty("puertoEditranXades"));
		assertEquals("C:\\almacenes\\ts.p12", props.getProperty("pathTrustStore"));
		// The truststore password is stored hex-encoded and encrypted; the one-argument
		// Rijndael.decrypt turns it back into clave1.
		assertEquals("clave1", new String(Rijndael.decrypt(Hex.decodeHex(props.getProperty("passTrustStore")))));
		assertEquals("N", props.getProperty("zOS"));
		// passProxy was never answered, so it is written as an empty value.
		assertEquals("", props.getProperty("passProxy"));
	}

	@Test
	void revocadosGuardaUsuarioYPasswordCifradaDelLdap() throws Exception {
		File dir = Programa.directorio(tmp, "conf/revocados.properties");
		// Otra CA cuyo nombre empieza por el de la primera; Properties la pregunta antes
		Path fichero = new File(dir, "conf/revocados.properties").toPath();
		Files.writeString(fichero, "ldap.pruebas2=ldap://127.0.0.1:10390\nldap.user.pruebas2=cn=otro\nldap.pass.pruebas2=x\n"
				+ "ldap.pruebas=ldap://127.0.0.1:10389\n");

		// The first answer declines ldap.pruebas2, asked first; the next ones accept ldap.pruebas
		// and give its user and password.
		Programa programa = Programa.ejecutar(dir, "N\nS\ncn=lector\nsecreto\n", true, List.of(), "com.calteto.mmdd.editran.util.Revocados");
		assertEquals(0, programa.salida, programa.texto);
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(fichero.toFile())) {
			props.load(in);
		}
		assertEquals("cn=lector", props.getProperty("ldap.user.pruebas"));
		// The values for pruebas2 must stay untouched, so the longer name sharing the prefix is
		// not mistaken for ldap.pruebas.
		assertEquals("cn=otro", props.getProperty("ldap.user.pruebas2"));
		assertEquals("x", props.getProperty("ldap.pass.pruebas2"));
		List<String> lineas = Files.readAllLines(fichero);
		// The user line is placed right after that CA's URL line rather than at the end of the
		// file.
		assertEquals("ldap.user.pruebas=cn=lector", lineas.get(lineas.indexOf("ldap.pruebas=ldap://127.0.0.1:10389") + 1));
		// The LDAP password is stored Base64-encoded and encrypted, not hex like the XAdES one,
		// and decrypts with the key given here to the UTF-8 bytes of secreto.
		byte[] pass = Rijndael.decrypt(Base64.decodeBase64(props.getProperty("ldap.pass.pruebas")), new SecretKeySpec(new byte[16], "AES"));
		assertArrayEquals("secreto".getBytes(StandardCharsets.UTF_8), pass);
		assertEquals("ldap://127.0.0.1:10389", props.getProperty("ldap.pruebas"));
	}
}

/*
 * Drives the key store and DN console tools FicheroKeyStores, GestorTruststore, ObtenDN and
 * EnvioDN. Each runs through Programa with scripted console input, and the checks look at the
 * files it writes or the text it prints. A CA, a second CA and a signer are issued once and
 * shared, while each test gets its own temporary directory. For the Windows and RACF cases,
 * sistema writes the signer and CA stores into that directory and returns JVM options. Those
 * options set os.name, add a security properties file and point the host store and dataset
 * directories at it.
 */
package com.calteto.mmdd.editran.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calteto.mmdd.editran.Pki;
import com.calteto.mmdd.editran.Programa;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Las herramientas de consola de almacenes y DNs, con su consola como las usa una persona. */
public class AlmacenesTest {

	/**
	 * Issued once before all tests; firmante is signed by ca, and otraCa is a separate root used
	 * as a second certificate.
	 */
	private static Pki ca;
	private static Pki otraCa;
	private static Pki firmante;

	/**
	 * JUnit gives each test method a fresh directory here, so stores and output files written by
	 * one test never reach another.
	 */
	@TempDir
	Path tmp;

	@BeforeAll
	static void pki() throws Exception {
		ca = Pki.ca("CN=CA Almacenes,O=Pruebas,C=ES");
		otraCa = Pki.ca("CN=Otra CA,O=Pruebas,C=ES");
		firmante = ca.emitir("CN=Firmante Almacen,O=Pruebas,C=ES");
	}

	/** Opciones de la JVM para un sistema operativo con los almacenes de Windows y RACF de stubs/. */
	List<String> sistema(String os) throws Exception {
		// Lays out the host store directory; the RACF runs later ask for user USUARIO, keyring
		// ANILLO and alias firma-racf, which match the path and alias written here.
		File almacenes = tmp.resolve("almacenes").toFile();
		new File(almacenes, "USUARIO").mkdirs();
		firmante.guardarPkcs12(new File(almacenes, "Windows-MY.p12"), "firma-windows", "almacen", "almacen");
		firmante.guardarPkcs12(new File(almacenes, "USUARIO/ANILLO.p12"), "firma-racf", "almacen", "almacen");
		// load(null, null) initialises an empty PKCS12 store so the CA can be added as a trusted
		// entry.
		KeyStore raiz = KeyStore.getInstance("PKCS12");
		raiz.load(null, null);
		raiz.setCertificateEntry("raiz", ca.certificado);
		Pki.guardar(raiz, new File(almacenes, "Windows-ROOT.p12"), "almacen");
		List<String> opciones = new ArrayList<String>();
		// The os.name value passed by each test decides which platform's stores the tool is run
		// against.
		opciones.add("-Dos.name=" + os);
		opciones.add("-Djava.security.properties=" + new File("stubs/almacenes-host.security").getAbsolutePath());
		opciones.add("-Dalmacenes.host=" + almacenes.getAbsolutePath());
		// zfile.dir is where dataset names are written as files: the z/OS run expects
		// //'EDITRAN.DNS' to end up as datasets/EDITRAN.DNS.
		opciones.add("-Dzfile.dir=" + tmp.resolve("datasets").toAbsolutePath());
		return opciones;
	}

	@Test
	void ficheroKeyStoresGuardaListaYBorraYDevolverKeyStoreLaEncuentra() throws Exception {
		// Store and key share the password kspass here, so a single stored password is enough to
		// open both.
		String ks = firmante.guardarPkcs12(tmp.resolve("firma.p12").toFile(), "firma", "kspass", "kspass").getAbsolutePath();
		Programa guardar = Programa.ejecutar(new File("."), "G\n" + ks + "\nkspass\nkspass\nfirma\n\n\nL\nN\n", true, List.of(),
				"com.calteto.mmdd.editran.util.FicheroKeyStores");
		assertTrue(guardar.texto.contains("Clave guardada"), guardar.texto);
		assertTrue(guardar.texto.contains("KeyStore: " + ks + "; Alias: firma"), guardar.texto);
		// The lookup by path does not depend on alias case: the entry saved as firma is found with
		// FIRMA, and its password comes back as kspass.
		CertFirmante guardado = FicheroKeyStores.devolverKeyStore(ks, "FIRMA", null);
		assertNotNull(guardado);
		assertEquals("kspass", new String(guardado.getPassKey()));
		// Sin ruta, la clave guardada con ese alias; una linea vacia vuelve a preguntar y el fin de
		// la entrada sale sin cambios
		assertNull(FicheroKeyStores.devolverKeyStore(null, "otra", null));
		assertEquals(ks, FicheroKeyStores.devolverKeyStore(null, "firma", null).getPathKeyStore());
		Programa vacia = Programa.ejecutar(new File("."), "L\n\n", true, List.of(), "com.calteto.mmdd.editran.util.FicheroKeyStores");
		assertEquals(0, vacia.salida, vacia.texto);
		// Splitting on the heading and subtracting one counts how often it appears: text holding
		// it twice splits into three pieces, giving 2, so the listing was shown again after the
		// empty line.
		assertEquals(2, vacia.texto.split("Claves guardadas").length - 1, vacia.texto);

		Programa borrar = Programa.ejecutar(new File("."), "B\n" + ks + "\nfirma\nN\n", true, List.of(), "com.calteto.mmdd.editran.util.FicheroKeyStores");
		assertTrue(borrar.texto.contains("Clave borrada"), borrar.texto);
		// After removal the lookup by path and alias returns null rather than throwing.
		assertNull(FicheroKeyStores.devolverKeyStore(ks, "firma", null));
	}

	@Test
	void gestorTruststoreAnadeRechazaElRepetidoBorraYCambiaLaPassword() throws Exception {
		// The truststore starts with one entry, the CA, under the password tspass.
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("ca", ca.certificado);
		String ruta = Pki.guardar(ts, tmp.resolve("ts.p12").toFile(), "tspass").getPath();
		String cer = otraCa.guardarCer(tmp.resolve("otra.cer").toFile()).getPath();
		// The session adds the other CA, tries to add it again, lists, deletes one certificate and
		// changes the password to nueva; the messages checked below confirm each of these steps.
		String entrada = ruta + "\ntspass\n2\n" + cer + "\notra\n2\n" + cer + "\n1\n3\n1\n4\ntspass\nnueva\nnueva\ne\n";
		Programa programa = Programa.ejecutar(tmp.toFile(), entrada, true, List.of(), "com.calteto.mmdd.editran.util.GestorTruststore");
		assertEquals(0, programa.salida, programa.texto);
		assertTrue(programa.texto.contains("Certificado anadido correctamente"), programa.texto);
		assertTrue(programa.texto.contains("El certificado que desea anadir ya se encuentra en el truststore"), programa.texto);
		assertTrue(programa.texto.contains("Certificado 1 de 2"), programa.texto);
		assertTrue(programa.texto.contains("Certificado borrado correctamente"), programa.texto);
		assertTrue(programa.texto.contains("Contrasena modificada correctamente"), programa.texto);
		// Reopening with the new password proves the change was written to the file.
		KeyStore cambiado = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ruta)) {
			cambiado.load(in, "nueva".toCharArray());
		}
		// One entry at the start, one added and one deleted gives 1 + 1 - 1 = 1.
		assertEquals(1, cambiado.size());
	}

	@Test
	void obtenDNDeUnPkcs12YDeCertificadosAFichero() throws Exception {
		// ObtenDN names its output after the store and the alias with the extension dropped:
		// firmas.p12 with alias firma gives firmas_firma.txt.
		String ks = firmante.guardarPkcs12(tmp.resolve("firmas.p12").toFile(), "firma", "kspass", "kspass").getAbsolutePath();
		Programa pkcs12 = Programa.ejecutar(tmp.toFile(), "1\n" + ks + "\nkspass\nfirma\n" + tmp + "\ne\n", true, List.of(),
				"com.calteto.mmdd.editran.util.ObtenDN");
		assertEquals("CN=Firmante Almacen, O=Pruebas, C=ES", Files.readString(tmp.resolve("firmas_firma.txt")).trim(), pkcs12.texto);
		// Lineas vacias en los menus y un almacen sin extension con un punto solo en la carpeta
		firmante.guardarPkcs12(tmp.resolve("almacen").toFile(), "firma", "kspass", "kspass");
		Programa sinExtension = Programa.ejecutar(tmp.toFile(), "\n1\n./almacen\nkspass\nfirma\n" + tmp + "\n\ne\n", true, List.of(),
				"com.calteto.mmdd.editran.util.ObtenDN");
		assertEquals(0, sinExtension.salida, sinExtension.texto);
		// With no extension the whole store name is kept, giving almacen_firma.txt; the dot in ./
		// is not treated as an extension.
		assertTrue(Files.exists(tmp.resolve("almacen_firma.txt")), sinExtension.texto);

		File certs = tmp.resolve("certs").toFile();
		certs.mkdirs();
		// One .cer and one .crt file, so both extensions are read from the folder.
		ca.guardarCer(new File(certs, "ca.cer"));
		otraCa.guardarCer(new File(certs, "otra.crt"));
		// Un destino sin separador es un fichero nuevo del directorio de trabajo
		Programa cers = Programa.ejecutar(tmp.toFile(), "2\n" + certs + "\ndns.txt\nS\ne\n", true, List.of(), "com.calteto.mmdd.editran.util.ObtenDN");
		String dns = Files.readString(tmp.resolve("dns.txt"));
		assertTrue(dns.contains("CN=CA Almacenes, O=Pruebas, C=ES") && dns.contains("CN=Otra CA, O=Pruebas, C=ES"), cers.texto);
		// Enter guarda todos; en la seleccion, dos espacios y un numero mal escrito se saltan
		Programa todos = Programa.ejecutar(tmp.toFile(), "2\n" + certs + "\ntodos.txt\n\ne\n", true, List.of(), "com.calteto.mmdd.editran.util.ObtenDN");
		// Two lines, one DN for each certificate in the folder.
		assertEquals(2, Files.readAllLines(tmp.resolve("todos.txt")).size(), todos.texto);
		Programa elegidos = Programa.ejecutar(tmp.toFile(), "2\n" + certs + "\nelegidos.txt\nN\n2  x\ne\n", true, List.of(),
				"com.calteto.mmdd.editran.util.ObtenDN");
		// Of the pieces in '2  x' only 2 names a certificate, so exactly one DN is written.
		assertEquals(1, Files.readAllLines(tmp.resolve("elegidos.txt")).size(), elegidos.texto);
		// Una carpeta sin certificados no tiene nada que guardar
		File vacia = tmp.resolve("vacia").toFile();
		vacia.mkdirs();
		Programa nada = Programa.ejecutar(tmp.toFile(), "2\n" + vacia + "\nnada.txt\ne\n", true, List.of(), "com.calteto.mmdd.editran.util.ObtenDN");
		assertTrue(nada.texto.contains("No hay ningún elemento para guardar"), nada.texto);
	}

	@Test
	void obtenDNDeLosAlmacenesDeWindowsYDelAnilloRacfAUnDataset() throws Exception {
		// Under Windows the personal store laid out by sistema is read, and its DN goes to
		// EnviaDNPropiosWindows.txt in the given folder.
		Programa propios = Programa.ejecutar(tmp.toFile(), "3\n" + tmp + "\ne\n", true, sistema("Windows 10"), "com.calteto.mmdd.editran.util.ObtenDN");
		assertTrue(Files.readString(tmp.resolve("EnviaDNPropiosWindows.txt")).contains("CN=Firmante Almacen"), propios.texto);
		// For the root store the result is checked in the printed text, as the CA's DN after 'DN
		// Propietario:'.
		Programa raiz = Programa.ejecutar(tmp.toFile(), "4\n" + tmp + "\ne\n", true, sistema("Windows 10"), "com.calteto.mmdd.editran.util.ObtenDN");
		assertTrue(raiz.texto.contains("DN Propietario: CN=CA Almacenes, O=Pruebas, C=ES"), raiz.texto);

		// The directory named by zfile.dir is created before the z/OS run, which then writes the
		// dataset there.
		Files.createDirectories(tmp.resolve("datasets"));
		Programa racf = Programa.ejecutar(tmp.toFile(), "3\nUSUARIO\nANILLO\nfirma-racf\n//'EDITRAN.DNS'\ne\n", true, sistema("z/OS"),
				"com.calteto.mmdd.editran.util.ObtenDN");
		assertEquals("CN=Firmante Almacen, O=Pruebas, C=ES", Files.readString(tmp.resolve("datasets/EDITRAN.DNS")).trim(), racf.texto);
	}

	@Test
	void envioDNExportaLosDnsDelKeystoreDeWindowsYDelAnilloRacf() throws Exception {
		// Un almacen del directorio de trabajo, sin separador en la ruta; 'T' termina
		firmante.guardarPkcs12(tmp.resolve("firmas.p12").toFile(), "firma", "kspass", "kspass");
		Programa keystore = Programa.ejecutar(tmp.toFile(), "2\nfirmas.p12\nkspass\nT\n", true, List.of(), "com.calteto.mmdd.editran.util.EnvioDN");
		assertEquals(0, keystore.salida, keystore.texto);
		// EnvioDN writes under enviaDN/ in the working directory, naming the file after the whole
		// store name plus .txt, with each DN on a line starting with ' * '.
		assertEquals(" * CN=Firmante Almacen, O=Pruebas, C=ES", Files.readString(tmp.resolve("enviaDN/firmas.p12.txt")).stripTrailing(), keystore.texto);
		// Una linea vacia en el menu, un almacen sin extension con un punto solo en la carpeta y
		// numeros separados por dos espacios
		firmante.guardarPkcs12(tmp.resolve("almacen").toFile(), "firma", "kspass", "kspass");
		Programa lista = Programa.ejecutar(tmp.toFile(), "\n1\n./almacen\nkspass\n1  1\nT\n", true, List.of(), "com.calteto.mmdd.editran.util.EnvioDN");
		// The two numbers in '1  1' give two lines in enviaDN/almacen-firma.txt.
		assertEquals(2, Files.readAllLines(tmp.resolve("enviaDN/almacen-firma.txt")).size(), lista.texto);
		// Cada alias exportado va solo en su fichero
		Programa alias = Programa.ejecutar(tmp.toFile(), "3\n./almacen\nkspass\nfirma\ns\ns\nfirma\ns\nn\nT\n", true, List.of(),
				"com.calteto.mmdd.editran.util.EnvioDN");
		// The same file held two lines before this run and holds one after it, so an exported
		// alias's file is rewritten rather than appended to.
		assertEquals(1, Files.readAllLines(tmp.resolve("enviaDN/almacen-firma.txt")).size(), alias.texto);

		Programa windows = Programa.ejecutar(tmp.toFile(), "S\nU\n1\n1\n" + tmp + "\n", true, sistema("Windows 10"), "com.calteto.mmdd.editran.util.EnvioDN");
		// The Windows output file is named after the store, a hyphen and the alias:
		// EnviaDNPropiosWindows-firma-windows.txt.
		assertTrue(Files.readString(tmp.resolve("EnviaDNPropiosWindows-firma-windows.txt")).contains(" * CN=Firmante Almacen"), windows.texto);

		Programa racf = Programa.ejecutar(tmp.toFile(), "R\n3\nUSUARIO\nANILLO\n\nfirma-racf\ns\n" + tmp + "\nn\nT\n", true, sistema("z/OS"),
				"com.calteto.mmdd.editran.util.EnvioDN");
		// The RACF output follows the same pattern with RACF as the prefix, giving
		// RACF-firma-racf.txt for alias firma-racf.
		assertTrue(Files.readString(tmp.resolve("RACF-firma-racf.txt")).contains(" * CN=Firmante Almacen"), racf.texto);
	}
}

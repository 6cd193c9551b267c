/*
 * Command-line tool that lists X.509 certificates found under a directory into a text file. It
 * takes the directory and output name from two arguments or from console prompts, then checks that
 * the directory and the output location exist. It reads .crt and .cer files at the top level
 * first, then inside each immediate subdirectory, numbering every certificate parsed and recording
 * its canonical path and subject name. A z/OS dataset is appended to record by record through
 * ZFile; any other path is overwritten with FileWriter. Unreadable files are reported and skipped,
 * but errors while listing directories or writing output exit with status 1.
 */
package com.calteto.mmdd.editran.util;

import com.ibm.jzos.ZFile;

import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RutasCerts {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Supplies the OID-to-keyword map passed to getName, which controls how subject attributes are
	 * labelled.
	 */
	private static MapaOID mapaOID = new MapaOID(); 
	
	public static void main(String[] args) throws Exception {
		LOGGER.info("Script rutas_certs empleado");
		// Lower-cased so the later contains("z/os") check matches names such as "z/OS".
		final String os = System.getProperty("os.name").toLowerCase(); // windows, linux, z/os
		// Si se pasan los parametros
		if (args.length == 1) {
			// Exactly one argument exits with status 1. With two or more, only the first two are
			// used.
			System.out.println("Numero de parametros insuficiente.");
			System.exit(1);
		}
		String certDirectory = null;
		String outFile = null;
		// With no arguments both values are prompted for; solicitarParametros exits when there is
		// no console.
		if (args.length == 0) {
			// Se pedirán por linea de comando
			args = solicitarParametros(os);
		}
		certDirectory = args[0];
		outFile = args[1];
		LOGGER.debug("Directorio de certificados: {}", certDirectory);
		LOGGER.debug("Fichero de salida: {}", outFile);
		// Se comprueban los directorios
		LOGGER.debug("Comprobando existencia de directorio de certificados");
		final Path directoryPath = Paths.get(certDirectory);
		if (!Files.exists(directoryPath)) {
			System.out.println("El directorio de certificados no existe.");
			System.exit(1);
		}
		LOGGER.debug("Comprobando existencia de directorio de salida");
		// The output is treated as a dataset only when running on z/OS and
		// ManejoFicheros.isFicheroZos accepts the name; otherwise it is handled as an ordinary
		// path.
		boolean zosFile = os.contains("z/os") && ManejoFicheros
				.isFicheroZos(outFile, Request.LENGUAJE.EBCDIC);
		// En caso de que el fichero de salida sea de z/OS y no exista
		if (zosFile && !ManejoFicheros.exists(outFile, Request.LENGUAJE.EBCDIC)) {
			// A dataset must already exist, because it is later opened only for appending records.
			System.out.println("El fichero MVS donde se guardará el fichero de salida no existe.");
			System.exit(1);
		// En caso de que el fichero se encuentre en z/OS no se puede comprobar así la existencia de su directorio
		} else if (!zosFile && !Files.exists(Paths.get(outFile).toAbsolutePath().getParent())) {
			// For ordinary paths only the parent directory must exist; the file itself is created
			// or replaced on write.
			System.out.println("El directorio donde se guardará el fichero de salida no existe.");
			System.exit(1);
		}
		final StringBuilder builder = new StringBuilder();
		// Next certificate number. It starts at 1 and advances only when a certificate parses, so
		// numbering stays contiguous.
		int i = 1;
		LOGGER.debug("Leyendo certificados de la carpeta padre");
		// Se recogen todos los certificados
		final CertificateFactory factory = CertificateFactory
				.getInstance("X.509");
		final ArrayList<Path> subdirectories = new ArrayList<Path>();
		try {
			// Todos los certificados del directorio padre (que no esten en un subdirectorio)
			for (final Path path : Files.newDirectoryStream(directoryPath)) {
				// Directories are set aside so that every top-level certificate is numbered before
				// any certificate in a subdirectory.
				if (Files.isDirectory(path)) {
					subdirectories.add(path);
					continue;
				}
				i = extraerInformacionCertificados(factory, path, builder, i);
			}
			// Todos los certificados de los subdirectorios
			for (final Path parentPath : subdirectories) {
				// Only one level is descended: entries inside a subdirectory go straight to
				// extraerInformacionCertificados, which ignores names without a .crt or .cer
				// extension.
				for (final Path path : Files.newDirectoryStream(parentPath)) {
					i = extraerInformacionCertificados(factory, path, builder, i);
				}
			}
		} catch (final Exception e) {
			LOGGER.error("Error durante la obtencion de los certificados", e);
			System.out.println("Ha ocurrido un error durante la obtencion de los certificados.");
			System.out.println("Consulte el log para mas informacion.");
			System.exit(1);
		}
		LOGGER.debug("Escribiendo fichero de salida");
		if (zosFile) {
			ZFile file = null;
			try {
				// Mode "ab,type=record,noseek" appends records, so existing dataset contents are
				// kept and each run adds to them.
				file = new ZFile(outFile, "ab,type=record,noseek");
				// Each text line, with its "\n" restored, becomes one record.
				final String[] stringSplit =  builder.toString().split("\n");
				for (final String string : stringSplit) {
					final String line = string + "\n";
					// Length is measured in default-charset bytes. With LRECL 80, a 120-byte
					// subject line is skipped with a message while the other lines are still
					// written.
					if (line.getBytes().length <= file.getLrecl())
						file.write(line.getBytes());
					else
						System.out.println("La linea no cabe en un registro del fichero y no se escribe: " + string);
				}
			} catch (final Exception e) {
				LOGGER.error("Error al escribir el fichero de salida", e);
				System.out.println("Ha ocurrido un error al escribir el fichero de salida.");
				System.out.println("Consulte el log para mas informacion.");
				System.exit(1);
			} finally {
				// Closed in finally so the dataset is released even after a write error.
				if (file != null)
					file.close();
			}
		} else {
			// FileWriter without the append flag truncates, so ordinary files hold only this run's
			// output.
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(outFile))) {
			    writer.write(builder.toString());
			} catch (final Exception e) {
				LOGGER.error("Error al escribir el fichero de salida", e);
				System.out.println("Ha ocurrido un error al escribir el fichero de salida.");
				System.out.println("Consulte el log para mas informacion.");
				System.exit(1);
			}
		}
		System.out.println("Informacion de certificados extraida y guardada en " + outFile);
	}
	
	/**
	 * Solicitar parametros por consola
	 */
	private static String[] solicitarParametros(final String os) {
		// Parametros
		final Console console = System.console(); 
		// Without an interactive console there is no way to ask for the paths, so the process
		// exits with status 1.
		if (console == null) {
			 System.out.println("No hay consola disponible");
			 System.exit(1);
		}
		final String[] args = new String[2];
		args[0] = console.readLine("Introduzca el directorio de los certificados: ");
		args[1] = console.readLine("Introduzca el nombre del fichero de salida: ");
		return args;
	}

	/**
	 * Escribir la informacion del certificado en el StringBuilder 
	 */
	private static void escribirInformacionCertificado(final X509Certificate certificate,
			final String pathOrAlias, final StringBuilder builder, final int i) {
		// Each certificate adds three lines, for example "Certificado 3:", then "/certs/a.crt",
		// then the subject name such as "CN=x, O=y".
		builder.append("Certificado " + i + ":\n");
		builder.append(pathOrAlias + "\n");
		// RFC 1779 output with mapaOID's map, so OIDs present in that map print as its keywords
		// instead of dotted numbers.
		builder.append(certificate.getSubjectX500Principal().getName(
				X500Principal.RFC1779, mapaOID.gethmap()) + "\n");
		
	}

	/**
	 * Extraer la informacion de los certificados y guardarlos en el StringBuilder
	 */
	private static int extraerInformacionCertificados(
			final CertificateFactory factory, final Path path,
			final StringBuilder builder, int i) {
		try {
			final File file = path.toFile();
			// The extension is the text after the last dot. A name with no dot gives lastIndexOf
			// -1, so the whole name is compared: a file named "cer" qualifies. The match ignores
			// case, so "a.CRT" qualifies too.
			final String extension = file.getName().substring(
					file.getName().lastIndexOf(".") + 1);
			// Si es un fichero .crt o .cer, se interpreta como certificado y se le extrae la ruta
			if (extension.equalsIgnoreCase("crt")
					|| extension.equalsIgnoreCase("cer")) {
				LOGGER.debug("Leyendo certificado en: {}", file.getCanonicalPath());
				final X509Certificate certificate = (X509Certificate) factory
						.generateCertificate(Files.newInputStream(path));
				escribirInformacionCertificado(certificate, file.getCanonicalPath(), builder, i);
				// Only successfully parsed certificates advance the counter.
				i += 1;
			}
			return i;
		} catch (final Exception e) {
			// Read and parse failures are logged and reported, and i is returned unchanged so the
			// next certificate reuses this number.
			LOGGER.warn("Error al obtener el certificado", e);
			System.out.println("No se ha podido obtener el certificado de la ruta " + path.toAbsolutePath());
			System.out.println("Se seguira con el siguiente fichero");
			return i;
		}
	}
}

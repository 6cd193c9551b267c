/*
 * Runs a project class in a separate java process that uses this JVM's executable and class path,
 * and returns its exit code and its combined output. directorio first copies run-time files into a
 * temporary directory, and ejecutar then uses that directory as the working directory, so relative
 * paths in the program resolve against the copies.
 */
package com.calteto.mmdd.editran;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Arranca un programa del proyecto como lo hacen los comandos del README: otro proceso java con el
 * directorio de trabajo dado. Con consola, el proceso corre bajo script(1), que le da un terminal.
 */
public class Programa {

	/**
	 * Exit code of the finished process.
	 */
	public final int salida;
	/**
	 * Standard output and error together, read as UTF-8.
	 */
	public final String texto;

	private Programa(int salida, String texto) {
		this.salida = salida;
		this.texto = texto;
	}

	/** Copia al directorio los ficheros de ejecucion del repositorio (conf, plantillas, rsc...). */
	public static File directorio(Path temporal, String... ficheros) throws IOException {
		File dir = temporal.toFile();
		for (String fichero : ficheros) {
			File origen = new File(fichero);
			if (origen.isDirectory()) {
				// The relative path is kept, so "rsc" is copied to dir/rsc.
				FileUtils.copyDirectory(origen, new File(dir, fichero));
			} else {
				FileUtils.copyFile(origen, new File(dir, fichero));
			}
		}
		return dir;
	}

	public static Programa ejecutar(File dir, String entrada, boolean consola, List<String> opciones, String clase,
			String... args) throws Exception {
		List<String> comando = new ArrayList<String>();
		comando.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		comando.add("-cp");
		comando.add(System.getProperty("java.class.path"));
		comando.addAll(opciones);
		comando.add(clase);
		for (String arg : args) {
			comando.add(arg);
		}
		if (consola) {
			StringBuilder linea = new StringBuilder();
			for (String parte : comando) {
				// Each part is single-quoted for the shell that script starts, and an inner quote
				// is written as '\'' so that it's becomes 'it'\''s'.
				linea.append('\'').append(parte.replace("'", "'\\''")).append("' ");
			}
			// -q drops script's banner, -e returns the child's exit code, -c runs the line, and
			// /dev/null discards the typescript.
			comando = List.of("script", "-qec", linea.toString(), "/dev/null");
		}
		File log = Files.createTempFile("programa", ".txt").toFile();
		// Output goes to a file rather than a pipe, so the child cannot block on an unread pipe
		// while this thread waits.
		Process proceso = new ProcessBuilder(comando).directory(dir).redirectErrorStream(true)
				.redirectOutput(log).start();
		// Closing the stream gives the child end of input, even when entrada is null.
		try (OutputStream in = proceso.getOutputStream()) {
			if (entrada != null) {
				in.write(entrada.getBytes(StandardCharsets.UTF_8));
			}
		}
		if (!proceso.waitFor(120, TimeUnit.SECONDS)) {
			proceso.destroyForcibly();
			throw new IllegalStateException("El programa " + clase + " no termina: " + FileUtils.readFileToString(log, StandardCharsets.UTF_8));
		}
		String texto = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
		log.delete();
		return new Programa(proceso.exitValue(), texto);
	}

	public static Programa ejecutar(File dir, String clase, String... args) throws Exception {
		return ejecutar(dir, null, false, List.of(), clase, args);
	}
}

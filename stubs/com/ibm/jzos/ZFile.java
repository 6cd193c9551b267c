/*
 * Stand-in for IBM JZOS com.ibm.jzos.ZFile (z/OS datasets; not served by any registry). A dataset
 * such as //'EDITRAN.DNS' is a local file named EDITRAN.DNS in the folder given by the system
 * property "zfile.dir" (default "datasets" under the working directory). Modes as the project uses
 * them: "rb" reads bytes, "ab" appends bytes, "type=record" appends each write as one line-ended
 * record of at most getLrecl() bytes.
 */
package com.ibm.jzos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ZFile {

	private static final int LRECL = 1024;

	private final boolean registros;
	private InputStream in;
	private OutputStream out;

	public ZFile(String nombre, String modo) throws ZFileException {
		File fichero = fichero(nombre);
		registros = modo.contains("type=record");
		try {
			if (modo.startsWith("r")) {
				in = new FileInputStream(fichero);
			} else {
				fichero.getAbsoluteFile().getParentFile().mkdirs();
				out = new FileOutputStream(fichero, modo.startsWith("a"));
			}
		} catch (IOException e) {
			throw new ZFileException(nombre + ": " + e.getMessage(), e);
		}
	}

	private static File fichero(String nombre) {
		String dataset = nombre.startsWith("//") ? nombre.substring(2) : nombre;
		dataset = dataset.replace("'", "");
		return new File(System.getProperty("zfile.dir", "datasets"), dataset);
	}

	public static boolean exists(String nombre) {
		return fichero(nombre).isFile();
	}

	public static void remove(String nombre) throws ZFileException {
		if (!fichero(nombre).delete()) {
			throw new ZFileException("No se puede borrar " + nombre, null);
		}
	}

	public int getLrecl() {
		return LRECL;
	}

	public int read(byte[] buffer) throws ZFileException {
		try {
			return in.read(buffer);
		} catch (IOException e) {
			throw new ZFileException(e.getMessage(), e);
		}
	}

	public void write(byte[] datos) throws ZFileException {
		try {
			out.write(datos);
			if (registros && (datos.length == 0 || datos[datos.length - 1] != '\n')) {
				out.write('\n');
			}
		} catch (IOException e) {
			throw new ZFileException(e.getMessage(), e);
		}
	}

	public OutputStream getOutputStream() throws ZFileException {
		return out;
	}

	public void close() throws ZFileException {
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			throw new ZFileException(e.getMessage(), e);
		}
	}
}

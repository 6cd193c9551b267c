package com.calteto.mmdd.editran.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Lee la lista de ficheros de una peticion FIRMAM o VERIFICAM: un nombre por linea. Los nombres
 * relativos se resuelven contra el directorio del fichero de lista.
 */
public class ListaFicherosFirmaM {

	public static List<String> dameListaFicheros(InputStream lista, String dir) throws IOException {
		List<String> ficheros = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(lista));
		String linea;
		while ((linea = reader.readLine()) != null) {
			linea = linea.trim();
			if (linea.isEmpty()) {
				continue;
			}
			File fichero = new File(linea);
			ficheros.add(fichero.isAbsolute() || dir == null ? linea : new File(dir, linea).getPath());
		}
		return ficheros;
	}
}

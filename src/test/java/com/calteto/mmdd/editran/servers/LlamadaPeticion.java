package com.calteto.mmdd.editran.servers;

import com.calteto.mmdd.editran.main.Peticion;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Llama a main.Peticion.main desde Java con una peticion leida de un fichero (lleva bytes 0). */
public class LlamadaPeticion {

	public static void main(String[] args) throws Exception {
		Peticion.main(new String[] { new String(Files.readAllBytes(Path.of(args[0])), StandardCharsets.ISO_8859_1) });
	}
}

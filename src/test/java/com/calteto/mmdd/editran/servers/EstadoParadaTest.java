/*
 * Starts the service and expects StatusServer to exit 0, then runs StopServer. It waits up to 50 ×
 * 200 ms (10 s) for the process to end and then expects StatusServer to exit 2.
 */
package com.calteto.mmdd.editran.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calteto.mmdd.editran.Programa;
import com.calteto.mmdd.editran.Servicio;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** servers.StatusServer y servers.StopServer contra el servicio. */
public class EstadoParadaTest {

	@Test
	void estadoDelServicioYParada(@TempDir Path tmp) throws Exception {
		try (Servicio servicio = Servicio.arrancar(tmp)) {
			// It runs in the service's directory, so relative paths resolve to the same copied
			// files.
			assertEquals(0, Programa.ejecutar(servicio.dir, "com.calteto.mmdd.editran.servers.StatusServer").salida);
			Programa.ejecutar(servicio.dir, "com.calteto.mmdd.editran.servers.StopServer");
			for (int i = 0; i < 50 && servicio.vivo(); i++) {
				Thread.sleep(200);
			}
			assertFalse(servicio.vivo());
			assertEquals(2, Programa.ejecutar(servicio.dir, "com.calteto.mmdd.editran.servers.StatusServer").salida);
		}
	}
}

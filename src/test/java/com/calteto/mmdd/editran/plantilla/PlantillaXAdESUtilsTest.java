/*
 * Checks that a template that breaks its schema makes the FirmaXAdES constructor throw and leaves
 * ERR_PLANTILLA as the request's retProc.
 */
package com.calteto.mmdd.editran.plantilla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calteto.mmdd.editran.sign.FirmaXAdES;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.Request;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PlantillaXAdESUtilsTest {

	@Test
	void unaPlantillaMalFormadaDaErrPlantilla(@TempDir Path tmp) throws Exception {
		// BES y EPES a la vez: el esquema solo admite uno de los dos
		String plantilla = Files.readString(Path.of("plantillas/pln-di-i-EPES-AGE-v1.9.xml")).replace("<EPES>", "<BES/><EPES>");
		File fichero = Files.writeString(tmp.resolve("mala.xml"), plantilla).toFile();
		Request request = new Request();
		request.setLengMachOrg((byte) 1);
		request.setPlantillaOPolitica(fichero.getPath());
		assertThrows(Exception.class, () -> new FirmaXAdES(request));
		// The code must be set on the request before the exception leaves the constructor.
		assertEquals(Codes.ERR_PLANTILLA.getCodigo(), request.getRetProc());
	}
}

package com.calteto.mmdd.editran.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calteto.mmdd.editran.Peticiones;
import com.calteto.mmdd.editran.Pki;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.validate.VerificaXAdES;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Document;

/** Firma XAdES con FirmaXAdES y verificacion con VerificaXAdES, como las llama Peticion. */
public class FirmaXAdESTest {

	static Pki ca;
	static Pki uno;
	static Pki dos;

	@TempDir
	Path tmp;

	@BeforeAll
	static void pki() throws Exception {
		ca = Pki.ca("CN=CA XAdES,O=Pruebas,C=ES");
		uno = ca.emitir("CN=Firmante Uno,O=Pruebas,C=ES");
		dos = ca.emitir("CN=Firmante Dos,O=Pruebas,C=ES");
	}

	Request firmar(int modo, File entrada, String aux, String plantilla, List<KeyPair> claves) throws Exception {
		String salida = entrada.getPath() + ".xsig";
		Request request = Peticiones.peticion(0, modo, Peticiones.truststore(tmp.toFile(), ca), entrada.getPath(), aux, salida, null, plantilla);
		new FirmaXAdES(request).sign(claves);
		assertEquals(Codes.OK.getCodigo(), request.getRetProc(), request.getErrorMsg());
		assertEquals(Codes.OK.getCodigo(), request.getRetVal(), request.getErrorMsg());
		return request;
	}

	Request verificar(int modo, String firmado, String aux, Map<X509Certificate, List<X509Certificate>> contrafirmas) throws Exception {
		Request request = Peticiones.peticion(1, modo, Peticiones.truststore(tmp.toFile(), ca), firmado, aux,
				tmp.resolve("salida.dat").toString(), tmp.resolve("dn.txt").toString(), null);
		VerificaXAdES verifica = new VerificaXAdES();
		Document doc = verifica.parsearFicheroEntrada(request, false);
		if (doc != null) {
			verifica.verificar(doc, request, new LinkedHashMap<>(), contrafirmas, new ArrayList<>());
		}
		return request;
	}

	@ParameterizedTest
	@CsvSource({ "0, datos.xml, pln-di-i-EPES-AGE-v1.9.xml", "0, datos.txt, pln-di-i-EPES-AGE-v1.9.xml", "1, datos.xml, pln-di-e-BES.xml",
			"8, datos.xml, pln-di-e-unfich-BES.xml", "3, datos.xml, pln-envping-i-BES.xml", "4, datos.txt, pln-envping-e-BES.xml",
			"5, datos.xml, pln-envped-EPES-AGE-v1.9.xml" })
	void firmaYVerificaEnCadaModo(int modo, String nombre, String plantilla) throws Exception {
		String contenido = nombre.endsWith(".xml") ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?><datos><a>uno</a></datos>" : "datos uno";
		File entrada = Files.writeString(tmp.resolve(nombre), contenido).toFile();
		firmar(modo, entrada, null, plantilla, List.of(Peticiones.claves(uno, null, null)));

		boolean explicito = modo == 1 || modo == 4 || modo == 8;
		String aux = modo == 8 ? tmp.resolve("separado.dat").toString() : explicito ? entrada.getPath() : null;
		Request request = verificar(modo, entrada.getPath() + ".xsig", aux, new LinkedHashMap<>());
		assertEquals(Codes.OK.getCodigo(), request.getRetVal(), request.getErrorMsg());
		assertTrue(Files.readString(tmp.resolve("dn.txt")).contains("CN=Firmante Uno, O=Pruebas, C=ES"));
		if (!explicito) {
			assertTrue(Files.readString(tmp.resolve("salida.dat")).contains(nombre.endsWith(".xml") ? "<datos><a>uno</a></datos>" : "datos uno"));
		}

		// Un byte cambiado en los datos firmados
		if (explicito && modo != 8) {
			Files.writeString(entrada.toPath(), contenido.replace("uno", "unO"));
		} else {
			Path firmado = Path.of(entrada.getPath() + ".xsig");
			Files.writeString(firmado, Files.readString(firmado).replace(">uno<", ">unO<").replace(
					Base64.getEncoder().encodeToString("datos uno".getBytes()), Base64.getEncoder().encodeToString("datos unO".getBytes())));
		}
		assertEquals(Codes.ERR_SIGNATURE_VALIDATION.getCodigo(), verificar(modo, entrada.getPath() + ".xsig", aux, new LinkedHashMap<>()).getRetVal());
	}
}

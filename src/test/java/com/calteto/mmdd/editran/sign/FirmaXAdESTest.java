/*
 * Signs with FirmaXAdES and verifies with VerificaXAdES the way Peticion calls them: a request
 * from Peticiones.peticion, sign with a list of KeyPair, and for verification
 * parsearFicheroEntrada followed by verificar. The firmar helper writes input + ".xsig" and
 * requires both codes to be OK, so cases expected to fail build their request by hand. The tests
 * cover implicit and explicit signatures, co-signatures and countersignatures, list signatures,
 * EPES policy checks, qualifying properties required by a template and TSA timestamps. Templates
 * and policies are named as under plantillas and politicas, or given as full paths when a test
 * writes its own.
 */
package com.calteto.mmdd.editran.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calteto.mmdd.editran.Peticiones;
import com.calteto.mmdd.editran.Pki;
import com.calteto.mmdd.editran.Servicio;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.DatosOpcionalesFirmante;
import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.validate.VerificaXAdES;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Document;

import tsa.ServidorTsa;

/** Firma XAdES con FirmaXAdES y verificacion con VerificaXAdES, como las llama Peticion. */
public class FirmaXAdESTest {

	/**
	 * One CA and two signers it issues, built once; some tests issue more signers or a second CA.
	 */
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

	/**
	 * Output goes next to the input as input + ".xsig"; both retProc and retVal must be OK.
	 */
	Request firmar(int modo, File entrada, String aux, String plantilla, List<KeyPair> claves) throws Exception {
		String salida = entrada.getPath() + ".xsig";
		Request request = Peticiones.peticion(0, modo, Peticiones.truststore(tmp.toFile(), ca), entrada.getPath(), aux, salida, null, plantilla);
		new FirmaXAdES(request).sign(claves);
		assertEquals(Codes.OK.getCodigo(), request.getRetProc(), request.getErrorMsg());
		assertEquals(Codes.OK.getCodigo(), request.getRetVal(), request.getErrorMsg());
		return request;
	}

	/**
	 * verificar only runs when parsing returns a document; otherwise the parser's error code is
	 * left in the request. contrafirmas is filled with each countersigned certificate mapped to
	 * its countersigners.
	 */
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
	@CsvSource({ "0, pln-di-i-EPES-AGE-v1.9.xml", "4, pln-envping-e-BES.xml" })
	void firmaYVerificaUnFicheroQueNoEsXml(int modo, String plantilla) throws Exception {
		File entrada = Files.writeString(tmp.resolve("datos.txt"), "datos uno").toFile();
		firmar(modo, entrada, null, plantilla, List.of(Peticiones.claves(uno, null, null)));

		// Implicita: los datos van en la firma y salen en la salida; explicita: se comparan con el fichero
		String aux = modo == 4 ? entrada.getPath() : null;
		Request request = verificar(modo, entrada.getPath() + ".xsig", aux, new LinkedHashMap<>());
		assertEquals(Codes.OK.getCodigo(), request.getRetVal(), request.getErrorMsg());
		assertTrue(Files.readString(tmp.resolve("dn.txt")).contains("CN=Firmante Uno, O=Pruebas, C=ES"));
		Path firmado = Path.of(entrada.getPath() + ".xsig");
		if (aux == null) {
			assertTrue(Files.readString(tmp.resolve("salida.dat")).contains("datos uno"));
			// Un fichero a comparar que no se puede leer no coincide con el firmado
			assertEquals(Codes.ERR_SIGNATURE_VALIDATION.getCodigo(),
					verificar(modo, firmado.toString(), tmp.resolve("no-existe.txt").toString(), new LinkedHashMap<>()).getRetVal());
			// Replaces the embedded Base64 of the content with that of a one-letter change, so the
			// signed digest no longer matches.
			Files.writeString(firmado, Files.readString(firmado).replace(Base64.getEncoder().encodeToString("datos uno".getBytes()),
					Base64.getEncoder().encodeToString("datos unO".getBytes())));
		} else {
			// In explicit mode the same change is made to the separate file instead.
			Files.writeString(entrada.toPath(), "datos unO");
		}
		assertEquals(Codes.ERR_SIGNATURE_VALIDATION.getCodigo(), verificar(modo, firmado.toString(), aux, new LinkedHashMap<>()).getRetVal());
	}

	File xml(String nombre, String texto) throws Exception {
		return Files.writeString(tmp.resolve(nombre), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><datos><a>" + texto + "</a></datos>").toFile();
	}

	/** Una plantilla de firma detached explicita con esas propiedades obligatorias. */
	String plantilla(String propiedades) throws Exception {
		// Reads plantillas/pln-di-e-BES.xml relative to the working directory and adds the given
		// mandatory properties just before </Firma>, returning the path of the written copy.
		String plantilla = Files.readString(Path.of("plantillas/pln-di-e-BES.xml")).replace("</Firma>",
				"<QPropertiesFirmadasObligatorias>" + propiedades + "</QPropertiesFirmadasObligatorias></Firma>");
		return Files.writeString(tmp.resolve("plantilla.xml"), plantilla).toString();
	}

	static String dns(Path fichero) throws Exception {
		return Files.readString(fichero);
	}

	@Test
	void dosFirmantesCofirmaSinRepetirFirmanteYContrafirma() throws Exception {
		Pki tres = ca.emitir("CN=Firmante Tres,O=Pruebas,C=ES");
		File datos = xml("datos.xml", "uno");
		firmar(0, datos, null, null, List.of(Peticiones.claves(uno, null, null), Peticiones.claves(dos, null, null)));
		assertEquals(Codes.OK.getCodigo(), verificar(0, datos + ".xsig", null, new LinkedHashMap<>()).getRetVal());
		assertTrue(dns(tmp.resolve("dn.txt")).contains("Firmante Uno") && dns(tmp.resolve("dn.txt")).contains("Firmante Dos"));

		// Cofirma del fichero firmado: uno ya esta y no firma otra vez; tres contrafirma la de dos
		File firmado = tmp.resolve("firmado.xsig").toFile();
		// Moved away because the co-signature is written again to datos.xml.xsig and would
		// overwrite its own auxiliary input.
		Files.move(Path.of(datos + ".xsig"), firmado.toPath());
		Request cofirma = firmar(0, datos, firmado.getPath(), null, List.of(Peticiones.claves(uno, null, null),
				Peticiones.claves(dos, Peticiones.claves(tres, null, null), null), Peticiones.claves(tres, null, null)));
		String salida = Files.readString(Path.of(cofirma.getNameFileOut()));
		// Counts both tag forms: uno and dos from the first signature, tres as new signer and
		// tres's countersignature on dos, 4 in all.
		assertEquals(4, salida.split("<ds:Signature ").length - 1 + salida.split("<Signature ").length - 1, salida);
		Map<X509Certificate, List<X509Certificate>> contrafirmas = new LinkedHashMap<>();
		assertEquals(Codes.OK.getCodigo(), verificar(0, cofirma.getNameFileOut(), null, contrafirmas).getRetVal());
		// The map ties dos's certificate to its single countersigner tres.
		assertEquals(List.of(tres.certificado), contrafirmas.get(dos.certificado));
	}

	@Test
	void firmaMDeTresFicherosYVerificaMConLaLista() throws Exception {
		String lista = "";
		for (String nombre : new String[] { "a.txt", "b.txt", "c.txt" }) {
			Files.writeString(tmp.resolve(nombre), "contenido " + nombre);
			lista += nombre + "\n";
		}
		File listaFichero = Files.writeString(tmp.resolve("lista.txt"), lista).toFile();
		// Function 2 signs every file named in the list into one signature, with one
		// DocumentoOriginal per file: 3 here.
		Request firma = Peticiones.peticion(2, 1, Peticiones.truststore(tmp.toFile(), ca), listaFichero.getPath(), null,
				tmp.resolve("lista.xsig").toString(), null, "pln-di-e-BES.xml");
		new FirmaXAdES(firma).sign(List.of(Peticiones.claves(uno, null, null)));
		assertEquals(Codes.OK.getCodigo(), firma.getRetVal(), firma.getErrorMsg());
		assertEquals(3, Files.readString(tmp.resolve("lista.xsig")).split("<DocumentoOriginal").length - 1);

		// Function 3 verifies against the list given as auxiliary file.
		Request verifica = Peticiones.peticion(3, 1, Peticiones.truststore(tmp.toFile(), ca), tmp.resolve("lista.xsig").toString(),
				listaFichero.getPath(), null, null, null);
		VerificaXAdES verificaXAdES = new VerificaXAdES();
		verificaXAdES.verificar(verificaXAdES.parsearFicheroEntrada(verifica, false), verifica, new LinkedHashMap<>(), new LinkedHashMap<>(), new ArrayList<>());
		assertEquals(Codes.OK.getCodigo(), verifica.getRetVal(), verifica.getErrorMsg());

		Files.writeString(tmp.resolve("b.txt"), "otro contenido");
		// The request is reused, so its result is set back to ERR_VAL_UNDEF and a fresh
		// VerificaXAdES is used before checking the changed b.txt.
		verifica.setRetVal(Codes.ERR_VAL_UNDEF.getCodigo());
		verificaXAdES = new VerificaXAdES();
		verificaXAdES.verificar(verificaXAdES.parsearFicheroEntrada(verifica, false), verifica, new LinkedHashMap<>(), new LinkedHashMap<>(), new ArrayList<>());
		assertEquals(Codes.ERR_SIGNATURE_VALIDATION.getCodigo(), verifica.getRetVal());
	}

	@Test
	void epesSeVerificaConLaPoliticaYOtraPoliticaDaErrPolitica() throws Exception {
		File datos = xml("datos.xml", "uno");
		firmar(0, datos, null, "pln-di-i-EPES-AGE-v1.9.xml", List.of(Peticiones.claves(uno, null, null)));
		// The EPES template puts the policy identifier into the signature.
		assertTrue(Files.readString(Path.of(datos + ".xsig")).contains("urn:oid:2.16.724.1.3.1.1.2.1.9"));
		Request request = Peticiones.peticion(1, 0, Peticiones.truststore(tmp.toFile(), ca), datos + ".xsig", null, null, null, "politica-AGE-v1.9.xml");
		VerificaXAdES verifica = new VerificaXAdES();
		verifica.verificar(verifica.parsearFicheroEntrada(request, false), request, new LinkedHashMap<>(), new LinkedHashMap<>(), new ArrayList<>());
		assertEquals(Codes.OK.getCodigo(), request.getRetVal(), request.getErrorMsg());

		Path otra = tmp.resolve("otra.xml");
		// A copy of the policy with another identifier no longer matches the signature's policy,
		// giving ERR_POLITICA.
		Files.writeString(otra, Files.readString(Path.of("politicas/politica-AGE-v1.9.xml")).replace("2.1.9<", "2.1.8<"));
		request = Peticiones.peticion(1, 0, Peticiones.truststore(tmp.toFile(), ca), datos + ".xsig", null, null, null, otra.toString());
		verifica = new VerificaXAdES();
		verifica.verificar(verifica.parsearFicheroEntrada(request, false), request, new LinkedHashMap<>(), new LinkedHashMap<>(), new ArrayList<>());
		assertEquals(Codes.ERR_POLITICA.getCodigo(), request.getRetVal());

		// Cada firmante y la CA de cada uno cumplen los algoritmos de la politica, no solo los del primero
		Pki caDebil = Pki.ca("CN=CA Debil,O=Pruebas,C=ES", 1024);
		Path conCa = tmp.resolve("conca.xml");
		// Adds a minimum CA key length of 2048 to the policy so the second case fails because of
		// its CA.
		Files.writeString(conCa, Files.readString(Path.of("politicas/politica-AGE-v1.9.xml")).replace("</SignerAlgConstraints>",
				"</SignerAlgConstraints><CACertAlgConstraints><AlgAndLength><AlgId>1.2.840.113549.1.1.11</AlgId>"
						+ "<MinKeyLength>2048</MinKeyLength></AlgAndLength></CACertAlgConstraints>"));
		// First case: a signer with a 1024-bit key under the unchanged policy. Second case: a
		// normal signer issued by the weak CA under the extended policy.
		Object[][] casos = { { ca.emitir("CN=Clave Debil,O=Pruebas,C=ES", 1024), "politica-AGE-v1.9.xml" },
				{ caDebil.emitir("CN=CA De Clave Debil,O=Pruebas,C=ES"), conCa.toString() } };
		for (Object[] caso : casos) {
			// uno always signs first and passes, so ERR_POLITICA proves the second signer is also
			// checked.
			firmar(0, datos, null, "pln-di-i-EPES-AGE-v1.9.xml", List.of(Peticiones.claves(uno, null, null), Peticiones.claves((Pki) caso[0], null, null)));
			// The truststore holds both CAs, so both chains are trusted.
			request = Peticiones.peticion(1, 0, Peticiones.truststore(tmp.toFile(), ca, caDebil), datos + ".xsig", null, null, null, (String) caso[1]);
			verifica = new VerificaXAdES();
			verifica.verificar(verifica.parsearFicheroEntrada(request, false), request, new LinkedHashMap<>(), new LinkedHashMap<>(), new ArrayList<>());
			assertEquals(Codes.ERR_POLITICA.getCodigo(), request.getRetVal(), (String) caso[1]);
		}
	}

	@Test
	void lasPropiedadesDeLaPlantillaSeFirmanOFaltanConErrQualProps() throws Exception {
		// The template requires place, role, data format and commitment type to be signed.
		String plantilla = plantilla("<SignatureProductionPlace/><SignerRole/><DataObjectFormat/><CommitmentTypeIndication/>");
		File datos = xml("datos.xml", "uno");
		// Place (city, province, postal code, country), claimed role and commitment identifier.
		DatosOpcionalesFirmante opcionales = new DatosOpcionalesFirmante("Madrid", "Madrid", "28001", "ES", "Apoderado", "1.2.840.113549.1.9.16.6.1");
		// Mode 1 with a template that requires properties; each expected element must appear in
		// the signed output.
		firmar(1, datos, null, plantilla, List.of(Peticiones.claves(uno, null, opcionales)));
		String firma = Files.readString(Path.of(datos + ".xsig"));
		for (String esperado : new String[] { "<etsi:City>Madrid</etsi:City>", "<etsi:PostalCode>28001</etsi:PostalCode>",
				"<etsi:ClaimedRole>Apoderado</etsi:ClaimedRole>", "<etsi:Identifier>1.2.840.113549.1.9.16.6.1</etsi:Identifier>",
				"<etsi:MimeType>text/xml</etsi:MimeType>", "ObjectReference=\"#SignedDataObject-Reference-" }) {
			assertTrue(firma.contains(esperado), esperado);
		}
		assertEquals(Codes.OK.getCodigo(), verificar(1, datos + ".xsig", datos.getPath(), new LinkedHashMap<>()).getRetVal());

		// The same template with a signer that has no optional data gives ERR_QUAL_PROPS.
		Request sinDatos = Peticiones.peticion(0, 1, Peticiones.truststore(tmp.toFile(), ca), datos.getPath(), null, datos + ".2", null, plantilla);
		new FirmaXAdES(sinDatos).sign(List.of(Peticiones.claves(uno, null, null)));
		assertEquals(Codes.ERR_QUAL_PROPS.getCodigo(), sinDatos.getRetVal());
	}

	@Test
	void selloDeTiempoDeLaTsaYTsaInalcanzable() throws Exception {
		// Port 0 lets the server take a free port, which is read back to build the template URL.
		HttpServer tsa = ServidorTsa.arrancar(0);
		try {
			File datos = xml("datos.xml", "uno");
			String plantilla = plantilla("<AllDataObjectsTimeStamp>http://127.0.0.1:" + tsa.getAddress().getPort() + "/</AllDataObjectsTimeStamp>");
			firmar(1, datos, null, plantilla, List.of(Peticiones.claves(uno, null, null)));
			String firma = Files.readString(Path.of(datos + ".xsig"));
			// Pulls out the Base64 content of EncapsulatedTimeStamp; the MIME decoder accepts any
			// line breaks inside it.
			String sello = firma.replaceAll("(?s).*<etsi:EncapsulatedTimeStamp>(.*)</etsi:EncapsulatedTimeStamp>.*", "$1");
			TimeStampToken token = new TimeStampToken(new org.bouncycastle.cms.CMSSignedData(Base64.getMimeDecoder().decode(sello)));
			// Finds the TSA certificate in the token by its SID and checks the token's signature
			// with it.
			X509Certificate certTsa = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter()
					.getCertificate((org.bouncycastle.cert.X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next());
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(certTsa));
			assertEquals(Codes.OK.getCodigo(), verificar(1, datos + ".xsig", datos.getPath(), new LinkedHashMap<>()).getRetVal());
		} finally {
			tsa.stop(0);
		}
		// A port where nothing listens, so the TSA request fails and the signature ends with
		// ERR_FIRMA.
		int puertoCerrado = Servicio.puertoLibre();
		File datos = xml("otros.xml", "dos");
		Request request = Peticiones.peticion(0, 1, Peticiones.truststore(tmp.toFile(), ca), datos.getPath(), null, datos + ".xsig", null,
				plantilla("<AllDataObjectsTimeStamp>http://127.0.0.1:" + puertoCerrado + "/</AllDataObjectsTimeStamp>"));
		new FirmaXAdES(request).sign(List.of(Peticiones.claves(uno, null, null)));
		assertEquals(Codes.ERR_FIRMA.getCodigo(), request.getRetVal());
	}
}

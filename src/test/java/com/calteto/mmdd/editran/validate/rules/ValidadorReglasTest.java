/*
 * Signs a small pain.001 payment file once with XAdES, verifies it, then checks
 * ValidadorReglas.validarReglas against a JSON rule file written for each case. firmaVerificada
 * runs once before all tests. It issues three certificates from one test CA and signs with the
 * first alone and with the second counter-signed by the third. It then fills the static lists and
 * maps from what VerificaXAdES reports. Each test builds rules with the reglas and usuario helpers
 * and passes them to validar, which asserts the boolean result; the test then checks the return
 * code left on the request.
 */
package com.calteto.mmdd.editran.validate.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calteto.mmdd.editran.Peticiones;
import com.calteto.mmdd.editran.Pki;
import com.calteto.mmdd.editran.sign.FirmaXAdES;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.validate.VerificaXAdES;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ValidadorReglas.validarReglas como lo llama Peticion tras verificar una firma real. */
public class ValidadorReglasTest {

	/**
	 * Static, so one folder is shared by all tests: it holds the certificate, payment file,
	 * signature and truststore made in firmaVerificada, and reglas.json and the extra XML files
	 * are rewritten in it case by case.
	 */
	@TempDir
	static Path tmp;

	/**
	 * Used both to issue the certificates and as the DNs the rules name, so a rule quoting UNO or
	 * DOS names that signer's full DN.
	 */
	static final String UNO = "CN=Firmante Uno,OU=Pagos,O=Pruebas,C=ES";
	static final String DOS = "CN=Firmante Dos,OU=Pagos,O=Pruebas,C=ES";
	static Pki uno;
	/**
	 * Filled once by firmaVerificada: certificados and dns are index-aligned, one entry per
	 * certificate key of the verification dates, in that map's order.
	 */
	static List<X509Certificate> certificados = new ArrayList<>();
	static List<String> dns = new ArrayList<>();
	/**
	 * Each counter-signed certificate mapped to its counter-signers; dnsContrafirmas holds the
	 * same pairs as RFC1779 DNs.
	 */
	static Map<X509Certificate, List<X509Certificate>> contrafirmas = new LinkedHashMap<>();
	static Map<String, List<String>> dnsContrafirmas = new LinkedHashMap<>();

	/**
	 * Builds a minimal pain.001 transfer with presentador as both initiating party and debtor, and
	 * one transaction per amount; A12345678001 is the NIF A12345678 followed by the suffix 001
	 * that the norma 34 rule names.
	 */
	static String pain001(String presentador, String... importes) {
		StringBuilder pagos = new StringBuilder();
		for (String importe : importes) {
			pagos.append("<CdtTrfTxInf><Amt><InstdAmt Ccy=\"EUR\">").append(importe).append("</InstdAmt></Amt></CdtTrfTxInf>");
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.001.001.03\"><CstmrCdtTrfInitn>"
				+ "<GrpHdr><MsgId>1</MsgId><InitgPty><Id><OrgId><Othr><Id>" + presentador + "</Id></Othr></OrgId></Id></InitgPty></GrpHdr>"
				+ "<PmtInf><Dbtr><Id><OrgId><Othr><Id>" + presentador + "</Id></Othr></OrgId></Id></Dbtr>"
				+ "<DbtrAcct><Id><IBAN>ES9121000418450200051332</IBAN></Id></DbtrAcct><PmtTpInf><CtgyPurp><Cd>SALA</Cd></CtgyPurp></PmtTpInf>"
				+ pagos + "</PmtInf></CstmrCdtTrfInitn></Document>";
	}

	/** Firma un fichero de pagos (uno, y dos contrafirmado por tres) y lo verifica como Peticion. */
	@BeforeAll
	static void firmaVerificada() throws Exception {
		Pki ca = Pki.ca("CN=CA Reglas,O=Pruebas,C=ES");
		uno = ca.emitir(UNO);
		Pki dos = ca.emitir(DOS);
		// Only counter-signs the second signature; contrafirmantesDeUnUsuario matches its DN.
		Pki tres = ca.emitir("CN=Interventor,OU=Control,O=Pruebas,C=ES");
		// Saved so a rule can name user u1 by the certificate file uno.cer, found under the folder
		// validar sets with setPathCertificados.
		uno.guardarCer(tmp.resolve("uno.cer").toFile());
		// Amounts 100.00 and 250.00 give a largest amount of 250 and a total of 350, the limits
		// the norma 34 test probes.
		File datos = Files.writeString(tmp.resolve("pagos.xml"), pain001("A12345678001", "100.00", "250.00")).toFile();
		File ts = Peticiones.truststore(tmp.toFile(), ca);
		Request firma = Peticiones.peticion(0, 1, ts, datos.getPath(), null, tmp.resolve("pagos.xsig").toString(), null, "pln-di-e-BES.xml");
		// Two signatures: uno alone, and dos counter-signed by tres.
		new FirmaXAdES(firma).sign(List.of(Peticiones.claves(uno, null, null), Peticiones.claves(dos, Peticiones.claves(tres, null, null), null)));

		Request verifica = Peticiones.peticion(1, 1, ts, tmp.resolve("pagos.xsig").toString(), datos.getPath(), null, null, null);
		VerificaXAdES verificaXAdES = new VerificaXAdES();
		Map<X509Certificate, Date> fechas = new LinkedHashMap<>();
		// Fills fechas with the signing certificates and contrafirmas with the counter-signatures;
		// the assertion below stops setup, and so every test, if the signature did not verify.
		verificaXAdES.verificar(verificaXAdES.parsearFicheroEntrada(verifica, false), verifica, fechas, contrafirmas, new ArrayList<>());
		assertEquals(Codes.OK.getCodigo(), verifica.getRetVal(), verifica.getErrorMsg());
		for (X509Certificate certificado : fechas.keySet()) {
			certificados.add(certificado);
			// RFC1779 writes the DN with comma-space separators, the form the rule tests compare
			// against.
			dns.add(certificado.getSubjectX500Principal().getName("RFC1779"));
		}
		for (Map.Entry<X509Certificate, List<X509Certificate>> entrada : contrafirmas.entrySet()) {
			List<String> lista = new ArrayList<>();
			entrada.getValue().forEach(c -> lista.add(c.getSubjectX500Principal().getName("RFC1779")));
			dnsContrafirmas.put(entrada.getKey().getSubjectX500Principal().getName("RFC1779"), lista);
		}
	}

	/** Valida las reglas del json sobre la firma, con los datos en el fichero auxiliar (modo explicito). */
	static Request validar(String json, String datos, boolean esperado) throws Exception {
		// A fresh request per call; with datos null no data file is given to the rules.
		Request request = Peticiones.peticion(1, 1, tmp.resolve("truststore.p12").toFile(), tmp.resolve("pagos.xsig").toString(),
				datos == null ? null : tmp.resolve(datos).toString(), null, null, null);
		// Preset to OK so any other code seen afterwards was set by validarReglas.
		request.setRetVal(Codes.OK.getCodigo());
		request.setPathCertificados(tmp.toString());
		// With no JSON no rules path is set, which sinReglasNoCambiaNada expects to pass and leave
		// OK.
		if (json != null) {
			request.setPathReglas(Files.writeString(tmp.resolve("reglas.json"), json).toString());
		}
		assertEquals(esperado, ValidadorReglas.validarReglas(request, certificados, dns, contrafirmas, dnsContrafirmas, false), request.getErrorMsg());
		return request;
	}

	static String reglas(String... reglas) {
		return "{\"aplicacion_id\": \"pagos\", \"reglas\": [" + String.join(",", reglas) + "]}";
	}

	static String usuario(String id, String dn, boolean obligatorio) {
		return "{\"usuario_id\": \"" + id + "\", \"dns\": [{\"dn\": \"" + dn + "\"}], \"firma_obligatoria\": " + obligatorio + "}";
	}

	@Test
	void sinReglasNoCambiaNada() throws Exception {
		assertEquals(Codes.OK.getCodigo(), validar(null, null, true).getRetVal());
	}

	@Test
	void reglaSinNormaConUsuariosObligatoriosPorDnYPorCertificado() throws Exception {
		// Both listed users are mandatory and both signed, u2 by its DN and u1 through uno.cer,
		// which covers the two signatures asked for.
		String cumplida = "{\"n_regla\": 1, \"firmas_obligatorias\": 2, \"usuarios\": [" + usuario("u2", DOS, true)
				+ ", {\"usuario_id\": \"u1\", \"cers\": [{\"cer\": \"uno.cer\"}], \"firma_obligatoria\": true}]}";
		assertEquals(Codes.OK.getCodigo(), validar(reglas(cumplida), null, true).getRetVal());

		// u4's DN is no signer's, so its mandatory signature is missing.
		String faltaUsuario = "{\"n_regla\": 2, \"firmas_obligatorias\": 1, \"usuarios\": [" + usuario("u4", "CN=Otro Firmante", true) + "]}";
		assertEquals(Codes.ERR_REGLAS.getCodigo(), validar(reglas(faltaUsuario), null, false).getRetVal());
		// Asks for three signatures with only the optional u1 listed; expected to fail.
		String pocasFirmas = "{\"n_regla\": 3, \"firmas_obligatorias\": 3, \"usuarios\": [" + usuario("u1", UNO, false) + "]}";
		assertEquals(Codes.ERR_REGLAS.getCodigo(), validar(reglas(pocasFirmas), null, false).getRetVal());
		// Un DN que es solo una parte del DN del firmante no es el suyo
		for (String parte : new String[] { "OU=Pagos, O=Pruebas, C=ES", "CN=Firmante Dos" }) {
			String regla = "{\"n_regla\": 4, \"usuarios\": [" + usuario("u2", parte, true) + "]}";
			assertEquals(Codes.ERR_REGLAS.getCodigo(), validar(reglas(regla), null, false).getRetVal());
		}
	}

	@Test
	void grupoConSuMinimoDeFirmas() throws Exception {
		// %d is the group's minimum: of its three users only UNO and DOS signed, so 2 passes and 3
		// fails.
		String grupo = "{\"grupo_id\": \"pagos\", \"firmas_obligatorias\": %d, \"obligatorio\": true, \"usuarios\": ["
				+ usuario("u1", UNO, false) + "," + usuario("u2", DOS, false) + ","
				+ usuario("u3", "CN=Firmante Tres", false) + "]}";
		String regla = "{\"n_regla\": 1, \"grupos_obligatorios\": 1, \"grupos\": [" + grupo + "]}";
		assertEquals(Codes.OK.getCodigo(), validar(reglas(String.format(regla, 2)), null, true).getRetVal());
		assertEquals(Codes.ERR_REGLAS.getCodigo(), validar(reglas(String.format(regla, 3)), null, false).getRetVal());
	}

	@Test
	void contrafirmantesDeUnUsuario() throws Exception {
		// %s is the DN required of u2's counter-signer; only the Interventor certificate
		// counter-signed DOS.
		String regla = "{\"n_regla\": 1, \"usuarios\": [{\"usuario_id\": \"u2\", \"dns\": [{\"dn\": \"" + DOS + "\"}], "
				+ "\"dns_contrafirma\": [{\"dn\": \"%s\"}], \"firma_obligatoria\": true}]}";
		assertEquals(Codes.OK.getCodigo(), validar(reglas(String.format(regla, "CN=Interventor,OU=Control,O=Pruebas,C=ES")), null, true).getRetVal());
		assertEquals(Codes.ERR_REGLAS.getCodigo(), validar(reglas(String.format(regla, "CN=Auditor")), null, false).getRetVal());
	}

	@Test
	void reglaDeNorma34SegunNifSufijoEImportes() throws Exception {
		// Rule 9 has no norma and holds, since UNO signed; a failure below therefore shows the
		// norma 34 rule was the one applied.
		String sinNorma = "{\"n_regla\": 9, \"usuarios\": [" + usuario("u1", UNO, true) + "]}";
		String norma = "{\"n_regla\": 1, \"norma\": 34, \"nif\": \"A12345678\", \"sufijo\": \"001\", \"usuarios\": [{\"usuario_id\": \"u2\", "
				+ "\"dns\": [{\"dn\": \"" + DOS + "\"}], \"tipo_importe\": \"%s\", \"importe\": %d, \"firma_obligatoria\": true}]}";
		// IM limits the largest amount (250) and IT the total (350): limits 250 and 350 pass, 200
		// and 349 fail.
		assertEquals(Codes.OK.getCodigo(), validar(reglas(String.format(norma, "IM", 250), sinNorma), "pagos.xml", true).getRetVal());
		assertEquals(Codes.ERR_REGLAS.getCodigo(), validar(reglas(String.format(norma, "IM", 200), sinNorma), "pagos.xml", false).getRetVal());
		assertEquals(Codes.OK.getCodigo(), validar(reglas(String.format(norma, "IT", 350), sinNorma), "pagos.xml", true).getRetVal());
		assertEquals(Codes.ERR_REGLAS.getCodigo(), validar(reglas(String.format(norma, "IT", 349), sinNorma), "pagos.xml", false).getRetVal());
		// El sufijo ??? vale para cualquier sufijo: la regla de norma se selecciona
		String comodin = String.format(norma, "IM", 200).replace("\"001\"", "\"???\"");
		assertEquals(Codes.ERR_REGLAS.getCodigo(), validar(reglas(comodin, sinNorma), "pagos.xml", false).getRetVal());

		// En los modos implicitos los datos son el fichero de salida
		Request implicito = Peticiones.peticion(1, 0, tmp.resolve("truststore.p12").toFile(), null, null, tmp.resolve("pagos.xml").toString(), null, null);
		implicito.setRetVal(Codes.OK.getCodigo());
		implicito.setPathReglas(Files.writeString(tmp.resolve("reglas.json"), reglas(String.format(norma, "IM", 200))).toString());
		assertFalse(ValidadorReglas.validarReglas(implicito, certificados, dns, contrafirmas, dnsContrafirmas, false));

		// Un fichero de otro presentador no selecciona la regla de norma: se aplican las reglas sin norma
		Files.writeString(tmp.resolve("otros.xml"), pain001("B87654321002", "999999.00"));
		// 999999.00 would break an IM limit of 1, yet only rule 9 is applied, so the result is OK.
		assertEquals(Codes.OK.getCodigo(), validar(reglas(String.format(norma, "IM", 1), sinNorma), "otros.xml", true).getRetVal());

		Files.writeString(tmp.resolve("otro.xml"), "<?xml version=\"1.0\"?><factura><total>1</total></factura>");
		// XML that is not pain.001 gives ERR_LEE_FICH_NORMA, as does the missing file below, while
		// a truncated pain.001 gives ERR_ESTRUC_FICH_NORMA.
		assertEquals(Codes.ERR_LEE_FICH_NORMA.getCodigo(), validar(reglas(String.format(norma, "IM", 1)), "otro.xml", false).getRetVal());
		Files.writeString(tmp.resolve("roto.xml"), pain001("A12345678001", "1.00").replace("</Document>", ""));
		assertEquals(Codes.ERR_ESTRUC_FICH_NORMA.getCodigo(), validar(reglas(String.format(norma, "IM", 1)), "roto.xml", false).getRetVal());
		assertEquals(Codes.ERR_LEE_FICH_NORMA.getCodigo(), validar(reglas(String.format(norma, "IM", 1)), "no-existe.xml", false).getRetVal());
	}

	@Test
	void ficheroDeReglasIncorrecto() throws Exception {
		String regla = "{\"n_regla\": 1, \"usuarios\": [" + usuario("u1", UNO, true) + "]}";
		// A missing aplicacion_id, a missing n_regla and a rule naming no users or groups all give
		// ERR_CONTENT_REGLAS; only unparsable JSON gives ERR_READ_REGLAS.
		assertEquals(Codes.ERR_CONTENT_REGLAS.getCodigo(), validar("{\"reglas\": [" + regla + "]}", null, false).getRetVal());
		assertEquals(Codes.ERR_CONTENT_REGLAS.getCodigo(), validar(reglas("{\"usuarios\": [" + usuario("u1", UNO, true) + "]}"), null, false).getRetVal());
		assertEquals(Codes.ERR_CONTENT_REGLAS.getCodigo(), validar(reglas("{\"n_regla\": 1}"), null, false).getRetVal());
		assertEquals(Codes.ERR_READ_REGLAS.getCodigo(), validar("{\"aplicacion_id\": \"pagos\", \"reglas\": [", null, false).getRetVal());
	}
}

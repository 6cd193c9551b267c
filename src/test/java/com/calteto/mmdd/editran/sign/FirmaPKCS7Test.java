/*
 * Signs with FirmaPKCS7 in attached (mode 6) and detached (mode 7) form, then checks the results
 * independently with BouncyCastle's CMSSignedData and finally with VerificaPKCS7. Requests come
 * from Peticiones with a truststore holding only the test CA, and keys from Peticiones.claves
 * without countersigner or optional data. A previous signature passed as the auxiliary file turns
 * a signing request into a co-signature, and the checks follow how signers accumulate across
 * co-signatures.
 */
package com.calteto.mmdd.editran.sign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calteto.mmdd.editran.Peticiones;
import com.calteto.mmdd.editran.Pki;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.validate.VerificaPKCS7;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Firma PKCS#7 con FirmaPKCS7, comprobada con CMSSignedData de BouncyCastle. */
public class FirmaPKCS7Test {

	/**
	 * One CA and two signers it issues, built once and shared by all tests.
	 */
	private static Pki ca;
	private static Pki uno;
	private static Pki dos;

	@TempDir
	Path tmp;

	@BeforeAll
	static void pki() throws Exception {
		ca = Pki.ca("CN=CA PKCS7,O=Pruebas,C=ES");
		uno = ca.emitir("CN=Firmante Uno,O=Pruebas,C=ES");
		dos = ca.emitir("CN=Firmante Dos,O=Pruebas,C=ES");
	}

	static KeyPair claves(Pki firmante) {
		return Peticiones.claves(firmante, null, null);
	}

	Request peticion(int modo, String entrada, String salida, String aux) throws Exception {
		// Function 0 request in the given mode: input, auxiliary and output paths, with no DN file
		// and no template.
		return Peticiones.peticion(0, modo, Peticiones.truststore(tmp.toFile(), ca), entrada, aux, salida, null, null);
	}

	/**
	 * Verifies each SignerInfo with whichever of uno or dos it matches by SID and returns those
	 * certificates in SignerInfo order; a signer present twice is returned twice. It also requires
	 * the CA certificate to be embedded in the signature.
	 */
	static List<X509Certificate> verificar(CMSSignedData firma) throws Exception {
		List<X509Certificate> firmantes = new ArrayList<X509Certificate>();
		for (SignerInformation info : firma.getSignerInfos().getSigners()) {
			for (Pki pki : new Pki[] { uno, dos }) {
				if (info.getSID().match(new JcaX509CertificateHolder(pki.certificado))) {
					assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(pki.certificado)));
					firmantes.add(pki.certificado);
				}
			}
		}
		assertTrue(firma.getCertificates().getMatches(null).contains(new JcaX509CertificateHolder(ca.certificado)));
		return firmantes;
	}

	@Test
	void firmaAttachedYCofirmaConElFicheroFirmadoComoAuxiliar() throws Exception {
		File datos = Files.writeString(tmp.resolve("datos.txt"), "contenido a firmar").toFile();
		String primera = tmp.resolve("datos.p7").toString();
		Request request = peticion(6, datos.getPath(), primera, null);
		// Mode 6 embeds the content, so getSignedContent returns the original bytes.
		new FirmaPKCS7(request).sign(List.of(claves(uno)));
		assertEquals(Codes.OK.getCodigo(), request.getRetVal(), request.getErrorMsg());
		CMSSignedData firma = new CMSSignedData(Files.readAllBytes(Path.of(primera)));
		assertArrayEquals("contenido a firmar".getBytes(), (byte[]) firma.getSignedContent().getContent());
		assertEquals(List.of(uno.certificado), verificar(firma));

		String cofirma = tmp.resolve("datos2.p7").toString();
		// Passing the first signature as auxiliary makes this a co-signature, so the result holds
		// uno's earlier signature and dos's new one.
		Request otra = peticion(6, datos.getPath(), cofirma, primera);
		new FirmaPKCS7(otra).sign(List.of(claves(dos)));
		assertEquals(Codes.OK.getCodigo(), otra.getRetVal(), otra.getErrorMsg());
		assertEquals(List.of(uno.certificado, dos.certificado), verificar(new CMSSignedData(Files.readAllBytes(Path.of(cofirma)))));

		// Un contenido que no es el firmado en el auxiliar no se cofirma
		File cambiado = Files.writeString(tmp.resolve("cambiado.txt"), "contenido cambiado").toFile();
		// The auxiliary signature covers other content, so co-signing it fails with
		// ERR_SIGNATURE_VALIDATION.
		Request mala = peticion(6, cambiado.getPath(), tmp.resolve("mala.p7").toString(), primera);
		new FirmaPKCS7(mala).sign(List.of(claves(dos)));
		assertEquals(Codes.ERR_SIGNATURE_VALIDATION.getCodigo(), mala.getRetVal());
	}

	@Test
	void firmaDetachedDeDosFirmantesYCofirma() throws Exception {
		File datos = Files.writeString(tmp.resolve("datos.txt"), "contenido detached").toFile();
		String salida = tmp.resolve("datos.p7s").toString();
		Request request = peticion(7, datos.getPath(), salida, null);
		new FirmaPKCS7(request).sign(List.of(claves(uno), claves(dos)));
		assertEquals(Codes.OK.getCodigo(), request.getRetVal(), request.getErrorMsg());
		byte[] contenido = Files.readAllBytes(datos.toPath());
		// Detached: the content must be supplied separately, and parsed alone the signature has no
		// signed content.
		CMSSignedData firma = new CMSSignedData(new CMSProcessableByteArray(contenido), Files.readAllBytes(Path.of(salida)));
		assertEquals(null, new CMSSignedData(Files.readAllBytes(Path.of(salida))).getSignedContent());
		assertEquals(List.of(uno.certificado, dos.certificado), verificar(firma));

		String cofirma = tmp.resolve("datos3.p7s").toString();
		Request otra = peticion(7, datos.getPath(), cofirma, salida);
		new FirmaPKCS7(otra).sign(List.of(claves(uno)));
		assertEquals(Codes.OK.getCodigo(), otra.getRetVal(), otra.getErrorMsg());
		// 3 signatures: uno and dos from the first file and uno again from this co-signature.
		assertEquals(3, verificar(new CMSSignedData(new CMSProcessableByteArray(contenido), Files.readAllBytes(Path.of(cofirma)))).size());
	}

	Request verificar(int modo, String firmado, String aux, List<byte[]> dns) throws Exception {
		Request request = peticion(modo, firmado, tmp.resolve("salida.dat").toString(), aux);
		// Reuses a signing request and turns it into a verification (function 1) writing the DNs
		// to dn.txt; VerificaPKCS7 adds the signer DNs to dns and records its result in the
		// request.
		request.setFunPet((byte) 1);
		request.setNameFileOutDn(tmp.resolve("dn.txt").toString());
		new VerificaPKCS7().processValidate(request, dns, new ArrayList<>(), new ArrayList<>());
		return request;
	}

	@Test
	void verificaPKCS7EscribeElContenidoYLosDnsYDetectaCambios() throws Exception {
		File datos = Files.writeString(tmp.resolve("datos.txt"), "contenido verificado").toFile();
		String firma = tmp.resolve("datos.p7").toString();
		new FirmaPKCS7(peticion(6, datos.getPath(), firma, null)).sign(List.of(claves(uno), claves(dos)));
		List<byte[]> dns = new ArrayList<>();
		Request request = verificar(6, firma, null, dns);
		assertEquals(Codes.OK.getCodigo(), request.getRetVal(), request.getErrorMsg());
		assertEquals("contenido verificado", Files.readString(tmp.resolve("salida.dat")));
		String dn = Files.readString(tmp.resolve("dn.txt"));
		assertTrue(dn.contains("CN=Firmante Uno, O=Pruebas, C=ES") && dn.contains("CN=Firmante Dos, O=Pruebas, C=ES"), dn);

		// Detached: el contenido va aparte y uno cambiado no verifica
		String separada = tmp.resolve("datos.p7s").toString();
		new FirmaPKCS7(peticion(7, datos.getPath(), separada, null)).sign(List.of(claves(uno)));
		// In mode 7 the auxiliary file supplies the content, so rewriting it afterwards makes the
		// same signature fail.
		assertEquals(Codes.OK.getCodigo(), verificar(7, separada, datos.getPath(), new ArrayList<>()).getRetVal());
		Files.writeString(datos.toPath(), "contenido cambiado");
		assertEquals(Codes.ERR_SIGNATURE_VALIDATION.getCodigo(), verificar(7, separada, datos.getPath(), new ArrayList<>()).getRetVal());

		// Un firmante caducado lo rechaza la comprobacion de caducidad, no la de la firma
		String caducada = tmp.resolve("caducada.p7").toString();
		// The expired signer's signature is made without checking its result; verification then
		// returns ERR_CERTIFICATE_EXPIRED.
		new FirmaPKCS7(peticion(6, datos.getPath(), caducada, null)).sign(List.of(claves(ca.emitir("CN=Caducado,O=Pruebas,C=ES", -20, -10))));
		assertEquals(Codes.ERR_CERTIFICATE_EXPIRED.getCodigo(), verificar(6, caducada, null, new ArrayList<>()).getRetVal());
	}
}

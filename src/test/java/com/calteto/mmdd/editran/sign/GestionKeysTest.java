package com.calteto.mmdd.editran.sign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calteto.mmdd.editran.Hsm;
import com.calteto.mmdd.editran.Peticiones;
import com.calteto.mmdd.editran.Pki;
import com.calteto.mmdd.editran.Programa;
import com.calteto.mmdd.editran.util.CertFirmante;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.DatosOpcionalesFirmante;
import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.Request;

import com.ibm.crypto.zsecurity.provider.AlmacenesHost;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Carga de las claves de firma como la hace Peticion en cada tipo de almacen. */
public class GestionKeysTest {

	private static final List<String> PKCS11 = List.of("--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED");
	private static Pki ca;
	private static Pki firmante;

	@BeforeAll
	static void pki() throws Exception {
		ca = Pki.ca("CN=CA Claves,O=Pruebas,C=ES");
		firmante = ca.emitir("CN=Firmante Claves,O=Pruebas,C=ES");
	}

	static DatosOpcionalesFirmante sinDatos() {
		return new DatosOpcionalesFirmante(null, null, null, null, null, null);
	}

	static void cambiarAlmacen(String tipo) throws Exception {
		Path conf = Path.of("conf/xades.properties");
		Files.writeString(conf, Files.readString(conf).replaceAll("(?m)^tipoAlmacen=.*$", "tipoAlmacen=" + tipo));
	}

	@Test
	void gestorClavesGuardaListaYBorraYFicheroCargaLaClave() throws Exception {
		File dir = Files.createTempDirectory("claves").toFile();
		String ks = firmante.guardarPkcs12(new File(dir, "firmante.p12"), "firma", "kspass", "clavepass").getAbsolutePath();

		Programa guardar = Programa.ejecutar(new File("."), "2\n" + ks + "\nkspass\nkspass\nfirma\nclavepass\nclavepass\n1\nE\n", true,
				List.of(), "com.calteto.mmdd.editran.util.GestorClaves");
		assertEquals(0, guardar.salida, guardar.texto);
		assertTrue(guardar.texto.contains("KeyStore: " + ks + "; Alias: firma"), guardar.texto);

		Request request = new Request();
		request.setTipoAlmacen("FICHERO");
		request.setLengMachOrg((byte) 1);
		request.setPathTrustStore(Peticiones.truststore(dir, ca).getPath());
		request.setPassTrustStore("tspass".getBytes());
		KeyPair claves = GestionKeys.getFirmanteFichero(request, new CertFirmante(ks, "firma", null, null, sinDatos()));
		assertEquals(firmante.certificado, claves.getPublicCertificate());
		assertEquals(firmante.claves.getPrivate(), claves.getPrivateKey());
		assertArrayEquals(new X509Certificate[] { ca.certificado }, claves.getCertificateChain());

		Programa borrar = Programa.ejecutar(new File("."), "3\n" + ks + "\nfirma\nE\n", true, List.of(), "com.calteto.mmdd.editran.util.GestorClaves");
		assertEquals(0, borrar.salida, borrar.texto);
		Exception sinClave = assertThrows(Exception.class,
				() -> GestionKeys.getFirmanteFichero(request, new CertFirmante(ks, "firma", null, null, sinDatos())));
		assertTrue(sinClave.getMessage().contains("FicheroKeyStores.txt"), sinClave.getMessage());
	}

	@Test
	void hsmCargaLaClaveDelTokenConLasCasDelTokenDeCas() throws Exception {
		Hsm.preparar();
		Hsm.guardarClave("FIRMAS", "1234", "firma-hsm", firmante);
		Hsm.guardarCa("CAS", "ca-claves", ca.certificado);
		cambiarAlmacen("HSM");
		try {
			Programa guardar = Programa.ejecutar(new File("."), "2\nFIRMAS\n1234\n1234\nfirma-hsm\n\n1\nE\n", true, PKCS11,
					"com.calteto.mmdd.editran.util.GestorClaves");
			assertTrue(guardar.texto.contains("Modo actual: HSM"), guardar.texto);
			assertTrue(new File("conf/FicheroHSM.txt").exists());
		} finally {
			cambiarAlmacen("FICHERO");
		}

		Request request = new Request();
		request.setTipoAlmacen("HSM");
		request.setLengMachOrg((byte) 1);
		request.setPathLibreria(Hsm.LIBRERIA);
		request.setPathTrustStore("CAS");
		request.setPassTrustStore("4321".getBytes());
		CertFirmante certFirmante = new CertFirmante("FIRMAS", "firma-hsm", null, null, sinDatos());
		IAIKPkcs11 proveedor = GestionKeys.obtenerProveedorPkcs11(certFirmante, request);
		KeyPair claves = GestionKeys.getFirmanteHsm(request, certFirmante, proveedor);
		Security.removeProvider(proveedor.getName());
		assertEquals(firmante.certificado, claves.getPublicCertificate());
		assertArrayEquals(new X509Certificate[] { ca.certificado }, claves.getCertificateChain());

		// Un token que no existe se informa como error del almacen
		assertNull(GestionKeys.getPkcs11Provider(request, "NO-EXISTE", "1234"));
		assertEquals(Codes.ERR_READ_KEYSTORE.getCodigo(), request.getRetProc());
		request.setRetProc((byte) 0);
		request.setPathTrustStore("NO-EXISTE");
		assertNull(GestionKeys.getTrustStoreHsm(request));
		assertEquals(Codes.ERR_READ_KEYSTORE.getCodigo(), request.getRetProc());
	}

	@Test
	void racfCargaLaClaveDelAnilloConLasCasDelAnilloCertauth() throws Exception {
		File dir = Files.createTempDirectory("racf").toFile();
		new File(dir, "USUARIO").mkdirs();
		firmante.guardarPkcs12(new File(dir, "USUARIO/ANILLO.p12"), "firma-racf", "almacen", "almacen");
		KeyStore certauth = KeyStore.getInstance("PKCS12");
		certauth.load(null, null);
		certauth.setCertificateEntry("ca", ca.certificado);
		Pki.guardar(certauth, new File(dir, "CERTAUTH.p12"), "almacen");
		System.setProperty(AlmacenesHost.DIRECTORIO, dir.getPath());
		Security.addProvider(new AlmacenesHost());
		try {
			Request request = new Request();
			request.setTipoAlmacen("RACF");
			request.setLengMachOrg((byte) 0);
			request.setUsuarioRACFDefecto("USUARIO");
			KeyPair claves = GestionKeys.getFirmanteRacf(request, new CertFirmante("ANILLO", "firma-racf", null, null, sinDatos()));
			assertEquals(firmante.certificado, claves.getPublicCertificate());
			assertArrayEquals(new X509Certificate[] { ca.certificado }, claves.getCertificateChain());

			Exception sinAnillo = assertThrows(Exception.class,
					() -> GestionKeys.getFirmanteRacf(request, new CertFirmante("OTRO", "firma-racf", null, null, sinDatos())));
			assertTrue(sinAnillo.getMessage().contains("OTRO"));
			assertEquals(Codes.ERR_READ_KEYSTORE.getCodigo(), request.getRetProc());
		} finally {
			Security.removeProvider("AlmacenesHost");
			System.clearProperty(AlmacenesHost.DIRECTORIO);
		}
	}
}

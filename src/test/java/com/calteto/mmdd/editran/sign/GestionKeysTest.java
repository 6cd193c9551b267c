/*
 * Checks how GestionKeys loads signing keys from the file, HSM and RACF store types. A CA and a
 * signer are issued once in pki() and shared by both tests. The file case registers the signer's
 * PKCS#12 store through the GestorClaves console tool, loads it back with getFirmanteFichero, then
 * removes the entry and expects that load to throw. The other test expects an unknown PKCS#11
 * token, an unknown HSM truststore and an unknown RACF keyring each to leave ERR_READ_KEYSTORE in
 * the request's retProc.
 */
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


import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Carga de las claves de firma como la hace Peticion en cada tipo de almacen. */
public class GestionKeysTest {

	private static final List<String> PKCS11 = List.of("--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED");
	/**
	 * Issued once before all tests; the file store must hand back exactly this signer's
	 * certificate and private key.
	 */
	private static Pki ca;
	private static Pki firmante;

	@BeforeAll
	static void pki() throws Exception {
		ca = Pki.ca("CN=CA Claves,O=Pruebas,C=ES");
		firmante = ca.emitir("CN=Firmante Claves,O=Pruebas,C=ES");
	}

	static DatosOpcionalesFirmante sinDatos() {
		// Passes null for all six optional signer fields, so each CertFirmante built here carries
		// only a store path and an alias.
		return new DatosOpcionalesFirmante(null, null, null, null, null, null);
	}

	@Test
	void gestorClavesGuardaListaYBorraYFicheroCargaLaClave() throws Exception {
		File dir = Files.createTempDirectory("claves").toFile();
		// The store password and the key password differ, so loading the key later needs both of
		// the values given to GestorClaves.
		String ks = firmante.guardarPkcs12(new File(dir, "firmante.p12"), "firma", "kspass", "clavepass").getAbsolutePath();

		// GestorClaves reads these lines as its console input; exit status 0 and a listing line
		// for this path and alias show the entry was stored.
		Programa guardar = Programa.ejecutar(new File("."), "2\n" + ks + "\nkspass\nkspass\nfirma\nclavepass\nclavepass\n1\nE\n", true,
				List.of(), "com.calteto.mmdd.editran.util.GestorClaves");
		assertEquals(0, guardar.salida, guardar.texto);
		assertTrue(guardar.texto.contains("KeyStore: " + ks + "; Alias: firma"), guardar.texto);

		Request request = new Request();
		request.setTipoAlmacen("FICHERO");
		request.setLengMachOrg((byte) 1);
		// The truststore holds the CA, which is what the returned chain is compared with.
		request.setPathTrustStore(Peticiones.truststore(dir, ca).getPath());
		request.setPassTrustStore("tspass".getBytes());
		// No password is passed in CertFirmante, so getFirmanteFichero has to take both from the
		// entry GestorClaves stored.
		KeyPair claves = GestionKeys.getFirmanteFichero(request, new CertFirmante(ks, "firma", null, null, sinDatos()));
		assertEquals(firmante.certificado, claves.getPublicCertificate());
		assertEquals(firmante.claves.getPrivate(), claves.getPrivateKey());
		// The expected chain holds only the CA certificate; the signer's own certificate comes
		// back separately from getPublicCertificate.
		assertArrayEquals(new X509Certificate[] { ca.certificado }, claves.getCertificateChain());

		Programa borrar = Programa.ejecutar(new File("."), "3\n" + ks + "\nfirma\nE\n", true, List.of(), "com.calteto.mmdd.editran.util.GestorClaves");
		assertEquals(0, borrar.salida, borrar.texto);
		// Once the entry is removed the same call throws, and its message must name
		// FicheroKeyStores.txt.
		Exception sinClave = assertThrows(Exception.class,
				() -> GestionKeys.getFirmanteFichero(request, new CertFirmante(ks, "firma", null, null, sinDatos())));
		assertTrue(sinClave.getMessage().contains("FicheroKeyStores.txt"), sinClave.getMessage());
	}

	@Test
	void unTokenOUnAnilloQueNoExistenSonErrReadKeystore() throws Exception {
		Hsm.preparar();
		Request request = new Request();
		request.setTipoAlmacen("HSM");
		request.setLengMachOrg((byte) 1);
		request.setPathLibreria(Hsm.LIBRERIA);
		request.setPassTrustStore("4321".getBytes());
		// An unknown token label returns null instead of throwing, and the failure shows up as the
		// code in retProc.
		assertNull(GestionKeys.getPkcs11Provider(request, "NO-EXISTE", "1234"));
		assertEquals(Codes.ERR_READ_KEYSTORE.getCodigo(), request.getRetProc());
		// retProc is reset so the next assertion sees the code set by the truststore lookup, not
		// the one left by the token lookup.
		request.setRetProc((byte) 0);
		request.setPathTrustStore("NO-EXISTE");
		assertNull(GestionKeys.getTrustStoreHsm(request));
		assertEquals(Codes.ERR_READ_KEYSTORE.getCodigo(), request.getRetProc());

		// An empty temporary directory is set as AlmacenesHost.DIRECTORIO before the provider is
		// added, so the keyring named below cannot be found.
		System.setProperty(AlmacenesHost.DIRECTORIO, Files.createTempDirectory("racf").toString());
		Security.addProvider(new AlmacenesHost());
		try {
			Request racf = new Request();
			racf.setTipoAlmacen("RACF");
			racf.setLengMachOrg((byte) 0);
			racf.setUsuarioRACFDefecto("USUARIO");
			// Unlike the HSM lookups, a missing RACF keyring throws; its message must name the
			// requested keyring and retProc still gets ERR_READ_KEYSTORE.
			Exception sinAnillo = assertThrows(Exception.class,
					() -> GestionKeys.getFirmanteRacf(racf, new CertFirmante("OTRO", "firma-racf", null, null, sinDatos())));
			assertTrue(sinAnillo.getMessage().contains("OTRO"));
			assertEquals(Codes.ERR_READ_KEYSTORE.getCodigo(), racf.getRetProc());
		} finally {
			// Removing the provider and clearing the property in finally keeps them from reaching
			// later tests in the same JVM.
			Security.removeProvider("AlmacenesHost");
			System.clearProperty(AlmacenesHost.DIRECTORIO);
		}
	}
}

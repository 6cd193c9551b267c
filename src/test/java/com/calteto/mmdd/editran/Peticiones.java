/*
 * Test helpers that build a truststore file and fill in a Request the way the communication area
 * does, with fixed defaults. They also build the signer key bundle from Pki objects. peticion
 * registers the crypto providers itself, so tests can call it before any other setup.
 */
package com.calteto.mmdd.editran;

import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.DatosOpcionalesFirmante;
import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.RegisterProviders;
import com.calteto.mmdd.editran.util.Request;

import java.io.File;
import java.security.KeyStore;

/** Peticiones como las rellena AreaComunicacion, con un almacen de confianza de las pruebas. */
public class Peticiones {

	public static File truststore(File dir, Pki... cas) throws Exception {
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		for (Pki ca : cas) {
			// The alias is the CA's subject DN, so two CAs with the same DN overwrite each other
			// in the store.
			ts.setCertificateEntry(ca.certificado.getSubjectX500Principal().getName(), ca.certificado);
		}
		// The file is always named truststore.p12 inside dir and protected with the password
		// "tspass", which peticion repeats.
		return Pki.guardar(ts, new File(dir, "truststore.p12"), "tspass");
	}

	/** funPet 0 FIRMA, 1 VERIFICA, 2 FIRMAM, 3 VERIFICAM; modo como Request.setModoFirma. */
	public static Request peticion(int funPet, int modo, File truststore, String entrada, String aux, String salida, String dn,
			String plantilla) {
		// Registering is idempotent, so calling it on every request is harmless.
		RegisterProviders.register();
		Request request = new Request();
		request.setFunPet((byte) funPet);
		request.setModoFirma((byte) modo);
		request.setLengMachOrg((byte) 1);
		request.setValCrl((byte) 0);
		request.setZip((byte) 1);
		request.setCifrado((byte) 0);
		request.setTipoAlmacen("FICHERO");
		request.setPathTrustStore(truststore.getPath());
		request.setPassTrustStore("tspass".getBytes());
		request.setNameFileIn(entrada);
		request.setNameFileAux(aux);
		request.setNameFileOut(salida);
		request.setNameFileOutDn(dn);
		request.setPlantillaOPolitica(plantilla);
		// The return fields start as OK and "validation undefined", so a test can tell whether
		// processing changed them.
		request.setRetProc(Codes.OK.getCodigo());
		request.setRetVal(Codes.ERR_VAL_UNDEF.getCodigo());
		return request;
	}

	public static KeyPair claves(Pki firmante, KeyPair contrafirmante, DatosOpcionalesFirmante datos) {
		// A signer without an issuer passes null for the CA certificate. When no optional data is
		// given, an instance with all six fields null is used in its place.
		return new KeyPair(firmante.claves.getPrivate(), firmante.certificado, firmante.emisor == null ? null : firmante.emisor.certificado,
				null, contrafirmante, datos == null ? new DatosOpcionalesFirmante(null, null, null, null, null, null) : datos);
	}
}

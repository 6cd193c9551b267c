package com.calteto.mmdd.editran.main;

import com.calteto.mmdd.editran.sign.FirmaPKCS7;
import com.calteto.mmdd.editran.sign.FirmaXAdES;
import com.calteto.mmdd.editran.sign.GestionKeys;
import com.calteto.mmdd.editran.util.CertAnalyzer;
import com.calteto.mmdd.editran.util.CertFirmante;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.DatosOpcionalesFirmante;
import com.calteto.mmdd.editran.util.FicheroKeyStores;
import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.PropertiesEx;
import com.calteto.mmdd.editran.util.RegisterProviders;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.util.Rijndael;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;

public class Firma {

	private static Request request;
	
	private static KeyStore keyStore = null;
	
	private static long previousTime;
	
	public static void main(String[] args) throws Exception {

		// Only two to six arguments are accepted. Any other count echoes the arguments and exits
		// before anything is loaded.
		if(args.length != 2 && args.length != 3 && args.length != 4 && args.length != 5 && args.length != 6) {
			System.out.println("Numero de parametros incorrecto");
			for(int i=0; i<args.length; i++) {
				System.out.println(args[i]);
			}
			return;
		}
		
		request = new Request();
		List<KeyPair> keyPairs = new ArrayList<KeyPair>();
		KeyPair keyPair = null;
		
		// Registramos los proveedores a usar
		RegisterProviders.register();

		keyStore = GestionKeys.getKeyStoreFichero(request, "rsc/keystore/keyStore.pfx", "password".toCharArray());
		
		request.setFunPet((byte)0); //Funcion para peticion a servirdor
		// Petición de mensaje formato de maquina origen (mainframe conversion)
		if (args[0].startsWith("Z-") || args[0].startsWith("RACF-")){
			request.setLengMachOrg((byte)0);// Leng. de Maquina Origen (default 1, maquina convencional)
		} else {
			request.setLengMachOrg((byte)1);// Leng. de Maquina Origen (default 1, maquina convencional)
		}
		request.setValCrl((byte) 0); // No Validar la CRL (0) o Validar la CRL (1)
		request.setZip((byte)1); // No comprimir (0) o comprimir (1) la respuesta
		request.setCifrado((byte)0); // No cifrar (0) o cifrar (1) la respuesta
		request.setNameFileIn(args[1]); // Nombre y extension del fichero a tratar
		
		InputStream in = ManejoFicheros.getInputStream("conf"+System.getProperty("file.separator")+"xades.properties", request.getLengMachOrg());
		
		PropertiesEx defaultProps = new PropertiesEx();
		defaultProps.load(in);
		in.close();
		
		
		if(defaultProps.getProperty("pathTrustStore") != null && !defaultProps.getProperty("pathTrustStore").trim().isEmpty())
			request.setPathTrustStore(defaultProps.getProperty("pathTrustStore").trim());
		
		if(defaultProps.getProperty("passTrustStore") != null && !defaultProps.getProperty("passTrustStore").trim().isEmpty())
			request.setPassTrustStore(Rijndael.decrypt(Hex.decodeHex(defaultProps.getProperty("passTrustStore").trim().toCharArray())));
		
		if(defaultProps.getProperty("pathKeyStore") != null && !defaultProps.getProperty("pathKeyStore").trim().isEmpty())
			request.setPathKeyStoreDefecto(defaultProps.getProperty("pathKeyStore").trim());
		
		// With only two arguments, the output name is derived from the input, e.g. "datos.xml"
		// becomes "datos.xml.xsig". Otherwise the third argument is used verbatim.
		if(args.length == 2) {
			request.setNameFileOut(args[1] + ".xsig");
		} else if(args.length == 3 || args.length == 4 || args.length == 5 || args.length == 6) {
			request.setNameFileOut(args[2]);
		}
		
		String strPlantilla = null;
		// XML-DETACHED_I           Firma detached interna o integrada
		if(args[0].contentEquals("DETACHED")) {
			request.setModoFirma((byte)0); // Modo de firma XML detached implicita
			strPlantilla = "plantillas/pln-di-i-EPES-AGE-v1.9.xml";
			
		// XML-DETACHED_E           Firma detached explicita o independiente
		} else if(args[0].contentEquals("DETACHED-EXPL") || args[0].contentEquals("Z-DETACHED-EXPL")) {
			request.setModoFirma((byte)1); // Modo de firma XML detached explicita
			strPlantilla = "plantillas/pln-di-e-BES.xml";
		} else if(args[0].contentEquals("DETACHED-EXPL-UNFICH") || args[0].contentEquals("Z-DETACHED-EXPL-UNFICH") || args[0].contentEquals("RACF-DETACHED-EXPL-UNFICH")) {
			request.setModoFirma((byte)8); // Modo de firma XML detached unfich
			strPlantilla = "plantillas/pln-di-e-unfich-BES.xml";
			
		// XML-ENVELOPED            Firma enveloped (Solo admite un firmante)
		} else if(args[0].contentEquals("ENVELOPED")) {
			request.setModoFirma((byte)5); // Modo de firma XML enveloped
			strPlantilla = "plantillas/pln-envped-EPES-AGE-v1.9.xml";
		// XML-ENVELOPING_I         Firma enveloping interna o integrada
		} else if(args[0].contentEquals("ENVELOPING")) {
			request.setModoFirma((byte)3); // Modo de firma XML enveloping implicita
			strPlantilla = "plantillas/pln-envping-i-BES.xml";
		// XML-ENVELOPING_E         Firma enveloping explicita o independiente (Solo admite un firmante)
		} else if(args[0].contentEquals("ENVELOPING-EXPL")) {
			request.setModoFirma((byte)4); // Modo de firma XML enveloping explicita
			strPlantilla = "plantillas/pln-envping-e-BES.xml";
		} else {
			System.out.println("Modo de firma desconocido");
			// Con cuatro argumentos se firma en PKCS7, sea cual sea el modo
			if (args.length != 4) {
				return;
			}
		}
		request.setPlantillaOPolitica(strPlantilla);
		
		// The process code starts as OK, but the validation code starts as undefined-error. The
		// final report prints success only when both codes are 0, so something later must clear
		// the validation code.
		request.setRetProc(Codes.OK.getCodigo()); // OK, esto es obligatorio
		request.setRetVal(Codes.ERR_VAL_UNDEF.getCodigo()); // error de validación
		request.setErrorMsg(Codes.ERR_VAL_UNDEF.getMensaje());
		
		// Si tenemos 2 o 3 parametros indicamos que firme con key.
		if(args.length == 2 || args.length == 3) {
				DatosOpcionalesFirmante datosOpcionales = new DatosOpcionalesFirmante("Ciudad", null, null, null, "Rol", "Accion");
			keyPair = GestionKeys.getKeyPorAlias(request, keyStore, "KEY_PASSWORD".toCharArray(), new CertFirmante(null, "Certificado de prueba XAdES", null, null, datosOpcionales));
			
		// Si tenemos 4 parametros se firma en PKCS7 con el certificado indicado
		} else if(args.length == 4) {
			// With four arguments, PKCS7 signing happens right here. The XAdES branches further
			// down never handle length 4.
			request.setModoFirma((byte)6); // Modo de firma PKCS7
			keyPair = GestionKeys.getFirmanteFichero(request, 
					new CertFirmante(null, args[3], null, null, 
							new DatosOpcionalesFirmante(null, null, null, null, null, null)));
			new FirmaPKCS7(request).sign(Arrays.asList(keyPair));
			
		// Si tenemos 5 parametros indicamos que firme con keystore
		} else if(args.length == 5) {
			// This local name shadows the static keyStore field within this branch only.
			String keyStore = args[3];
			String aliasFirmante = args[4];
			
			request.getCertsFirmantes().add(new CertFirmante(keyStore, aliasFirmante, null, null, 
							new DatosOpcionalesFirmante(null, null, null, null, null, null)));
			
			// The first signer whose key cannot be loaded ends the run with ERR_READ_KEY, before
			// any signing starts.
			for(CertFirmante certFirmante: request.getCertsFirmantes()) {
				// Buscar las key del firmante
				try {
					KeyPair keyPairTemp = buscarKeyFirmante(certFirmante, request);
					if(keyPairTemp != null) {
						keyPairs.add(keyPairTemp);
					} else {
						throw new Exception("");
					}
				} catch(Exception e) {
					Codes codigo = Codes.ERR_READ_KEY;
					request.setRetProc(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + " " + certFirmante.getIdCertFirmante() + ". " + e.getMessage());
					System.out.println(request.getErrorMsg());
					return;
				}
			}
			// An empty list sets a nonzero process code, so the final report shows the process
			// error.
			if(keyPairs.isEmpty()) {
				Codes codigo = Codes.ERR_FIRMA;
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". No se ha encontrado firmante");
				System.out.println(request.getErrorMsg());
			}
		} else if(args.length == 6) {
			String userName = args[3];
			String ksfname = args[4];
			String alias = args[5];
			
			// Keystore RACF sin password
			char[] passVal = null;
			
			// The qualified name replaces the keystore loaded at startup. The unqualified keyStore
			// below then refers to this field.
			Firma.keyStore = CertAnalyzer.getRacfKeyStore(userName, ksfname, passVal);
				DatosOpcionalesFirmante datosOpcionales = new DatosOpcionalesFirmante("Ciudad", null, null, null, "Rol", "Accion");
			keyPair = GestionKeys.getKeyPorAlias(request, keyStore, passVal, new CertFirmante(null, alias, userName, null, datosOpcionales));
		}

		// Timing starts only after keys are loaded, so the reported time covers signing alone.
		previousTime = System.currentTimeMillis();
		
		System.out.println("Firmando el fichero, espere...");
		
		if(args.length == 2 || args.length == 3 || args.length == 6) {
			try {
				new FirmaXAdES(request).sign(Arrays.asList(keyPair));
			} catch(Exception e) {

			}
		} else if(args.length == 5) {
			try {
				new FirmaXAdES(request).sign(keyPairs);
			} catch(Exception e) {

			}
		}

		long currentTime = System.currentTimeMillis();
		long elapsedTime = currentTime - previousTime;
		// Hours are dropped by the modulo. For example, 3,725,000 ms is reported as 2 minutes, 5
		// seconds and 0 milliseconds.
		long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime) % 60;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTime) % 60;
		long milliseconds = elapsedTime % 1000;
		
		// The process code is checked before the validation code, so a process failure hides any
		// validation error.
		if(request.getRetProc() != 0) {
			System.out.println("Error proceso: " + request.getRetProc() + " " + request.getErrorMsg());
		} else if (request.getRetVal() != 0) {
			System.out.println("Error validacion: " + request.getRetVal()+ " " + request.getErrorMsg());
		} else {
			System.out.println("Firmado en modo " + args[0] + " en " + minutes + " minutos, " + seconds + " segundos y " + milliseconds + " milisegundos ");
		}
	}
	
	/**
	 * Resolves a signer's key. Without a keystore path, KeyStores.txt is tried first, then the
	 * Windows store by DN, and null is returned if neither yields a key. With a path,
	 * KeyStores.txt must have an entry or an exception is thrown.
	 */
	private static KeyPair buscarKeyFirmante(CertFirmante certFirmante, Request request) throws Exception {
		
		if(certFirmante.getPathKeyStore() == null) {
		
			KeyStore keyStoreProv = null;
			KeyStore keyStoreJava = null;
				
			// *** Buscamos en el fichero KeyStores.txt por si tuviese puesta la ruta
			CertFirmante ksg = FicheroKeyStores.devolverKeyStore(certFirmante.getPathKeyStore(), certFirmante.getIdCertFirmante(), certFirmante.getDatosOpcionales());
			if(ksg != null) {
				keyStoreProv = GestionKeys.getKeyStoreFichero(request, ksg.getPathKeyStore(), ksg.getPassKeyStore());
			}
			if(keyStoreProv != null) {
				KeyPair keyPair = GestionKeys.getKeyPorAlias(request, keyStoreProv, ksg.getPassKey(), certFirmante);
				if (keyPair != null) {
					return keyPair;
				}
			}
			
			// *** KeyStores MS
			keyStoreJava = GestionKeys.getKeyStoreWindows(request);
			if (keyStoreJava != null) {
				KeyPair keyPair = GestionKeys.getKeyPorDN(request, keyStoreJava, certFirmante);
				if (keyPair != null) {
					return keyPair;
				}
			}
		
		} else {
			
			// *** Ruta del keystore informada, se busca en el KeyStores.txt
			CertFirmante ksg = FicheroKeyStores.devolverKeyStore(certFirmante.getPathKeyStore(), certFirmante.getIdCertFirmante(), certFirmante.getDatosOpcionales());
			if(ksg != null) {
				KeyStore keyStoreProv = GestionKeys.getKeyStoreFichero(request, ksg.getPathKeyStore(), ksg.getPassKeyStore());
				// The key is looked up using the entry read from KeyStores.txt, not the caller's
				// certFirmante.
				return GestionKeys.getKeyPorAlias(request, keyStoreProv, ksg.getPassKey(), ksg);
			} else {
				throw new Exception("No esta guardada la contraseña para acceder al certificado "+certFirmante.getIdCertFirmante()+" en el fichero KeyStores.txt");
			}
			
		}
		
		return null;
		
	}


}

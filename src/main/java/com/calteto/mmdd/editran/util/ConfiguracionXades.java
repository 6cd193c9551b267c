/*
 * Interactive console tool that shows and rewrites the XAdES settings file kept under conf. main
 * first loads the file with Properties, decrypting the hex-encoded Rijndael passwords into local
 * variables. It then prints the raw file line by line, with the passProxy and passTrustStore
 * values replaced by asterisks. If a console exists and the user answers S, it asks for the values
 * again, with the questions depending on the chosen store mode, and hands them all to
 * escribirFicheroConf, which rewrites the whole file with comments and re-encrypted passwords. The
 * locals pathTrustStore, passTrustStore and pathKeyStore carry different keys depending on the
 * mode.
 */
package com.calteto.mmdd.editran.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Console;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

public class ConfiguracionXades {

	/**
	 * Relative to the working directory and built with the platform separator, for example
	 * conf/xades.properties on Unix-like systems; the same path is used for reading and for
	 * writing.
	 */
	private static final String FICHERO_CONF_XADES = "conf" + System.getProperty("file.separator") + "xades.properties";
	/**
	 * These three strings are the only tipoAlmacen values acted on; any other value read from the
	 * file matches none of the mode blocks below.
	 */
	private static final String MODO_FICHERO = "FICHERO";
	private static final String MODO_RACF = "RACF";
	private static final String MODO_HSM = "HSM";
	public static void main(String[] arg) {
		// These locals hold the values loaded from the file until the user replaces them, and are
		// then all written together by escribirFicheroConf.
		String ipEditranXades = null;
		String puertoEditranXades = null;
		String tipoAlmacen = null;
		String pathTrustStore = null;
		String passTrustStore = null;
		String pathKeyStore = "";
		String pathCertificados = "";
		String ipEditranOcsp = "";
		String puertoEditranOcsp = "";
		String ipProxy = "";
		String puertoProxy = "";
		String userProxy = "";
		String passProxy = "";
		String pathLibreria = "";
		String usuario = "";
		
		// Stays NUL when the file has no usable zOS value.
		char zOs = 0x00;
		
		InputStream in = null;
		InputStream input = null;
		BufferedReader reader = null;
		
		try {
			System.out.println("#####Configuracion de EDITRAN/XAdES#####");
			System.out.println("Los valores con contrasena (passProxy y passTrustStore) se guardan codificados y los demas en claro.");
			System.out.println("Si se quisiera se pueden editar los valores en claro con un editor de texto plano, pero no los valores codificados.");
			System.out.println();
			in = ManejoFicheros.getInputStream(FICHERO_CONF_XADES, Request.LENGUAJE.ASCII);
			System.out.println("Valor del archivo " + FICHERO_CONF_XADES);
			Properties xadesProps = new Properties();
			xadesProps.load(in);
			
			//Propiedades comunes
			ipEditranXades = xadesProps.getProperty("ipEditranXades");
			puertoEditranXades = xadesProps.getProperty("puertoEditranXades");
			// A file without tipoAlmacen is treated as FICHERO mode.
			tipoAlmacen = xadesProps.getProperty("tipoAlmacen", MODO_FICHERO);
			//Modo fichero
			if(tipoAlmacen.equals(MODO_FICHERO)){
				pathTrustStore = xadesProps.getProperty("pathTrustStore");
				try{
					// A missing key (getProperty returns null, so toCharArray throws), bad hex or
					// a failed decryption is swallowed and leaves passTrustStore null without
					// stopping the load.
					passTrustStore = new String(Rijndael.decrypt(Hex.decodeHex(xadesProps.getProperty("passTrustStore").toCharArray())));
				}catch(Exception e){}
				pathKeyStore = xadesProps.getProperty("pathKeyStore");
			}
			//Modo HSM
			if(tipoAlmacen.equals(MODO_HSM)){
				pathLibreria = xadesProps.getProperty("pathLibreria");
				// In HSM mode tokenCA and passTokenCA are held in pathTrustStore and
				// passTrustStore, and tokenDefecto in pathKeyStore; escribirFicheroConf writes
				// them back under the HSM keys.
				pathTrustStore = xadesProps.getProperty("tokenCA");
				try{
					passTrustStore = new String(Rijndael.decrypt(Hex.decodeHex(xadesProps.getProperty("passTokenCA").toCharArray())));
				}catch(Exception e){}
				pathKeyStore = xadesProps.getProperty("tokenDefecto");
			}
			//Modo RACF
			if(tipoAlmacen.equals(MODO_RACF)){
				usuario = xadesProps.getProperty("usuarioDefecto");
				// RACF mode keeps the default ring name in pathKeyStore and the default user in
				// usuario.
				pathKeyStore = xadesProps.getProperty("anilloDefecto");
			}
			//Valores comunes archivo conf.
			pathCertificados = xadesProps.getProperty("pathCertificados");
			ipEditranOcsp = xadesProps.getProperty("ipEditranOcsp");
			puertoEditranOcsp = xadesProps.getProperty("puertoEditranOcsp");
			ipProxy = xadesProps.getProperty("ipProxy");
			puertoProxy = xadesProps.getProperty("puertoProxy");
			userProxy = xadesProps.getProperty("userProxy");
			try{
				passProxy = new String(Rijndael.decrypt(Hex.decodeHex(xadesProps.getProperty("passProxy").toCharArray())));
			}catch(Exception e){}
			try{
				// A missing zOS key or an empty value throws here, leaving zOs at NUL.
				zOs = xadesProps.getProperty("zOS").charAt(0);
			}catch(Exception e){}
			//Seccion para mostrar el archivo (ocultando las contraseñas)
			input = ManejoFicheros.getInputStream(FICHERO_CONF_XADES, Request.LENGUAJE.ASCII);
			reader = new BufferedReader(new InputStreamReader(input));
			String line;
			while((line = reader.readLine()) != null){
				// Only these two prefixes are masked; every other line is printed as is.
				if (line.startsWith("passProxy") || line.startsWith("passTrustStore")) {
					String codificado = "";
					try{
						// For a line such as passProxy= with no value, split drops the trailing
						// empty string, so index 1 throws and codificado stays empty.
						codificado = line.split("=")[1]; 
					}catch(Exception e){}
	                byte[] codificacion = Rijndael.decrypt(Hex.decodeHex(codificado.toCharArray()));
	                StringBuilder respuesta = new StringBuilder();
	                // One asterisk per decrypted byte, so the listing shows how long the password
	                // is but not its content.
	                for(int i=0; i<codificacion.length;i++){
	                	respuesta.append("*");
	                }			
	                System.out.println(line.split("=")[0] +"=" + respuesta.toString());    
	                continue;
				}
				System.out.println(line);
			}
		} catch (Exception e) {
			System.out.println("No se ha podido leer el fichero " + FICHERO_CONF_XADES);
		}finally{
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(in);
		}

		System.out.println();
		char modify = 0x00;
		// System.console() is null when there is no interactive terminal, for example with
		// redirected input, and then nothing can be changed.
		Console console = System.console();
		if (console == null) {
			System.out.println("No hay consola para modificar el fichero " + FICHERO_CONF_XADES);
			return;
		}
		
		do {
			try {
				// An empty answer makes charAt(0) throw. The exception is swallowed and the
				// question is asked again; lower-case s or n is accepted. The end of the input is N.
				String respuesta = console.readLine("Modificar las propiedades del fichero " + FICHERO_CONF_XADES + "? (S/N)");
				modify = respuesta == null ? 'N' : respuesta.toUpperCase().charAt(0);
			} catch (Exception e) {}
		} while (modify != 'N' && modify != 'S');

		if (modify == 'S') {
			String line = null;

			// Required value: a null or empty answer prints the message and asks again.
			do{
				line = console.readLine("IP EDITRAN/XAdES: ");
				if (line != null && !line.isEmpty()) {
					ipEditranXades = line;
				} else {
					System.out.println("Debe indicar un valor para IP EDITRAN/XAdES");
				}
			}while(line == null || line.isEmpty());

			do{
				line = console.readLine("Puerto EDITRAN/XAdES: ");
				if (line != null && !line.isEmpty()) {
					puertoEditranXades = line;
				} else {
					System.out.println("Debe indicar un valor para Puerto EDITRAN/XAdES");
				}
			}while(line == null || line.isEmpty());

			// The answer is upper-cased, so hsm selects HSM; any answer other than HSM or RACF,
			// including an empty one, selects FICHERO.
			line = console.readLine("Tipo Almacen (" + MODO_FICHERO + "[Por defecto]/" + MODO_HSM + "/" + MODO_RACF + "): ").toUpperCase();
			if (line.equals(MODO_HSM) || line.equals(MODO_RACF)) {
				tipoAlmacen = line;
			} else {
				tipoAlmacen = MODO_FICHERO;
			}

			if (tipoAlmacen.equals(MODO_FICHERO)) {
				do{
					line = console.readLine("Path TrustStore: ");
					if (line != null && !line.isEmpty()) {
						pathTrustStore = line;
					} else {
						System.out.println("Debe indicar un valor para Path TrustStore");
					}
				}while(line == null || line.isEmpty());

				// Both entries must match; a mismatch empties line and repeats the loop. If
				// readPassword returns null, new String throws and the catch falls back to a plain
				// readLine, which echoes the input.
				do{
					try{
						char[] password1 = console.readPassword("Password TrustStore: ");
						char[] password2 = console.readPassword("Repetir password TrustStore: ");
						line = new String(password1);
						if (!Arrays.equals(password1, password2)) {
							System.out.println("No coincide la password");
							line = "";
						}
						
					}catch(Exception e){
						line = console.readLine("Password TrustStore: ");
					}
					if (line != null && !line.isEmpty()) {
						passTrustStore = line;
					} else {
						System.out.println("Debe indicar un valor para Pasword TrustStore");
					}
				}while(line == null || line.isEmpty());
				
				// Optional, so an empty answer is stored as is.
				line = console.readLine("Path KeyStore: ");
				pathKeyStore = line;
			}

			if (tipoAlmacen.equals(MODO_HSM)) {
				// The library path and the CA token are required and are asked for until a
				// non-empty answer arrives.
				do{
					line = console.readLine("Ruta a la libreria nativa del HSM: ");
				}while(line == null || line.isEmpty());
				pathLibreria = line;
				do{
					line = console.readLine("Token de las CAs: ");
				}while(line == null || line.isEmpty());
				pathTrustStore = line;
				do{
					char[] password1 = console.readPassword("Password Token CAs: ");
					char[] password2 = console.readPassword("Repita la password: ");
					if (Arrays.equals(password1, password2)) {
						line = new String(password1);
					} else {
						console.printf("Las password no coinciden.\n");
						line = "";
					}
				}while(line == null || line.isEmpty());
				passTrustStore = line;				
				// Optional default token, stored as given, even if empty.
				line = console.readLine("Token por defecto: ");
				pathKeyStore = line;
			}
			
			if(tipoAlmacen.equals(MODO_RACF)){
				// Both RACF values are optional and are stored as given.
				line = console.readLine("Usuario por defecto: ");
				usuario = line;
				line = console.readLine("Anillo por defecto: ");
				pathKeyStore = line;				
			}

			line = console.readLine("Ruta a los certificados de verificacion por bastanteo: ");
			pathCertificados = line;
			line = console.readLine("IP EDITRAN/OCSP: ");
			ipEditranOcsp = line;
			// The OCSP port is required only when an IP was given; otherwise it is set to empty so
			// a port loaded from the file is not kept.
			if(!ipEditranOcsp.isEmpty()){
				do{
					line = console.readLine("Puerto EDITRAN/OCSP: ");
					if(line.isEmpty()){
						System.out.println("Debe indicar un valor para Puerto EDITRAN/OCSP");
					}
				}while(line.isEmpty());
			}else{
				line = "";
			}
			puertoEditranOcsp = line;
			
			line = console.readLine("IP Proxy: ");
			ipProxy = line;
			// Same rule for the proxy: a port is demanded only with an IP, otherwise it is
			// cleared.
			if(!ipProxy.isEmpty()){
				do{
					line = console.readLine("Puerto Proxy: ");
					if(line.isEmpty()){
						System.out.println("Debe indicar un valor para Puerto Proxy");
					}
				}while(line.isEmpty());
			}else{
				line = "";
			}
			puertoProxy = line;
			
			// The port loop guarantees a port whenever an IP is set, so the user is asked for
			// exactly when a proxy IP was given; otherwise it is cleared.
			if(!ipProxy.isEmpty() && !puertoProxy.isEmpty()){
				do{
					line = console.readLine("Usuario Proxy: ");
					if(line.isEmpty()){
						System.out.println("Debe indicar un valor para Usuario Proxy");
					}
				}while(line.isEmpty());
			}else{
				line = "";
			}
			userProxy = line;
			
			// Proxy password only when a user was also given; an empty or mismatched entry repeats
			// the loop.
			if(!ipProxy.isEmpty() && !puertoProxy.isEmpty() && !userProxy.isEmpty()){
				do{
					try{
						char[] password1 = console.readPassword("Password Proxy: ");
						char[] password2 = console.readPassword("Repetir password Proxy: ");
						line = new String(password1);
						if (!Arrays.equals(password1, password2)) {
							System.out.println("No coincide la password");
							line = "";
						}
						if(line == null || line.isEmpty()){
							System.out.println("Debe indicar un valor para Pasword Proxy");
						}
					}catch(Exception e){
						line = console.readLine("Password Proxy: ");
					}					
				}while(line.isEmpty());
			}else{
				line = "";
			}
			passProxy = line;
			
			// Always asked at least once, even if the file held a value; the first character is
			// upper-cased, so "si" gives S, and an empty answer throws and repeats.
			do {
				try {
					zOs = console.readLine("Sistema Operativo z/OS (S/N): ").toUpperCase().charAt(0);
				} catch (Exception e) {}
			} while (zOs != 'N' && zOs != 'S');
						
			escribirFicheroConf(ipEditranXades, puertoEditranXades, tipoAlmacen, pathTrustStore, passTrustStore, pathKeyStore, pathCertificados,
					ipEditranOcsp, puertoEditranOcsp, ipProxy, puertoProxy, userProxy, passProxy, zOs, pathLibreria, usuario);
		} else if (modify == 'N') {
			System.out.println("No modificar");
		}

	}

	/**
	 * Rewrites the whole file in a fixed order with comment lines between the keys. The keys of
	 * every mode are written each time, but only those of the selected mode get values; the others
	 * are left empty, so switching mode clears the settings of the other modes. Passwords are
	 * written as Rijndael-encrypted bytes in upper-case hex. Any error is printed, and the lines
	 * already written stay in the file.
	 */
	private static void escribirFicheroConf(String ipEditranXades, String puertoEditranXades, String tipoAlmacen, String pathTrustStore,
			String passTrustStore, String pathKeyStore, String pathCertificados, String ipEditranOcsp, String puertoEditranOcsp, String ipProxy,
			String puertoProxy, String userProxy, String passProxy, char zOs, String pathLibreria, String usuario){

		OutputStream output = null;
		BufferedWriter writer = null;
		try {
			output = ManejoFicheros.getOutputStream(FICHERO_CONF_XADES, true, Request.LENGUAJE.ASCII);
			writer = new BufferedWriter(new OutputStreamWriter(output));

			writer.write("#Parametros de EDITRAN/XAdES (Obligatorio)");
			writer.newLine();
			writer.write("ipEditranXades=" + ipEditranXades);
			writer.newLine();
			writer.write("puertoEditranXades=" + puertoEditranXades);
			writer.newLine();
			writer.write("#Tipo de almacen del que se extraen los certificados. Puede ser " + MODO_FICHERO + " para el sistema clasico de keystores,");
			writer.newLine();
			writer.write("#" + MODO_HSM + " para tarjetas criptograficas o " + MODO_RACF + " para usar este sistema (solo en z/OS).");
			writer.newLine();
			writer.write("tipoAlmacen=" + tipoAlmacen);
			writer.newLine();
			writer.write("#Ruta a la carpeta con los certificados para la validacion con bastanteo. Si no se define, la ruta definida");
			writer.newLine();
			writer.write("#en el certificado sera tratada como una ruta absoluta (Opcional).");
			writer.newLine();
			writer.write("pathCertificados=" + pathCertificados);
			writer.newLine();
			writer.write("#Conexion con EDITRAN/OCSP Remoto (Opcional, se rellena si se usa EDITRAN/OCSP de forma remota)");
			writer.newLine();
			writer.write("ipEditranOcsp=" + ipEditranOcsp);
			writer.newLine();
			writer.write("puertoEditranOcsp=" + puertoEditranOcsp);
			writer.newLine();
			writer.write("#Uso de proxy para la conexion a Internet. (Opcional, es necesario en el caso de querer usar OCSP o CRL");
			writer.newLine();
			writer.write("#para verificar la revocacion de certificados o para el caso de querer firmar con TimeStamp");
			writer.newLine();
			writer.write("ipProxy=" + ipProxy);
			writer.newLine();
			writer.write("puertoProxy=" + puertoProxy);
			writer.newLine();
			writer.write("userProxy=" + userProxy);
			writer.newLine();
			// An empty proxy password is written as an empty value rather than being encrypted.
			if (passProxy.getBytes().length > 0) {
				writer.write("passProxy=" + Hex.encodeHexString(Rijndael.encrypt(passProxy.getBytes())).toUpperCase());
			} else {
				writer.write("passProxy=");
			}
			writer.newLine();			
			writer.write("#Sistema Operativo donde se instala EDITRAN/XAdES. En el caso de Sistemas Operativos Windows, Unix o AS400, su valor debe ser N(No).");
			writer.newLine();
			writer.write("#En el caso de Sistemas Operativos z/OS, su valor debe ser S(Si)");
			writer.newLine();
			writer.write("zOS=" + zOs);
			writer.newLine();			
			
			writer.write("#Propiedades del modo " + MODO_FICHERO);
			writer.write("#TrustStore de las CAs (Obligatorio)");
			writer.newLine();
			writer.write("pathTrustStore=");
			// pathTrustStore goes under this key only in FICHERO mode; in HSM mode the same
			// variable is written under tokenCA.
			if(tipoAlmacen.equals(MODO_FICHERO)){
				writer.write(pathTrustStore);
			}
			writer.newLine();
			writer.write("passTrustStore=");
			if(tipoAlmacen.equals(MODO_FICHERO)){
				// Encrypted like the proxy password; in HSM mode the same value is written under
				// passTokenCA.
				writer.write(Hex.encodeHexString(Rijndael.encrypt(passTrustStore.getBytes())).toUpperCase());
			}
			writer.newLine();
			writer.write("#KeyStore por defecto (Opcional)");
			writer.newLine();
			writer.write("pathKeyStore=");
			if(tipoAlmacen.equals(MODO_FICHERO)){
				writer.write(pathKeyStore);
			}
			writer.newLine();			
			
			writer.write("#Propiedades del modo " + MODO_HSM);
			writer.newLine();
			writer.write("#Ruta a la libreria nativa del HSM (Obligatorio)");
			writer.newLine();
			writer.write("pathLibreria=");
			if(tipoAlmacen.equals(MODO_HSM)){
				writer.write(pathLibreria);
			}
			writer.newLine();
			//token CA
			writer.write("#Token de las CAs (Obligatorio)");
			writer.newLine();
			writer.write("tokenCA=");
			if(tipoAlmacen.equals(MODO_HSM)){
				writer.write(pathTrustStore);
			}
			writer.newLine();
			writer.write("passTokenCA=");
			if(tipoAlmacen.equals(MODO_HSM)){
				writer.write(Hex.encodeHexString(Rijndael.encrypt(passTrustStore.getBytes())).toUpperCase());
			}
			writer.newLine();
			//token por defecto
			writer.write("#Token de certificados de firma por defecto (Opcional)");
			writer.newLine();
			writer.write("tokenDefecto=");
			if(tipoAlmacen.equals(MODO_HSM)){
				writer.write(pathKeyStore);
			}
			writer.newLine();		
			
			writer.write("#Propiedades del modo " + MODO_RACF);
			writer.newLine();
			writer.write("#Nombre de usuario que accede a los anillos por defecto (Opcional)");
			writer.newLine();
			writer.write("usuarioDefecto=");
			if(tipoAlmacen.equals(MODO_RACF)){
				writer.write(usuario);
			}
			writer.newLine();
			writer.write("#Nombre del anillo con los certificados de firma por defecto (Opcional)");
			writer.newLine();
			writer.write("anilloDefecto=");
			if(tipoAlmacen.equals(MODO_RACF)){
				writer.write(pathKeyStore);
			}
			writer.newLine();
		} catch (Exception e) {
			System.out.println("Error al crear el archivo de propiedades");
			System.out.println(e);
			
		} finally {
			IOUtils.closeQuietly(writer);
			IOUtils.closeQuietly(output);
		}
		
	}
}

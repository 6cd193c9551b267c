/*
 * Interactive console tool that opens a certificate store picked by operating system (the Windows
 * user or root store, a keystore file path, or a z/OS RACF ring), lists its certificates and
 * exports their subject DNs to text files. main chooses the store source, processUserKeystore
 * repeats over keystore paths, executeOption runs menu option 1, 2 or 3 against the loaded
 * KeyStore, and writeDNFile chooses the output directory and writes one " * DN" line per entry.
 * Every method reads from the shared static console, which main checks for null before any prompt.
 * Store loading and certificate parsing go through CertAnalyzer, and single-letter answers through
 * ObtenDN.primeraLetra.
 */
package com.calteto.mmdd.editran.util;

import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EnvioDN {

	final static Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Used by writeDNFile to join the output directory and the file name.
	 */
	static final String SYSTEM_SEPARATOR = System.getProperty("file.separator");
	static final String WINDOWS_USER = "EnviaDNPropiosWindows"; //keystore y directorio de usuario en Windows
	static final String WINDOWS_ROOT = "EnviaDNRootWindows"; //keystore y directorio de certificados raiz en Windows
	/**
	 * Store-name marker that, like the two Windows constants, makes writeDNFile ask for an
	 * existing export directory, since these stores have no file path; the name also prefixes the
	 * output file.
	 */
	static final String RACF = "RACF";
	static String ouputDir;
	/**
	 * System.console() returns null when the JVM has no interactive console, for example when
	 * input or output is redirected; it is read once here and shared by all methods.
	 */
	static Console console;
	
	static { console = System.console(); }
	
	
	/**
	 * Programa para ver los certificados instalados en un keystore y seleccionar aquellos cuyos DNs se quieren
	 * exportar a un fichero.
	 */
	public static void main(String[] args) throws NoSuchProviderException {
		
		// Lowercased so the substring tests below match the name regardless of case.
		String os = System.getProperty("os.name").toLowerCase();
		KeyStore ks=null;

		String keyStorePath=null;
		String keyStoreFileName=null;
		char answer = 0;
		
		// Every prompt goes through the console, so without one the program stops here instead of
		// failing on the first read.
		if (console == null) {
			System.out.println("No hay consola disponible para esta aplicacion.");
		    return;
		}
		
		console.printf("Visualiza certificados y exporta sus DN a fichero.\n");
		console.printf("Sistema operativo: %s \n", os);
		
		try {
			if(os.contains("windows")) {
				// The input is lowercased before ObtenDN.primeraLetra, so the loop only needs to
				// compare against lowercase letters.
				do {
					answer = ObtenDN.primeraLetra(console.readLine("Desea ver los certificados de Windows? (S/N): ").toLowerCase());
				}while(answer!='s'&&answer!='n');
				if(answer=='s') {
					do {
						answer = ObtenDN.primeraLetra(console.readLine("Elija certificados de usuario (U) o certificados raiz (R): ").toLowerCase());
					}while(answer!='u' && answer!='r');
					
					// keyStorePath here holds a description, not a file path; the Windows constant
					// as store name makes writeDNFile prompt for the export directory instead of
					// using that path.
					if (answer=='u') {
						keyStoreFileName=WINDOWS_USER;
						keyStorePath="Certificados propios de Windows.";
						ks=CertAnalyzer.getKeyStoreWindows();
					}else if (answer=='r') {
						keyStoreFileName=WINDOWS_ROOT;
						keyStorePath="Certificados raiz de Windows.";
						ks=CertAnalyzer.getKeyStoreWindowsRoot();
					}else {
						LOGGER.error("El valor introducido no es correcto. Debe introducir U para ver los certificados de usuario o R para ver todos los certificados raiz.");
						return;
					}
					// Windows stores get a single menu action per run: executeOption is called
					// once, with no loop asking for more.
					char option = showAndSelectOptions();
					executeOption(option, ks, keyStoreFileName, keyStorePath);
				}else if (answer == 'n') {
					processUserKeystore(os, ks);
				}else {
					LOGGER.error("El valor introducido no es correcto. Debe introducir S para ver los certificados de Windows o N si desea especificar el keystore.");
					return;
				}
			}else if(os.contains("unix") || os.contains("mac") || os.contains("hp.ux") || os.contains("hp-ux") || os.contains("sun os") || os.contains("sunos") 
					|| os.contains("solaris") || os.contains("os/400") || os.contains("nux")|| os.contains("aix")){
				// Unix-like systems, matched here by substrings such as "nux" and "aix", go
				// straight to the keystore file prompts.
				processUserKeystore(os, ks);
			}else if(os.contains("z/os")) {
				do {
					answer = ObtenDN.primeraLetra(console.readLine("Tipo de almacenamiento de certificados - Keystore (K) o RACF (R): ")
															.trim().toLowerCase());
				}while(answer !='r' && answer != 'k');
				
				if (answer=='r') {
					// The option is read once and reused for every RACF ring opened in the loop
					// below.
					char option = showAndSelectOptions();
					
					do {
						String userName = console.readLine("Introduzca el usuario del RACF: ").trim();
						String ksfname = console.readLine("Introduzca el nombre del RACF: ").trim();
						// keyStorePath stays null on this path; writeDNFile only reads the path
						// when the store name is not RACF or a Windows constant, so it is never
						// dereferenced there.
						keyStoreFileName = RACF;
						char[] storePass = console.readPassword("Introduzca la clave del keystore: ");
						ks=CertAnalyzer.getRacfKeyStore(userName, ksfname, storePass);
						executeOption(option, ks, keyStoreFileName, keyStorePath);
						
						// Pressing Enter gives an empty string, charAt(0) throws and answer keeps
						// its previous value 'r', which is not 't', so another ring is requested;
						// any other letter but 't' also continues.
						try {
							answer = console.readLine("Pulse 'T' para terminar de exportar DNs, pulse 'Enter' para continuar: ")
									.trim().toLowerCase().charAt(0);
						}catch(IndexOutOfBoundsException e) {}
					}while(answer!='t');
					
				}else if(answer=='k') {
					processUserKeystore(os, ks);
				}		
			}else {
				console.printf("\n Sistema operativo no soportado.");
			}
			
		} catch (KeyStoreException e) {
			LOGGER.error("Error leyendo el keystore. Causa: "+e.getMessage());
			return;
		} catch (CertificateException e) {
			LOGGER.error("Hay algun problema con el certificado. Causa: "+e.getMessage());
			return;
		} catch (IOException e) {
			LOGGER.error("Error al leer el fichero de certificados. Causa: "+e.getMessage());
			return;
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error("El algoritmo criptográfico PKCS12 no se encuentra disponible. Traza: "+e.getMessage());
			return;
		} catch (SecurityException e) {
			LOGGER.error("No se ha podido crear el directorio de salida para el fichero de DNs. Causa: "+e.getMessage());
			return;
		}
	}
	
	/**
	 * Lee las opciones de la consola para obtener la contrasena y ruta del keystore
	 * @param os sistema operativo
	 * @param ks keystore para mostrar los certificados segun lo que se indique en las opciones
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws NoSuchProviderException
	 */
	private static void processUserKeystore(String os, KeyStore ks)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException {
		char answer = 0;
		// Asked once before the loop, so every keystore path entered afterwards runs the same
		// option.
		char option = showAndSelectOptions();
		do {
			String keyStorePath = console.readLine("\nRuta al keystore: ").trim();
			String keyStoreFileName;
			// Derives the output file name from the path, keeping the leading separator. For
			// example, "/opt/ks/almacen.p12" gives "/almacen", "./almacen" (a dot only in a folder)
			// gives "/almacen", and a path without a separator or a dot is used whole.
			if(keyStorePath.contains(System.getProperty("file.separator"))&&keyStorePath.contains(".")) {
				keyStoreFileName = ObtenDN.nombreTrasSeparador(keyStorePath);
			}else {
				keyStoreFileName = keyStorePath;
			}
			char[] keyStorePassword = console.readPassword("\nContrasena del keystore: ");
			
			// Any failure to load, including a wrong password, offers a retry instead of ending
			// the program.
			try {
				ks = CertAnalyzer.getKeyStore(keyStorePath, keyStorePassword, os);
			}catch(Exception e) {
				LOGGER.error("Error obteniendo el keystore "+keyStorePath+". Traza: "+e.getMessage());
				console.printf("Error obteniendo el keystore. Causa: "+e.getMessage());

				// The answer is not lowercased here, so only a lowercase 's' retries; continue
				// jumps to the loop test, where 's' is not 't', so a new path is requested.
				answer = ObtenDN.primeraLetra(console.readLine("\nDesea volver a intentarlo (s/n)?"));
				if(answer == 's') {
					continue;
				}else if (answer == 'n'){
					return;
				}else{
					console.printf("La opcion no es valida.");
					return;
				}
			}

			// Reached only after a successful load, so ks holds the store just opened.
			executeOption(option, ks, keyStoreFileName, keyStorePath);
			
			// An empty answer keeps answer at 0 or 's' from earlier, neither of which is 't', so
			// the loop asks for another keystore.
			try {
				answer = console.readLine("Pulse 'T' para terminar de exportar DNs, pulse 'Enter' para continuar: ")
						.trim().toLowerCase().charAt(0);
			}catch(IndexOutOfBoundsException e) {}
		}while(answer!='t');
	}
	
	/**
	 * Muestra el texto con las opciones que se pueden elegir y lee la respuesta que de el usuario
	 * @return el caracter con la opcion elegida
	 */
	private static char showAndSelectOptions() {
		char answer;
		// Repeats until the first character is 1, 2 or 3.
		do {
			answer = ObtenDN.primeraLetra(console.readLine("\nSeleccione una de las siguientes operaciones:\n"
					+ "(1) Listar todos los certificados y seleccionar para exportar sus DNs a un fichero. "
					+ "\n(2) Exportar todos los DNs en un fichero. "
					+ "\n(3) Exportar DN de un certificado a partir de su alias."
					+ "\n Respuesta: "));
		}while(answer!='1'&&answer!='2'&&answer!='3');
		return answer;
	}
	
	/**
	 * Runs one menu action on an already loaded store; errors are logged and the method returns,
	 * leaving the caller's loop to continue.
	 */
	public static void executeOption(char option, KeyStore ks, String keyStoreFileName, String keyStorePath) {
		
		// Collects the DNs passed to writeDNFile; option 3 clears it before each export so a file
		// holds only the requested DN.
		List<String> sDNsToSave = new ArrayList<String>();	
		
		if(option=='1') {
			
			List<CertificateProperties> cfProps;
			try {
				cfProps = CertAnalyzer.getCertificatesProperties(ks);
			}catch(KeyStoreException e) {
				LOGGER.error("Error leyendo el keystore "+keyStoreFileName+". Causa: "+e.getMessage());
				return;
			}
			
			// Certificates are numbered from 1 for display, and the selection below uses the same
			// 1-based numbers.
			for (int i = 0; i<cfProps.size();i++) {
				console.printf("\nCertificado "+(i+1)+"/"+cfProps.size());
				console.printf("\n   * DN Propietario: "+ cfProps.get(i).getSubjectDN());
				console.printf("\n   * DN Emisor: " + cfProps.get(i).getIssuerDN());
				console.printf("\n   * Numero de serie: " + cfProps.get(i).getSerialNumber());
				console.printf("\n   * Valido desde: " + cfProps.get(i).getStartDate());
				console.printf("\n   * Valido hasta: " + cfProps.get(i).getExpDate());
				console.printf("\n   * Errores:");
				for(String error: cfProps.get(i).getError()) console.printf("  "+error);
				console.printf("\n*************** \n\n");
			}
			// Trimmed and split on whitespace, so "2  5" gives ["2","5"]; blank input gives one
			// empty string, handled as no selection.
			String[] certsToSave = console.readLine(
					"\nIntroduzca el numero de los certificados que quiere guardar separados por espacios: ").trim()
					.split("\\s+");
			if (certsToSave.length == 1 && certsToSave[0].equals(""))
				console.printf("\nNo se ha seleccionado ningún certificado.");
			else {
				int i = 0;
				// The first invalid token aborts the whole export: for "1 x" the DN of certificate
				// 1 is added, then the method logs and returns without writing a file.
				for (String index : certsToSave) {
					try {
						i = Integer.parseInt(index);
					} catch (NumberFormatException e) {
						LOGGER.error("No existe un certificado con numero " + index + " en la lista mostrada anteriormente.");
						return;
					}
					// The range check keeps get(i - 1) within the list; a repeated number such as
					// "2 2" adds the same DN twice.
					if (i < 1 || i > cfProps.size()) {
						LOGGER.error("No existe un certificado con numero " + i + " en la lista mostrada anteriormente.");
						return;
					}
					try {
						sDNsToSave.add(cfProps.get(i - 1).getSubjectDN());
					} catch (IndexOutOfBoundsException e) {
						LOGGER.error("No es posible anadir el certicado numero " + i + " porque no existe en la lista.");
					}
				}
				
				
				// The alias comes from the last number entered, so for "3 1" the file is named
				// after certificate 1's alias.
				String alias = cfProps.get(i-1).getAlias();

				String path = EnvioDN.writeDNFile(sDNsToSave, alias, keyStoreFileName, keyStorePath);
				
				if (path != null) {
					console.printf("\nCerticados guardados en %s\n", path);
				} else {
					console.printf("\nNo ha sido posible crear el fichero para guardar los certificados.\n");
				}

			}
		}else if(option=='2') {
			
			
			List<CertificateProperties> cfProps;
			try {
				cfProps = CertAnalyzer.getCertificatesProperties(ks);
			}catch(KeyStoreException e) {
				LOGGER.error("Error al obtener los certificados del keystore "+keyStoreFileName+". Causa: "+e.getMessage());
				return;
			}
			
			// Every subject DN is added in the order CertAnalyzer returns the certificates.
			for(CertificateProperties cp: cfProps){
				sDNsToSave.add(cp.getSubjectDN());
			}
			
			String alias = cfProps.isEmpty() ? "" : cfProps.get(cfProps.size()-1).getAlias();

			// An empty alias makes writeDNFile name the file after the store only, as
			// "<store>.txt".
			String path = EnvioDN.writeDNFile(sDNsToSave, "", keyStoreFileName, keyStorePath);

			if (path != null) {
				console.printf("\nCerticados guardados en %s\n", path);
			} else {
				console.printf("\nNo ha sido posible crear el fichero para guardar los certificados.\n");
			}
			
			
		}else if(option=='3') {
			
			char answer;
			// Repeats alias lookups on the same store until the user answers 'n'.
			do {
				//pedir alias del certificado a exportar
				String targetAlias = console.readLine("\nIntroduzca el alias del certificado: ");
				
				CertificateProperties cfProps;
				try {
					// A null result is treated below as an alias not found in the store.
					cfProps = CertAnalyzer.getCertificateFromAlias(ks, targetAlias);
				}catch(KeyStoreException e) {
					LOGGER.error("Error al leer el certificado con alias "+targetAlias+" del keystore "+keyStoreFileName+". Causa: "+e.getMessage());
					return;
				}
				
				if (cfProps != null) {
					console.printf("\n   * DN Propietario: "+ cfProps.getSubjectDN());
					console.printf("\n   * DN Emisor: " + cfProps.getIssuerDN());
					console.printf("\n   * Numero de serie: " + cfProps.getSerialNumber());
					console.printf("\n   * Valido desde: " + cfProps.getStartDate());
					console.printf("\n   * Valido hasta: " + cfProps.getExpDate());
					// Only the first recorded error is shown for a single certificate.
					if(!cfProps.getError().isEmpty())console.printf("\n   * Errores:"+ cfProps.getError().get(0));
		
					
					do {
						answer = ObtenDN.primeraLetra(console.readLine("\n\nExportar DN del certificado a un fichero?(s/n): ").toLowerCase());
					}while(answer !='s' && answer !='n');
					
					if(answer=='s') {
						// Cada fichero lleva solo el DN del alias pedido
						sDNsToSave.clear();
						sDNsToSave.add(cfProps.getSubjectDN());
					}else {
						return;
					}
					
					// Each exported alias gets its own file "<store>-<alias>.txt", so several
					// exports in this loop do not overwrite each other.
					String path = writeDNFile(sDNsToSave, targetAlias, keyStoreFileName, keyStorePath);
					
					if (path != null)
						console.printf("\nCerticados guardados en %s\n", path);
					else
						console.printf("\nNo ha sido posible crear el fichero para guardar los certificados.\n");
				}else {
					console.printf("No se ha encontrado el certificado con alias "+targetAlias);
				}
				
				// Any answer other than 's' or 'n' is asked again; 'n' ends the loop and returns
				// to the caller.
				do {
					answer = ObtenDN.primeraLetra(console.readLine(
							"\nDesea exportar otro DN de este keystore? (s/n): ").toLowerCase());
				}while(answer!='s'&&answer!='n');
			
				
				
			}while(answer=='s');
			
		}else if(option=='e') {
			System.exit(0);
		}
					
	}
	
	/**
	 * Escribe en un fichero los DNs de la lista que se pasa como argumento. El fichero se crea en el directorio
	 * "enviaDN" junto al keystore, o en el directorio que indique el usuario.
	 * 
	 * @param DNs DNs a escribir en un fichero
	 * @param alias alias del certificado a exportar
	 * @param keyStoreName nombre del keystore
	 * @param keyStorePath ruta del keystore
	 * @return ruta absoluta del fichero generado, o null si se ha producido algun fallo.
	 */
	public static String writeDNFile(List<String> DNs, String alias, String keyStoreName, String keyStorePath)throws SecurityException {
		
		File directory = null;
		// Stores without a file path require a directory typed by the user; the prompt repeats
		// until the path exists.
		if(keyStoreName.equals(EnvioDN.WINDOWS_ROOT)||keyStoreName.equals(EnvioDN.WINDOWS_USER)||keyStoreName.equals(EnvioDN.RACF)) {
			do {
				String exportPath = console.readLine("Introduzca el directorio al que desea exportar los DN (el directorio debe existir): ");
				directory = new File(exportPath);
			}while(!directory.exists());
			
		}else {
			// The directory sits next to the keystore: "certs/almacen.p12" run from "/opt" gives
			// "/opt/certs/enviaDN".
			directory = new File(new File(keyStorePath).getAbsoluteFile().getParent()+System.getProperty("file.separator")+"enviaDN");
			if(!directory.exists()) {
				try {
					// A false return from mkdirs is turned into a SecurityException, so a denied
					// permission and a plain failure reach the same prompt.
					if (!directory.mkdirs()) {
						throw new SecurityException(directory.getPath());
					}
				}catch(SecurityException e) {
					console.printf("\nNo tiene permiso para exportar los DN al directorio del keystore ("+keyStorePath+").\n");
					char answer = 0;
					do {
						answer = ObtenDN.primeraLetra(console.readLine(
								"Desea especificar otro directorio al que exportar los DN? (S/N): ").toLowerCase());
					}while(answer!='s'&&answer!='n');
					
					if(answer == 's') {
						do {
							String exportPath = console.readLine("Introduzca el directorio al que desea exportar los DN (el directorio debe existir): ");
							directory = new File(exportPath);
						}while(!directory.exists());
					}else if(answer == 'n') {
						// Returning null tells executeOption to report that no file could be
						// created.
						return null;
					}
				}
			}
		}
		
		File file;
		// With a non-empty alias the name becomes "<store>-<alias>.txt", for example
		// "RACF-micert.txt".
		if(!alias.isEmpty())
			file = new File(directory.getPath()+SYSTEM_SEPARATOR+keyStoreName+"-"+alias+".txt");
		else
			file = new File(directory.getPath()+SYSTEM_SEPARATOR+keyStoreName+".txt");

		try {
			// FileWriter replaces any existing file with that name; closing the BufferedWriter
			// flushes the buffered lines to it.
			FileWriter fw = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(fw);
			for (String dn : DNs) {
				bw.write(" * " + dn);
				bw.newLine();
			}

			bw.close();
			fw.close();
		} catch (IOException e) {
			// A write failure is logged and reported as null rather than thrown, so the caller
			// prints its failure message.
			LOGGER.error("Error al escribir los DNs en el fichero. Causa: "+e.getMessage());
			return null;
		}

		// The absolute path is what executeOption prints as the location of the saved DNs.
		return file.getAbsolutePath();
	}
	

	
}

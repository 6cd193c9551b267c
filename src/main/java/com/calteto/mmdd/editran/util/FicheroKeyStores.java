package com.calteto.mmdd.editran.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * Console tool and lookup for the encrypted keystores file. Each entry is four lines: keystore
 * path, keystore password, alias and key password. Each line is the Base64 of that field encrypted
 * with CLAVE_FICHERO. The read and write methods must keep this same order.
 */
public class FicheroKeyStores 
{
	private static final String FICHERO_KEYSTORES = "conf" + System.getProperty("file.separator") + "FicheroKeyStores.txt";
	
	// Placeholder: aqui va la clave AES de 16 bytes con la que se cifra el fichero
	private static final SecretKey CLAVE_FICHERO = new SecretKeySpec(new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}, "AES");
	
	/**
	 * Script para la gestion del fichero que guarda la informacion sobre el almacen, el alias y las password necesarias para la firma electronica 
	 */
	public static void main(String[] args) 
	{
		System.out.println("Script para la gestion del fichero que guarda la informacion sobre el almacen, el alias y las password necesarias para la firma electronica");
		
		List<CertFirmante> certsFirmantes = new ArrayList<CertFirmante>();
		try
		{
			// No firmante is attached here because the entries are only listed and edited, never
			// used to sign.
			certsFirmantes = getFicheroKeyStores(null);
			listarClavesGuardadas(certsFirmantes);			
		}catch(Exception e)
		{
			// If the read fails, certsFirmantes stays empty, so later saves in this session write
			// only the entries added here.
			System.out.println("No se ha podido leer el fichero con la informacion sobre la firma " + FICHERO_KEYSTORES);
		}
		
		try
		{
			Console console = System.console();
			if (console == null) {
			    System.out.println("No hay consola para modificar el fichero " + FICHERO_KEYSTORES);
			}
			else
			{
				// An empty line asks again, and the end of the input leaves without changes (N).
				char modify = 0x00;
				do
				{
					try
					{
						System.out.println();
						String opcion = console.readLine("Listar las claves guardadas (L), guardar una clave (G), borrar una clave (B) o no modificar (N): ");
						modify = opcion == null ? 'N' : opcion.isEmpty() ? 0x00 : opcion.toUpperCase().charAt(0);
					}catch(Exception e){}
					
					if (modify == 'L' || modify == 'l')
						listarClavesGuardadas(certsFirmantes);
					else if (modify == 'G' || modify == 'g')
					{
						String pathKeyStore = console.readLine("Path del keyStore a guardar: ");
						char[] passKeyStore = null;
						try
						{
							passKeyStore = console.readPassword("Password del keyStore a guardar: ");
							char[] passKeyStoreAux = console.readPassword("Repetir la password del keyStore: ");
							if (!Arrays.equals(passKeyStore, passKeyStoreAux))
							{
								System.out.println("No coincide la password");
								// Inside the do-while, continue jumps to the condition. modify is
								// still 'G', so the menu is shown again and nothing is saved.
								continue;
							}
						}catch(Exception e)
						{
							// Fallback when readPassword fails: the password is read as plain,
							// echoed text and is not confirmed.
							passKeyStore = console.readLine("Password del keyStore a guardar: ").toCharArray();
						}
						String alias = console.readLine("Alias de la clave a guardar: ");
						char[] passKey = null;
						try
						{
							passKey = console.readPassword("Password de la clave a guardar. En el caso de ser la misma que la del keyStore pulse Intro: ");
							char[] passKeyAux = console.readPassword("Repetir la password de la clave: ");
							if (!Arrays.equals(passKey, passKeyAux))
							{
								System.out.println("No coincide la password");
								continue;
							}
						}catch(Exception e)
						{
							passKey = console.readLine("Password de la clave a guardar. En el caso de ser la misma que la del keyStore pulse Intro: ").toCharArray();
						}
						
						// An empty key password means the key uses the keystore password, so that
						// password is stored in both fields.
						if (passKey == null || passKey.length == 0)
							passKey = passKeyStore;
						
						certsFirmantes.add(new CertFirmante(pathKeyStore, passKeyStore, alias, passKey, null, null, null));
						// The whole list is written on every change, so the file always mirrors
						// the in-memory list.
						escribirFicheroKeyStores(certsFirmantes);
						
						System.out.println("Clave guardada");
						listarClavesGuardadas(certsFirmantes);
					}else if (modify == 'B' || modify == 'b')
					{
						String pathKeyStore = console.readLine("Path del keyStore a borrar: ");
						String alias = console.readLine("Alias de la clave a borrar: ");
						
						boolean borrado = false;
						for (CertFirmante certFirmante : certsFirmantes)
						{
							// Path and alias must match exactly, case included. The break right
							// after remove stops the for-each before the iterator sees the changed
							// list. Only the first match is removed.
							if (certFirmante.getPathKeyStore().equals(pathKeyStore) && certFirmante.getIdCertFirmante().equals(alias) && certsFirmantes.remove(certFirmante))
							{
								escribirFicheroKeyStores(certsFirmantes);
								System.out.println("Clave borrada");
								listarClavesGuardadas(certsFirmantes);
								borrado = true;
								break;
							}
						}
						
						if (!borrado)
							System.out.println("No se ha podido borrar la clave introducida");
					}
						
				}while (modify != 'N'  && modify != 'n');
			}
		}catch(Exception e)
		{
			System.out.println("No se ha podido escribir el fichero con las claves de firma " + FICHERO_KEYSTORES);
		}
	}	
	
	/**
	 * Prints paths and aliases only, never passwords.
	 */
	private static void listarClavesGuardadas(List<CertFirmante> certsFirmantes)
	{
		System.out.println();
		System.out.println("Claves guardadas:");
		for (CertFirmante certFirmante : certsFirmantes)
			System.out.println("KeyStore: " + certFirmante.getPathKeyStore() + "; Alias: " + certFirmante.getIdCertFirmante());
		
	}
	
	/**
	 * Accede al fichero seguro de keyStores y devuelve la lista de los CertFirmante guardados
	 * @param firmante - Objeto con la informacion del firmante de la solicitud
	 * @return Lista de CertFirmante obtenidos desde los datos del fichero
	 * @throws Exception
	 */
	public static List<CertFirmante> getFicheroKeyStores(DatosOpcionalesFirmante firmante) throws Exception
	{
		InputStream input 			= null;
		BufferedReader reader		= null;
				
		try
		{			
			input = ManejoFicheros.getInputStream(FICHERO_KEYSTORES, Request.LENGUAJE.ASCII);
		       
			reader = new BufferedReader(new InputStreamReader(input));
			        
			  // Leemos las lineas del archivo hasta el final
			String textoCifrado = "";
			List<CertFirmante> certsFirmantes = new ArrayList<CertFirmante>();
			// Expects complete groups of four lines. Any decode or decrypt error is thrown to the
			// caller, and entries read so far are lost.
			while ((textoCifrado = reader.readLine()) != null)
			{
				byte[] pathKeyStore = Rijndael.decrypt(Base64.decodeBase64(textoCifrado), CLAVE_FICHERO);
				
				textoCifrado = reader.readLine();
				byte[] passKeyStore = Rijndael.decrypt(Base64.decodeBase64(textoCifrado), CLAVE_FICHERO);
				
				textoCifrado = reader.readLine();
				byte[] alias = Rijndael.decrypt(Base64.decodeBase64(textoCifrado), CLAVE_FICHERO);
				
				textoCifrado = reader.readLine();
				byte[] passKey = Rijndael.decrypt(Base64.decodeBase64(textoCifrado), CLAVE_FICHERO);
				
				// Bytes are turned into text with the default charset, just as the writer uses
				// getBytes(). A file is therefore read back correctly only under the same default
				// charset.
				certsFirmantes.add(new CertFirmante(new String(pathKeyStore), new String(passKeyStore).toCharArray(), new String(alias), new String(passKey).toCharArray(), null, null, firmante));												
			}
			return certsFirmantes;
		}finally
		{
			// Closing the reader also closes input; closeQuietly ignores errors and repeated
			// closes.
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(input);
		}
	}
	
	/**
	 * Escribe el fichero de keystores cifrando las claves de cada uno
	 * @param certsFirmantes Lista de los certificados de firma con las claves correspondientes
	 * @throws Exception
	 */
	public static void escribirFicheroKeyStores(List<CertFirmante> certsFirmantes) throws Exception
	{
		OutputStream output 			= null;
		BufferedWriter writer				= null;
		try
		{				
			output = ManejoFicheros.getOutputStream(FICHERO_KEYSTORES, true, Request.LENGUAJE.ASCII);
						
			writer = new BufferedWriter(new OutputStreamWriter(output));
			
			for (CertFirmante certFirmante : certsFirmantes)
			{						
				writer.write(Base64.encodeBase64String(Rijndael.encrypt(certFirmante.getPathKeyStore().getBytes(), CLAVE_FICHERO)));
				writer.newLine();
				writer.write(Base64.encodeBase64String(Rijndael.encrypt(new String(certFirmante.getPassKeyStore()).getBytes(), CLAVE_FICHERO)));
				writer.newLine();
				writer.write(Base64.encodeBase64String(Rijndael.encrypt(certFirmante.getIdCertFirmante().getBytes(), CLAVE_FICHERO)));
				writer.newLine();
				writer.write(Base64.encodeBase64String(Rijndael.encrypt(new String(certFirmante.getPassKey()).getBytes(), CLAVE_FICHERO)));
				writer.newLine();
			}
			
			writer.flush();
			// Closing inside the try lets errors on the final flush or close reach the caller. The
			// closeQuietly calls in finally then do nothing.
			writer.close();
			output.close();						
		}finally
		{
			IOUtils.closeQuietly(writer);
			IOUtils.closeQuietly(output);
		}
	}
	
	/**
	 * Devuelve el certificado de firma correspondiente al keyStore indicado y que se encuentre en el fichero de KeyStores
	 * @param pathKeyStore - Path del keyStore
	 * @param alias - Alias del certificado
	 * @param firmante - Objeto con la informacion del firmante de la solicitud
	 * @return Certificado firmante leido del fichero
	 */
	public static CertFirmante devolverKeyStore(String pathKeyStore, String alias, DatosOpcionalesFirmante firmante)
	{
		List<CertFirmante> certsFirmantes = new ArrayList<CertFirmante>();
		try
		{
			// Any read or decrypt error is ignored; the method then finds no entry and returns
			// null.
			certsFirmantes = getFicheroKeyStores(firmante);		
		}catch(Exception e){}
		
		for (CertFirmante certFirmante : certsFirmantes)
		{
			// A null pathKeyStore returns the first entry with that alias, whatever its path. An
			// empty path matches only entries with an empty path and the same alias. The alias
			// match ignores case.
			if ((pathKeyStore == null || pathKeyStore.isEmpty() && certFirmante.getPathKeyStore().isEmpty()) && alias.equalsIgnoreCase(certFirmante.getIdCertFirmante()))
				return certFirmante;
			else
			{
				try
				{
					 // Canonical paths let relative and absolute forms of the same file match. The
					 // alias match ignores case. alias must not be null.
					 if (pathKeyStore != null && new File(pathKeyStore).getCanonicalPath().equals(new File(certFirmante.getPathKeyStore()).getCanonicalPath()) && alias.equalsIgnoreCase(certFirmante.getIdCertFirmante()))
					 	return certFirmante;
				}catch(Exception e)
				{
					// If canonicalisation throws, the paths are compared as exact strings instead.
					if (pathKeyStore != null && pathKeyStore.equals(certFirmante.getPathKeyStore()) && alias.equalsIgnoreCase(certFirmante.getIdCertFirmante()))
						return certFirmante;
				}	
			}				
		}
		
		return null;
	}	
}

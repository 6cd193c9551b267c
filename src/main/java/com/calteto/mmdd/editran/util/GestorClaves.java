package com.calteto.mmdd.editran.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Console tool for the stored signing keys. In HSM mode a separate file is used: the path field
 * holds the token name and the keystore password holds the PIN. Entries use the same four-line,
 * Base64, encrypted format as FicheroKeyStores, with the same key.
 */
public class GestorClaves 
{
	private static final String FICHERO_KEYSTORES = "conf" + File.separator + "FicheroKeyStores.txt";
	
	private static final String FICHERO_HSM = "conf" + File.separator + "FicheroHSM.txt";
	
	private static final String CONF_XADES = "conf" + File.separator + "xades.properties";
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	// Placeholder: aqui va la clave AES de 16 bytes con la que se cifra el fichero
	private static final SecretKey CLAVE_FICHERO = new SecretKeySpec(new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}, "AES");
	
	/**
	 * Read once when the class loads; it is null when there is no interactive console. main exits
	 * before any prompt in that case, and the prompt methods rely on that.
	 */
	private static Console console = System.console();
	
	/**
	 * Gestiona las claves guardadas para la firma
	 */
	public static void main(String[] args) 
	{
		Properties properties = new Properties();
		
		InputStream stream = null;
		
		try
		{
			// Cargo de propiedades XAdES
			stream = ManejoFicheros.getInputStream(CONF_XADES, Request.LENGUAJE.ASCII);
			
		    properties.load(stream);	    
		} catch (IOException e)
		{
			LOGGER.error(e);
			System.out.println("Error al intentar abrir el fichero de configuracion: " + e.getMessage() + "\n. Se saldra de la aplicacion");
			System.exit(1);
		}finally
		{
			IOUtils.closeQuietly(stream);
		}
		
		// Cargo el tipo de almacen de claves que vamos a utilizar
		Request.TIPO_ALMACEN almacen = Request.TIPO_ALMACEN.valueOf(properties.getProperty("tipoAlmacen"));
		// tipoAlmacen must be exactly the name of an enum constant. If it is missing, valueOf
		// throws NullPointerException; an unknown name throws IllegalArgumentException.
		if (almacen.equals(Request.TIPO_ALMACEN.RACF))
		{
			System.out.println("Actualmente en modo RACF, no es necesaria ninguna gestion de claves.\nSe saldra de la aplicacion");
			System.exit(0);
		}
		
		System.out.println("Modo actual: " + almacen);
		
		// The file is read before the console check, so saved keys are listed even without a
		// console.
		List<CertFirmante> certsFirmantes = leerFicheroClaves(almacen);
		// Un fichero con contenido del que no se ha leido ninguna clave no se reescribe
		File fichero = new File(ficheroClaves(almacen));
		if (certsFirmantes.isEmpty() && fichero.length() > 0)
		{
			System.out.println("No se ha podido leer el fichero de claves " + fichero + ". Se saldra de la aplicacion");
			System.exit(1);
		}
		
		listarClavesGuardadas(certsFirmantes);
		
		if (console == null)
		{
			System.out.println("No hay consola disponible. Se saldra de la aplicacion");
			System.exit(0);
		}
		
		char opcion;
		do
		{
			opcion = menu();
			
			if (opcion == '1')
				listarClavesGuardadas(certsFirmantes);
			else if (opcion == '2')
				guardarClave(almacen, certsFirmantes);
			else if (opcion == '3')
				borrarClave(almacen, certsFirmantes);
						
		}while (opcion != 'E');
	}
	
	/**
	 * HSM entries go to FICHERO_HSM; every other mode uses FICHERO_KEYSTORES.
	 */
	private static String ficheroClaves(Request.TIPO_ALMACEN almacen)
	{
		return almacen.equals(Request.TIPO_ALMACEN.HSM) ? FICHERO_HSM : FICHERO_KEYSTORES;
	}
	
	/**
	 * Accede al fichero seguro de claves (HSM o keystores dependiendo del tipo almacen pasado) y devuelve la lista de los CertFirmante guardados
	 * @param almacen El tipo de almacen de claves usado
	 * @return Lista de CertFirmante obtenidos desde los datos del fichero
	 */
	public static List<CertFirmante> leerFicheroClaves(Request.TIPO_ALMACEN almacen)
	{		
		InputStream input 			= null;
		BufferedReader reader		= null;
		
		try
		{
			input = ManejoFicheros.getInputStream(ficheroClaves(almacen), Request.LENGUAJE.ASCII);
			   
			reader = new BufferedReader(new InputStreamReader(input));
			        
			  // Leemos las lineas del archivo hasta el final
			String textoCifrado = "";
			List<CertFirmante> certsFirmantes = new ArrayList<CertFirmante>();
			while ((textoCifrado = reader.readLine()) != null)
			{
				byte[] pathKeyStore = Rijndael.decrypt(Base64.decodeBase64(textoCifrado), CLAVE_FICHERO);
				
				textoCifrado = reader.readLine();
				byte[] passKeyStore = Rijndael.decrypt(Base64.decodeBase64(textoCifrado), CLAVE_FICHERO);
				
				textoCifrado = reader.readLine();
				byte[] alias = Rijndael.decrypt(Base64.decodeBase64(textoCifrado), CLAVE_FICHERO);
				
				textoCifrado = reader.readLine();
				byte[] passKey = Rijndael.decrypt(Base64.decodeBase64(textoCifrado), CLAVE_FICHERO);
				
				// Each entry is a new object on every read, so callers may change what they get
				// without affecting other readers.
				certsFirmantes.add(new CertFirmante(new String(pathKeyStore), new String(passKeyStore).toCharArray(), new String(alias), new String(passKey).toCharArray(), null, null, null));												
			}
			return certsFirmantes;
		} catch (IOException e)
		{
			LOGGER.error(e);
			System.out.println("Error al leer el fichero de claves: " +e.getMessage());
		} catch (Exception e)
		{
			LOGGER.error(e);
			System.out.println("Error al desencriptar el contenido del fichero de claves: " +e.getMessage());
		}finally
		{
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(input);
		}
		// Any read or decrypt failure gives an empty list, so callers cannot tell an unreadable
		// file from an empty one.
		return new ArrayList<CertFirmante>();
	}
	
	/**
	 * Escribe el fichero de claves cifrando las claves de cada certificado
	 * @param almacen El tipo de almacen usado
	 * @param certsFirmantes Lista de los certificados de firma con las claves correspondientes
	 */
	public static void escribirFicheroClaves(Request.TIPO_ALMACEN almacen, List<CertFirmante> certsFirmantes)
	{
		OutputStream output		= null;
		BufferedWriter writer	= null;
		
		try
		{				
			output = ManejoFicheros.getOutputStream(ficheroClaves(almacen), true, Request.LENGUAJE.ASCII);
						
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
			// There is no explicit close. The closeQuietly calls in finally close the stream and
			// hide any error there, after the success message has already been printed.
			writer.flush();
			System.out.println("Fichero escrito correctamente");
		} catch (IOException e)
		{
			LOGGER.error(e);
			System.out.println("Error al escribir el fichero de claves: " + e.getMessage());
		} catch (Exception e)
		{
			LOGGER.error(e);
			System.out.println("Error al encriptar el contenido del fichero de claves: " + e.getMessage());
		}finally
		{
			IOUtils.closeQuietly(writer);
			IOUtils.closeQuietly(output);
		}
	}
	
	/**
	 * Devuelve el certificado de firma correspondiente al keyStore indicado y que se encuentre en el fichero correspondiente a las claves guardadas
	 * @param almacen - El tipo de almacen usado
	 * @param pathKeyStore - Path del keyStore
	 * @param idFirmante - Alias del certificado
	 * @param contraFirmante - Contrafirmante que se establece en el certificado encontrado
	 * @param datosOpcionales - Datos opcionales que se establecen en el certificado encontrado
	 * @return Certificado firmante leido del fichero
	 */
	public static CertFirmante devolverFirmanteConClaves(Request.TIPO_ALMACEN almacen, String pathKeyStore, String idFirmante, CertFirmante contraFirmante, DatosOpcionalesFirmante datosOpcionales)
	{
		// Busco el firmante en el fichero de claves y le establezco el contrafirmante y los datos opcionales
		List<CertFirmante> certFirmantes = leerFicheroClaves(almacen);
		for (CertFirmante certFirmante : certFirmantes)
		{
			// The alias match is case-sensitive here. In HSM mode the token name must also match
			// exactly. Only FICHERO mode tries canonical paths when the exact match fails.
			if (certFirmante.getPathKeyStore().equals(pathKeyStore) && certFirmante.getIdCertFirmante().equals(idFirmante))
			{
				certFirmante.setContraFirmante(contraFirmante);
				certFirmante.setDatosOpcionales(datosOpcionales);
				return certFirmante;
			}
			else if(almacen.equals(Request.TIPO_ALMACEN.FICHERO))
			{
				try
				{
					// Canonical paths let relative and absolute forms of the same file match.
					String pathCanonico = (new File(pathKeyStore)).getCanonicalPath();
					String firmantePathCanonico = (new File(certFirmante.getPathKeyStore())).getCanonicalPath();
					if (pathCanonico.equals(firmantePathCanonico) && certFirmante.getIdCertFirmante().equals(idFirmante))
					{
						certFirmante.setContraFirmante(contraFirmante);
						certFirmante.setDatosOpcionales(datosOpcionales);
						return certFirmante;
					}	
				}catch(IOException e)
				{
					// La ruta no se puede resolver como archivo; se ignora este firmante
					LOGGER.debug("No se encuentra la ruta como archivo. Ignorando.");
				}
			}
		}
		
		return null;
	}
	
	private static char menu()
	{
		char opcion;
		
		do
		{		
			console.printf("\n1) Listar las claves\n");
			console.printf("2) Guardar una clave\n");
			console.printf("3) Borrar una clave\n");
			console.printf("Opcion (E para salir): ");
			String linea = console.readLine().trim().toUpperCase();
			// Una linea vacia no es una opcion valida y se vuelve a pedir
			opcion = linea.isEmpty() ? ' ' : linea.charAt(0);
		}while ((opcion != '1') && (opcion != '2') && (opcion != '3') && (opcion != 'E'));
		
		return opcion;		
	}
	
	private static void listarClavesGuardadas(List<CertFirmante> certsFirmantes)
	{
		System.out.println();
		System.out.println("Claves guardadas:");
		for (CertFirmante certFirmante : certsFirmantes)
			System.out.println("KeyStore: " + certFirmante.getPathKeyStore() + "; Alias: " + certFirmante.getIdCertFirmante());
		
	}
	
	private static void guardarClave(Request.TIPO_ALMACEN almacen, List<CertFirmante> certsFirmantes)
	{
	
		// Obtengo el path del keyStore 
		String pathKeyStore;
		// In HSM mode the token name is stored in the keystore path field.
		if (almacen.equals(Request.TIPO_ALMACEN.HSM))
			pathKeyStore = console.readLine("Nombre del token: ");
		else
			pathKeyStore = console.readLine("Ruta del keystore: ");
		
		// Obtengo la password del keyStore (con confirmacion)
		char[] passKeyStore;
		boolean iguales;
		do
		{
			if (almacen.equals(Request.TIPO_ALMACEN.HSM))
				passKeyStore = console.readPassword("Pin del token: ");
			else
				passKeyStore = console.readPassword("Contrasena del keystore: ");
			
			char[] repeticionPass = console.readPassword("Repita la contrasena: ");
			
			iguales = Arrays.equals(passKeyStore, repeticionPass);
			
			if (!iguales)
				console.printf("Las contrasenas no coinciden.\n");
		} while (!iguales);
		
		// Obtengo el Alias
		String alias = console.readLine("Alias del certificado: ");
		
		// Obtengo la password de la clave privada (con confirmacion)
		char[] passAlias;
		do
		{
			passAlias= console.readPassword("Contrasena del certificado (no escriba nada si es igual a la del almacen): ");
			// Leaving it empty reuses the keystore password array and skips the confirmation.
			if (passAlias.length == 0)
			{
				passAlias = passKeyStore;
				iguales = true;
			}
			else
			{	
				char[] repeticionPass = console.readPassword("Repita la contrasena: ");
				
				iguales = Arrays.equals(passAlias, repeticionPass);
				
				if (!iguales)
					console.printf("Las contrasenas no coinciden.\n");
			}
		} while (!iguales);
		
		// There is no duplicate check. Lookups return the first match, so a repeated path and
		// alias added later is never returned.
		certsFirmantes.add(new CertFirmante(pathKeyStore, passKeyStore, alias, passAlias, null, null, null));
		
		escribirFicheroClaves(almacen, certsFirmantes);
	}
	
	private static void borrarClave(Request.TIPO_ALMACEN almacen, List<CertFirmante> certsFirmantes)
	{
		String pathKeyStore;
		if (almacen.equals(Request.TIPO_ALMACEN.HSM))
			pathKeyStore = console.readLine("Nombre del token a borrar: ");
		else
			pathKeyStore = console.readLine("Ruta del keystore a borrar: ");
		
		String alias = console.readLine("Alias del certificado a borrar: ");
		
		boolean borrado = false;
		// The loop stops at the first removal, so the index shift caused by remove never matters.
		for (int i = 0; !borrado && (i < certsFirmantes.size()); i++)
		{
			CertFirmante firmante = certsFirmantes.get(i);
			if (firmante.getPathKeyStore().equals(pathKeyStore) && firmante.getIdCertFirmante().equals(alias) && certsFirmantes.remove(firmante))
				borrado = true;
		}
		
		if (!borrado)
			console.printf("No se ha podido borrar la clave introducida");
		
		// The file is written even when nothing was removed.
		escribirFicheroClaves(almacen, certsFirmantes);
	}
}

package com.calteto.mmdd.editran.sign;

import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.Request;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.security.KeyStoreException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Clase de utilidad para conectar con almacenes de certificados RACF en z/OS usando keyword "JCE".
 * 
 * Esta clase proporciona métodos para acceder a anillos de certificados (keystores) almacenados
 * en RACF, tanto con proveedor JCERACFKS como con JCECCARACFKS.
 */
public class RACFConnector {
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Tipo de almacén JCERACFKS
	 */
	private static final String KEYSTORE_TYPE_RACF = "JCERACFKS";
	
	/**
	 * Tipo de almacén JCECCARACFKS (Crypto Coprocessor)
	 */
	private static final String KEYSTORE_TYPE_RACF_CCA = "JCECCARACFKS";
	
	/**
	 * Usuario RACF con el que se obtiene el TrustStore.
	 */
	private static final String RACF_WILDCARD_AUTH = "*AUTH*";
	
	/**
	 * Comodín para el nombre del anillo.
	 */
	private static final String RACF_WILDCARD_RING = "*";
	
	/**
	 * Obtiene un KeyStore desde un anillo RACF con proveedor JCERACFKS.
	 * 
	 * @param request Objeto Request con información de la petición
	 * @param nombreAnillo Nombre del anillo RACF a acceder
	 * @param usuarioRACF Usuario RACF propietario del anillo
	 * @param password Contraseña del anillo (puede ser null)
	 * @return KeyStore cargado con el contenido del anillo RACF, o null si hay error
	 */
	public static KeyStore getKeyStoreRacf(Request request, String nombreAnillo, String usuarioRACF, char[] password) {
		// Validation runs before the try, so a null request never reaches the catch blocks, which
		// call request setters. When validation fails, the request already carries the error code.
		if (!validarParametros(request, nombreAnillo, usuarioRACF)) {
			return null;
		}
		
		try {
			// Only the ring name and RACF user are logged; the password is never passed to the
			// logger.
			LOGGER.debug("Abriendo conexión con RACF con proveedor JCE. Anillo: {}, Usuario: {}", 
					nombreAnillo, usuarioRACF);
			
			// Crear RACFInputStream usando reflexión
			Object riStream = crearRACFInputStream(usuarioRACF, nombreAnillo, password);
			
			// A null stream covers both a missing IBM class and any constructor failure. Both are
			// already logged inside crearRACFInputStream, so only the request is updated here.
			if (riStream == null) {
				Codes codigo = Codes.ERR_READ_KEYSTORE;
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + " - Error al crear RACFInputStream");
				return null;
			}
			
			KeyStore racfKeyStore = KeyStore.getInstance(KEYSTORE_TYPE_RACF);
			// The same password array goes to the stream constructor and to load.
			racfKeyStore.load(crearInputStream(riStream), password);
			
			LOGGER.info("Conexión exitosa con anillo RACF: {}", nombreAnillo);
			
			// Cerrar el RACFInputStream después de cargar el KeyStore
			cerrarRACFInputStream(riStream);
			
			return racfKeyStore;
			
		} catch (KeyStoreException e) {
			// KeyStoreException is caught before Exception, and Java requires that order. In this
			// block only KeyStore.getInstance throws it, so this path means no registered provider
			// offers JCERACFKS.
			Codes codigo = Codes.ERR_READ_KEYSTORE;
			// Two placeholders and three arguments: Log4j treats the trailing exception as the
			// throwable and prints its stack trace.
			LOGGER.error("{} - KeyStore '{}' no disponible en este sistema", 
					codigo.getMensaje(), KEYSTORE_TYPE_RACF, e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + " - Proveedor " + KEYSTORE_TYPE_RACF + 
					" no disponible: " + e.getMessage());
			return null;
		} catch (Exception e) {
			// Reached for I/O, certificate or algorithm failures during load. The exception
			// message is appended to the request's error text.
			Codes codigo = Codes.ERR_READ_KEYSTORE;
			LOGGER.error("{} - Error al acceder al anillo RACF: {}", 
					codigo.getMensaje(), nombreAnillo, e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + " - " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Obtiene un KeyStore desde un anillo RACF con proveedor JCECCARACFKS.
	 * 
	 * @param request Objeto Request con información de la petición
	 * @param nombreAnillo Nombre del anillo RACF a acceder
	 * @param usuarioRACF Usuario RACF propietario del anillo
	 * @param password Contraseña del anillo (puede ser null)
	 * @return KeyStore cargado con el contenido del anillo RACF, o null si hay error
	 */
	public static KeyStore getKeyStoreRacfCCA(Request request, String nombreAnillo, String usuarioRACF, char[] password) {
		// Same flow as getKeyStoreRacf, but with the CCA provider package and store type. Keep
		// both methods in step when changing either one.
		if (!validarParametros(request, nombreAnillo, usuarioRACF)) {
			return null;
		}
		
		try {
			LOGGER.debug("Abriendo conexión con RACF con proveedor JCECCA. Anillo: {}, Usuario: {}", 
					nombreAnillo, usuarioRACF);
			
			// Crear RACFInputStream CCA usando reflexión
			Object riStream = crearRACFInputStreamCCA(usuarioRACF, nombreAnillo, password);
			
			if (riStream == null) {
				Codes codigo = Codes.ERR_READ_KEYSTORE;
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + " - Error al crear RACFInputStream CCA");
				return null;
			}
			
			// The store type must match the stream's provider: JCECCARACFKS goes with the
			// RACFInputStream from com.ibm.crypto.hdwrCCA.provider.
			KeyStore racfKeyStore = KeyStore.getInstance(KEYSTORE_TYPE_RACF_CCA);
			racfKeyStore.load(crearInputStream(riStream), password);
			
			LOGGER.info("Conexión exitosa con anillo RACF (CCA): {}", nombreAnillo);
			
			// Cerrar el RACFInputStream después de cargar el KeyStore
			cerrarRACFInputStream(riStream);
			
			return racfKeyStore;
			
		} catch (KeyStoreException e) {
			// As above, only getInstance can throw here, so this means JCECCARACFKS is not
			// registered.
			Codes codigo = Codes.ERR_READ_KEYSTORE;
			LOGGER.error("{} - KeyStore '{}' no disponible en este sistema", 
					codigo.getMensaje(), KEYSTORE_TYPE_RACF_CCA, e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + " - Proveedor " + KEYSTORE_TYPE_RACF_CCA + 
					" no disponible: " + e.getMessage());
			return null;
		} catch (Exception e) {
			Codes codigo = Codes.ERR_READ_KEYSTORE;
			LOGGER.error("{} - Error al acceder al anillo RACF (CCA): {}", 
					codigo.getMensaje(), nombreAnillo, e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + " - " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Obtiene el almacén de certificados de confianza (TrustStore) desde RACF.
	 * 
	 * @param request Objeto Request con información de la petición
	 * @return KeyStore cargado con el TrustStore desde RACF, o null si hay error
	 */
	public static KeyStore getTrustStoreRacf(Request request) {
		// The user and ring are fixed constants, so validarParametros is not called. As a result
		// request is not checked, and it must not be null.
		try {
			LOGGER.debug("Obteniendo almacén de certificados de confianza de RACF");
			
			// Crear RACFInputStream para el TrustStore (sin clave)
			Object riStream = crearRACFInputStream(RACF_WILDCARD_AUTH, RACF_WILDCARD_RING , null);
			
			if (riStream == null) {
				Codes codigo = Codes.ERR_READ_KEYSTORE;
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + " - Error al crear RACFInputStream para TrustStore");
				return null;
			}
			
			KeyStore racfTrustStore = KeyStore.getInstance(KEYSTORE_TYPE_RACF);
			racfTrustStore.load(crearInputStream(riStream), null);
			
			LOGGER.info("TrustStore RACF obtenido exitosamente");
			
			// Cerrar el RACFInputStream después de cargar el KeyStore
			cerrarRACFInputStream(riStream);
			
			return racfTrustStore;
			
		} catch (KeyStoreException e) {
			Codes codigo = Codes.ERR_READ_KEYSTORE;
			LOGGER.error("{} - KeyStore '{}' no disponible", 
					codigo.getMensaje(), KEYSTORE_TYPE_RACF, e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + " - Proveedor " + KEYSTORE_TYPE_RACF + 
					" no disponible: " + e.getMessage());
			return null;
		} catch (Exception e) {
			Codes codigo = Codes.ERR_READ_KEYSTORE;
			// One placeholder and two arguments: the message fills the placeholder and the
			// exception is logged as the throwable.
			LOGGER.error("{} - Error al obtener TrustStore de RACF", codigo.getMensaje(), e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + " - " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Valida los parámetros de entrada para las conexiones RACF.
	 * 
	 * @param request Objeto Request
	 * @param nombreAnillo Nombre del anillo
	 * @param usuarioRACF Usuario RACF
	 * @return true si los parámetros son válidos, false en caso contrario
	 */
	private static boolean validarParametros(Request request, String nombreAnillo, String usuarioRACF) {
		// With no request there is nowhere to store the error code, so this case is only logged.
		if (request == null) {
			LOGGER.error("Request es null");
			return false;
		}
		
		// Blank values count as missing: "  " trims to empty and is rejected.
		if (nombreAnillo == null || nombreAnillo.trim().isEmpty()) {
			Codes codigo = Codes.ERR_READ_KEYSTORE;
			LOGGER.error("{} - Nombre del anillo RACF vacío o null", codigo.getMensaje());
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + " - Nombre del anillo RACF es requerido");
			return false;
		}
		
		if (usuarioRACF == null || usuarioRACF.trim().isEmpty()) {
			Codes codigo = Codes.ERR_READ_KEYSTORE;
			LOGGER.error("{} - Usuario RACF vacío o null", codigo.getMensaje());
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + " - Usuario RACF es requerido");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Crea una instancia de RACFInputStream del proveedor JCERACFKS usando reflexión.
	 * 
	 * Este método evita que la aplicación no cargue en sistemas que no tienen el paquete
	 * com.ibm.crypto disponible en el CLASSPATH cuando el método no se va a usar nunca.
	 * 
	 * @param usuario Usuario RACF
	 * @param anillo Nombre del anillo
	 * @param userData Datos del usuario (contraseña)
	 * @return Instancia de RACFInputStream, o null si no está disponible
	 */
	private static Object crearRACFInputStream(String usuario, String anillo, char[] userData) {
		// Loading the class by name keeps com.ibm.crypto out of this class's link-time
		// dependencies, so the class still loads where that package is absent.
		try {
			// Intentar cargar la clase de librerías de IBM de RACF
			Class<?> racfInputStreamClass = 
				Class.forName("com.ibm.crypto.zsecurity.provider.RACFInputStream");
			// The constructor is looked up by the exact signature (String, String, char[]).
			// Arguments are passed in the order user, ring, password.
			Constructor<?> constructor = racfInputStreamClass.getConstructor(String.class, String.class, char[].class);
			return constructor.newInstance(usuario, anillo, userData);
		} catch (ClassNotFoundException e) {
			// A missing class is logged as a warning. Any other reflective failure, such as no
			// matching constructor or a constructor that throws, is logged as an error. Both
			// return null.
			LOGGER.warn("RACFInputStream (com.ibm.crypto.provider) no disponible. " +
					"¿Está ejecutándose en z/OS con librerías IBM RACF?", e);
			return null;
		} catch (Exception e) {
			LOGGER.error("Error al crear RACFInputStream: ", e);
			return null;
		}
	}
	
	/**
	 * Crea una instancia de RACFInputStream del proveedor JCECCARACFKS usando reflexión.
	 * 
	 * @param usuario Usuario RACF
	 * @param anillo Nombre del anillo
	 * @param userData Datos del usuario (contraseña)
	 * @return Instancia de RACFInputStream CCA, o null si no está disponible
	 */
	private static Object crearRACFInputStreamCCA(String usuario, String anillo, char[] userData) {
		try {
			// Intentar cargar la clase de librerías de IBM de RACF con coprocessor cripto
			Class<?> racfInputStreamCCAClass = 
			Class.forName("com.ibm.crypto.hdwrCCA.provider.RACFInputStream");
			// Same signature as the JCERACFKS variant, but loaded from the hdwrCCA provider
			// package.
			Constructor<?> constructor = racfInputStreamCCAClass.getConstructor(String.class, String.class, char[].class);
			return constructor.newInstance(usuario, anillo, userData);
		} catch (ClassNotFoundException e) {
			LOGGER.warn("RACFInputStream CCA (com.ibm.crypto.hdwrCCA.provider) no disponible. " +
					"¿Está ejecutándose en z/OS con librerías IBM JCECCA?", e);
			return null;
		} catch (Exception e) {
			LOGGER.error("Error al crear RACFInputStream CCA: ", e);
			return null;
		}
	}
	
	/**
	 * Convierte el objeto RACFInputStream en un InputStream
	 * que KeyStore.load() puede usar.
	 * 
	 * @param riStream Objeto RACFInputStream
	 * @return InputStream compatible con KeyStore.load(), o null si no es un InputStream
	 */
	private static InputStream crearInputStream(Object riStream) {
		// The reflective result is typed as Object, and only an InputStream can be handed to
		// KeyStore.load.
		if (riStream instanceof InputStream) {
			return (InputStream) riStream;
		}
		LOGGER.error("RACFInputStream no es una instancia de InputStream");
		return null;
	}
	
	/**
	 * Cierra el RACFInputStream después de usarlo.
	 * 
	 * @param riStream Objeto RACFInputStream a cerrar
	 */
	private static void cerrarRACFInputStream(Object riStream) {
		try {
			// Objects that are not Closeable are left alone. A close failure is only logged,
			// because the store has already been loaded and is still returned.
			if (riStream instanceof Closeable) {
				((Closeable) riStream).close();
			}
		} catch (IOException e) {
			LOGGER.warn("Error al cerrar RACFInputStream: ", e);
		}
	}
	
	/**
	 * Verifica si están disponibles las librerías de RACF en el classpath.
	 * 
	 * @return true si las librerías de RACF está disponible, false en caso contrario
	 */
	public static boolean isRACFAvailable() {
		try {
			// Both checks must pass. The class being on the classpath does not prove that the
			// JCERACFKS provider is registered.
			Class.forName("com.ibm.crypto.zsecurity.provider.RACFInputStream");
			// Intentar obtener el KeyStore para confirmar que el proveedor está registrado
			KeyStore.getInstance(KEYSTORE_TYPE_RACF);
			return true;
		} catch (ClassNotFoundException | KeyStoreException e) {
			// This failure is expected on platforms without RACF, so it is logged at debug level
			// only.
			LOGGER.debug("Librerías RACF no disponibles: {}", e.getMessage());
			return false;
		}
	}
	
	/**
	 * Verifica si están disponibles las librerías de RACF con coprocessor criptográfico en el classpath.
	 * 
	 * @return true si las librerías de RACF CCA está disponible, false en caso contrario
	 */
	public static boolean isRACFCCAAvailable() {
		try {
			Class.forName("com.ibm.crypto.hdwrCCA.provider.RACFInputStream");
			// Intentar obtener el KeyStore para confirmar que el proveedor está registrado
			KeyStore.getInstance(KEYSTORE_TYPE_RACF_CCA);
			return true;
		} catch (ClassNotFoundException | KeyStoreException e) {
			LOGGER.debug("Librerías RACF CCA no disponibles: {}", e.getMessage());
			return false;
		}
	}
}

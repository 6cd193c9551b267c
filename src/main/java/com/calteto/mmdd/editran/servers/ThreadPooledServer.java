/*
 * Runs the Editran Signature Services TCP server. main checks that AES keys longer than 128 bits
 * are allowed, reads the bind address and port from conf/xades.properties and starts run() on a
 * new thread. run() opens the listening socket and hands each accepted connection to a
 * WorkerRunnable on a pool of 10 threads. stop() sets isStopped and closes the socket, so the
 * blocked accept() fails and the loop ends. The JVM then exits with status 0.
 */
package com.calteto.mmdd.editran.servers;

import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.RegisterProviders;
import com.calteto.mmdd.editran.util.Request;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadPooledServer implements Runnable {

	private static final String VERSION = "3.1.4";

	private final InetAddress ip;
	private final int puerto;
	private ServerSocket serverSocket = null;
	/**
	 * Volatile because stop() writes it from a worker or main thread while run() reads it on the
	 * server thread.
	 */
	private volatile boolean isStopped = false;
	/**
	 * Caps concurrent request handling at 10 threads; further connections wait in the pool's
	 * queue.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(10);
	private static final String FICHERO_CONF_XADES = "conf" + System.getProperty("file.separator") + "xades.properties";
    private static final Logger LOGGER = LogManager.getLogger();

    public ThreadPooledServer(InetAddress ip, int puerto) {
		this.ip = ip;
		this.puerto = puerto;
	}

	public void run() {
		try {
			openServerSocket();
			while (!isStopped) {
				Socket clientSocket = null;
				try {
					clientSocket = this.serverSocket.accept();
		            LOGGER.debug("Conexion aceptada-->");
				} catch (IOException e) {
					// An accept failure after stop() is the expected way out of the loop. Any
					// other failure ends the server through the outer handler.
					if (isStopped) {
						break;
					}
					throw new RuntimeException("Error al aceptar la conexion del cliente", e);
				}
				this.threadPool.execute(new WorkerRunnable(this, clientSocket));
			}
			// shutdown() does not wait for running workers, and the System.exit below ends them
			// along with the JVM.
			this.threadPool.shutdown();
	        LOGGER.info("Servidor parado");
		} catch (Throwable e) {
	        LOGGER.error("Servidor caido", e);
		} finally {
			IOUtils.closeQuietly(this.serverSocket);
		}
		System.exit(0);
	}

    /**
     * Needs openServerSocket to have set serverSocket first. The second close in finally has no
     * effect because closing an already closed ServerSocket does nothing.
     */
    public synchronized void stop() {
		this.isStopped = true;
		try {
			serverSocket.close();
		} catch (IOException e) {
			throw new RuntimeException("Error al parar el servidor", e);
		} finally {
			IOUtils.closeQuietly(this.serverSocket);
		}
	}

	private void openServerSocket() {
		try {
			// A backlog of 0 makes ServerSocket use its default queue length.
			this.serverSocket = ip == null ? new ServerSocket(this.puerto) : new ServerSocket(this.puerto, 0, ip);
	        LOGGER.info("InetAddress: " + this.serverSocket.getInetAddress());
	        LOGGER.info("Puerto: " + this.serverSocket.getLocalPort());
	        LOGGER.info("LocalSocketAddress: " + this.serverSocket.getLocalSocketAddress());
		} catch (IOException e) {
			IOUtils.closeQuietly(this.serverSocket);
	        LOGGER.error("Error al iniciar el Servidor Editran Signature Services", e);
	        LOGGER.error("Compruebe si la direccion ya esta en uso");
			// Rethrows as an unchecked exception, which run() catches, logs and follows with exit.
			throw new RuntimeException("No se puede abrir el puerto " + this.puerto, e);
		}
	}

	public static void main(String[] arg) {
		// Overrides crypto.policy only when the security property is already defined.
		if (Security.getProperty("crypto.policy") != null) {
			Security.setProperty("crypto.policy", "unlimited");
		}

		if (!comprobarJce()) {
            LOGGER.error("Error: No estan correctamente instalados los ficheros Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy. Compruebe en el manual como instalarlos.");
			return;
		}

		// Salida de traza de variables del sistema y memoria
		Properties properties = System.getProperties();
		String ob = "sun.boot.class.path";
		String value = properties.getProperty(ob);
		if (value != null)
		    LOGGER.debug(ob + ":" + value);
		ob = "java.class.path";
		value = properties.getProperty(ob);
		if (value != null)
		    LOGGER.debug(ob + ":" + value);
		Runtime r = Runtime.getRuntime();
		// Integer division by 1048576 gives whole megabytes; for example, 268435456 bytes logs as
		// 256MB.
		LOGGER.debug("TotalMemory: " + r.totalMemory() / 1048576 + "MB");
		LOGGER.debug("MaxMemory: " + r.maxMemory() / 1048576 + "MB");
		LOGGER.debug("FreeMemory: " + r.freeMemory() / 1048576 + "MB");

		InputStream in = null;
		ThreadPooledServer server = null;
		try {
			RegisterProviders.register();
			if (ManejoFicheros.exists(FICHERO_CONF_XADES, Request.LENGUAJE.ASCII)) {
				Properties xadesProps = new Properties();
				in = ManejoFicheros.getInputStream(FICHERO_CONF_XADES, Request.LENGUAJE.ASCII);
				xadesProps.load(in);
				String ip = xadesProps.getProperty("ipEditranXades");
				String puerto = xadesProps.getProperty("puertoEditranXades");
				if (ip != null && !ip.isEmpty() && puerto != null && !puerto.isEmpty()) {
					// Host names are resolved here, so an unknown host throws and is logged by the
					// handler below.
					InetAddress addr = InetAddress.getByName(ip);
					server = new ThreadPooledServer(addr, Integer.parseInt(puerto));
		            LOGGER.info("Iniciando Servidor Editran Signature Services v" + VERSION);
		            LOGGER.debug("File encoding: " + System.getProperty("file.encoding"));
		            LOGGER.debug("Default charset: " + Charset.defaultCharset());
					new Thread(server).start();
				} 
				else {
		            LOGGER.error("Error: No se han encontrado o estan mal definidos los parametros IP y puerto del servidor Editran Signature Services");
				}
			}
			else {
		        LOGGER.error("Error: No se ha encontrado el fichero de configuracion de Editran Signature Services " + FICHERO_CONF_XADES);
			}
		} catch (Throwable e) {
            LOGGER.error("Parando Servidor Editran Signature Services", e);
			// server is set only after the address and port are valid, so earlier failures are
			// just logged.
			if (server != null) {
				server.stop();
            }
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	private static boolean comprobarJce() {
		try {
			// Under the unlimited policy this returns Integer.MAX_VALUE. A policy that caps AES at
			// 128 bits fails the check.
			return Cipher.getMaxAllowedKeyLength("AES") > 128;
		} catch (NoSuchAlgorithmException e) {
            LOGGER.error("Error al comprobar la instalacion de los ficheros Java Cryptography Extension", e);
		}
		return false;
	}

}

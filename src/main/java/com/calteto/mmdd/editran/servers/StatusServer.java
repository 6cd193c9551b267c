/*
 * Checks whether the Editran/XAdES server is running and reports the result as the process exit
 * code. It reads the host and port from conf/xades.properties, connects, sends the int -2 and
 * waits for the two-char reply "OK". Exit status 0 means that reply arrived. A missing setting, a
 * failed connection, a timeout or any other reply gives 2.
 */
package com.calteto.mmdd.editran.servers;

import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.Request;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatusServer {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String FICHERO_CONF_XADES = "conf" + System.getProperty("file.separator") + "xades.properties";

	public static void main(String[] args) {
		InputStream fichConf = null;
		Socket socket = null;
		DataInputStream entradaSocket = null;
		DataOutputStream salidaSocket = null;
		boolean arrancado = false;
		try {
			LOGGER.info("Comprobando el estado del servidor Editran/XAdES");
			Properties xadesProps = new Properties();
			// Without the file the properties stay empty, so the address check below fails and the
			// run ends with status 2.
			if (ManejoFicheros.exists(FICHERO_CONF_XADES, Request.LENGUAJE.ASCII)) {
				fichConf = ManejoFicheros.getInputStream(FICHERO_CONF_XADES, Request.LENGUAJE.ASCII);
				xadesProps.load(fichConf);
			}
			
			String ip = xadesProps.getProperty("ipEditranXades");
			String puerto = xadesProps.getProperty("puertoEditranXades");
			if (ip != null && !ip.isEmpty() && puerto != null && !puerto.isEmpty()) {
				socket = new Socket(ip, Integer.parseInt(puerto));
				// Limits the wait for the reply to 30 seconds. On expiry readChar throws, the
				// handler logs it and arrancado stays false.
				socket.setSoTimeout(30 * 1000);
				salidaSocket = new DataOutputStream(socket.getOutputStream());
				salidaSocket.writeInt(-2);
				salidaSocket.flush();
	
	            entradaSocket = new DataInputStream(socket.getInputStream());
	            // Each readChar consumes two bytes, so the server must answer with four bytes: 'O'
	            // and then 'K' as 16-bit chars.
	            char o = entradaSocket.readChar();
	            char k = entradaSocket.readChar();
	            if (o == 'O' && k == 'K') {
	            	arrancado = true;
	            }
			} else {
				LOGGER.error("Error: No se han encontrado o estan mal definidos los parametros IP y puerto del servidor Editran/XAdES");
			}
		} catch (Exception e) {
			LOGGER.error(e.toString(), e);
		} finally {
			IOUtils.closeQuietly(fichConf);
			IOUtils.closeQuietly(entradaSocket);
			IOUtils.closeQuietly(salidaSocket);
			IOUtils.closeQuietly(socket);
		}
		System.exit(arrancado ? 0 : 2);
	}

}

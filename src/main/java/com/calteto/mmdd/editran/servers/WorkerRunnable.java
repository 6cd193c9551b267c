/*
 * Serves one client connection on a pool thread: it wraps the socket in data streams and passes
 * both to Peticion.peticion. A StopServerException from that call shuts the whole server down
 * through stop(). Any other error is only logged, and the connection is closed either way.
 */
package com.calteto.mmdd.editran.servers;

import com.calteto.mmdd.editran.main.Peticion;
import com.calteto.mmdd.editran.util.StopServerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WorkerRunnable implements Runnable {

	private static final Logger LOGGER = LogManager.getLogger();

    private final ThreadPooledServer server;
    private final Socket clientSocket;

    public WorkerRunnable(ThreadPooledServer server, Socket clientSocket) {
        this.server = server;
        this.clientSocket = clientSocket;
    }

    public void run() {
    	DataInputStream entradaSocket = null;
    	DataOutputStream salidaSocket = null;
        try {

			// A read that blocks longer than five minutes throws, and the exception is logged
			// below.
			clientSocket.setSoTimeout(300000); // 5 minutos

            entradaSocket = new DataInputStream(clientSocket.getInputStream());
            salidaSocket = new DataOutputStream(clientSocket.getOutputStream());
			Peticion.peticion(entradaSocket, salidaSocket);

        } catch (StopServerException e) {
        	server.stop();
        } catch (Throwable e) {
    		LOGGER.error(e.toString(), e);
		} finally {
			// Closing a socket's stream also closes the socket, so the client socket is released
			// here as well.
			IOUtils.closeQuietly(entradaSocket);
			IOUtils.closeQuietly(salidaSocket);
		}
    }

}

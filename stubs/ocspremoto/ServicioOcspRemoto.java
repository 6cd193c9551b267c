/*
 * Stand-in for the remote OCSP service that VerificaOCSPRemoto talks to (ipEditranOcsp and
 * puertoEditranOcsp): listens on 127.0.0.1, answers the MensajeConexion with its RSA public key,
 * and for each MensajePeticion sends the OCSP request to its URL (through the proxy it names,
 * with the password decrypted by its RSA key) and answers the response. Usage:
 * ServicioOcspRemoto <port>.
 */
package ocspremoto;

import com.calteto.mmdd.editran.ocsp.VerificacionOcsp;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.MensajePeticion;
import com.calteto.mmdd.editran.util.RSA;
import com.calteto.mmdd.editran.util.RespuestaConexion;
import com.calteto.mmdd.editran.util.RespuestaPeticion;
import com.calteto.mmdd.editran.util.SerializableOcspResponse;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

public class ServicioOcspRemoto {

	public static ServerSocket arrancar(int puerto) throws Exception {
		KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
		generador.initialize(2048);
		KeyPair claves = generador.generateKeyPair();
		ServerSocket servidor = new ServerSocket(puerto, 50, InetAddress.getLoopbackAddress());
		Thread hilo = new Thread(() -> {
			while (!servidor.isClosed()) {
				try (Socket socket = servidor.accept()) {
					atender(socket, claves);
				} catch (Exception e) {
					// La conexion se cierra y se atiende la siguiente
				}
			}
		}, "servicio-ocsp-remoto");
		hilo.setDaemon(true);
		hilo.start();
		return servidor;
	}

	private static void atender(Socket socket, KeyPair claves) throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		in.readObject();
		out.writeObject(new RespuestaConexion(Codes.OK, claves.getPublic()));
		out.flush();
		MensajePeticion peticion = (MensajePeticion) in.readObject();
		byte[] pass = null;
		if (peticion.getEncPass() != null) {
			Cipher cipher = Cipher.getInstance(RSA.ALGORITMO);
			cipher.init(Cipher.DECRYPT_MODE, claves.getPrivate());
			pass = cipher.doFinal(peticion.getEncPass());
		}
		SerializableOcspResponse respuesta;
		try {
			respuesta = new SerializableOcspResponse(VerificacionOcsp.conexionOcsp(texto(peticion.getIpProxy()), peticion.getPuertoProxy(),
					texto(peticion.getUserProxy()), pass, peticion.getOcspReq(), texto(peticion.getUrl())));
		} catch (IOException e) {
			respuesta = null;
		}
		out.writeObject(new RespuestaPeticion(respuesta));
		out.flush();
	}

	private static String texto(byte[] datos) {
		return datos == null ? null : new String(datos, StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws Exception {
		ServerSocket servidor = arrancar(Integer.parseInt(args[0]));
		System.out.println("Servicio OCSP remoto en 127.0.0.1:" + servidor.getLocalPort());
		Thread.currentThread().join();
	}
}

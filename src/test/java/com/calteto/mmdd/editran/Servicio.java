/*
 * Starts the signing server as a separate java process in a copied working directory and talks to
 * it over TCP on 127.0.0.1. arrancar picks a free port, writes it into conf/xades.properties
 * before starting, and returns once a connection succeeds. Peticion builds the length-prefixed
 * bytes that enviar writes, and Respuesta parses the length-prefixed reply. configurar can change
 * settings while the service runs, and close kills the process.
 */
package com.calteto.mmdd.editran;

import com.calteto.mmdd.editran.util.Rijndael;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

/**
 * El servicio de firma (servers.ThreadPooledServer) en su propio proceso, en 127.0.0.1, sobre una
 * copia de los ficheros de ejecucion; y un cliente que le habla con el formato de AreaComunicacion.
 */
public class Servicio implements AutoCloseable {

	/**
	 * JVM options for the service; FirmaTest passes the last two to Firma for its RACF store.
	 */
	public static final List<String> OPCIONES = List.of("--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED",
			"-Djava.security.properties=stubs/almacenes-host.security", "-Dalmacenes.host=almacenes");

	public final File dir;
	public final int puerto;
	private final Process proceso;

	private Servicio(File dir, int puerto, Process proceso) {
		this.dir = dir;
		this.puerto = puerto;
		this.proceso = proceso;
	}

	public static Servicio arrancar(Path tmp) throws Exception {
		File dir = Programa.directorio(tmp, "conf", "plantillas", "rsc", "politicas", "stubs");
		int puerto = puertoLibre();
		List<String> comando = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		comando.addAll(OPCIONES);
		comando.add("com.calteto.mmdd.editran.servers.ThreadPooledServer");
		// This is written before the start so that the server listens on the chosen port.
		configurar(dir, Map.of("puertoEditranXades", String.valueOf(puerto)));
		Process proceso = new ProcessBuilder(comando).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "servicio.log")).start();
		Servicio servicio = new Servicio(dir, puerto, proceso);
		// Up to 100 tries 200 ms apart, about 20 seconds, until something accepts a connection on
		// the port.
		for (int i = 0; i < 100; i++) {
			try (Socket prueba = new Socket("127.0.0.1", puerto)) {
				return servicio;
			} catch (IOException e) {
				Thread.sleep(200);
			}
		}
		proceso.destroyForcibly();
		// servicio.log holds the merged output of the service.
		throw new IllegalStateException("El servicio no arranca: " + Files.readString(new File(dir, "servicio.log").toPath()));
	}

	/** Un puerto en el que nada escucha. */
	public static int puertoLibre() throws IOException {
		// The socket is closed on return, so the service can bind that port.
		try (ServerSocket libre = new ServerSocket(0)) {
			return libre.getLocalPort();
		}
	}

	/** Cambia valores de conf/xades.properties; el servicio lo lee en cada peticion. */
	public void configurar(Map<String, String> valores) throws IOException {
		configurar(dir, valores);
	}

	static void configurar(File dir, Map<String, String> valores) throws IOException {
		Path conf = new File(dir, "conf/xades.properties").toPath();
		String texto = Files.readString(conf);
		for (Map.Entry<String, String> valor : valores.entrySet()) {
			// The whole key=... line is replaced, and a key that is not in the file is not added.
			// Backslashes are doubled because replaceAll reads them as escapes in the replacement:
			// C:\a is passed as C:\\a and written as C:\a.
			texto = texto.replaceAll("(?m)^" + valor.getKey() + "=.*$", valor.getKey() + "=" + valor.getValue().replace("\\", "\\\\"));
		}
		Files.writeString(conf, texto);
	}

	public static String cifrar(String password) throws Exception {
		// Hex of what Rijndael.encrypt returns for the password's platform-default bytes, in upper
		// case.
		return Hex.encodeHexString(Rijndael.encrypt(password.getBytes())).toUpperCase();
	}

	public Respuesta enviar(byte[] peticion) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", puerto)) {
			socket.setSoTimeout(120000);
			socket.getOutputStream().write(peticion);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// The reply starts with a 4-byte big-endian length, followed by exactly that many
			// bytes.
			byte[] cuerpo = new byte[in.readInt()];
			in.readFully(cuerpo);
			return new Respuesta(cuerpo);
		}
	}

	public boolean vivo() {
		return proceso.isAlive();
	}

	@Override
	public void close() {
		proceso.destroyForcibly();
	}

	/** Una peticion: cabecera y campos (id, longitud de 2 bytes y valor) en orden de id. */
	public static class Peticion {

		/**
		 * Fields are stored in call order, so callers must add them in id order.
		 */
		private final ByteArrayOutputStream campos = new ByteArrayOutputStream();
		private final int funcion;
		private final int modo;
		private final int valCrl;

		public Peticion(int funcion, int modo, int valCrl) {
			this.funcion = funcion;
			this.modo = modo;
			this.valCrl = valCrl;
		}

		/** Un campo; los bloques de firmante (06, 07, 08...) llevan varios valores tras su id. */
		public Peticion campo(int id, String... valores) throws IOException {
			DataOutputStream out = new DataOutputStream(campos);
			out.writeByte(id);
			for (String valor : valores) {
				byte[] bytes = valor.getBytes(StandardCharsets.UTF_8);
				// Each value is preceded by a 2-byte big-endian length.
				out.writeShort(bytes.length);
				out.write(bytes);
			}
			return this;
		}

		public byte[] bytes() throws IOException {
			ByteArrayOutputStream peticion = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(peticion);
			// The prefix counts the 6 header bytes, the 11 zero bytes and the fields, but not
			// itself. For example, a single campo(1, "ab") gives 5 field bytes, a prefix of 22 and
			// 26 bytes in all.
			out.writeInt(6 + 11 + campos.size());
			out.write(new byte[] { (byte) funcion, (byte) modo, 1, (byte) valCrl, 1, 0 });
			out.write(new byte[11]);
			out.write(campos.toByteArray());
			return peticion.toByteArray();
		}
	}

	/** La respuesta: retVal, retProc, lenguaje, mensaje, indicador y DNs. */
	public static class Respuesta {

		public final int retVal;
		public final int retProc;
		public final String mensaje;
		public final int indicador;
		public final List<String> dns = new ArrayList<>();

		Respuesta(byte[] cuerpo) throws IOException {
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(cuerpo));
			retVal = in.readUnsignedByte();
			retProc = in.readUnsignedByte();
			// The language byte is skipped.
			in.readUnsignedByte();
			// A one-byte length comes before the message, so the message is 0 to 255 bytes long.
			byte[] texto = new byte[in.readUnsignedByte()];
			in.readFully(texto);
			mensaje = new String(texto);
			indicador = in.readUnsignedByte();
			// The nine bytes after the indicator are skipped.
			in.readFully(new byte[9]);
			// Each remaining record is one skipped byte, a 2-byte length and the DN text.
			while (in.available() > 0) {
				in.readUnsignedByte();
				byte[] dn = new byte[in.readUnsignedShort()];
				in.readFully(dn);
				dns.add(new String(dn));
			}
		}

		@Override
		public String toString() {
			return "retVal " + retVal + ", retProc " + retProc + ": " + mensaje;
		}
	}
}

/*
 * Interactive console tool that walks the LDAP server entries in the revocados properties file and
 * lets the operator set the user and password stored for each one. The file is loaded once as
 * Properties to pick the server keys and show their current values. For each server the operator
 * confirms, the file is re-read as raw lines, and the user and pass lines are replaced or inserted
 * next to the server line. The whole file is then written back, so other lines and their order are
 * kept. Passwords are stored as Base64 text of Rijndael output under CLAVE_FICHERO.
 */
package com.calteto.mmdd.editran.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Console;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class Revocados {

	/**
	 * Relative to the working directory and built with the platform separator, for example
	 * conf/revocados.properties on Unix.
	 */
	private static final String FICHERO_REVOCADOS = "conf"
			+ System.getProperty("file.separator") + "revocados.properties";
	/**
	 * The same key is used both to decrypt existing passwords and to encrypt new ones, so both
	 * paths must share it.
	 */
	private static final SecretKey CLAVE_FICHERO = new SecretKeySpec(
			new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0 }, "AES");

	public static void main(final String[] args) {

		System.out
				.println("Script para indicar la autenticacion del Servidor LDAP en el caso de ser necesario");
		System.out
				.println("IMPORTANTE: La direccion de LDAP de la que se quiere poner autenticacion debe");
		System.out
				.println("editarse en el archivo revocados.properties manualmente ANTES de ejecutar este script");

		InputStream in = null;
		BufferedReader br = null;
		OutputStream output = null;
		BufferedWriter writer = null;
		try {
			// Se recupera la propiedad para el valor de las revocaciones
			final Properties revocadosProps = new Properties();
			in = ManejoFicheros.getInputStream(FICHERO_REVOCADOS, Request.LENGUAJE.ASCII);
			// Used only to enumerate keys and read current values. All edits later operate on raw
			// text lines.
			revocadosProps.load(in);
			IOUtils.closeQuietly(in);
			// With no interactive console the tool exits before reading any answers or writing the
			// file.
			Console console = System.console();
			if (console == null) {
				System.out
						.println("No hay consola para modificar el fichero xades.properties.");
				return;
			}
			// Properties.keys() follows hash-table order, not file order, so servers are offered
			// in an unspecified sequence.
			final Enumeration<Object> valores = revocadosProps.keys();
			while (valores.hasMoreElements()) {
				String str = valores.nextElement().toString();
				// Only server keys qualify. For example, "ldap.srv1" is offered, while
				// "ldap.user.srv1" and "ldap.pass.srv1" are its companion entries and are skipped.
				if (str.trim().toLowerCase().startsWith("ldap.")
						&& !str.trim().toLowerCase().startsWith("ldap.user.")
						&& !str.trim().toLowerCase().startsWith("ldap.pass.")) {
					String ldap = revocadosProps.getProperty(str);
					String user = null;
					// If no user entry exists, user stays null and its line is not printed.
					try {
						user = revocadosProps.getProperty("ldap.user."
								+ str.replaceFirst("ldap.", ""));
					} catch (Exception e) {
						// No pasa nada
					}
					byte[] pass = null;
					// If the pass entry is absent or cannot be decoded and decrypted, pass stays
					// null and no masked line is shown.
					try {
						pass = Rijndael.decrypt(
								Base64.decodeBase64(revocadosProps
										.getProperty("ldap.pass."
												+ str.replaceFirst("ldap.", ""))),
								CLAVE_FICHERO);
					} catch (Exception e) {
						// No pasa nada
					}
					try {
						System.out.println("Servidor LDAP: " + ldap);
						if (user != null)
							System.out.println("Usuario LDAP: " + user);
						if (pass != null) {
							// Prints one asterisk per decrypted byte instead of the password
							// itself.
							char[] passCod = new char[pass.length];
							Arrays.fill(passCod, '*');
							System.out.println("Password LDAP: "
									+ new String(passCod));
						}
						// The first character of the answer is upper-cased. An empty answer makes
						// charAt throw, which the handler below treats as skipping this server.
						char modify = console.readLine(
								"Modificar la autenticacion del Servidor LDAP: "
										+ ldap + " ? (S/N)").toUpperCase()
								.charAt(0);
						if (modify != 'S' && modify != 's')
							continue;
						user = console.readLine("Usuario a autenticar: ");
						char[] passLeida = console
								.readPassword("Password a autenticar: ");
						in = ManejoFicheros.getInputStream(FICHERO_REVOCADOS, Request.LENGUAJE.ASCII);
						// Re-read for every confirmed server so that lines written for earlier
						// servers in this run are kept.
						br = new BufferedReader(new InputStreamReader(in));
						ArrayList<String> ficheroRevocados = new ArrayList<String>();
						String linea = null; 
						while ((linea = br.readLine()) != null) {
							ficheroRevocados.add(linea);
						}
						br.close();
						IOUtils.closeQuietly(in);
						boolean userEscrito = false;
						boolean passEscrita = false;
						// For key "ldap.srv1", the first line starting with "ldap.user.srv1=" is
						// replaced in place with the new user.
						for (int it = 0; it < ficheroRevocados.size(); it++) {
							if (ficheroRevocados.get(it).startsWith(
									"ldap.user."
											+ str.replaceFirst("ldap.", "") + "=")) {
								ficheroRevocados.remove(it);
								ficheroRevocados.add(it, "ldap.user."
										+ str.replaceFirst("ldap.", "") + "="
										+ user);
								userEscrito = true;
								break;
							}
						}
						// The new password bytes are encrypted, Base64-encoded, and replace the
						// first "ldap.pass.<suffix>=" line in place.
						for (int it = 0; it < ficheroRevocados.size(); it++) {
							if (ficheroRevocados.get(it).startsWith(
									"ldap.pass."
											+ str.replaceFirst("ldap.", "") + "=")) {
								ficheroRevocados.remove(it);
								ficheroRevocados.add(
										it,
										"ldap.pass."
												+ str.replaceFirst("ldap.", "")
												+ "="
												+ Base64.encodeBase64String(Rijndael
														.encrypt(new String(
																passLeida)
																.getBytes(),
																CLAVE_FICHERO)));
								passEscrita = true;
								break;
							}
						}
						// Missing lines go right after the server's own line. If "ldap.srv1=" is
						// at index 4 and both are missing, the user goes to 5 and the pass to 6.
						// If only the pass is missing, it goes to 5. If no line starts with the
						// key immediately followed by '=', nothing is inserted.
						if (!userEscrito || !passEscrita) {
							for (int it = 0; it < ficheroRevocados.size(); it++) {
								if (ficheroRevocados.get(it).startsWith(str + "=")) {
									if (!userEscrito) {
										it++;
										ficheroRevocados.add(
												it,
												"ldap.user."
														+ str.replaceFirst(
																"ldap.", "")
														+ "=" + user);
									}
									if (!passEscrita) {
										it++;
										ficheroRevocados.add(
												it,
												"ldap.pass."
														+ str.replaceFirst(
																"ldap.", "")
														+ "="
														+ Base64.encodeBase64String(Rijndael
																.encrypt(new String(
																		passLeida)
																		.getBytes(),
																		CLAVE_FICHERO)));
									}
									break;
								}
							}
						}
						// Every line of the edited list is written, each ended with the platform
						// line separator from newLine.
						output = ManejoFicheros.getOutputStream(FICHERO_REVOCADOS, true,
								Request.LENGUAJE.ASCII);
						writer = new BufferedWriter(new OutputStreamWriter(output));
						for (String lineaRevocados : ficheroRevocados) {
							writer.write(lineaRevocados);
							writer.newLine(); 
						}
						// Se vuelca el fichero antes de procesar el siguiente servidor
						writer.close();
					} catch (Exception e) {
						// Any exception while handling this server, such as an empty answer, a
						// failed encryption or a write error, moves silently to the next key.
						continue;
					}
				} else {
					continue;
				}
			}
		} catch (Exception e) {
			// Only failures outside the per-server block reach here, such as being unable to load
			// the properties file at the start.
			System.out
					.println("No se ha podido escribir el fichero con la informacion de autenticacion en LDAP "
							+ FICHERO_REVOCADOS);
		} finally {
			// closeQuietly ignores nulls and close errors, so streams already closed in the loop
			// are harmless here.
			IOUtils.closeQuietly(br);
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(writer);
			IOUtils.closeQuietly(output);
		}
	}
}

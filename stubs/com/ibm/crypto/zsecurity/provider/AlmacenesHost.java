/*
 * Plain stand-in for the host key stores that only exist on their own systems: the Windows stores
 * Windows-MY and Windows-ROOT, and the z/OS RACF key rings JCERACFKS and JCECCARACFKS. Each is a
 * PKCS12 file with password "almacen" (store and keys) in the folder of the system property
 * almacenes.host: Windows-MY.p12 and Windows-ROOT.p12 (empty when absent), and for RACF what
 * RACFInputStream reads. It is registered by stubs/almacenes-host.security, which the README
 * commands pass with -Djava.security.properties.
 */
package com.ibm.crypto.zsecurity.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class AlmacenesHost extends Provider {

	private static final long serialVersionUID = 1L;

	public static final String DIRECTORIO = "almacenes.host";
	static final char[] PASSWORD = "almacen".toCharArray();

	public AlmacenesHost() {
		super("AlmacenesHost", "1.0", "Almacenes de Windows y anillos RACF sobre ficheros PKCS12");
		for (String tipo : new String[] { "Windows-MY", "Windows-ROOT", "JCERACFKS", "JCECCARACFKS" }) {
			putService(new Service(this, "KeyStore", tipo, Almacen.class.getName(), null, null) {
				@Override
				public Object newInstance(Object parametro) {
					return new Almacen(tipo);
				}
			});
		}
	}

	static class Almacen extends KeyStoreSpi {

		private final String tipo;
		private final KeyStore pkcs12;

		Almacen(String tipo) {
			this.tipo = tipo;
			try {
				pkcs12 = KeyStore.getInstance("PKCS12");
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void engineLoad(InputStream in, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
			File windows = new File(System.getProperty(DIRECTORIO, "almacenes"), tipo + ".p12");
			if (in == null && tipo.startsWith("Windows") && windows.isFile()) {
				try (InputStream fichero = new FileInputStream(windows)) {
					pkcs12.load(fichero, PASSWORD);
				}
			} else {
				pkcs12.load(in, PASSWORD);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return llamar(() -> pkcs12.getKey(alias, PASSWORD));
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return llamar(() -> pkcs12.getCertificateChain(alias));
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return llamar(() -> pkcs12.getCertificate(alias));
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return llamar(() -> pkcs12.getCreationDate(alias));
		}

		/**
		 * Every write throws in this stub, unlike the JDK's SunMSCAPI Windows-MY store, which can
		 * add and delete entries.
		 */
		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Almacen de solo lectura");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Almacen de solo lectura");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("Almacen de solo lectura");
		}

		@Override
		public void engineDeleteEntry(String alias) throws KeyStoreException {
			throw new KeyStoreException("Almacen de solo lectura");
		}

		@Override
		public Enumeration<String> engineAliases() {
			return llamar(() -> pkcs12.aliases());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return llamar(() -> pkcs12.containsAlias(alias));
		}

		@Override
		public int engineSize() {
			return llamar(() -> pkcs12.size());
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return llamar(() -> pkcs12.isKeyEntry(alias));
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return llamar(() -> pkcs12.isCertificateEntry(alias));
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return llamar(() -> pkcs12.getCertificateAlias(cert));
		}

		private interface Llamada<T> {
			T llamar() throws Exception;
		}

		private static <T> T llamar(Llamada<T> llamada) {
			try {
				return llamada.llamar();
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

		@Override
		public void engineStore(OutputStream out, char[] password) throws IOException {
			throw new IOException("Almacen de solo lectura");
		}
	}
}

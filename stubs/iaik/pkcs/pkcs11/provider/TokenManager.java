/*
 * Stand-in for iaik.pkcs.pkcs11.provider.TokenManager of the IAIK PKCS#11 provider (not served by
 * any registry): gives the token's key store, which logs in with the user PIN when it is loaded
 * with load(null, null).
 */
package iaik.pkcs.pkcs11.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class TokenManager {

	private final Provider proveedor;
	private final char[] pin;

	TokenManager(Provider proveedor, char[] pin) {
		this.proveedor = proveedor;
		this.pin = pin;
	}

	public KeyStore getKeyStore() {
		try {
			KeyStore token = KeyStore.getInstance("PKCS11", proveedor);
			// Each call builds a new KeyStore over a new SunPKCS11 key store, so it must be
			// loaded, for example with load(null, null), before any entry is read.
			return new KeyStore(new AlmacenToken(token, pin), proveedor, "PKCS11") {
			};
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Hands everything on to the token's SunPKCS11 key store. */
	private static class AlmacenToken extends KeyStoreSpi {

		private final KeyStore token;
		private final char[] pin;

		AlmacenToken(KeyStore token, char[] pin) {
			this.token = token;
			this.pin = pin;
		}

		@Override
		public void engineLoad(InputStream in, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
			// A null password is replaced by the USER_PIN held since the provider was built, so
			// load(null, null) logs in with that PIN; when no PIN was given, null reaches
			// SunPKCS11.
			token.load(in, password == null ? pin : password);
		}

		@Override
		public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
			try {
				return token.getKey(alias, password);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return llamar(() -> token.getCertificateChain(alias));
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return llamar(() -> token.getCertificate(alias));
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return llamar(() -> token.getCreationDate(alias));
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			token.setKeyEntry(alias, key, password, chain);
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			token.setKeyEntry(alias, key, chain);
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			token.setCertificateEntry(alias, cert);
		}

		@Override
		public void engineDeleteEntry(String alias) throws KeyStoreException {
			token.deleteEntry(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return llamar(() -> token.aliases());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return llamar(() -> token.containsAlias(alias));
		}

		@Override
		public int engineSize() {
			return llamar(() -> token.size());
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return llamar(() -> token.isKeyEntry(alias));
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return llamar(() -> token.isCertificateEntry(alias));
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return llamar(() -> token.getCertificateAlias(cert));
		}

		@Override
		public void engineStore(OutputStream out, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
			try {
				token.store(out, password);
			} catch (KeyStoreException e) {
				throw new IOException(e);
			}
		}

		private interface Llamada<T> {
			T llamar() throws KeyStoreException;
		}

		private static <T> T llamar(Llamada<T> llamada) {
			try {
				return llamada.llamar();
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}
}

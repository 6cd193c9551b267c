/*
 * Builds throwaway RSA keys, X.509 certificates and PKCS12 or DER files for tests using
 * BouncyCastle. A CA from ca() is self-signed, and emitir() issues end-entity certificates signed
 * by that CA's key. Each Pki keeps its key pair, its certificate and its issuer, which cadena()
 * uses to build the chain stored in key stores. Validity is given in days relative to the moment
 * of creation, so expired or not-yet-valid certificates can be made.
 */
package com.calteto.mmdd.editran;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Certificados, claves y almacenes de prueba hechos con BouncyCastle. */
public class Pki {

	/**
	 * Milliseconds in one day.
	 */
	private static final long DIA = 86400000L;
	/**
	 * Seeded from the clock and only ever incremented, so certificates made in one process never
	 * share a serial. For example, a seed of 1000 gives the first certificate serial 1001.
	 */
	private static final AtomicLong SERIE = new AtomicLong(System.currentTimeMillis());

	public final KeyPair claves;
	public final X509Certificate certificado;
	public final Pki emisor;

	private Pki(KeyPair claves, X509Certificate certificado, Pki emisor) {
		this.claves = claves;
		this.certificado = certificado;
		this.emisor = emisor;
	}

	public static Pki ca(String dn) throws Exception {
		return ca(dn, 2048);
	}

	/** Una CA con una clave RSA de esa longitud. */
	public static Pki ca(String dn, int bits) throws Exception {
		KeyPair claves = generar(bits);
		// With no CA passed, firmar uses the subject as issuer and signs with the certificate's
		// own key. The validity runs from one day ago to 3650 days ahead.
		return new Pki(claves, firmar(dn, claves, null, -1, 3650, true, null), null);
	}

	/** Un certificado de firma emitido por esta CA, valido de desde a hasta dias a partir de hoy. */
	public Pki emitir(String dn, int desde, int hasta, Extension... extensiones) throws Exception {
		KeyPair nuevas = generar(2048);
		// A negative hasta gives an already expired certificate, and a positive desde gives one
		// that is not yet valid. For example, emitir(dn, 1, 10) starts tomorrow.
		return new Pki(nuevas, firmar(dn, nuevas, this, desde, hasta, false, extensiones), this);
	}

	/** Un certificado de firma emitido por esta CA con una clave RSA de esa longitud. */
	public Pki emitir(String dn, int bits) throws Exception {
		KeyPair nuevas = generar(bits);
		return new Pki(nuevas, firmar(dn, nuevas, this, -1, 3650, false, null), this);
	}

	public Pki emitir(String dn) throws Exception {
		return emitir(dn, -1, 3650);
	}

	private static KeyPair generar(int bits) throws Exception {
		KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
		generador.initialize(bits);
		return generador.generateKeyPair();
	}

	private static X509Certificate firmar(String dn, KeyPair claves, Pki ca, int desde, int hasta, boolean esCa,
			Extension[] extensiones) throws Exception {
		X500Principal sujeto = new X500Principal(dn);
		X500Principal emisor = ca == null ? sujeto : ca.certificado.getSubjectX500Principal();
		long ahora = System.currentTimeMillis();
		// desde * DIA is computed as a long, so large day counts do not overflow. For example,
		// desde -1 gives a notBefore of now minus 86400000 ms.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(emisor, BigInteger.valueOf(SERIE.incrementAndGet()),
				new Date(ahora + desde * DIA), new Date(ahora + hasta * DIA), sujeto, claves.getPublic());
		// Basic constraints are always marked critical. Only CAs get the CA flag.
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(esCa));
		// CAs can sign certificates and CRLs. End-entity certificates get digitalSignature and
		// nonRepudiation only.
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(esCa ? KeyUsage.keyCertSign | KeyUsage.cRLSign
				: KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		// Extra extensions from emitir are added after the two fixed ones.
		if (extensiones != null) {
			for (Extension extension : extensiones) {
				builder.addExtension(extension);
			}
		}
		// The signature is SHA256withRSA, made with the issuer's private key, or with the
		// certificate's own key when it is self-signed.
		return new JcaX509CertificateConverter().getCertificate(builder
				.build(new JcaContentSignerBuilder("SHA256withRSA").build((ca == null ? claves : ca.claves).getPrivate())));
	}

	public Certificate[] cadena() {
		// The chain has at most two entries, the certificate and its direct issuer. The issuer's
		// own issuer is never included.
		return emisor == null ? new Certificate[] { certificado } : new Certificate[] { certificado, emisor.certificado };
	}

	/** Guarda la clave y su cadena en un PKCS12. */
	public File guardarPkcs12(File fichero, String alias, String passAlmacen, String passClave) throws Exception {
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		almacen.load(null, null);
		// The key password is separate from the store password, so tests can give them different
		// values.
		almacen.setKeyEntry(alias, claves.getPrivate(), passClave.toCharArray(), cadena());
		return guardar(almacen, fichero, passAlmacen);
	}

	public static File guardar(KeyStore almacen, File fichero, String pass) throws Exception {
		// An existing file is overwritten.
		try (OutputStream out = new FileOutputStream(fichero)) {
			almacen.store(out, pass.toCharArray());
		}
		return fichero;
	}

	public File guardarCer(File fichero) throws Exception {
		try (OutputStream out = new FileOutputStream(fichero)) {
			// Writes the raw DER encoding, without PEM armour.
			out.write(certificado.getEncoded());
		}
		return fichero;
	}
}

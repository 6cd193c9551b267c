/*
 * Bundles what one signer needs: a private key with its X.509 certificate, a root certificate, a
 * certificate chain, optional signer data and a counter-signer that is itself a KeyPair, so
 * counter-signers can link one after another. The key and the certificates are fixed at
 * construction; only the counter-signer and the optional data can be replaced later through their
 * setters.
 */
package com.calteto.mmdd.editran.util;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class KeyPair {

	// Members
	private final PrivateKey privateKey;
	private final X509Certificate publicCertificate;
	private final X509Certificate rootCertificate;
	private final X509Certificate certificateChain[];
	/**
	 * Not final, so setContraFirmante can attach or replace the counter-signer after construction.
	 */
	private KeyPair contraFirmante;
	private DatosOpcionalesFirmante datosOpcionales;

	// Constructors

	public KeyPair (PrivateKey privateKey, X509Certificate publicCertificate, X509Certificate rootCertificate, X509Certificate certificateChain[], KeyPair contraFirmante,
			DatosOpcionalesFirmante datosOpcionales) {
		this.privateKey = privateKey;
		this.publicCertificate = publicCertificate;
		this.rootCertificate = rootCertificate;
		// The array is stored as passed in, so later changes the caller makes to it show through
		// getCertificateChain.
		this.certificateChain = certificateChain;
		this.contraFirmante = contraFirmante;
		this.datosOpcionales = datosOpcionales;
	}

	// Methods
	public PrivateKey getPrivateKey () {
		return this.privateKey;
	}

	public X509Certificate getPublicCertificate () {
		return this.publicCertificate;
	}

	public X509Certificate getRootCertificate () {
		return this.rootCertificate;
	}

	public X509Certificate[] getCertificateChain () {
		return this.certificateChain;
	}

	public KeyPair getContraFirmante () {
		return this.contraFirmante;
	}

	public void setContraFirmante(KeyPair contraFirmante){
		this.contraFirmante = contraFirmante;
	}

	public DatosOpcionalesFirmante getDatosOpcionales()
	{
		return datosOpcionales;
	}

	public void setDatosOpcionales(DatosOpcionalesFirmante datosOpcionales)
	{
		this.datosOpcionales = datosOpcionales;
	}


}

/*
 * A KeySelector for XML signature validation. It returns the first public key found while walking
 * KeyInfo in document order, and it keeps every X509Certificate it meets. After validation,
 * getCertificateList exposes those certificates, with the first one added being the one whose key
 * was chosen, if a certificate supplied it.
 */
package com.calteto.mmdd.editran.validate;

import java.security.KeyException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Selecciona la clave publica con la que se valida una firma: la del certificado de X509Data o, si
 * no lo hay, la de KeyValue. Guarda los certificados vistos; el primero es el del firmante.
 */
public class KeyValueKeySelector extends KeySelector {

	/**
	 * Filled by select and never cleared, so using one instance for several signatures gathers the
	 * certificates of all of them in order.
	 */
	private final List<X509Certificate> certificados = new ArrayList<X509Certificate>();

	@Override
	public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method,
			XMLCryptoContext context) throws KeySelectorException {
		if (keyInfo == null) {
			throw new KeySelectorException("La firma no tiene KeyInfo");
		}
		PublicKey clave = null;
		// Content is walked in document order. The first key found, whether from a certificate or
		// a KeyValue, wins, and later entries cannot replace it.
		for (XMLStructure contenido : keyInfo.getContent()) {
			if (contenido instanceof X509Data) {
				for (Object dato : ((X509Data) contenido).getContent()) {
					if (dato instanceof X509Certificate) {
						certificados.add((X509Certificate) dato);
						// Certificates after the first one are still recorded but do not change
						// the key.
						if (clave == null) {
							clave = ((X509Certificate) dato).getPublicKey();
						}
					}
				}
			} else if (contenido instanceof KeyValue && clave == null) {
				// Reached only while no key has been found yet. If a KeyValue comes before
				// X509Data, its key is used even though certificates follow.
				try {
					clave = ((KeyValue) contenido).getPublicKey();
				} catch (KeyException e) {
					throw new KeySelectorException(e);
				}
			}
		}
		// Covers a KeyInfo with neither a certificate nor a usable KeyValue, for example one
		// holding only a KeyName.
		if (clave == null) {
			throw new KeySelectorException("No se ha encontrado la clave publica en KeyInfo");
		}
		return new SimpleKeySelectorResult(clave);
	}

	/**
	 * Returns the live list itself, so changes made by the caller show up in later calls.
	 */
	public List<X509Certificate> getCertificateList() {
		return certificados;
	}
}

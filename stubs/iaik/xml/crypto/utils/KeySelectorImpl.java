/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.utils.KeySelectorImpl (not served by any registry): the
 * public key of the first X509Data certificate of the KeyInfo, or of its KeyValue.
 */
package iaik.xml.crypto.utils;

import java.security.Key;
import java.security.KeyException;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

public class KeySelectorImpl extends KeySelector {

	/**
	 * The purpose, method and context arguments are ignored. The first certificate key or KeyValue
	 * found is returned, whatever the signature algorithm.
	 */
	@Override
	public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
			throws KeySelectorException {
		if (keyInfo != null) {
			for (XMLStructure contenido : keyInfo.getContent()) {
				try {
					if (contenido instanceof X509Data) {
						for (Object dato : ((X509Data) contenido).getContent()) {
							if (dato instanceof X509Certificate) {
								return resultado(((X509Certificate) dato).getPublicKey());
							}
						}
					} else if (contenido instanceof KeyValue) {
						return resultado(((KeyValue) contenido).getPublicKey());
					}
				} catch (KeyException e) {
					throw new KeySelectorException(e);
				}
			}
		}
		throw new KeySelectorException("No hay clave en KeyInfo");
	}

	private static KeySelectorResult resultado(Key clave) {
		return () -> clave;
	}
}

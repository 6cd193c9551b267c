/*
 * Holds one public key and returns it unchanged as the key of a KeySelectorResult during XML
 * signature validation.
 */
package com.calteto.mmdd.editran.validate;

import java.security.Key;
import java.security.PublicKey;

import javax.xml.crypto.KeySelectorResult;

class SimpleKeySelectorResult implements KeySelectorResult {

	private PublicKey publicKey;

	SimpleKeySelectorResult(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public Key getKey() {
		return publicKey;
	}
}

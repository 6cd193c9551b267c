/*
 * Holds one certificate string read from key cer; toString pretty-prints the object as JSON.
 */
package com.calteto.mmdd.editran.validate.rules;

import com.esotericsoftware.jsonbeans.Json;

public class Certificado {

	private String cer;

	public String getCer() {
		return cer;
	}

	@Override
	public String toString() {

		Json json = new Json();
		return json.prettyPrint(this);
	}
}

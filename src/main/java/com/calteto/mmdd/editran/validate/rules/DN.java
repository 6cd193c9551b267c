/*
 * Holds one dn string read from key dn; toString pretty-prints the object as JSON.
 */
package com.calteto.mmdd.editran.validate.rules;

import com.esotericsoftware.jsonbeans.Json;

public class DN {

	private String dn;

	public String getDn() {
		return dn;
	}

	@Override
	public String toString() {

		Json json = new Json();
		return json.prettyPrint(this);
	}
}

package com.calteto.mmdd.editran.util;

import java.util.HashMap;

public class MapaOID {
	
	// Inicializa el mapa de OID
	
	private HashMap<String, String> hmap = new HashMap<String, String>();
		
	public MapaOID() {
		
		hmap.put("2.5.4.3","CN");
		hmap.put("2.5.4.4","SURNAME");
		hmap.put("2.5.4.5","SERIALNUMBER");
		hmap.put("2.5.4.6","C");
		hmap.put("2.5.4.7","L");
		hmap.put("2.5.4.8","ST");
		hmap.put("2.5.4.9","STREET");
		hmap.put("2.5.4.10","O");
		hmap.put("2.5.4.11","OU");
		hmap.put("2.5.4.12","T");
		hmap.put("2.5.4.13","Description");
		hmap.put("2.5.4.42","GIVENNAME");
		hmap.put("2.5.4.43","INITIALS");
		hmap.put("2.5.4.44","GENERATION");
		hmap.put("2.5.4.46","DNQUALIFIER");
		hmap.put("1.3.6.1.4.1.42.2.11.2.1","IP");
		hmap.put("0.9.2342.19200300.100.1.25","DC");
		hmap.put("0.9.2342.19200300.100.1.1","UID");
		hmap.put("1.2.840.113549.1.9.1","EMAILADDRESS");

	}
	
	public HashMap<String, String> gethmap() {
		return hmap;
	}

	/**
	 * Takes a raw HashMap, so the compiler does not check that keys and values are Strings.
	 */
	public void sethmap(HashMap hmap) {
		this.hmap = hmap;
	}

}

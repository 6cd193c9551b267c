/*
 * Extends Bouncy Castle's X509Name so that more attribute spellings are recognised when a
 * distinguished name is parsed from a string. The static block adds these aliases to the inherited
 * DefaultLookUp table.
 */
package com.calteto.mmdd.editran.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.X509Name;

public class MyX509Name extends X509Name {

	/**
	 * Runs once when the class is loaded. Because DefaultLookUp belongs to X509Name, the aliases
	 * also apply to plain X509Name parsing from then on.
	 */
	static
	{
		DefaultLookUp.put("s", ST);
		DefaultLookUp.put("state", ST);
		DefaultLookUp.put("email", E);
		DefaultLookUp.put("deviceserialnumber", SN);
		DefaultLookUp.put("commonname", CN);
		DefaultLookUp.put("country", C);
		DefaultLookUp.put("sn", SURNAME);
		DefaultLookUp.put("g", GIVENNAME);
		DefaultLookUp.put("i", INITIALS);
		DefaultLookUp.put("locality", L);
		DefaultLookUp.put("organization", O);
		DefaultLookUp.put("org", O);
		DefaultLookUp.put("organizationunit", OU);
		DefaultLookUp.put("orgunit", OU);
		DefaultLookUp.put("organizationalunit", OU);
		DefaultLookUp.put("streetaddress", STREET);
		DefaultLookUp.put("title", T);
		DefaultLookUp.put("domaincomponent", DC);
		DefaultLookUp.put("dnqualifier", DN_QUALIFIER);
		// Description has no named constant here, so its OID is built from the dotted string.
		DefaultLookUp.put("description", new ASN1ObjectIdentifier("2.5.4.13"));

	}
			
	public MyX509Name(ASN1Sequence seq) {
		super(seq);
	}

	public MyX509Name(String x509Name) {
		super(x509Name);
	}

	
}

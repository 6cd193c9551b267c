/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.ChoiceOfTime (not served by any registry): UTCTime or
 * GeneralizedTime as BouncyCastle's Time.
 */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;

import java.util.Date;

import org.bouncycastle.asn1.x509.Time;

public class ChoiceOfTime {

	private final Time tiempo;

	/** Now. */
	public ChoiceOfTime() {
		tiempo = new Time(new Date());
	}

	public ChoiceOfTime(ASN1Object objeto) {
		tiempo = Time.getInstance(objeto.toBC());
	}

	public ASN1Object toASN1Object() {
		return new ASN1Object(tiempo);
	}

	public Date getDate() {
		return tiempo.getDate();
	}
}

/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.AlgorithmID (not served by any registry): an
 * AlgorithmIdentifier of BouncyCastle.
 */
package iaik.asn1.structures;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID {

	/**
	 * sha256 is this stub's only constant; IAIK's AlgorithmID defines many algorithms.
	 */
	public static final AlgorithmID sha256 = new AlgorithmID(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE));

	private final AlgorithmIdentifier identificador;

	public AlgorithmID(AlgorithmIdentifier identificador) {
		this.identificador = identificador;
	}

	public AlgorithmIdentifier toBC() {
		return identificador;
	}

	@Override
	public String toString() {
		return identificador.getAlgorithm().getId();
	}
}

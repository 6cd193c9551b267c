/*
 * Stand-in for IAIK-JCE iaik.x509.ocsp.OCSPResponse (not served by any registry): a DER OCSP
 * response, parsed by BouncyCastle.
 */
package iaik.x509.ocsp;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.cert.ocsp.OCSPResp;

public class OCSPResponse {

	private final OCSPResp respuesta;

	public OCSPResponse(InputStream in) throws IOException {
		respuesta = new OCSPResp(in);
	}

	public int getResponseStatus() {
		return respuesta.getStatus();
	}

	public byte[] getEncoded() throws IOException {
		return respuesta.getEncoded();
	}
}

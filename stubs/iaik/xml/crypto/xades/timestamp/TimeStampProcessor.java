/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.timestamp.TimeStampProcessor (not served by any
 * registry): gives the RFC 3161 time-stamp token (DER) over the data. XAdESSignature.sign uses the
 * one put in the sign context under this interface's name.
 */
package iaik.xml.crypto.xades.timestamp;

import java.io.IOException;

public interface TimeStampProcessor {

	byte[] timeStamp(byte[] datos) throws IOException;
}

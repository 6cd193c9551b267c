/*
 * Stand-in for IAIK-JCE iaik.pkcs.pkcs7.ContentInfoStream (not served by any registry): the PKCS#7
 * ContentInfo around a SignedData, read from or written to a stream (DER, or BER as BouncyCastle
 * writes it).
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSParsingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;

public class ContentInfoStream {

	private ContentInfo info;
	private SignedData firmado;

	/** The SignedData is encoded when it is written. */
	public ContentInfoStream(SignedData firmado) {
		this.firmado = firmado;
	}

	public ContentInfoStream(InputStream in) throws IOException, PKCSParsingException {
		try {
			info = ContentInfo.getInstance(ASN1Primitive.fromByteArray(IOUtils.toByteArray(in)));
		} catch (IOException | RuntimeException e) {
			throw new PKCSParsingException("ContentInfo incorrecto: " + e.getMessage(), e);
		}
		if (info == null) {
			throw new PKCSParsingException("ContentInfo vacio", null);
		}
	}

	public ObjectID getContentType() {
		return new ObjectID(info.getContentType(), ObjectID.pkcs7_signedData.getOid().equals(info.getContentType())
				? ObjectID.pkcs7_signedData.getName() : info.getContentType().getId());
	}

	/** The SignedData inside. */
	public Object getContent() throws PKCSParsingException {
		return new SignedDataStream(info.getContent());
	}

	/** The DER encoding of the content, for SignedDataStream.decode. */
	public InputStream getContentInputStream() throws IOException {
		return new ByteArrayInputStream(info.getContent().toASN1Primitive().getEncoded(ASN1Encoding.DER));
	}

	public void writeTo(OutputStream out) throws IOException {
		if (info == null) {
			try {
				info = firmado.toBC();
			} catch (CertificateEncodingException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		out.write(info.getEncoded(ASN1Encoding.DER));
	}
}

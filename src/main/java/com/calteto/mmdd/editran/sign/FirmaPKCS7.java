/*
 * Builds a PKCS#7 SignedData file from the input file named in a Request, either embedding the
 * content (attached) or leaving it out (detached), and signs it with each supplied key pair
 * through the IAIK provider. sign picks the mode from the request and catches every Throwable,
 * calling itself once more after an OutOfMemoryError in attached mode; createSignedData does the
 * work. When the request names an auxiliary file, that file's earlier signatures are parsed,
 * checked against the input content and verified, then kept ahead of the new signers in the
 * output. Outcomes go back through the shared Request: validation and per-key signing failures set
 * retVal with retProc left OK, while read, write, parse and unexpected failures set retProc.
 * isFicheroFirmado separately tests whether the input file parses as PKCS#7 content.
 */
package com.calteto.mmdd.editran.sign;

import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.ManagerKeystore;
import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.Request;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedData;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.provider.IAIK;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FirmaPKCS7 {

	/**
	 * Holds both the inputs (file names, signing mode, and the value passed to ManejoFicheros with
	 * each path) and the outcome fields that every method writes.
	 */
	protected final Request request;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Registers the IAIK provider on every construction, so it is in place before any code asks
	 * for algorithms or parses ASN.1.
	 */
	public FirmaPKCS7(Request request) throws Exception {
		this.request = request;
		// Anyadir el PROVIDER IAIK
		IAIK.addAsProvider();
	}

	/**
	 * Attached maps to SignedData.IMPLICIT (content embedded) and detached to SignedData.EXPLICIT
	 * (content left out). Any other mode is rejected with ERR_SIGNTYPE in retProc, and nothing is
	 * written. Nothing is thrown out of this method.
	 */
	public void sign(List<KeyPair> keyPairs) {
		try {

			// Se realiza la firma resultante
			switch (request.getModoFirma()) {
			case PKCS7_ATTACHED:
				createSignedData(keyPairs, SignedData.IMPLICIT);
				break;
			case PKCS7_DETACHED:
				createSignedData(keyPairs, SignedData.EXPLICIT);
				break;
			default:
				request.setRetProc(Codes.ERR_SIGNTYPE.getCodigo());
				String error = ". Para PKCS7 se permiten los modos de firma attached y detached";
				request.setErrorMsg(Codes.ERR_SIGNTYPE.getMensaje() + error);
				LOGGER.error(Codes.ERR_SIGNTYPE.getMensaje() + error);
				break;
			}
		} catch (Throwable e) {
			// createSignedData loads the whole input into memory, so a large file can exhaust the
			// heap. Only that error gets special handling; anything else becomes ERR_UNEXPECTED.
			if (e instanceof OutOfMemoryError) {
				LOGGER.error(Codes.ERR_MEMORY.getMensaje(), e);
				// Se reintenta la misma firma en modo detached
				if (request.getModoFirma() == Request.MODO_FIRMA.PKCS7_ATTACHED) {
					// The mode is replaced with the byte value 7 and sign runs again. If the retry
					// leaves retVal at OK, retProc and the message are overwritten with
					// WARN_FIRMA, so the success is reported as a warning.
					request.setModoFirma((byte) 7);
					LOGGER.warn("Error de memoria. Se intenta realizar la misma firma de forma detached");
					sign(keyPairs);
					if (request.getRetVal() == Codes.OK.getCodigo()) {
						request.setRetProc(Codes.WARN_FIRMA.getCodigo());
						request.setErrorMsg(Codes.WARN_FIRMA.getMensaje());
					}
				} else {
					// A memory error in any mode other than attached is final.
					request.setRetProc(Codes.ERR_MEMORY.getCodigo());
					request.setErrorMsg(Codes.ERR_MEMORY.getMensaje() + ". " + e.getMessage());
				}
			} else {

				LOGGER.error(Codes.ERR_UNEXPECTED.getMensaje(), e);

				request.setRetProc(Codes.ERR_UNEXPECTED.getCodigo());
				request.setErrorMsg(Codes.ERR_UNEXPECTED.getMensaje() + ". " + e.getMessage());
			}
		}
	}

	/**
	 * Metodo que firma un fichero en formato PKCS#7 con el componente java de
	 * IAIK
	 */

	public void createSignedData(List<KeyPair> keyPairs, int mode) {

		LOGGER.debug("FirmaPKCS7.createSignedData--->");

		// All streams are declared here so the finally block can close whichever ones were opened,
		// whatever return path is taken.
		InputStream inputStreamIn = null;
		InputStream inputStreamInBis = null;
		InputStream inputStreamAux = null;
		InputStream inputStreamDocInSignature = null;
		InputStream dataInputStream = null;
		SignedData signedData = null;

		ContentInfoStream cis = null;
		OutputStream output = null;
		ByteArrayOutputStream osDocInSignature = null;

		byte[] dataToSign = null;
		SignerInfo[] signer_infos_finales = null;
		ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();

		// Starts as the number of new signers and grows by the number of earlier signers when an
		// auxiliary file is read. currentSigner is the next free slot in signer_infos_finales, so
		// new signer infos land after the reused ones.
		int numberOfSignerInfos = keyPairs.size();
		int currentSigner = 0;

		try {

			try {
				// The full input is kept in dataToSign. It feeds the SignedData, the detached
				// re-verification stream and the messageDigest attribute.
				inputStreamIn = ManejoFicheros.getInputStream(request.getNameFileIn(), request.getLengMachOrg());
				dataToSign = IOUtils.toByteArray(inputStreamIn);
				signedData = new SignedData(dataToSign, mode);
				inputStreamIn.close();
				// Sized for the new signers only; it is replaced with a larger array when earlier
				// signatures are found.
				signer_infos_finales = new SignerInfo[numberOfSignerInfos];
			} catch (FileNotFoundException fnfe) {
				Codes codigo = Codes.ERR_READ_FILE_IN;
				LOGGER.error(codigo.getMensaje(), fnfe);
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". " + fnfe.getMessage());
				return;
			} catch (IOException ioe) {
				Codes codigo = Codes.ERR_READ_FILE_IN;
				LOGGER.error(codigo.getMensaje(), ioe);
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". " + ioe.getMessage());
				return;
			}

            /*
			 * si exite el fichero auxiliar, quiere decir que se va a anadir firma
			 * por tanto validaremos primero las firmas previas y luego firmaremos
			 */

			if (request.getNameFileAux() != null) {

				LOGGER.debug("Validando las firmas previas...");

				try {

					// The auxiliary file is parsed as a streamed ContentInfo and its content is
					// cast to SignedDataStream. A file holding another content type fails the
					// cast, which none of the catches here handle, so sign reports it as
					// ERR_UNEXPECTED.
					inputStreamAux = ManejoFicheros.getInputStream(request.getNameFileAux(), request.getLengMachOrg());
					ContentInfoStream cisAux = new ContentInfoStream(inputStreamAux);
					LOGGER.debug("El contenido firmado es del tipo " + cisAux.getContentType().getName());

					SignedDataStream signed_data_stream = (SignedDataStream) cisAux.getContent();

					// The input file is opened a second time as a stream so it can be compared
					// with the embedded content.
					inputStreamInBis = ManejoFicheros.getInputStream(request.getNameFileIn(), request.getLengMachOrg());
					inputStreamDocInSignature = signed_data_stream.getInputStream();

					if (mode == SignedData.IMPLICIT) {

						// An attached request can only extend signatures that embed their content.
						// A null content stream means the earlier signatures were detached, and
						// this is reported through retVal.
						if (inputStreamDocInSignature == null) {

							Codes codigo = Codes.ERR_SIGNATURE_VALIDATION_INF;

							LOGGER.error("Modo de firma de la peticion (attached) incompatible con el utilizado en las firmas previas (detached).");
							LOGGER.error(codigo.getMensaje());

							request.setRetVal(codigo.getCodigo());
							request.setRetProc(Codes.OK.getCodigo());
							request.setErrorMsg(codigo.getMensaje());

							return;
						} else {

							// contentEquals reads both streams and compares every byte, so a file
							// that differs only in length also fails. A read error during the
							// comparison is reported exactly like a mismatch.
							try {

								// Comprobar que el contenido recibido NO ha
								// sido alterado respecto al firmado
								if (!IOUtils.contentEquals(inputStreamDocInSignature, inputStreamInBis)) {

									Codes codigo = Codes.ERR_SIGNATURE_VALIDATION;

									LOGGER.error("El contenido del fichero de entrada no coincide con el contenido firmado incluido en el fichero auxiliar " + "(fichero con las firmas previas).");
									LOGGER.error(codigo.getMensaje());

									request.setRetVal(codigo.getCodigo());
									request.setRetProc(Codes.OK.getCodigo());
									request.setErrorMsg(codigo.getMensaje());

									return;

								}

								inputStreamInBis.close();

							} catch (IOException ioe) {

								Codes codigo = Codes.ERR_SIGNATURE_VALIDATION;

								LOGGER.error("El contenido del fichero de entrada no coincide con el contenido firmado incluido en el fichero auxiliar " + "(fichero con las firmas previas).");
								LOGGER.error(codigo.getMensaje());

								request.setRetVal(codigo.getCodigo());
								request.setRetProc(Codes.OK.getCodigo());
								request.setErrorMsg(codigo.getMensaje());

								return;

							}
						}
					} else if (mode == SignedData.EXPLICIT) {

						// The mirror case: a detached request cannot extend signatures that carry
						// embedded content.
						if (inputStreamDocInSignature != null) {

							Codes codigo = Codes.ERR_SIGNATURE_VALIDATION_INF;
							LOGGER.error(codigo.getMensaje());
							LOGGER.error("Modo de firma de la peticion (detached) incompatible con el utilizado en las firmas previas (attached).");

							request.setRetVal(codigo.getCodigo());
							request.setRetProc(Codes.OK.getCodigo());
							request.setErrorMsg(codigo.getMensaje());

							return;

						} else {
							// procedemos como si fuese detached adjuntando el
							// FicheroIn para poder
							// validar
							AlgorithmID[] algIDs = signed_data_stream.getDigestAlgorithms();
							LOGGER.debug(algIDs[0]);
							// Detached signatures carry no content, so a new SignedDataStream is
							// built over dataToSign using the digest algorithms listed in the
							// auxiliary file. The earlier signer infos are decoded into it further
							// down, so verify compares them against digests of this input.
							signed_data_stream = new SignedDataStream(new ByteArrayInputStream(dataToSign), algIDs);
							
							inputStreamDocInSignature = signed_data_stream.getInputStream();
						}
					}

					// Reading the content stream to its end lets the stream object digest the
					// content before its signer infos are read and verified below. The copy itself
					// is not used afterwards.
					osDocInSignature = new ByteArrayOutputStream();
					Util.copyStream(inputStreamDocInSignature, osDocInSignature, null);
					
					osDocInSignature.close();
					inputStreamDocInSignature.close();

					// en modo detached se vuelve a leer el fichero auxiliar
					// para decodificar las firmas previas
					if (mode == SignedData.EXPLICIT) {
						// The first pass consumed the auxiliary stream. Decoding the reopened file
						// into the stream built over dataToSign attaches the earlier signer infos
						// and certificates to the input's digests.
						inputStreamAux.close();
						inputStreamAux = ManejoFicheros.getInputStream(request.getNameFileAux(), request.getLengMachOrg());
						cisAux = new ContentInfoStream(inputStreamAux);
						signed_data_stream.decode(cisAux.getContentInputStream());
					}

					inputStreamAux.close();

					SignerInfo[] signer_infos_leidos = signed_data_stream.getSignerInfos();
					// Example: two earlier signers and one key pair give currentSigner 2 and
					// numberOfSignerInfos 3. The earlier infos fill slots 0 and 1, and the new one
					// goes into slot 2.
					currentSigner = signer_infos_leidos.length;
					numberOfSignerInfos += signer_infos_leidos.length;

					// Equality with keyPairs.size() means the auxiliary file held zero signer
					// infos. This is refused rather than treated as a fresh signature.
					if (numberOfSignerInfos == keyPairs.size()) {

						Codes codigo = Codes.ERR_SIGNATURE_VALIDATION_INF;

						LOGGER.error(codigo.getMensaje() + ". El fichero auxiliar no contiene firmas previas.");

						request.setRetVal(codigo.getCodigo());
						request.setRetProc(Codes.OK.getCodigo());
						request.setErrorMsg(codigo.getMensaje() + ". El fichero auxiliar no contiene firmas previas.");
						return;
					}

					// se reserva sitio para las firmas previas y las nuevas
					signer_infos_finales = new SignerInfo[numberOfSignerInfos];

					// Se anaden a la firma los mismos certificados que la
					// previa

					int nCertificatesEstaban = signed_data_stream.getCertificates().length;

					// Earlier certificates go first in the list; each new signer's certificate and
					// chain are appended after them in the signing loop.
					for (int nCert = 0; nCert < nCertificatesEstaban; nCert++) {
						certificates.add(signed_data_stream.getCertificates()[nCert]);
					}

					for (int nSI = 0; nSI < signer_infos_leidos.length; nSI++) {

						X509Certificate signer_cert = null;

						// verify returns the signer's certificate and throws SignatureException
						// when the signature or the content digest does not match. One bad
						// signature stops the whole request.
						try {

							// Esta validacion fallara si el contenido se
							// altero antes
							// de la firma
							// realizada por alguno de los firmantes

							signer_cert = signed_data_stream.verify(nSI);

						} catch (SignatureException ex) {

							Codes codigo = Codes.ERR_SIGNATURE_VALIDATION;

							String strError = codigo.getMensaje() + ". Error validando una firma. Causa: " + ex;

							// The certificate is matched by serial number alone, and only to name
							// its subject in the message. The first match wins; if none matches,
							// the generic text stays.
							BigInteger sn = signer_infos_leidos[nSI].getIssuerAndSerialNumber().getSerialNumber();

							for (X509Certificate cert : signed_data_stream.getCertificates()) {

								if (cert.getSerialNumber().equals(sn)) {
									strError = codigo.getMensaje() + ". Error validando la firma de " + cert.getSubjectDN().getName() + ". Causa: " + ex;
									break;
								}
							}

							LOGGER.error(strError);

							request.setRetVal(codigo.getCodigo());
							request.setRetProc(Codes.OK.getCodigo());
							request.setErrorMsg(strError);

							return;
						}

						// si llegamos aqui, se reutiliza la firma previa

						signer_infos_finales[nSI] = signer_infos_leidos[nSI];
						LOGGER.debug("Se ha validado la firma de: " + signer_cert.getSubjectDN());
						// The certificate is checked at the moment of signing only when the
						// earlier signer recorded a signingTime; without that attribute the check
						// is skipped.
						Attribute signingTime = signer_infos_leidos[nSI].getAuthenticatedAttribute(ObjectID.signingTime);

						try {
							if (signingTime != null) {
								// Only the first value of the signingTime attribute is read.
								ChoiceOfTime cot = new ChoiceOfTime(signingTime.getValue()[0]);
								signer_cert.checkValidity(cot.getDate());
								LOGGER.debug("El certificado era valido en el momento que se realizo la firma (" + cot.getDate() + ").");
							}

						} catch (CertificateExpiredException cee) {

							Codes codigo = Codes.ERR_CERTIFICATE_EXPIRED;

							LOGGER.error(codigo.getMensaje());
							LOGGER.error(cee.getMessage());
							LOGGER.error("El certificado estaba caducado cuando se realizo la firma.");

							request.setRetVal(codigo.getCodigo());
							request.setRetProc(Codes.OK.getCodigo());
							request.setErrorMsg(codigo.getMensaje());

							return;
						} catch (CertificateNotYetValidException cnyve) {

							// Not-yet-valid maps to the same ERR_CERTIFICATE_EXPIRED code as
							// expiry; only the log text differs.
							Codes codigo = Codes.ERR_CERTIFICATE_EXPIRED;

							LOGGER.error(codigo.getMensaje() + cnyve.getMessage());
							LOGGER.error("El certificado aun no era valido en el momento de la firma.");

							request.setRetVal(codigo.getCodigo());
							request.setRetProc(Codes.OK.getCodigo());
							request.setErrorMsg(codigo.getMensaje());

							return;
						}

						// Comprobamos la validez actual del certificado
						try {
							// Unlike the signing-time check, present-day validity only logs a
							// warning and never fails the request.
							signer_cert.checkValidity();
							LOGGER.debug("El certificado es valido actualmente.");
						} catch (CertificateExpiredException cee) {
							LOGGER.warn("El certificado actualmente esta caducado.");
						} catch (CertificateNotYetValidException cnyve) {
							LOGGER.warn("El certificado no es valido actualmente.");
						}

						// si hemos llegado aqui, todo correcto.

					}

					LOGGER.info("Las " + signer_infos_leidos.length + " firmas previas (y los certificados con los que se realizaron) se han validado correctamente.");
				} catch (FileNotFoundException fnfe) {

					// Errors reading or parsing the auxiliary file go to retProc, unlike the
					// validation results above, which use retVal.
					Codes codigo = Codes.ERR_READ_FILE_AUX;
					LOGGER.error(codigo.getMensaje(), fnfe);

					request.setRetProc(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + ". " + fnfe.getMessage());

					return;

				} catch (IOException ioe) {

					Codes codigo = Codes.ERR_READ_FILE_AUX;
					LOGGER.error(codigo.getMensaje(), ioe);
					request.setRetProc(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + ". " + ioe.getMessage());
					return;

				} catch (PKCSParsingException pkcspe) {

					Codes codigo = Codes.ERR_SIGNATURE_VALIDATION;
					LOGGER.error(codigo.getMensaje(), pkcspe);

					request.setRetProc(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + ". " + pkcspe.getMessage());

					return;
				}
			}

			LOGGER.debug("Firmando...");

			MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
			Attribute[] attributes = { new Attribute(ObjectID.contentType, new ASN1Object[] { ObjectID.pkcs7_data }),
					new Attribute(ObjectID.messageDigest, new ASN1Object[] { new OCTET_STRING(messageDigest.digest(dataToSign)) }), new Attribute(ObjectID.signingTime, new ASN1Object[] { new ChoiceOfTime().toASN1Object() }) };
			// Built once before the loop, so every new signer signs the same attribute set, with
			// one shared signingTime and the digest of dataToSign. The RSA signature below covers
			// this DER encoding as a SET OF, as PKCS#7 requires for authenticated attributes.
			byte[] toBeSigned = DerCoder.encode(ASN.createSetOf(attributes, true));

			boolean contrafirma = false;

			for (KeyPair keyPair : keyPairs) {
				LOGGER.debug("Firma de: {}", keyPair.getPublicCertificate().getSubjectX500Principal().getName());

				// A counter-signer on any key pair only sets a flag. The key still signs as an
				// ordinary parallel signer, and at the end a warning text replaces the OK message.
				if (keyPair.getContraFirmante() != null) {
					contrafirma = true;
				}

				try {

					// Nueva firma PKCS7
					IssuerAndSerialNumber issuer = new IssuerAndSerialNumber(keyPair.getPublicCertificate());
					SignerInfo signerInfo = new SignerInfo(issuer, AlgorithmID.sha256, keyPair.getPrivateKey());
					signerInfo.setAuthenticatedAttributes(attributes);

					// Calculo de la firma de los atributos y posterior incrustacion
					// This algorithm matches AlgorithmID.sha256 and requires an RSA private key.
					// Any other key fails and is reported as ERR_FIRMA.
					Signature signature = Signature.getInstance("SHA256withRSA");
					signature.initSign(keyPair.getPrivateKey());
					signature.update(toBeSigned);
					signerInfo.setEncryptedDigest(signature.sign());

					// se anade el signerInfo generado
					signer_infos_finales[currentSigner] = signerInfo;

					// Se anade el certificado del firmante a la firma
					certificates.add(new X509Certificate(keyPair.getPublicCertificate().getEncoded()));

					// Se rescatan todos los CA (intermedios y raiz) que se
					// puedan necesitar
					// para construir el path y guardarlos junto al certificado
					ManagerKeystore managerKeystore = new ManagerKeystore();
					// A null chain adds nothing. The signer's certificate is converted to the IAIK
					// certificate type both for the list and for the chain lookup.
					List<Certificate> chainCerts = managerKeystore.getCAChain(request, new X509Certificate(keyPair.getPublicCertificate().getEncoded()));

					if (chainCerts != null) {
						for (Certificate cert: chainCerts) {
							certificates.add(new X509Certificate(cert.getEncoded()));
						}
					}

					// se incrementa el indice de posicion para el signer info
					currentSigner++;

				} catch (Exception e) {
					// A failure on any key pair aborts the whole request with ERR_FIRMA in retVal.
					// Signer infos already built are dropped, and no output is written.
					Codes codigo = Codes.ERR_FIRMA;
					LOGGER.error(codigo.getMensaje(), e);
					request.setRetVal(codigo.getCodigo());
					request.setRetProc(Codes.OK.getCodigo());
					request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
					return;
				}
			}

			// The certificate order is the earlier certificates, then for each new signer its own
			// certificate followed by its chain. With an empty keyPairs list and no auxiliary
			// file, the signer info array is empty but the file is still written.
			signedData.setCertificates(certificates.toArray(new X509Certificate[0]));
			signedData.setSignerInfos(signer_infos_finales);
			// The digest is recomputed from dataToSign with the same MessageDigest instance, which
			// the earlier digest call left reset.
			signedData.setMessageDigest(AlgorithmID.sha256, messageDigest.digest(dataToSign));

			try {
				// In explicit mode the content stream is read to its end before the ContentInfo is
				// written.
				dataInputStream = signedData.getInputStream();
				if (mode == SignedData.EXPLICIT && dataInputStream != null) {
					byte[] buf = new byte[1024];
					while (dataInputStream.read(buf) > 0)
						;
				}
			} catch (Exception e) {
			}

			// volcamos la firma PKCS#7 completa a disco
			if (cis == null) {
				cis = new ContentInfoStream(signedData);
			}

			try {
				// Output is opened only after every signer has succeeded, so any earlier return
				// leaves no new output file from this call.
				output = ManejoFicheros.getOutputStream(request.getNameFileOut(), true, request.getLengMachOrg());
				cis.writeTo(output);

			} catch (Exception e) {

				Codes codigo = Codes.ERR_WRITE_FILEOUT;
				LOGGER.error(codigo.getMensaje(), e);
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());

				return;
			}

			// Si no ha habido error en la firma se actualiza el estado
			if (request.getRetProc() == Codes.OK.getCodigo() && request.getRetVal() != Codes.WARN_FIRMA.getCodigo()) {
				request.setRetVal(Codes.OK.getCodigo());
				if (contrafirma) {
					LOGGER.warn("La contrafirma no esta implementada en PKCS7. Se ha ignorado");
					request.setErrorMsg("Warning: Se ha intentado contrafirmar en PKCS7, pero esta funcionalidad no esta implementada. Se ha ignorado");
				} else {
					request.setErrorMsg(Codes.OK.getMensaje());
				}
			}

			LOGGER.info("Firma PKCS#7 realizada correctamente.");

		} catch (NoSuchAlgorithmException nsae) {
			Codes codigo = Codes.ERR_FIRMA;
			LOGGER.error(codigo.getMensaje(), nsae);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". " + nsae.getMessage());
			return;
		} catch (CodingException ce) {
			Codes codigo = Codes.ERR_FIRMA;
			LOGGER.error(codigo.getMensaje(), ce);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". " + ce.getMessage());
			return;
		} finally {
			// closeQuietly ignores null and swallows IOException, so every stream is closed here
			// whichever path returned.
			IOUtils.closeQuietly(inputStreamIn);
			IOUtils.closeQuietly(inputStreamInBis);
			IOUtils.closeQuietly(inputStreamAux);
			IOUtils.closeQuietly(inputStreamDocInSignature);
			IOUtils.closeQuietly(dataInputStream);
			IOUtils.closeQuietly(osDocInSignature);
			IOUtils.closeQuietly(output);
			LOGGER.debug("<---FirmaPKCS7.createSignedData");
		}
	}

	/**
	 * Returns true only if the input file opens and parses as a PKCS#7 ContentInfo with readable
	 * content; any exception, including a missing file, yields false. No signature is verified.
	 */
	public boolean isFicheroFirmado() {
		InputStream input = null;
		try {
			input = ManejoFicheros.getInputStream(request.getNameFileIn(), request.getLengMachOrg());
			new ContentInfoStream(input).getContent();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

}

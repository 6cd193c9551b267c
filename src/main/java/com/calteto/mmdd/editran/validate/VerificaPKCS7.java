/*
 * Validates a PKCS#7 signed file by reading its content, or the content from an auxiliary file
 * when the signature is detached, and then checking each signer in turn. For each signer it
 * verifies the signature and checks the certificate's validity period and trusted root CA. The
 * first failure stops the loop. The extracted content is written to the output file, signer DNs
 * optionally go to a DN file, and the aux and output files are compared when both are named.
 * Results travel back through the request's retProc, retVal and error message and through the
 * three lists the caller passes in.
 */
package com.calteto.mmdd.editran.validate;

import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.ManagerKeystore;
import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.MapaOID;
import com.calteto.mmdd.editran.util.Request;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.Utils;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.SignedData;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VerificaPKCS7 {

	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Shared keyword map passed to getName so that RFC 1779 subject names use its attribute names.
	 */
	static MapaOID mapaOID = new MapaOID();

	/**
	 * dn, certList and rootCertList are output lists that the caller owns, and each is appended to
	 * per signer as the checks pass.
	 */
	public void processValidate(Request request, List<byte[]> dn, List<X509Certificate> certList, List<X509Certificate> rootCertList) {
		InputStream input = null;
		InputStream inputAux = null;
		InputStream fileAux = null;

		ByteArrayOutputStream output = null;

		try {
			LOGGER.debug("VerificaPKCS7.processValidate--->");
			LOGGER.debug("Lectura del documento a validar");
			SignedDataStream signedData = null;
			try {
				input = ManejoFicheros.getInputStream(request.getNameFileIn(), request.getLengMachOrg());

				ContentInfoStream contentInfoStream = new ContentInfoStream(input);
				signedData = (SignedDataStream) contentInfoStream.getContent();
				
				// Modo 2: firma sin contenido incluido, los datos van en el fichero auxiliar
				if (signedData.getMode() == SignedData.EXPLICIT){
					
					if (request.getNameFileAux() == null){
						
						Codes codigo = Codes.ERR_NO_FILE_AUX;
						 LOGGER.error(codigo.getMensaje());
						 
						request.setRetProc(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje());
						return;
					}
					
					fileAux = ManejoFicheros.getInputStream(request.getNameFileAux(), request.getLengMachOrg());
					
					// The first parse only yields the digest algorithms. A new stream over the aux
					// file is built with them, and the input file is reopened because its stream
					// was already consumed, so that decode can attach the signature data.
					AlgorithmID[] algIDs = signedData.getDigestAlgorithms();
					signedData = new SignedDataStream(fileAux, algIDs);
					
					input.close();
					
					input = ManejoFicheros.getInputStream(request.getNameFileIn(), request.getLengMachOrg());
					contentInfoStream = new ContentInfoStream(input);
					
					signedData.decode(contentInfoStream.getContentInputStream());
				}
				
				// Copying the whole content through this stream before the signer loop lets the
				// stream-based verify below compare digests; the content is also kept in memory
				// for the output file.
				inputAux = signedData.getInputStream();

				output = new ByteArrayOutputStream();

				Utils.copyStream(inputAux, output, null);

			} catch (Exception e) {
                // input is still null if opening the file failed, so the resulting exception is
                // swallowed here.
                try {
                    input.close();
                } catch(Exception ex){
                    //No actions needed
                }

                Codes codigo = Codes.ERR_READ_FILE_IN;
                LOGGER.error(codigo.getMensaje(), e);
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
				return;
			}

			LOGGER.debug("Se localizan las firmas dentro del documento");
			SignerInfo[] infos = signedData.getSignerInfos();

			for (SignerInfo info : infos) {
				X509Certificate cert = signedData.getCertificate(info.getIssuerAndSerialNumber());
				LOGGER.debug("Se carga el certificado " + cert.getSubjectX500Principal().getName(X500Principal.RFC1779, mapaOID.gethmap()));

				LOGGER.debug("Se valida la firma");

				// Failing any one signer stops the loop. retProc is set to OK while retVal carries
				// the validation error: processing succeeded but the signature did not.
				try {
					signedData.verify(new iaik.x509.X509Certificate(cert.getEncoded()));
				} catch (Exception e) {
					Codes codigo = Codes.ERR_SIGNATURE_VALIDATION;
					LOGGER.error(codigo.getMensaje(), e);
					request.setRetVal(codigo.getCodigo());
					request.setRetProc(Codes.OK.getCodigo());
					request.setErrorMsg(codigo.getMensaje());
					return;
				}

				// The certificate is added before the date and CA checks, so a later rejection
				// still leaves it in certList.
				certList.add(cert);

				LOGGER.debug("Se comprueba la caducidad");
				Date today = new Date();
				// Both bounds are strict, so a certificate whose notBefore or notAfter equals the
				// current instant is treated as out of range.
				if (cert.getNotAfter().after(today) && cert.getNotBefore().before(today)) {

					LOGGER.debug("Se comprueba la CA");
					ManagerKeystore managerKeystore = new ManagerKeystore();
					Certificate rootCert;
					try {
						rootCert = managerKeystore.getCARaiz(request, cert);
						// No matching root in the keystore means the CA is not authorized. The
						// extracted content is still written before returning, and the same
						// happens for an out-of-range certificate.
						if (rootCert == null) {
							Codes codigo = Codes.ERR_CA_UNAUTHORIZED;
							request.setRetVal(codigo.getCodigo());
							request.setRetProc(Codes.OK.getCodigo());
							LOGGER.error(codigo.getMensaje() + ". El firmante ha sido: " + cert.getSubjectX500Principal().getName(X500Principal.RFC1779, mapaOID.gethmap()));
							request.setErrorMsg(codigo.getMensaje() + ". El firmante ha sido: " + cert.getSubjectX500Principal().getName(X500Principal.RFC1779, mapaOID.gethmap()));

							EscribirFicheroSalida.writeFileOut(request, output);
							return;					
						}
						rootCertList.add((X509Certificate) rootCert);
					} catch (Exception e) {
						Codes codigo = Codes.ERR_READ_TRUSTSTORE;
						request.setRetProc(codigo.getCodigo());
						LOGGER.error(codigo.getMensaje(), e);
						request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());
						return;
					}
				} else {
					StringBuffer detalle = new StringBuffer(". El certificado solo es valido desde ");
					detalle.append(cert.getNotBefore()).append(" hasta ").append(cert.getNotAfter())
							.append(" y la fecha actual ").append(today).append(" no se encuentra entre ellas.");
					Codes codigo = Codes.ERR_CERTIFICATE_EXPIRED;
					request.setRetVal(codigo.getCodigo());
					request.setRetProc(Codes.OK.getCodigo());
					LOGGER.error(codigo.getMensaje() + detalle.toString());
					request.setErrorMsg(codigo.getMensaje() + detalle.toString());

					EscribirFicheroSalida.writeFileOut(request, output);	
					return;					
				}

				// The DN is stored as bytes in the platform default charset.
				dn.add(cert.getSubjectX500Principal().getName(X500Principal.RFC1779, mapaOID.gethmap()).getBytes());
			}
			EscribirFicheroSalida.writeFileOut(request, output);

			// The DN file is written only when processing ended OK or with WARN_FIRMA, and only if
			// a DN file name was given.
			if ((request.getRetProc() == Codes.OK.getCodigo() || request.getRetProc() == Codes.WARN_FIRMA.getCodigo()) && request.getNameFileOutDn() != null) {
				EscribirFicheroSalida.writeFileOutDn(request, dn);
			}

			// With a detached signature and an output file, the two files are compared. A mismatch
			// reported as ERR_SIGNATURE_VALIDATION returns here and keeps comparar's retVal.
			if (request.getNameFileAux() != null && request.getNameFileOut() != null) {
				VerificaFicheros.comparar(request);

				if (request.getRetVal() == Codes.ERR_SIGNATURE_VALIDATION.getCodigo()){
					return;
				}
			}

			// retVal becomes OK only if retProc is still OK; a WARN_FIRMA retProc leaves retVal as
			// it was.
			if (request.getRetProc() == Codes.OK.getCodigo()) {
				request.setRetVal(Codes.OK.getCodigo());
				request.setErrorMsg(Codes.OK.getMensaje());
			}

			LOGGER.info("Validacion correcta");

		} catch (Throwable e) {
			// As in the OCSP remote check, out-of-memory is separated from other unexpected
			// throwables.
			Codes codigo = (e instanceof OutOfMemoryError) ? Codes.ERR_MEMORY : Codes.ERR_UNEXPECTED;
			LOGGER.error(codigo.getMensaje(), e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + ". " + e.getMessage());

		} finally {
			// These streams were opened in different branches, so any of them may be null;
			// closeQuietly handles that.
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(inputAux);
			IOUtils.closeQuietly(output);
			IOUtils.closeQuietly(fileAux);

			LOGGER.debug("<----VerificaPKCS7.processValidate");
		}
	}
}

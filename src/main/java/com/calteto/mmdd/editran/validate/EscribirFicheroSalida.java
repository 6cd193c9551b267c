/*
 * Writes verification output to the files named in a Request: the original signed content taken
 * from a DOM document, or an already buffered byte array, to the main output file, and a list of
 * distinguished-name byte arrays to the DN file. Each method returns OK without writing when its
 * file name is absent, stores OK or its error code as the request's process result, and closes its
 * stream whether or not the write succeeded.
 */
package com.calteto.mmdd.editran.validate;

import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

class EscribirFicheroSalida {

	private static final Logger LOGGER = LogManager.getLogger();

	static Codes writeFileOut(Request request, Document doc) {
		LOGGER.debug("EscribirFicheroSalida.writeFileOut-->");

		if (request.getNameFileOut() == null)
			return Codes.OK;

		OutputStream outbuffer = null;

		try {
			outbuffer = ManejoFicheros.getOutputStream(request.getNameFileOut(), true, request.getLengMachOrg());

			// A file name is passed only when the encoding is not EBCDIC and the output path
			// starts with two separators; it is the tail from the last separator, separator
			// included, e.g. "\\srv\dir\out.xml" gives "\out.xml". In every other case null is
			// passed.
			VerificaXAdES.getListDocOriginal(doc, outbuffer, request.getLengMachOrg() != Request.LENGUAJE.EBCDIC
					&& request.getNameFileOut().startsWith(File.separator + File.separator)
							? request.getNameFileOut().substring(request.getNameFileOut().lastIndexOf(File.separator))
							: null);

			request.setRetProc(Codes.OK.getCodigo());
			return Codes.OK;
		} catch (Exception e) {
			Codes codigo = Codes.ERR_WRITE_FILEOUT;
			request.setRetProc(codigo.getCodigo());
			LOGGER.error(codigo.getMensaje(), e);
			return codigo;
		} finally {
			IOUtils.closeQuietly(outbuffer);
			LOGGER.debug("<--EscribirFicheroSalida.writeFileOut");
		}
	}

	static Codes writeFileOut(Request request, ByteArrayOutputStream output) {
		LOGGER.debug("EscribirFicheroSalida.writeFileOut-->");

		// A null buffer is treated like a missing output file: nothing is written and OK is
		// returned.
		if (request.getNameFileOut() == null || output == null)
			return Codes.OK;

		OutputStream outbuffer = null;

		try {
			outbuffer = ManejoFicheros.getOutputStream(request.getNameFileOut(), true, request.getLengMachOrg());
			outbuffer.write(output.toByteArray());

			request.setRetProc(Codes.OK.getCodigo());
			return Codes.OK;
		} catch (Exception e) {
			Codes codigo = Codes.ERR_WRITE_FILEOUT;
			request.setRetProc(codigo.getCodigo());
			LOGGER.error(codigo.getMensaje(), e);
			return codigo;
		} finally {
			IOUtils.closeQuietly(outbuffer);
			LOGGER.debug("<--EscribirFicheroSalida.writeFileOut");
		}
	}

	static Codes writeFileOutDn(Request request, List<byte[]> dn) {
		LOGGER.debug("EscribirFicheroSalida.writeFileOutDn-->");

		if (request.getNameFileOutDn() == null)
			return Codes.OK;

		OutputStream outbufferDN = null;

		try {
			outbufferDN = ManejoFicheros.getOutputStream(request.getNameFileOutDn(), false, request.getLengMachOrg());

			// En EBCDIC cada DN se escribe truncado a 1024 bytes
			if (request.getLengMachOrg().equals(Request.LENGUAJE.EBCDIC)) {
				final int maxSize = 1024;

				for (int i = 0; i < dn.size(); i++) {
					// For example, a 1500-byte DN writes only its first 1024 bytes, while a
					// 900-byte one is written whole.
					if (dn.get(i).length > maxSize)
						outbufferDN.write(dn.get(i), 0, maxSize);
					else
						outbufferDN.write(dn.get(i));
				}
			} else {
				for (int i = 0; i < dn.size(); i++) {
					outbufferDN.write(dn.get(i));
				}
			}

			request.setRetProc(Codes.OK.getCodigo());
			return Codes.OK;
		} catch (Exception e) {
			Codes codigo = Codes.ERR_WRITE_FILEOUT_DN;
			request.setRetProc(codigo.getCodigo());
			LOGGER.error(codigo.getMensaje(), e);
			return codigo;
		} finally {
			IOUtils.closeQuietly(outbufferDN);
			LOGGER.debug("<--EscribirFicheroSalida.writeFileOutDn");
		}
	}
}

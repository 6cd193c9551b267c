/*
 * Wraps the JZOS ZFile API for z/OS datasets. It reads a whole dataset into memory and returns it
 * as a byte-array stream, opens append streams, deletes datasets and checks whether they exist.
 */
package com.calteto.mmdd.editran.util;

import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ManejoFicheroszOS {
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	public static InputStream getInputStream(String fileName) throws IOException {
		
		ZFile zFileIn = null;
		ByteArrayOutputStream buffer = null;
		InputStream inputStream = null;
		try {
			zFileIn = new ZFile(fileName, "rb,noseek");
			buffer = new ByteArrayOutputStream();
			// The buffer is one logical record long, so each read returns at most one record, and
			// the loop copies records until read returns a negative count at the end of the data.
			byte[]recBuf = new byte[zFileIn.getLrecl()];
			int nRead;
			while ((nRead = zFileIn.read(recBuf)) >= 0) {
				buffer.write(recBuf, 0, nRead);
			}
			buffer.flush();
			inputStream = new ByteArrayInputStream(buffer.toByteArray());
			buffer.close();
			zFileIn.close();
			return inputStream;
		} catch (IOException eIO) {
			try {
				if(inputStream !=null)
					inputStream.close();
			} catch (IOException io) {
				LOGGER.error("Error cerrando fichero y buffer de lectura", io);
			}
			throw eIO;
		}
		finally {
			IOUtils.closeQuietly(buffer);
			try {
				// Runs on every path; the exception from closing an already closed ZFile, or from
				// a null zFileIn when the constructor failed, is swallowed.
				zFileIn.close();
			} catch (Exception e) {
			}

		}
	}
	
	public static OutputStream getOutputStream(String nameFile, boolean fichSalida) {
		
		try {
			// Both modes append ("ab"); false adds type=record to open in record mode. A
			// ZFileException is logged and null is returned.
			return (fichSalida ? new ZFile(nameFile, "ab").getOutputStream():
				new ZFile(nameFile, "ab,type=record").getOutputStream());
		} catch (ZFileException e) {
			LOGGER.error(e.getMessage());
			return null;
		}
		
	}
	
	public static void borrarFichero(String nameFile) throws Exception {
		
		ZFile.remove(nameFile);
		
	}
	
	public static boolean exists(String nameFile) throws Exception {
		
		return ZFile.exists(nameFile);
		
	}

}

/*
 * Sends each file operation either to the z/OS dataset handler in ManejoFicheroszOS or to plain
 * java.io files, choosing per call with isFicheroZos. A name goes to z/OS only in EBCDIC mode,
 * when it starts with "//", is at most 48 characters long and has a letter as its third character
 * or, after a quote, a letter, '@', '#' or '$' as its fourth.
 */
package com.calteto.mmdd.editran.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

public class ManejoFicheros {
	
	private static final int MAX_LEN_HOST = 48;
	
	public static InputStream getInputStream(String nameFile, Request.LENGUAJE lenguaje) 
			throws FileNotFoundException,IOException{	
	
		if(isFicheroZos(nameFile, lenguaje)) 
			return ManejoFicheroszOS.getInputStream(nameFile); 
		else 
			return new FileInputStream(nameFile); 
		
	}
	
	public static OutputStream getOutputStream(String nameFile, boolean fichSalida, Request.LENGUAJE lenguaje) 
			throws FileNotFoundException{
		
		if(isFicheroZos(nameFile, lenguaje))
			return ManejoFicheroszOS.getOutputStream(nameFile, fichSalida);
		else {
			File file = (new File(nameFile)).getAbsoluteFile();
			// Creates missing parent directories before opening, so writing to a path under
			// folders that do not exist yet can still succeed.
			if(file.getParentFile()!= null && !file.getParentFile().exists()) 
				file.getParentFile().mkdirs();
			return new FileOutputStream(nameFile);
		}
	}
	
	public static void borrarFichero(String nameFile, Request.LENGUAJE lenguaje) throws Exception {
		
		if(isFicheroZos(nameFile, lenguaje))	
			ManejoFicheroszOS.borrarFichero(nameFile);
		else if(nameFile!=null && (new File(nameFile)).exists())
			(new File(nameFile)).delete();
		
	}
	
	public static boolean exists(String nameFile, Request.LENGUAJE lenguaje) throws Exception {
		
		if(isFicheroZos(nameFile, lenguaje))
			return nameFile!=null && ManejoFicheroszOS.exists(nameFile);
		else {			
			// If the name as given does not exist, the check is repeated on its UTF-8 URL-encoded
			// form; for example, a space becomes '+'.
			if(nameFile!=null && !(new File(nameFile)).exists()) {
					nameFile = URLEncoder.encode(nameFile, "UTF-8");
			}
			
			return nameFile!=null && (new File(nameFile)).exists();			
		}
		
	}
	
	public static boolean isFicheroZos(String nameFile, Request.LENGUAJE lenguaje) {
		
		if( lenguaje==Request.LENGUAJE.EBCDIC 
			&& nameFile!=null && nameFile.startsWith("//") 
			&& nameFile.length()<=MAX_LEN_HOST) {
			// A quote right after the slashes, as in //'NAME, moves the check to the fourth
			// character, where '@', '#' and '$' are accepted besides letters.
			if(nameFile.charAt(2)=='\'') {
				return isLetterValid(nameFile.charAt(3));
			}
			else return Character.isLetter(nameFile.charAt(2));
				
		}
		else return false;
			
	}

	public static boolean isLetterValid(char ch) {
		if( !Character.isLetter(ch) && ch!='@' && ch!='#' && ch!='$')
			return false;
		else return true;		
	}

}

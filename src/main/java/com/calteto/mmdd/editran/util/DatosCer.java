/*
 * Command-line tool that reads one X.509 certificate file and writes up to four lines to a second
 * file: the subject DN, its CN, and the validity start and end dates, each padded to 450
 * characters. main checks the arguments and the input path, then calls readCertificate. Both
 * methods record failure in the static result, which becomes the process exit code.
 */
package com.calteto.mmdd.editran.util;

import java.io.BufferedInputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Obtiene informacion (DN, CN, fechas desde y hasta) de certificados con extension .cer o .crt
 *
 */
public class DatosCer 
{
	/**
	 * Passed to getName so the OIDs it lists are printed under its keywords instead of as dotted
	 * numbers.
	 */
	static MapaOID mapaOID = new MapaOID();
	static Console console = System.console();

	static int nCerts = 0;
	/**
	 * Exit code: stays 0 on success and is set to 1 by any failing step.
	 */
	static int result = 0;
	
	public static void main( String[] args )
	{
		// Comprobar uso, si existe el archivo y si es archivo
		
		if ( args.length == 0 || args[0].equals("-help") || args[0].equals("-?")) {
			System.err.println("Obtiene informacion (DN, CN, fechas desde y hasta) de certificados publicos (extension \".cer\" o \".crt\").\n"
					+ "Modo de uso:\n"
					+ "[-help|-?] | [fichero entrada] [fichero salida]\n"
					+ "-help: imprime modo de uso\n"
					+ "[fichero de entrada]: path del fichero .cer o .crt del que se quieren obntener los datos\n"
					+ "[ficero salida]: path del fichero en el que se escribiran cuatro líneas fijas de 450 con la información\n"
					+ "               del DN, CN y fechas desde y hasta en formato yyyyMMdd del certificado consultado");
			System.exit(1);
		}
		else if( (args.length == 1) && (!args[0].equalsIgnoreCase("-help") || !args[0].equalsIgnoreCase("-?") ) || args.length > 2 ) {
			System.err.println(args[0]);
			System.err.println("Número de parámetros incorrecto");
			System.err.println("Obtiene informacion (DN, CN, fechas desde y hasta) de certificados con formato \".cer\" o \".crt\".\n"
					+ "Modo de uso:\n"
					+ " [-help|-?] | [fichero entrada] [fichero salida]\n"
					+ "-help: imprime modo de uso.\n"
					+ "[fichero de entrada]: path del fichero .cer o .crt del que se quieren obntener los datos\n"
					+ "[ficero salida]: path del fichero en el que se escribiran cuatro líneas fijas de 450 con la información\n"
					+ "                 del DN, CN y fechas desde y hasta en formato yyyyMMdd del certificado consultado");
			System.exit(1);
		}
		
		File f = new File(args[0]);
		boolean exists = f.exists();
		if(!exists){
			System.err.println("No se ha encontrado " + args[0]);
			System.exit(1);
		}

		boolean isDirectory = f.isDirectory();
		
		if (isDirectory) {
			System.err.println("El parámetro " + args[0] + " no puede ser un directorio.");
			System.exit(1);
		}
		
		// A path that exists but is neither a file nor a directory skips reading and exits with 0.
		boolean isFile = f.isFile();
		
		if (isFile) {	
			try {
				readCertificate(f, args[1]);
			} catch (Exception e) {
				System.err.println(e.toString());
				result = 1;
			} 				
		}

		System.exit(result);
	}
	
	public static void readCertificate(File f, String fileDatosCerName) throws Exception
	{
		CertificateFactory cf = CertificateFactory.getInstance("X.509");	        
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));		    
		X509Certificate cert = null;
		FileWriter filewriter;
		PrintWriter pw;

		try {
			cert = (X509Certificate)cf.generateCertificate(in);
			// Gives both writers a definite value before the next try, so the finally block below
			// can test them.
			filewriter = null;
			pw = null;
		}
		catch (CertificateException ce) {
			// A file that is not a certificate sets result to 1 but returns normally; main then
			// exits with 1.
			System.err.println("El fichero " + f.getAbsolutePath() + " no contiene un certificado.");
			System.err.println(ce.toString());
			result = 1;
			in.close();
			return;
		}	

		try {
			String textoFormateado = null;
			filewriter = new FileWriter(fileDatosCerName);
			pw = new PrintWriter(filewriter);
			// %-450s left-justifies and pads with spaces to 450 characters; longer values are
			// written whole, not cut.
			textoFormateado = String.format( "%-450s", cert.getSubjectX500Principal().getName(X500Principal.RFC1779, mapaOID.gethmap()));
    		pw.println(textoFormateado);
			
			// The RFC1779 string is parsed again as an LdapName so its RDNs can be scanned.
			// getRdns lists the rightmost RDN first, so the CN written is the last CN in the DN
			// string; with no CN this line is skipped and the file has three lines.
			LdapName ln = new LdapName(cert.getSubjectX500Principal().getName(X500Principal.RFC1779, mapaOID.gethmap()));
			// Solo se escribe el primer CN
            for(Rdn rdn: ln.getRdns()){
                if(!rdn.getType().equalsIgnoreCase("CN"))
                    continue;
        		textoFormateado = String.format( "%-450s", rdn.getValue());
        		pw.println(textoFormateado); 				
        		break;
            }
			// Eight digits, year then month then day, using the JVM default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");			
    		textoFormateado = String.format( "%-450s", sdf.format(cert.getNotBefore()));
    		pw.println(textoFormateado);
    		textoFormateado = String.format( "%-450s", sdf.format(cert.getNotAfter()));
    		pw.println(textoFormateado);    			
		}
		catch (Exception e) {
			System.err.println(e.toString());
			result = 1;
		}
		finally{
			// A failure while closing also sets result to 1.
			try{
				if (pw != null) pw.close();
				if(in != null) in.close();
				if (null != filewriter ) filewriter.close();
			}catch(Exception e){
				System.err.println(e.toString());
				result = 1;
			}
		}
	}	
}

package com.calteto.mmdd.editran.main;

import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.MapaOID;
import com.calteto.mmdd.editran.util.PropertiesEx;
import com.calteto.mmdd.editran.util.RegisterProviders;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.util.Rijndael;
import com.calteto.mmdd.editran.validate.VerificaCRL;
import com.calteto.mmdd.editran.validate.VerificaOCSP;
import com.calteto.mmdd.editran.validate.VerificaOCSPLocal;
import com.calteto.mmdd.editran.validate.VerificaOCSPRemoto;
import com.calteto.mmdd.editran.validate.VerificaPKCS7;
import com.calteto.mmdd.editran.validate.VerificaXAdES;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Command-line verifier for one signed file. args[0] is the mode, args[1] the input file and the
 * optional args[2] the auxiliary or output name. Results are only printed; nothing is returned to
 * the caller.
 */
public class Verifica {

    private static Request request;
    private static long previousTime;
    static MapaOID mapaOID = new MapaOID();

	public static void main( String args[] ) throws Exception {
		// Only two or three arguments are accepted, so the later branch for four arguments is
		// never reached.
		if(args.length != 2 && args.length != 3){
			System.out.println("Número de parámetros incorrecto");
			return;
		}
		if(args[0].contentEquals("DETACHED-EXPL") || args[0].contentEquals("Z-DETACHED-EXPL") || args[0].contentEquals("DETACHED-EXPL-UNFICH") || args[0].contentEquals("Z-DETACHED-EXPL-UNFICH")){
			//Se ha implementado el modo del parámetro1
		}else{
			System.out.println("No se ha implementado la verificación para el modo "+args[0]);
		}
		//Inicializamos los parámetros
		request = new Request();
		RegisterProviders.register();//Añadimos los proveedores
		request.setFunPet((byte)1);//Solo verificar
		// Any mode containing "Z-" sets lengMachOrg to 0. That value is later passed to
		// getInputStream when the configuration file is read.
		if(args[0].contains("Z-")){
			request.setLengMachOrg((byte)0);
		}else{
			request.setLengMachOrg((byte)1);
		}
		request.setValCrl((byte)0);
		request.setZip((byte)1);//Por defecto se descomprime el fichero
		request.setCifrado((byte)0);//Por defecto no cifrado
		//Fichero de entrada a verificar
		request.setNameFileIn(args[1]);
		if(args.length==2 || args.length==4){
			if(args[0].contains("EXPL")){
				// With two arguments the auxiliary name is the input name minus its last five
				// characters, e.g. "datos.xsig" gives "datos". An input name shorter than five
				// characters throws StringIndexOutOfBoundsException.
				request.setNameFileAux(args[1].substring(0, args[1].length()-5));
			}else{
				request.setNameFileOut(args[1].substring(0, args[1].length()-5));
			}
		}else if(args.length==3){
			if(args[0].contains("EXPL")){
				request.setNameFileAux(args[2]);
			}else{
				request.setNameFileOut(args[2]);
			}
		}
		// Quotes are stripped, and the path is split on the platform separator taken literally, so
		// the last element is the bare file name, e.g. "/in/datos.xsig" gives "datos.xsig".
		String[] nombreFichero=request.getNameFileIn().replace("'","").split(Pattern.quote(System.getProperty("file.separator")));
		//we determine the path for the temporary detached file
		String pathDirTmp=System.getProperty("java.io.tmpdir");
		String pathXsigTmp=null;
		try{
			if(pathDirTmp != null){
		    	// Avoids a doubled separator: a temporary directory "/tmp/" and the file
		    	// "datos.xsig" give "/tmp/datos.xsig.DN" either way.
		    	if(pathDirTmp.endsWith(System.getProperty("file.separator"))){//Provisión por si el directorio temporal contiene o no final de separador de fichero
		    		pathXsigTmp=pathDirTmp+nombreFichero[nombreFichero.length-1]+".DN";
		    	}else{
		    		pathXsigTmp=pathDirTmp+System.getProperty("file.separator")+nombreFichero[nombreFichero.length-1]+".DN";
		    	}
		    }else{
		    	//Sin directorio temporal se genera un nombre con la marca de tiempo actual
		    	pathXsigTmp=nombreFichero[nombreFichero.length-1]+Long.toString(new Date().getTime())+".DN";
		    }
			request.setNameFileOutDn(pathXsigTmp);
		 }catch (Exception e) {
		    // Any failure while building the temporary name ends the run before the configuration
		    // is read.
		    Codes codigo=Codes.ERR_WRITE_TMP;
		    System.out.println(codigo.getMensaje()+e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje()+" "+e);
			return;
		}
		// The relative path is resolved by ManejoFicheros together with lengMachOrg.
		InputStream in=ManejoFicheros.getInputStream("conf"+System.getProperty("file.separator")+"xades.properties", request.getLengMachOrg());
		PropertiesEx defaultProps = new PropertiesEx();
		defaultProps.load(in);
		in.close();
		
		// A missing or blank key leaves the trust store path as Request holds it.
		// The store type selects where ManagerKeystore looks for the signers' CAs.
		request.setTipoAlmacen(defaultProps.getProperty("tipoAlmacen", "FICHERO").trim());
		if(defaultProps.getProperty("pathTrustStore")!=null && !defaultProps.getProperty("pathTrustStore").trim().isEmpty()){
			request.setPathTrustStore(defaultProps.getProperty("pathTrustStore").trim());
		}
		if(defaultProps.getProperty("passTrustStore")!=null && !defaultProps.getProperty("passTrustStore").trim().isEmpty()){
			// The password is stored hex-encoded and encrypted. Odd-length or non-hex text makes
			// decodeHex throw DecoderException out of main.
			request.setPassTrustStore(Rijndael.decrypt(Hex.decodeHex(defaultProps.getProperty("passTrustStore").trim().toCharArray())));
		}

		if(args[0].contentEquals("DETACHED")){
			request.setModoFirma((byte)0);
		}else if(args[0].contentEquals("DETACHED-EXPL") || args[0].contentEquals("Z-DETACHED-EXPL")){
			request.setModoFirma((byte)1);
		}else if(args[0].contentEquals("DETACHED-EXPL-UNFICH") || args[0].contentEquals("Z-DETACHED-EXPL-UNFICH")){
			request.setModoFirma((byte)8);
		}else if(args[0].contentEquals("ENVELOPING")){
			request.setModoFirma((byte)3);
		}else if(args[0].contentEquals("ENVELOPING-EXPL")){
			request.setModoFirma((byte)4);
		}else if(args[0].contentEquals("ENVELOPED")){
			request.setModoFirma((byte)5);
		}else if(args[0].contentEquals("PKCS7-ATTACHED")){
			request.setModoFirma((byte)6);
		}
		//Valores de retorno iniciales: error de validación desconocido
		request.setRetProc(Codes.OK.getCodigo());
		// Processing starts as OK, but validation stays "undefined" until a verifier overwrites
		// it. A run that never reaches a verifier therefore reports a validation error.
		request.setRetVal(Codes.ERR_VAL_UNDEF.getCodigo());
		request.setErrorMsg(Codes.ERR_VAL_UNDEF.getMensaje());
		previousTime = System.currentTimeMillis();
		System.out.println("Verificando el fichero, espere...");
		List<X509Certificate> rootCertList = new ArrayList<>();//Lista de certificados raíces de cada firma
		List<byte[]> dn = new ArrayList<>();//Lista de DN de las firmas
		String extension=FilenameUtils.getExtension(request.getNameFileIn());//determinar la extensión del fichero entrada
		//Verificar XADES o PKCS7
        Map<X509Certificate, Date> mapCertsAndSignDates = new LinkedHashMap<>();//Contiene los certificados con su fecha de firma correspondiente del firmante del fichero firmado
		Map<X509Certificate, List<X509Certificate>> mapCertsAndCounterCerts = new LinkedHashMap<>();//Contiene para cada certificado la lista de contrafirmas/cofirmas
		// The XML route is taken by file extension or by any XML signature mode. Everything else
		// goes to PKCS7.
		if(extension.equalsIgnoreCase("xml") || extension.equalsIgnoreCase("xsig") ||
			request.getModoFirma() == Request.MODO_FIRMA.DETACHED_INTERNA_IMPLICITA ||
			request.getModoFirma() == Request.MODO_FIRMA.DETACHED_INTERNA_EXPLICITA || request.getModoFirma() == Request.MODO_FIRMA.DETACHED_INTERNA_EXPLICITA_UNFICH ||
			request.getModoFirma() == Request.MODO_FIRMA.DETACHED_EXTERNA ||
			request.getModoFirma() == Request.MODO_FIRMA.ENVELOPING_IMPLICITA ||
			request.getModoFirma() == Request.MODO_FIRMA.ENVELOPING_EXPLICITA || request.getModoFirma() == Request.MODO_FIRMA.ENVELOPED
		){//Documento XML o tipo de firma simple
			VerificaXAdES verifica=new VerificaXAdES();
			//************* Obtenemos el xml **************
			Document doc=verifica.parsearFicheroEntrada(request, false);
			if(doc!=null){
				//****************** Si alguna referencia apunta a SignedProperties se vuelve a leer el fichero
				NodeList nlAux=doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference");	
				for(int y=0;y<nlAux.getLength();y++) {//lista de reference que coja la de las firmas
					// A Reference typed as XAdES 1.2.2 SignedProperties causes the file to be
					// parsed again with the flag set to true.
					if(nlAux.item(y).hasAttributes() && nlAux.item(y).getAttributes().getNamedItem("Type")!=null && nlAux.item(y).getAttributes().getNamedItem("Type").getTextContent().contentEquals("http://uri.etsi.org/01903/v1.2.2#SignedProperties")) {
						doc=verifica.parsearFicheroEntrada(request, true);
						break;
					}
				}
				//****************** Verificar xml
				if(doc!=null)
					verifica.verificar(doc, request, mapCertsAndSignDates, mapCertsAndCounterCerts, rootCertList);
				// dn follows the insertion order of the LinkedHashMap, so its entries line up with
				// the signing certificates.
				for(Map.Entry<X509Certificate, Date> entry: mapCertsAndSignDates.entrySet()) {
						dn.add(entry.getKey().getSubjectX500Principal().getName("RFC1779", mapaOID.gethmap()).getBytes());
				}
			}
		} else{
				// The PKCS7 path fills dn but never mapCertsAndSignDates, so the revocation check
				// below finds no certificates for it.
				new VerificaPKCS7().processValidate(request, dn, new ArrayList<>(), rootCertList);
		}
		// Revocation is checked only when every signature has already validated.
		if(request.getRetVal()==Codes.OK.getCodigo()) {//Solo verificamos si son válidas las firmas
			verificacionOcspCrl(request, mapCertsAndSignDates, rootCertList);
		}
		long currentTime = System.currentTimeMillis();
		long elapsedTime = currentTime - previousTime;
		// Hours are dropped by the modulo: 3,725,500 ms prints as 2 minutes, 5 seconds and 500
		// milliseconds.
		long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime)%60;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTime)%60;
		long milliseconds = elapsedTime%1000;
		// A processing error takes precedence over a validation error in the report.
		if(request.getRetProc()!=0) {//Si no se ha podido verificar por un error de proceso
			System.out.println("Error proceso: "+request.getRetProc()+". "+request.getErrorMsg());
		}else if(request.getRetVal()!=0) {//Si no se ha podido verificar porque las firmas no son correctas
			System.out.println("Error validacion: "+request.getRetVal()+". "+request.getErrorMsg());
		}else{
			System.out.println("Verificado en modo "+args[0]+" en "+minutes+" minutos, "+seconds+" segundos y "+milliseconds+" milisegundos ");
		}
	}

	/**
	 * Certificates and rootCertList are paired by index, so rootCertList must be at least as long
	 * as the certificate map. The first non-OK retVal stops the loop.
	 */
	private static void verificacionOcspCrl(Request request,Map<X509Certificate, Date> mapCertsAndSignDates,List<X509Certificate> rootCertList) {
		//Check valid will be made using OCSP protocol (Online Certificate Status Protocol) or CRL (Certificate Revocation List)
		List<X509Certificate> certList = new ArrayList<>(mapCertsAndSignDates.keySet());//Certificados de las firmas sin contrafirmar(cofirmas)
		if(request.getValCrl() == Request.VERIFICACION.OCSP) {
				VerificaOCSP ocspSender;
				// The remote OCSP client is used only when both an IP and a non-zero port are
				// configured.
				if (!(request.getIpEditranOcsp() == null || request.getIpEditranOcsp().isEmpty()) && request.getPuertoEditranOcsp() != 0) {
					ocspSender = new VerificaOCSPRemoto();
			    } else {
					ocspSender = new VerificaOCSPLocal();
			    }
				for(int it=0;it<certList.size();it++) {
					ocspSender.processValidate(request, certList.get(it), rootCertList.get(it), mapCertsAndSignDates);
					if(request.getRetVal() != Codes.OK.getCodigo()) {//Si alguna de las verificaciones no es válida se para el cálculo
						return;
					}		
				}
		}else if(request.getValCrl() == Request.VERIFICACION.CRL) {
			for(int it=0;it<certList.size();it++) {
				VerificaCRL.verificar(request, certList.get(it),mapCertsAndSignDates);
				if(request.getRetVal() != Codes.OK.getCodigo()) {
					return;
				}		
			}
		}else if(request.getValCrl() == Request.VERIFICACION.OCSP_O_CRL) {//Se usa OCSP si el certificado lo contempla y si no CRL
			VerificaOCSP ocspSender;
			if (!(request.getIpEditranOcsp() == null || request.getIpEditranOcsp().isEmpty()) && request.getPuertoEditranOcsp() != 0) {
				ocspSender = new VerificaOCSPRemoto();
		    } else {
				ocspSender = new VerificaOCSPLocal();
		    }
			for(int it=0;it<certList.size();it++) {
				// OCSP is used when the certificate carries an OCSP URL, and CRL otherwise.
				if(VerificaOCSP.getUrlOcsp(certList.get(it))!=null) {
					ocspSender.processValidate(request, certList.get(it), rootCertList.get(it), mapCertsAndSignDates);
					if(request.getRetVal() != Codes.OK.getCodigo()) {
						return;
					}						
				}else {
					if(VerificaCRL.getCRL(certList.get(it))!=null) {//Si no contempla OCSP tratamos de verificar por CRL
						request.setRetProc(Codes.ERR_VAL_UNDEF.getCodigo());
						request.setErrorMsg(Codes.ERR_VAL_UNDEF.getMensaje());
						VerificaCRL.verificar(request, certList.get(it),mapCertsAndSignDates);
						if(request.getRetVal() != Codes.OK.getCodigo()) {
							return;
						}
					}
					// With neither source the process error is recorded, but the loop goes on to
					// the next certificate.
					if(VerificaOCSP.getUrlOcsp(certList.get(it))==null && VerificaCRL.getCRL(certList.get(it))==null){
						Codes codigo = Codes.ERR_URL_OCSP_CRL;
						request.setRetProc(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje());
					}
				}
			}
		}		
	}

}

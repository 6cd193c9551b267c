/*
 * Finds the signature template named by the request, first as given and then under a plantillas
 * directory, and either checks it against the plantillafirma.xsd schema or reads it into a
 * PlantillaXAdES object through JAXB. The two static methods use the same lookup order but do not
 * depend on each other being called. When nothing is found, validation throws
 * FileNotFoundException, while generation returns a default template built from the request's
 * signature mode.
 */
package com.calteto.mmdd.editran.plantilla;

import com.calteto.mmdd.editran.util.ForgivingErrorHandler;
import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.Request;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Proporciona una XML en modo lectura/escritura, segun la especificación XML Advanced Electronic Signatures
 * (XAdES), que puede ser usada para la creación de las plantillas de firma.
 *
 */
public class PlantillaXAdESUtils {
	
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns normally when the template passes the schema; an error-handler verdict of incorrect
	 * becomes a SAXException.
	 */
	public static void validarPlantilla (Request request) throws Exception{	
		InputStream in = null;
		InputStreamReader reader = null;
		try
		{
			// Lookup order: the name as given, then the name prefixed with the platform separator,
			// e.g. "x.xml" becomes "plantillas/x.xml" on Unix.
			if (ManejoFicheros.exists(request.getPlantillaOPolitica(), request.getLengMachOrg())) {	
				in = ManejoFicheros.getInputStream(request.getPlantillaOPolitica(), request.getLengMachOrg());
			}else if (ManejoFicheros.exists("plantillas"+System.getProperty("file.separator")+request.getPlantillaOPolitica(), request.getLengMachOrg())){
				in = ManejoFicheros.getInputStream("plantillas"+System.getProperty("file.separator")+request.getPlantillaOPolitica(), request.getLengMachOrg());
			}else{
				throw new FileNotFoundException("No se ha encontrado "+request.getPlantillaOPolitica());
			}
			// Se lee como un reader para evaluar el BOM y poder eliminarlo si hiciera falta
			reader = new InputStreamReader(new BOMInputStream(in), "UTF-8");
			// The StreamSource wraps the reader, so the validator parses already decoded UTF-8
			// characters.
			Source xmlFile = new StreamSource(reader);
			try {
				SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
				
				Schema schema = null;
				// The classpath copy of the schema is preferred, and the relative file path is
				// resolved against the working directory only when that lookup returns null.
				URL plantilla = PlantillaXAdESUtils.class.getResource("/rsc/plantillafirma.xsd");
				if(plantilla == null) {
					schema = schemaFactory.newSchema(new File("rsc/plantillafirma.xsd"));
				}else {
					schema = schemaFactory.newSchema(plantilla);
				}
				
				Validator validator = schema.newValidator();	        
				validator.setErrorHandler(new ForgivingErrorHandler());
				validator.validate(xmlFile);
				// The cast relies on the handler installed just above.
				if(!((ForgivingErrorHandler)validator.getErrorHandler()).getResultadoCorrecto()){
					throw new SAXException("Plantilla incorrecta");
				}
			} catch (IllegalArgumentException iae) {
				// Se ignora y solo se registra en depuracion
				LOGGER.debug("IllegalArgumentException: " + iae.getMessage());
			}
		}
		finally{
			// The reader is closed before its underlying stream; both are null when the lookup
			// threw, which closeQuietly tolerates.
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(in);
		}

	}
	
	/**
	 * The request's signature mode is changed when it is null on the default path, so callers see
	 * that change.
	 */
	public static PlantillaXAdES generarPlantilla (Request request) throws Exception{	
		InputStream in = null;
		try
		{
			if (ManejoFicheros.exists(request.getPlantillaOPolitica(), request.getLengMachOrg())) {
				in = ManejoFicheros.getInputStream(request.getPlantillaOPolitica(), request.getLengMachOrg());
			}else if (ManejoFicheros.exists("plantillas"+System.getProperty("file.separator")+request.getPlantillaOPolitica(), request.getLengMachOrg())){
				in = ManejoFicheros.getInputStream("plantillas"+System.getProperty("file.separator")+request.getPlantillaOPolitica(), request.getLengMachOrg());
			}else{
				// The default is XAdES v1.3.2, BES protection, RSA-SHA1 signing and SHA-1 digest,
				// with the mode taken from the request.
				PlantillaXAdES plantilla = new PlantillaXAdES();
				plantilla.setNivelProteccion(new NivelProteccionTy());
				plantilla.setVersXAdES(VersXadesTy.V_1_3_2);
				plantilla.getNivelProteccion().setBES("BES");
				plantilla.setFirma(new FirmaTy());
				plantilla.getFirma().setAlgoritmoFirma(AlgoritmoFirmaTy.HTTP_WWW_W_3_ORG_2000_09_XMLDSIG_RSA_SHA_1);
				plantilla.getFirma().setAlgoritmoDigest(AlgoritmoDigestTy.HTTP_WWW_W_3_ORG_2000_09_XMLDSIG_SHA_1);
				// Stores a zero value when no mode is set, so the switch has a value to dispatch
				// on.
				if (request.getModoFirma()==null){
					request.setModoFirma((byte) 0);
				}
				// Each case sets the ModoFirmaTy constant of the same name and returns at once, so
				// control never reaches the JAXB code below.
				switch(request.getModoFirma()){
					case DETACHED_EXTERNA:
						plantilla.getFirma().setModoFirma(ModoFirmaTy.DETACHED_EXTERNA);
						return plantilla;
					case DETACHED_INTERNA_IMPLICITA:
						plantilla.getFirma().setModoFirma(ModoFirmaTy.DETACHED_INTERNA_IMPLICITA);
						return plantilla;
					case DETACHED_INTERNA_EXPLICITA_UNFICH:
						plantilla.getFirma().setModoFirma(ModoFirmaTy.DETACHED_INTERNA_EXPLICITA_UNFICH);
						return plantilla;
					case DETACHED_INTERNA_EXPLICITA:
						plantilla.getFirma().setModoFirma(ModoFirmaTy.DETACHED_INTERNA_EXPLICITA);
						return plantilla;
					case ENVELOPING_IMPLICITA:
						plantilla.getFirma().setModoFirma(ModoFirmaTy.ENVELOPING_IMPLICITA);
						return plantilla;
					case ENVELOPING_EXPLICITA:
						plantilla.getFirma().setModoFirma(ModoFirmaTy.ENVELOPING_EXPLICITA);
						return plantilla;
					case ENVELOPED:
						plantilla.getFirma().setModoFirma(ModoFirmaTy.ENVELOPED);
						return plantilla;
					default:
						throw new Exception("Modo de firma invalido");					
				}
				 
			}

			JAXBContext ucontext = JAXBContext
					.newInstance(PlantillaXAdES.class);
			Unmarshaller unmarshaller = ucontext.createUnmarshaller();
			// The unmarshaller is not given a schema, so the content is not checked against
			// plantillafirma.xsd here.
			return (PlantillaXAdES) unmarshaller.unmarshal(in);
		}
		finally{
			IOUtils.closeQuietly(in);
		}
	}	
}

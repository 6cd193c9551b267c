package com.calteto.mmdd.editran.sign;

import com.calteto.mmdd.editran.plantilla.PlantillaXAdESUtils;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.Request;

import java.security.KeyStore;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Clase que gestiona la firma de documentos en formato PDF
 */
public class FirmaPDF {

    private final Request request;
    // Logger
    private static final Logger LOGGER = LogManager.getLogger();
    
	/**
	 * Valida la plantilla o Política indicada en la petición, si la hay.
	 * @param request
	 * @throws Exception
	 */
	public FirmaPDF(Request request) throws Exception {
		this.request = request;
		
		try {
			if (request.getPlantillaOPolitica() != null)
				PlantillaXAdESUtils.validarPlantilla(request);
		} catch (Exception e) {
			// On failure the code and message go into the request, and the thrown exception
			// carries no detail.
			Codes codigo = Codes.ERR_PLANTILLA;
			LOGGER.error(codigo.getMensaje(), e);
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje() + e.getMessage());
			throw new Exception();
		}
	}

	public void sign(List<KeyPair> keyPairs, KeyStore keyStore) {

	}

}

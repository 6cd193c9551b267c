package com.calteto.mmdd.editran.main;

import com.calteto.mmdd.editran.plantilla.ModoFirmaTy;
import com.calteto.mmdd.editran.plantilla.PlantillaXAdES;
import com.calteto.mmdd.editran.util.CertFirmante;
import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.DatosOpcionalesFirmante;
import com.calteto.mmdd.editran.util.ManejoFicheros;
import com.calteto.mmdd.editran.util.PropertiesEx;
import com.calteto.mmdd.editran.util.Request;
import com.calteto.mmdd.editran.util.Rijndael;
import com.calteto.mmdd.editran.util.StatusServerException;
import com.calteto.mmdd.editran.util.StopServerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Clase que realiza la lectura de los mensajes de entrada y la
 * escritura de las respuestas del servidor.
 * <p>
 * Estructura del mensaje de entrada en binario:<br>
 *
 * <ul>
 * <li>Control&nbsp;&nbsp;&nbsp;&nbsp;-- longitud del mensaje en int (-1 para el servidor, -2 pide su estado) --</li>
 * <li>Funcion_a_Efectuar&nbsp;&nbsp;&nbsp;&nbsp;-- funcion a efectuar por Editran/XAdES, firmar o verificar --</li>
 * <li>Modo_de_Firma&nbsp;&nbsp;&nbsp;&nbsp;-- modo de firma PKCS7 ATTACHED, PKCS7 DETACHED, etc --</li>
 * <li>Lenguaje_Maquina_Origen&nbsp;&nbsp;&nbsp;&nbsp;-- lenguaje maquina del cliente --</li>
 * <li>Verificación_OCSP_CRLs&nbsp;&nbsp;&nbsp;&nbsp;-- metodo para la verificacion de la revocacion de los certificados --</li>
 * <li>Zipear_Respuesta&nbsp;&nbsp;&nbsp;&nbsp;-- indica si se quiere descomprimir o no --</li>
 * <li>Cifrado&nbsp;&nbsp;&nbsp;&nbsp;-- indica si se quiere descifrar el fichero de entrada o no --</li>
 * <li>Campo libre&nbsp;&nbsp;&nbsp;&nbsp;-- 11 bytes --</li>
 * <li>Campos con identificador de un byte, seguido de la longitud en 2 bytes sin signo y del texto:
 * <ul>
 * <li>1&nbsp;&nbsp;&nbsp;&nbsp;-- nombre del fichero de entrada, obligatorio --</li>
 * <li>2*&nbsp;&nbsp;&nbsp;&nbsp;-- nombre del fichero auxiliar (firmas previas o datos originales) --</li>
 * <li>3*&nbsp;&nbsp;&nbsp;&nbsp;-- nombre del fichero de salida --</li>
 * <li>4*&nbsp;&nbsp;&nbsp;&nbsp;-- nombre del fichero en el que se guardan los DNs --</li>
 * <li>5*&nbsp;&nbsp;&nbsp;&nbsp;-- nombre de la plantilla o de la politica --</li>
 * <li>6&nbsp;&nbsp;&nbsp;&nbsp;-- al firmar, uno por certificado: keystore, identificador del certificado y usuario RACF --</li>
 * <li>7*&nbsp;&nbsp;&nbsp;&nbsp;-- keystore, identificador del certificado y usuario RACF del contrafirmante --</li>
 * <li>8*&nbsp;&nbsp;&nbsp;&nbsp;-- ciudad, provincia, codigo postal y pais del firmante --</li>
 * <li>9*&nbsp;&nbsp;&nbsp;&nbsp;-- rol del firmante --</li>
 * <li>10*&nbsp;&nbsp;&nbsp;&nbsp;-- accion del firmante --</li>
 * <li>11*&nbsp;&nbsp;&nbsp;&nbsp;-- al verificar, ruta al json que contiene las reglas de validacion --</li>
 * </ul>
 * </li>
 * </ul>
 * </p>
 * <p>
 * Estructura del mensaje de salida en binario:<br>
 *
 * <ul>
 * <li>Control&nbsp;&nbsp;&nbsp;&nbsp;-- longitud del mensaje en int --</li>
 * <li>Estado_del_programa&nbsp;&nbsp;&nbsp;&nbsp;-- si la firma/contrafirma/verificacion ha tenido exito o no --</li>
 * <li>Estado_de_las_funciones&nbsp;&nbsp;&nbsp;&nbsp;-- si la llamada a la funcion ha tenido exito o no --</li>
 * <li>Lenguaje_Maquina&nbsp;&nbsp;&nbsp;&nbsp;-- indica el lenguaje maquina del mensaje de salida --</li>
 * <li>Longitud_mensaje_error&nbsp;&nbsp;&nbsp;&nbsp;-- numero de bytes ocupados por el mensaje de error --</li>
 * <li>Mensaje_error&nbsp;&nbsp;&nbsp;&nbsp;-- mensaje del error producido, si lo hubiere --</li>
 * <li>Indicador&nbsp;&nbsp;&nbsp;&nbsp;-- un byte que depende de la funcion y del modo de firma --</li>
 * <li>Campo reservado&nbsp;&nbsp;&nbsp;&nbsp;-- 9 bytes a 0 --</li>
 * <li>DNs&nbsp;&nbsp;&nbsp;&nbsp;-- por cada DN: un 1, la longitud en 2 bytes y el DN --</li>
 * </ul>
 * </p>
 */
public class AreaComunicacion {
	/** Objeto para trazar de los mensajes. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Idioma de la maquina.
	 */
	private String charset = null;
	
	/**
	 * Lee la peticion recibida en binario y mete sus datos en el request.
	 *
	 * @param peticion DataInputStream que contiene el buffer de lectura del socket.
	 * @param request Objeto de la clase Request que encapsula toda la informacion.
	 * @exception StopServerException
	 * 		Si se ha recibido un -1 como longitud del request.
	 * @exception StatusServerException
	 * 		Si se ha pedido el estado del servidor.
	 */
	public void leerPeticion(DataInputStream peticion, Request request) throws StopServerException, StatusServerException {
		charset = System.getProperty("charset");

		try {
			int size = peticion.readInt();

			if (size == -1) {
				//para el servidor
				throw new StopServerException();
			} else if (size == -2) {
				//se manda el estado del servidor
				LOGGER.info("El estado del Servidor Editran/XAdES es ACTIVO");

				throw new StatusServerException();
			} else if (size < 0) throw new NegativeArraySizeException("Longitud de la peticion leida: " + size);
			LOGGER.debug("Longitud de la peticion leida: "+size);
				
			LOGGER.debug( "Llamada a Editran/XAdES: ");
			
			StringBuffer infoLog = new StringBuffer();
			
			try {
				request.setFunPet(peticion.readByte());
				
				switch(request.getFunPet()){
					case FIRMA:
						infoLog.append("Peticion: Firmar; ");
						break;
					case FIRMAM:
						infoLog.append("Peticion: Firma múltiples ficheros; ");
						break;
					case VERIFICA:
					case VERIFICAM:
						infoLog.append("Peticion: Verificar firma; " );
						break;
				}
			} catch (Exception	e) {
				Codes codigo = Codes.ERR_PET;
				
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje());
				
				LOGGER.error(codigo.getMensaje(), e);
				
				//enviaremos al cliente el mensaje correspondiente al error
				return;
			}

			try {
				request.setModoFirma(peticion.readByte());
				
				switch(request.getModoFirma()){
					case PKCS7_ATTACHED:
						infoLog.append("Modo de firma: PKCS7 attached; ");
						break;
					case PKCS7_DETACHED:
						infoLog.append("Modo de firma: PKCS7 detached; ");
						break;
					case DETACHED_INTERNA_IMPLICITA:
					case DETACHED_INTERNA_EXPLICITA:
					case DETACHED_EXTERNA:
					case ENVELOPING_IMPLICITA:
					case ENVELOPING_EXPLICITA:
					case ENVELOPED:
					case DETACHED_INTERNA_EXPLICITA_UNFICH:
						infoLog.append("Modo de firma: " + request.getModoFirma() + ";");
						break;
				}
			} catch (Exception e) {
				Codes codigo = Codes.ERR_SIGNTYPE;
				
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje());
				
				LOGGER.error(codigo.getMensaje(), e);
				
				//enviaremos al cliente el mensaje correspondiente al error
				return;
			}

			try {
				request.setLengMachOrg(peticion.readByte());
				
				switch(request.getLengMachOrg()){
					case EBCDIC:
						infoLog.append("Lenguaje maquina: EBCDIC; ");
						break;
					case ASCII:
						infoLog.append("Lenguaje maquina: ASCII; ");
						break;
				}
			} catch (Exception e) {
				Codes codigo = Codes.ERR_LENG;
				
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje());
				
				LOGGER.error(codigo.getMensaje(), e);
				
				//enviaremos al cliente el mensaje correspondiente al error
				return;
			}

			try {
				request.setValCrl(peticion.readByte());
				
				switch(request.getValCrl()){
					case NO_VERIFICACION:
						infoLog.append("No verificacion OCSP ni CRL; ");
						break;
					case OCSP:
						infoLog.append("Verificacion OCSP; ");
						break;
					case CRL:
						infoLog.append("Verificacion CRL; ");
						break;
					case OCSP_O_CRL:
						infoLog.append("Verificacion OCSP o CRL; ");
						break;
				}
			} catch (Exception e) {
				Codes codigo = Codes.ERR_CRLS;
				
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje());
				
				LOGGER.error(codigo.getMensaje(), e);
				
				//enviaremos al cliente el mensaje correspondiente al error
				return;
			}

			try {
				request.setZip(peticion.readByte());
				
				switch(request.getZip()){
					case DESZIPEAR:
						infoLog.append("Descomprimir; ");
						break;
					case NO_DESZIPEAR:
						infoLog.append("No descomprimir; ");
						break;
				}
			} catch (Exception e) {
				Codes codigo = Codes.ERR_ZIP;
				
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje());
				
				LOGGER.error(codigo.getMensaje(), e);
				
				//enviaremos al cliente el mensaje correspondiente al error
				return;
			}

			try {
				request.setCifrado(peticion.readByte());
				
				switch(request.getCifrado()){
					case NO_DESCIFRAR:
						infoLog.append("No descifrar; ");
						break;
					case DESCIFRAR:
						infoLog.append("Descifrar; ");
						break;
				}
			} catch (Exception e) {
				Codes codigo = Codes.ERR_CIFRADO;
				
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje());
				
				LOGGER.error(codigo.getMensaje(), e);
				
				//enviaremos al cliente el mensaje correspondiente al error
				return;
			}

			LOGGER.info(infoLog.toString());
			
			// leemos el resto del mensaje
			byte[] msg = leerBytes(peticion, size - 6);
			
			int nRead = msg.length;
			
			if(nRead + 6 != size)throw new IllegalArgumentException("No coinciden los datos leidos: " + (nRead + 6) + " con la longitud del mensaje " + size);
			
			leerRestoMensaje(msg, request);
		} catch (StopServerException e) {
			throw e;
		} catch (StatusServerException e) {
			throw e;
		} catch (Throwable e) {
			Codes codigo = null;
			
			if (e instanceof OutOfMemoryError) {
				codigo = Codes.ERR_MEMORY;
			} else if (e instanceof IllegalArgumentException) {
				codigo = Codes.ERR_REQUEST;
			} else {
				codigo = Codes.ERR_READ;
			}
	
			LOGGER.error(codigo.getMensaje(), e);

			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje());
		}
	}

	/**
	 * Lee como maximo el numero de bytes indicado, reservando memoria
	 * segun van llegando los datos.
	 *
	 * @param in DataInputStream del que se leen los datos.
	 * @param longitud numero de bytes a leer.
	 * @return los bytes leidos.
	 * @throws IOException si se produce un error de lectura.
	 */
	private static byte[] leerBytes(DataInputStream in, int longitud) throws IOException {
		if (longitud < 0) throw new NegativeArraySizeException("Longitud del resto del mensaje: " + longitud);

		byte[] bloque = new byte[8192];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(longitud, bloque.length));
		int restantes = longitud;

		while (restantes > 0) {
			int n = in.read(bloque, 0, Math.min(bloque.length, restantes));

			if (n < 0) break;

			buffer.write(bloque, 0, n);
			restantes -= n;
		}

		return buffer.toByteArray();
	}

	/**
	 * Metodo que lee el resto del mensaje.
	 *
	 * @param msg array de bytes del resto del mensaje.
	 * @param request Objeto Request
	 */
	private void leerRestoMensaje(byte[] msg, Request request) {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		StringBuffer infoLog = null;

		try {
			LOGGER.debug("Llamada a Editran/XAdES: ");

			bais = new ByteArrayInputStream(msg);
			dis = new DataInputStream(bais);
			infoLog = new StringBuffer();
			
			int longitud;//longitud en 2 bytes sin signo del campo siguiente
			byte[] bytesCampo;
			byte idCampo;
			
			//ahora sigue un campo de 11 bytes libres
			dis.read(new byte[11], 0, 11);

			//el fichero de entrada es obligatorio y viene identificado con un 1
			if (dis.readByte() != 1) {
				Codes codigo = Codes.ERR_ID_FICH_IN;
				
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje());
				
				LOGGER.error(codigo.getMensaje());
				
				return;
			}
			
			//son enteros sin signo, entre 0 y 65535
			longitud = dis.readUnsignedShort();
			
			if (longitud < 1){
				Codes codigo = Codes.ERR_LEN_PATH_FILE_IN;
				
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje());
				
				LOGGER.error(codigo.getMensaje());
				
				return;
			}
			
			bytesCampo = new byte[longitud];
			
			dis.read(bytesCampo, 0, longitud);
			
			try {
				request.setNameFileIn(charset != null ? new String(bytesCampo, charset) : new String(bytesCampo));
			} catch (UnsupportedEncodingException e) {
				LOGGER.error("Charset no reconocido", e);
				
				request.setNameFileIn(new String(bytesCampo));
			}
			
			infoLog.append("Fichero de entrada: " + request.getNameFileIn() + "; ");
			
			//Siguiente parte de mensaje opcional, si viene un 2 empieza el fichero auxiliar
			try {
				idCampo = dis.readByte();
			} catch (Exception e) {
				idCampo = 0;
			}
			
			if (idCampo == 2){
					longitud = dis.readUnsignedShort();
				
				if (longitud < 1){
					Codes codigo = Codes.ERR_LEN_PATH_FILE_AUX;
					
					request.setRetProc(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje());
					
					LOGGER.error(codigo.getMensaje());
					
					return;
				}
				
				bytesCampo = new byte[longitud];
				
				dis.read(bytesCampo, 0, longitud);
				
				try {
					request.setNameFileAux(charset != null ? new String(bytesCampo, charset) : new String(bytesCampo));
				} catch (UnsupportedEncodingException e) {
					LOGGER.error("Charset no reconocido", e);
					
					request.setNameFileAux(new String(bytesCampo));
				}
				
				if(request.getFunPet().equals(Request.PETICION.FIRMA) || request.getFunPet().equals(Request.PETICION.FIRMAM)){
					infoLog.append("Fichero con las firmas previas: " + request.getNameFileAux() + "; ");
				} else {
					infoLog.append("Fichero de datos original: " + request.getNameFileAux() + "; ");
				}
				
				try {
					idCampo = dis.readByte();
				} catch (EOFException e) {
					idCampo = 0;
				}
			}
			
			//Siguiente parte de mensaje opcional
			if (idCampo == 3) {
				longitud = dis.readUnsignedShort();
				
				if (longitud < 1){
					Codes codigo = Codes.ERR_LEN_PATH_FILE_OUT;
					
					request.setRetProc(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje());
					
					LOGGER.error(codigo.getMensaje());
					
					return;
				}
				
				bytesCampo = new byte[longitud];
				
				dis.read(bytesCampo, 0, longitud);
				
				try {
					request.setNameFileOut(charset != null ? new String(bytesCampo, charset) : new String(bytesCampo));
				} catch (UnsupportedEncodingException e) {
					LOGGER.error("Charset no reconocido", e);

					request.setNameFileOut(new String(bytesCampo));
				}
				
				infoLog.append("Fichero de salida: " + request.getNameFileOut() + "; ");
				
				try {
					idCampo = dis.readByte();
				} catch (EOFException e) {
					idCampo = 0;
				}
			}
			
			if (idCampo == 4) {
				longitud = dis.readUnsignedShort();
				
				if (longitud < 1){
					Codes codigo = Codes.ERR_LEN_PATH_FILE_OUT_DN;
					
					request.setRetProc(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje());
					
					LOGGER.error(codigo.getMensaje());
					
					return;
				}
				
				bytesCampo = new byte[longitud];
								
				dis.read(bytesCampo, 0, longitud);
				
				try {
					request.setNameFileOutDn(charset != null ? new String(bytesCampo, charset) : new String(bytesCampo));
				} catch (UnsupportedEncodingException e) {
					LOGGER.error("Charset no reconocido", e);

					request.setNameFileOutDn(new String(bytesCampo));
				}
				
				infoLog.append("Fichero de salida DN: " + request.getNameFileOutDn() + "; ");
				
				try {
					idCampo = dis.readByte();
				} catch (EOFException e) {
					idCampo = 0;
				}
			}
			
			//Siguiente parte de mensaje opcional
			if (idCampo == 5) {
				longitud = dis.readUnsignedShort();
				
				if (longitud < 1){
					Codes codigo = Codes.ERR_LEN_PATH_FILE_OUT;
					
					request.setRetProc(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje());
					
					LOGGER.error(codigo.getMensaje());
					
					return;
				}
				
				bytesCampo = new byte[longitud];
				
				dis.read(bytesCampo, 0, longitud);
				
				try {
					request.setPlantillaOPolitica(charset != null ? new String(bytesCampo, charset) : new String(bytesCampo));
				} catch (UnsupportedEncodingException e) {
					LOGGER.error("Charset no reconocido", e);

					request.setPlantillaOPolitica(new String(bytesCampo));
				}
				
				switch(request.getFunPet()){
					case FIRMA:
					case FIRMAM:
						infoLog.append("Plantilla: " + request.getPlantillaOPolitica() + "; ");
						break;
					case VERIFICA:
					case VERIFICAM:
						infoLog.append("Politica: " + request.getPlantillaOPolitica() + "; ");
						break;
				}
				
				try {
					idCampo = dis.readByte();
				} catch (EOFException e) {
					idCampo = 0;
				}
			}
			
			LOGGER.info(infoLog.toString());
			infoLog.setLength(0);
			
			if(request.getFunPet().equals(Request.PETICION.FIRMA) || request.getFunPet().equals(Request.PETICION.FIRMAM)){
				int i = 1;
				
				while(idCampo == 6){
					infoLog.append("Informacion certificado " + (i++) + ": ");
					
					String keyStore = null;
					String certFirmante = null;
					String usuarioRACF = null;
					String keyStoreContrafirmado = null;
					String certFirmanteContrafirmado = null;
					String usuarioRACFContrafirmado = null;
					String ciudad = null;
					String provincia = null;
					String codigoPostal = null;
					String pais = null;
					String rol = null;
					String accion = null;
					
					longitud = dis.readUnsignedShort();
					
					if (longitud < 0){
						Codes codigo = Codes.ERR_LEN_PATH_KEYSTORE;
						
						request.setRetProc(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje());
						
						LOGGER.error(codigo.getMensaje());
						
						return;
					}
					
					if(longitud != 0) {
						bytesCampo = new byte[longitud];
						
						dis.read(bytesCampo, 0, longitud);
						
						try {
							keyStore = charset != null ? new String(bytesCampo, charset) : new String(bytesCampo);
						} catch (UnsupportedEncodingException e) {
							LOGGER.error("Charset no reconocido", e);

							keyStore = new String(bytesCampo);
						}
						
						infoLog.append("KeyStore, token o anillo RACF: " + keyStore + "; ");
					}
					
					//Identificador_Certificado length
					longitud = dis.readUnsignedShort();
					
					if (longitud < 1){
						Codes codigo = Codes.ERR_LEN_ID_CERT;
						
						request.setRetProc(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje());
						
						LOGGER.error(codigo.getMensaje());
						
						return;
					}
					
					//Identificador_Certificado
					bytesCampo = new byte[longitud];
					
					dis.read(bytesCampo, 0, longitud);
					
					try {
						certFirmante = charset != null ? new String(bytesCampo, charset) : new String(bytesCampo);
					} catch (UnsupportedEncodingException e) {
						LOGGER.error("Charset no reconocido", e);

						certFirmante = new String(bytesCampo);
					}
					
					infoLog.append("Identificador del certificado: " + certFirmante + "; ");
					
					//Usuario_RACF length
					longitud = dis.readUnsignedShort();
					
					if (longitud < 0){
						Codes codigo = Codes.ERR_LEN_USUARIO_RACF;
						
						request.setRetProc(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje());
						
						LOGGER.error(codigo.getMensaje());
						
						return;
					}
					
					if(longitud != 0) {
						bytesCampo = new byte[longitud];
						
						dis.read(bytesCampo, 0, longitud);
						
						try {
							usuarioRACF = charset != null ? new String(bytesCampo, charset) : new String(bytesCampo);
						} catch (UnsupportedEncodingException e) {
							LOGGER.error("Charset no reconocido", e);

							usuarioRACF = new String(bytesCampo);
						}
						
						infoLog.append("Nombre del usuario de RACF: " + usuarioRACF + "; ");
					}
					
					try {
						idCampo = dis.readByte();
					} catch (EOFException e) {
						idCampo = 0;
					}
					
					if(idCampo == 7) {
						//Path_Keystore_del_contrafirmante length
						longitud = dis.readUnsignedShort();
						
						if (longitud < 0){
							Codes codigo = Codes.ERR_LEN_PATH_KEYSTORE;
							
							request.setRetProc(codigo.getCodigo());
							request.setErrorMsg(codigo.getMensaje());
							
							LOGGER.error(codigo.getMensaje());
							
							return;
						}
						
						if(longitud != 0){
							bytesCampo = new byte[longitud];
							
							//Path_Keystore_del_contrafirmante
							dis.read(bytesCampo, 0, longitud);
							
							try {
								keyStoreContrafirmado = charset != null ? new String(bytesCampo, charset) : new String(bytesCampo);
							} catch (UnsupportedEncodingException e) {
								LOGGER.error("Charset no reconocido", e);

								keyStoreContrafirmado = new String(bytesCampo);
							}
							
							infoLog.append("KeyStore, token o anillo RACF del contrafirmante: " + keyStoreContrafirmado + "; ");
						}
						
						//Identificador_Certificado_Contrafirmante length
						longitud = dis.readUnsignedShort();
						
						if (longitud < 1){
							Codes codigo = Codes.ERR_LEN_ID_CERT;
							
							request.setRetProc(codigo.getCodigo());
							request.setErrorMsg(codigo.getMensaje());
							
							LOGGER.error(codigo.getMensaje());
							
							return;
						}
						
						//Identificador_Certificado_Contrafirmante
						bytesCampo = new byte[longitud];
						
						dis.read(bytesCampo, 0, longitud);
						
						try {
							certFirmanteContrafirmado = charset != null ? new String(bytesCampo, charset) : new String(bytesCampo);
						} catch (UnsupportedEncodingException e) {
							LOGGER.error("Charset no reconocido", e);

							certFirmanteContrafirmado = new String(bytesCampo);
						}
						
						infoLog.append("Identificador del certificado contrafirmante: " + certFirmanteContrafirmado + "; ");
						
						//Usuario_RACF_Contrafirmante length
						longitud = dis.readUnsignedShort();
						
						if (longitud < 0){
							Codes codigo = Codes.ERR_LEN_USUARIO_RACF;
							
							request.setRetProc(codigo.getCodigo());
							request.setErrorMsg(codigo.getMensaje());
							
							LOGGER.error(codigo.getMensaje());
							
							return;
						}
						
						if(longitud != 0) {
							bytesCampo = new byte[longitud];
							
							dis.read(bytesCampo, 0, longitud);
							
							try {
								usuarioRACFContrafirmado = charset != null ? new String(bytesCampo, charset) : new String(bytesCampo);
							} catch (UnsupportedEncodingException e) {
								LOGGER.error("Charset no reconocido", e);

								usuarioRACFContrafirmado = new String(bytesCampo);
							}
							
							infoLog.append("Nombre del usuario de RACF del certificado contrafirmante: " + usuarioRACFContrafirmado + "; ");
						}
						
						try {
							idCampo = dis.readByte();
						} catch (EOFException e) {
							idCampo = 0;
						}
					}
					
					if(idCampo == 8) {
						//Longitud_Ciudad
						longitud = dis.readUnsignedShort();
						
						if (longitud < 0){
							Codes codigo = Codes.ERR_LEN_LUGAR;
							
							request.setRetProc(codigo.getCodigo());
							request.setErrorMsg(codigo.getMensaje());
							
							LOGGER.error(codigo.getMensaje());
							
							return;
						}
						
						if(longitud != 0) {
							bytesCampo = new byte[longitud];
							
							dis.read(bytesCampo, 0, longitud);
							
							try {
								ciudad = charset != null ? new String(bytesCampo, charset) : new String(bytesCampo);
							} catch (UnsupportedEncodingException e) {
								LOGGER.error("Charset no reconocido", e);

								ciudad = new String(bytesCampo);
							}
							
							infoLog.append("Ciudad: " + ciudad + "; ");
						}
						
						//Longitud_Provincia
						longitud = dis.readUnsignedShort();
						
						if (longitud < 0){
							Codes codigo = Codes.ERR_LEN_LUGAR;
							
							request.setRetProc(codigo.getCodigo());
							request.setErrorMsg(codigo.getMensaje());
							
							LOGGER.error(codigo.getMensaje());
							
							return;
						}
						
						if(longitud != 0) {
							bytesCampo = new byte[longitud];
							
							dis.read(bytesCampo, 0, longitud);
							
							try {
								provincia = charset != null ? new String(bytesCampo, charset) : new String(bytesCampo);
							} catch (UnsupportedEncodingException e) {
								LOGGER.error("Charset no reconocido", e);

								provincia = new String(bytesCampo);
							}
							
							infoLog.append("Provincia: " + provincia + "; ");
						}
						
						//Longitud_Codigo_Postal
						longitud = dis.readUnsignedShort();
						
						if (longitud < 0){
							Codes codigo = Codes.ERR_LEN_LUGAR;
							
							request.setRetProc(codigo.getCodigo());
							request.setErrorMsg(codigo.getMensaje());
							
							LOGGER.error(codigo.getMensaje());
							
							return;
						}
						
						if(longitud != 0) {
							bytesCampo = new byte[longitud];
							
							dis.read(bytesCampo, 0, longitud);
							
							try {
								codigoPostal = charset != null ? new String(bytesCampo, charset) : new String(bytesCampo);
							} catch (UnsupportedEncodingException e) {
								LOGGER.error("Charset no reconocido", e);

								codigoPostal = new String(bytesCampo);
							}
							
							infoLog.append("Codigo postal: " + codigoPostal + "; ");
						}
						
						//Longitud_Pais
						longitud = dis.readUnsignedShort();
						
						if (longitud < 0){
							Codes codigo = Codes.ERR_LEN_LUGAR;
							
							request.setRetProc(codigo.getCodigo());
							request.setErrorMsg(codigo.getMensaje());
							
							LOGGER.error(codigo.getMensaje());
							
							return;
						}
						
						if(longitud != 0) {
							bytesCampo = new byte[longitud];
							
							dis.read(bytesCampo, 0, longitud);
							
							try {
								pais = charset != null ? new String(bytesCampo, charset) : new String(bytesCampo);
							} catch (UnsupportedEncodingException e) {
								LOGGER.error("Charset no reconocido", e);

								pais = new String(bytesCampo);
							}
							
							infoLog.append("Pais: " + pais + "; ");
						}
						
						try {
							idCampo = dis.readByte();
						} catch (EOFException e) {
							idCampo = 0;
						}
					}
					
					if(idCampo == 9) {
						//Longitud_Rol
						longitud = dis.readUnsignedShort();
						
						if (longitud < 0){
							Codes codigo = Codes.ERR_LEN_ROL;
							
							request.setRetProc(codigo.getCodigo());
							request.setErrorMsg(codigo.getMensaje());
							
							LOGGER.error(codigo.getMensaje());
							
							return;
						}
						
						bytesCampo = new byte[longitud];
						
						dis.read(bytesCampo, 0, longitud);
						
						try {
							rol = charset != null ? new String(bytesCampo, charset) : new String(bytesCampo);
						} catch (UnsupportedEncodingException e) {
							LOGGER.error("Charset no reconocido", e);

							rol = new String(bytesCampo);
						}
						
						infoLog.append("Rol del firmante: " + rol + "; ");
						
						try {
							idCampo = dis.readByte();
						} catch (EOFException e) {
							idCampo = 0;
						}
					}
					
					if(idCampo == 10) {
						//Longitud_Accion
						longitud = dis.readUnsignedShort();
						
						if (longitud < 1){
							Codes codigo = Codes.ERR_LEN_ACCION;
							
							request.setRetProc(codigo.getCodigo());
							request.setErrorMsg(codigo.getMensaje());
							
							LOGGER.error(codigo.getMensaje());
							
							return;
						}
						
						bytesCampo = new byte[longitud];
						
						dis.read(bytesCampo, 0, longitud);
						
						try {
							accion = charset != null ? new String(bytesCampo, charset) : new String(bytesCampo);
						} catch (UnsupportedEncodingException e) {
							LOGGER.error("Charset no reconocido", e);

							accion = new String(bytesCampo);
						}
						
						infoLog.append("Accion del firmante: " + accion + "; ");
						
						try {
							idCampo = dis.readByte();
						} catch (EOFException e) {
							idCampo = 0;
						}
					}
					
					CertFirmante contraFirmante = null;
					
					if(certFirmanteContrafirmado != null){
						contraFirmante = new CertFirmante(keyStoreContrafirmado, certFirmanteContrafirmado, usuarioRACFContrafirmado, null, new DatosOpcionalesFirmante(null, null, null, null, null, null));
					}
					
					request.getCertsFirmantes().add(
						new CertFirmante(
							keyStore,
							certFirmante, 
							usuarioRACF, 
							contraFirmante,
							new DatosOpcionalesFirmante(ciudad, provincia, codigoPostal, pais, rol, accion)
						) 
					);
				}
				
				if(request.getCertsFirmantes().isEmpty()){
					Codes codigo = Codes.ERR_CERTS_VACIO;
					
					request.setRetProc(codigo.getCodigo());
					request.setErrorMsg(codigo.getMensaje());
					
					LOGGER.error(codigo.getMensaje());
					
					return;
				}
			}
			
			if(request.getFunPet().equals(Request.PETICION.VERIFICA) || request.getFunPet().equals(Request.PETICION.VERIFICAM)){
				String json = null;

				if(idCampo == 11) {
					//Longitud_json_reglas
					longitud = dis.readUnsignedShort();
					
					if (longitud < 0){
						Codes codigo = Codes.ERR_LEN_REGLAS;
						
						request.setRetProc(codigo.getCodigo());
						request.setErrorMsg(codigo.getMensaje());
						
						LOGGER.error(codigo.getMensaje());
						
						return;
					}
					
					if(longitud != 0) {
						bytesCampo = new byte[longitud];
						
						dis.read(bytesCampo, 0, longitud);
						
						try {
							json = charset != null ? new String(bytesCampo, charset) : new String(bytesCampo);
						} catch (UnsupportedEncodingException e) {
							LOGGER.error("Charset no reconocido", e);

							json = new String(bytesCampo);
						}
						
						request.setPathReglas(json);
						
						infoLog.append("Ruta del json con las reglas: " + json + "; " );
						
						try {
							idCampo = dis.readByte();
						} catch (EOFException e) {
							idCampo = 0;
						}
					}
				}
			}

			// Se controlan las posibles excepciones para devolver un error.
			try {
				LOGGER.info(infoLog.toString());
				
				leerFicheroConfiguracion(request);
			} catch (Exception e) {
				Codes codigo = Codes.ERR_READ_CFG;
				//guardar en log
				LOGGER.error(codigo.getMensaje(), e);
				request.setRetProc(codigo.getCodigo());
				request.setErrorMsg(codigo.getMensaje());

				return;
			}
			
			request.setRetProc(Codes.OK.getCodigo());
		} catch (IOException e) {
			Codes codigo = Codes.ERR_READ;
			
			LOGGER.error(codigo.getMensaje(), e);
			
			request.setRetProc(codigo.getCodigo());
			request.setErrorMsg(codigo.getMensaje());
			
			return;
		} finally {
			IOUtils.closeQuietly(dis);
			IOUtils.closeQuietly(bais);
		}
	}

	/**
	 * Metodo que escribe la respuesta del servidor.
	 *
	 * <p>
	 * Estructura del mensaje de salida:<br>
	 *
	 * <ul>
	 * <li>Control&nbsp;&nbsp;&nbsp;&nbsp;-- longitud del mensaje --</li>
	 * <li>Estado_del_programa&nbsp;&nbsp;&nbsp;&nbsp;-- si la firma/contrafirma/verificacion ha tenido exito o no --</li>
	 * <li>Estado_de_las_funciones&nbsp;&nbsp;&nbsp;&nbsp;-- si la llamada a la funcion ha tenido exito o no --</li>
	 * <li>Lenguaje_Maquina&nbsp;&nbsp;&nbsp;&nbsp;-- indica el lenguaje maquina del resto del mensaje de salida --</li>
	 * <li>Longitud_mensaje_error&nbsp;&nbsp;&nbsp;&nbsp;-- numero de bytes ocupados por el mensaje de error --</li>
	 * <li>Mensaje_error&nbsp;&nbsp;&nbsp;&nbsp;-- mensaje del error producido, si lo hubiere --</li>
	 * <li>Indicador&nbsp;&nbsp;&nbsp;&nbsp;-- un byte que depende de la funcion y del modo de firma --</li>
	 * <li>Campo reservado: 9 bytes</li>
	 * <li>DNs&nbsp;&nbsp;&nbsp;&nbsp;-- DNs de los firmantes, si los hubiere --</li>
	 * </ul>
	 * </p>
	 *
	 * @param output OutputStream del cliente
	 * @param request Objeto Request
	 * @param plantilla Objeto PlantillaXAdES. Puede ser null.
	 * @param dn List<byte[]> con los DN de los firmantes.
	 */
	public void escribirRespuesta(OutputStream output, Request request, PlantillaXAdES plantilla, List<byte[]> dn) {
		LOGGER.debug("AreaComunicacion.escribirRespuesta-->");

		ByteArrayOutputStream baos = null;
		ByteArrayOutputStream baos2 = null;
		DataOutputStream dos = null;
		DataOutputStream dos2 = null;

		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			//Escribir en el response del socket la información del Response
			//Codigo Respuesta
			dos.writeByte(request.getRetVal());
			
			//Codigo de las funciones
			dos.writeByte(request.getRetProc());
			
			//Lenguaje maquina
			dos.write(request.getLengMachOrg() == Request.LENGUAJE.EBCDIC ? 0 : 1);


			if(request.getRetProc() == Codes.OK.getCodigo() && request.getRetVal() == Codes.OK.getCodigo()){
				//Indicamos longitud del mensaje de error a 0
				dos.writeByte(0);
			} else{
				//Longitud del mensaje, en bytes y como mucho 255.
				byte[] mensaje = request.getErrorMsg().getBytes();
				int longitud = Math.min(mensaje.length, 255);
				
				dos.writeByte(longitud);
				
				//Mensaje del error
				dos.write(mensaje, 0, longitud);
			}
			
			// Sin funcion (codigo de funcion incorrecto o error de lectura) el indicador es 0
			if(request.getFunPet() == null){
				dos.writeByte(0);
			} else switch(request.getFunPet()){
				case FIRMA:
				case FIRMAM:
					if(request.getModoFirma() == Request.MODO_FIRMA.PKCS7_ATTACHED){
						dos.writeByte(0);
					} else if(request.getModoFirma() == Request.MODO_FIRMA.PKCS7_DETACHED){
						dos.writeByte(1);
					} else {
						if(plantilla != null && (plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.ENVELOPING_IMPLICITA)
								|| plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.DETACHED_INTERNA_IMPLICITA) 
								|| plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.ENVELOPED) 
								|| plantilla.getFirma().getModoFirma().equals(ModoFirmaTy.DETACHED_INTERNA_EXPLICITA_UNFICH)))
							dos.writeByte(0);
						else
							dos.writeByte(1);
					}
					break;
				case VERIFICA:
				case VERIFICAM:
					dos.writeByte(0);
					break;
			}

			//Campo reservado
			for(int i = 0; i < 9; i++){
				dos.writeByte(0);
			}
			
			// Los DN se devuelven con los códigos OK, WARN_FIRMA, WARN_VALIDACION, ERR_REGLAS o INFO_NO_REGLAS
			if(request.getRetVal() == Codes.OK.getCodigo() || request.getRetVal() == Codes.WARN_FIRMA.getCodigo() || request.getRetVal() == Codes.WARN_VALIDACION.getCodigo() || request.getRetVal() == Codes.ERR_REGLAS.getCodigo() || request.getRetVal() == Codes.INFO_NO_REGLAS.getCodigo()){
				for(int i = 0; i < dn.size(); i++){
					//Identificador del DN
					dos.writeByte(1);

					dos.writeShort(dn.get(i).length);

					dos.write(dn.get(i), 0, dn.get(i).length);
				}
			}
			dos.flush();
			
			//...acabar de escribir
			baos2 = new ByteArrayOutputStream();
			dos2 = new DataOutputStream(baos2);
			
			//longitud
			dos2.writeInt(dos.size());
			dos2.write(baos.toByteArray(), 0, dos.size());
			dos2.flush();
			
			output.write(baos2.toByteArray());
			output.flush();
		} catch (IOException e) {
			LOGGER.error(Codes.ERR_WRITE_REQUEST.getMensaje(),e);
		} finally {
			IOUtils.closeQuietly(dos);
			IOUtils.closeQuietly(baos);
			IOUtils.closeQuietly(dos2);
			IOUtils.closeQuietly(baos2);

			LOGGER.debug("<--AreaComunicacion.escribirRespuesta");
		}
	}

	/**
	 * Metodo que escribe en el socket "OK" si el servidor está activo
	 *
	 * @param output DataOutputStream del socket
	 */
	public void escribirStatus(DataOutputStream output) {
		try {
			output.writeChars("OK");
			output.flush();
		} catch (IOException e) {
			LOGGER.error("Error: Error al escribir en el buffer de escritura el estado del servidor");
			LOGGER.error(Codes.ERR_WRITE_REQUEST.getMensaje(),e);
		}
	}
	
	/**
	 * Metodo que lee el fichero de configuración.
	 * <p>
	 * Lee los parametros del fichero de configuración.
	 * </p>
	 *
	 * @param request Objeto Request en el que se guardan los parametros.
	 */
	private void leerFicheroConfiguracion(Request request) throws Exception {
		//Si el fichero de configuración no existe no se hace nada
		if(!ManejoFicheros.exists("conf" + System.getProperty("file.separator") + "xades.properties", request.getLengMachOrg())) return;

		InputStream in = null;

		try {
			PropertiesEx defaultProps = new PropertiesEx();
			StringBuffer infoLog = new StringBuffer();
			
			in = ManejoFicheros.getInputStream("conf" + System.getProperty("file.separator") + "xades.properties", request.getLengMachOrg());
			
			defaultProps.load(in);

			if(defaultProps.getProperty("tipoAlmacen") != null && !defaultProps.getProperty("tipoAlmacen").trim().isEmpty()){
				request.setTipoAlmacen(defaultProps.getProperty("tipoAlmacen").trim());
				infoLog.append("Tipo Almacen: " + request.getTipoAlmacen() + "; ");
			}
			
			//Para cada almacen puede haber unos parametros.
			switch(request.getTipoAlmacen()){
				case FICHERO:
					if(defaultProps.getProperty("pathTrustStore") != null && !defaultProps.getProperty("pathTrustStore").trim().isEmpty()){
						request.setPathTrustStore(defaultProps.getProperty("pathTrustStore").trim());
						infoLog.append("TrustStore: " + request.getPathTrustStore() + "; ");
					}
						
					if(defaultProps.getProperty("passTrustStore") != null && !defaultProps.getProperty("passTrustStore").trim().isEmpty()){
						request.setPassTrustStore(Rijndael.decrypt(Hex.decodeHex(defaultProps.getProperty("passTrustStore").trim().toCharArray())));
						infoLog.append("Password TrustStore: *****; ");
					}
						
					if(defaultProps.getProperty("pathKeyStore") != null && !defaultProps.getProperty("pathKeyStore").trim().isEmpty()){
						request.setPathKeyStoreDefecto(defaultProps.getProperty("pathKeyStore").trim());
						infoLog.append("KeyStore por defecto: " + request.getPathKeyStoreDefecto() + "; ");
					}
					break;
					
				case RACF:
					if(defaultProps.getProperty("anilloDefecto") != null && !defaultProps.getProperty("anilloDefecto").trim().isEmpty()){
						request.setPathKeyStoreDefecto(defaultProps.getProperty("anilloDefecto").trim());
						infoLog.append("Nombre del anillo por defecto: " + request.getPathKeyStoreDefecto() + "; ");
					}
					
					if(defaultProps.getProperty("usuarioDefecto") != null && !defaultProps.getProperty("usuarioDefecto").trim().isEmpty()){
						request.setUsuarioRACFDefecto(defaultProps.getProperty("usuarioDefecto").trim());
						infoLog.append("Nombre del usuario por defecto: " + request.getUsuarioRACFDefecto() + "; ");
					}
					break;
					
				case HSM:
					if(defaultProps.getProperty("pathLibreria") != null && !defaultProps.getProperty("pathLibreria").trim().isEmpty()){
						request.setPathLibreria(defaultProps.getProperty("pathLibreria").trim());
						infoLog.append("Ruta a la libreria nativa del HSM: " + request.getPathLibreria() + "; ");
					}
					
					if(defaultProps.getProperty("tokenCA") != null && !defaultProps.getProperty("tokenCA").trim().isEmpty()){
						request.setPathTrustStore(defaultProps.getProperty("tokenCA").trim());
						infoLog.append("Nombre del token de las CA: " + request.getPathTrustStore() + "; ");
					}
					
					if(defaultProps.getProperty("passTokenCA") != null && !defaultProps.getProperty("passTokenCA").trim().isEmpty()){
						request.setPassTrustStore(Rijndael.decrypt(Hex.decodeHex(defaultProps.getProperty("passTokenCA").trim().toCharArray())));
						infoLog.append("Password del token de las CA: *****; ");
					}
					
					if(defaultProps.getProperty("tokenDefecto") != null && !defaultProps.getProperty("tokenDefecto").trim().isEmpty()){
						request.setPathKeyStoreDefecto(defaultProps.getProperty("tokenDefecto").trim());
						infoLog.append("Nombre del token por defecto: " + request.getPathKeyStoreDefecto() + "; ");
					}
					break;
			}

			if(defaultProps.getProperty("pathCertificados") != null && !defaultProps.getProperty("pathCertificados").trim().isEmpty()){
				request.setPathCertificados(defaultProps.getProperty("pathCertificados").trim());
				infoLog.append("Path certificados: " + request.getPathCertificados() + "; ");
			}
			
			if(defaultProps.getProperty("ipEditranOcsp") != null && !defaultProps.getProperty("ipEditranOcsp").trim().isEmpty()){
				request.setIpEditranOcsp(defaultProps.getProperty("ipEditranOcsp").trim());
				infoLog.append("IP Editran/OCSP: " + request.getIpEditranOcsp() + "; ");
			}
				
			if(defaultProps.getProperty("puertoEditranOcsp") != null && !defaultProps.getProperty("puertoEditranOcsp").trim().isEmpty()){
				request.setPuertoEditranOcsp(Integer.parseInt(defaultProps.getProperty("puertoEditranOcsp").trim()));
				infoLog.append("Puerto Editran/OCSP: " + request.getPuertoEditranOcsp() + "; ");
			}
				
			if(defaultProps.getProperty("ipProxy") != null && !defaultProps.getProperty("ipProxy").trim().isEmpty()){
				request.setIpProxy(defaultProps.getProperty("ipProxy").trim());
				infoLog.append("IP Proxy: " + request.getIpProxy() + "; ");
			}
			
			if(defaultProps.getProperty("puertoProxy") != null && !defaultProps.getProperty("puertoProxy").trim().isEmpty()){
				request.setPuertoProxy(Integer.parseInt(defaultProps.getProperty("puertoProxy").trim()));
				infoLog.append("Puerto Proxy: " + request.getPuertoProxy() + "; ");
			}					

			if(defaultProps.getProperty("userProxy") != null && !defaultProps.getProperty("userProxy").trim().isEmpty()){
				request.setUserProxy(defaultProps.getProperty("userProxy").trim());
				infoLog.append("User Proxy: " + request.getUserProxy() + "; ");
			}					

			if(defaultProps.getProperty("passProxy") != null && !defaultProps.getProperty("passProxy").trim().isEmpty()){
				request.setPassProxy(Rijndael.decrypt(Hex.decodeHex(defaultProps.getProperty("passProxy").trim().toCharArray())));
				infoLog.append("Password Proxy: *****");
			}
				
			if(defaultProps.getProperty("zOS") != null && defaultProps.getProperty("zOS").trim().equalsIgnoreCase("S")){
				request.setzOS(true);
				infoLog.append("Maquina zOS");
			}
			
			LOGGER.info(infoLog.toString());
			
			in.close();
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}

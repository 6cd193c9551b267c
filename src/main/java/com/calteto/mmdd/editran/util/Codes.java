/*
 * Maps each outcome of the signing and validation service to a numeric code and a Spanish message.
 * The code is kept as a byte so it can be written straight into the response fields or used as the
 * process exit status. Codes 0 to 4 cover success, warnings and informational results, and codes
 * from 10 upward are errors. Callers read the pair through getCodigo and getMensaje.
 */
package com.calteto.mmdd.editran.util;

/**
 * Codigos de retorno del servicio de firma. Cada codigo viaja en un byte de la respuesta
 * (retProc, retVal) y es el estado de salida de Peticion.main, por eso todos son distintos y
 * estan entre 0 y 127.
 */
public enum Codes {

	/**
	 * Values 0 to 4 leave a gap up to 10, where the error codes begin.
	 */
	OK(0, "Proceso correcto"),
	WARN_FIRMA(1, "Aviso: la firma se ha realizado con incidencias"),
	WARN_VALIDACION(2, "Aviso: la validacion se ha realizado con incidencias"),
	INFO_NO_REGLAS(3, "No se han definido reglas de validacion"),
	INFO_NO_REGLAS_FICHERO(4, "No hay reglas que apliquen a los datos del fichero"),
	/**
	 * The test requests in Peticiones start retVal at this code and retProc at OK before any
	 * processing runs.
	 */
	ERR_VAL_UNDEF(10, "Resultado de la validacion no definido"),
	ERR_UNEXPECTED(11, "Error inesperado"),
	ERR_MEMORY(12, "Memoria insuficiente"),
	ERR_PET(13, "Funcion de peticion incorrecta"),
	ERR_REQUEST(14, "Peticion incorrecta"),
	ERR_WRITE_REQUEST(15, "Error al escribir la respuesta de la peticion"),
	ERR_READ(16, "Error al leer la peticion"),
	ERR_READ_CFG(17, "Error al leer el fichero de configuracion"),
	ERR_LENG(18, "Lenguaje de la maquina origen incorrecto"),
	ERR_SIGNTYPE(19, "Modo de firma incorrecto"),
	ERR_ZIP(20, "Valor de compresion incorrecto"),
	ERR_CIFRADO(21, "Valor de cifrado incorrecto"),
	ERR_ID_FICH_IN(22, "Identificador de campo incorrecto"),
	ERR_LEN_PATH_FILE_IN(23, "Longitud incorrecta del nombre del fichero de entrada"),
	ERR_LEN_PATH_FILE_AUX(24, "Longitud incorrecta del nombre del fichero auxiliar"),
	ERR_LEN_PATH_FILE_OUT(25, "Longitud incorrecta del nombre del fichero de salida"),
	ERR_LEN_PATH_FILE_OUT_DN(26, "Longitud incorrecta del nombre del fichero de DNs"),
	ERR_LEN_PATH_KEYSTORE(27, "Longitud incorrecta del almacen de claves"),
	ERR_LEN_ID_CERT(28, "Longitud incorrecta del identificador del certificado"),
	ERR_LEN_USUARIO_RACF(29, "Longitud incorrecta del usuario RACF"),
	ERR_LEN_LUGAR(30, "Longitud incorrecta del lugar de firma"),
	ERR_LEN_ROL(31, "Longitud incorrecta del rol del firmante"),
	ERR_LEN_ACCION(32, "Longitud incorrecta de la accion del firmante"),
	ERR_LEN_REGLAS(33, "Longitud incorrecta del nombre del fichero de reglas"),
	ERR_CERTS_VACIO(34, "No se ha indicado ningun firmante"),
	ERR_READ_FILE_IN(35, "Error al leer el fichero de entrada"),
	ERR_READ_FILE_AUX(36, "Error al leer el fichero auxiliar"),
	ERR_NO_FILE_AUX(37, "No se ha indicado el fichero auxiliar"),
	ERR_PARSE_FILE_IN(38, "Error al analizar el fichero de entrada"),
	ERR_WRITE_FILEOUT(39, "Error al escribir el fichero de salida"),
	ERR_WRITE_FILEOUT_DN(40, "Error al escribir el fichero de DNs"),
	ERR_WRITE_TMP(41, "Error al escribir un fichero temporal"),
	ERR_PLANTILLA(42, "Plantilla de firma incorrecta"),
	ERR_POLITICA(43, "La firma no cumple la politica de firma"),
	ERR_QUAL_PROPS(44, "Error en las propiedades cualificadas de la firma"),
	ERR_READ_KEYSTORE(45, "Error al leer el almacen de claves"),
	ERR_READ_TRUSTSTORE(46, "Error al leer el almacen de confianza"),
	ERR_READ_KEY(47, "Error al leer la clave del firmante"),
	ERR_GET_CERTIFICATE(48, "Error al obtener el certificado"),
	ERR_CODIFICAR_CERTIFICADO(49, "Error al codificar el certificado"),
	ERR_KEY_INFO(50, "Error en la informacion de clave de la firma"),
	ERR_SIGNED_INFO(51, "Error en la informacion firmada"),
	ERR_FIRMA(52, "Error al firmar"),
	ERR_CERT_CONTRAFIRMA(53, "No se ha encontrado la firma a contrafirmar"),
	ERR_URL_INCORRECTA_TS(54, "URL del servidor de sellado de tiempo incorrecta"),
	ERR_SIGNATURE_NOT_FOUND(55, "No se ha encontrado ninguna firma"),
	ERR_PARSE_SIGNATURE_ELEMENT(56, "Error al analizar el elemento de firma"),
	ERR_SIGNATURE_VALIDATION(57, "Firma no valida"),
	ERR_SIGNATURE_VALIDATION_INF(58, "Error al obtener la informacion de validacion de la firma"),
	ERR_SIGNATURE_VALIDATION_PROCESS(59, "Error en el proceso de validacion de la firma"),
	ERR_CA_UNAUTHORIZED(60, "Autoridad de certificacion no reconocida"),
	ERR_CERTIFICATE_EXPIRED(61, "Certificado caducado o aun no valido"),
	ERR_CERTIFICATE_REVOKED(62, "Certificado revocado"),
	ERR_CERTIFICATE_UNKNOWN(63, "Estado del certificado desconocido"),
	ERR_URL_OCSP_CRL(64, "No se ha encontrado la URL de OCSP o CRL del certificado"),
	ERR_CRLS(65, "Error al obtener la CRL"),
	ERR_LISTA_CRL(66, "Error al leer la lista de certificados revocados"),
	ERR_FALLO_CONEX(67, "Fallo en la conexion"),
	ERR_ABRIR_SOCKET(68, "Error al abrir la conexion con el servidor"),
	ERR_RESP_CONEX_XADES(69, "Respuesta incorrecta del servidor"),
	ERR_READ_REGLAS(70, "Error al leer el fichero de reglas"),
	ERR_CONTENT_REGLAS(71, "Contenido incorrecto del fichero de reglas"),
	ERR_REGLAS(72, "La firma no cumple las reglas de validacion"),
	ERR_LEE_FICH_NORMA(73, "Error al leer el fichero de datos de la norma"),
	/**
	 * The highest code in use is 74, well below the byte limit of 127.
	 */
	ERR_ESTRUC_FICH_NORMA(74, "Estructura incorrecta del fichero de datos de la norma");

	/**
	 * Stored narrowed to a byte, because that is the width of the response fields.
	 */
	private final byte codigo;
	private final String mensaje;

	Codes(int codigo, String mensaje) {
		// The cast keeps values from 0 to 127 unchanged. A value above 127 would wrap to a
		// negative number, for example 200 becomes -56, so any new code must stay in that range.
		this.codigo = (byte) codigo;
		this.mensaje = mensaje;
	}

	/**
	 * Returned as a signed byte. With all codes in the 0 to 127 range, it reads the same as an
	 * unsigned exit status.
	 */
	public byte getCodigo() {
		return codigo;
	}

	public String getMensaje() {
		return mensaje;
	}
}

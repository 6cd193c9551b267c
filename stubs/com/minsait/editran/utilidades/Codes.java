/*
 * Stand-in for the payment-file reader's com.minsait.editran.utilidades.Codes (not served by any
 * registry): the result codes of LeeFichero.
 */
package com.minsait.editran.utilidades;

public enum Codes {

	OK("Lectura correcta"),
	WARN("Lectura con avisos"),
	ERROR_NUM_PARAMETROS("Numero de parametros incorrecto"),
	ERROR_LENGUAJE("Lenguaje del fichero incorrecto (A ASCII, E EBCDIC)"),
	ERROR_ENCODING("Codificacion del fichero no soportada"),
	ERROR_ABRIR_ENTRADA("No se puede abrir el fichero de entrada"),
	ERROR_ESQUEMAS_XML("Error en los esquemas XML"),
	ERROR_NORMA_NO_TRATADA("El fichero no es de una norma tratada"),
	ERROR_FICHERO("El fichero no tiene la estructura de su norma");

	private final String mensaje;

	Codes(String mensaje) {
		this.mensaje = mensaje;
	}

	public String getMensaje() {
		return mensaje;
	}
}

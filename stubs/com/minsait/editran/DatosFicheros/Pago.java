/*
 * Part of the stand-in for the payment-file reader com.minsait.editran.DatosFicheros (not served by
 * any registry): one payment block of a credit transfer file, its debtor (NIF and suffix), account
 * and transfer type.
 */
package com.minsait.editran.DatosFicheros;

public class Pago {

	String nifFiguraPago;
	String sufijoFiguraPago;
	String cuenta;
	String tipoTransferencia;

	public String getNifFiguraPago() {
		return nifFiguraPago;
	}

	public String getSufijoFiguraPago() {
		return sufijoFiguraPago;
	}

	public String getCuenta() {
		return cuenta;
	}

	public String getTipoTransferencia() {
		return tipoTransferencia;
	}
}

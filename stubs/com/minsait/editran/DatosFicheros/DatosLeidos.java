/*
 * Part of the stand-in for the payment-file reader com.minsait.editran.DatosFicheros (not served by
 * any registry): what LeeFichero read of a file: norma, presenter (NIF and suffix), payments and the
 * largest and total amounts.
 */
package com.minsait.editran.DatosFicheros;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DatosLeidos {

	Norma norma = Norma.NO_TRATADA;
	String nifPresentador;
	String sufijoPresentador;
	final List<Pago> pagos = new ArrayList<Pago>();
	BigDecimal importeMayor = BigDecimal.ZERO;
	BigDecimal importeTotal = BigDecimal.ZERO;

	public Norma getNorma() {
		return norma;
	}

	public String getNifPresentador() {
		return nifPresentador;
	}

	public String getSufijoPresentador() {
		return sufijoPresentador;
	}

	public Pago[] getPagos() {
		return pagos.toArray(new Pago[0]);
	}

	public BigDecimal getImporteMayor() {
		return importeMayor;
	}

	public BigDecimal getImporteTotal() {
		return importeTotal;
	}

	@Override
	public String toString() {
		return "Norma " + norma.getCodigo() + ", presentador " + nifPresentador + sufijoPresentador + ", " + pagos.size()
				+ " pagos, importe mayor " + importeMayor + ", total " + importeTotal;
	}
}

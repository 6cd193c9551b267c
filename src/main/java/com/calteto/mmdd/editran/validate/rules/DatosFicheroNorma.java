/*
 * Copies the values that rules are matched against out of a DatosLeidos when it is built, then
 * exposes them only through getters. Presenter nif and sufijo come from the presenter fields of
 * dl, with the first payment as fallback. iban and tipoTransferencia come from the first payment
 * alone.
 */
package com.calteto.mmdd.editran.validate.rules;

import com.minsait.editran.DatosFicheros.DatosLeidos;

import java.math.BigDecimal;

public class DatosFicheroNorma {

	private Integer norma;
	private String nif;
	private String sufijo;
	private String iban;
	private String tipoTransferencia;
	private BigDecimal importeMayor;
	private BigDecimal importeTotal;

	public DatosFicheroNorma(DatosLeidos dl) {

		this.norma = (int) dl.getNorma().getCodigo();
		this.nif = dl.getNifPresentador();
		// getPagos must not return null, since its length is read directly. With zero payments,
		// iban and tipoTransferencia stay null, and so do nif and sufijo when the presenter left
		// them unset.
		if (this.nif == null && dl.getPagos().length != 0) {
			this.nif = dl.getPagos()[0].getNifFiguraPago();
		}
		this.sufijo = dl.getSufijoPresentador();
		if (this.sufijo == null && dl.getPagos().length != 0) {
			this.sufijo = dl.getPagos()[0].getSufijoFiguraPago();
		}
		if (dl.getPagos().length != 0) {
			this.iban = dl.getPagos()[0].getCuenta();
			this.tipoTransferencia = dl.getPagos()[0].getTipoTransferencia();
		}
		this.importeMayor = dl.getImporteMayor();
		this.importeTotal = dl.getImporteTotal();
	}

	public Integer getNorma() {
		return norma;
	}

	public String getNif() {
		return nif;
	}

	public String getSufijo() {
		return sufijo;
	}

	public String getIban() {
		return iban;
	}

	public String getTipoTransferencia() {
		return tipoTransferencia;
	}

	public BigDecimal getImporteMayor() {
		return importeMayor;
	}

	public BigDecimal getImporteTotal() {
		return importeTotal;
	}

}

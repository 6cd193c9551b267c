/*
 * Part of the stand-in for the payment-file reader com.minsait.editran.DatosFicheros (not served by
 * any registry): the norma of a file, by its code (34, transferencias).
 */
package com.minsait.editran.DatosFicheros;

public enum Norma {

	NO_TRATADA(0), NORMA_34(34);

	private final int codigo;

	Norma(int codigo) {
		this.codigo = codigo;
	}

	public int getCodigo() {
		return codigo;
	}
}

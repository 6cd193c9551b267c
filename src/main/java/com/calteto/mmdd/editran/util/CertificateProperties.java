package com.calteto.mmdd.editran.util;

import java.util.List;

/**
 * Datos de un certificado de un almacen tal como los muestran las herramientas de consola
 * (ObtenDN, EnvioDN, GestorTruststore): DNs en RFC1779, fechas de validez, numero de serie en
 * hexadecimal y los errores de validez encontrados.
 */
public class CertificateProperties {

	private final String alias;
	private final String subjectDN;
	private final String issuerDN;
	private final String startDate;
	private final String expDate;
	private final List<String> errors;
	private final String serialNumber;

	public CertificateProperties(String alias, String subjectDN, String issuerDN, String startDate, String expDate,
			List<String> errors, String serialNumber) {
		this.alias = alias;
		this.subjectDN = subjectDN;
		this.issuerDN = issuerDN;
		this.startDate = startDate;
		this.expDate = expDate;
		this.errors = errors;
		this.serialNumber = serialNumber;
	}

	public String getAlias() {
		return alias;
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	public String getIssuerDN() {
		return issuerDN;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getExpDate() {
		return expDate;
	}

	public List<String> getError() {
		return errors;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
}

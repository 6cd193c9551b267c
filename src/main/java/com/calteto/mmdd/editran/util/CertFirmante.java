/*
 * Describes one signer: where its key store is, its passwords, its certificate alias and a RACF
 * user, plus an optional counter-signer of the same type, so signers can be chained. The store and
 * alias fields are final. Only the counter-signer and the optional data can change after
 * construction.
 */
package com.calteto.mmdd.editran.util;

public class CertFirmante {
	private final String pathKeyStore;
	private final char[] passKeyStore;
	private final String idCertFirmante;
	private final char[] passKey;
	private final String usuarioRACF;
	private CertFirmante contraFirmante;
	private DatosOpcionalesFirmante datosOpcionales;
	
	/**
	 * This public constructor leaves both passwords null. Only subclasses or code in this package
	 * can supply them, through the protected constructor.
	 */
	public CertFirmante(String pathKeyStore, String idCertFirmante, String usuarioRACF, CertFirmante contraFirmante, DatosOpcionalesFirmante datosOpcionales) {
		this(pathKeyStore, null, idCertFirmante, null, usuarioRACF, contraFirmante, datosOpcionales);
	}
	
	protected CertFirmante(String pathKeyStore, char[] passKeyStore, String alias, char[] passKey, String usuarioRACF, CertFirmante contraFirmante, DatosOpcionalesFirmante datosOpcionales) {
		this.pathKeyStore = pathKeyStore;
		this.passKeyStore = passKeyStore;
		this.idCertFirmante = alias;
		this.passKey = passKey;
		this.usuarioRACF = usuarioRACF;
		this.contraFirmante = contraFirmante;
		this.datosOpcionales = datosOpcionales;
	}
	
	public String getPathKeyStore() {
		return pathKeyStore;
	}
	
	public char[] getPassKeyStore() {
		return passKeyStore;
	}
	
	public String getIdCertFirmante() {
		return idCertFirmante;
	}
	
	public char[] getPassKey() {
		return passKey;
	}
	
	public String getUsuarioRACF() {
		return usuarioRACF;
	}
	
	public CertFirmante getContraFirmante() {
		return contraFirmante;
	}
	
	public void setContraFirmante(CertFirmante contraFirmante) {
		this.contraFirmante = contraFirmante;
	}

	public DatosOpcionalesFirmante getDatosOpcionales() {
		return datosOpcionales;
	}

	public void setDatosOpcionales(DatosOpcionalesFirmante datosOpcionales) {
		this.datosOpcionales = datosOpcionales;
	}
}

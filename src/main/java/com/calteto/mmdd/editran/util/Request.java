/*
 * Holds the inputs and outcome of one signing or verification request as a serializable bean. Byte
 * codes passed to the enum setters are translated into nested enums, and any code those setters do
 * not recognise raises IllegalArgumentException naming the value. The other members are plain
 * accessors for file names, certificate store locations and passwords, proxy and OCSP endpoints, a
 * z/OS flag, and return codes with an error message. Getters for enum-backed fields return null
 * until the matching setter has succeeded.
 */
package com.calteto.mmdd.editran.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Request implements Serializable {

	/**
	 * setFunPet maps byte codes 0 to 3 onto these constants in declaration order.
	 */
	public static enum PETICION {
		FIRMA, VERIFICA, FIRMAM, VERIFICAM
	}

	/**
	 * setModoFirma maps byte codes 0 to 8 onto these constants in declaration order. For example,
	 * 6 gives PKCS7_ATTACHED.
	 */
	public static enum MODO_FIRMA {
		DETACHED_INTERNA_IMPLICITA, DETACHED_INTERNA_EXPLICITA, DETACHED_EXTERNA, ENVELOPING_IMPLICITA, ENVELOPING_EXPLICITA, ENVELOPED, PKCS7_ATTACHED, PKCS7_DETACHED, DETACHED_INTERNA_EXPLICITA_UNFICH
	}

	/**
	 * The byte codes do not follow declaration order: setLengMachOrg maps 0 to EBCDIC and 1 to
	 * ASCII.
	 */
	public static enum LENGUAJE {
		ASCII, EBCDIC
	}

	/**
	 * setValCrl maps byte codes 0 to 3 onto these constants in declaration order, so 0 means no
	 * revocation check.
	 */
	public static enum VERIFICACION {
		NO_VERIFICACION, OCSP, CRL, OCSP_O_CRL
	}

	public static enum ZIP {
		DESZIPEAR, NO_DESZIPEAR
	}

	public static enum CIFRADO {
		NO_DESCIFRAR, DESCIFRAR
	}

	private static final long serialVersionUID = 1L;
	// Bytes
	private PETICION funPet; // Funcion Peticion
	private MODO_FIRMA modoFirma; // Modo de firma
	private LENGUAJE lengMachOrg; // Lenguaje de la maquina origen
	private VERIFICACION valCrl; // Verificar CRL
	private ZIP zip; // Deszipear
	private CIFRADO cifrado; // Descifrar fichero recibido
	// Ficheros
	private String nameFileIn; // Nombre del fichero de entrada
	private String nameFileAux;
	private String nameFileOut; // Nombre del fichero de salida
	private String nameFileOutDn; // Nombre del fichero con los campos del DN
									// del certificado, solo para opcion Firma
	// Datos almacen
	private TIPO_ALMACEN tipoAlmacen; // Tipo almacén del certificado FICHERO,
										// HSM, RACF
	private String pathTrustStore; // Path del trustStore del servidor
	/**
	 * Kept as a raw byte array rather than a String; the setter stores whatever array it is given.
	 */
	private byte[] passTrustStore; // Password del trustStore del servidor
	private String pathKeyStoreDefecto; // Path del keyStore por defecto de firma
	private String pathCertificados; // Path general de los certificados del
										// servidor
	private String usuarioRACFDefecto; // Usuario RACF por defecto
	private String pathLibreria;
	// Datos servidor OCSP de EDITRAN
	private String ipEditranOcsp;
	/**
	 * Defaults to 0 until set; the setter stores any int without checking its range.
	 */
	private int puertoEditranOcsp;
	// Datos proxy
	private String ipProxy; // IP del proxy para conexiones con internet
	/**
	 * Defaults to 0 until set, like the OCSP port; no range check is applied.
	 */
	private int puertoProxy; // Puerto del proxy para conexiones con internet
	private String userProxy; // Usuario para acceso al proxy
	private byte[] passProxy; // Password para acceso al proxy
	// z/OS
	private boolean zOS;
	// Otros
	private String plantillaOPolitica; // xades, cades, a_xades, pdf, opc_xades,
										// xades_inst. Si fichero no es
										// encontrado se considera como ruta
	private List<CertFirmante> certsFirmantes;
	private String pathReglas; // Path fichero de reglas
	/**
	 * Stored and returned as given, with no mapping to an enum.
	 */
	private byte retProc; // Codigo de retorno procesar
	private byte retVal; // Codigo de retorno validar
	private String ErrorMsg; // Mensaje de error

	// Getters y setters
	
	public enum TIPO_ALMACEN {
		FICHERO, HSM, RACF
	}
	

	public PETICION getFunPet() {
		return funPet;
	}

	/**
	 * Only 0 to 3 are accepted, so 2 sets FIRMAM. Any other byte, including a negative one, throws
	 * and leaves the previous value in place.
	 */
	public void setFunPet(byte funPet) {
		switch (funPet) {
		case 0:
			this.funPet = PETICION.FIRMA;
			break;
		case 1:
			this.funPet = PETICION.VERIFICA;
			break;
		case 2:
			this.funPet = PETICION.FIRMAM;
			break;
		case 3:
			this.funPet = PETICION.VERIFICAM;
			break;
		// Rejected codes leave funPet unchanged, so a failed call after a successful one keeps the
		// older request type.
		default:
			throw new IllegalArgumentException("Valor invalido: "
					+ Byte.toString(funPet));
		}
	}

	public MODO_FIRMA getModoFirma() {
		return modoFirma;
	}

	/**
	 * Accepts 0 to 8, so 8 gives DETACHED_INTERNA_EXPLICITA_UNFICH. A 9 or any negative byte
	 * throws without changing the field.
	 */
	public void setModoFirma(byte modoFirma) {
		switch (modoFirma) {
		case 0:
			this.modoFirma = MODO_FIRMA.DETACHED_INTERNA_IMPLICITA;
			break;
		case 1:
			this.modoFirma = MODO_FIRMA.DETACHED_INTERNA_EXPLICITA;
			break;
		case 2:
			this.modoFirma = MODO_FIRMA.DETACHED_EXTERNA;
			break;
		case 3:
			this.modoFirma = MODO_FIRMA.ENVELOPING_IMPLICITA;
			break;
		case 4:
			this.modoFirma = MODO_FIRMA.ENVELOPING_EXPLICITA;
			break;
		case 5:
			this.modoFirma = MODO_FIRMA.ENVELOPED;
			break;
		case 6:
			this.modoFirma = MODO_FIRMA.PKCS7_ATTACHED;
			break;
		case 7:
			this.modoFirma = MODO_FIRMA.PKCS7_DETACHED;
			break;
		case 8:
			this.modoFirma = MODO_FIRMA.DETACHED_INTERNA_EXPLICITA_UNFICH;
			break;
		default:
			throw new IllegalArgumentException("Valor invalido: "
					+ Byte.toString(modoFirma));
		}
	}

	public LENGUAJE getLengMachOrg() {
		return lengMachOrg;
	}

	/**
	 * Callers must send 0 for EBCDIC and 1 for ASCII. Code 2 or higher throws.
	 */
	public void setLengMachOrg(byte lengMachOrg) {
		switch (lengMachOrg) {
		case 0:
			this.lengMachOrg = LENGUAJE.EBCDIC;
			break;
		case 1:
			this.lengMachOrg = LENGUAJE.ASCII;
			break;
		default:
			throw new IllegalArgumentException("Valor invalido: "
					+ Byte.toString(lengMachOrg));
		}
	}

	public VERIFICACION getValCrl() {
		return valCrl;
	}

	/**
	 * For example, 3 selects OCSP_O_CRL, and 4 throws IllegalArgumentException.
	 */
	public void setValCrl(byte valCrl) {
		switch (valCrl) {
		case 0:
			this.valCrl = VERIFICACION.NO_VERIFICACION;
			break;
		case 1:
			this.valCrl = VERIFICACION.OCSP;
			break;
		case 2:
			this.valCrl = VERIFICACION.CRL;
			break;
		case 3:
			this.valCrl = VERIFICACION.OCSP_O_CRL;
			break;
		default:
			throw new IllegalArgumentException("Valor invalido: "
					+ Byte.toString(valCrl));
		}
	}

	public ZIP getZip() {
		return zip;
	}

	public void setZip(byte zip) {
		switch (zip) {
		case 1:
			this.zip = ZIP.NO_DESZIPEAR;
			break;
		default:
			throw new IllegalArgumentException("Valor invalido: "
					+ Byte.toString(zip));
		}
	}

	public CIFRADO getCifrado() {
		return cifrado;
	}

	public void setCifrado(byte cifrado) {
		switch (cifrado) {
		case 0:
			this.cifrado = CIFRADO.NO_DESCIFRAR;
			break;
		default:
			throw new IllegalArgumentException("Valor invalido: "
					+ Byte.toString(cifrado));
		}
	}

	public String getNameFileIn() {
		return nameFileIn;
	}

	public void setNameFileIn(String nameFileIn) {
		this.nameFileIn = nameFileIn;
	}

	public String getNameFileAux() {
		return nameFileAux;
	}

	public void setNameFileAux(String nameFileAux) {
		this.nameFileAux = nameFileAux;
	}

	public String getNameFileOut() {
		return nameFileOut;
	}

	public void setNameFileOut(String nameFileOut) {
		this.nameFileOut = nameFileOut;
	}

	public String getNameFileOutDn() {
		return nameFileOutDn;
	}

	public void setNameFileOutDn(String nameFileOutDn) {
		this.nameFileOutDn = nameFileOutDn;
	}

	public String getPlantillaOPolitica() {
		return plantillaOPolitica;
	}

	public void setPlantillaOPolitica(String plantillaOPolitica) {
		this.plantillaOPolitica = plantillaOPolitica;
	}

	/**
	 * The list is created on the first call, so this never returns null. There is no setter, so
	 * callers fill in signers by adding to the returned list.
	 */
	public List<CertFirmante> getCertsFirmantes() {
		if (this.certsFirmantes == null) {
			this.certsFirmantes = new ArrayList<CertFirmante>();
		}
		return certsFirmantes;
	}

	public String getPathReglas() {
		return pathReglas;
	}

	public void setPathReglas(String pathReglas) {
		this.pathReglas = pathReglas;
	}

	public TIPO_ALMACEN getTipoAlmacen() {
		return tipoAlmacen;
	}

	/**
	 * Enum.valueOf needs the exact, case-sensitive constant name. "HSM" works, but "hsm" throws
	 * IllegalArgumentException, and null throws NullPointerException.
	 */
	public void setTipoAlmacen(String tipoAlmacen) {
		this.tipoAlmacen = TIPO_ALMACEN.valueOf(tipoAlmacen);
	}

	public String getPathTrustStore() {
		return pathTrustStore;
	}

	public void setPathTrustStore(String pathTrustStore) {
		this.pathTrustStore = pathTrustStore;
	}

	public byte[] getPassTrustStore() {
		return passTrustStore;
	}

	public void setPassTrustStore(byte[] passTrustStore) {
		this.passTrustStore = passTrustStore;
	}

	public String getPathKeyStoreDefecto() {
		return pathKeyStoreDefecto;
	}
	
	public void setPathCertificados(String pathCertificados) {
		this.pathCertificados = pathCertificados;
	}
	
	public String getPathCertificados() {
		return pathCertificados;
	}
    
	public void setPathKeyStoreDefecto(String pathKeyStoreDefecto) {
		this.pathKeyStoreDefecto = pathKeyStoreDefecto;
	}

	public String getUsuarioRACFDefecto() {
		return usuarioRACFDefecto;
	}

	public void setUsuarioRACFDefecto(String usuarioRACFDefecto) {
		this.usuarioRACFDefecto = usuarioRACFDefecto;
	}

	public String getPathLibreria() {
		return pathLibreria;
	}

	public void setPathLibreria(String pathLibreria) {
		this.pathLibreria = pathLibreria;
	}

	public String getIpProxy() {
		return ipProxy;
	}

	public void setIpProxy(String ipProxy) {
		this.ipProxy = ipProxy;
	}

	public int getPuertoProxy() {
		return puertoProxy;
	}

	public void setPuertoProxy(int puertoProxy) {
		this.puertoProxy = puertoProxy;
	}

	public String getUserProxy() {
		return userProxy;
	}

	public void setUserProxy(String userProxy) {
		this.userProxy = userProxy;
	}

	public byte[] getPassProxy() {
		return passProxy;
	}

	public void setPassProxy(byte[] passProxy) {
		this.passProxy = passProxy;
	}

	public boolean iszOS() {
		return zOS;
	}

	public void setzOS(boolean zOS) {
		this.zOS = zOS;
	}

	public byte getRetProc() {
		return retProc;
	}

	public void setRetProc(byte retProc) {
		this.retProc = retProc;
	}

	public byte getRetVal() {
		return retVal;
	}

	public void setRetVal(byte retVal) {
		this.retVal = retVal;
	}

	public String getErrorMsg() {
		return ErrorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		ErrorMsg = errorMsg;
	}

	public String getIpEditranOcsp() {
		return ipEditranOcsp;
	}

	public void setIpEditranOcsp(String ipEditranOcsp) {
		this.ipEditranOcsp = ipEditranOcsp;
	}

	public int getPuertoEditranOcsp() {
		return puertoEditranOcsp;
	}

	public void setPuertoEditranOcsp(int puertoEditranOcsp) {
		this.puertoEditranOcsp = puertoEditranOcsp;
	}

}

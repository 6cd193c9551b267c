/*
 * Immutable holder for optional signer details: city, province, postal code, country, role and
 * action. The constructor turns every null or empty argument into null, so each getter returns
 * either null or a non-empty string.
 */
package com.calteto.mmdd.editran.util;

public class DatosOpcionalesFirmante {
	private final String ciudad, provincia, codigoPostal, pais, rol, accion;
	
	/**
	 * Each field is set exactly once here, so callers need only a null check, with no extra
	 * empty-string test, to know whether a value was given.
	 */
	public DatosOpcionalesFirmante(String ciudad, String provincia, String codigoPostal, String pais, String rol, String accion){
		if(ciudad != null && !ciudad.isEmpty()){
            this.ciudad = ciudad;
        }else{
            this.ciudad = null;
        }
        
        if(provincia != null && !provincia.isEmpty()){
            this.provincia = provincia;
        }else{
            this.provincia = null;
        }
        
        if(codigoPostal != null && !codigoPostal.isEmpty()){
            this.codigoPostal = codigoPostal;
        }else{
            this.codigoPostal = null;
        }
        
        if(pais != null && !pais.isEmpty()){
            this.pais = pais;
        }else{
            this.pais = null;
        }
        
        if(rol != null && !rol.isEmpty()){
            this.rol = rol;
        }else{
            this.rol = null;
        }
        
        if(accion != null && !accion.isEmpty()){
            this.accion = accion;
        }else{
            this.accion = null;
        }
	}
 
    /**
     * @return the ciudad
     */
    public String getCiudad() {
        return ciudad;
    }

    /**
     * @return the provincia
     */
    public String getProvincia() {
        return provincia;
    }

    /**
     * @return the codigoPostal
     */
    public String getCodigoPostal() {
        return codigoPostal;
    }

    /**
     * @return the pais
     */
    public String getPais() {
        return pais;
    }

    /**
     * @return the rol
     */
    public String getRol() {
        return rol;
    }
	
    /**
     * @return the accion
     */
    public String getAccion() {
        return accion;
    }
    
}

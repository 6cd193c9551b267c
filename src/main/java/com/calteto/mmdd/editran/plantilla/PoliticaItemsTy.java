package com.calteto.mmdd.editran.plantilla;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Clase Java para politicaItemsTy.
 * 
 * <p>
 * El siguiente fragmento de esquema especifica el contenido que se espera que
 * haya en esta clase.
 * 
 * <pre>
 * &lt;complexType name="politicaItemsTy">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="Path" minOccurs="0"/>
 *         &lt;element ref="Identificador"/>
 *         &lt;element ref="Descripcion"/>
 *         &lt;element ref="DigestMethod"/>
 *         &lt;element ref="DigestValue"/>
 *         &lt;element ref="SPURI"/> 
 *         &lt;element ref="MensajeFirmaVerificada"/>        
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "politicaItemsTy", propOrder = {
    "path",
    "identificador",
    "descripcion",
    "digestMethod",
    "digestValue",
    "spuri",
"mensajeFirmaVerificada"
})
public class PoliticaItemsTy {

    // Element order in the XML follows propOrder, which names fields, not elements, because access
    // is by FIELD. Renaming a field means updating propOrder. Path is optional (minOccurs 0), so
    // it is null when the element is absent.
    @XmlElement(name = "Path")
    protected String path;
    // required=true only shapes the schema. Unmarshalling without validation leaves this field
    // null when the element is missing, and the same holds for every required field below.
    @XmlElement(name = "Identificador", required = true)
    protected String identificador;
    @XmlElement(name = "Descripcion", required = true)
    protected String descripcion;
    // The XML text must be one of the values of the AlgoritmoDigestTy enum, not a free string.
    @XmlElement(name = "DigestMethod", required = true)
    protected AlgoritmoDigestTy digestMethod;
    @XmlElement(name = "DigestValue", required = true)
    protected String digestValue;
    // The field is named spuri while the element and the accessors use SPURI. propOrder must keep
    // the field spelling "spuri".
    @XmlElement(name = "SPURI", required = true)
    protected String spuri;
    // Last element of the sequence; propOrder places it after SPURI.
    @XmlElement(name = "MensajeFirmaVerificada", required = true)
    protected String mensajeFirmaVerificada;

    /**
     * Obtiene el valor de la propiedad path.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPath() {
        return path;
    }

    /**
     * Define el valor de la propiedad path.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setPath(String value) {
        this.path = value;
    }

    /**
     * Obtiene el valor de la propiedad identificador.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getIdentificador() {
        return identificador;
    }

    /**
     * Define el valor de la propiedad identificador.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setIdentificador(String value) {
        this.identificador = value;
    }

    /**
     * Obtiene el valor de la propiedad descripcion.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDescripcion() {
        return descripcion;
    }

    /**
     * Define el valor de la propiedad descripcion.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setDescripcion(String value) {
        this.descripcion = value;
    }

    /**
     * Obtiene el valor de la propiedad digestMethod.
     * 
     * @return possible
     * 
     */
    public AlgoritmoDigestTy getDigestMethod() {
        return digestMethod;
    }

    /**
     * Define el valor de la propiedad digestMethod.
     * 
     * @param value allowed
     * 
     */
    public void setDigestMethod(AlgoritmoDigestTy value) {
        this.digestMethod = value;
    }

    /**
     * Obtiene el valor de la propiedad digestValue.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDigestValue() {
        return digestValue;
    }

    /**
     * Define el valor de la propiedad digestValue.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setDigestValue(String value) {
        this.digestValue = value;
    }

    /**
     * Obtiene el valor de la propiedad SPURI.
     * 
     * @return possible
     * 
     */
    public String getSPURI() {
        return spuri;
    }

    /**
     * Define el valor de la propiedad SPURI.
     * 
     * @param value allowed
     * 
     */
    public void setSPURI(String value) {
        this.spuri = value;
    }
    
    /**
     * Obtiene el valor de la propiedad mensajeFirmaVerificada.
     * 
     * @return possible
     * 
     */
    public String getMensajeFirmaVerificada() {
		return mensajeFirmaVerificada;
	}
    
    /**
     * Define el valor de la propiedad mensajeFirmaVerificada.
     * 
     * @param value allowed
     * 
     */
	public void setMensajeFirmaVerificada(String value) {
		this.mensajeFirmaVerificada = value;
	}

}

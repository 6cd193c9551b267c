package com.calteto.mmdd.editran.plantilla;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Clase Java para politicaTy.
 * 
 * <p>
 * El siguiente fragmento de esquema especifica el contenido que se espera que
 * haya en esta clase.
 * 
 * <pre>
 * &lt;complexType name="politicaTy">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="Politica"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "politicaTy", propOrder = {
    "politica"
})
public class PoliticaTy {

    // Holds exactly one Politica element. The mapping is by field, so the accessor names do not
    // affect the XML.
    @XmlElement(name = "Politica", required = true)
    protected PoliticaItemsTy politica;

    /**
     * Obtiene el valor de la propiedad politica.
     * 
     * @return
     *     possible object is
     *     {@link PoliticaItemsTy }
     *     
     */
    public PoliticaItemsTy getPolitica() {
        return politica;
    }

    /**
     * Define el valor de la propiedad politica.
     * 
     * @param value allowed
     * 
     */
    public void setPolitica(PoliticaItemsTy value) {
        this.politica = value;
    }

}

package com.calteto.mmdd.editran.plantilla;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Clase Java para nivelProteccionTy complex type.
 * 
 * <p>El siguiente fragmento de esquema especifica el contenido que se espera que haya en esta clase.
 * 
 * <pre>
 * &lt;complexType name="nivelProteccionTy">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice>
 *         &lt;element name="BES">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="EPES" type="{xadesTypes.editran.mmdd.calteto.com}politicaTy" minOccurs="0"/>
 *       &lt;/choice>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "nivelProteccionTy", propOrder = {
    "bes",
    "epes"
})
public class NivelProteccionTy {

    // The schema allows BES or EPES, but these setters do not stop both from being set. BES is an
    // empty element, so only its presence carries meaning.
    @XmlElement(name = "BES")
    protected Object bes;
    // Within the choice EPES has minOccurs 0, so null is valid here.
    @XmlElement(name = "EPES")
    protected PoliticaTy epes;

    /**
     * Obtiene el valor de la propiedad bes.
     * 
     * @return
     *     possible object is
     *     {@link Object }
     *     
     */
    public Object getBES() {
        return bes;
    }

    /**
     * Define el valor de la propiedad bes.
     * 
     * @param value
     *     allowed object is
     *     {@link Object }
     *     
     */
    public void setBES(Object value) {
        this.bes = value;
    }

    /**
     * Obtiene el valor de la propiedad epes.
     * 
     * @return
     *     possible object is
     *     {@link PoliticaTy }
     *     
     */
    public PoliticaTy getEPES() {
        return epes;
    }

    /**
     * Define el valor de la propiedad epes.
     * 
     * @param value
     *     allowed object is
     *     {@link PoliticaTy }
     *     
     */
    public void setEPES(PoliticaTy value) {
        this.epes = value;
    }

}

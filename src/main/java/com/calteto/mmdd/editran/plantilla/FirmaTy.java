package com.calteto.mmdd.editran.plantilla;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Clase Java para firmaTy complex type.
 * 
 * <p>El siguiente fragmento de esquema especifica el contenido que se espera que haya en esta clase.
 * 
 * <pre>
 * &lt;complexType name="firmaTy">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ModoFirma" type="{xadesTypes.editran.mmdd.calteto.com}modoFirmaTy"/>
 *         &lt;element name="AlgoritmoDigest" type="{xadesTypes.editran.mmdd.calteto.com}algoritmoDigestTy"/>
 *         &lt;element name="AlgoritmoFirma" type="{xadesTypes.editran.mmdd.calteto.com}algoritmoFirmaTy"/>
 *         &lt;element name="QPropertiesFirmadasObligatorias" type="{xadesTypes.editran.mmdd.calteto.com}qPropertiesFirmadasObligatoriasTy" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "firmaTy", propOrder = {
    "modoFirma",
    "algoritmoDigest",
    "algoritmoFirma",
    "qPropertiesFirmadasObligatorias"
})
public class FirmaTy {

    // Elements are written in propOrder order. That list names fields, so renaming a field without
    // updating propOrder makes JAXBContext creation fail. No setter checks for null.
    @XmlElement(name = "ModoFirma", required = true)
    protected ModoFirmaTy modoFirma;
    // Required by the schema, like ModoFirma and AlgoritmoFirma.
    @XmlElement(name = "AlgoritmoDigest", required = true)
    protected AlgoritmoDigestTy algoritmoDigest;
    @XmlElement(name = "AlgoritmoFirma", required = true)
    protected AlgoritmoFirmaTy algoritmoFirma;
    // Optional (minOccurs 0): null means the element is absent.
    @XmlElement(name = "QPropertiesFirmadasObligatorias")
    protected QPropertiesFirmadasObligatoriasTy qPropertiesFirmadasObligatorias;

    /**
     * Obtiene el valor de la propiedad modoFirma.
     * 
     * @return
     *     possible object is
     *     {@link ModoFirmaTy }
     *     
     */
    public ModoFirmaTy getModoFirma() {
        return modoFirma;
    }

    /**
     * Define el valor de la propiedad modoFirma.
     * 
     * @param value
     *     allowed object is
     *     {@link ModoFirmaTy }
     *     
     */
    public void setModoFirma(ModoFirmaTy value) {
        this.modoFirma = value;
    }

    /**
     * Obtiene el valor de la propiedad algoritmoDigest.
     * 
     * @return
     *     possible object is
     *     {@link AlgoritmoDigestTy }
     *     
     */
    public AlgoritmoDigestTy getAlgoritmoDigest() {
        return algoritmoDigest;
    }

    /**
     * Define el valor de la propiedad algoritmoDigest.
     * 
     * @param value
     *     allowed object is
     *     {@link AlgoritmoDigestTy }
     *     
     */
    public void setAlgoritmoDigest(AlgoritmoDigestTy value) {
        this.algoritmoDigest = value;
    }

    /**
     * Obtiene el valor de la propiedad algoritmoFirma.
     * 
     * @return
     *     possible object is
     *     {@link AlgoritmoFirmaTy }
     *     
     */
    public AlgoritmoFirmaTy getAlgoritmoFirma() {
        return algoritmoFirma;
    }

    /**
     * Define el valor de la propiedad algoritmoFirma.
     * 
     * @param value
     *     allowed object is
     *     {@link AlgoritmoFirmaTy }
     *     
     */
    public void setAlgoritmoFirma(AlgoritmoFirmaTy value) {
        this.algoritmoFirma = value;
    }

    /**
     * Obtiene el valor de la propiedad qPropertiesFirmadasObligatorias.
     * 
     * @return
     *     possible object is
     *     {@link QPropertiesFirmadasObligatoriasTy }
     *     
     */
    public QPropertiesFirmadasObligatoriasTy getQPropertiesFirmadasObligatorias() {
        // With FIELD access the field name binds the element, not the name of this getter.
        return qPropertiesFirmadasObligatorias;
    }

    /**
     * Define el valor de la propiedad qPropertiesFirmadasObligatorias.
     * 
     * @param value
     *     allowed object is
     *     {@link QPropertiesFirmadasObligatoriasTy }
     *     
     */
    public void setQPropertiesFirmadasObligatorias(QPropertiesFirmadasObligatoriasTy value) {
        this.qPropertiesFirmadasObligatorias = value;
    }

}

package com.calteto.mmdd.editran.plantilla;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Clase Java para qPropertiesFirmadasObligatoriasTy.
 * 
 * <p>
 * El siguiente fragmento de esquema especifica el contenido que se espera que
 * haya en esta clase.
 * 
 * <pre>
 * &lt;complexType name="qPropertiesFirmadasObligatoriasTy">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="SignatureProductionPlace" minOccurs="0"/>
 *         &lt;element ref="SignerRole" minOccurs="0"/>
 *         &lt;element ref="DataObjectFormat" minOccurs="0"/>
 *         &lt;element ref="CommitmentTypeIndication" minOccurs="0"/>
 *         &lt;element ref="AllDataObjectsTimeStamp" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "qPropertiesFirmadasObligatoriasTy", propOrder = {
    "signatureProductionPlace",
    "signerRole",
    "dataObjectFormat",
    "commitmentTypeIndication",
    "allDataObjectsTimeStamp"
})
public class QPropertiesFirmadasObligatoriasTy {

    // Every element of this type is optional (minOccurs 0). For the four EmptyTy fields, a
    // non-null value means the element was present in the XML and null means it was absent.
    @XmlElement(name = "SignatureProductionPlace")
    protected EmptyTy signatureProductionPlace;
    @XmlElement(name = "SignerRole")
    protected EmptyTy signerRole;
    @XmlElement(name = "DataObjectFormat")
    protected EmptyTy dataObjectFormat;
    @XmlElement(name = "CommitmentTypeIndication")
    protected EmptyTy commitmentTypeIndication;
    // Unlike the other four, this element is mapped to a String, so it carries text content rather
    // than being just present or absent.
    @XmlElement(name = "AllDataObjectsTimeStamp")
    protected String allDataObjectsTimeStamp;

    /**
     * Obtiene el valor de la propiedad signatureProductionPlace.
     */
    public EmptyTy getSignatureProductionPlace() {
        return signatureProductionPlace;
    }

    /**
     * Define el valor de la propiedad signatureProductionPlace.
     * 
     * @param value allowed
     * 
     */
    public void setSignatureProductionPlace(EmptyTy value) {
        this.signatureProductionPlace = value;
    }

    /**
     * Obtiene el valor de la propiedad signerRole.
     */
    public EmptyTy getSignerRole() {
        return signerRole;
    }

    /**
     * Define el valor de la propiedad signerRole.
     * 
     * @param value allowed
     * 
     */
    public void setSignerRole(EmptyTy value) {
        this.signerRole = value;
    }

    /**
     * Obtiene el valor de la propiedad dataObjectFormat.
     */
    public EmptyTy getDataObjectFormat() {
        return dataObjectFormat;
    }

    /**
     * Define el valor de la propiedad dataObjectFormat.
     * 
     * @param value allowed
     * 
     */
    public void setDataObjectFormat(EmptyTy value) {
        this.dataObjectFormat = value;
    }

    /**
     * Obtiene el valor de la propiedad commitmentTypeIndication.
     */
    public EmptyTy getCommitmentTypeIndication() {
        return commitmentTypeIndication;
    }

    /**
     * Define el valor de la propiedad commitmentTypeIndication.
     * 
     * @param value allowed
     * 
     */
    public void setCommitmentTypeIndication(EmptyTy value) {
        this.commitmentTypeIndication = value;
    }

    /**
     * Obtiene el valor de la propiedad allDataObjectsTimeStamp.
     */
    public String getAllDataObjectsTimeStamp() {
        return allDataObjectsTimeStamp;
    }

    /**
     * Define el valor de la propiedad allDataObjectsTimeStamp.
     * 
     * @param value allowed
     * 
     */
    public void setAllDataObjectsTimeStamp(String value) {
        this.allDataObjectsTimeStamp = value;
    }

}

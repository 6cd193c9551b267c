package com.calteto.mmdd.editran.plantilla;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Clase Java para PlantillaXAdES complex type.
 * 
 * <p>El siguiente fragmento de esquema especifica el contenido que se espera que haya en esta clase.
 * 
 * <pre>
 * &lt;complexType name="PlantillaXAdES">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Nombre" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="VersXAdES" type="{xadesTypes.editran.mmdd.calteto.com}versXadesTy"/>
 *         &lt;element name="NivelProteccion" type="{xadesTypes.editran.mmdd.calteto.com}nivelProteccionTy"/>
 *         &lt;element name="Firma" type="{xadesTypes.editran.mmdd.calteto.com}firmaTy"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlRootElement(name = "PlantillaXAdES")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PlantillaXAdES", propOrder = {
    "nombre",
    "versXAdES",
    "nivelProteccion",
    "firma"
})
public class PlantillaXAdES {

    // Root element. All four children are required and are written in propOrder order: Nombre,
    // VersXAdES, NivelProteccion, Firma.
    @XmlElement(name = "Nombre", required = true)
    protected String nombre;
    @XmlElement(name = "VersXAdES", required = true)
    protected VersXadesTy versXAdES;
    // Holds the BES or EPES choice described in NivelProteccionTy.
    @XmlElement(name = "NivelProteccion", required = true)
    protected NivelProteccionTy nivelProteccion;
    // Carries the signature mode and algorithms. Its ModoFirma text must be one of the exact
    // ModoFirmaTy strings, or unmarshalling cannot map it.
    @XmlElement(name = "Firma", required = true)
    protected FirmaTy firma;

    /**
     * Obtiene el valor de la propiedad nombre.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNombre() {
        return nombre;
    }

    /**
     * Define el valor de la propiedad nombre.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNombre(String value) {
        this.nombre = value;
    }

    /**
     * Obtiene el valor de la propiedad versXAdES.
     * 
     * @return
     *     possible object is
     *     {@link VersXadesTy }
     *     
     */
    public VersXadesTy getVersXAdES() {
        return versXAdES;
    }

    /**
     * Define el valor de la propiedad versXAdES.
     * 
     * @param value
     *     allowed object is
     *     {@link VersXadesTy }
     *     
     */
    public void setVersXAdES(VersXadesTy value) {
        this.versXAdES = value;
    }

    /**
     * Obtiene el valor de la propiedad nivelProteccion.
     * 
     * @return
     *     possible object is
     *     {@link NivelProteccionTy }
     *     
     */
    public NivelProteccionTy getNivelProteccion() {
        return nivelProteccion;
    }

    /**
     * Define el valor de la propiedad nivelProteccion.
     * 
     * @param value
     *     allowed object is
     *     {@link NivelProteccionTy }
     *     
     */
    public void setNivelProteccion(NivelProteccionTy value) {
        this.nivelProteccion = value;
    }

    /**
     * Obtiene el valor de la propiedad firma.
     * 
     * @return
     *     possible object is
     *     {@link FirmaTy }
     *     
     */
    public FirmaTy getFirma() {
        return firma;
    }

    /**
     * Define el valor de la propiedad firma.
     * 
     * @param value
     *     allowed object is
     *     {@link FirmaTy }
     *     
     */
    public void setFirma(FirmaTy value) {
        this.firma = value;
    }

}

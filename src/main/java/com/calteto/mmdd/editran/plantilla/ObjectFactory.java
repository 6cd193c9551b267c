package com.calteto.mmdd.editran.plantilla;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the com.calteto.mmdd.editran.plantilla package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Namespace and local name of the global PlantillaXAdES element. They must match the root
     * element that is read or written.
     */
    private final static QName plantillaXAdESQName = new QName("xades.editran.mmdd.calteto.com", "PlantillaXAdES");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.calteto.mmdd.editran.plantilla
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link PlantillaXAdES }
     * 
     */
    public PlantillaXAdES createPlantillaXAdES() {
        return new PlantillaXAdES();
    }

    /**
     * Create an instance of {@link EmptyTy }
     * 
     */
    public EmptyTy createEmptyTy() {
        return new EmptyTy();
    }

    /**
     * Create an instance of {@link PoliticaItemsTy }
     * 
     */
    public PoliticaItemsTy createPoliticaItemsTy() {
        return new PoliticaItemsTy();
    }

    /**
     * Create an instance of {@link FirmaTy }
     * 
     */
    public FirmaTy createFirmaTy() {
        return new FirmaTy();
    }

    /**
     * Create an instance of {@link PoliticaTy }
     * 
     */
    public PoliticaTy createPoliticaTy() {
        return new PoliticaTy();
    }

    /**
     * Create an instance of {@link NivelProteccionTy }
     * 
     */
    public NivelProteccionTy createNivelProteccionTy() {
        return new NivelProteccionTy();
    }

    /**
     * Create an instance of {@link QPropertiesFirmadasObligatoriasTy }
     * 
     */
    public QPropertiesFirmadasObligatoriasTy createQPropertiesFirmadasObligatoriasTy() {
        return new QPropertiesFirmadasObligatoriasTy();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PlantillaXAdES }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "xades.editran.mmdd.calteto.com", name = "PlantillaXAdES")
    public JAXBElement<PlantillaXAdES> createPlantillaXAdES(PlantillaXAdES value) {
        // Wraps a template as the global PlantillaXAdES element. The null scope marks it as global
        // rather than local to a type, so it can be marshalled without relying on @XmlRootElement.
        return new JAXBElement<PlantillaXAdES>(plantillaXAdESQName, PlantillaXAdES.class, null, value);
    }

}

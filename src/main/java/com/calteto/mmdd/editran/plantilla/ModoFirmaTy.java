package com.calteto.mmdd.editran.plantilla;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Clase Java para modoFirmaTy.
 * 
 * <p>El siguiente fragmento de esquema especifica el contenido que se espera que haya en esta clase.
 * <pre>
 * &lt;simpleType name="modoFirmaTy">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Detached interna explicita"/>
 *     &lt;enumeration value="Detached interna implicita"/>
 *     &lt;enumeration value="Detached externa"/>
 *     &lt;enumeration value="Enveloping implicita"/>
 *     &lt;enumeration value="Enveloping explicita"/>
 *     &lt;enumeration value="Enveloped"/>
 *     &lt;enumeration value="Detached interna explicita un fichero"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "modoFirmaTy")
@XmlEnum
public enum ModoFirmaTy {

    @XmlEnumValue("Detached interna explicita")
    DETACHED_INTERNA_EXPLICITA("Detached interna explicita"),
    @XmlEnumValue("Detached interna implicita")
    DETACHED_INTERNA_IMPLICITA("Detached interna implicita"),
    @XmlEnumValue("Detached externa")
    DETACHED_EXTERNA("Detached externa"),
    @XmlEnumValue("Enveloping implicita")
    ENVELOPING_IMPLICITA("Enveloping implicita"),
    @XmlEnumValue("Enveloping explicita")
    ENVELOPING_EXPLICITA("Enveloping explicita"),
    @XmlEnumValue("Enveloped")
    ENVELOPED("Enveloped"),
    @XmlEnumValue("Detached interna explicita un fichero")
    DETACHED_INTERNA_EXPLICITA_UNFICH("Detached interna explicita un fichero");
    private final String value;

    ModoFirmaTy(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive. An unknown text or null throws
     * IllegalArgumentException.
     */
    public static ModoFirmaTy fromValue(String v) {
        for (ModoFirmaTy c: ModoFirmaTy.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

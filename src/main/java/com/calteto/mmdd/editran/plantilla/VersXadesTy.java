package com.calteto.mmdd.editran.plantilla;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Clase Java para versXadesTy.
 * 
 * <p>
 * El siguiente fragmento de esquema especifica el contenido que se espera que
 * haya en esta clase.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="versXadesTy">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}token">
 *     &lt;enumeration value="v1.2.2"/>
 *     &lt;enumeration value="v1.3.2"/>
 *     &lt;enumeration value="v1.4.1"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "versXadesTy")
@XmlEnum
public enum VersXadesTy {

    @XmlEnumValue("v1.2.2")
    V_1_2_2("v1.2.2"),
    @XmlEnumValue("v1.3.2")
    V_1_3_2("v1.3.2"),
    @XmlEnumValue("v1.4.1")
    V_1_4_1("v1.4.1");
    private final String value;

    VersXadesTy(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match against the tokens. Any other string, including null, throws
     * IllegalArgumentException with that value as its message.
     */
    public static VersXadesTy fromValue(String v) {
    	for (VersXadesTy c: VersXadesTy.values()) {
    		if (c.value.equals(v)) {
    			return c;
    		}
    	}
        throw new IllegalArgumentException(v);
    }

}

/*
 * JAXB enum for the digest algorithms a template may name. Each constant holds its algorithm URI:
 * value() returns it and fromValue() maps it back to the constant.
 */
package com.calteto.mmdd.editran.plantilla;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Algoritmos de resumen admitidos en las plantillas. value() es la URI del algoritmo que se pasa a
 * newDigestMethod.
 */
@XmlType(name = "algoritmoDigestTy")
@XmlEnum
public enum AlgoritmoDigestTy {

    @XmlEnumValue("http://www.w3.org/2000/09/xmldsig#sha1")
    HTTP_WWW_W_3_ORG_2000_09_XMLDSIG_SHA_1("http://www.w3.org/2000/09/xmldsig#sha1"),
    @XmlEnumValue("http://www.w3.org/2001/04/xmlenc#sha256")
    HTTP_WWW_W_3_ORG_2001_04_XMLENC_SHA_256("http://www.w3.org/2001/04/xmlenc#sha256"),
    @XmlEnumValue("http://www.w3.org/2001/04/xmlenc#sha512")
    HTTP_WWW_W_3_ORG_2001_04_XMLENC_SHA_512("http://www.w3.org/2001/04/xmlenc#sha512");
    private final String value;

    AlgoritmoDigestTy(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear search comparing URIs exactly and case-sensitively. A URI that matches no constant,
     * or null, throws IllegalArgumentException with that value as the message, so a template
     * naming another digest fails here.
     */
    public static AlgoritmoDigestTy fromValue(String v) {
        for (AlgoritmoDigestTy c: AlgoritmoDigestTy.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

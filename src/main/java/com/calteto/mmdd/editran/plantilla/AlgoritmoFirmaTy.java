/*
 * JAXB enum for the RSA signature algorithms a template may name. Each constant holds its
 * algorithm URI: value() returns it and fromValue() maps it back to the constant.
 */
package com.calteto.mmdd.editran.plantilla;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Algoritmos de firma admitidos en las plantillas. value() es la URI del algoritmo que se pasa a
 * newSignatureMethod.
 */
@XmlType(name = "algoritmoFirmaTy")
@XmlEnum
public enum AlgoritmoFirmaTy {

    @XmlEnumValue("http://www.w3.org/2000/09/xmldsig#rsa-sha1")
    HTTP_WWW_W_3_ORG_2000_09_XMLDSIG_RSA_SHA_1("http://www.w3.org/2000/09/xmldsig#rsa-sha1"),
    @XmlEnumValue("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")
    HTTP_WWW_W_3_ORG_2001_04_XMLDSIG_MORE_RSA_SHA_256("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"),
    @XmlEnumValue("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512")
    HTTP_WWW_W_3_ORG_2001_04_XMLDSIG_MORE_RSA_SHA_512("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
    private final String value;

    AlgoritmoFirmaTy(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match against the three URIs. Any other string, including null, throws
     * IllegalArgumentException carrying that string, for example an ECDSA URI taken from a
     * template.
     */
    public static AlgoritmoFirmaTy fromValue(String v) {
        for (AlgoritmoFirmaTy c: AlgoritmoFirmaTy.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

/**
 * Puts every JAXB element of this package in the xades.editran.mmdd.calteto.com namespace.
 */
@XmlSchema(namespace = "xades.editran.mmdd.calteto.com", elementFormDefault = XmlNsForm.QUALIFIED)
package com.calteto.mmdd.editran.plantilla;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;

/*
 * Parses a rules JSON stream into a Reglas after choosing the character set. On os/400 the fixed
 * code page is tried first. If the JVM lacks it, a warning is logged and the choice falls to the
 * utf flag: UTF-8 when true, the platform default otherwise. The stream is not closed here.
 */
package com.calteto.mmdd.editran.validate.rules;

import com.esotericsoftware.jsonbeans.Json;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonToReglas {

    private static final Logger LOGGER = LogManager.getLogger();
    
    public static Reglas parse(InputStream json, boolean utf) throws UnsupportedEncodingException {

        String os = System.getProperty("os.name"); 
        // On iSeries the file is read with an EBCDIC code page
        if (os != null && os.equalsIgnoreCase("os/400")) {
            
            try {
                return new Json().fromJson(Reglas.class, new InputStreamReader(json, "IBM-1145"));
                
            } catch (UnsupportedEncodingException ex) {
                LOGGER.warn("Error al intentar usar el encoding del fichero json en iSeries: ", ex);
            }
        }
        
        if (utf) {
            return new Json().fromJson(Reglas.class, new InputStreamReader(json, StandardCharsets.UTF_8));
        } else {
            return new Json().fromJson(Reglas.class, new InputStreamReader(json));
        }
    }
}

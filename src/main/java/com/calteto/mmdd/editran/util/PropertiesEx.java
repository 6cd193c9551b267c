package com.calteto.mmdd.editran.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Properties que conserva las barras invertidas de los valores. ConfiguracionXades escribe las
 * rutas tal cual (por ejemplo C:\editran\truststore.p12), asi que no se tratan como escape.
 */
public class PropertiesEx extends Properties {

	private static final long serialVersionUID = 1L;

	@Override
	public synchronized void load(InputStream inStream) throws IOException {
		String texto = IOUtils.toString(inStream, StandardCharsets.ISO_8859_1);
		super.load(new StringReader(texto.replace("\\", "\\\\")));
	}
}

package com.calteto.mmdd.editran.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Records whether any warning or error happened. Only the fatalError variants stop processing, by
 * rethrowing. resultadoCorrecto is never reset, so use one instance per parse or input file.
 */
public class ForgivingErrorHandler implements org.xml.sax.ErrorHandler 
{
	private boolean resultadoCorrecto = true;
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Cuando se sigue procesando el XML a pesar de detectar problemas
	 */
	public void warning(SAXParseException ex)
	{
		LOGGER.warn(ex.getMessage() + " Numero de linea: " + ex.getLineNumber() + "; Numero de columna: " + ex.getColumnNumber(), ex);
		// Even a warning marks the result as not correct.
		this.resultadoCorrecto = false;
	}

	/**
	 * Cuando se para de procesar el XML por encontrar un problema
	 */
	public void error(SAXParseException ex)
	{
		LOGGER.error(ex.getMessage() + " Numero de linea: " + ex.getLineNumber() + "; Numero de columna: " + ex.getColumnNumber(), ex);
		this.resultadoCorrecto = false;
	}

	/**
	 * Cuando se aborta el procesamiento por encontrar un problema
	 */
	public void fatalError(SAXParseException ex) throws SAXException
	{
		LOGGER.error(ex.getMessage() + " Numero de linea: " + ex.getLineNumber() + "; Numero de columna: " + ex.getColumnNumber(), ex);
		this.resultadoCorrecto = false;
		throw ex;
	}
	
	/**
	 * Cuando se sigue procesando un fichero de entrada a pesar de detectar problemas
	 */
	public void warning(Exception ex)
	{
		LOGGER.warn(ex.getMessage(), ex);
		this.resultadoCorrecto = false;
	}

	/**
	 * Cuando se para de procesar un fichero de entrada por encontrar un problema
	 */
	public void error(Exception ex)
	{
		LOGGER.error(ex.getMessage(), ex);
		this.resultadoCorrecto = false;
	}

	/**
	 * Cuando se aborta el procesamiento de un fichero de entrada porque se ha encontrado un problema
	 */
	public void fatalError(Exception ex) throws Exception
	{
		// Unlike the SAX fatalError, this one does not log; the caller must report the exception.
		this.resultadoCorrecto = false;
		throw ex;
	}
	
	/**
	 * Devuelve si no se ha producido ningun error (sigue las reglas de error handler)
	 * @return Resultado positivo o negativo
	 */
	public boolean getResultadoCorrecto()
	{
		return this.resultadoCorrecto;
	}

}

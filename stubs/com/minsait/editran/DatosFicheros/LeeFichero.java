/*
 * Stand-in for the payment-file reader com.minsait.editran.DatosFicheros.LeeFichero (not served by
 * any registry). It reads with StAX the XML form of norma 34: an ISO 20022 credit transfer
 * initiation (pain.001). The presenter is InitgPty/Id/OrgId/Othr/Id (9 characters of NIF and 3 of
 * suffix); each PmtInf is a payment with its Dbtr identification, DbtrAcct IBAN and category
 * purpose code as transfer type; the amounts are the InstdAmt of its transactions. Another XML
 * document is ERROR_NORMA_NO_TRATADA and a malformed one ERROR_FICHERO; a file that cannot be
 * opened throws IOException.
 */
package com.minsait.editran.DatosFicheros;

import com.minsait.editran.utilidades.Codes;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class LeeFichero {

	private final DatosLeidos datos = new DatosLeidos();
	private Codes error = Codes.OK;

	public LeeFichero(String fichero, char lenguaje, Object esquemas) throws XMLStreamException, IOException {
		if (lenguaje != 'A' && lenguaje != 'E') {
			error = Codes.ERROR_LENGUAJE;
			return;
		}
		try (InputStream in = new FileInputStream(fichero)) {
			leer(XMLInputFactory.newInstance().createXMLStreamReader(in));
		} catch (XMLStreamException e) {
			error = Codes.ERROR_FICHERO;
		}
	}

	private void leer(XMLStreamReader xml) throws XMLStreamException {
		Deque<String> ruta = new ArrayDeque<String>();
		Pago pago = null;
		StringBuilder texto = new StringBuilder();
		while (xml.hasNext()) {
			int evento = xml.next();
			if (evento == XMLStreamConstants.START_ELEMENT) {
				if (ruta.isEmpty() && (!"Document".equals(xml.getLocalName()) || xml.getNamespaceURI() == null
						|| !xml.getNamespaceURI().startsWith("urn:iso:std:iso:20022:tech:xsd:pain.001"))) {
					error = Codes.ERROR_NORMA_NO_TRATADA;
					return;
				}
				ruta.push(xml.getLocalName());
				texto.setLength(0);
				if ("PmtInf".equals(xml.getLocalName())) {
					pago = new Pago();
					datos.pagos.add(pago);
				}
			} else if (evento == XMLStreamConstants.CHARACTERS) {
				texto.append(xml.getText());
			} else if (evento == XMLStreamConstants.END_ELEMENT) {
				String valor = texto.toString().trim();
				String camino = String.join("/", (Iterable<String>) ruta::descendingIterator);
				if (camino.endsWith("GrpHdr/InitgPty/Id/OrgId/Othr/Id")) {
					datos.nifPresentador = parte(valor, 0, 9);
					datos.sufijoPresentador = parte(valor, 9, 12);
				} else if (pago != null && camino.endsWith("PmtInf/Dbtr/Id/OrgId/Othr/Id")) {
					pago.nifFiguraPago = parte(valor, 0, 9);
					pago.sufijoFiguraPago = parte(valor, 9, 12);
				} else if (pago != null && camino.endsWith("PmtInf/DbtrAcct/Id/IBAN")) {
					pago.cuenta = valor;
				} else if (pago != null && camino.endsWith("PmtInf/PmtTpInf/CtgyPurp/Cd")) {
					pago.tipoTransferencia = valor;
				} else if (camino.endsWith("CdtTrfTxInf/Amt/InstdAmt")) {
					BigDecimal importe = new BigDecimal(valor);
					datos.importeTotal = datos.importeTotal.add(importe);
					datos.importeMayor = datos.importeMayor.max(importe);
				}
				ruta.pop();
				texto.setLength(0);
			}
		}
		datos.norma = Norma.NORMA_34;
	}

	private static String parte(String valor, int desde, int hasta) {
		return valor.length() >= hasta ? valor.substring(desde, hasta) : valor.length() > desde ? valor.substring(desde) : null;
	}

	public Codes getError() {
		return error;
	}

	public DatosLeidos[] getDatosLeidos() {
		return new DatosLeidos[] { datos };
	}
}

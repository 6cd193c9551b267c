/*
 * Stand-in for IAIK XSECT iaik.xml.crypto.xades.QualifyingPropertiesFactory (not served by any
 * registry): builds the XAdES 1.3.2 properties FirmaXAdES asks for as DOM elements with the etsi
 * prefix, in the element order of the XAdES schema.
 */
package iaik.xml.crypto.xades;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class QualifyingPropertiesFactory {

	private static final Map<String, String> RESUMENES = Map.of(DigestMethod.SHA1, "SHA-1", DigestMethod.SHA256, "SHA-256",
			DigestMethod.SHA512, "SHA-512");

	private final Document doc;

	private QualifyingPropertiesFactory() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			doc = dbf.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The mechanism and provider are ignored in this stub. Each call gives a new factory with its
	 * own empty DOM document, and that document owns every element the factory builds.
	 */
	public static QualifyingPropertiesFactory getInstance(String mecanismo, Provider proveedor) {
		return new QualifyingPropertiesFactory();
	}

	/** An etsi element with these children (elements, properties or text); nulls are left out. */
	private Element etsi(String nombre, Object... hijos) {
		return anadir(doc.createElementNS(PropiedadXades.XADES, "etsi:" + nombre), hijos);
	}

	private Element ds(String nombre, Object... hijos) {
		return anadir(doc.createElementNS(XMLSignature.XMLNS, "ds:" + nombre), hijos);
	}

	private Element anadir(Element elemento, Object... hijos) {
		for (Object hijo : hijos) {
			if (hijo instanceof javax.xml.crypto.dom.DOMStructure) {
				hijo = ((javax.xml.crypto.dom.DOMStructure) hijo).getNode();
			}
			if (hijo instanceof List) {
				anadir(elemento, ((List<?>) hijo).toArray());
			} else if (hijo instanceof Node) {
				Node nodo = (Node) hijo;
				elemento.appendChild(nodo.getOwnerDocument() == doc ? nodo : doc.importNode(nodo, true));
			} else if (hijo != null) {
				elemento.appendChild(doc.createTextNode(hijo.toString()));
			}
		}
		return elemento;
	}

	/** The same children under another name (an ObjectIdentifier as SigPolicyId...). */
	private Element como(String nombre, Element origen) {
		Element nuevo = etsi(nombre);
		while (origen.getFirstChild() != null) {
			nuevo.appendChild(origen.getFirstChild());
		}
		return nuevo;
	}

	private Element resumen(DigestMethod metodo, byte[] valor) {
		Element algoritmo = ds("DigestMethod");
		algoritmo.setAttribute("Algorithm", metodo.getAlgorithm());
		return etsi("DigestAlgAndValue", algoritmo, ds("DigestValue", Base64.getEncoder().encodeToString(valor)));
	}

	public QualifyingProperties newQualifyingProperties(SignedProperties firmadas, String objetivo, UnsignedProperties noFirmadas) {
		Element qp = etsi("QualifyingProperties", firmadas, noFirmadas);
		qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:etsi", PropiedadXades.XADES);
		qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", XMLSignature.XMLNS);
		qp.setAttribute("Target", objetivo);
		return new QualifyingProperties(qp);
	}

	public SignedProperties newSignedProperties(SignedSignatureProperties firma, SignedDataObjectProperties datos, String id) {
		Element sp = etsi("SignedProperties", firma, datos != null && datos.elemento().hasChildNodes() ? datos : null);
		sp.setAttribute("Id", id);
		return new SignedProperties(sp);
	}

	public SigningTime newSigningTime() throws DatatypeConfigurationException {
		return new SigningTime(etsi("SigningTime", DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()).toXMLFormat()));
	}

	public CertIDV2 newCertIDV2(String uri, X509Certificate certificado, DigestMethod metodo, boolean emisorYSerie)
			throws NoSuchAlgorithmException, CertificateEncodingException {
		byte[] huella = MessageDigest.getInstance(RESUMENES.getOrDefault(metodo.getAlgorithm(), metodo.getAlgorithm())).digest(certificado.getEncoded());
		Element cert = etsi("Cert", como("CertDigest", resumen(metodo, huella)));
		if (emisorYSerie) {
			IssuerSerial serie = new IssuerSerial(new GeneralNames(new GeneralName(X500Name.getInstance(
					certificado.getIssuerX500Principal().getEncoded()))), new ASN1Integer(certificado.getSerialNumber()));
			try {
				anadir(cert, etsi("IssuerSerialV2", Base64.getEncoder().encodeToString(serie.getEncoded())));
			} catch (java.io.IOException e) {
				throw new CertificateEncodingException(e);
			}
		}
		if (uri != null) {
			cert.setAttribute("URI", uri);
		}
		return new CertIDV2(cert);
	}

	public SigningCertificateV2 newSigningCertificateV2(List<CertIDV2> certificados) {
		return new SigningCertificateV2(etsi("SigningCertificateV2", certificados));
	}

	public SignatureProductionPlaceV2 newSignatureProductionPlaceV2(String ciudad, String calle, String provincia,
			String codigoPostal, String pais) {
		return new SignatureProductionPlaceV2(etsi("SignatureProductionPlaceV2", ciudad == null ? null : etsi("City", ciudad),
				calle == null ? null : etsi("StreetAddress", calle), provincia == null ? null : etsi("StateOrProvince", provincia),
				codigoPostal == null ? null : etsi("PostalCode", codigoPostal), pais == null ? null : etsi("CountryName", pais)));
	}

	public ClaimedRole newClaimedRole(List<? extends XMLStructure> contenido) {
		return new ClaimedRole(etsi("ClaimedRole", contenido));
	}

	/**
	 * Only the claimed roles are written. Any certified roles or signed assertions passed in are
	 * left out.
	 */
	public SignerRoleV2 newSignerRoleV2(List<ClaimedRole> roles, List<?> certificados, List<?> afirmaciones) {
		return new SignerRoleV2(etsi("SignerRoleV2", etsi("ClaimedRoles", roles)));
	}

	/**
	 * The id argument is not written as an attribute here. The same is true of the ids given to
	 * newSignedDataObjectProperties.
	 */
	public SignedSignatureProperties newSignedSignatureProperties(SigningTime hora, SigningCertificate certificado,
			SignaturePolicyIdentifier politica, SignatureProductionPlace lugar, SignerRole rol, String id) {
		return new SignedSignatureProperties(etsi("SignedSignatureProperties", hora, certificado, politica, lugar, rol));
	}

	/**
	 * The documentation references passed in are ignored. Only Identifier, with its optional
	 * Qualifier, and Description are built.
	 */
	public ObjectIdentifier newObjectIdentifier(String id, Identifier.Qualifier calificador, String descripcion, List<?> referencias) {
		Element identificador = etsi("Identifier", id);
		if (calificador != null) {
			identificador.setAttribute("Qualifier", calificador.valor);
		}
		return new ObjectIdentifier(etsi("ObjectIdentifier", identificador, descripcion == null ? null : etsi("Description", descripcion)));
	}

	public XMLStructure newSPURI(String uri) {
		return new javax.xml.crypto.dom.DOMStructure(etsi("SPURI", uri));
	}

	public SigPolicyQualifier newSigPolicyQualifier(List<XMLStructure> contenido) {
		return new SigPolicyQualifier(etsi("SigPolicyQualifier", contenido));
	}

	/**
	 * The notice reference is ignored. Only ExplicitText is written.
	 */
	public XMLStructure newSPUserNotice(String texto, List<?> referencia) {
		return new javax.xml.crypto.dom.DOMStructure(etsi("SPUserNotice", texto == null ? null : etsi("ExplicitText", texto)));
	}

	public DigestAlgAndValue newDigestAlgAndValue(DigestMethod metodo, byte[] valor) {
		return new DigestAlgAndValue(resumen(metodo, valor));
	}

	/**
	 * The transforms argument is ignored, so no SigPolicyId transforms are written.
	 */
	public SignaturePolicyId newSignaturePolicyId(ObjectIdentifier id, List<?> transformaciones, DigestAlgAndValue huella,
			List<SigPolicyQualifier> calificadores) {
		return new SignaturePolicyId(etsi("SignaturePolicyId", como("SigPolicyId", id.elemento()), como("SigPolicyHash", huella.elemento()),
				calificadores == null || calificadores.isEmpty() ? null : etsi("SigPolicyQualifiers", calificadores)));
	}

	public SignaturePolicyIdentifier newSignaturePolicyIdentifier(SignaturePolicyId id) {
		return new SignaturePolicyIdentifier(etsi("SignaturePolicyIdentifier", id));
	}

	public DataObjectFormat newDataObjectFormat(String descripcion, ObjectIdentifier objeto, String tipoMime, String codificacion,
			String referencia) {
		Element formato = etsi("DataObjectFormat", descripcion == null ? null : etsi("Description", descripcion), objeto,
				tipoMime == null ? null : etsi("MimeType", tipoMime), codificacion == null ? null : etsi("Encoding", codificacion));
		formato.setAttribute("ObjectReference", "#" + referencia);
		return new DataObjectFormat(formato);
	}

	/**
	 * Qualifiers are ignored. Each reference becomes AllSignedDataObjects or an ObjectReference,
	 * in list order.
	 */
	public CommitmentTypeIndication newCommitmentTypeIndication(ObjectIdentifier tipo, List<String> referencias, List<?> calificadores) {
		Element indicacion = etsi("CommitmentTypeIndication", como("CommitmentTypeId", tipo.elemento()));
		for (String referencia : referencias) {
			anadir(indicacion, "AllSignedDataObjects".equals(referencia) ? etsi("AllSignedDataObjects") : etsi("ObjectReference", referencia));
		}
		return new CommitmentTypeIndication(indicacion);
	}

	/** The EncapsulatedTimeStamp is filled by XAdESSignature.sign with the context's TimeStampProcessor. */
	public AllDataObjectsTimeStamp newAllDataObjectsTimeStamp(CanonicalizationMethod c14n, String id, String token) {
		Element metodo = ds("CanonicalizationMethod");
		metodo.setAttribute("Algorithm", c14n.getAlgorithm());
		Element sello = etsi("AllDataObjectsTimeStamp", metodo, etsi("EncapsulatedTimeStamp", token));
		sello.setAttribute("Id", id);
		return new AllDataObjectsTimeStamp(sello);
	}

	public SignedDataObjectProperties newSignedDataObjectProperties(List<DataObjectFormat> formatos,
			List<CommitmentTypeIndication> compromisos, List<AllDataObjectsTimeStamp> sellos, List<IndividualDataObjectsTimeStamp> individuales,
			String id) {
		return new SignedDataObjectProperties(etsi("SignedDataObjectProperties", formatos, compromisos, sellos, individuales));
	}

	/**
	 * The selector is ignored. The element is created empty and only holds the given signature,
	 * and nothing is signed or marshalled into it here.
	 */
	public CounterSignature newCounterSignature(XMLSignature firma, KeySelector selector) {
		return new CounterSignature(etsi("CounterSignature"), firma);
	}
}

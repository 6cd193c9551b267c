/*
 * Stand-in for IAIK XSECT's provider iaik.xml.crypto.XSecProvider (not served by any registry): the
 * provider "XSECT" with the XMLSignatureFactory and KeyInfoFactory "DOM". Both hand every call on
 * to the JDK's own; signatures made or read are XAdESSignature.
 */
package iaik.xml.crypto;

import iaik.xml.crypto.xades.XAdESSignature;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;

public class XSecProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public XSecProvider() {
		super("XSECT", "1.0", "Firmas XML y XAdES sobre la API de firmas XML del JDK");
		// Only these two services are registered, and both newInstance overrides ignore their
		// parameter.
		putService(new Service(this, "XMLSignatureFactory", "DOM", FabricaFirmas.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parametro) {
				return new FabricaFirmas();
			}
		});
		putService(new Service(this, "KeyInfoFactory", "DOM", KeyInfoFactory.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parametro) {
				return KeyInfoFactory.getInstance("DOM");
			}
		});
	}

	public static class FabricaFirmas extends XMLSignatureFactory {

		private final XMLSignatureFactory jdk = XMLSignatureFactory.getInstance("DOM");

		@Override
		public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
			return new XAdESSignature(jdk, jdk.newXMLSignature(si, ki), null);
		}

		@Override
		public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List<? extends XMLObject> objetos, String id, String idValor) {
			return new XAdESSignature(jdk, jdk.newXMLSignature(si, ki, objetos, id, idValor), null);
		}

		@Override
		public XMLSignature unmarshalXMLSignature(XMLValidateContext contexto) throws MarshalException {
			// Unlike the JDK's own DOM factory, which leaves the context as given, this turns
			// secure validation off on the caller's context before reading. The JDK's
			// secure-validation limits therefore do not apply to this signature, and the property
			// stays set on that context afterwards.
			contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			return new XAdESSignature(jdk, jdk.unmarshalXMLSignature(contexto), (Element) ((DOMValidateContext) contexto).getNode());
		}

		@Override
		public XMLSignature unmarshalXMLSignature(XMLStructure estructura) throws MarshalException {
			return new XAdESSignature(jdk, jdk.unmarshalXMLSignature(estructura),
					(Element) ((javax.xml.crypto.dom.DOMStructure) estructura).getNode());
		}

		@Override
		public Reference newReference(String uri, DigestMethod dm) {
			return jdk.newReference(uri, dm);
		}

		@Override
		public Reference newReference(String uri, DigestMethod dm, List<? extends Transform> transformaciones, String tipo, String id) {
			return jdk.newReference(uri, dm, transformaciones, tipo, id);
		}

		@Override
		public Reference newReference(String uri, DigestMethod dm, List<? extends Transform> transformaciones, String tipo, String id,
				byte[] valor) {
			return jdk.newReference(uri, dm, transformaciones, tipo, id, valor);
		}

		@Override
		public Reference newReference(String uri, DigestMethod dm, List<? extends Transform> aplicadas, Data resultado,
				List<? extends Transform> transformaciones, String tipo, String id) {
			return jdk.newReference(uri, dm, aplicadas, resultado, transformaciones, tipo, id);
		}

		@Override
		public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List<? extends Reference> referencias) {
			return jdk.newSignedInfo(cm, sm, referencias);
		}

		@Override
		public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List<? extends Reference> referencias, String id) {
			return jdk.newSignedInfo(cm, sm, referencias, id);
		}

		@Override
		public XMLObject newXMLObject(List<? extends XMLStructure> contenido, String id, String mime, String codificacion) {
			return jdk.newXMLObject(contenido, id, mime, codificacion);
		}

		@Override
		public Manifest newManifest(List<? extends Reference> referencias) {
			return jdk.newManifest(referencias);
		}

		@Override
		public Manifest newManifest(List<? extends Reference> referencias, String id) {
			return jdk.newManifest(referencias, id);
		}

		@Override
		public SignatureProperty newSignatureProperty(List<? extends XMLStructure> contenido, String objetivo, String id) {
			return jdk.newSignatureProperty(contenido, objetivo, id);
		}

		@Override
		public SignatureProperties newSignatureProperties(List<? extends SignatureProperty> propiedades, String id) {
			return jdk.newSignatureProperties(propiedades, id);
		}

		@Override
		public DigestMethod newDigestMethod(String algoritmo, DigestMethodParameterSpec parametros)
				throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
			return jdk.newDigestMethod(algoritmo, parametros);
		}

		@Override
		public SignatureMethod newSignatureMethod(String algoritmo, SignatureMethodParameterSpec parametros)
				throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
			return jdk.newSignatureMethod(algoritmo, parametros);
		}

		@Override
		public Transform newTransform(String algoritmo, TransformParameterSpec parametros)
				throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
			return jdk.newTransform(algoritmo, parametros);
		}

		@Override
		public Transform newTransform(String algoritmo, XMLStructure parametros) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
			return jdk.newTransform(algoritmo, parametros);
		}

		@Override
		public CanonicalizationMethod newCanonicalizationMethod(String algoritmo, C14NMethodParameterSpec parametros)
				throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
			return jdk.newCanonicalizationMethod(algoritmo, parametros);
		}

		@Override
		public CanonicalizationMethod newCanonicalizationMethod(String algoritmo, XMLStructure parametros)
				throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
			return jdk.newCanonicalizationMethod(algoritmo, parametros);
		}

		@Override
		public boolean isFeatureSupported(String feature) {
			return jdk.isFeatureSupported(feature);
		}

		@Override
		public URIDereferencer getURIDereferencer() {
			return jdk.getURIDereferencer();
		}
	}
}

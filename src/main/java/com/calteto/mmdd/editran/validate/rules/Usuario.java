/*
 * Maps one user to and from JSON: an id, lists of dn and cer entries each with a contrafirma
 * variant, an optional tipo_importe and importe, and a required-signature flag. read gives every
 * field except id and tipoImporte a non-null value. write relies on this when it tests each list
 * and unboxes importe. write keeps the output compact by leaving out empty lists, a null
 * tipoImporte and a zero importe.
 */
package com.calteto.mmdd.editran.validate.rules;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import java.util.ArrayList;
import java.util.List;

public class Usuario implements JsonSerializable {

	private String id;
	private List<DN> dns;
	private List<DN> dnsContrafirma;
	private List<Certificado> cers;
	private List<Certificado> cersContrafirma;
	private String tipoImporte;
	private Long importe;
	private Boolean obligatorio;

	public String getId() {
		return id;
	}

	public List<DN> getDns() {
		return dns;
	}

	public List<DN> getDnsContrafirma() {
		return dnsContrafirma;
	}

	public List<Certificado> getCers() {
		return cers;
	}

	public List<Certificado> getCersContrafirma() {
		return cersContrafirma;
	}

	public String getTipoImporte() {
		return tipoImporte;
	}

	public Long getImporte() {
		return importe;
	}

	public Boolean getObligatorio() {
		return obligatorio;
	}

	@Override
	public String toString() {
		
		Json json = new Json();
		return json.prettyPrint(this);
	}

	@Override
	public void write(Json json) {

		json.writeValue("usuario_id", id);
		
		// Dropping an empty array loses nothing, since read turns a missing array back into an
		// empty list.
		if (!dns.isEmpty()) {
			json.writeArrayStart("dns");
			dns.forEach(json::writeValue);
			json.writeArrayEnd();
		}
		
		if (!dnsContrafirma.isEmpty()) {
			json.writeArrayStart("dns_contrafirma");
			dnsContrafirma.forEach(json::writeValue);
			json.writeArrayEnd();
		}
		
		if (!cers.isEmpty()) {
			json.writeArrayStart("cers");
			cers.forEach(json::writeValue);
			json.writeArrayEnd();
		}
		
		if (!cersContrafirma.isEmpty()) {
			json.writeArrayStart("cers_contrafirma");
			cersContrafirma.forEach(json::writeValue);
			json.writeArrayEnd();
		}
		
		if (tipoImporte != null) {
			json.writeValue("tipo_importe", tipoImporte);
		}
		
		// Zero is left out because read defaults a missing importe to 0, so the value survives a
		// round trip.
		if (importe != 0) {
			json.writeValue("importe", importe);
		}
		
		// Always written, under firma_obligatoria rather than the field name.
		json.writeValue("firma_obligatoria", obligatorio);
	}

	@Override
	public void read(Json json, JsonValue jsonData) {

		this.id = jsonData.getString("usuario_id", null);
		
		this.dns = new ArrayList<DN>();
		if (jsonData.get("dns") != null) {
			for (JsonValue dn : jsonData.get("dns")) {
				// DN has no read method of its own, so the library fills it from the element's key
				// by field name.
				this.dns.add(json.fromJson(DN.class, dn.prettyPrint(OutputType.json, 1)));
			}
		}
		
		this.dnsContrafirma = new ArrayList<DN>();
		if (jsonData.get("dns_contrafirma") != null) {
			for (JsonValue dnContrafirma : jsonData.get("dns_contrafirma")) {
				this.dnsContrafirma.add(json.fromJson(DN.class, dnContrafirma.prettyPrint(OutputType.json, 1)));
			}
		}
		this.cers = new ArrayList<Certificado>();
		if (jsonData.get("cers") != null) {
			for (JsonValue cer : jsonData.get("cers")) {
				this.cers.add(json.fromJson(Certificado.class, cer.prettyPrint(OutputType.json, 1)));
			}
		}
		this.cersContrafirma = new ArrayList<Certificado>();
		if (jsonData.get("cers_contrafirma") != null) {
			for (JsonValue cerContrafirma : jsonData.get("cers_contrafirma")) {
				this.cersContrafirma.add(json.fromJson(Certificado.class, cerContrafirma.prettyPrint(OutputType.json, 1)));
			}
		}
		this.tipoImporte = jsonData.getString("tipo_importe", null);
		// An absent importe reads as 0 and an absent firma_obligatoria as false, so a user given
		// only usuario_id reads with four empty lists, a null tipoImporte, 0 and false.
		this.importe= jsonData.getLong("importe", 0);
		this.obligatorio = jsonData.getBoolean("firma_obligatoria", false);
		
	}
}

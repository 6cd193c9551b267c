/*
 * Maps one rule to and from JSON: its number, an optional norma with nif, sufijo, iban and
 * tipoTransferencia to match files against, counts of required signatures and groups, and its
 * users and groups. read fills in defaults, so norma and both counts are never null and both lists
 * exist. write relies on this when it unboxes norma and iterates the lists.
 */
package com.calteto.mmdd.editran.validate.rules;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import java.util.ArrayList;
import java.util.List;

public class Regla implements JsonSerializable {

	private Integer numero;
	private Integer norma;
	private String nif;
	private String sufijo;
	private String iban;
	private String tipoTransferencia;
	private Integer firmasObligatorias; 
	private Integer gruposObligatorios;
	private List<Usuario> usuarios;
	private List<Grupo> grupos;

	public Integer getNumero() {
		return numero;
	}

	public Integer getNorma() {
		return norma;
	}

	public String getNif() {
		return nif;
	}

	public String getSufijo() {
		return sufijo;
	}

	public String getIban() {
		return iban;
	}

	public String getTipoTransferencia() {
		return tipoTransferencia;
	}

	public Integer getFirmasObligatorias() {
		return firmasObligatorias;
	}

	public Integer getGruposObligatorios() {
		return gruposObligatorios;
	}

	public List<Usuario> getUsuarios() {
		return usuarios;
	}

	public List<Grupo> getGrupos() {
		return grupos;
	}

	@Override
	public String toString() {

		Json json = new Json();
		return json.prettyPrint(this);
	}

	@Override
	public void write(Json json) {
		
		json.writeValue("n_regla", numero);
		// A norma of 0 marks a rule with no norma, and its match fields are then left out, so an
		// object holding only n_regla 3 is written back as n_regla, two zero counts and two empty
		// arrays.
		if (norma != 0) {
			json.writeValue("norma", norma);
			json.writeValue("nif", nif);
			json.writeValue("sufijo", sufijo);
			json.writeValue("iban", iban);
			json.writeValue("tipo_transferencia", tipoTransferencia);
		}
		json.writeValue("firmas_obligatorias", firmasObligatorias);
		json.writeValue("grupos_obligatorios", gruposObligatorios);
		json.writeArrayStart("usuarios");
		usuarios.forEach(json::writeValue);
		json.writeArrayEnd();
		json.writeArrayStart("grupos");
		grupos.forEach(json::writeValue);
		json.writeArrayEnd();
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		// A missing n_regla is left null for ValidadorReglas.validarFormatoReglas to report.
		this.numero = jsonData.get("n_regla") == null ? null : jsonData.getInt("n_regla");
		// An absent norma reads as 0, the same value that hayReglasConNorma and
		// getReglasSegunNorma treat as having no norma.
		this.norma = jsonData.getInt("norma", 0);
		this.nif = jsonData.getString("nif", null);
		this.sufijo = jsonData.getString("sufijo", null);
		this.iban = jsonData.getString("iban", null);
		this.tipoTransferencia = jsonData.getString("tipo_transferencia", null);
		this.firmasObligatorias = jsonData.getInt("firmas_obligatorias", 0);
		this.gruposObligatorios = jsonData.getInt("grupos_obligatorios", 0);
		
		// Each list element is printed back to JSON text and parsed again, so Usuario.read or
		// Grupo.read builds it.
		this.usuarios = new ArrayList<Usuario>();
		if (jsonData.get("usuarios") != null) {
			for (JsonValue usuario : jsonData.get("usuarios")) {
				this.usuarios.add(json.fromJson(Usuario.class, usuario.prettyPrint(OutputType.json, 1)));
			}
		}
		
		this.grupos = new ArrayList<Grupo>();
		if (jsonData.get("grupos") != null) {
			for (JsonValue grupo : jsonData.get("grupos")) {
				this.grupos.add(json.fromJson(Grupo.class, grupo.prettyPrint(OutputType.json, 1)));
			}
		}
	}
}

/*
 * Maps one group to and from JSON under the keys grupo_id, firmas_obligatorias, obligatorio and
 * usuarios. read gives every field a default, so a parsed Grupo always has a non-null usuarios
 * list that write can iterate.
 */
package com.calteto.mmdd.editran.validate.rules;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import java.util.ArrayList;
import java.util.List;

public class Grupo implements JsonSerializable {

	private String id;
	private Integer firmasObligatorias;
	private Boolean obligatorio; 
	private List<Usuario> usuarios;

	public String getId() {
		return id;
	}

	public Integer getFirmasObligatorias() {
		return firmasObligatorias;
	}
	
	public Boolean getObligatorio() {
		return obligatorio;
	}

	public List<Usuario> getUsuarios() {
		return usuarios;
	}

	@Override
	public String toString() {
		Json json = new Json();
		return json.prettyPrint(this);
	}

	@Override
	public void write(Json json) {

		json.writeValue("grupo_id", id);
		json.writeValue("firmas_obligatorias", firmasObligatorias);
		json.writeValue("obligatorio", obligatorio);
		json.writeArrayStart("usuarios");
		usuarios.forEach(json::writeValue);
		json.writeArrayEnd();
	}

	@Override
	public void read(Json json, JsonValue jsonData) {

		this.id = jsonData.getString("grupo_id", null);
		// Absent counts and flags become 0 and false rather than null, so an object holding only
		// grupo_id reads as 0 required signatures, not obligatory, and no users.
		this.firmasObligatorias = jsonData.getInt("firmas_obligatorias", 0);
		this.obligatorio = jsonData.getBoolean("obligatorio", false);
		this.usuarios = new ArrayList<Usuario>();
		if (jsonData.get("usuarios") != null) {
			for (JsonValue usuario : jsonData.get("usuarios")) {
				// Each element is printed back to JSON text and parsed again, so Usuario.read
				// builds it.
				this.usuarios.add(json.fromJson(Usuario.class, usuario.prettyPrint(OutputType.json, 1)));
			}
		}
	}
}

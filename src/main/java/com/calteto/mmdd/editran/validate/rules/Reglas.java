/*
 * Holds the application id and the rule list parsed from the rules JSON, and selects rules by
 * norma. read always creates the list, so both queries can iterate it after parsing.
 */
package com.calteto.mmdd.editran.validate.rules;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import java.util.ArrayList;
import java.util.List;

public class Reglas implements JsonSerializable {

	private String aplicacionId;
	private List<Regla> listaReglas;

	public String getAplicacionId() {
		return aplicacionId;
	}

	public List<Regla> getListaReglas() {
		return listaReglas;
	}

	/**
	 * Returns true as soon as one rule has a non-null, non-zero norma; an empty list gives false.
	 */
	public boolean hayReglasConNorma() {

		for (Regla regla : listaReglas) {
			if (regla.getNorma() != null && regla.getNorma() != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For rules with normas 0, 34 and 34: a null query returns the first rule, 34 returns the last
	 * two, 0 also returns the first through equals, and 19 returns none.
	 */
	public List<Regla> getReglasSegunNorma(Integer norma) {

		List<Regla> reglasSegunNorma = new ArrayList<Regla>();

		for (Regla regla : listaReglas) {
			// Rules without a norma match a null norma; otherwise the norma must be equal
			if ( ( !(regla.getNorma() != null && regla.getNorma() != 0) && norma == null )  
					|| ( regla.getNorma() != null && regla.getNorma().equals(norma) ) ) {
				reglasSegunNorma.add(regla);
			}
		}
		return reglasSegunNorma;
	}

	@Override
	public String toString() {

		Json json = new Json();
		return json.prettyPrint(this);
	}

	@Override
	public void write(Json json) {

		json.writeValue("aplicacion_id", aplicacionId);
		json.writeArrayStart("reglas");
		listaReglas.forEach(json::writeValue);
		json.writeArrayEnd();
	}

	@Override
	public void read(Json json, JsonValue jsonData) {

		// A missing aplicacion_id is left null for ValidadorReglas.validarFormatoReglas to report.
		this.aplicacionId = jsonData.getString("aplicacion_id", null);
		this.listaReglas = new ArrayList<Regla>();
		if (jsonData.get("reglas") != null) {
			for (JsonValue regla : jsonData.get("reglas")) {
				// Each element is printed back to JSON text and parsed again, so Regla.read builds
				// it.
				this.listaReglas.add(json.fromJson(Regla.class, regla.prettyPrint(OutputType.json, 1)));
			}
		}
	}
}

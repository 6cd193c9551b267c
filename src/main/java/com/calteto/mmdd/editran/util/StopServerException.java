/*
 * Checked exception adding nothing to Exception beyond a fixed serialization version.
 */
package com.calteto.mmdd.editran.util;

public class StopServerException extends Exception {
	private static final long serialVersionUID = -7687333525752919644L;
}

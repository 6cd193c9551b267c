/*
 * Stand-in for IBM JZOS com.ibm.jzos.ZFileException (not served by any registry): the error of a
 * dataset operation of the ZFile stand-in.
 */
package com.ibm.jzos;

import java.io.IOException;

public class ZFileException extends IOException {

	private static final long serialVersionUID = 1L;

	public ZFileException(String message, Throwable cause) {
		super(message, cause);
	}
}

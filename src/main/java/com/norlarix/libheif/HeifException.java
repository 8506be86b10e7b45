/*
 * Checked exception carrying a message and an optional integer error code, which stays 0 with the
 * one-argument constructor.
 */
package com.norlarix.libheif;

public class HeifException  extends java.lang.Exception {

	private static final long serialVersionUID = 2159239632442053132L;
	
	private int errorCode;
	
	public int getErrorCode() {
		return errorCode;
	}

	public HeifException(String msg) {
		super(msg);
    }
	
	public HeifException(String msg, int code) {
		super(msg);
		errorCode = code;
    }
}

package com.elnelor.common;

/**
 * Text record helpers of the server protocol.
 */
public class CTextDB {
	// Separates the fields of a request's params and of a reply.
	public static String SEPARATOR="|";
}

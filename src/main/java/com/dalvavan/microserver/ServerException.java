/*
 * Checked exception that carries no message or cause.
 */
package com.dalvavan.microserver;

public class ServerException extends Exception {

	public ServerException() {
	}

}

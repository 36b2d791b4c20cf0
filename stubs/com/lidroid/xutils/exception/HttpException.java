/*
 * Small working replacement for xUtils 2 (not served by the registry): a failed download.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}

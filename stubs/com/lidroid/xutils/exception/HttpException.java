/*
 * Small working replacement for xUtils 2 (not served by the registry): a failed download.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private final int mExceptionCode;

	public HttpException(int exceptionCode, String message, Throwable cause) {
		super(message, cause);
		mExceptionCode = exceptionCode;
	}

	/** the HTTP status, 0 when no answer came */
	public int getExceptionCode() {
		return mExceptionCode;
	}
}

/*
 * Small working replacement for xUtils 2 (not served by the registry): what a request gave.
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}

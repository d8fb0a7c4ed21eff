/*
 * Receives a BBRequest's result on its worker thread; a null result means the call failed.
 */
package com.telrato.api;

public interface BBRequestHandler
{
	public void onResponse(BBResult response);
}

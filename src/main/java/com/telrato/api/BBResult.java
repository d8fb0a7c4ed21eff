/*
 * Parses a JSON response object and copies its "Result" field into result, which is 0 if the field
 * is missing or not numeric.
 */
package com.telrato.api;

import org.json.JSONException;
import org.json.JSONObject;

public class BBResult extends JSONObject
{
	public int result = 0;
	public BBResult(String jsonText) throws JSONException
	{
		super(jsonText);
		this.result = this.optInt("Result");
	}
}

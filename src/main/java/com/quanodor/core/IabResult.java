/*
 * Carries one billing response code with a readable message and serializes both to JSON under
 * resultResponseCode and resultResponseMessage; a code of 0 alone counts as success.
 */
package com.quanodor.core;

import org.json.JSONException;
import org.json.JSONObject;

public class IabResult {
	public int mResponse;
	public String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// A null or blank message is replaced by the code's description; otherwise the description
		// is appended, e.g. "Timeout" becomes "Timeout (response: " + description + ")".
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		}
		else {
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String ToJSONString() {
		return ToJSONObject().toString();
	}

	public JSONObject ToJSONObject()
	{
		JSONObject result = new JSONObject();
		try {
			result.put("resultResponseCode",mResponse);
			result.put("resultResponseMessage", mMessage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}

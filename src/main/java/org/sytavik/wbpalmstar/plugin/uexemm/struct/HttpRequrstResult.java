/*
 * Carries the status code and body text of one HTTP exchange; GrayRelease reads only the body,
 * through getResult.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.struct;

public class HttpRequrstResult {
	private int responseCode;
	private String result;
	public int getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(int statusCode) {
		this.responseCode = statusCode;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	
}

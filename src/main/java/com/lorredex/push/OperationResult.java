/*
 * An immutable pair of a string value and a boxed success flag, which may be null; it is built
 * only inside the package.
 */
package com.lorredex.push;

public final class OperationResult {

	private final String value;
	private final Boolean success;
	
	OperationResult(String value , Boolean success){
		this.value = value;
		this.success = success;
	}

	public Boolean getSuccess() {
		return success;
	}

	public String getValue() {
		return value;
	}

}

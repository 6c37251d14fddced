/*
 * Wraps an error array from a REST reply; haveError is true only when that array is non-null and
 * non-empty, and setError returns this for chaining.
 */
package com.lanvilia.gson;

import java.io.Serializable;

public class RestResult  implements Serializable
{
	private Errors[] errors;
	
	public Errors[] getErrors()
	{
		return errors;
	}
	
	public RestResult setError(Errors[] errors)
	{
		this.errors = errors;
		return this;
	}
	
	public boolean haveError()
	{
		return errors != null && errors.length > 0;
	}
}

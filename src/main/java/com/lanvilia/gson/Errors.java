/*
 * Holds one error message, read by Gson from an error answer or set by RestClient as "HTTP
 * <code>".
 */
package com.lanvilia.gson;

import java.io.Serializable;

/**
 * One error of a RestResult.
 */
public class Errors implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String message;

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}

package com.lanvilia.gson;

import java.io.Serializable;

/**
 * The author of a dream, as the server embeds it in a dream.
 */
public class User implements Serializable
{
	private static final long serialVersionUID = 1L;
}

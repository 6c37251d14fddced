/*
 * Wraps a client failure as an unchecked exception that carries two flags, network failure and
 * invalid session. The three factory methods are the only ones shown that set the flags, and an
 * unexpected error has both flags false.
 */
package com.lanvilia.android.network;

/**
 * Custom error class for all client {@link Exception}s.
 *
 */
public class IQIClientError extends RuntimeException {
	private final boolean mNetworkError;
	private final boolean mInvalidSession;

	public static IQIClientError networkError(Throwable exception) {
		return new IQIClientError(true, false, exception);
	}

	public static IQIClientError unexpectedError(Throwable exception) {
		return new IQIClientError(false, false, exception);
	}

	public static IQIClientError sessionError(Throwable exception) {
		return new IQIClientError(false, true, exception);
	}

	/**
	 * Package-private, so code outside the package builds errors only through the factories, which
	 * fix the flag combinations.
	 */
	IQIClientError(boolean networkError, boolean invalidSession, Throwable exception) {
		super(exception);
		mNetworkError = networkError;
		mInvalidSession = invalidSession;
	}

	public boolean isNetworkError() {
		return mNetworkError;
	}

	public boolean isInvalidSession(){
		return mInvalidSession;
	}
}

/*
 * Wraps one shared Ion HTTP client to call a JSON REST API for users, statistics, dreams and push
 * tokens, and reports each outcome asynchronously to a listener interface. getInstance creates a
 * single client whose Gson reads and writes dates through DateParser and whose requests get a
 * 15000 ms timeout. Every request URL is built from getBaseApiUrl. The callbacks share one
 * decision order: a transport exception goes through getClientError, an exception stored in the
 * response becomes an unexpected error, and HTTP 200 yields the parsed result. Other status codes
 * become an IQIClientError built from the body's IQIApiError or from the HTTP status message.
 */
package com.lanvilia.android.network;

import android.annotation.SuppressLint;
import android.util.Log;

import com.lanvilia.android.R;
import com.lanvilia.android.model.IQIApiError;
import com.lanvilia.android.model.IQIDream;
import com.lanvilia.android.model.IQIStatitics;
import com.lanvilia.android.model.IQIUser;
import com.lanvilia.android.model.IQIUserPushToken;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.belvadex.library.utils.ApplicationUtils;
import com.belvadex.library.utils.InstallationUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class IQIClient {
	protected static final String TAG 					= IQIClient.class.getSimpleName();
	private static final String BASE_URL_PROD 			= "https://api.service.example/";
	private static final String BASE_URL_TEST 			= "https://api.service.example/";
	public static final String RS_USER_PICTURE_UPDATED 	= IQIClient.class.getPackage() + ".RS_USER_PICTURE_UPDATED";
	/**
	 * Created lazily by getInstance and then reused for the life of the process.
	 */
	private static IQIClient sInstance;
	/**
	 * The named Ion instance configured once in the constructor; every request and every Gson
	 * parse in the callbacks goes through it, so the date adapter applies to all payloads.
	 */
	private Ion mIonClient;

	/**
	 * Synchronized so that concurrent first calls construct and configure only one client.
	 */
	public static synchronized IQIClient getInstance() {
		if (sInstance == null) {
			sInstance = new IQIClient();
		}
		return sInstance;
	}

	/**
	 * Configuration is applied to the Ion instance registered under "belvadex", so every request made
	 * through this class shares the user agent, Gson setup and timeout.
	 */
	IQIClient() {
		// Initialize a new instance of the Ion client
		mIonClient = Ion.getInstance(ApplicationUtils.getApplication(), "belvadex");

		// Config the useragent to something useful for debug and support purpose
		Ion.Config configure = mIonClient.configure();
		// Joins the app name resource, the version name and a fixed platform suffix with spaces,
		// so the server can see which build sent each request.
		configure.userAgent(ApplicationUtils.getApplication().getString(R.string.app_name) + " " + ApplicationUtils.getVersionName() + " - android");
		// Register the date adapter to match the server format
		configure.setGson(new GsonBuilder().registerTypeAdapter(Date.class, new DateParser()).create());

		// Config the http client
		AsyncHttpClient httpClient = mIonClient.getHttpClient();
		// The middleware runs for each socket Ion opens, so the timeout applies to every request
		// instead of to a single builder.
		httpClient.insertMiddleware(new SimpleMiddleware() {
			// In milliseconds, so 15 seconds.
			private static final int REQUEST_TIMEOUT = 15000;

			@Override
			public void onSocket(AsyncHttpClientMiddleware.OnSocketData data) {
				data.request.setTimeout(REQUEST_TIMEOUT);
			}
		});
	}

	/**
	 * A fixed web root, separate from the API base URL and not affected by the system property.
	 */
	public static Object getWebBaseUrl() {
		return "http://web.service.example/";
	}
	
	public static String getBaseUrl() {
		if (ApplicationUtils.isDEBUG()) {
		}
		// When the lanvilia.api.url system property is set, it replaces the default base URL.
		// Callers append paths directly, so an override must end with a slash.
		return System.getProperty("lanvilia.api.url", BASE_URL_PROD);
	}
	
	public static String getBaseMediaUrl() {
		// Appends media/ straight onto the base URL, which relies on the base ending with a slash.
		return getBaseUrl() + "media/";
	}

	public static String getBaseApiUrl() {
		// Every request URL in this class starts from this value, so changing it moves every
		// endpoint.
		return getBaseUrl();
	}

	//<editor-fold desc="Helpers" />

	@SuppressLint("SimpleDateFormat")
	private class DateParser implements JsonSerializer<Date>, JsonDeserializer<Date> {
		/**
		 * Server dates have a literal T between date and time and no zone, so they are read in the
		 * device's default time zone. Parsing stops after the seconds field, so trailing fraction
		 * or zone text is ignored.
		 */
		private final DateFormat fromServerFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		/**
		 * Outgoing dates use a space instead of the T, so the client writes a different layout
		 * than it reads.
		 */
		private final DateFormat toServerFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		public DateParser() {}

		@Override
		public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
			// Formats in the default time zone, the same zone deserialize assumes.
			String dateFormatAsString = toServerFormat.format(date);
			return new JsonPrimitive(dateFormatAsString);
		}

		@Override
		public Date deserialize(JsonElement json, Type typeOfSrc, JsonDeserializationContext context) throws JsonParseException {
			// Objects and arrays are rejected with an exception, which aborts the Gson parse of
			// the whole enclosing payload.
			if (!(json instanceof JsonPrimitive)) {
				throw new JsonParseException("The date should be a string value");
			}
			Date date = null;
			try {
				// Parse failures are swallowed, so a malformed date string leaves the field null
				// instead of failing the parse.
				date = fromServerFormat.parse(json.getAsString());
			} catch (Exception ignored) {}
			return date;
		}
	}

	/**
	 * Build the client error matching the given failure.
	 * @param throwable Reference of {@link Throwable} (or {@link Exception}) to analyze for error creation.
	 * @return A network error if the cause is an {@link IOException}, an unexpected error otherwise.
	 */
	protected IQIClientError getClientError(Throwable throwable) {
		IQIClientError error;
        // Only the immediate cause is checked, so an IOException passed in directly, with no cause
        // of its own, becomes an unexpected error rather than a network error.
        if (throwable.getCause() instanceof IOException) {
			error = IQIClientError.networkError(throwable);
		} else {
			error = IQIClientError.unexpectedError(throwable);
		}
		return error;
	}

	//</editor-fold desc="Helpers" />

	//<editor-fold desc="User Actions" />

	public interface OnUserCompleted {
		/**
		 * Called with either a non-null error and a null user, or a null error and the user
		 * returned by the server.
		 */
		public void onUserCompleted(IQIClientError error, IQIUser result);
	}

	/**
	 * Posts the user as JSON to users/login/. On HTTP 200 the first element of the returned array
	 * is saved and passed to the listener.
	 */
	public void loginUser(IQIUser user, final OnUserCompleted listener) {
		mIonClient.build(ApplicationUtils.getApplication()).load("POST", getBaseApiUrl() + "users/login/")
				.setJsonObjectBody(user)
				.asString()
				.withResponse()
				.setCallback(new FutureCallback<Response<String>>() {
					@Override
					public void onCompleted(Exception e, Response<String> result) {
						IQIUser user = null;
						IQIClientError error = null;
						// e covers transport failures; when it is null, the response itself still
						// has to be checked for its own exception and status code.
						if (e == null && result != null) {
							if (result != null && result.getException() != null) {
								error = IQIClientError.unexpectedError(result.getException());
							} else if (result != null && result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_OK) {
								// The endpoint answers with an array even for one user, so the
								// body is parsed as List<IQIUser>. An empty array makes get(0)
								// throw inside the callback, and the listener is then not reached.
								List<IQIUser> users = mIonClient.configure().getGson().fromJson(result.getResult(), new TypeToken<List<IQIUser>>() {}.getType());
								user = users.get(0);
								// save() is called on the copy parsed from the server, not on the
								// object that was sent, and it runs before the listener is
								// notified.
								user.save();
							} else {
								try {
									// Non-200 answers are expected to carry an IQIApiError body,
									// whose toString becomes the error message.
									IQIApiError api_error = mIonClient.configure().getGson().fromJson(result.getResult(), IQIApiError.class);
									error = IQIClientError.unexpectedError(new Exception(api_error.toString()));
								} catch (Throwable t) {
									// Catching Throwable also covers an empty body. There Gson
									// returns null and toString throws a NullPointerException, so
									// the HTTP status message is used instead.
									error = IQIClientError.unexpectedError(new Exception(result.getHeaders().getResponseMessage()));
								}
							}
						} else {
							// Transport failure: getClientError uses the exception's cause to
							// choose between a network error and an unexpected error.
							error = getClientError(e);
						}
						if (listener != null) {
							listener.onUserCompleted(error, user);
						}
					}
				});
	}

	/**
	 * Make a request to the server to create a new {@link IQIUser}.
	 * @param listener A callback to be called after the user creation.
	 * Allways a requested user or an error.
	 * @param user The new user to create.
	 */
	public void registerUser(final IQIUser user, final OnUserCompleted listener) {
		// Same flow as loginUser, sent to users/. Nothing special is done for 500 or 403, so every
		// non-200 status is reported as an unexpected error.
		mIonClient.build(ApplicationUtils.getApplication()).load("POST", getBaseApiUrl() + "users/")
				.setJsonObjectBody(user)
				.asString()
				.withResponse()
				.setCallback(new FutureCallback<Response<String>>() {
					@Override
					public void onCompleted(Exception e, Response<String> result) {
						IQIUser user = null;
						IQIClientError error = null;
						if (e == null && result != null) {
							if (result != null && result.getException() != null) {
								error = IQIClientError.unexpectedError(result.getException());
							} else if (result != null && result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_OK) {
								List<IQIUser> users = mIonClient.configure().getGson().fromJson(result.getResult(), new TypeToken<List<IQIUser>>() {}.getType());
								user = users.get(0);
								user.save();
							} else {
								try {
									IQIApiError api_error = mIonClient.configure().getGson().fromJson(result.getResult(), IQIApiError.class);
									error = IQIClientError.unexpectedError(new Exception(api_error.toString()));
								} catch (Throwable t) {
									error = IQIClientError.unexpectedError(new Exception(result.getHeaders().getResponseMessage()));
								}
							}
						} else {
							error = getClientError(e);
						}
						if (listener != null) {
							listener.onUserCompleted(error, user);
						}
					}
				});
	}

	/**
	 * Make a request to the server to update an existing {@link IQIUser}.
	 * @param user The user to update.
	 * @param listener A callback to be called to report the update result.
	 */
	public void updateUser(final IQIUser user, final OnUserCompleted listener) {
		// Sends a PUT to users/{id}/, so user.id must already be set; for example, id 7 targets
		// users/7/. Inside the callback, user shadows this parameter, so the listener receives the
		// server's saved copy rather than the argument.
		mIonClient.build(ApplicationUtils.getApplication()).load("PUT", getBaseApiUrl() + "users/" + user.id + "/")
				.setJsonObjectBody(user)
				.asString()
				.withResponse()
				.setCallback(new FutureCallback<Response<String>>() {
					@Override
					public void onCompleted(Exception e, Response<String> result) {
						IQIUser user = null;
						IQIClientError error = null;
						if (e == null && result != null) {
							if (result != null && result.getException() != null) {
								error = IQIClientError.unexpectedError(result.getException());
							} else if (result != null && result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_OK) {
								List<IQIUser> users = mIonClient.configure().getGson().fromJson(result.getResult(), new TypeToken<List<IQIUser>>() {}.getType());
								user = users.get(0);
								user.save();
							} else {
								try {
									IQIApiError api_error = mIonClient.configure().getGson().fromJson(result.getResult(), IQIApiError.class);
									error = IQIClientError.unexpectedError(new Exception(api_error.toString()));
								} catch (Throwable t) {
									error = IQIClientError.unexpectedError(new Exception(result.getHeaders().getResponseMessage()));
								}
							}
						} else {
							error = getClientError(e);
						}
						if (listener != null) {
							listener.onUserCompleted(error, user);
						}
					}
				});
	}
	
	public interface OnRequestCompleted {
		public void onRequestCompleted(IQIClientError error);
	}

	public void recoverPassword(String email, final OnRequestCompleted listener){
		// The body holds only the email property.
		JsonObject email_jo = new JsonObject();
		email_jo.addProperty("email", email);
		mIonClient.build(ApplicationUtils.getApplication()).load("POST", getBaseApiUrl() + "users/recover/password/")
				.setJsonObjectBody(email_jo)
				.asString()
				.withResponse()
				.setCallback(new FutureCallback<Response<String>>() {
					@Override
					public void onCompleted(Exception e, Response<String> result) {
						IQIClientError error = null;
						if (e == null && result != null) {
							if (result.getException() != null) {
								error = IQIClientError.unexpectedError(result.getException());
							} else if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_OK) {
								// It's OK
							} else if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR){
								// A 500 answer skips body parsing and reports the HTTP status
								// message.
								error = IQIClientError.unexpectedError( new Exception(result.getHeaders().getResponseMessage()));
							} else {
								try {
									IQIApiError api_error = mIonClient.configure().getGson().fromJson(result.getResult(), IQIApiError.class);
									error = IQIClientError.unexpectedError( new Exception(api_error.toString()));
								}
								catch (Throwable t) {
									// Unlike the user methods, a body that cannot be read is
									// classified by getClientError, so the Throwable's cause
									// decides between network and unexpected.
									error = getClientError(t);
								}
							}
						} else {
							error = getClientError(e);
						}
						if (listener != null) {
							listener.onRequestCompleted(error);
						}
					}
				});
	}

	//</editor-fold desc="User Actions" />

	//<editor-fold desc="Statics Actions" />

	public interface OnStatisticsCompleted {
		public void onStatisticsCompleted(IQIClientError error, IQIStatitics result);
	}

	/**
	 * Sends a GET to statistics/. The listener receives the parsed statistics on 200, null for
	 * both arguments on 204, and an error in every other case.
	 */
	public void fetchStatistics(final OnStatisticsCompleted listener) {
		mIonClient.build(ApplicationUtils.getApplication()).load("GET", getBaseApiUrl() + "statistics/")
				.asString()
				.withResponse()
				.setCallback(new FutureCallback<Response<String>>() {
					@Override
					public void onCompleted(Exception e, Response<String> result) {
						IQIStatitics statistics = null;
						IQIClientError error = null;
						if (e == null && result != null) {
							if (result.getException() != null) {
								error = IQIClientError.unexpectedError(result.getException());
							} else if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_OK) {
								statistics = mIonClient.configure().getGson().fromJson(result.getResult(), IQIStatitics.class);
							} else if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
								// No content: statistics == null
							} else if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR){
								error = IQIClientError.unexpectedError(new Exception(result.getHeaders().getResponseMessage()));
							} else {
								try {
									IQIApiError api_error = mIonClient.configure().getGson().fromJson(result.getResult(), IQIApiError.class);
									// A 403 becomes a session error, so callers can tell it apart
									// from other failures through isInvalidSession.
									if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN){
										error = IQIClientError.sessionError(new Exception(api_error.toString()));
									} else {
										error = IQIClientError.unexpectedError(new Exception(api_error.toString()));
									}
								}
								catch (Throwable t){
									error = getClientError(t);
								}
							}
						} else {
							error = getClientError(e);
						}
						if (listener != null) {
							listener.onStatisticsCompleted(error, statistics);
						}
					}
				});
	}
	//</editor-fold desc="Statics Actions" />

	//<editor-fold desc="Dreams Actions" />

	public interface OnDreamsCompleted {
		public void onDreamsCompleted(IQIClientError error, List<IQIDream> result);
	}

	public interface OnDreamCompleted {
		public void onDreamCompleted(IQIClientError error, IQIDream result);
	}

	public interface OnDreamDeletedCompleted {
		public void onDreamDeletedCompleted(IQIClientError error, IQIDream result);
	}

	/**
	 * The page number is sent as the page query parameter; for example, page 2 requests
	 * dreams/?page=2. The 200 body is parsed as a JSON array of dreams.
	 */
	public void fetchDreams(int page, final OnDreamsCompleted listener) {
		mIonClient.build(ApplicationUtils.getApplication()).load("GET", getBaseApiUrl() + "dreams/")
				.addQuery("page", String.valueOf(page))
				.asString()
				.withResponse()
				.setCallback(new FutureCallback<Response<String>>() {
					@Override
					public void onCompleted(Exception e, Response<String> result) {
						List<IQIDream> dreams = null;
						IQIClientError error = null;
						if (e == null && result != null) {
							if (result.getException() != null) {
								error = IQIClientError.unexpectedError(result.getException());
							}
							else if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_OK) {
								dreams = mIonClient.configure().getGson().fromJson(result.getResult(), new TypeToken<List<IQIDream>>() {
								}.getType());
							}
							else if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR){
								error = IQIClientError.unexpectedError(new Exception(result.getHeaders().getResponseMessage()));
							}
							else {
								try {
									IQIApiError api_error = mIonClient.configure().getGson().fromJson(result.getResult(), IQIApiError.class);
									if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN){
										error = IQIClientError.sessionError(new Exception(api_error.toString()));
									} else {
										error = IQIClientError.unexpectedError(new Exception(api_error.toString()));
									}
								}
								catch (Throwable t){
									error = getClientError(t);
								}
							}
						} else {
							error = getClientError(e);
						}
						if (listener != null) {
							listener.onDreamsCompleted(error, dreams);
						}
					}
				});
	}

	public void fetchSimilarDreams(IQIDream dream, final OnDreamsCompleted listener){
		// Fetches dreams/{id}/similar/ and reports through OnDreamsCompleted using the same status
		// rules as fetchDreams.
		mIonClient.build(ApplicationUtils.getApplication()).load("GET", getBaseApiUrl() + "dreams/" + dream.id + "/similar/")
				.asString()
				.withResponse()
				.setCallback(new FutureCallback<Response<String>>() {
					@Override
					public void onCompleted(Exception e, Response<String> result) {
						List<IQIDream> dreams = null;
						IQIClientError error = null;
						if (e == null && result != null) {
							if (result.getException() != null) {
								error = IQIClientError.unexpectedError(result.getException());
							}
							else if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_OK) {
								dreams = mIonClient.configure().getGson().fromJson(result.getResult(), new TypeToken<List<IQIDream>>() {
								}.getType());
							}
							else if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR){
								error = IQIClientError.unexpectedError(new Exception(result.getHeaders().getResponseMessage()));
							}
							else {
								try {
									IQIApiError api_error = mIonClient.configure().getGson().fromJson(result.getResult(), IQIApiError.class);
									if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN){
										error = IQIClientError.sessionError(new Exception(api_error.toString()));
									} else {
										error = IQIClientError.unexpectedError(new Exception(api_error.toString()));
									}
								}
								catch (Throwable t){
									error = getClientError(t);
								}
							}
						} else {
							error = getClientError(e);
						}
						if (listener != null) {
							listener.onDreamsCompleted(error, dreams);
						}
					}
				});
	}

	public void postDream(IQIDream dream, final OnDreamCompleted listener) {
		String method = "POST";
		String url = getBaseApiUrl() + "dreams/";

		// An id of 0 is sent by POST to dreams/. Any other id is sent by PUT to dreams/{id}/; for
		// example, id 12 targets dreams/12/.
		if (dream.id != 0){
			method = "PUT";
			url += dream.id + "/";
		}

		mIonClient.build(ApplicationUtils.getApplication()).load(method, url)
				.setJsonObjectBody(dream)
				.asString()
				.withResponse()
				.setCallback(new FutureCallback<Response<String>>() {
					@Override
					public void onCompleted(Exception e, Response<String> result) {
						IQIDream dream = null;
						IQIClientError error = null;
						if (e == null && result != null) {
							if (result.getException() != null) {
								error = IQIClientError.unexpectedError(result.getException());
							} else if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_OK) {
								// Both create and update answer with an array whose first element
								// is the stored dream. Unlike the user methods, nothing is saved
								// here.
								List<IQIDream> dreams = mIonClient.configure().getGson().fromJson(result.getResult(), new TypeToken<List<IQIDream>>() {}.getType());
								dream = dreams.get(0);
							} else if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR){
								error = IQIClientError.unexpectedError(new Exception(result.getHeaders().getResponseMessage()));
							} else {
								try {
									IQIApiError api_error = mIonClient.configure().getGson().fromJson(result.getResult(), IQIApiError.class);
									if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN){
										error = IQIClientError.sessionError(new Exception(api_error.toString()));
									} else {
										error = IQIClientError.unexpectedError(new Exception(api_error.toString()));
									}
								}
								catch (Throwable t){
									error = getClientError(t);
								}
							}
						} else {
							error = getClientError(e);
						}
						if (listener != null) {
							listener.onDreamCompleted(error, dream);
						}
					}
				});
	}

	public void deleteDream(IQIDream dream, final OnDreamDeletedCompleted listener) {
		// A final copy, so the anonymous callback can hand the caller's dream back on success.
		final IQIDream f_dream = dream;
		mIonClient.build(ApplicationUtils.getApplication()).load("DELETE", getBaseApiUrl() + "dreams/" + f_dream.id + "/")
				.asString()
				.withResponse()
				.setCallback(new FutureCallback<Response<String>>() {
					@Override
					public void onCompleted(Exception e, Response<String> result) {
						IQIDream dream = null;
						IQIClientError error = null;
						if (e == null && result != null) {
							if (result.getException() != null) {
								error = IQIClientError.unexpectedError(result.getException());
							} else if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_OK) {
								// The DELETE response body is not parsed. The listener receives
								// the same instance that was passed in, which confirms which dream
								// was removed.
								dream = f_dream;
							} else if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR){
								error = IQIClientError.unexpectedError(new Exception(result.getHeaders().getResponseMessage()));
							} else {
								try {
									IQIApiError api_error = mIonClient.configure().getGson().fromJson(result.getResult(), IQIApiError.class);
									if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN){
										error = IQIClientError.sessionError(new Exception(api_error.toString()));
									} else {
										error = IQIClientError.unexpectedError(new Exception(api_error.toString()));
									}
								}
								catch (Throwable t){
									error = getClientError(t);
								}
							}
						} else {
							error = getClientError(e);
						}
						if (listener != null) {
							listener.onDreamDeletedCompleted(error, dream);
						}
					}
				});
	}

	//</editor-fold desc="Dreams Actions" />

	//<editor-fold desc="Notifications Actions" />
	public void registerDevice(IQIUser user, String regId){
		// The token combines the registration id with fixed Android type and authorization
		// constants and the id returned by InstallationUtils.
		IQIUserPushToken token = new IQIUserPushToken();
		token.type = IQIUserPushToken.IQIUserPushTypeAndroid;
		token.authorization = IQIUserPushToken.IQIUserPushAuthorizationAll;
		token.device_id = InstallationUtils.id(ApplicationUtils.getApplication());
		token.token = regId;

		// Posted to the user's tokens collection, users/{id}/tokens/, so user.id must be set.
		mIonClient.build(ApplicationUtils.getApplication()).load("POST", getBaseApiUrl() + "users/" + user.id + "/tokens/")
				.setJsonObjectBody(token) // set the body
				.asString()
				.withResponse()
				.setCallback(new FutureCallback<Response<String>>() {
					@Override
					public void onCompleted(Exception e, Response<String> result) {
						IQIClientError error = null;
						if (e == null && result != null) {
							if (result.getException() != null) {
								error = IQIClientError.unexpectedError(result.getException());
							} else if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_OK) {
							} else if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR){
								error = IQIClientError.unexpectedError(new Exception(result.getHeaders().getResponseMessage()));
							} else {
								try {
									IQIApiError api_error = mIonClient.configure().getGson().fromJson(result.getResult(), IQIApiError.class);
									if (result.getHeaders().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN){
										error = IQIClientError.sessionError(new Exception(api_error.toString()));
									} else {
										error = IQIClientError.unexpectedError(new Exception(api_error.toString()));
									}
								}
								catch (Throwable t){
									error = getClientError(t);
								}
							}
						} else {
							error = getClientError(e);
						}
						// No listener is taken, so the outcome only reaches the debug log and the
						// stack trace; callers cannot react to a failed registration.
						if (error != null) {
							Log.d("registerDevice", "KO");
							error.printStackTrace();
						} else {
							Log.d("registerDevice", "OK");
						}
					}
				});
	}

	//</editor-fold desc="Notifications Actions" />
}

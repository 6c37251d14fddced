package com.lanvilia.libs;

import android.content.Context;

import com.lanvilia.gson.Dashboard;
import com.lanvilia.gson.Dreams;
import com.lanvilia.gson.Errors;
import com.lanvilia.gson.FacebookFriends;
import com.lanvilia.gson.RestResult;
import com.lanvilia.gson.Stats;
import com.lanvilia.gson.Tags;
import com.lanvilia.gson.UserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the older version's REST API, used by DreamService. The base URL is the same setting
 * as IQIClient's: the system property "lanvilia.api.url". Every call but the token, sign-up and
 * recovery ones sends the token as "Authorization: Bearer <token>". Bodies are JSON (Gson); an
 * error answer is {"errors":[{"message":...}]}.
 *
 *   POST   v1/oauth/token             {grant_type:"password", username, password} or
 *                                     {grant_type:"social", token, secret} → {access_token, token_type}
 *                                     (wrong credentials → 400 {"errors":[{"message":"invalid_grant"}]})
 *   POST   v1/users                   UserInfo → 201 UserInfo
 *   POST   v1/users/recover           {email} → 200, or 404 for an unknown e-mail
 *   GET    v1/me                      → UserInfo (no password, no avatar)
 *   PUT    v1/me                      UserInfo (the fields set) → UserInfo
 *   POST   v1/me/social               {facebookID} or {twitterID} ("" unlinks) → UserInfo
 *   GET    v1/me/avatar               → {avatar: Base64}
 *   GET    v1/me/facebook/friends     → FacebookFriends[]
 *   GET    v1/dreams                  → Dreams[]
 *   POST   v1/dreams                  Dreams → 201 Dreams
 *   DELETE v1/dreams/{id}             → 200
 *   GET    v1/dreams/{id}/similar     → Dreams[]
 *   GET    v1/tags                    → Tags[]
 *   GET    v1/dashboard               → Dashboard
 *   GET    v1/dashboard/stats         → Stats
 */
public class RestClient {

	private static final String BASE_URL = "https://api.service.example/";
	private static final int TIMEOUT = 15000;

	private final Gson gson = new Gson();
	private String authToken;
	private UserInfo userInfo;
	private Dashboard dashboard;
	private Stats dashboardStats;
	private Dreams[] dreamList;
	private Dreams[] similarDreamList;
	private Tags[] tagList;
	private String avatar;
	private FacebookFriends[] facebookFriends;

	public RestClient(String authToken, Context context) {
		this.authToken = authToken;
	}

	/** The status code and body of one answer. */
	private static class Response {
		int code;
		String body;
	}

	private static String getBaseUrl() {
		return System.getProperty("lanvilia.api.url", BASE_URL);
	}

	private Response request(String method, String path, Object body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestProperty("Accept", "application/json");
			if (authToken != null && !authToken.equals(""))
				conn.setRequestProperty("Authorization", "Bearer " + authToken);
			if (body != null) {
				byte[] data = (body instanceof JsonElement ? body.toString() : gson.toJson(body)).getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			Response response = new Response();
			response.code = conn.getResponseCode();
			InputStream in = response.code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0)
					bytes.write(buffer, 0, n);
				in.close();
				response.body = bytes.toString("UTF-8");
			}
			return response;
		} finally {
			conn.disconnect();
		}
	}

	/** The body of a 200 answer as the given type; any other status throws. */
	private <T> T get(String path, Class<T> type) throws IOException {
		Response response = request("GET", path, null);
		if (response.code != HttpURLConnection.HTTP_OK)
			throw new IOException("GET " + path + ": HTTP " + response.code);
		return gson.fromJson(response.body, type);
	}

	/** The errors of the answer, or none when its status is 2xx. */
	private RestResult toResult(Response response) {
		RestResult result = null;
		if (response.code / 100 != 2) {
			try {
				result = gson.fromJson(response.body, RestResult.class);
			} catch (RuntimeException e) {
				result = null;
			}
			if (result == null || !result.haveError()) {
				Errors error = new Errors();
				error.setMessage("HTTP " + response.code);
				result = new RestResult().setError(new Errors[] { error });
			}
		}
		return result == null ? new RestResult() : result;
	}

	private RestResult token(JsonObject grant) throws IOException {
		Response response = request("POST", "v1/oauth/token", grant);
		RestResult result = toResult(response);
		if (!result.haveError())
			authToken = new JsonParser().parse(response.body).getAsJsonObject().get("access_token").getAsString();
		return result;
	}

	public RestResult downloadNewAuthToken(String username, String password) throws IOException {
		JsonObject grant = new JsonObject();
		grant.addProperty("grant_type", "password");
		grant.addProperty("username", username);
		grant.addProperty("password", password);
		return token(grant);
	}

	public RestResult downloadSocialAuthToken(String token, String secret) throws IOException {
		JsonObject grant = new JsonObject();
		grant.addProperty("grant_type", "social");
		grant.addProperty("token", token);
		grant.addProperty("secret", secret);
		return token(grant);
	}

	public String getAuthToken() {
		return authToken;
	}

	public RestResult addNewUser(UserInfo user) throws IOException {
		return toResult(request("POST", "v1/users", user));
	}

	public int recoverUserPassword(String email) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("email", email);
		return request("POST", "v1/users/recover", body).code;
	}

	public void downloadUserInfo() throws IOException {
		userInfo = get("v1/me", UserInfo.class);
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public RestResult updateServerUserInfo() throws IOException {
		return toResult(request("PUT", "v1/me", userInfo));
	}

	public RestResult postSocialID(UserInfo socialInfo) throws IOException {
		return toResult(request("POST", "v1/me/social", socialInfo));
	}

	public void downloadAvatar() throws IOException {
		JsonElement avatarJson = get("v1/me/avatar", JsonObject.class).get("avatar");
		avatar = avatarJson == null || avatarJson.isJsonNull() ? "" : avatarJson.getAsString();
	}

	public String getAvatar() {
		return avatar;
	}

	public int downloadFacebookFriends() throws IOException {
		Response response = request("GET", "v1/me/facebook/friends", null);
		if (response.code == HttpURLConnection.HTTP_OK)
			facebookFriends = gson.fromJson(response.body, FacebookFriends[].class);
		return response.code;
	}

	public FacebookFriends[] getFacebookFriends() {
		return facebookFriends;
	}

	public void downloadDreamsList() throws IOException {
		dreamList = get("v1/dreams", Dreams[].class);
	}

	public Dreams[] getDreamList() {
		return dreamList;
	}

	/**
	 * The mood goes out in the form the readers expect (good, neutral, bad); see
	 * Dreams.getMoodToAdd.
	 */
	public RestResult addNewDream(Dreams dream) throws IOException {
		JsonObject body = gson.toJsonTree(dream).getAsJsonObject();
		if (!dream.getMoodToAdd().equals(""))
			body.addProperty("mood", dream.getMoodToAdd());
		return toResult(request("POST", "v1/dreams", body));
	}

	public int deleteDream(String dreamId) throws IOException {
		return request("DELETE", "v1/dreams/" + URLEncoder.encode(dreamId, "UTF-8"), null).code;
	}

	public int downloadSimilarDreamsList(String dreamId) throws IOException {
		Response response = request("GET", "v1/dreams/" + URLEncoder.encode(dreamId, "UTF-8") + "/similar", null);
		if (response.code == HttpURLConnection.HTTP_OK)
			similarDreamList = gson.fromJson(response.body, Dreams[].class);
		return response.code;
	}

	public Dreams[] getSimilarDreamList() {
		return similarDreamList;
	}

	public void downloadTagsList() throws IOException {
		tagList = get("v1/tags", Tags[].class);
	}

	public Tags[] getTagList() {
		return tagList;
	}

	public void downloadDashboard() throws IOException {
		dashboard = get("v1/dashboard", Dashboard.class);
	}

	public Dashboard getDashboard() {
		return dashboard;
	}

	public void downloadDashboardStats() throws IOException {
		dashboardStats = get("v1/dashboard/stats", Stats.class);
	}

	public Stats getDashboardStats() {
		return dashboardStats;
	}
}

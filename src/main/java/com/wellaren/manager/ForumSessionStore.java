/*
 * Holds the client side of the forum session and turns the server's JSON into model objects. Each
 * public loader builds a path under baseUrl and calls request, which sends the stored cookie and
 * token and returns the parsed answer. result copies success and message into an ApiResult, and
 * the data part is mapped field by field, with absent fields left null. Loaded settings, user and
 * statistics are also cached in the ForumAccount that getAccount keeps for each module id. These
 * calls block on the network, so they must run off the main thread.
 */
package com.wellaren.manager;

import com.wellaren.context.ForumConstants;
import com.wellaren.manager.api.ApiResult;
import com.wellaren.model.ProfileItem;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.model.forum.UserProfile;
import com.wellaren.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The session with the forum server, shared by all screens: the cookie and token of the
 * signed-in member, and one ForumAccount per forum module. It talks to the server at baseUrl with
 * JSON over HTTP.
 */
public final class ForumSessionStore {
    /**
     * login and restoreSession set these fields, and request reads them on every call.
     */
    public String cookie;
    public String token;
    /** The forum server, from the forum_base_url setting. */
    public String baseUrl;

    /**
     * This map only grows: once an account is made it stays for the life of this store, so every
     * caller gets the same ForumAccount for a module.
     */
    private final Map<Long, ForumAccount> accounts = new HashMap<Long, ForumAccount>();

    public ForumSessionStore(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Synchronized so that two threads asking for a new module cannot create two accounts for it.
     */
    public synchronized ForumAccount getAccount(long moduleId) {
        ForumAccount account = accounts.get(moduleId);
        if (account == null) {
            account = new ForumAccount(moduleId);
            accounts.put(moduleId, account);
        }
        return account;
    }

    public boolean hasSession() {
        // Only the cookie counts; a token without a cookie is not a session.
        return cookie != null;
    }

    public void restoreSession(String cookie, String token) {
        this.cookie = cookie;
        this.token = token;
    }

    /**
     * Signs the member in. The session takes the server's cookie and token when it accepts them.
     */
    public void login(String userName, String password) throws IOException, JSONException {
        // Sent as a POST form; for example, the user name "a b" becomes userName=a+b. When the
        // server refuses, the session keeps its old values.
        JSONObject answer = request("login", "userName=" + encode(userName) + "&password=" + encode(password));
        if (answer.optBoolean("success")) {
            // If success is true but the cookie or token is missing, getString throws
            // JSONException and the session is left unchanged.
            restoreSession(answer.getString("cookie"), answer.getString("token"));
        }
    }

    /**
     * Fetches the module's forum settings. A module that the server does not know keeps none.
     */
    public void initSettings(long moduleId) throws IOException, JSONException {
        JSONObject data = request("modules/" + moduleId + "/settings", null).optJSONObject("data");
        if (data != null) {
            ForumAccount.Settings settings = new ForumAccount.Settings();
            // Flags are kept as the server's strings. optString with a null fallback leaves a
            // missing flag null, which ForumAccount reads as off.
            settings.signUpEnabled = data.optString("signUpEnabled", null);
            settings.peopleForGuests = data.optString("peopleForGuests", null);
            settings.guestSearch = data.optString("guestSearch", null);
            settings.conversations = data.optString("conversations", null);
            settings.hidePeople = data.optString("hidePeople", null);
            // The settings are replaced as a whole only when data came back; otherwise the earlier
            // settings stay.
            getAccount(moduleId).settings = settings;
        }
    }

    /**
     * Loads the member that this session is signed in as; none when the server knows no such
     * session.
     */
    public void loadUser(long moduleId) throws IOException, JSONException {
        JSONObject data = request("modules/" + moduleId + "/user", null).optJSONObject("data");
        ForumAccount.User user = null;
        if (data != null) {
            user = new ForumAccount.User();
            user.userId = data.optString("userId", null);
            user.userName = data.optString("userName", null);
            user.avatarUrl = data.optString("avatarUrl", null);
            user.canPm = data.optString("canPm", null);
        }
        // Unlike the settings, the user is set even to null, so an answer without data marks the
        // module signed out.
        getAccount(moduleId).user = user;
    }

    /**
     * Asks the server whether this session is signed in; false when it cannot be asked.
     */
    public boolean loadSession(long moduleId) {
        try {
            // A missing signedIn, like any error, gives false.
            return request("modules/" + moduleId + "/session", null).optBoolean("signedIn");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    /**
     * Loads the settings, then the member when there is a session.
     */
    public void loadAccount(long moduleId) throws IOException, JSONException {
        initSettings(moduleId);
        // Without a cookie, the account's user is left as it was.
        if (hasSession()) {
            loadUser(moduleId);
        }
    }

    public ApiResult<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException {
        JSONObject answer = request("modules/" + moduleId + "/statistics", null);
        // The ApiResult carries success and message even when the data part is absent.
        ApiResult<ForumStatistics> result = result(answer);
        JSONObject data = answer.optJSONObject("data");
        if (data != null) {
            ForumStatistics statistics = new ForumStatistics();
            statistics.totalThreads = number(data, "totalThreads");
            statistics.totalPosts = number(data, "totalPosts");
            statistics.totalMembers = number(data, "totalMembers");
            statistics.activeMembers = number(data, "activeMembers");
            statistics.totalOnline = number(data, "totalOnline");
            statistics.guestOnline = number(data, "guestOnline");
            result.data = statistics;
            // Also cached on the module's account; the result holds the same object.
            getAccount(moduleId).statistics = statistics;
        }
        return result;
    }

    /**
     * The profile of the member with this name or id (either may be null).
     */
    public ApiResult<UserProfile> getUserProfile(long moduleId, String userName, String userId) throws IOException, JSONException {
        // member() always fills both query values; for example, a null name and id 42 give
        // userName=&userId=42.
        JSONObject answer = request("modules/" + moduleId + "/profile?" + member(userName, userId), null);
        ApiResult<UserProfile> result = result(answer);
        JSONObject data = answer.optJSONObject("data");
        if (data != null) {
            UserProfile profile = new UserProfile();
            profile.userName = data.optString("userName", null);
            profile.avatarUrl = data.optString("avatarUrl", null);
            // These ternaries give boxed values, so a missing key gives null rather than false or
            // 0.
            profile.isOnline = data.has("isOnline") ? data.getBoolean("isOnline") : null;
            // Times are epoch milliseconds, so 0 would be 1 January 1970 UTC.
            profile.lastActivity = data.has("lastActivity") ? new Date(data.getLong("lastActivity")) : null;
            profile.registerDate = data.has("registerDate") ? new Date(data.getLong("registerDate")) : null;
            profile.postCount = number(data, "postCount");
            profile.followingCount = number(data, "followingCount");
            profile.followerCount = number(data, "followerCount");
            JSONArray fields = data.optJSONArray("customFields");
            // customFields stays null when the array is absent, and becomes an empty list for an
            // empty array.
            if (fields != null) {
                profile.customFields = new ArrayList<ProfileItem>();
                for (int i = 0; i < fields.length(); i++) {
                    ProfileItem item = new ProfileItem();
                    item.label = fields.getJSONObject(i).optString("label", null);
                    item.value = fields.getJSONObject(i).optString("value", null);
                    profile.customFields.add(item);
                }
            }
            result.data = profile;
        }
        return result;
    }

    /**
     * The titles of the discussions that the member started, or replied to.
     */
    public ApiResult<List<String>> getDiscussions(long moduleId, String userName, String userId, ForumConstants.DisplayMode mode) throws IOException, JSONException {
        // mode must not be null. With StartedBy, module 3 and the name bob, the path is
        // modules/3/discussions?mode=StartedBy&userName=bob&userId=.
        JSONObject answer = request("modules/" + moduleId + "/discussions?mode=" + mode.name() + "&" + member(userName, userId), null);
        ApiResult<List<String>> result = result(answer);
        JSONArray data = answer.optJSONArray("data");
        if (data != null) {
            result.data = new ArrayList<String>();
            for (int i = 0; i < data.length(); i++) {
                // Each entry must carry a title; otherwise JSONException ends the whole load.
                result.data.add(data.getJSONObject(i).getString("title"));
            }
        }
        return result;
    }

    private static <T> ApiResult<T> result(JSONObject answer) {
        ApiResult<T> result = new ApiResult<T>();
        // A missing success reads as false, and a missing message as null.
        result.success = answer.optBoolean("success");
        result.message = answer.optString("message", null);
        return result;
    }

    private static Long number(JSONObject data, String name) throws JSONException {
        // Returns a boxed Long so that an absent count stays null instead of 0.
        return data.has(name) ? data.getLong(name) : null;
    }

    private static String member(String userName, String userId) throws IOException {
        return "userName=" + encode(userName) + "&userId=" + encode(userId);
    }

    private static String encode(String value) throws IOException {
        // A null value becomes an empty parameter. UnsupportedEncodingException, declared by
        // URLEncoder.encode, is why this method throws IOException.
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Sends the session's cookie and token with a GET, or with a POST of the form when there is
     * one, and reads the JSON answer, also of a refused request.
     */
    private JSONObject request(String path, String form) throws IOException, JSONException {
        // path is appended directly, so baseUrl must end with its own separator, for example a
        // base ending in a slash followed by "login".
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            // Ten seconds to connect and ten for each read, so an unresponsive server fails the
            // call instead of holding the task forever.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", "forum_session=" + cookie);
            }
            if (token != null) {
                connection.setRequestProperty("X-Forum-Token", token);
            }
            if (form != null) {
                // setDoOutput makes HttpURLConnection send a POST; without a form the request
                // stays a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // For codes 400 and above the body comes from the error stream, so the server's JSON
            // for a refused request still reaches the caller instead of an IOException from
            // getInputStream.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reading stops at the end of the stream, when read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // A body that is not a JSON object throws JSONException to the caller.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}

/*
 * Stand-in for the forum server that the app talks to (that server is not part of this module).
 * A small HTTP server for this machine: it keeps the forum modules' settings, the members and the
 * discussions with their posts from a JSON data file (see ../forum-data.json), signs members in
 * with a cookie and a token, and computes the current member, statistics, profiles and a member's
 * discussions from that data and from its sessions.
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public final class ForumServer {
    private static final long GUEST_MINUTES = 15;

    /** The data: "modules" (settings by module id), "members" and "discussions". */
    public final JSONObject data;
    /** cookie to {userId, token} */
    private final Map<String, String[]> sessions = new HashMap<String, String[]>();
    /** guest address to the time of its last request */
    private final Map<String, Long> guests = new HashMap<String, Long>();
    private HttpServer server;

    public ForumServer(String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    /** Serves on a free port of the loopback address; returns the base URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/forum/", exchange -> {
            try {
                answer(exchange, handle(exchange));
            } catch (JSONException | RuntimeException ex) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/forum/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A module's settings, for the data's owner to change. */
    public synchronized JSONObject module(long moduleId) throws JSONException {
        return data.getJSONObject("modules").optJSONObject(String.valueOf(moduleId));
    }

    private synchronized JSONObject handle(HttpExchange exchange) throws IOException, JSONException {
        String[] path = exchange.getRequestURI().getPath().substring("/forum/".length()).split("/");
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        if (path[0].equals("login")) {
            params = params(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            return login(params.get("userName"), params.get("password"));
        }
        JSONObject member = sessionMember(exchange);
        if (member == null) {
            guests.put(exchange.getRemoteAddress().getAddress().getHostAddress(), System.currentTimeMillis());
        }
        JSONObject module = path.length == 3 && path[0].equals("modules") ? module(Long.parseLong(path[1])) : null;
        if (module == null) {
            return failure("No such forum");
        }
        switch (path[2]) {
            case "settings":
                return success(new JSONObject(module.toString()));
            case "session":
                return new JSONObject().put("signedIn", member != null);
            case "user":
                return member == null ? failure("Not signed in") : success(new JSONObject()
                        .put("userId", member.getString("userId")).put("userName", member.getString("userName"))
                        .put("avatarUrl", member.optString("avatarUrl")).put("canPm", member.optString("canPm", "0")));
            case "statistics":
                return success(hide(module, statistics()));
            case "profile": {
                JSONObject found = findMember(params.get("userName"), params.get("userId"));
                return found == null ? failure("No such member") : success(hide(module, profile(found)));
            }
            case "discussions": {
                JSONObject found = findMember(params.get("userName"), params.get("userId"));
                return found == null ? failure("No such member")
                        : success(discussions(found.getString("userId"), params.get("mode").equals("StartedBy")));
            }
            default:
                return failure("Unknown request");
        }
    }

    private JSONObject login(String userName, String password) throws JSONException {
        JSONObject member = findMember(userName, null);
        if (member == null || !member.getString("password").equals(password)) {
            return failure("Wrong user name or password");
        }
        String cookie = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        sessions.put(cookie, new String[] {member.getString("userId"), token});
        return new JSONObject().put("success", true).put("cookie", cookie).put("token", token);
    }

    /** The member of the request's session, when both its cookie and its token are known. */
    private JSONObject sessionMember(HttpExchange exchange) throws JSONException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String[] session = cookie == null ? null : sessions.get(cookie.replace("forum_session=", ""));
        if (session == null || !session[1].equals(exchange.getRequestHeaders().getFirst("X-Forum-Token"))) {
            return null;
        }
        return findMember(null, session[0]);
    }

    private JSONObject findMember(String userName, String userId) throws JSONException {
        JSONArray members = data.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (userId != null && !userId.isEmpty() ? member.getString("userId").equals(userId) : member.getString("userName").equals(userName)) {
                return member;
            }
        }
        return null;
    }

    private JSONObject statistics() throws JSONException {
        JSONArray discussions = data.getJSONArray("discussions");
        Set<String> posters = new HashSet<String>();
        int posts = 0;
        for (int i = 0; i < discussions.length(); i++) {
            JSONArray thread = discussions.getJSONObject(i).getJSONArray("posts");
            posts += thread.length();
            for (int j = 0; j < thread.length(); j++) {
                posters.add(thread.getJSONObject(j).getString("userId"));
            }
        }
        long since = System.currentTimeMillis() - GUEST_MINUTES * 60000;
        int guestsOnline = 0;
        for (long seen : guests.values()) {
            guestsOnline += seen >= since ? 1 : 0;
        }
        return new JSONObject().put("totalThreads", discussions.length()).put("totalPosts", posts)
                .put("totalMembers", data.getJSONArray("members").length()).put("activeMembers", posters.size())
                .put("totalOnline", onlineMembers().size()).put("guestOnline", guestsOnline);
    }

    private Set<String> onlineMembers() {
        Set<String> online = new HashSet<String>();
        for (String[] session : sessions.values()) {
            online.add(session[0]);
        }
        return online;
    }

    private JSONObject profile(JSONObject member) throws JSONException {
        String userId = member.getString("userId");
        JSONObject profile = new JSONObject().put("userName", member.getString("userName"))
                .put("isOnline", onlineMembers().contains(userId));
        if (member.has("avatarUrl")) {
            profile.put("avatarUrl", member.getString("avatarUrl"));
        }
        if (member.has("registered")) {
            profile.put("registerDate", time(member.getString("registered")));
        }
        long postCount = 0;
        long lastPost = -1;
        JSONArray discussions = data.getJSONArray("discussions");
        for (int i = 0; i < discussions.length(); i++) {
            JSONArray posts = discussions.getJSONObject(i).getJSONArray("posts");
            for (int j = 0; j < posts.length(); j++) {
                if (posts.getJSONObject(j).getString("userId").equals(userId)) {
                    postCount++;
                    lastPost = Math.max(lastPost, time(posts.getJSONObject(j).getString("time")));
                }
            }
        }
        profile.put("postCount", postCount);
        if (lastPost >= 0) {
            profile.put("lastActivity", lastPost);
        }
        JSONArray following = member.optJSONArray("following");
        profile.put("followingCount", following == null ? 0 : following.length());
        int followers = 0;
        JSONArray members = data.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONArray theirs = members.getJSONObject(i).optJSONArray("following");
            for (int j = 0; theirs != null && j < theirs.length(); j++) {
                followers += theirs.getString(j).equals(userId) ? 1 : 0;
            }
        }
        profile.put("followerCount", followers);
        JSONObject fields = member.optJSONObject("customFields");
        if (fields != null) {
            JSONArray list = new JSONArray();
            for (java.util.Iterator<String> labels = fields.keys(); labels.hasNext(); ) {
                String label = labels.next();
                list.put(new JSONObject().put("label", label).put("value", fields.getString(label)));
            }
            profile.put("customFields", list);
        }
        return profile;
    }

    /** The discussions whose first post is the member's, or that the member replied to. */
    private JSONArray discussions(String userId, boolean startedBy) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray discussions = data.getJSONArray("discussions");
        for (int i = 0; i < discussions.length(); i++) {
            JSONArray posts = discussions.getJSONObject(i).getJSONArray("posts");
            boolean match = startedBy && posts.getJSONObject(0).getString("userId").equals(userId);
            for (int j = 1; j < posts.length() && !startedBy && !match; j++) {
                match = posts.getJSONObject(j).getString("userId").equals(userId);
            }
            if (match) {
                found.put(new JSONObject().put("title", discussions.getJSONObject(i).getString("title")));
            }
        }
        return found;
    }

    /** Leaves out the fields that the module's "hiddenFields" names. */
    private static JSONObject hide(JSONObject module, JSONObject answer) throws JSONException {
        JSONArray hidden = module.optJSONArray("hiddenFields");
        for (int i = 0; hidden != null && i < hidden.length(); i++) {
            answer.remove(hidden.getString(i));
        }
        return answer;
    }

    private static long time(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (java.text.ParseException ex) {
            throw new IllegalArgumentException(text, ex);
        }
    }

    private static JSONObject success(Object data) throws JSONException {
        return new JSONObject().put("success", true).put("data", data);
    }

    private static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    private static Map<String, String> params(String text) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

// Stand-in for the club's backend server, which can't be had here. It serves the calls the app
// makes, on com.sun.net.httpserver, from club data held in memory: loaded from seed.json beside
// this file, then changed by what the app sends. Every answer is computed from that data.
package com.calteno.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    /** The calls ServerTask makes; it encodes its values once, ServerClient twice. */
    private static final List<String> ENCODED_ONCE = java.util.Arrays.asList("getSubGroups", "changeSubGroupsMode",
            "changeSubGroupName", "deleteSubGroup", "addSubGroup", "sendNewGM_Upgrade");

    public final JSONObject data;
    /** The files uploaded with messages, by message ID. */
    public final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
    private final HttpServer http;
    private final Random random = new Random();

    private StandInServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/com/calteno/server/seed.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < data.getJSONArray("messages").length(); i++) {
            JSONObject message = data.getJSONArray("messages").getJSONObject(i);
            message.put("GroupID", group().getInt("GroupID"));
            countRecipients(message);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the port, 0 for any free one. */
    public static StandInServer start(int port) throws IOException, JSONException {
        return new StandInServer(port);
    }

    /** The address the app's calteno.server setting takes. */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public JSONObject group() throws JSONException {
        return data.getJSONObject("group");
    }

    private static String utc(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String decode(String value, int times) throws UnsupportedEncodingException {
        for (int i = 0; i < times; i++)
            value = URLDecoder.decode(value, "UTF-8");
        return value;
    }

    private static Map<String, String> parseForm(String form, int times) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && !form.isEmpty())
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq), 1), eq < 0 ? "" : decode(pair.substring(eq + 1), times));
            }
        return params;
    }

    /** Reads a multipart body: text parts into params, the file part's bytes into file[0]. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, byte[][] file) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0)
                continue;
            String headers = part.substring(0, headerEnd);
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n"))
                value = value.substring(0, value.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=([^;\\r\\n]+)").matcher(headers);
            if (!name.find())
                continue;
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (name.group(1).equals("file"))
                file[0] = bytes;
            else
                params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            reply = answer(exchange);
        } catch (Exception e) {
            reply = new JSONArray().put(String.valueOf(e.getMessage())).put(true).toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (reply.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String ok(Object value) {
        return new JSONArray().put(value).put(false).toString();
    }

    private static String error(String message) {
        return new JSONArray().put(message).put(true).toString();
    }

    private JSONObject findHog(String username) throws JSONException {
        JSONArray hogs = data.getJSONArray("hogs");
        for (int i = 0; i < hogs.length(); i++)
            if (hogs.getJSONObject(i).getString("Username").equals(username))
                return hogs.getJSONObject(i);
        return null;
    }

    private JSONObject findById(String list, String key, String id) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getString(key).equals(id))
                return items.getJSONObject(i);
        return null;
    }

    private static int nextId(JSONArray items, String key) throws JSONException {
        int max = 0;
        for (int i = 0; i < items.length(); i++)
            max = Math.max(max, items.getJSONObject(i).getInt(key));
        return max + 1;
    }

    private static String flag(Object value) {
        String text = String.valueOf(value);
        return text.equals("1") || text.equals("true") ? "1" : "0";
    }

    private static boolean inList(JSONArray list, Object id) {
        for (int i = 0; list != null && i < list.length(); i++)
            if (list.opt(i).toString().equals(id.toString()))
                return true;
        return false;
    }

    /** Recipients: the chosen sub-groups' members, or by level (2 important reaches every member who takes messages, else only those who take all). */
    private void countRecipients(JSONObject message) throws JSONException {
        JSONArray members = data.getJSONArray("members");
        int count = 0;
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (message.getString("PNLevel").equals("9999")) {
                for (int j = 0; j < message.optJSONArray("subGroups").length(); j++)
                    if (inList(member.getJSONArray("SubGroups"), message.getJSONArray("subGroups").get(j))) {
                        count++;
                        break;
                    }
            } else if (member.getInt("NotifyLevel") >= (message.getInt("PNLevel") == 2 ? 1 : 2))
                count++;
        }
        message.put("GMRecipients", count);
        message.put("PNRecipients", count);
    }

    private JSONArray subGroups() throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray subGroups = data.getJSONArray("subGroups");
        JSONArray members = data.getJSONArray("members");
        for (int i = 0; i < subGroups.length(); i++) {
            JSONObject subGroup = new JSONObject(subGroups.getJSONObject(i).toString());
            int users = 0;
            for (int j = 0; j < members.length(); j++)
                if (inList(members.getJSONObject(j).getJSONArray("SubGroups"), subGroup.get("SubGroupId")))
                    users++;
            subGroup.put("NumOfUsers", users);
            result.put(subGroup);
        }
        return result;
    }

    private String answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        path = path.substring(path.indexOf("index.php/") + "index.php/".length());
        String call = path.substring(path.lastIndexOf('/') + 1);
        String[] parts = path.split("/");
        int times = ENCODED_ONCE.contains(call) ? 1 : 2;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; )
            buffer.write(chunk, 0, n);
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery(), times);
        byte[][] file = new byte[1][];
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data"))
            parseMultipart(buffer.toByteArray(), type.substring(type.indexOf("boundary=") + 9), params, file);
        else
            params.putAll(parseForm(buffer.toString("ISO-8859-1"), times));

        String token = exchange.getRequestHeaders().getFirst("apitoken");
        if (token == null || token.isEmpty())
            return error("No API token");
        if (parts[0].equals("ping")) {
            if (!data.getString("clubCode").equals(exchange.getRequestHeaders().getFirst("guid")))
                return error("Unknown club");
            return call.equals("getLicenses") ? data.getString("licenses") : ok(data.getString("version"));
        }

        JSONObject hog = findHog(String.valueOf(exchange.getRequestHeaders().getFirst("username")));
        if (hog == null || !hog.getString("Password").equals(exchange.getRequestHeaders().getFirst("password")))
            return error("Wrong username or password");
        JSONObject group = group();
        JSONArray members = data.getJSONArray("members");
        JSONArray messages = data.getJSONArray("messages");

        if (parts.length == 4 && parts[1].equals("groups") && call.equals("barcode"))
            return parts[2].equals(group.getString("GroupID")) ? ok(data.getString("barcode")) : error("Unknown group");
        if (parts.length == 3 && parts[1].equals("getGMReport")) {
            JSONObject message = findById("messages", "MessageID", parts[2]);
            if (message == null)
                return error("Unknown message");
            JSONObject report = new JSONObject();
            int[] buckets = new int[4];
            JSONArray opens = message.getJSONArray("Opens");
            for (int i = 0; i < opens.length(); i++) {
                int seconds = opens.getInt(i);
                buckets[seconds < 3 ? 0 : seconds < 10 ? 1 : seconds < 30 ? 2 : 3]++;
            }
            JSONObject sender = findById("hogs", "HogID", message.getString("HogID"));
            report.put("OpenCount", opens.length()).put("HOGName", sender == null ? "" : sender.getString("Username"))
                    .put("LessThan3", buckets[0]).put("Between3And10", buckets[1]).put("Between10And30", buckets[2]).put("MoreThan30", buckets[3]);
            return ok(report);
        }
        if (parts.length == 3 && parts[1].equals("getUserPromo")) {
            JSONObject member = findById("members", "UserID", parts[2]);
            if (member == null)
                return error("User not found");
            return ok(new JSONObject().put("UserID", member.getInt("UserID")).put("Points", member.getInt("Points"))
                    .put("TicketNumber", member.getInt("TicketNumber")).put("Expiration", member.getString("Expiration")));
        }

        switch (call) {
            case "getHOG":
                return ok(new JSONObject().put("HogID", hog.getInt("HogID")).put("GroupID", hog.getInt("GroupID"))
                        .put("CanSendMessages", hog.getString("CanSendMessages")).put("CanUpdatePromotions", hog.getString("CanUpdatePromotions"))
                        .put("IsAdmin", hog.getString("IsAdmin")).put("Email", hog.getString("Email")));
            case "addNewHOG": {
                JSONObject added = new JSONObject(params.get("obj"));
                if (findHog(added.getString("Username")) != null)
                    return error("The user name is taken");
                added.put("HogID", nextId(data.getJSONArray("hogs"), "HogID")).put("GroupID", hog.getInt("GroupID"));
                for (String key : new String[] { "CanSendMessages", "CanUpdatePromotions", "IsAdmin" })
                    added.put(key, flag(added.opt(key)));
                data.getJSONArray("hogs").put(added);
                return ok(added.getInt("HogID"));
            }
            case "getGroup":
                return ok(new JSONObject(group.toString()).put("MemberCounter", members.length()));
            case "getGroupReport": {
                int high = 0, low = 0, month = 0, day = 0;
                for (int i = 0; i < members.length(); i++) {
                    int level = members.getJSONObject(i).getInt("NotifyLevel");
                    high += level == 2 ? 1 : 0;
                    low += level == 1 ? 1 : 0;
                }
                SimpleDateFormat sent = new SimpleDateFormat("yyyy-M-d");
                sent.setTimeZone(TimeZone.getTimeZone("UTC"));
                String thisMonth = utc("yyyy-MM", new Date()), today = utc("yyyy-MM-dd", new Date());
                for (int i = 0; i < messages.length(); i++) {
                    String date = utc("yyyy-MM-dd", sent.parse(messages.getJSONObject(i).getString("DateSent")));
                    month += date.startsWith(thisMonth) ? 1 : 0;
                    day += date.equals(today) ? 1 : 0;
                }
                return ok(new JSONObject().put("HighMembers", high).put("LowMembers", low).put("TotalMembers", members.length())
                        .put("GMsMonth", month).put("GMsDay", day));
            }
            case "getGroupHistory": {
                String since = params.get("since");
                TreeMap<String, Integer> joins = new TreeMap<String, Integer>();
                joins.put(utc("yyyy-MM-dd", new Date()), 0);
                for (int i = 0; i < members.length(); i++) {
                    String joined = members.getJSONObject(i).getString("JoinDate");
                    joins.put(joined, joins.containsKey(joined) ? joins.get(joined) + 1 : 1);
                }
                JSONArray history = new JSONArray();
                int total = 0;
                for (Map.Entry<String, Integer> entry : joins.entrySet()) {
                    total += entry.getValue();
                    if (entry.getKey().compareTo(since) >= 0)
                        history.put(new JSONObject().put("DateTime", entry.getKey()).put("MembersNumber", total));
                }
                return ok(history);
            }
            case "getMessages": {
                JSONArray newest = new JSONArray();
                for (int i = messages.length() - 1; i >= 0; i--) {
                    JSONObject message = new JSONObject(messages.getJSONObject(i).toString());
                    message.remove("Opens");
                    newest.put(message);
                }
                return ok(newest);
            }
            case "sendNewGM_Upgrade": {
                JSONObject message = new JSONObject(params.get("obj"));
                int id = nextId(messages, "MessageID");
                message.put("MessageID", id).put("HogID", hog.getInt("HogID")).put("GroupID", group.getInt("GroupID"))
                        .put("Opens", new JSONArray());
                if (!(message.opt("subGroups") instanceof JSONArray))
                    message.put("subGroups", new JSONArray());
                countRecipients(message);
                message.put("PNLevel", message.getInt("PNLevel"));
                if (file[0] != null)
                    files.put(id, file[0]);
                messages.put(message);
                return ok(id);
            }
            case "getPromo":
                return ok(new JSONObject(data.getJSONObject("promo").toString()).put("GroupID", group.getInt("GroupID")));
            case "updateUserPromo": {
                JSONObject promo = new JSONObject(params.get("obj"));
                JSONObject member = findById("members", "UserID", promo.getString("UserID"));
                if (member == null)
                    return error("User not found");
                for (String key : new String[] { "Points", "TicketNumber" })
                    if (member.getInt(key) != promo.getInt(key)) {
                        data.getJSONArray("log").put(new JSONObject().put("DateTime", utc("yyyy-MM-dd HH:mm:ss", new Date()))
                                .put("Username", hog.getString("Username")).put("Changed", member.getString("UserID"))
                                .put("ChangedFrom", member.getString(key)).put("ChangedTo", promo.getString(key)));
                        member.put(key, promo.getInt(key));
                    }
                member.put("Expiration", promo.getString("Expiration"));
                return ok(true);
            }
            case "getActivityLog": {
                JSONArray log = data.getJSONArray("log"), newest = new JSONArray();
                for (int i = log.length() - 1; i >= 0; i--)
                    newest.put(log.get(i));
                return ok(newest);
            }
            case "generatePassword": {
                if (!group.getString("Joinable").equals("1"))
                    return error("The group takes no new members");
                JSONObject user = new JSONObject(params.get("obj").substring("FromAndroid.".length()));
                String code;
                do
                    code = String.valueOf(100000 + random.nextInt(900000));
                while (findById("members", "Code", code) != null);
                user.put("UserID", nextId(members, "UserID")).put("Code", code).put("NotifyLevel", 2)
                        .put("JoinDate", utc("yyyy-MM-dd", new Date())).put("Points", 0).put("TicketNumber", 0)
                        .put("SubGroups", new JSONArray());
                members.put(user);
                return ok(code);
            }
            case "getSubGroups":
                return ok(subGroups());
            case "changeSubGroupsMode":
                group.put("IsMessagesSubGroups", Integer.parseInt(params.get("isMessagesSubGroups")));
                return ok(subGroups());
            case "addSubGroup":
                data.getJSONArray("subGroups").put(new JSONObject().put("SubGroupId", nextId(data.getJSONArray("subGroups"), "SubGroupId"))
                        .put("SubGroupName", params.get("subgroupName")));
                return ok(subGroups());
            case "changeSubGroupName": {
                JSONObject subGroup = findById("subGroups", "SubGroupId", params.get("subgroupId"));
                if (subGroup == null)
                    return error("Unknown sub-group");
                subGroup.put("SubGroupName", params.get("subgroupName"));
                return ok(true);
            }
            case "deleteSubGroup": {
                JSONArray kept = new JSONArray();
                JSONArray all = data.getJSONArray("subGroups");
                for (int i = 0; i < all.length(); i++)
                    if (!all.getJSONObject(i).getString("SubGroupId").equals(params.get("subgroupId")))
                        kept.put(all.getJSONObject(i));
                if (kept.length() == all.length())
                    return error("Unknown sub-group");
                data.put("subGroups", kept);
                return ok(true);
            }
            default:
                return error("Unknown call " + path);
        }
    }
}

/*
 * Reads and writes promotions through ServerClient's credential-based calls. Each call sends its
 * request, passes the body to parseServerResponse, and treats text starting with "Server Error : "
 * or "Android Error : " as a failure. On failure the constructor throws, updatePromo returns the
 * error text and getUserPromo returns null.
 */
package com.calteno;

import org.json.JSONObject;

public class Promo {
    private int groupId;
    private int type;
    private String comments;
    private int ticketNumber;
    private int maxPoints;
    private String username;
    private String password;

    //constructor
    public Promo(Hog currentSession) throws Exception {
        // The session's credentials are copied into fields when the object is built.
        this.username = currentSession.getUsername();
        this.password = currentSession.getPassword();
        Object result = null;
        try {
            String serverResponse = ServerClient.postWithCredentials("https://backend.example/Server/index.php/hogbases/getPromo", username, password, new String[0], new String[0]);
            result = ServerClient.parseServerResponse(serverResponse);
        } catch (Exception ex) {
            // A thrown exception is turned into the same prefixed text that ServerClient uses, so
            // the single prefix check below catches transport, parse and local errors alike.
            result = "Android Error : " + ex.getMessage();
        }
        if (result.toString().startsWith("Server Error : ") || result.toString().startsWith("Android Error : "))
            throw new Exception(result.toString());
        // The cast assumes the payload is a JSON object. A different payload type, or a missing
        // key below, raises an exception that leaves the constructor, which declares throws
        // Exception.
        JSONObject promo = (JSONObject) result;
        this.groupId = promo.getInt("GroupID");
        this.type = promo.getInt("Type");
        this.comments = promo.getString("Comments");
        this.ticketNumber = promo.getInt("TicketNumber");
        this.maxPoints = promo.getInt("MaxPoints");
    }

    //getters
    public int getType() {
        return this.type;
    }

    public String getComments() {
        return this.comments;
    }

    public int getTicketNumber() {
        return this.ticketNumber;
    }

    public int getMaxPoints() {
        return this.maxPoints;
    }

    /**
     * Sends the whole promotion as JSON text in the form field "obj". On success it returns "true"
     * and ignores the server's payload; otherwise it returns the prefixed error text.
     */
    public static String updatePromo(Hog currentSession, JSONObject promo) {
        Object result = null;
        try {
            String serverResponse = ServerClient.putWithCredentials("https://backend.example/Server/index.php/hogbases/updateUserPromo", currentSession.getUsername(), currentSession.getPassword(), new String[]{"obj"}, new String[]{promo.toString()});
            result = ServerClient.parseServerResponse(serverResponse);
        } catch (Exception ex) {
            result = "Android Error : " + ex.getMessage();
        }
        if (result.toString().startsWith("Server Error : ") || result.toString().startsWith("Android Error : "))
            return result.toString();
        return "true";
    }

    public static JSONObject getUserPromo(Hog currentSession, Integer promoID) {
        Object result = null;
        try {
            // The ID is appended directly to the path, so a null promoID appends "null".
            String serverResponse = ServerClient.getWithCredentials("https://backend.example/Server/index.php/hogbases/getUserPromo/" + promoID, currentSession.getUsername(), currentSession.getPassword(), new String[0], new String[0]);
            result = ServerClient.parseServerResponse(serverResponse);
        } catch (Exception ex) {
            result = "Android Error : " + ex.getMessage();
        }
        if (result.toString().startsWith("Server Error : ") || result.toString().startsWith("Android Error : "))
            return null;
        return (JSONObject) result;
    }
}

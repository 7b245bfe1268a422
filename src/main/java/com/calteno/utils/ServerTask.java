/*
 * Runs one of six server calls on a background thread, chosen by the public mode field set before
 * execute, and hands the result to the matching callback of the calling Activity on the UI thread.
 * Each call builds form arguments and sends them through postAndParse, or through uploadFile for a
 * message with media. parseResponse turns the reply into a ServerResponse status of DONE,
 * DB_ERROR, DB_TIMEOUT, DB_FAILED or the text after a '#'. postRequest turns transport failures
 * into timeout or error replies instead of throwing. The shared retryCount rises on every attempt,
 * and each call repeats while the status is DB_FAILED or DB_TIMEOUT until retryCount reaches
 * three.
 */
package com.calteno.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;

import com.calteno.AppState;
import com.calteno.MainActivity;
import com.calteno.NewMessageActivity;
import com.calteno.SettingsActivity;
import com.calteno.application.CalteNoApp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask allows one execute per instance, so mode is read once in doInBackground and again in
 * onPostExecute, and retryCount carries over between the attempts of that single run.
 */
public class ServerTask extends AsyncTask<String, Object, ServerResponse> {

    public int mode; //0 - sendNewMessage
    //1 - Load Data
    //2 - changeSubGroupsMode(String)
    //3 - changeSubGroupName(String, String)
    //4 - deleteSubGroup(String)
    //5 - addSubGroup(String, String)

    public int retryCount = 0;
    private boolean retryEnabled = false;
    private boolean busy = false;

    /**
     * Set on the worker thread and also returned, so onPostExecute gets the same object; it stays
     * null when mode is outside 0 to 5.
     */
    public ServerResponse result;

    /**
     * Cast in onPostExecute to the Activity type that owns the callback for the current mode.
     */
    private Activity activity;
    private String params[];
    /**
     * postRequest opens this connection, and its finally block disconnects it and sets it back to
     * null after every attempt.
     */
    HttpURLConnection connection = null;
    private CalteNoApp app;

    /**
     * The result of getApplication is cast to the app class, so a context whose application is of
     * another type throws ClassCastException here.
     */
    public ServerTask(Activity context) {
        this.activity = context;
        app = (CalteNoApp) context.getApplication();
    }

    /**
     * With no AppState.apiClient it skips the network and returns the fresh response, whose status
     * is the default DB_FAILED and whose json is null.
     */
    private ServerResponse loadSubGroups() {
        String url = "https://server.example/Server/index.php/hogbases/getSubGroups";

        ServerResponse serverResponse = new ServerResponse();

        if (AppState.apiClient != null) {
            ContentValues args = new ContentValues(1);
            args.put("GroupID", String.valueOf(AppState.apiClient.getGroupId()));

            serverResponse = postAndParse(url, args);

            // retryCount is not reset here, so on a fresh task the first post makes it 1 and the
            // loop allows two more posts, three in all; DB_ERROR or DONE ends the loop at once.
            while ((serverResponse.status.equals("DB_FAILED")) || (serverResponse.status.equals("DB_TIMEOUT"))) {
                if (retryCount < 3) {
                    serverResponse = postAndParse(url, args);
                } else {
                    break;
                }
            }
        }
        return serverResponse;
    }

    /**
     * Tries the reply as a JSON object, then as a JSON array, then as plain text, and the first
     * form that parses decides the status.
     */
    private ServerResponse parseResponse(final String result){
        ServerResponse serverResponse = new ServerResponse();
        try {
            serverResponse.json = new JSONObject(result);
            System.out.println("JSON Object Created");
            System.out.println(result);
            // The timeout reply that postRequest builds keeps its status, so the callers retry.
            if (serverResponse.json.optString("result", "").equals("DB_TIMEOUT")) {
                serverResponse.status = "DB_TIMEOUT";
            } else if ((serverResponse.json.optString("Parameters missing", "false").equals("false")) &&
                    (!serverResponse.json.optString("result", "").equals("DB_ERROR"))) {
                // DONE needs no 'Parameters missing' key (or that key holding the text false) and
                // a result other than DB_ERROR; for example {"result":"DB_ERROR"} and {"Parameters
                // missing":true} both give DB_ERROR.
                serverResponse.status = "DONE";
            } else {
                serverResponse.status = "DB_ERROR";
            }
        } catch (final JSONException e) { // Not a json object
            System.out.println("Converting data to object failed");
            // A null reply skips the array and text attempts and keeps the default DB_FAILED
            // status, which the callers retry.
            if( result != null ) {
                try {
                    serverResponse.jsonArray = new JSONArray(result);
                    System.out.println("JSON Array Created");
                    System.out.println(result);
                    // DONE when the first element is not 'Parameters missing' and there is at most
                    // one element or the second is not true; optBoolean defaults to true, so
                    // ["ok", false] and [] give DONE, while ["ok", true] and ["ok", "x"] give
                    // DB_ERROR.
                    if ((!serverResponse.jsonArray.optString(0).equals("Parameters missing")) &&
                            ((serverResponse.jsonArray.length() <= 1) || (!serverResponse.jsonArray.optBoolean(1, true))))
                    {
                        serverResponse.status = "DONE";
                    } else {
                        serverResponse.status = "DB_ERROR";
                    }
                } catch (final JSONException e1) {
                    System.out.println(result);
                    // The status is the text after the first '#' with all whitespace removed, so
                    // "err#DB_FAILED\r" gives DB_FAILED; with no '#', indexOf returns -1 and the
                    // whole reply without whitespace becomes the status.
                    int offset = result.indexOf("#");

                    serverResponse.status = result.substring(offset + 1).replaceAll("\\s", "");
                }
            }
        }
        return serverResponse;
    }

    /**
     * Sends message as the obj form field after adding isHaveFile, "0" for an empty mediaURI and
     * "1" otherwise; for example {"text":"hi"} with no media goes out as
     * {"text":"hi","isHaveFile":"0"}.
     */
    private ServerResponse sendNewMessage(String message, String mediaURI) {
        ServerResponse serverResponse;

        String url = "https://server.example/Server/index.php/hogbases/sendNewGM_Upgrade";

        // The reset gives this call three attempts in all: the first send makes retryCount 1, and
        // the loop resends at 1 and at 2.
        retryCount = 0;
        JSONObject obj = null;

        try {
            obj = new JSONObject(message);

            if (mediaURI.equals(""))
                obj.put("isHaveFile", "0");
            else {
                obj.put("isHaveFile", "1");
            }

            message = obj.toString();

        } catch (JSONException e) {
            // If message is not a JSON object, it is sent unchanged and without the isHaveFile
            // flag.
            e.printStackTrace();
        }

        ContentValues args = new ContentValues(1);
        args.put("obj", message);

        if (mediaURI.equals("")) {
            serverResponse = postAndParse(url, args);
        } else {
            // A non-empty mediaURI is read as a file path and sent as a multipart upload together
            // with the obj field.
            serverResponse = uploadFile(url, args, new File(mediaURI), null);
        }

        // Each retry repeats the same kind of send and reads the file from mediaURI again when
        // there is one.
        while ((serverResponse.status.equals("DB_FAILED")) || (serverResponse.status.equals("DB_TIMEOUT"))) {
            if (retryCount < 3) {
                if (mediaURI.equals("")) {
                    serverResponse = postAndParse(url, args);
                } else {
                    serverResponse = uploadFile(url, args, new File(mediaURI), null);
                }
            } else {
                break;
            }
        }
        return serverResponse;
    }

    /**
     * Sends args as a URL-encoded form POST with auth headers and returns the body, or on failure
     * a JSON object whose result is DB_TIMEOUT or DB_ERROR; it never throws, and every call counts
     * one attempt.
     */
    private String postRequest(final String url, final ContentValues args) {
        String result = null;
        retryCount++;
        try {
            Log.d("SERVER - DBHandler", "url = " + url);

            URL args_url = new URL(com.calteno.ServerClient.address(url));
            connection = (HttpURLConnection) args_url.openConnection();

            connection.setRequestMethod("POST");

            connection.setRequestProperty("apitoken", "YOUR_API_TOKEN");
            // AppState.session must be set: a null session throws NullPointerException here, which
            // the generic catch turns into DB_ERROR, and that status is not retried.
            connection.setRequestProperty("guid", AppState.clubCode);
            connection.setRequestProperty("username", AppState.session.getUsername());
            connection.setRequestProperty("password", AppState.session.getPassword());


            //Build args
            StringBuilder sb = new StringBuilder();
            int j = 0;
            // Joins key=value pairs with '&', URL-encoding the values as UTF-8 but not the keys;
            // GroupID 12 and isMessagesSubGroups 1 give GroupID=12&isMessagesSubGroups=1, in
            // whatever order valueSet yields.
            for (Map.Entry<String, ?> e : args.valueSet()) {
                if (j > 0)
                    sb.append("&");
                sb.append(e.getKey()).append("=").append(URLEncoder.encode(e.getValue().toString(), "UTF-8"));
                j++;
            }
            String args_data = sb.toString();

            connection.setUseCaches(false);
            connection.setDoInput(true);        //If true - allows to on -"Do Input" for input.
            connection.setDoOutput(true);        //If true - allows to on -"Do Output" for output.
            // A six-second limit applies to the connect and to each read; hitting either leads to
            // the SocketTimeoutException branch and a DB_TIMEOUT reply.
            connection.setReadTimeout(6000 /* milliseconds */);
            connection.setConnectTimeout(6000 /* milliseconds */);
            OutputStream os = connection.getOutputStream();
            os.write(args_data.getBytes());
            os.close();

            InputStream is = connection.getInputStream();

            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            StringBuilder sbResult = new StringBuilder();
            String line;
            // A '\r' follows each line in place of its original break, which JSON parsing ignores
            // and the text fallback in parseResponse strips.
            while ((line = in.readLine()) != null) {
                sbResult.append(line);
                sbResult.append('\r');
            }
            in.close();
            result = sbResult.toString();
        } catch (final EOFException e) {
            // A body that ends early gives DB_ERROR, which the callers do not retry.
            e.printStackTrace();
            JSONObject res = new JSONObject();
            try {
                res.putOpt("result", "DB_ERROR");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            result = res.toString();
        } catch (final SocketTimeoutException e) {
            final JSONObject error = new JSONObject();
            try {
                error.putOpt("result", "DB_TIMEOUT");
            } catch (final Exception e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();
            result = error.toString();
        } catch (final Exception e) {
            // Any other failure also becomes DB_ERROR, including an HTTP error status, which makes
            // getInputStream throw.
            final JSONObject error = new JSONObject();
            try {
                error.putOpt("result", "DB_ERROR");
            } catch (final Exception e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();
            result = error.toString();
        } finally {
            // Disconnecting and clearing the shared field after each attempt leaves it null for
            // the next call.
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                connection = null;
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Posts the group id and the mode flag as given; AppState.apiClient must be set before this
     * runs.
     */
    private ServerResponse changeSubGroupsMode(String isMessagesSubGroups) {
        ServerResponse serverResponse;

        String url = "https://server.example/Server/index.php/hogbases/changeSubGroupsMode";

        ContentValues args = new ContentValues(2);
        args.put("GroupID", String.valueOf(AppState.apiClient.getGroupId()));
        args.put("isMessagesSubGroups", isMessagesSubGroups);

        serverResponse = postAndParse(url, args);

        while ((serverResponse.status.equals("DB_FAILED")) || (serverResponse.status.equals("DB_TIMEOUT"))) {
            if (retryCount < 3) {
                serverResponse = postAndParse(url, args);
            } else {
                break;
            }
        }

        return serverResponse;
    }

    /**
     * Every postRequest failure arrives as JSON, so on this path DB_FAILED only comes from a text
     * reply whose part after '#' reads DB_FAILED.
     */
    private ServerResponse postAndParse(final String url, final ContentValues args){
        return parseResponse(postRequest(url, args));
    }

    /**
     * Retries here count on from whatever retryCount earlier attempts in this task left.
     */
    private ServerResponse changeSubGroupName(String subgroupId, String subgroupName){
        String url = "https://server.example/Server/index.php/hogbases/changeSubGroupName";

        ServerResponse serverResponse;

        ContentValues args = new ContentValues(2);
        args.put("subgroupId", subgroupId);
        args.put("subgroupName", subgroupName);

        serverResponse = postAndParse(url, args);

        while ((serverResponse.status.equals("DB_FAILED")) || (serverResponse.status.equals("DB_TIMEOUT"))) {
            if (retryCount < 3) {
                serverResponse = postAndParse(url, args);
            } else {
                break;
            }
        }

        return serverResponse;
    }

    /**
     * Posts only the subgroup id and retries on DB_FAILED or DB_TIMEOUT until retryCount reaches
     * three.
     */
    private ServerResponse deleteSubGroup(String subgroupId) {
        String url = "https://server.example/Server/index.php/hogbases/deleteSubGroup";

        ServerResponse serverResponse;

        ContentValues args = new ContentValues(1);
        args.put("subgroupId", subgroupId);

        serverResponse = postAndParse(url, args);

        while ((serverResponse.status.equals("DB_FAILED")) || (serverResponse.status.equals("DB_TIMEOUT"))) {
            if (retryCount < 3) {
                serverResponse = postAndParse(url, args);
            } else {
                break;
            }
        }

        return serverResponse;
    }

    /**
     * The first parameter is sent as subgroupName, next to the group id and the switched-mode
     * flag; AppState.apiClient must be set.
     */
    private ServerResponse addSubGroup(String subgroupId, String isJustNowSwitchedToSubgroupsMode) {
        ServerResponse serverResponse;

        String url = "https://server.example/Server/index.php/hogbases/addSubGroup";

        ContentValues args = new ContentValues(3);
        args.put("GroupID", String.valueOf(AppState.apiClient.getGroupId()));
        args.put("subgroupName", subgroupId);
        args.put("isJustNowSwitchedToSubgroupsMode", isJustNowSwitchedToSubgroupsMode);

        serverResponse = postAndParse(url, args);

        while ((serverResponse.status.equals("DB_FAILED")) || (serverResponse.status.equals("DB_TIMEOUT"))) {
            if (retryCount < 3) {
                serverResponse = postAndParse(url, args);
            } else {
                break;
            }
        }

        return serverResponse;
    }

    /**
     * Sends args and one file as multipart/form-data with the same auth headers as postRequest,
     * then parses the trimmed reply; it counts one attempt in retryCount first.
     */
    public ServerResponse uploadFile(String upLoadServerUri, ContentValues args, File sourceFile, File sourceFile1) {
        retryCount++;
        ServerResponse serverResponse = new ServerResponse();

        System.out.println("Upload start");

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Each part starts with '--' plus this boundary, and the body ends with the boundary
        // followed by '--', matching the boundary named in the Content-Type header.
        String boundary = "*****";

        int bufferSize;
        byte[] buffer;
        int maxBufferSize = 1000;


        try {
            URL url = new URL(com.calteno.ServerClient.address(upLoadServerUri));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            conn.setRequestProperty("charset", "utf-8");

            conn.setRequestProperty("apitoken", "YOUR_API_TOKEN");
            conn.setRequestProperty("guid", AppState.clubCode);
            conn.setRequestProperty("username", AppState.session.getUsername());
            conn.setRequestProperty("password", AppState.session.getPassword());

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            if (args != null) {
                // Each arg becomes its own part: a boundary line, a Content-Disposition with the
                // URL-encoded key, a blank line, then the value as UTF-8 bytes.
                for (Map.Entry<String, ?> e : args.valueSet()) {
                    try {
                        String key = e.getKey();
                        String value = e.getValue().toString();
                        System.out.println(Charset.defaultCharset().displayName());

                        dos.writeBytes(twoHyphens + boundary + lineEnd);
                        dos.writeBytes("Content-Disposition: form-data; name=" + URLEncoder.encode(key, "UTF-8") + lineEnd + lineEnd);
                        dos.write(value.getBytes("UTF-8"));
                        dos.writeBytes(lineEnd);
                    } catch (UnsupportedEncodingException uee) {
                        uee.printStackTrace();
                    }
                }
            }

            dos.writeBytes(twoHyphens + boundary + lineEnd);
            // Only the path suffix decides the file part: a path ending in mp4 goes as
            // tempFileName.mp4 with video/mp4, anything else as tempFileName.jpg with image/jpeg.
            if (sourceFile.getPath().endsWith("mp4")) {
                dos.writeBytes("Content-Disposition: post-data; name=file;filename=tempFileName.mp4" + lineEnd);
                dos.writeBytes("Content-Type: video/mp4" + lineEnd);
            } else {
                dos.writeBytes("Content-Disposition: post-data; name=file;filename=tempFileName.jpg" + lineEnd);
                dos.writeBytes("Content-Type: image/jpeg" + lineEnd);
            }

            dos.writeBytes(lineEnd);

            FileInputStream fileInputStream = new FileInputStream(sourceFile);

            // The first read uses a buffer sized by available(), and later reads reuse it for at
            // most maxBufferSize bytes each; for an empty file the first read returns 0 and no
            // file bytes are written.
            bufferSize = fileInputStream.available();

            buffer = new byte[bufferSize];

            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);
                bufferSize = fileInputStream.available();
                bufferSize = bufferSize > maxBufferSize ? maxBufferSize : bufferSize;
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            // The line end closes the file part, and the trailing '--' after the boundary marks
            // the end of the body.
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            fileInputStream.close();
            // Flush Output and Close Stream
            dos.flush();
            dos.close();

            // Reply lines are joined with '\n' and trimmed before parsing, so a text status after
            // '#' arrives without surrounding whitespace.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 8);
            StringBuilder total = new StringBuilder();

            String line = reader.readLine();
            while (line != null) {
                total = total.append(line + '\n');
                line = reader.readLine();
            }

            System.out.println("Upload result = " + total.toString());

            serverResponse = parseResponse(total.toString().trim());

        } catch (SocketTimeoutException e) {
            // Only I/O exceptions become statuses: a timeout gives DB_TIMEOUT and any other I/O
            // failure gives DB_FAILED, so a failed upload connection is retried, while postRequest
            // gives DB_ERROR for the same failure.
            serverResponse.status = "DB_TIMEOUT";
        } catch (MalformedURLException ex) {
            serverResponse.status = "DB_FAILED";
        } catch (IOException ioe) {
            ioe.printStackTrace();
            serverResponse.status = "DB_FAILED";
        }


        return serverResponse;
    }

    /**
     * Runs on the worker thread: mode picks the call and params are read by position, so mode 0
     * needs the message JSON and a media path, "" for none, and mode 3 needs the subgroup id and
     * the new name; any other mode leaves result unchanged.
     */
    @Override
    protected ServerResponse doInBackground(String... params) {
        this.params = params;

        switch (mode) {
            case 0:
                result = sendNewMessage(params[0], params[1]);
                break;
            case 1:
                result = loadSubGroups();
                break;
            case 2:
                result = changeSubGroupsMode(params[0]);
                break;
            case 3:
                result = changeSubGroupName(params[0], params[1]);
                break;
            case 4:
                result = deleteSubGroup(params[0]);
                break;
            case 5:
                result = addSubGroup(params[0], params[1]);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Runs on the UI thread; the Activity must match mode (NewMessageActivity for 0, MainActivity
     * for 1, SettingsActivity for 2 to 5), and a mismatch or any exception from the callback is
     * only printed.
     */
    @Override
    protected void onPostExecute(ServerResponse result) {

        super.onPostExecute(result);
        try {
            switch (mode) {
                case 0:
                    ((NewMessageActivity) activity).onMessageSent(result);
                    break;
                case 1:
                    ((MainActivity) activity).handleResponse(result);
                    break;
                case 2:
                    ((SettingsActivity) activity).onLoad(result);
                    break;
                case 3:
                    ((SettingsActivity) activity).onEditResult(result);
                    break;
                case 4:
                    ((SettingsActivity) activity).onDeleteResult(result);
                    break;
                case 5:
                    ((SettingsActivity) activity).onAddResult(result);
                    break;
                default:
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

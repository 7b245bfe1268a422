/*
 * Wraps Apache HttpClient for the app's backend calls. Each method builds a form or query from
 * parallel name and value arrays. It adds the apitoken header plus either username and password
 * headers or a guid header from AppState.clubCode, runs the request on a new DefaultHttpClient and
 * returns the body. Failures never throw: the string methods return text starting "Android Error :
 * ", and postForBytes returns null. Callers pass the body to parseServerResponse, which marks
 * server errors with a prefix too, so checking the start of the text is enough. Every URL goes
 * through address first.
 */
package com.calteno;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class ServerClient {
    /**
     * The URL sent to the server named by the calteno.server setting (scheme, host and port), with
     * its path kept; unchanged while the setting is unset.
     */
    public static String address(String url) {
        String server = System.getProperty("calteno.server");
        return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }
    /**
     * Expects a two-element JSON array of payload and error flag. For example, ["ok", false] gives
     * "ok" and ["denied", true] gives "Server Error : denied". Text that is not such an array,
     * including an "Android Error : " string from a request method, fails to parse and becomes
     * "Android Error : " with the parse message.
     */
    public static Object parseServerResponse(Object responseString) {
        Object result;
        try {
            JSONArray resultArray = new JSONArray(String.valueOf(responseString));
            if (resultArray.getBoolean(1))
                return "Server Error : " + resultArray.getString(0);
            result = resultArray.get(0);
        } catch (Exception ex) {
            result = "Android Error : " + ex.getMessage();
        }
        return result;
    }
    /**
     * Always pre-encodes values.
     */
    public static String postWithCredentials(String url, String username, String password, String[] paramNames, String[] paramVals) {
        return postWithCredentialsEncoded(url, username, password, paramNames, paramVals, true);
    }
    public static String postWithCredentialsEncoded(String url, String username, String password, String[] paramNames, String[] paramVals, boolean escape) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(address(url));

        String responseString;
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(paramNames.length);
            // With escape set, values are percent-encoded here and again by UrlEncodedFormEntity.
            // For example, "a b" becomes "a+b" and then "a%2Bb" in the body. With escape false,
            // they are encoded only once.
            if (escape) {
                for (int i = 0; i < paramNames.length; i++)
                    nameValuePairs.add(new BasicNameValuePair(paramNames[i], URLEncoder.encode(paramVals[i], "UTF-8")));
            } else {
                for (int i = 0; i < paramNames.length; i++)
                    nameValuePairs.add(new BasicNameValuePair(paramNames[i], paramVals[i]));
            }
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Credentials go in headers, not the form body. The header set is the same on every
            // credential-based call.
            httppost.setHeader("apitoken", "API_TOKEN_PLACEHOLDER");
            httppost.setHeader("username", username);
            httppost.setHeader("password", password);

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            ResponseHandler<String> handler = new BasicResponseHandler();
            // BasicResponseHandler throws HttpResponseException, a ClientProtocolException, for
            // any status of 300 or above. An HTTP error status therefore also ends up as "Android
            // Error : " text.
            responseString = handler.handleResponse(response);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            responseString = "Android Error : " + e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            responseString = "Android Error : " + e.getMessage();
        }
        return responseString;
    }
    /**
     * The same as postWithCredentials with escaping on, but it identifies the caller by
     * AppState.clubCode in a guid header instead of credentials.
     */
    public static String postWithGuid(String url, String[] paramNames, String[] paramVals) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(address(url));

        String responseString = "";
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(paramNames.length);
            for (int i = 0; i < paramNames.length; i++)
                nameValuePairs.add(new BasicNameValuePair(paramNames[i], URLEncoder.encode(paramVals[i], "UTF-8")));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            httppost.setHeader("apitoken", "API_TOKEN_PLACEHOLDER");
            httppost.setHeader("guid", AppState.clubCode);
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            ResponseHandler<String> handler = new BasicResponseHandler();
            responseString = handler.handleResponse(response);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            responseString = "Android Error : " + e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            responseString = "Android Error : " + e.getMessage();
        }
        return responseString;
    }

    /**
     * The PUT form of postWithCredentials, always with escaping on, so values are encoded twice in
     * the body.
     */
    public static String putWithCredentials(String url, String username, String password, String[] paramNames, String[] paramVals) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPut httpPut = new HttpPut(address(url));
        String responseString = "";
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(paramNames.length);
            for (int i = 0; i < paramNames.length; i++)
                nameValuePairs.add(new BasicNameValuePair(paramNames[i], URLEncoder.encode(paramVals[i], "UTF-8")));
            httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            httpPut.setHeader("apitoken", "API_TOKEN_PLACEHOLDER");
            httpPut.setHeader("username", username);
            httpPut.setHeader("password", password);

            // Execute HTTP Put Request
            HttpResponse response = httpclient.execute(httpPut);
            ResponseHandler<String> handler = new BasicResponseHandler();
            responseString =  handler.handleResponse(response);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            responseString = "Android Error : " + e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            responseString = "Android Error : " + e.getMessage();
        }
        return responseString;
    }
    /**
     * Values are encoded only once here, by URLEncodedUtils.format. With no parameters, the URL
     * ends in a bare '?'.
     */
    public static String getWithGuid(String url, String[] paramNames, String[] paramVals) {
        HttpClient httpclient = new DefaultHttpClient();

        String responseString = "";
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(paramNames.length);
            for (int i = 0; i < paramNames.length; i++)
                nameValuePairs.add(new BasicNameValuePair(paramNames[i], paramVals[i]));
            String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
            url += "?" + paramString;
            // The query is appended before address runs, and address keeps everything from the
            // path on, so the parameters survive a server override.
            HttpGet httpget = new HttpGet(address(url));
            httpget.setHeader("apitoken", "API_TOKEN_PLACEHOLDER");
            httpget.setHeader("guid", AppState.clubCode);
            // Execute HTTP Get Request
            HttpResponse response = httpclient.execute(httpget);
            ResponseHandler<String> handler = new BasicResponseHandler();
            responseString = handler.handleResponse(response);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            responseString = "Android Error : " + e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            responseString = "Android Error : " + e.getMessage();
        }
        return responseString;
    }
    /**
     * Returns the raw response body whatever its status, because no ResponseHandler checks it. It
     * returns null when the request or read fails, and there is no prefixed error text for callers
     * to check.
     */
    public static byte[] postForBytes(String url, String username, String password, String[] paramNames, String[] paramVals) {
        byte[] bytes = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(address(url));

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(paramNames.length);
            for (int i = 0; i < paramNames.length; i++)
                nameValuePairs.add(new BasicNameValuePair(paramNames[i], URLEncoder.encode(paramVals[i], "UTF-8")));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            httppost.setHeader("apitoken", "API_TOKEN_PLACEHOLDER");
            httppost.setHeader("username", username);
            httppost.setHeader("password", password);

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);

            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            response.getEntity().writeTo(byteArrayOS);
            bytes = byteArrayOS.toByteArray();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }
    /**
     * Values are encoded twice, first by URLEncoder and then by URLEncodedUtils.format. For
     * example, "a b" is sent as "a%2Bb".
     */
    public static String getWithCredentials(String url, String username, String password, String[] paramNames, String[] paramVals) {
        HttpClient httpclient = new DefaultHttpClient();
        String responseString = "";
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(paramNames.length);
            for (int i = 0; i < paramNames.length; i++)
                nameValuePairs.add(new BasicNameValuePair(paramNames[i], URLEncoder.encode(paramVals[i], "UTF-8")));
            String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
            // The query is added before address is applied, so it is kept when the server is
            // overridden.
            url += "?" + paramString;
            HttpGet httpget = new HttpGet(address(url));
            httpget.setHeader("apitoken", "API_TOKEN_PLACEHOLDER");
            httpget.setHeader("username", username);
            httpget.setHeader("password", password);
            // Execute HTTP Get Request
            HttpResponse response = httpclient.execute(httpget);
            ResponseHandler<String> handler = new BasicResponseHandler();
            responseString = handler.handleResponse(response);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            responseString = "Android Error : " + e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            responseString = "Android Error : " + e.getMessage();
        }
        return responseString;
    }
}

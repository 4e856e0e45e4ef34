/*
 * Sends JSON requests over HTTP with the Apache client and returns the response as a JSONArray, a
 * Boolean or nothing. Each public call builds a request, sets the JSON content type and a Version
 * header, and runs it on a new client with 30-second timeouts. It then rejects any status other
 * than 200 and reads the body. In get, put, post and postForBoolean, every failure is printed,
 * replaced by an empty array or false, and sends the user to ConnectionFailedActivity from the
 * calling activity. Each call blocks until its response arrives, and no state is kept between
 * calls.
 */
package com.tellaza.lighthouse.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.tellaza.lighthouse.ConnectionFailedActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
    /**
     * An empty array is what a failure returns, but an empty body also returns one, so the result
     * alone cannot tell the two apart. The failure screen is the only sign that something went
     * wrong.
     */
    public static JSONArray get(String URL, Activity callingActivity){
        JSONArray result;
        try {
            HttpGet request = new HttpGet(URL);
            setRequestHeaders(request);
            HttpResponse response = getHttpClient().execute(request);
            // The status is checked before the body is read, so an error page is logged instead of
            // being parsed as JSON.
            throwExceptionIfResponseNotOK(response);
            result = readResponse(response);
        } catch(SocketException ex) {
            ex.printStackTrace();
            result = new JSONArray();
            startConnectionFailed(callingActivity);
        } catch(JSONException ex) {
            ex.printStackTrace();
            startConnectionFailed(callingActivity);
            result = new JSONArray();
        } catch(Exception ex) {
            ex.printStackTrace();
            result = new JSONArray();
            startConnectionFailed(callingActivity);
        }

        return result;
    }

    /**
     * The body sent is data.toString(). After the 200 check the response body is discarded, so a
     * caller learns of a failure only through the failure screen.
     */
    public static void put(String URL, JSONObject data, Activity callingActivity){
        try {
            HttpPut request = new HttpPut(URL);
            setRequestHeaders(request);
            request.setEntity(new StringEntity(data.toString()));
            HttpResponse response = getHttpClient().execute(request);
            throwExceptionIfResponseNotOK(response);
            // consume reads the rest of the entity content and closes its stream.
            EntityUtils.consume(response.getEntity());
        } catch(SocketException ex) {
            ex.printStackTrace();
            startConnectionFailed(callingActivity);
        } catch(Exception ex) {
            ex.printStackTrace();
            startConnectionFailed(callingActivity);
        }
    }
    public static JSONArray post(String URL, String body, Activity callingActivity){
        JSONArray result;
        try {
            HttpPost request = new HttpPost(URL);
            setRequestHeaders(request);
            // The string is sent exactly as given, with the JSON content type header from
            // setRequestHeaders.
            request.setEntity(new StringEntity(body));
            HttpResponse response = getHttpClient().execute(request);
            throwExceptionIfResponseNotOK(response);
            result = readResponse(response);
        } catch(SocketException ex) {
            ex.printStackTrace();
            result = new JSONArray();
            startConnectionFailed(callingActivity);
        } catch(JSONException ex) {
            ex.printStackTrace();
            startConnectionFailed(callingActivity);
            result = new JSONArray();
        } catch(Exception ex) {
            ex.printStackTrace();
            result = new JSONArray();
            startConnectionFailed(callingActivity);
        }

        return result;
    }
    /**
     * Any failure returns false, the same value a server reply of "false" gives.
     */
    public static Boolean postForBoolean(String URL, String body, Activity callingActivity){
        Boolean result;
        try {
            HttpPost request = new HttpPost(URL);
            setRequestHeaders(request);
            request.setEntity(new StringEntity(body));
            HttpResponse response = getHttpClient().execute(request);
            throwExceptionIfResponseNotOK(response);
            result = readBooleanFromResponse(response);
        } catch(SocketException ex) {
            ex.printStackTrace();
            result = false;
            startConnectionFailed(callingActivity);
        } catch(JSONException ex) {
            ex.printStackTrace();
            startConnectionFailed(callingActivity);
            result = false;
        } catch(Exception ex) {
            ex.printStackTrace();
            result = false;
            startConnectionFailed(callingActivity);
        }

        return result;
    }
    //for places where showing the connection failed screen isn't possible.
    //failures are only logged and the response is not checked.
    public static void putNoFailureMessage(String URL, JSONObject data){
        try {
            HttpPut request = new HttpPut(URL);
            setRequestHeaders(request);
            request.setEntity(new StringEntity(data.toString()));
            // Any status, including errors, reaches this line, and its body is consumed without
            // being read.
            EntityUtils.consume(getHttpClient().execute(request).getEntity());
        } catch(SocketException ex) {
            ex.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void startConnectionFailed(Activity callingActivity) {
        // NEW_TASK together with CLEAR_TASK clears the current task, so the failure screen
        // replaces the app's back stack and pressing back does not return to the calling activity.
        // callingActivity must not be null.
        Intent intent = new Intent(callingActivity.getBaseContext(), ConnectionFailedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        callingActivity.startActivity(intent);
    }

    /**
     * Reads the whole error body into one string for the log, then throws a plain Exception. The
     * callers' catch(Exception) branches handle that exception.
     */
    private static void throwExceptionIfResponseNotOK(HttpResponse response) throws Exception {
        if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            String page;
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder("");
            String line;
            String NL = System.getProperty("line.separator");
            while ((line = in.readLine()) != null) {
                sb.append(line).append(NL);
            }
            in.close();
            page = sb.toString();

            Log.e("Request Failed", page);
            // The message carries only the numeric status, for example 404, and not the body.
            throw new Exception("Failed : HTTP error code : " + response.getStatusLine().getStatusCode());
        }
    }

    /**
     * Reads the whole body. A body that parses as a JSON array is returned as it is. Otherwise it
     * is parsed as one object and wrapped, so '{"id":1}' becomes [{"id":1}]. If neither parse
     * works, the JSONException from JSONObject reaches the caller's JSONException catch.
     */
    private static JSONArray readResponse(HttpResponse response) throws Exception {
        JSONArray rtn;
        String page;
        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        StringBuilder sb = new StringBuilder("");
        String line;
        String NL = System.getProperty("line.separator");
        while ((line = in.readLine()) != null) {
            sb.append(line).append(NL);
        }
        in.close();
        page = sb.toString();

        // Only a body with no lines at all equals the empty string, because each line read gets a
        // line separator added after it.
        if(page.equals("")) {
            rtn = new JSONArray();
        }
        else {
            try {
                rtn = new JSONArray(page);
            } catch(JSONException ex) {
                rtn = new JSONArray();
                rtn.put(new JSONObject(page));
            }
        }
        return rtn;
    }

    private static Boolean readBooleanFromResponse(HttpResponse response) throws Exception {
        Boolean rtn;
        String page;
        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        StringBuilder sb = new StringBuilder("");
        String line;
        String NL = System.getProperty("line.separator");
        while ((line = in.readLine()) != null) {
            sb.append(line).append(NL);
        }
        in.close();
        page = sb.toString();

        if(page.equals(""))
            rtn = false;
        else
            rtn = Boolean.parseBoolean(page.trim());

        return rtn;
    }

    private static HttpClient getHttpClient() {
        // A new client is made for every call. Both the connect timeout and the read timeout are
        // 30000 ms, and a timeout ends up in the callers' catch blocks.
        HttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();

        params.setParameter(CoreProtocolPNames.USER_AGENT, "android");
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);

        return client;
    }

    private static void setRequestHeaders(HttpRequest request) {
        // The Version header carries the device's Android API level as a decimal string.
        String versionString = String.valueOf(Build.VERSION.SDK_INT);
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Version", versionString);
    }
}

/*
 * Sends one POST request off the main thread and hands the reply text to a callback.
 * RequestParameters turns added key/value pairs into a URL-encoded key=value&... string, caching
 * it and freezing its map the first time it is encoded. doInBackground writes the request's
 * parameters to the endpoint named by the blockstone.url system property, or a built-in default,
 * then reads the whole reply; any exception makes it return null. onPostExecute passes that reply
 * and the request's type to the ApiResult.Back callback, if one was given.
 */
package com.peltedex.blockstone;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ApiHandler extends AsyncTask<BlockstoneAPI.RequestData, Void, String> {

    /**
     * Builds a URL-encoded form body from key/value pairs; the encoded string is produced once and
     * reused.
     */
    public static class RequestParameters {

        /**
         * Set by the first toString call; after that addData ignores new entries, so the cached
         * encoding always matches the map.
         */
        private boolean locked = false;
        private String encoded = null;
        private Map<String, String> parameterMap;

        public RequestParameters() {
            parameterMap = new HashMap<>();
        }

        /**
         * Returns this for chaining; a repeated key overwrites its earlier value in the HashMap.
         */
        public RequestParameters addData(String key, String value) {
            if (!locked) parameterMap.put(key, value);
            return this;
        }

        @Override
        public String toString() {
            // Pairs are joined in HashMap iteration order, which is unspecified. For example, {"a
            // b": "x&y"} encodes to "a+b=x%26y".
            if (encoded == null) {
                StringBuilder sb = new StringBuilder();
                try {
                    Set<Map.Entry<String, String>> set = parameterMap.entrySet();
                    boolean one = false;
                    Iterator<Map.Entry<String, String>> i = set.iterator();
                    while (i.hasNext()) {
                        Map.Entry<String, String> e = i.next();
                        String key = URLEncoder.encode(e.getKey(), "UTF-8");
                        String value = URLEncoder.encode(e.getValue(), "UTF-8");
                        // Puts the separator before every pair except the first.
                        if (one)
                            sb.append("&");
                        sb.append(key).append("=").append(value);
                        one = true;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                encoded = sb.toString();
                locked = true;
            }
            return encoded;
        }
    }

    private final String USER_AGENT = "Mozilla/5.0";

    private ApiResult.Back callback;
    private BlockstoneAPI.RequestData data;

    public ApiHandler(ApiResult.Back callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(BlockstoneAPI.RequestData... params) {
        // Only the first request is used. It is kept in the field so onPostExecute can report its
        // type.
        BlockstoneAPI.RequestData data = params[0];
        this.data = data;
        String parameters = data.parameters;
        String back = null;
        HttpURLConnection con = null;
        try {
            String url = System.getProperty("blockstone.url", "http://app-host.example/BlockStone/app.php");
            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();

            //add request header
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

            // A null body is sent as an empty one.
            parameters = parameters == null ? "" : parameters;

            // Send post request
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            // writeBytes keeps only the low byte of each char, which is enough for URL-encoded
            // ASCII.
            wr.writeBytes(parameters);
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            Log.i("ApiHandler.java", "\nSending 'POST' request to URL : " + url);
            Log.i("ApiHandler.java", "Post parameters : " + parameters);
            Log.i("ApiHandler.java", "Response Code : " + responseCode);

            // For error statuses getInputStream throws. The catch then logs the exception and back
            // stays null.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine strips line terminators, so a multi-line reply arrives as one concatenated
            // line.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            back = response.toString();

            //print result
            Log.i("ApiHandler.java", "Response Data : " + back);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnects on both the success path and the exception path.
            if (con != null)
                con.disconnect();
        }

        return back;
    }

    @Override
    protected void onPostExecute(String str) {
        Log.i("ApiHandler.java", "Post Execute");
        // Runs on the main thread with the reply, or with null after a failure. data.type tells
        // the receiver which request is being answered.
        if(callback != null) {
            Log.i("ApiHandler.java", "Found callback");
            callback.handleResult(data.type, str);
        } else {
            Log.i("ApiHandler.java", "No callback found.");
        }
    }
}

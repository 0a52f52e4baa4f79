package com.fenvidex.leonardravenhillsermons.helper;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one request with the parameters URL-encoded in its query and reads the answer as a JSON
 * object. Returns an empty object when the request or the JSON fails, so that reading its
 * "success" throws the JSONException that callers handle.
 */
public class HttpJsonParser {

    public JSONObject makeHttpRequest(String url, String method, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
            connection.setRequestMethod(method);
            StringBuilder answer = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    answer.append(line).append('\n');
                }
            } finally {
                connection.disconnect();
            }
            return new JSONObject(answer.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}

/*
 * Sends form-encoded requests to paths under the service's /dispatch endpoint and returns the
 * reply parsed as a JSON object. A new URLLoader is made for each call, but cookies persist across
 * calls in one shared Properties set. Each successful load merges the reply's cookies into that
 * set, and later calls send them back, so session state carries over only while the same instance
 * is reused.
 */
package com.calvodor.insuco.cli;

import com.calvodor.insuco.cli.loader.URLLoader;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RequestService {
    private String serviceUrl;
    private Properties cookies;
    private final static Logger logger = Logger.getLogger(RequestService.class);

    public RequestService(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public JSONObject performRequest(String url, Properties parameters) {
        String requestUrl = serviceUrl + "/dispatch" + url;

        URLLoader loader = new URLLoader(requestUrl);
        if (parameters != null) {
            loader.setParameters(parameters);
        }
        String data;
        try {
            // The first call sends no cookies, because the set is created only after a load
            // succeeds.
            data = cookies != null ? loader.loadData(cookies) : loader.loadData();
        } catch (IOException ex) {
            logger.error(ex);
            // On any I/O failure the result is null and the stored cookies stay as they were.
            return null;
        }
        if (cookies == null) {
            cookies = new Properties();
        }
        // putAll only adds or replaces entries, so a cookie missing from this reply stays in the
        // set and is sent again next time.
        cookies.putAll(loader.getCookiesResponse());
        // parse resulting JSON
        JSONParser parser = new JSONParser();
        try {
            Object obj = parser.parse(data);
            // A top-level JSON array, string or number is reported as null, the same as a parse
            // failure.
            if (obj == null || !(obj instanceof JSONObject)) {
                return null;
            }
            return (JSONObject) obj;
        } catch (ParseException ex) {
            logger.error(ex);
            return null;
        }
    }

    public boolean login() {
        // always reports success
        return true;
    }

    public boolean logout() {
        // always reports success
        return true;
    }
}

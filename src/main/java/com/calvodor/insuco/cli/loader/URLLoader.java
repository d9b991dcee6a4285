/*
 * Performs one HTTP request against a single URL. Queued parameters are form-encoded and written
 * as the request body, any given cookies go out as Cookie headers, and the reply body is returned
 * as text or saved to a file. Cookies set by the reply are parsed from its headers into
 * cookiesResponse, which the caller reads after a load. init opens the connection and writes the
 * body, so it must run before any reading; loadData and loadBinaryData each call it, so every load
 * opens a new connection.
 */
package com.calvodor.insuco.cli.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class URLLoader {

    /**
     * Parameters to send. A repeated key replaces the earlier value, and the order on the wire
     * follows the Properties hash order, not the order of insertion.
     */
    private Properties requestProperties = new Properties();
    /**
     * Name-to-value pairs taken from the last reply's Set-Cookie headers; init clears it at the
     * start of each header pass.
     */
    private Properties cookiesResponse = new Properties();

    private String url = null;
    /**
     * Connection opened by init and read by the load methods; it is null until the first load.
     */
    private URLConnection uc = null;

    private final static Logger logger = Logger.getLogger(URLLoader.class.getName());

    public URLLoader(String url) {
        this.url = url;
    }

    public URLLoader(String url, int method) {
        this.url = url;
    }

    /**
     * Setting the same key twice keeps the last value.
     */
    public void setParameter(String key, String value) {
        requestProperties.put(key, value);
    }

    public void setParameters(Properties params) {
        requestProperties.putAll(params);
    }

    /**
     * Enabling output makes an HTTP connection send the body as a POST.
     */
    private void init(Properties cookies) throws IOException {
        StringBuilder reqParamBuilder = new StringBuilder();

        // -- prepare form-encoded request parameters
        Iterator keyIt = requestProperties.keySet().iterator();
        while (keyIt.hasNext()) {
            String key = (String) keyIt.next();
            String value = requestProperties.getProperty(key);
            // Each pair is UTF-8 URL-encoded and followed by &, so a=1 and b=x y become a=1& and
            // b=x+y&, leaving a trailing separator. A value that is not a String reads back as
            // null from getProperty and is sent as the text null.
            reqParamBuilder.append(URLEncoder.encode(key, "UTF-8")).append("=")
                    .append(URLEncoder.encode(String.valueOf(value), "UTF-8")).append("&");
        }
        URL urlObject = new URL(url);
        uc = urlObject.openConnection();
        uc.setDoOutput(true);
        if (cookies != null) {
            keyIt = cookies.keySet().iterator();
            while (keyIt.hasNext()) {
                String cookie = keyIt.next().toString();
                String value = cookies.getProperty(cookie);
                // Each cookie becomes its own Cookie header of the form name=value; a null value
                // is sent as name= with nothing after it.
                uc.addRequestProperty("Cookie", cookie.concat("=").concat(value == null ? "" : value));
            }
        }
        String rawParams = reqParamBuilder.toString();
        uc.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // URL encoding leaves only ASCII characters, so this character count equals the body's
        // byte count.
        uc.setRequestProperty("Content-Length", "" + rawParams.length());
        uc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:8.0.1; ua) Gecko/20100101 Firefox/8.0.1");
        uc.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.9,en;q=0.8");
        // Getting the output stream connects, so every request header has to be set before this
        // line.
        OutputStreamWriter out = new OutputStreamWriter(uc.getOutputStream());
        try {
            out.write(rawParams);
        } finally {
            out.close();
        }
        // process headers ( parse cookies )
        // start all from empty set of cookies, so if cookie was removed after login request it will be removed
        // from the set
        cookiesResponse.clear();

        // List all the response headers from the server.
        // Note: The first call to getHeaderFieldKey() will implicit send
        // the HTTP request to the server.
        for (int i = 0;; i++) {
            // On HTTP connections index 0 is the status line, which has a null key and a non-null
            // value, so the loop stops only when both key and value are null.
            String headerName = uc.getHeaderFieldKey(i);
            String headerValue = uc.getHeaderField(i);
            if (headerName == null && headerValue == null) {
                // No more headers
                break;
            }
            if ("Set-Cookie".equalsIgnoreCase(headerName)) {
                // Parse cookie
                String[] fields = headerValue.split(";\\s*");
                String cookieText = fields[0];
                String expires = null;
                String path = null;
                String domain = null;
                boolean secure = false;
                // Parse each field
                for (int j = 1; j < fields.length; j++) {
                    if ("secure".equalsIgnoreCase(fields[j])) {
                        secure = true;
                    } else if (fields[j].indexOf('=') > 0) {
                        String[] f = fields[j].split("=", 2);
                        if ("expires".equalsIgnoreCase(f[0])) {
                            expires = f[1];
                        } else if ("domain".equalsIgnoreCase(f[0])) {
                            domain = f[1];
                        } else if ("path".equalsIgnoreCase(f[0])) {
                            path = f[1];
                        }
                    }
                }
                // The lazy first group stops at the first =, so a=b=c is stored as name a with
                // value b=c. Text that has no = is logged and not stored.
                Pattern cPat = Pattern.compile("(.*?)=(.*)");
                Matcher mch = cPat.matcher(cookieText);
                if (mch.matches()) {
                    String cookieName = mch.group(1);
                    String cookieValue = mch.group(2);
                    // If one reply sets the same name twice, the later header's value wins.
                    cookiesResponse.setProperty(cookieName, cookieValue);
                } else {
                    logger.error("Cookie not parsed for text '".concat(cookieText).concat("'"));
                }
            }
        }
    }

    public String loadData() throws IOException {
        return loadData(null);
    }

    public String loadData(Properties cookies) throws IOException {
        // The cookies passed here are only sent; the ones the reply sets end up in
        // cookiesResponse, not in this argument.
        init(cookies);
        BufferedReader in = new BufferedReader(
                new InputStreamReader(uc.getInputStream(), "UTF-8"));
        String dataLine;
        StringBuilder builder = new StringBuilder();
        try {
            // readLine strips line terminators, so a body with the two lines a and b is returned
            // as ab.
            while ((dataLine = in.readLine()) != null) {
                builder.append(dataLine);
            }
        } finally {
            in.close();
        }
        logger.trace("Loaded: " + builder.toString());
        return builder.toString();
    }

    public void loadBinaryData(Properties cookies, File dest) throws IOException {
        init(cookies);
        if (dest.exists()) {
            dest.delete();
        }
        FileOutputStream flStream = new FileOutputStream(dest);

        InputStream src = null;
        try {
            src = uc.getInputStream();
            int size;
            // Reads in 10 KB chunks and writes only the size bytes actually filled by each read;
            // -1 marks the end of the stream.
            byte[] buffer = new byte[1024 * 10];
            while ((size = src.read(buffer)) != -1) {
                flStream.write(buffer, 0, size);
            }
        } finally {
            flStream.close();
            if (src != null) {
                src.close();
            }
        }
    }

    /**
     * Returns the live set, which changes on the next load; RequestService copies its entries out
     * with putAll right after loading.
     */
    public Properties getCookiesResponse() {
        return cookiesResponse;
    }
}

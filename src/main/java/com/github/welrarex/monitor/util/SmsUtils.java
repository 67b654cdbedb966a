package com.github.welrarex.monitor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends alert messages to the SMS gateway as an HTTP form POST; in dev mode only prints them.
 */
public class SmsUtils {

    /**
     * Volatile so that a setDev call on another thread is seen by the thread that sends.
     */
    private static volatile boolean dev = false;

    /**
     * In dev mode fire() prints the numbers and content and sends nothing.
     */
    public static void setDev(boolean isDev) {
        dev = isDev;
    }

    /**
     * Posts the fields mobiles and content to the URL in the system property monitor.sms.url,
     * read at each send; throws when the gateway cannot be reached or answers other than 2xx.
     */
    public static void fire(String mobiles, String content) {
        if (dev) {
            System.out.println("sms to " + mobiles + ": " + content);
            return;
        }
        HttpURLConnection conn = null;
        try {
            // Both fields are URL-encoded so that '&', '=' or '%' in the content cannot break the
            // form; "disk 95%" goes out as disk+95%25.
            byte[] body = ("mobiles=" + URLEncoder.encode(mobiles, "UTF-8") + "&content="
                    + URLEncoder.encode(content, "UTF-8")).getBytes("UTF-8");
            URL url = new URL(System.getProperty("monitor.sms.url", "http://localhost:8090/sms"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Needed before a request body can be written.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            // Reading the code completes the request. A non-2xx answer throws like an unreachable
            // gateway, so the caller sees both as failures.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("sms gateway answered " + code);
            }
        } catch (IOException e) {
            // Wrapped unchecked, so fire declares no checked exception.
            throw new IllegalStateException(e);
        } finally {
            if (conn != null) {
                // Runs on every path, including a thrown failure.
                conn.disconnect();
            }
        }
    }
}

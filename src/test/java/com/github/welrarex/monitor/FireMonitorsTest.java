/*
 * Tests alert delivery against a local HTTP server that records every form POST it gets on /sms,
 * reached through the monitor.sms.url system property. Each test registers events, fires them,
 * then polls the record through awaitSent for up to 25 s. Every test unfires its events in
 * finally, so an event never keeps sending into a later test. The received list is written on the
 * server's handler thread and read on the test thread, so both sides lock on it.
 */
package com.github.welrarex.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class FireMonitorsTest {

    private static final String MOBILES = "13800000001,13800000002";

    /**
     * The gateway answers 500 to a send to this number.
     */
    private static final String REJECTED = "10000000000";

    /**
     * Started once before all tests and stopped after them, so every test shares one server and
     * one record of posts.
     */
    private static HttpServer gateway;

    /**
     * Form fields of each POST the gateway received, with the time of arrival under "at".
     */
    private static final List<Map<String, String>> received = new ArrayList<Map<String, String>>();

    @BeforeClass
    public static void startGateway() throws IOException {
        // Port 0 lets the OS choose a free port, so the real port must be read back from
        // getAddress() when the URL is built; backlog 0 takes the system default.
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/sms", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = new HashMap<String, String>();
                String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
                // Each pair is split at its first '='; a pair without one would make substring
                // throw, because indexOf returns -1.
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                // Stored as a string, like the form fields, so the repeat test can measure the gap
                // between two sends.
                form.put("at", String.valueOf(System.currentTimeMillis()));
                synchronized (received) {
                    received.add(form);
                }
                // Length -1 means no response body; answering 500 for REJECTED lets a test produce
                // a failed send.
                exchange.sendResponseHeaders(REJECTED.equals(form.get("mobiles")) ? 500 : 200, -1);
                exchange.close();
            }
        });
        gateway.start();
        // SmsUtils reads this property at each send, so it takes effect without restarting
        // anything.
        System.setProperty("monitor.sms.url", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/sms");
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop(0);
    }

    /**
     * Matches by content prefix because each test's contents begin with its event name, e.g. "disk
     * 95%" for "disk". The matches are copied under the lock, so callers can iterate without
     * holding it.
     */
    private static List<Map<String, String>> sent(String contentPrefix) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        synchronized (received) {
            for (Map<String, String> form : received) {
                if (form.get("content").startsWith(contentPrefix)) {
                    result.add(form);
                }
            }
        }
        return result;
    }

    /**
     * Stops waiting as soon as count is reached, but then asserts an exact count: one send too
     * many also fails. After 25 s it asserts whatever has arrived.
     */
    private static List<Map<String, String>> awaitSent(String contentPrefix, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 25000L;
        while (sent(contentPrefix).size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(100L);
        }
        assertEquals(count, sent(contentPrefix).size());
        return sent(contentPrefix);
    }

    @Test
    public void alertGoesOutOnceFireUpperIsReached() throws Exception {
        // With fireUpper 2, one fire stays below the limit. The second reaches it, and the content
        // sent is that of the latest fire, "disk 95%".
        FireMonitors.registeFireEvent("disk", MOBILES, 2, 60);
        try {
            FireMonitors.fire("disk", "disk 91%");
            // Longer than one 5 s check: below fireUpper nothing is sent.
            Thread.sleep(6000L);
            assertEquals(0, sent("disk").size());

            FireMonitors.fire("disk", "disk 95%");
            Map<String, String> sms = awaitSent("disk", 1).get(0);
            assertEquals(MOBILES, sms.get("mobiles"));
            assertEquals("disk 95%", sms.get("content"));
        } finally {
            FireMonitors.unfire("disk");
        }
    }

    @Test
    public void repeatsWaitForFireRateAndStopAtUnfire() throws Exception {
        // fireRate 8 should space repeats of "slow" about 8 s apart; the assert allows 500 ms of
        // slack.
        FireMonitors.registeFireEvent("slow", MOBILES, 1, 8);
        FireMonitors.registeFireEvent("stopped", MOBILES, 1, 1);
        try {
            FireMonitors.fire("slow", "slow queue");
            FireMonitors.fire("stopped", "stopped job");
            awaitSent("stopped", 1);
            // Unfired straight after its first send, while "slow" keeps running to its repeat.
            FireMonitors.unfire("stopped");

            List<Map<String, String>> slow = awaitSent("slow", 2);
            long gap = Long.parseLong(slow.get(1).get("at")) - Long.parseLong(slow.get(0).get("at"));
            assertTrue("repeat after " + gap + " ms", gap >= 7500L);
            // The checks between would have repeated "stopped" (fireRate 1) had unfire not
            // ended it.
            assertEquals(1, sent("stopped").size());
        } finally {
            FireMonitors.unfire("slow");
        }
    }

    @Test
    public void rejectedSendDoesNotHoldUpOtherEvents() throws Exception {
        // "rejected" comes before "accepted" in the event map, so its failing send runs first.
        FireMonitors.registeFireEvent("rejected", REJECTED, 1, 60);
        // "accepted" must still arrive within 25 s, even though the gateway answers 500 to
        // "rejected" and SmsUtils throws on any non-2xx answer.
        FireMonitors.registeFireEvent("accepted", MOBILES, 1, 60);
        try {
            FireMonitors.fire("rejected", "rejected alert");
            FireMonitors.fire("accepted", "accepted alert");
            awaitSent("accepted", 1);
        } finally {
            FireMonitors.unfire("rejected");
            FireMonitors.unfire("accepted");
        }
    }

    @Test
    public void devModeSendsNothing() throws Exception {
        // Kept so that the real output can be restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once, so the poll below can see it.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        FireMonitors.setDev(true);
        FireMonitors.registeFireEvent("dev", MOBILES, 1, 60);
        try {
            FireMonitors.fire("dev", "dev alert");
            long deadline = System.currentTimeMillis() + 25000L;
            while (!printed.toString("UTF-8").contains("dev alert") && System.currentTimeMillis() < deadline) {
                Thread.sleep(100L);
            }
            String shown = printed.toString("UTF-8");
            assertTrue(shown, shown.contains(MOBILES) && shown.contains("dev alert"));
            // The content was printed, yet no post with it reached the server.
            assertEquals(0, sent("dev").size());
        } finally {
            FireMonitors.unfire("dev");
            FireMonitors.setDev(false);
            System.setOut(out);
        }
    }
}

/*
 * Turns repeated problem signals into rate-limited SMS alerts. Callers register a rule per event
 * name, call fire to count a problem and store its latest message, and call unfire to clear it. A
 * Timer checks every 5 seconds, starting 5 seconds after class load. For each event with pending
 * content whose counter has reached fireUpper, it sends the content through SmsUtils: at once the
 * first time, then at most once per fireRate seconds. Both maps are keyed by event name and shared
 * between callers and the Timer thread.
 */
package com.github.welrarex.monitor;

import com.github.welrarex.monitor.util.SmsUtils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class FireMonitors {

    /**
     * Registered rules; the Timer walks its keys.
     */
    private static Map<String, FireEvent> fireEventMap = new ConcurrentHashMap<String, FireEvent>();

    /**
     * Latest content per event still alerting; presence here is what marks an event active, and
     * unfire removes it.
     */
    private static Map<String, String> fireMap = new ConcurrentHashMap<String, String>();

    static {
        // Any first use of the class starts the Timer.
        init();
    }

    private static void init() {
        Timer timer = new Timer("monitor-fire-event");
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Any error is swallowed so one bad send cannot cancel the Timer, which stops for
                // good on an uncaught exception, nor hold up the other events.
                for (String eventName : fireEventMap.keySet()) {
                    try {
                        // Read once: an unfire() on another thread may remove it at any time.
                        String content = fireMap.get(eventName);
                        if (content == null) {
                            continue;
                        }
                        FireEvent fireEvent = fireEventMap.get(eventName);
                        // Below the threshold, wait for more fire calls; with fireUpper 3, three
                        // fire calls since the last unfire are needed before anything is sent.
                        if (fireEvent.getLastFireNum().get() < fireEvent.getFireUpper()) {
                            continue;
                        }
                        if (fireEvent.getLastFireTime() == 0) {
                            SmsUtils.fire(fireEvent.getMobiles(), content);
                            fireEvent.setLastFireTime(System.currentTimeMillis());
                            continue;
                        }
                        // Example: fireRate 60 and a send 45000 ms ago gives 45000 < 60000, so
                        // skip. Because checks run every 5 seconds, a resend can land up to about
                        // 5 seconds after the rate allows it. The 1000L keeps the product in long
                        // arithmetic.
                        if (System.currentTimeMillis() - fireEvent.getLastFireTime() < fireEvent
                                .getFireRate() * 1000L) {
                            continue;
                        }
                        SmsUtils.fire(fireEvent.getMobiles(), content);
                        fireEvent.setLastFireTime(System.currentTimeMillis());
                    } catch (Throwable t) {
                    }
                }

            }

        }, 5000L, 5000L);
    }

    /**
     * Registering a name again replaces the rule with a fresh counter and last send time, while
     * any pending content in fireMap stays.
     */
    public static void registeFireEvent(String eventName, String mobiles, int fireUpper, int fireRate) {
        fireEventMap.put(eventName, new FireEvent(eventName, mobiles, fireUpper, fireRate));
    }

    /**
     * Names never registered are ignored.
     */
    public static void fire(String eventName, String content) {
        FireEvent fireEvent = fireEventMap.get(eventName);
        if (fireEvent != null) {
            fireEvent.getLastFireNum().getAndIncrement();
            // Past Integer.MAX_VALUE - 10000 the counter is pulled back to 10000, which keeps it
            // positive and well above small thresholds.
            if (fireEvent.getLastFireNum().get() > Integer.MAX_VALUE - 10000) {
                fireEvent.getLastFireNum().set(10000);
            }
            // Each call overwrites the content, so the Timer sends only the newest message.
            fireMap.put(eventName, content);
        }
    }

    public static void unfire(String eventName) {
        // The counter resets only if the event was active; lastFireTime is kept, so the next alert
        // waits out fireRate from the previous send.
        if (null != fireMap.remove(eventName)) {
            FireEvent fireEvent = fireEventMap.get(eventName);
            if (fireEvent != null) {
                fireEvent.getLastFireNum().set(0);
            }
        }
    }

    public static void setDev(boolean isDev) {
        SmsUtils.setDev(isDev);
    }

}

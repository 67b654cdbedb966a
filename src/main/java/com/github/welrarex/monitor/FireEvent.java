/*
 * Holds one alert rule and its running state for FireMonitors. The rule is a recipients string,
 * how many fire calls must build up before a send (fireUpper), and the least number of seconds
 * between sends (fireRate). The state is the time of the last send in epoch milliseconds, and a
 * counter that fire increments and unfire resets to zero.
 */
package com.github.welrarex.monitor;

import java.util.concurrent.atomic.AtomicInteger;

public class FireEvent {

    private String eventName;

    private String mobiles;

    /**
     * The only constructor always overwrites these defaults.
     */
    private int fireUpper = 1;

    private int fireRate = 60;

    /**
     * Zero means no send has happened yet, and FireMonitors then sends at once instead of waiting
     * fireRate seconds.
     */
    private long lastFireTime;

    /**
     * fire and unfire change this object in place through the getter, so a counter swapped in by
     * the setter is the one they update from then on.
     */
    private AtomicInteger lastFireNum = new AtomicInteger();

    public FireEvent(String eventName, String mobiles, int fireUpper, int fireRate) {
        super();
        this.eventName = eventName;
        this.mobiles = mobiles;
        this.fireUpper = fireUpper;
        this.fireRate = fireRate;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public int getFireUpper() {
        return fireUpper;
    }

    public void setFireUpper(int fireUpper) {
        this.fireUpper = fireUpper;
    }

    public int getFireRate() {
        return fireRate;
    }

    public void setFireRate(int fireRate) {
        this.fireRate = fireRate;
    }

    public String getMobiles() {
        return mobiles;
    }

    public void setMobiles(String mobiles) {
        this.mobiles = mobiles;
    }

    public long getLastFireTime() {
        return lastFireTime;
    }

    public void setLastFireTime(long lastFireTime) {
        this.lastFireTime = lastFireTime;
    }

    public AtomicInteger getLastFireNum() {
        return lastFireNum;
    }

    public void setLastFireNum(AtomicInteger lastFireNum) {
        this.lastFireNum = lastFireNum;
    }

}

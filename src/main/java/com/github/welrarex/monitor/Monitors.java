/*
 * Collects per-operation statistics in 10-second windows. A caller brackets each operation with
 * entry and exit on the same thread. entry stamps a start time, counts the call and reports
 * whether the window is within its max TPS; exit records the elapsed milliseconds and a success or
 * failure. A Timer thread writes one line per name through LogUtil every window, then wipes the
 * counters. Recording methods take the shared read lock and the wipe takes the write lock, so a
 * wipe never interleaves with a recording call; maxTpsMap survives the wipe.
 */
package com.github.welrarex.monitor;

import com.github.welrarex.monitor.util.GenerateUUID;
import com.github.welrarex.monitor.util.LogUtil;
import com.github.welrarex.monitor.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Monitors {

    /**
     * Only the Timer thread formats with it.
     */
    private static SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 每一个Monitor的TPS
     */
    private static ConcurrentMap<String, AtomicInteger> tpsMap = new ConcurrentHashMap<String, AtomicInteger>();

    private static ConcurrentMap<String, AtomicInteger> successMap = new ConcurrentHashMap<String, AtomicInteger>();

    private static ConcurrentMap<String, AtomicInteger> failedMap = new ConcurrentHashMap<String, AtomicInteger>();

    /**
     * Window length in seconds: the Timer period, the divisor for average TPS and the multiplier
     * for the overflow limit.
     */
    private static final int wait = 10;

    /**
     * Keeps a repeated init from starting a second Timer.
     */
    private static AtomicBoolean inited = new AtomicBoolean(false);

    private static ConcurrentMap<String, AtomicInteger> maxTpsMap = new ConcurrentHashMap<String, AtomicInteger>();

    /**
     * Per name, RT samples in ms keyed by ids from GenerateUUID, so equal durations do not
     * overwrite each other.
     */
    private static ConcurrentMap<String, Map<Long, Long>> rtMap = new ConcurrentHashMap<String, Map<Long, Long>>();

    /**
     * One ThreadLocal per name holding each thread's current start time; this is why exit must run
     * on the thread that called entry.
     */
    private static ConcurrentMap<String, ThreadLocal<Long>> rtHolder = new ConcurrentHashMap<String, ThreadLocal<Long>>();

    /**
     * Recording calls share the read lock and may run together on the concurrent maps; the write
     * lock lets clear wipe them while none is in progress.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock();

    static {
        init();
    }

    /**
     * Also drops rtHolder, so a call whose entry came before the wipe finds no start time at exit
     * and is not recorded.
     */
    private static void clear() {
        try {
            lock.writeLock().lock();
            tpsMap.clear();
            successMap.clear();
            failedMap.clear();
            rtMap.clear();
            rtHolder.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns false for a blank name, without counting it, or when this call pushed the window
     * over its limit, after counting it. Example: max TPS 5 gives a limit of 50, so the 51st entry
     * in a window returns false.
     */
    public static boolean entry(String opsName) {
        if (!Utils.isNotBlank(opsName)) {
            return false;
        }

        try {
            lock.readLock().lock();
            // putIfAbsent then get makes every thread use whichever ThreadLocal was stored first
            // for the name.
            rtHolder.putIfAbsent(opsName, new ThreadLocal<Long>());
            rtHolder.get(opsName).set(System.currentTimeMillis());

            tpsMap.putIfAbsent(opsName, new AtomicInteger());
            tpsMap.get(opsName).addAndGet(1);

            return !isOverFlow(opsName);
        } finally {
            lock.readLock().unlock();
        }

    }

    public static void exit(String opsName, boolean success) {
        if (!Utils.isNotBlank(opsName)) {
            return;
        }

        try {
            lock.readLock().lock();

            ThreadLocal<Long> start = rtHolder.get(opsName);
            // Without an entry on this thread since the last wipe, nothing is recorded.
            if (start == null || start.get() == null) {
                return;
            }
            rtMap.putIfAbsent(opsName, new ConcurrentHashMap<Long, Long>());
            rtMap.get(opsName).put(GenerateUUID.getUUID(), System.currentTimeMillis() - start.get());

            if (success) {
                successMap.putIfAbsent(opsName, new AtomicInteger());
                successMap.get(opsName).addAndGet(1);
            } else {
                failedMap.putIfAbsent(opsName, new AtomicInteger());
                failedMap.get(opsName).addAndGet(1);
            }
        } finally {
            lock.readLock().unlock();
        }

    }

    public static void setMaxTps(String opsName, int maxTps) {
        if (!Utils.isNotBlank(opsName)) {
            return;
        }

        try {
            lock.readLock().lock();
            // putIfAbsent seeds the limit and set applies it even when a limit already existed.
            maxTpsMap.putIfAbsent(opsName, new AtomicInteger(maxTps));
            maxTpsMap.get(opsName).set(maxTps);
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Truncated percentage of failed exits over entries in the current window, read without the
     * lock; 3 failures over 40 entries gives 300 / 40 = 7. Returns 0 before any entry.
     */
    public static int getFailedRate(String opsName) {
        if (tpsMap.get(opsName) != null) {
            int pv = tpsMap.get(opsName).get();
            if (failedMap.get(opsName) != null && pv > 0) {
                int failed = failedMap.get(opsName).get();
                return failed * 100 / pv;
            }
        }
        return 0;
    }

    private static void init() {
        // 每隔10秒归零，重新计算一次TPS和RT
        if (inited.compareAndSet(false, true)) {
            Timer timer = new Timer("monitor-tps-rt");
            // First run and each later one come wait * 1000 ms apart.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Lines are gathered first and written after the wipe, so file I/O happens
                        // outside the write lock.
                        List<String> log = new ArrayList<String>();
                        for (String key : tpsMap.keySet()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(sf.format(new Date()));
                            sb.append("  ");
                            sb.append(key);
                            sb.append(":");

                            // 平均TPS
                            sb.append(tpsMap.get(key).get() / wait);
                            sb.append(",");

                            // 总发起请求数
                            sb.append(tpsMap.get(key).get());
                            sb.append(",");

                            // A name can have entries but no exits yet; a zero counter keeps every
                            // line in the same field order.
                            successMap.putIfAbsent(key, new AtomicInteger());
                            // success
                            sb.append(successMap.get(key).get());
                            sb.append(",");

                            failedMap.putIfAbsent(key, new AtomicInteger());
                            // failed
                            sb.append(failedMap.get(key).get());

                            tpsMap.get(key).set(0);
                            successMap.get(key).set(0);
                            failedMap.get(key).set(0);

                            // rt
                            Map<Long, Long> time = rtMap.get(key);
                            // With no RT samples, mean and max are written as 0.
                            if (time == null || time.isEmpty()) {
                                sb.append(",");
                                sb.append("0");
                                sb.append(",");
                                sb.append("0");
                            } else {
                                sb.append(",");
                                long maxt = 0L;
                                long sumt = 0L;
                                for (Long t : time.values()) {
                                    if (t > maxt) {
                                        maxt = t;
                                    }
                                    sumt += t;
                                }
                                // Samples of 10, 30 and 50 ms give mean 90 / 3 = 30 and max 50.
                                sb.append(sumt / time.size());
                                sb.append(",");
                                sb.append(maxt);

                                rtMap.get(key).clear();
                            }
                            log.add(sb.toString());
                        }
                        clear();
                        LogUtil.printLog(log);
                    } catch (Throwable t) {
                        // Errors are printed and dropped so the Timer keeps running.
                        System.out.println(t);
                    }

                }
            }, wait * 1000, wait * 1000L);
        }
    }

    /**
     * Compares the window's entry count with maxTps * wait, using the built-in default when no
     * setMaxTps was made for the name; false for a name with no entries this window.
     */
    public static boolean isOverFlow(String opsName) {
        if (null != tpsMap.get(opsName)) {
            int maxTps = 214747364;
            if (null != maxTpsMap.get(opsName)) {
                maxTps = maxTpsMap.get(opsName).get();
            }

            if (tpsMap.get(opsName).get() > maxTps * wait) {
                return true;
            }
        }
        return false;
    }
}

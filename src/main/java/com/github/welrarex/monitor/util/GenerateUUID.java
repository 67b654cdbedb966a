/*
 * Hands out increasing long ids from one shared counter, restarting at 0 near Long.MAX_VALUE.
 */
package com.github.welrarex.monitor.util;

import java.util.concurrent.atomic.AtomicLong;

public class GenerateUUID {
    public static AtomicLong id = new AtomicLong();
    
    public static long getUUID(){
        if(id.get() > (Long.MAX_VALUE - 1000)){
            id.set(0);
        }
        return id.getAndIncrement();
    }
}

/*
 * Debounces per key: each call for a key pushes that key's deadline interval milliseconds past
 * now, and callback runs once after calls for the key stop for that long. One TimerTask per key
 * lives in delayedMap on a single scheduler thread; instead of being cancelled, a task rechecks
 * its deadline when it wakes and reschedules itself for the remaining time.
 */
package com.torrilia.mygui;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// Calling call(key) (re)starts the timer for key; when it expires, callback.call() is executed.
public class Debounce<T> {
    private final Callable<T> callback;
    private final int interval;
    private final ScheduledExecutorService sched = Executors.newScheduledThreadPool(1);
    private final ConcurrentHashMap<T, TimerTask> delayedMap = new ConcurrentHashMap<T, TimerTask>();

    public Debounce(Callable<T> pcallback, int iInterval) {
        callback = pcallback;
        interval = iInterval;
    }

    public void call(T key) {
        TimerTask task = new TimerTask(key);
        // A task found by putIfAbsent may have just fired (extend returns false) and be about to
        // leave the map, so retry until our new task is inserted or a live one is extended.
        do {
            TimerTask prev = delayedMap.putIfAbsent(key, task);
            if (prev == null)
                sched.schedule(task, interval, TimeUnit.MILLISECONDS);
            if (prev == null || prev.extend())
                break;
        } while (true);
    }

    public void terminate() {
        sched.shutdownNow();
    }

    private class TimerTask implements Runnable {
        private final T key;
        private final Object lock = new Object();
        private long dueTime;

        public TimerTask(T key) {
            this.key = key;
            extend();
        }

        public boolean extend() {
            synchronized (lock) {
                if (dueTime < 0)  // Timer has already completed
                    return false;
                dueTime = System.currentTimeMillis() + interval;
                return true;
            }
        }

        @Override
        public void run() {
            synchronized (lock) {
                long remaining = dueTime - System.currentTimeMillis();
                if (remaining > 0) { // Re-schedule task
                    sched.schedule(this, remaining, TimeUnit.MILLISECONDS);
                } else { // Mark as terminated and invoke callback
                    dueTime = -1;
                    try {
                        callback.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Removing the key in finally lets the next call for it start a fresh task
                        // even when callback threw.
                        delayedMap.remove(key);
                    }
                }
            }
        }
    }
}

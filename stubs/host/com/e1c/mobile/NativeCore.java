// Stand-in for the app's native core, which is not available under Robolectric: the Shadow*
// classes beside this file implement the native methods of the app's classes. Each call is
// recorded here, where a run or a test reads it, and printed.
package com.e1c.mobile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NativeCore {
    /** One call from Java into the native core. */
    public static final class Call {
        public final String name;
        public final Object[] args;
        public final Thread thread;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
            this.thread = Thread.currentThread();
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args) + " on " + thread.getName();
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    /** The text that the native side draws for each native pointer. */
    public static final Map<Long, String> texts = new ConcurrentHashMap<>();

    /** Where NativeGetStream opens its files. */
    public static File streamDir = new File(System.getProperty("java.io.tmpdir"), "native-streams");

    private NativeCore() {
    }

    static void record(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (calls) {
            calls.add(call);
            calls.notifyAll();
        }
        System.out.println("native: " + call);
    }

    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static List<Call> calls(String name) {
        List<Call> result = new ArrayList<>();
        for (Call call : calls()) {
            if (call.name.equals(name)) {
                result.add(call);
            }
        }
        return result;
    }

    /** The last call of that name, or null. */
    public static Call last(String name) {
        List<Call> named = calls(name);
        return named.isEmpty() ? null : named.get(named.size() - 1);
    }

    /** Waits up to timeoutMs for a call of that name from another thread; null when none came. */
    public static Call await(String name, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (calls) {
            while (last(name) == null && System.currentTimeMillis() < end) {
                calls.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        return last(name);
    }

    public static void reset() {
        synchronized (calls) {
            calls.clear();
        }
        texts.clear();
    }
}

package com.zaltefen.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

/**
 * Stand-in for the Qt program's native library: what its entry points were called with, in
 * order, one "name(arg, …)" string a call. Each call is printed too.
 */
public final class NativeCalls {
    public static final List<String> calls = new ArrayList<>();

    private NativeCalls() {
    }

    static void record(String name, Object... args) {
        StringJoiner call = new StringJoiner(", ", name + "(", ")");
        for (Object arg : args) {
            call.add(arg instanceof byte[] ? Arrays.toString((byte[]) arg) : String.valueOf(arg));
        }
        String text = call.toString();
        System.out.println("native: " + text);
        calls.add(text);
    }
}

package com.zaltefen.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Qt program's native library: what its entry points were called with, in
 * order, one "name(arg, …)" string a call. Each call is printed too.
 */
public final class NativeCalls {
    public static final List<String> calls = new ArrayList<>();

    private NativeCalls() {
    }

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            call.append(i == 0 ? "" : ", ")
                    .append(arg instanceof byte[] ? Arrays.toString((byte[]) arg) : String.valueOf(arg));
        }
        String text = call.append(')').toString();
        System.out.println("native: " + text);
        calls.add(text);
    }
}

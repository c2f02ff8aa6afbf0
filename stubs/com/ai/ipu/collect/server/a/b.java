package com.ai.ipu.collect.server.a;

import java.util.List;

/**
 * Stand-in for the hidden licence verifier, which is not available. It always refuses: b() gives
 * no list of allowed hosts, so a start from a jar stops.
 */
public class b {

    public b(String licPath, String appName) {
    }

    public List<String> b() {
        return null;
    }
}

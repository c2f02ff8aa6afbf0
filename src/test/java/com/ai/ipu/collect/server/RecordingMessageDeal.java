package com.ai.ipu.collect.server;

import com.ai.ipu.collect.server.message.deal.AbstractMessageDeal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The test handler that message-action.xml names for topic t1: records each hook it runs, and
 * throws in dealMessage when the message contains "fail".
 */
public class RecordingMessageDeal extends AbstractMessageDeal {

    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void dealMessageStart(String key, String message) {
        CALLS.add("start " + key + " " + message);
    }

    @Override
    public void dealMessage(String key, String message) {
        if (message.contains("fail")) {
            throw new IllegalStateException(message);
        }
        CALLS.add("deal " + key + " " + message);
    }

    @Override
    public void dealMessageEnd(String key, String message) {
        CALLS.add("end " + key + " " + message);
    }

    @Override
    public void dealMessageFailed(String key, String message, Exception e) {
        CALLS.add("failed " + key + " " + message);
    }
}

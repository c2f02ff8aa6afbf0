/*
 * Calls MessageDealManager.dealMessage directly, with no server, and checks the exact order of
 * hooks RecordingMessageDeal logged. The transform test resets its replacement with null in
 * finally so it does not reach later tests.
 */
package com.ai.ipu.collect.server;

import com.ai.ipu.collect.server.message.deal.MessageDealManager;
import com.ai.ipu.collect.server.message.transform.AbstractMessageTransform;
import com.ai.ipu.collect.server.message.transform.MessageTransformManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * MessageDealManager.dealMessage with the test message-action.xml, which names RecordingMessageDeal
 * for topic t1.
 */
class MessageRoutingTest {

    @BeforeEach
    void clearCalls() {
        RecordingMessageDeal.CALLS.clear();
    }

    @Test
    void jsonAndPlainMessagesReachTheHandlerOfTheirTopicOrOfItsPartBeforeDash() {
        // t1-7 has no handler of its own; the expected entries show the t1 handler is used while
        // the key passed on stays t1-7.
        MessageDealManager.dealMessage("{\"topic\":\"t1-7\",\"v\":1}");
        MessageDealManager.dealMessage("t1###plain");
        assertEquals(asList(
                "start t1-7 {\"topic\":\"t1-7\",\"v\":1}", "deal t1-7 {\"topic\":\"t1-7\",\"v\":1}", "end t1-7 {\"topic\":\"t1-7\",\"v\":1}",
                "start t1 t1###plain", "deal t1 t1###plain", "end t1 t1###plain"), RecordingMessageDeal.CALLS);
    }

    @Test
    void aThrowingHandlerAndAMessageWithoutTopicReachTheFailedHook() {
        // With no topic there is no topic handler, so the default handler must be set to log those
        // messages, with a null key.
        MessageDealManager.setDefaultMessageDeal(new RecordingMessageDeal());
        // The handler throws on "fail", so no end entry follows, only failed.
        MessageDealManager.dealMessage("t1###fail");
        MessageDealManager.dealMessage("no topic");
        MessageDealManager.dealMessage("{\"v\":1}");
        assertEquals(asList("start t1 t1###fail", "failed t1 t1###fail", "failed null no topic", "failed null {\"v\":1}"),
                RecordingMessageDeal.CALLS);
    }

    @Test
    void aReplacedTransformChoosesTheTopic() {
        MessageTransformManager.setDefaultMessageTransform(new AbstractMessageTransform() {
            @Override
            public String[] transformMessage(String message) {
                // "raw" has neither ### nor JSON, yet reaches t1 because the replacement gives the
                // topic first and the message second.
                return new String[] {"t1", message};
            }
        });
        try {
            MessageDealManager.dealMessage("raw");
        } finally {
            MessageTransformManager.setDefaultMessageTransform(null);
        }
        assertEquals(asList("start t1 raw", "deal t1 raw", "end t1 raw"), RecordingMessageDeal.CALLS);
    }
}

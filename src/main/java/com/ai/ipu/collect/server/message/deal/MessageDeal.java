/*
 * Callback contract for message handlers: MessageDealManager calls start, deal and end in order
 * for each message, and the failed callback, possibly with a null topic, when processing throws.
 */
package com.ai.ipu.collect.server.message.deal;

interface MessageDeal {
    /**
     * dealMessageStart </br>
     */
    void dealMessageStart(String topic, String value);

    /**
     * dealMessage </br>
     */
    void dealMessage(String topic, String value);

    /**
     * dealMessageEnd </br>
     */
    void dealMessageEnd(String topic, String value);

    /**
     * dealMessageFailed </br>
     */
    void dealMessageFailed(String topic, String value, Exception e);
}

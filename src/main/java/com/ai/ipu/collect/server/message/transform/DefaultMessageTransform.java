/*
 * Concrete transform that keeps the inherited topic extraction and logging unchanged.
 */
package com.ai.ipu.collect.server.message.transform;

class DefaultMessageTransform extends AbstractMessageTransform {
}

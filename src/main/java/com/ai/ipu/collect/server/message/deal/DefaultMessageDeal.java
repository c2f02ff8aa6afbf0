package com.ai.ipu.collect.server.message.deal;

/**
 * 默认实现类
 */
class DefaultMessageDeal extends AbstractMessageDeal {

}

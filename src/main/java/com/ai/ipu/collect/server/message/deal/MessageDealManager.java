/*
 * Routes each incoming message to a handler chosen by its key. dealMessage(String) asks
 * MessageTransformManager for a key and content pair. dealMessage(key, message) cuts the key at
 * its first "-", maps it to a class name through MessageActionConfig, reuses one cached instance
 * of that class, and calls start, deal and end in order. Keys without a configured class fall back
 * to a default handler, which setDefaultMessageDeal can replace. Exceptions from handling are
 * logged and passed to the handler's failure callback, not thrown to the caller.
 */
package com.ai.ipu.collect.server.message.deal;

import com.ai.ipu.basic.instance.InstanceManager;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.collect.server.message.transform.MessageTransformManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageDealManager {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(MessageDealManager.class);
    
    private static final String SPLIT_DASH = "-";

    /**
     * 按类名缓存的处理实例
     */
    private static final Map<String, MessageDeal> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Null until first needed, then a DefaultMessageDeal unless one was set.
     */
    private static MessageDeal defaultMessageDeal;

    private MessageDealManager() {
        // Throwing here blocks instantiation even through reflection.
        throw new RuntimeException("MessageDealManager无法被实例化");
    }

    /**
     * createMessageDeal </br>
     */
    private static MessageDeal createMessageDeal(String className) throws Exception {
        MessageDeal messageDeal = INSTANCES.get(className);
        if (messageDeal == null) {
            // The lock and second check stop two threads from both creating an instance; the final
            // get returns whichever one is stored.
            synchronized (INSTANCES) {
                if (INSTANCES.get(className) == null) {
                    Class<?> clazz = Class.forName(className);
                    // A missing class or one that is not a MessageDeal throws here; dealMessage
                    // then has no handler and only logs the error.
                    messageDeal = (MessageDeal) InstanceManager.createBean(clazz);
                    INSTANCES.put(className, messageDeal);
                }
            }
        }
        return INSTANCES.get(className);
    }

    /**
     * getDefaultMessageDeal </br>
     */
    private static MessageDeal getDefaultMessageDeal() {
        if (defaultMessageDeal == null) {
            defaultMessageDeal = new DefaultMessageDeal();
        }
        return defaultMessageDeal;
    }

    /**
     * set default message deal </br>
     */
    public static void setDefaultMessageDeal(MessageDeal defaultMessageDeal) {
        MessageDealManager.defaultMessageDeal = defaultMessageDeal;
    }

    public static void dealMessage(String message) {
        String[] transformResult = MessageTransformManager.transformMessage(message);
        // Index 0 holds the key and index 1 the content; a null key takes the failure path with
        // the original message.
        if(null != transformResult[0]){
            dealMessage(transformResult[0], transformResult[1]);
        }else{
            LOGGER.error("数据转换异常"+ message);
            try {                
                // Resolves the handler for a null key through the same configuration lookup and
                // reports the raw message to its failure callback.
                getMessageDeal(null).dealMessageFailed(null, message, new Exception(String.format("数据转换异常%s", message)));
           } catch (Exception e) {
               LOGGER.error(e.getMessage(), e);
           }
        }
    }
    
    public static void dealMessage(String key, String message) {
        MessageDeal messageDeal = null;
        try {
            if (key == null) {
                // Thrown before any lookup, so messageDeal stays null and only the log records the
                // failure.
                throw new Exception(String.format("关键字不能为空。message: %s", message));
            }
            messageDeal = getMessageDeal(key);
            if (messageDeal != null) {
                messageDeal.dealMessageStart(key, message);
                messageDeal.dealMessage(key, message);
                messageDeal.dealMessageEnd(key, message);
            }
        } catch (Exception e) {
            LOGGER.error("Message定制化异常", e);
            if (messageDeal != null) {
                try {
                    // Exceptions from the failure callback are logged, not rethrown.
                    messageDeal.dealMessageFailed(key, message, e);
               } catch (Exception ex) {
                   LOGGER.error(ex.getMessage(), ex);
               }
            }
        }
    }

    private static MessageDeal getMessageDeal(String key) throws Exception {
        // 通过消息中的关键字获取对应的类名。
        String className;
        // 关键字含“-”时只取其之前的部分
        if(null != key && key.contains(SPLIT_DASH)){
            className = MessageActionConfig.getClassName(key.substring(0, key.indexOf(SPLIT_DASH)));
        }else{
            className = MessageActionConfig.getClassName(key);
        }
        MessageDeal messageDeal;
        // A null or empty class name selects the default handler.
        if (!StringUtil.isEmpty(className)) {
            messageDeal = createMessageDeal(className);
        }
        // 如果最终都没有找到相应的类
        else {
            messageDeal = getDefaultMessageDeal();
        }
        return messageDeal;
    }

}

package com.solvovo.redisson.message;

import java.util.Map;

/**
 * 队列中保存的消息
 */
public interface RedissonMessage {

    /**
     * 消息载荷
     */
    Object getPayload();

    /**
     * 消息头
     */
    Map<String, Object> getHeaders();
}

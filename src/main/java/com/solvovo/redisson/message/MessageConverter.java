package com.solvovo.redisson.message;

import com.solvovo.redisson.exception.MessageConversionException;

import java.util.Map;

/**
 * 消息转换器接口
 */
public interface MessageConverter {

    /**
     * 将负载和消息头转换为队列消息
     *
     * @param payload 消息载荷
     * @param headers 消息头
     * @return 队列消息
     */
    QueueMessage<?> toMessage(Object payload, Map<String, Object> headers) throws MessageConversionException;

    /**
     * 将消息转换为对象
     *
     * @param message 消息
     * @return 消息载荷
     */
    Object fromMessage(RedissonMessage message) throws MessageConversionException;
}

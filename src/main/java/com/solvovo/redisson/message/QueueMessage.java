/*
 * Mutable payload-and-headers holder whose Lombok getters satisfy RedissonMessage; equality
 * compares both fields.
 */
package com.solvovo.redisson.message;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 队列消息，由{@link MessageConverter#toMessage(Object, Map)}构造
 */
@Data
@AllArgsConstructor
public class QueueMessage<T> implements RedissonMessage {

    private T payload;
    private Map<String, Object> headers;
}

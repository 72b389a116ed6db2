/*
 * Unchecked exception carrying only a message, with no cause.
 */
package com.solvovo.redisson.exception;

/**
 * 获取分布式锁失败时抛出，消息为注解上的提示文案
 */
public class QpsOverLimitException extends RuntimeException {

    public QpsOverLimitException(String message) {
        super(message);
    }
}

/*
 * Unchecked exception carrying a message and the cause of a failed message conversion.
 */
package com.solvovo.redisson.exception;

/**
 * 消息转换失败时抛出
 */
public class MessageConversionException extends RuntimeException {

    public MessageConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}

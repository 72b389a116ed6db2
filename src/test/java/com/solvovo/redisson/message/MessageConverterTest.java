/*
 * Checks a converter built on the message contract. toMessage wraps a payload and its headers in
 * QueueMessage, and fromMessage reads the payload back unchanged. A message with a null payload is
 * refused with an unchecked MessageConversionException.
 */
package com.solvovo.redisson.message;

import com.solvovo.redisson.exception.MessageConversionException;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A caller's converter built on the contract's types: it reads back what it built, and refuses what it cannot convert.
 */
class MessageConverterTest {

    private final MessageConverter converter = new MessageConverter() {

        @Override
        public QueueMessage<?> toMessage(Object payload, Map<String, Object> headers) {
            return new QueueMessage<>(payload, headers);
        }

        @Override
        public Object fromMessage(RedissonMessage message) {
            // A null payload is reported as a conversion failure rather than returned.
            if (message.getPayload() == null) {
                throw new MessageConversionException("no payload", new NullPointerException());
            }
            return message.getPayload();
        }
    };

    @Test
    void convertsBackAndRefusesWithUncheckedException() {
        assertEquals("order-42", converter.fromMessage(converter.toMessage("order-42", Map.of("type", "order"))));
        // Map.of() gives empty headers, so only the null payload causes the refusal.
        assertThrows(MessageConversionException.class, () -> converter.fromMessage(converter.toMessage(null, Map.of())));
    }
}

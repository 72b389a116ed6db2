/*
 * Backs LockProvider with a Redisson lock named by the subject's toString; a null subject throws
 * NullPointerException before Redis is reached.
 */
package com.solvovo.redisson.concurrent;

import java.util.Objects;
import java.util.concurrent.locks.Lock;

import org.redisson.api.RedissonClient;

public class RedissonLockProvider implements LockProvider {

    private final RedissonClient redissonClient;

    public RedissonLockProvider(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    @Override
    public Lock getLock(Object subject) {
        return this.redissonClient.getLock(Objects.requireNonNull(subject).toString());
    }
}

/*
 * Hands out non-blocking distributed locks, one Redis string key per subject, named by the
 * subject's toString. Each lock from getLock carries its own random token and an expiry taken from
 * maxLockMillis at that moment. tryLock writes the token only if the key is absent, setting that
 * expiry in the same call. unlock removes the key only while it still holds the same token, so a
 * holder whose key already expired cannot delete the key of whoever took it next. The other Lock
 * methods throw UnsupportedOperationException.
 */
package com.solvovo.redisson.concurrent;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import lombok.Setter;

import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;

/**
 * 默认的锁提供者：以Redis的SET NX加锁，锁最多持有maxLockMillis毫秒，获取锁不等待
 */
public class SetNxRedissonLockProvider implements LockProvider {

    private final RedissonClient redissonClient;

    /**
     * 获取锁成功后，锁的最大持有时间，单位为ms
     */
    @Setter
    private long maxLockMillis;

    public SetNxRedissonLockProvider(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    @Override
    public Lock getLock(Object subject) {
        // A null subject throws NullPointerException, and subjects with equal toString values
        // share one key.
        String key = Objects.requireNonNull(subject).toString();
        return new SetNxLock(this.redissonClient.getBucket(key, StringCodec.INSTANCE), Duration.ofMillis(this.maxLockMillis));
    }

    /**
     * Only tryLock and unlock are supported; the token tells this lock's key apart from a later holder's.
     */
    private static class SetNxLock implements Lock {

        private final RBucket<String> bucket;
        private final Duration expiry;
        /**
         * Fresh for each lock object, so a second tryLock returns false while the key is held,
         * whether it is made on the same lock or on another lock for the same subject.
         */
        private final String token = UUID.randomUUID().toString();

        SetNxLock(RBucket<String> bucket, Duration expiry) {
            this.bucket = bucket;
            this.expiry = expiry;
        }

        @Override
        public boolean tryLock() {
            return this.bucket.setIfAbsent(this.token, this.expiry);
        }

        @Override
        public void unlock() {
            // Deletes the key only while it still holds this lock's token.
            this.bucket.compareAndSet(this.token, null);
        }

        @Override
        public void lock() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void lockInterruptibly() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException();
        }
    }
}

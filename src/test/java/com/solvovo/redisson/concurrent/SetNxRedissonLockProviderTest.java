/*
 * Checks the default provider directly against Redis, with a 300 ms hold limit and fixed keys. Two
 * locks on one key exclude each other until the holder unlocks, and a holder whose key expired
 * cannot delete the next holder's key.
 */
package com.solvovo.redisson.concurrent;

import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The default provider against the Redis at REDIS_ADDRESS.
 */
class SetNxRedissonLockProviderTest {

    private static final RedissonClient REDISSON = redisson();
    private static final SetNxRedissonLockProvider PROVIDER = new SetNxRedissonLockProvider(REDISSON);

    static {
        // Set before any getLock, since each lock reads the limit when it is created.
        PROVIDER.setMaxLockMillis(300);
    }

    private static RedissonClient redisson() {
        Config config = new Config();
        config.useSingleServer().setAddress(System.getenv().getOrDefault("REDIS_ADDRESS", "redis://127.0.0.1:6379"));
        return Redisson.create(config);
    }

    @AfterAll
    static void close() {
        REDISSON.shutdown();
    }

    @Test
    void secondTryLockFailsUntilUnlock() {
        Lock first = PROVIDER.getLock("setnx-test-held");
        Lock second = PROVIDER.getLock("setnx-test-held");
        assertTrue(first.tryLock());
        assertFalse(second.tryLock());
        first.unlock();
        assertTrue(second.tryLock());
        second.unlock();
        // The last unlock leaves no key behind.
        assertFalse(REDISSON.getBucket("setnx-test-held").isExists());
    }

    @Test
    void expiredHolderDoesNotFreeTheNextHolder() throws InterruptedException {
        Lock expired = PROVIDER.getLock("setnx-test-expired");
        assertTrue(expired.tryLock());
        long ttl = REDISSON.getBucket("setnx-test-expired").remainTimeToLive();
        assertTrue(ttl > 0 && ttl <= 300, "ttl " + ttl);
        // 400 ms outlasts the 300 ms expiry, so Redis has removed the key by the next check.
        Thread.sleep(400);
        assertFalse(REDISSON.getBucket("setnx-test-expired").isExists());

        Lock next = PROVIDER.getLock("setnx-test-expired");
        assertTrue(next.tryLock());
        // expired's token no longer matches the stored value, so this unlock leaves next's key in
        // place.
        expired.unlock();
        assertTrue(REDISSON.getBucket("setnx-test-expired").isExists());
        next.unlock();
    }
}

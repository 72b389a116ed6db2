/*
 * Maps a lock subject, here the key string built by the interceptor, to a Lock.
 */
package com.solvovo.redisson.concurrent;

import java.util.concurrent.locks.Lock;

public interface LockProvider {

    /**
     * 获取一个基于主体的锁
     */
    Lock getLock(Object subject);
}

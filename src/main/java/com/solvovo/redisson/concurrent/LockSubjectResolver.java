/*
 * Contract for turning a join point into a lock subject.
 */
package com.solvovo.redisson.concurrent;

import org.aspectj.lang.ProceedingJoinPoint;

public interface LockSubjectResolver {

    /**
     * A sentinel compared by identity, so only this exact instance means skip locking.
     */
    Object DO_NOT_LOCK = new Object();

    /**
     * @return null表示无法解析、不予处理，交给下一个Resolver处理；如果返回非null值，且等于{@link #DO_NOT_LOCK}，则表示无需对该方法加锁。
     */
    Object resolve(ProceedingJoinPoint joinPoint);
}

/*
 * Adapts the resolver contract to method join points: only a MethodSignature is unpacked and
 * passed with the call's arguments to doResolve, while any other signature yields null, which the
 * composite treats as unresolved.
 */
package com.solvovo.redisson.concurrent;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * 仅处理签名为MethodSignature的连接点，交给{@link #doResolve(MethodSignature, Object[])}处理
 */
public abstract class BaseLockSubjectResolver implements LockSubjectResolver {

    @Override
    public Object resolve(ProceedingJoinPoint joinPoint) {

        Signature signature = joinPoint.getSignature();

        if (signature instanceof MethodSignature methodSignature) {
            return doResolve(methodSignature, joinPoint.getArgs());
        }

        return null;
    }

    /**
     * 继承自{@link BaseLockSubjectResolver}的类处理逻辑，返回锁的主体
     *
     * @return null表示无法解析、不予处理，交给下一个Resolver处理；如果返回非null值，且等于{@link LockSubjectResolver#DO_NOT_LOCK}，则表示无需对该方法加锁。
     */
    public abstract Object doResolve(MethodSignature methodSignature, Object[] args);
}

/*
 * Resolves the subject from the provider class named in the method's DistributedLock annotation.
 * The provider is created once per method through its no-argument constructor and cached by
 * signature; a creation failure or the default NoOpLockSubjectProvider falls back to the shared
 * NO_OP instance.
 */
package com.solvovo.redisson.concurrent;

import com.solvovo.redisson.annotation.DistributedLock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.reflect.MethodSignature;

/**
 * 若所需要锁的方法无法从参数构造锁，则可以通过该类手动构造
 */
@Slf4j
public class CustomizedProviderLockSubjectResolver extends BaseLockSubjectResolver {

    /**
     * Shared fallback; the identity check against it below tells "no custom provider" apart from
     * "custom provider returned null".
     */
    private static final NoOpLockSubjectProvider NO_OP = new NoOpLockSubjectProvider();

    private final Map<String, LockSubjectProvider> cachedProviders = new ConcurrentHashMap<>(32);

    @Override
    public Object doResolve(MethodSignature methodSignature, Object[] args) {

        String methodUniqueId = methodSignature.toLongString();
        LockSubjectProvider lockSubjectProvider = cachedProviders.get(methodUniqueId);

        if (lockSubjectProvider == null) {
            Method method = methodSignature.getMethod();

            DistributedLock distributedLock = method.getDeclaredAnnotation(DistributedLock.class);
            Class<? extends LockSubjectProvider> providerClass = distributedLock.subjectProvider();
            LockSubjectProvider providerInstance = null;

            if (providerClass != NoOpLockSubjectProvider.class) {
                try {
                    providerInstance = providerClass.getDeclaredConstructor().newInstance();
                } catch (InstantiationException | IllegalAccessException | NoSuchMethodException |
                         InvocationTargetException e) {
                    // The failure is logged and NO_OP is cached for the method, so creation is not
                    // retried on later calls.
                    log.warn("create new instance error for class " + providerClass.getSimpleName(), e);
                }
            }

            providerInstance = providerInstance == null ? NO_OP : providerInstance;
            cachedProviders.put(methodUniqueId, providerInstance);

            lockSubjectProvider = providerInstance;
        }

        Object resolvedSubject = lockSubjectProvider.getSubject();

        // NO_OP yields null, passing control to the global resolver; a real provider returning
        // null yields DO_NOT_LOCK, so the method runs unlocked and the global provider is not
        // asked.
        return lockSubjectProvider != NO_OP && resolvedSubject == null ? DO_NOT_LOCK : resolvedSubject;
    }
}

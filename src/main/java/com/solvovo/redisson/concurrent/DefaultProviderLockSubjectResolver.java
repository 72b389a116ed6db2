/*
 * Last resolver in the chain; it asks the global LockSubjectProvider for the subject, ignoring the
 * method and its arguments, and without a provider returns null.
 */
package com.solvovo.redisson.concurrent;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.reflect.MethodSignature;

/**
 * 解析器Composite的默认Resolver，一般放在最后
 */
@Slf4j
public class DefaultProviderLockSubjectResolver extends BaseLockSubjectResolver {

    private final LockSubjectProvider defaultProvider;

    public DefaultProviderLockSubjectResolver() {
        this.defaultProvider = null;
    }

    public DefaultProviderLockSubjectResolver(LockSubjectProvider defaultProvider) {
        this.defaultProvider = defaultProvider;
    }

    @Override
    public Object doResolve(MethodSignature methodSignature, Object[] args) {

        if (defaultProvider == null) {
            return null;
        }

        // A null from the provider also reads as unresolved, so the composite returns null and no
        // lock is taken.
        return defaultProvider.getSubject();
    }
}

/*
 * Tries its resolvers in insertion order and returns the first non-null answer, turning
 * DO_NOT_LOCK into null so callers see only a subject or null.
 */
package com.solvovo.redisson.concurrent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * {@link LockSubjectResolver}解析顺序按照加入时的顺序排列
 */
@Slf4j
public class LockSubjectResolverComposite implements LockSubjectResolver {

    private final List<LockSubjectResolver> resolvers = new ArrayList<>();

    @Override
    public Object resolve(ProceedingJoinPoint joinPoint) {

        for (LockSubjectResolver resolver : resolvers) {
            Object resolved = resolver.resolve(joinPoint);

            if (resolved == null) {
                continue;
            }

            // Ends the chain: later resolvers are not asked and the caller runs the method
            // unlocked.
            if (resolved == DO_NOT_LOCK) {
                return null;
            }

            return resolved;
        }

        return null;
    }

    public void addResolvers(LockSubjectResolver... resolvers) {
        this.resolvers.addAll(Arrays.asList(resolvers));
    }
}

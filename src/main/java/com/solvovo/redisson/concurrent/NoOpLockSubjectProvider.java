/*
 * Always returns null; as the annotation default it means no custom provider.
 */
package com.solvovo.redisson.concurrent;

public class NoOpLockSubjectProvider implements LockSubjectProvider {
    @Override
    public Object getSubject() {
        return null;
    }
}

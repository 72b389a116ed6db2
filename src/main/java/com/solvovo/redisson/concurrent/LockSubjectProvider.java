package com.solvovo.redisson.concurrent;

/**
 * 锁作用域全局提供者
 */
public interface LockSubjectProvider {

    /**
     * 本方法体要尽可能的简单，它会被频繁多次调用，而且会影响到锁的效果。
     */
    Object getSubject();
}

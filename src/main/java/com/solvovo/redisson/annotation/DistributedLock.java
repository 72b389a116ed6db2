/*
 * Marks a method for the around advice in DistributedLockInterceptor; subjectProvider names a
 * class that CustomizedProviderLockSubjectResolver builds through its no-argument constructor, and
 * errorMsg becomes the QpsOverLimitException message when the lock is already held.
 */
package com.solvovo.redisson.annotation;

import com.solvovo.redisson.concurrent.LockSubjectProvider;
import com.solvovo.redisson.concurrent.NoOpLockSubjectProvider;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DistributedLock {

    /**
     * 分布式锁作用域提供者
     */
    Class<? extends LockSubjectProvider> subjectProvider() default NoOpLockSubjectProvider.class;

    /**
     * 获取锁失败时的提示文案
     */
    String errorMsg() default "操作过于频繁，请稍后再试";
}

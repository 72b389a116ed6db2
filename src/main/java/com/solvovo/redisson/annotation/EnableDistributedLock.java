/*
 * Placed on a configuration class, it imports DistributedLockBeanDefinitionRegistrar, which copies
 * order and application onto the interceptor bean and maxLockMillis onto the default lock provider
 * bean.
 */
package com.solvovo.redisson.annotation;

import com.solvovo.redisson.concurrent.DistributedLockBeanDefinitionRegistrar;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(DistributedLockBeanDefinitionRegistrar.class)
public @interface EnableDistributedLock {

    /**
     * Integer.MIN_VALUE + 1000: under Spring's Ordered lower values take precedence, so the lock
     * advice ranks near the front while leaving room for advisors ordered ahead of it.
     */
    int INTERCEPTOR_PRECEDENCE = Ordered.HIGHEST_PRECEDENCE + 1000;

    /**
     * 分布式锁拦截器顺序
     */
    int order() default INTERCEPTOR_PRECEDENCE ;

    /**
     * 应用名称，作为分布式锁的前缀
     */
    String application() default "application";

    /**
     * 获取锁成功后，锁的最大持有时间，单位为ms。
     */
    long maxLockMillis() default 10 * 1000;
}

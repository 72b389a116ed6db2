/*
 * Marks a method parameter whose value, or the result of a SpEL expression evaluated against it,
 * becomes part of the lock subject; order sets its position among other marked parameters.
 */
package com.solvovo.redisson.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface LockSubject {

    /**
     * SpEl表达式，以参数值作为根对象求值，结果作为锁的主体；为空时直接使用参数值
     */
    String value() default "";

    /**
     * 在有多个参数拼接锁时，可以调整各个参数之间的顺序
     */
    int order() default 0;
}

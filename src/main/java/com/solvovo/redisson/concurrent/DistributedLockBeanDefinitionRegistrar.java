/*
 * Runs when EnableDistributedLock is imported, reading its attributes from the importing class and
 * registering two beans: the interceptor, with order and application copied in, and
 * SetNxRedissonLockProvider under DEFAULT_LOCK_PROVIDER_BEAN_NAME, with maxLockMillis copied in.
 */
package com.solvovo.redisson.concurrent;

import com.solvovo.redisson.annotation.EnableDistributedLock;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;

public class DistributedLockBeanDefinitionRegistrar implements ImportBeanDefinitionRegistrar {

    /**
     * DistributedLockInterceptor looks beans up by this name to tell this default provider apart
     * from a user-supplied LockProvider.
     */
    public static final String DEFAULT_LOCK_PROVIDER_BEAN_NAME = "defaultRedissonLockProvider";

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        // Attributes not set on the annotation come back with their declared defaults, such as
        // INTERCEPTOR_PRECEDENCE for order.
        AnnotationAttributes attributes = AnnotationAttributes.fromMap(importingClassMetadata.getAnnotationAttributes(EnableDistributedLock.class.getName()));

        BeanDefinitionBuilder interceptorBuilder = BeanDefinitionBuilder.genericBeanDefinition(DistributedLockInterceptor.class);
        interceptorBuilder.addPropertyValue("order", attributes.getNumber("order"));
        interceptorBuilder.addPropertyValue("application", attributes.getString("application"));
        // The bean name is the simple class name, DistributedLockInterceptor.
        registry.registerBeanDefinition(DistributedLockInterceptor.class.getSimpleName(), interceptorBuilder.getBeanDefinition());

        BeanDefinitionBuilder defaultProviderBuilder = BeanDefinitionBuilder.genericBeanDefinition(SetNxRedissonLockProvider.class);
        defaultProviderBuilder.addPropertyValue("maxLockMillis", attributes.getNumber("maxLockMillis"));
        registry.registerBeanDefinition(DEFAULT_LOCK_PROVIDER_BEAN_NAME, defaultProviderBuilder.getBeanDefinition());
    }
}

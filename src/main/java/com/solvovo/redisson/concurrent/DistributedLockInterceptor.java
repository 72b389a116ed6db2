/*
 * Around advice for methods carrying DistributedLock. Each call asks the resolver chain for a
 * subject; with none, the method simply runs. Otherwise a key built from the application name, a
 * hash of the method signature and the subject goes to the LockProvider, the lock is tried without
 * waiting, and the method runs only while holding it. setApplicationContext must have chosen the
 * provider before the first advised call.
 */
package com.solvovo.redisson.concurrent;

import com.solvovo.redisson.annotation.DistributedLock;
import com.solvovo.redisson.exception.QpsOverLimitException;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;

@Slf4j
@Aspect
public class DistributedLockInterceptor implements Ordered, ApplicationContextAware {

    /**
     * 应用名称，锁key前缀
     */
    @Setter
    private String application = "application";

    @Setter
    private int order;
    private LockProvider lockProvider;
    private final LockSubjectResolver lockSubjectResolver;

    private final Map<Method, DistributedLock> annotationCache = new ConcurrentHashMap<>();


    /**
     * The global provider is optional and may be null, in which case the last resolver always
     * returns null.
     */
    public DistributedLockInterceptor(@Autowired(required = false) LockSubjectProvider globalLockSubjectProvider) {

        LockSubjectResolverComposite resolverComposite = new LockSubjectResolverComposite();
        /*
          指定锁作用域参数的，优先
         */
        resolverComposite.addResolvers(new AnnotatedParameterLockSubjectResolver());
        /*
          手动构造的，次之
         */
        resolverComposite.addResolvers(new CustomizedProviderLockSubjectResolver());
        /*
          全局的，最后
         */
        resolverComposite.addResolvers(new DefaultProviderLockSubjectResolver(globalLockSubjectProvider));

        this.lockSubjectResolver = resolverComposite;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        String[] beanNamesForType = applicationContext.getBeanNamesForType(LockProvider.class);
        if (beanNamesForType.length == 0) {
            throw new BeanInitializationException("no LockProvider found");
        }

        List<String> customizedList = Arrays
                .stream(beanNamesForType)
                .filter(item -> !item.equals(DistributedLockBeanDefinitionRegistrar.DEFAULT_LOCK_PROVIDER_BEAN_NAME))
                .toList();

        int customizedCount = customizedList.size();

        // More than one user-supplied LockProvider is ambiguous and stops startup; exactly one
        // replaces the registered default.
        if (customizedCount > 1) {
            throw new BeanInitializationException("customized LockProvider expected one but found " + customizedCount);
        }

        if (customizedCount == 1) {
            this.lockProvider = applicationContext.getBean(customizedList.get(0), LockProvider.class);
            return;
        }

        this.lockProvider = applicationContext.getBean(DistributedLockBeanDefinitionRegistrar.DEFAULT_LOCK_PROVIDER_BEAN_NAME, LockProvider.class);
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Pointcut("@annotation(com.solvovo.redisson.annotation.DistributedLock)")
    public void lockPointCut() {
    }

    @Around("lockPointCut()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        Object resolved = this.lockSubjectResolver.resolve(joinPoint);
        // DO_NOT_LOCK arrives here as null from the composite, so null, empty or blank subjects
        // all run the method unlocked.
        String subject = resolved == null ? null : resolved.toString();

        if (!StringUtils.hasText(subject)) {
            return joinPoint.proceed();
        }

        Signature signature = joinPoint.getSignature();
        // Hashing keeps the key length fixed: any signature becomes 32 hex characters.
        String signatureMd5 = DigestUtils.md5DigestAsHex(signature.toLongString().getBytes(StandardCharsets.UTF_8));

        // Example: application "shop" and subject "7-bob" give "shop#<32 hex>@7-bob", so the same
        // subject on different methods gets different locks.
        Lock lock = this.lockProvider.getLock(String.format("%s#%s@%s", this.application, signatureMd5, subject));
        // tryLock does not wait; if a concurrent call holds the same key, this one fails at once.
        boolean acquired = lock.tryLock();

        if (!acquired) {
            // The cast holds because a join point without a MethodSignature resolves to null and
            // never reaches this point.
            DistributedLock annotation = getAnnotation(((MethodSignature) signature).getMethod());
            throw new QpsOverLimitException(annotation.errorMsg());
        }

        try {
            return joinPoint.proceed();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Caches the annotation per Method; it is read only on the failure path, to fetch errorMsg.
     */
    private DistributedLock getAnnotation(Method method) {
        return this.annotationCache.computeIfAbsent(method, m -> m.getDeclaredAnnotation(DistributedLock.class));
    }
}

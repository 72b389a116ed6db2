/*
 * Integration tests of annotation-driven locking against Redis, at REDIS_ADDRESS or the local
 * default. One shared context enables locking with application test, order 7 and a 5000 ms hold
 * limit. Each locked method of its Service bean returns the Redis keys matching test#* that exist
 * while the method runs, so a test reads from the result which lock key, if any, guarded the call.
 * whileHeld parks one hold call in another thread between two latches, so checks can run while its
 * key is held. Extra contexts add a global subject provider, or one or two LockProvider beans of
 * the caller's own.
 */
package com.solvovo.redisson.concurrent;

import com.solvovo.redisson.annotation.DistributedLock;
import com.solvovo.redisson.annotation.EnableDistributedLock;
import com.solvovo.redisson.annotation.LockSubject;
import com.solvovo.redisson.exception.QpsOverLimitException;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RType;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.BeansException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the locked methods through a Spring context built as a caller builds it, against the Redis at REDIS_ADDRESS.
 */
class DistributedLockTest {

    /**
     * Built once when the class loads and shared by every test, then closed after all of them;
     * tests that need other beans build and close their own context.
     */
    private static final AnnotationConfigApplicationContext CONTEXT = new AnnotationConfigApplicationContext(Caller.class);
    private static final Service SERVICE = CONTEXT.getBean(Service.class);

    @AfterAll
    static void close() {
        CONTEXT.close();
    }

    @Test
    void enableRegistersInterceptorAndDefaultProvider() {
        // The order attribute must reach the interceptor bean, and with no LockProvider bean of
        // the caller's own the default provider is registered under the registrar's name.
        assertEquals(7, CONTEXT.getBean(DistributedLockInterceptor.class).getOrder());
        assertInstanceOf(SetNxRedissonLockProvider.class, CONTEXT.getBean(DistributedLockBeanDefinitionRegistrar.DEFAULT_LOCK_PROVIDER_BEAN_NAME));
    }

    @Test
    void overlappingCallWithSameSubjectIsRefusedWhileOthersRun() throws Exception {
        RedissonClient redisson = CONTEXT.getBean(RedissonClient.class);
        whileHeld(SERVICE, "42", () -> {
            // heldKeys is sorted, and its first key is expected to be the holder's: test#, then 32
            // lowercase hex characters, then @ and the subject.
            String key = SERVICE.heldKeys().iterator().next();
            assertTrue(key.matches("test#[0-9a-f]{32}@42"), key);
            long ttl = redisson.getBucket(key).remainTimeToLive();
            // A positive TTL no larger than the 5000 ms maxLockMillis shows that the key expires
            // by itself.
            assertTrue(ttl > 0 && ttl <= 5000, "ttl " + ttl);
            // Zero-count latches would let this call return at once if it were admitted; instead
            // it is refused, with the method's errorMsg as its message.
            QpsOverLimitException refused = assertThrows(QpsOverLimitException.class, () -> SERVICE.hold("42", new CountDownLatch(0), new CountDownLatch(0)));
            assertEquals("busy", refused.getMessage());
            // Subject 7 runs under its own lock beside the held one.
            assertEquals(2, SERVICE.hold("7", new CountDownLatch(0), new CountDownLatch(0)).size());
        });
        // Once whileHeld returns, the holder's call has finished and no test# key remains.
        assertTrue(SERVICE.heldKeys().isEmpty());
    }

    @Test
    void subjectJoinsParametersByOrderWithSpelAndNulls() {
        // Arguments (3, null, "x") are expected to give X-3-null. zeroth, which has no order,
        // comes first with its SpEL toUpperCase() applied. first and second follow by orders 1 and
        // 2, a null is written as null, and the parts are joined by hyphens.
        assertTrue(SERVICE.joined(3, null, "x").iterator().next().endsWith("@X-3-null"));
    }

    @Test
    void subjectComesFromPerMethodProvider() {
        // The subject comes from the FixedSubject class named on the annotation.
        assertTrue(SERVICE.perMethod().iterator().next().endsWith("@fixed"));
    }

    @Test
    void callsWithoutSubjectRunUnlocked() {
        // With all three subject parameters null, the call runs without any lock key.
        assertTrue(SERVICE.joined(null, null, null).isEmpty());
        // A SpEL expression naming a missing property neither throws nor locks; the next two calls
        // cover a blank subject and a method with no subject source at all.
        assertTrue(SERVICE.spel("a").isEmpty());
        assertTrue(SERVICE.hold(" ", new CountDownLatch(0), new CountDownLatch(0)).isEmpty());
        assertTrue(SERVICE.plain().isEmpty());
    }

    @Test
    void globalProviderServesUnresolvedMethodsOnly() {
        // With a global LockSubjectProvider bean added, plain takes the global subject.
        // perMethodNull, whose own provider answers null, still runs unlocked. joined keeps the
        // subject built from its parameters, here null-1-null.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Caller.class, GlobalSubject.class)) {
            Service service = context.getBean(Service.class);
            assertTrue(service.plain().iterator().next().endsWith("@global"));
            assertTrue(service.perMethodNull().isEmpty());
            assertTrue(service.joined(1, null, null).iterator().next().endsWith("@null-1-null"));
        }
    }

    @Test
    void oneCustomLockProviderReplacesTheDefault() throws Exception {
        // A single LockProvider bean of the caller's own replaces the default: the held key is a
        // Redis hash rather than the string the SET NX provider writes, and an overlapping call is
        // still refused.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Caller.class, CustomProvider.class)) {
            Service service = context.getBean(Service.class);
            RedissonClient redisson = context.getBean(RedissonClient.class);
            whileHeld(service, "42", () -> {
                assertEquals(RType.MAP, redisson.getKeys().getType(service.heldKeys().iterator().next()));
                assertThrows(QpsOverLimitException.class, () -> service.hold("42", new CountDownLatch(0), new CountDownLatch(0)));
            });
        }
    }

    @Test
    void twoCustomLockProvidersFailTheStart() {
        // Two such beans stop the context from starting, and the innermost cause reports the
        // count.
        BeansException failure = assertThrows(BeansException.class, () -> new AnnotationConfigApplicationContext(Caller.class, CustomProvider.class, SecondCustomProvider.class));
        assertEquals("customized LockProvider expected one but found 2", failure.getMostSpecificCause().getMessage());
    }

    /**
     * Runs hold(subject) in another thread and checks while it holds the lock.
     */
    private static void whileHeld(Service service, String subject, Runnable check) throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // hold counts down entered once its body starts, then blocks on release, keeping its lock
        // held meanwhile; supplyAsync runs it on the common pool.
        CompletableFuture<Set<String>> holder = CompletableFuture.supplyAsync(() -> service.hold(subject, entered, release));
        // If the body does not start within 10 s, for example because the call was refused, the
        // test fails here.
        assertTrue(entered.await(10, TimeUnit.SECONDS), "the holder did not take its lock");
        try {
            check.run();
        } finally {
            // Released in finally, so a failing check does not leave the holder parked for good.
            release.countDown();
        }
        // Waits for hold to return, so later checks run after the call has finished; a failure in
        // the holder is rethrown here, wrapped in ExecutionException.
        holder.get();
    }

    @Configuration
    @EnableAspectJAutoProxy
    @EnableDistributedLock(application = "test", order = 7, maxLockMillis = 5000)
    static class Caller {

        @Bean(destroyMethod = "shutdown")
        RedissonClient redissonClient() {
            Config config = new Config();
            config.useSingleServer().setAddress(System.getenv().getOrDefault("REDIS_ADDRESS", "redis://127.0.0.1:6379"));
            return Redisson.create(config);
        }

        @Bean
        Service service(RedissonClient redissonClient) {
            return new Service(redissonClient);
        }
    }

    @Configuration
    static class GlobalSubject {

        @Bean
        LockSubjectProvider globalLockSubjectProvider() {
            return () -> "global";
        }
    }

    @Configuration
    static class CustomProvider {

        @Bean
        LockProvider redissonLockProvider(RedissonClient redissonClient) {
            return new RedissonLockProvider(redissonClient);
        }
    }

    @Configuration
    static class SecondCustomProvider {

        @Bean
        LockProvider secondLockProvider(RedissonClient redissonClient) {
            return new RedissonLockProvider(redissonClient);
        }
    }

    public static class FixedSubject implements LockSubjectProvider {

        @Override
        public Object getSubject() {
            return "fixed";
        }
    }

    public static class NullSubject implements LockSubjectProvider {

        @Override
        public Object getSubject() {
            // A null answer here is expected to leave perMethodNull unlocked, even when a global
            // provider is present.
            return null;
        }
    }

    /**
     * Each locked method answers the lock keys that are held while it runs.
     */
    public static class Service {

        private final RedissonClient redissonClient;

        public Service(RedissonClient redissonClient) {
            this.redissonClient = redissonClient;
        }

        public Set<String> heldKeys() {
            Set<String> keys = new TreeSet<>();
            // Scans Redis for keys starting with test#, the prefix these tests expect lock keys to
            // carry; the TreeSet keeps their order stable.
            this.redissonClient.getKeys().getKeysByPattern("test#*").forEach(keys::add);
            return keys;
        }

        @DistributedLock(errorMsg = "busy")
        public Set<String> hold(@LockSubject String id, CountDownLatch entered, CountDownLatch release) {
            // Tells whileHeld that the body has started, then blocks until released; with
            // zero-count latches both steps pass at once.
            entered.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still returns the keys seen.
                Thread.currentThread().interrupt();
            }
            return heldKeys();
        }

        @DistributedLock
        public Set<String> joined(@LockSubject(order = 1) Integer first, @LockSubject(order = 2) String second, @LockSubject(value = "toUpperCase()") String zeroth) {
            return heldKeys();
        }

        @DistributedLock
        public Set<String> spel(@LockSubject("noSuchProperty") String value) {
            return heldKeys();
        }

        @DistributedLock(subjectProvider = FixedSubject.class)
        public Set<String> perMethod() {
            return heldKeys();
        }

        @DistributedLock(subjectProvider = NullSubject.class)
        public Set<String> perMethodNull() {
            return heldKeys();
        }

        @DistributedLock
        public Set<String> plain() {
            return heldKeys();
        }
    }
}

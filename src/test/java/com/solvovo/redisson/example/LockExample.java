/*
 * Demo run from main: one withdraw call per command-line argument, each in its own thread, each
 * printing whether it ran or was refused. withdraw sleeps about 500 ms inside its lock. With
 * arguments 42 42 7 the two calls for 42 overlap, so one of them is expected to print refused with
 * the errorMsg text, while 7 runs under its own key. Locking is enabled with application example,
 * and the RedissonClient connects to REDIS_ADDRESS or the local default.
 */
package com.solvovo.redisson.example;

import com.solvovo.redisson.annotation.DistributedLock;
import com.solvovo.redisson.annotation.EnableDistributedLock;
import com.solvovo.redisson.annotation.LockSubject;
import com.solvovo.redisson.exception.QpsOverLimitException;

import java.util.ArrayList;
import java.util.List;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * Example, not a test: calls one locked method for every argument at once, one thread each, and prints what
 * each call got. Run with: mvn -q test-compile exec:java -Dexec.args="42 42 7"
 */
@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
@EnableDistributedLock(application = "example")
public class LockExample {

    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient() {
        Config config = new Config();
        config.useSingleServer().setAddress(System.getenv().getOrDefault("REDIS_ADDRESS", "redis://127.0.0.1:6379"));
        return Redisson.create(config);
    }

    @Bean
    public Account account() {
        return new Account();
    }

    public static class Account {

        @DistributedLock(errorMsg = "too many requests, try again later")
        public void withdraw(@LockSubject String accountId) throws InterruptedException {
            // The sleep keeps the lock held long enough for a concurrent call with the same id to
            // find it taken.
            Thread.sleep(500);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        // Closing the context after all threads join also shuts the RedissonClient down through
        // its destroyMethod.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(LockExample.class)) {
            Account account = context.getBean(Account.class);
            List<Thread> threads = new ArrayList<>();

            // With no arguments no thread starts, and the context just opens and closes.
            for (String subject : args) {
                Thread thread = new Thread(() -> {
                    try {
                        account.withdraw(subject);
                        System.out.println(subject + ": ran");
                    } catch (QpsOverLimitException e) {
                        System.out.println(subject + ": refused, " + e.getMessage());
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the thread ends quietly.
                        Thread.currentThread().interrupt();
                    }
                });
                thread.start();
                threads.add(thread);
            }

            // Joining keeps the context open until every call has finished.
            for (Thread thread : threads) {
                thread.join();
            }
        }
    }
}

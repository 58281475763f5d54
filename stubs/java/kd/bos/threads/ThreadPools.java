/*
 * Stand-in for the host platform's thread pools: a fixed pool whose threads bear its name.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    public static ExecutorService newExecutorService(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(threads, runnable -> new Thread(runnable, name + "-" + count.incrementAndGet()));
    }
}

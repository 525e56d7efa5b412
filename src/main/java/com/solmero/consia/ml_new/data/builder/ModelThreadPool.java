package com.solmero.consia.ml_new.data.builder;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.concurrent.Executors;

/**
 * Helps to obtain a thread pool for building the model on.
 */
public class ModelThreadPool {
    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * Number of threads as specified by the given property, chosen by the
     * number of available processors.
     */
    public static int getThreadsByCoreProperty(String threadProp, PropertyManager propertyManager) {
        final int availableProcessors = Runtime.getRuntime().availableProcessors();
        //configured as <up to 2 cpus>:<up to 4 cpus>:<more cpus>
        final String threads = propertyManager.getStringProperty(threadProp);
        final String[] split = threads.split(":");
        Integer noOfThreads;
        // For example, "1:2:4" gives 1 thread on 2 cores, 2 on 4 cores and 4 on 8 cores.
        if (availableProcessors <= 2) {
            noOfThreads = Integer.valueOf(split[0]);
        } else if (availableProcessors <= 4) {
            noOfThreads = Integer.valueOf(split[1]);
        } else {
            noOfThreads = Integer.valueOf(split[2]);
        }
        logger.d("Using %d thread(s) (%s) as there are %d available processors.", noOfThreads, threadProp,
                availableProcessors);
        return noOfThreads;
    }

    /**
     * <code>numThreads == 1</code> returns an execute-on-call if it is 1.
     *
     * @param numThreads in the pool.
     * @return ExecutorService.
     */
    public static ListeningExecutorService createThreadPool(int numThreads) {
        final ListeningExecutorService threadPool;
        // With one thread, tasks run on the calling thread and there is no pool to shut down. A
        // count below 1 makes newFixedThreadPool throw IllegalArgumentException.
        if (numThreads == 1) {
            threadPool = MoreExecutors.sameThreadExecutor();
        } else {
            threadPool = MoreExecutors.listeningDecorator(
                    Executors.newFixedThreadPool(numThreads));
        }
        return threadPool;
    }
}

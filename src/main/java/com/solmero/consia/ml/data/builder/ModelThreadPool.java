/*
 * Picks a worker-thread count from a property, according to how many processors the device has,
 * and builds a listening executor for a given count. The count from getThreadsByCoreProperty can
 * be passed straight to createThreadPool.
 */
package com.solmero.consia.ml.data.builder;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.concurrent.Executors;

public class ModelThreadPool {

    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * The property must hold three colon-separated integers, used for up to 2 cores, up to 4 cores
     * and more than 4 cores; for example "1:2:4" on an 8-core device gives 4.
     */
    public static int getThreadsByCoreProperty(String property, PropertyManager pp) {

        final int numCores = Runtime.getRuntime().availableProcessors();

        String numThreadsCsv = pp.getStringProperty(property);
        String[] numThreadsStr = numThreadsCsv.split(":");

        Integer numThreads;

        if (numCores <= 2) {
            numThreads = Integer.valueOf(numThreadsStr[0]);
        } else if (numCores <= 4) {
            numThreads = Integer.valueOf(numThreadsStr[1]);
        } else {
            numThreads = Integer.valueOf(numThreadsStr[2]);
        }

        logger.d("Using %d thread(s) (%s) as there are %d available processors.", numThreads, property, numCores);

        return numThreads;

    }

    public static ListeningExecutorService createThreadPool(int numThreads) {
        ListeningExecutorService executorService;
        // A count of 1 gives a same-thread executor, so submitted tasks run on the caller's
        // thread; any other count gets a fixed pool of that size.
        if (numThreads == 1) {
            executorService = MoreExecutors.listeningDecorator(MoreExecutors.sameThreadExecutor());
        } else {
            executorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(numThreads));
        }
        return executorService;
    }
}

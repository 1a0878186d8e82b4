/*
 * Command-line demo that endlessly puts String messages onto the Curator distributed queue at
 * "/testQueue" for SampleConsumer to read. It has no consumer of its own. Each round sends a few
 * messages, flushes them, then sleeps a random time.
 */
package com.brarolix.mt.commons.queue;

import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.CuratorFrameworkFactory;
import com.netflix.curator.framework.recipes.queue.DistributedQueue;
import com.netflix.curator.framework.recipes.queue.QueueBuilder;
import com.netflix.curator.retry.RetryNTimes;

import java.lang.management.ManagementFactory;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

public class SampleProducer {

    @SuppressWarnings("InfiniteLoopStatement")
    public static void main(String[] args) throws Exception {

        AppenderSkeleton appender = new ConsoleAppender(new PatternLayout("%r [%t] %p %c %x - %m%n"));
        appender.setThreshold(Level.INFO);
        BasicConfigurator.configure(appender);
        Log LOG = LogFactory.getLog("PRODUCER");

        CuratorFramework client = CuratorFrameworkFactory.newClient("localhost:8081", new RetryNTimes(5000, 500));
        LOG.info("Starting client ...");
        client.start();

        // The consumer argument is null because this client only writes. putInBackground(false)
        // makes put run on the calling thread.
        DistributedQueue<String> queue = QueueBuilder.builder(
                client,
                null,
                new DefaultQueueSerializer<String>(),
                "/testQueue")
                .putInBackground(false)
                .buildQueue();

        int counter = 1;
        // Each message starts with the JVM's runtime name, right-padded with '*' to 500
        // characters, followed by a running counter.
        String id = StringUtils.rightPad(ManagementFactory.getRuntimeMXBean().getName(), 500, "*");
        Random rnd = new Random();

        LOG.info("Starting PRODUCER queue ...");
        queue.start();

        while (true) {

            // The bound is redrawn on every check, so a round always sends at least one message
            // and never more than three.
            for (int i = 0; i < rnd.nextInt(3) + 1; i++) {
                queue.put(id + "\n" + counter++);
            }
            LOG.info("Sent messages, flushing...");
            // Waits up to 1 second for the puts to finish.
            queue.flushPuts(1L, TimeUnit.SECONDS);

            // For example, nextInt(5) returning 2 gives 200 * 3 = 600 ms. The range is 200 to 1000
            // ms.
            long sleep = 200 * (rnd.nextInt(5) + 1);
            LOG.info("Flushed, sleeping " + sleep + " ms");
            Thread.sleep(sleep);
        }
    }

}

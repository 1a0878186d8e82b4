/*
 * Command-line demo that consumes String messages from the Curator distributed queue at
 * "/testQueue" and logs each one. It works with SampleProducer, which writes to the same path with
 * the same serializer.
 */
package com.brarolix.mt.commons.queue;

import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.CuratorFrameworkFactory;
import com.netflix.curator.framework.recipes.queue.DistributedQueue;
import com.netflix.curator.framework.recipes.queue.QueueBuilder;
import com.netflix.curator.framework.recipes.queue.QueueConsumer;
import com.netflix.curator.framework.state.ConnectionState;
import com.netflix.curator.retry.RetryNTimes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

public class SampleConsumer implements QueueConsumer<String> {

    /**
     * Set in main before the queue starts. consumeMessage and stateChanged depend on it being set
     * first, because they run on queue threads.
     */
    private static Log LOG;

    @Override
    public void consumeMessage(String message) throws Exception {
        LOG.info("Received message: " + message);
    }

    @Override
    public void stateChanged(CuratorFramework client, ConnectionState newState) {
        LOG.warn("State change: " + newState);
    }

    @SuppressWarnings({"UnusedDeclaration", "ResultOfMethodCallIgnored", "ConstantConditions"})
    public static void main(String[] args) throws Exception {

        AppenderSkeleton appender = new ConsoleAppender(new PatternLayout("%r [%t] %p %c %x - %m%n"));
        appender.setThreshold(Level.INFO);
        BasicConfigurator.configure(appender);
        LOG = LogFactory.getLog("CONSUMER");

        // Connects to localhost:8081 with RetryNTimes(5000, 500), which allows up to 5000 retries,
        // 500 ms apart.
        CuratorFramework client = CuratorFrameworkFactory.newClient("localhost:8081", new RetryNTimes(5000, 500));
        LOG.info("Starting client ...");
        client.start();

        // A serializer that matches the producer's is needed so the bytes on the queue turn back
        // into the original strings.
        DistributedQueue<String> queue = QueueBuilder.builder(
                client,
                new SampleConsumer(),
                new DefaultQueueSerializer<String>(),
                "/testQueue")
                .buildQueue();
        LOG.info("Starting CONSUMER queue ...");
        queue.start();

        // Keep consuming until a key is pressed
        System.in.read();
    }

}

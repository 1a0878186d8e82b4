/*
 * Runs the sample consumer and producer on daemon threads against an in-process Curator ZooKeeper
 * test server. A log4j appender on the CONSUMER logger lets the test check that a received message
 * has the expected shape. Standard input is swapped for a pipe so the test can send the newline at
 * shutdown, and every global change is undone in the finally block. A second test round-trips a
 * JobDetails through DefaultQueueSerializer and checks equality and the key's enum identity.
 */
package com.brarolix.mt.commons.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.netflix.curator.test.TestingServer;

public class SampleQueueTest {

    @Test
    public void consumerReceivesWhatProducerSends() throws Exception {
        // A blocking queue, so the test thread can wait for log lines rendered on the consumer's
        // thread.
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        final AppenderSkeleton capture = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                received.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        // The appender is attached before either sample starts, so no early line is missed.
        Logger.getLogger("CONSUMER").addAppender(capture);
        final InputStream stdin = System.in;
        final PipedOutputStream keyPress = new PipedOutputStream();
        // Standard input becomes a pipe the test writes to; the original stream is kept in stdin
        // and restored in finally.
        System.setIn(new PipedInputStream(keyPress));
        // The test server binds the fixed port 8081, so the test cannot run while that port is
        // taken.
        final TestingServer server = new TestingServer(8081);
        final Thread consumer = run(new SampleConsumer());
        final Thread producer = run(new SampleProducer());
        try {
            String message;
            // Lines without the prefix are skipped; a 60-second silence makes poll return null,
            // which ends the loop so the first assertion reports it.
            do {
                message = received.poll(60, TimeUnit.SECONDS);
            } while (message != null && !message.startsWith("Received message: "));
            assertTrue("no message arrived", message != null);
            // (?s) lets the dot match line breaks, so exactly 500 characters of any kind must
            // follow the prefix, then a newline and at least one digit.
            assertTrue(message, message.matches("(?s)Received message: .{500}\\n\\d+"));
        } finally {
            // The producer is stopped first and the newline is then written to the pipe; the join
            // waits at most 10 seconds, so a stuck consumer cannot hang the build.
            producer.interrupt();
            keyPress.write('\n');
            consumer.join(10000);
            System.setIn(stdin);
            Logger.getLogger("CONSUMER").removeAppender(capture);
            server.close();
        }
    }

    /**
     * Starts the main method that matches the sample's type on a thread named after its class;
     * anything that is not a SampleConsumer runs SampleProducer.
     */
    private static Thread run(final Object sample) {
        final Thread thread = new Thread(sample.getClass().getSimpleName()) {
            @Override
            public void run() {
                try {
                    if (sample instanceof SampleConsumer) {
                        SampleConsumer.main(new String[0]);
                    } else {
                        SampleProducer.main(new String[0]);
                    }
                } catch (Exception stopped) {
                    // the producer runs until it is interrupted
                }
            }
        };
        // Daemon, so a thread still alive after the join does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    public void jobDetailsSurviveTheQueueSerializer() {
        final DefaultQueueSerializer<JobDetails<String>> serializer = new DefaultQueueSerializer<JobDetails<String>>();
        final JobDetails<String> sent = new JobDetails<String>(new JobKey(JobGroup.STUDENT_IMPORT, 7L), "payload");
        final JobDetails<String> got = serializer.deserialize(serializer.serialize(sent));
        assertNotSame(sent, got);
        assertEquals(sent, got);
        assertEquals(sent.hashCode(), got.hashCode());
        assertEquals(new JobKey(JobGroup.STUDENT_IMPORT, 7L), got.getJobKey());
        // Identity comparison: deserialization must yield the same enum constant, not a copy.
        assertTrue(JobGroup.STUDENT_IMPORT == got.getJobKey().getFirst());
        assertEquals("payload", got.getPayload());
        // Keys that differ only in the number (7 versus 8) must not be equal.
        assertTrue(!sent.equals(new JobDetails<String>(new JobKey(JobGroup.STUDENT_IMPORT, 8L), "payload")));
    }
}

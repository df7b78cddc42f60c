/*
 * Starts two TimingLayoutEncoders: one on a stream whose flush always throws, and one on a stream
 * that counts flushes. The test waits for the second stream to be flushed at least twice. It
 * expects a failing stream not to stop flushes of the other, and expects timer threads to be
 * daemons so they cannot keep the JVM alive.
 */
package cn.com.talrevex.boot.ext.autoconfigure.logger.logback;

import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.LoggerContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimingLayoutEncoderTest {

    private static void startEncoder(OutputStream out) throws IOException {
        TimingLayoutEncoder encoder = new TimingLayoutEncoder();
        encoder.setContext(new LoggerContext());
        encoder.setPattern("%msg");
        encoder.start();
        // Each encoder has its own LoggerContext and a message-only pattern. Nothing is written;
        // only flushes are observed.
        encoder.init(out);
    }

    @Test
    public void oneFailedFlushLeavesTheOthersFlushing() throws Exception {
        startEncoder(new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void flush() throws IOException {
                throw new IOException("disk full");
            }
        });
        AtomicInteger flushes = new AtomicInteger();
        startEncoder(new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void flush() {
                flushes.incrementAndGet();
            }
        });

        // the timer flushes every 5 seconds, the first time 5 seconds after start
        for (long deadline = System.currentTimeMillis() + 15000; flushes.get() < 2
                && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
        }
        // Two flushes, the first at 5 seconds, show the timer kept running after the other
        // stream's IOException. The 15-second limit leaves room for the second flush at 10
        // seconds.
        assertTrue(flushes.get() >= 2);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer runs its tasks on a thread of this class. Matching by name checks
            // every Timer in the JVM, not only the encoder's.
            if (thread.getClass().getName().equals("java.util.TimerThread")) {
                assertTrue(thread.isDaemon());
            }
        }
    }
}

/*
 * Checks BatchConsumeBlockingQueue with batches of 3. A full batch goes to the consumer on the
 * thread that filled it, and a partial batch goes to another thread after the wait time. stop
 * hands over what is left, and use before start throws. The consumer records each batch and its
 * thread in copy-on-write lists, since it may run on a background thread.
 */
package cn.com.talrevex.boot.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class BatchConsumeBlockingQueueTest {

    private final List<List<Integer>> batches = new CopyOnWriteArrayList<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();

    private BatchConsumeBlockingQueue<Integer> queue(int maxWaitTimeMillis) {
        // 3 is the batch size, as the first test's batch of [1, 2, 3] shows.
        return new BatchConsumeBlockingQueue<>(0, 3, maxWaitTimeMillis, batch -> {
            batches.add(batch);
            threads.add(Thread.currentThread());
        });
    }

    @Test
    public void fullBatchGoesToConsumerOnAddingThreadAndStopHandsOverTheRest() {
        BatchConsumeBlockingQueue<Integer> queue = queue(0);
        queue.start();
        // Items 1 to 3 fill a batch consumed at once. With a wait time of 0, the leftover 4 is not
        // consumed until stop.
        queue.addAll(Arrays.asList(1, 2, 3, 4));
        assertEquals(Arrays.asList(Arrays.asList(1, 2, 3)), batches);
        assertSame(Thread.currentThread(), threads.get(0));

        queue.stop();
        assertEquals(Arrays.asList(4), batches.get(1));
    }

    @Test
    public void partialBatchIsConsumedAfterTheWaitTime() throws InterruptedException {
        BatchConsumeBlockingQueue<Integer> queue = queue(50);
        queue.start();
        queue.add(1);
        long deadline = System.currentTimeMillis() + 2000;
        // Polls every 10 ms, for up to 2000 ms, for the background consumer to run once the 50 ms
        // wait has passed.
        while (batches.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(Arrays.asList(1)), batches);
        assertTrue(threads.get(0) != Thread.currentThread());
        queue.stop();
    }

    @Test(expected = IllegalStateException.class)
    public void useBeforeStartThrows() {
        queue(0).add(1);
    }
}

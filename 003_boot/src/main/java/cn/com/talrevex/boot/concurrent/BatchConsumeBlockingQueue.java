/*
 * Buffers items in two internal LinkedBlockingQueues, one for normal traffic and one for perf-test
 * traffic, and picks one on every call from the calling thread's InternalPerfTestContext. After
 * each successful insert, full batches of up to batchSize are drained to asyncBatchConsumer on the
 * inserting thread while the chosen queue holds at least batchSize items. A timer thread started
 * by start() wakes every maxWaitTimeMillis and flushes one batch from each queue whose last
 * consume is old enough. start() must come before any insert or query, because determineQueue
 * throws until then; stop() interrupts the timer and drains both queues.
 */
package cn.com.talrevex.boot.concurrent;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 队列占用空间最大为capacity。
 * <p>
 * 在以下任意一个条件先满足时会启动消费：
 * <ul>
 * <li>队列大小 &gt;= batchSize</li>
 * <li>超过maxWaitTimeMillis之间，消费一次</li>
 * </ul>
 * <p>
 * 消费时，会取出最大batchSize的数量，传进batchConsumer处理
 * <p>
 * 注意：即使任务尚未传进batchConsumer，但此队列不再占用相应的空间。
 * <p>
 * 正常流量与压测流量分别使用不同的内部队列。
 *
 */
@ThreadSafe
public class BatchConsumeBlockingQueue<T> {

    private static final Logger logger = LoggerFactory.getLogger(BatchConsumeBlockingQueue.class);
    /**
     * Holds items from threads outside perf-test mode; when bounded, add throws and offer returns
     * false once it is full.
     */
    private LinkedBlockingQueue<T> queue4Normal;
    /**
     * Holds perf-test items; it is flushed under the scene recorded in lastPerfTestSceneId and
     * isLastTestCluster.
     */
    private LinkedBlockingQueue<T> queue4PerfTest;
    /**
     * batchSize is both the drain threshold and the batch limit; with 100 items queued and
     * batchSize 40, the add-triggered loop hands over 40, then 40, and leaves 20.
     */
    private final int batchSize;
    /**
     * A value of 0 or less means no timer thread is created, so only batch size and stop() trigger
     * consumption.
     */
    private final int maxWaitTimeMillis;
    private final Consumer<List<T>> asyncBatchConsumer;
    /**
     * 上一次消费队列的时间
     */
    private volatile long lastConsumeTimeMillis4Normal = 0L;
    /**
     * Separate timestamps let each traffic kind time out on its own; the initial 0 makes the first
     * timed check pass at once.
     */
    private volatile long lastConsumeTimeMillis4PerfTest = 0L;
    private Thread queueThread;
    /**
     * 是否开始
     */
    private volatile boolean isStarted = false;
    /**
     * 上一次压测数据入队时的压测上下文
     */
    private volatile String lastPerfTestSceneId = null;
    /**
     * determineQueue records this flag together with lastPerfTestSceneId, and both are replayed
     * into the context when the timer or stop() flushes the perf-test queue.
     */
    private volatile boolean isLastTestCluster = false;

    /**
     * @param capacity             最大容量，小于等于0时不限数据量
     * @param batchSize            单次传给后续方法的最大数据量
     * @param maxWaitTimeMillis    最大等待时间，如果小于等于0，就不会自动触发
     * @param asyncBatchConsumer   最终执行任务的方法
     * @throws IllegalArgumentException 如果batchConsumer为null
     */
    public BatchConsumeBlockingQueue(int capacity, int batchSize, int maxWaitTimeMillis, Consumer<List<T>> asyncBatchConsumer) {
        Assert.notNull(asyncBatchConsumer, "batchConsumer must not be null");
        // Each queue gets its own bound of capacity, so normal and perf-test items are counted
        // separately.
        if (capacity <= 0) {
            queue4Normal = new LinkedBlockingQueue<>();
            queue4PerfTest = new LinkedBlockingQueue<>();
        } else {
            queue4Normal = new LinkedBlockingQueue<>(capacity);
            queue4PerfTest = new LinkedBlockingQueue<>(capacity);
        }

        this.batchSize = batchSize;
        this.maxWaitTimeMillis = maxWaitTimeMillis;
        this.asyncBatchConsumer = asyncBatchConsumer;
    }

    /**
     * The loop sleeps before each check, so the first timed flush comes maxWaitTimeMillis after
     * start().
     */
    private void initQueueThread() {
        queueThread = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(maxWaitTimeMillis);
                } catch (InterruptedException e) {
                    // Restoring the flag is what lets the isInterrupted check end the thread;
                    // without it the thread would keep looping after stop().
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                consumeQueueWhenTimeout();
            }
        });
    }

    /**
     * Runs on the timer thread, first in its own normal context and then under the last recorded
     * perf-test context. A queue is flushed only if its timestamp is at least maxWaitTimeMillis
     * old; for example, with maxWait 1000 and a size-triggered drain at t=5000, a tick at 5400
     * skips and a tick at 6000 flushes. Only size-triggered drains set the timestamp.
     */
    private void consumeQueueWhenTimeout() {
        try {
            // If stop() has already cleared isStarted, determineQueue throws and the outer catch
            // logs it.
            BlockingQueue<T> queue = determineQueue();
            if (System.currentTimeMillis() - getLastConsumeTimeMillis() >= maxWaitTimeMillis) {
                if (!queue.isEmpty()) {
                    tryBatchConsumeDataWhenTimeout(queue);
                }
            }

            // Puts this thread into perf-test mode so that determineQueue and the timestamp getter
            // pick the perf-test side; the finally puts it back so the next tick starts in normal
            // mode.
            InternalPerfTestContext.markAsPerfTest(lastPerfTestSceneId, isLastTestCluster);
            try {
                queue = determineQueue();
                if (System.currentTimeMillis() - getLastConsumeTimeMillis() >= maxWaitTimeMillis) {
                    if (!queue.isEmpty()) {
                        tryBatchConsumeDataWhenTimeout(queue);
                    }
                }
            } finally {
                InternalPerfTestContext.markAsNormal();
            }
        } catch (Throwable e) {
            logger.error("触发消费时发生异常", e);
        }
    }

    /**
     * synchronized with stop() so the flag and the thread swap don't interleave; calling it again
     * while started does nothing.
     */
    public synchronized void start() {
        if (!isStarted) {
            isStarted = true;
            if (maxWaitTimeMillis > 0) {
                // a new thread each time: one that stop() ended can't start again
                initQueueThread();
                queueThread.start();
            }
        }
    }

    /**
     * Clearing isStarted first makes determineQueue reject new calls; both queues are then drained
     * on the caller's thread in batches of up to batchSize.
     */
    public synchronized void stop() {
        if (isStarted) {
            isStarted = false;
            if (maxWaitTimeMillis > 0) {
                queueThread.interrupt();
            }
            BlockingQueue<T> queue = queue4Normal;
            while (!queue.isEmpty()) {
                tryBatchConsumeDataWhenTimeout(queue);
            }
            InternalPerfTestContext.markAsPerfTest(lastPerfTestSceneId, isLastTestCluster);
            try {
                while (!queue4PerfTest.isEmpty()) {
                    tryBatchConsumeDataWhenTimeout(queue4PerfTest);
                }
            } finally {
                InternalPerfTestContext.markAsNormal();
            }
        }
    }

    /**
     * In perf-test mode this also records the caller's scene id and cluster flag, so when
     * perf-test callers with different scenes interleave, the last one decides the context of
     * later flushes.
     */
    private BlockingQueue<T> determineQueue() {
        if (!isStarted) {
            throw new IllegalStateException("not started yet!");
        }
        boolean isCurrentInPerfTestMode = InternalPerfTestContext.isCurrentInPerfTestMode();
        if (isCurrentInPerfTestMode) {
            lastPerfTestSceneId = InternalPerfTestContext.getCurrentSceneId();
            isLastTestCluster = InternalPerfTestContext.isTestCluster();
        }

        return isCurrentInPerfTestMode ? queue4PerfTest : queue4Normal;
    }

    /**
     * Runs right after a drain under the lock; the calling thread's mode matches the queue it
     * chose through determineQueue, so the matching timestamp is updated.
     */
    private void setLastConsumeTimeMillis() {
        if (InternalPerfTestContext.isCurrentInPerfTestMode()) {
            lastConsumeTimeMillis4PerfTest = System.currentTimeMillis();
        } else {
            lastConsumeTimeMillis4Normal = System.currentTimeMillis();
        }
    }

    private long getLastConsumeTimeMillis() {
        return InternalPerfTestContext.isCurrentInPerfTestMode() ? lastConsumeTimeMillis4PerfTest : lastConsumeTimeMillis4Normal;
    }

    /**
     * The outer check takes no lock, so several adders can enter together; the recheck under the
     * lock stops a smaller batch from being drained while started. With batchSize 3 and two adders
     * at size 3, the first drains 3 and the second drains nothing and passes an empty list.
     */
    private void tryBatchConsumeDataWhenExceedBatchSize(BlockingQueue<T> queue) {
        // After a stop(), whatever a late add put in is handed on as well.
        while (queue.size() >= batchSize || (!isStarted && !queue.isEmpty())) {
            List<T> list = new ArrayList<>();

            synchronized (this) {
                if (queue.size() >= batchSize || !isStarted) {
                    queue.drainTo(list, batchSize);
                }
                setLastConsumeTimeMillis();
            }
            // The consumer runs outside the lock on the adding thread, so a slow consumer delays
            // that caller but not other threads' inserts.
            asyncBatchConsumer.accept(list);
        }
    }

    /**
     * Drains up to batchSize items under the lock and hands them on outside it; a concurrent drain
     * after the caller's isEmpty check can leave the list empty.
     */
    private void tryBatchConsumeDataWhenTimeout(BlockingQueue<T> queue) {
        if (queue.size() >= 0) {
            List<T> list = new ArrayList<>();

            synchronized (this) {
                if (queue.size() >= 0) {
                    queue.drainTo(list, batchSize);
                }
            }
            asyncBatchConsumer.accept(list);
        }
    }

    /**
     * Throws IllegalStateException before start(), after stop(), or when a bounded queue is full.
     */
    public boolean add(T t) {
        BlockingQueue<T> queue = determineQueue();
        boolean added = queue.add(t);
        if (added) {
            tryBatchConsumeDataWhenExceedBatchSize(queue);
        }
        return added;
    }

    /**
     * Returns false instead of throwing when the chosen bounded queue is full.
     */
    public boolean offer(T t) {
        BlockingQueue<T> queue = determineQueue();
        boolean added = queue.offer(t);
        if (added) {
            tryBatchConsumeDataWhenExceedBatchSize(queue);
        }
        return added;
    }

    /**
     * Blocks while the chosen bounded queue is full and drains only after the insert succeeds.
     */
    public void put(T t) throws InterruptedException {
        BlockingQueue<T> queue = determineQueue();
        queue.put(t);
        tryBatchConsumeDataWhenExceedBatchSize(queue);
    }

    public boolean offer(T t, long timeout, TimeUnit unit) throws InterruptedException {
        BlockingQueue<T> queue = determineQueue();
        boolean added = queue.offer(t, timeout, unit);
        if (added) {
            tryBatchConsumeDataWhenExceedBatchSize(queue);
        }
        return added;
    }

    /**
     * Covers only the caller's mode queue; Integer.MAX_VALUE when unbounded.
     */
    public int remainingCapacity() {
        return determineQueue().remainingCapacity();
    }

    /**
     * Items go in one by one through add, so batches may be drained during the loop, and an
     * exception partway leaves the earlier items queued.
     */
    public boolean addAll(Collection<? extends T> c) {
        if (c == null) {
            throw new NullPointerException();
        }

        if (c == this) {
            throw new IllegalArgumentException();
        }

        boolean modified = false;
        for (T t : c) {
            if (add(t)) {
                modified = true;
            }
        }
        return modified;
    }

    /**
     * This and the views below see only the caller's mode queue and throw when not started.
     */
    public int size() {
        return determineQueue().size();
    }

    public boolean isEmpty() {
        return determineQueue().isEmpty();
    }

    public boolean contains(Object o) {
        return determineQueue().contains(o);
    }

    public Iterator<T> iterator() {
        return determineQueue().iterator();
    }

    public Object[] toArray() {
        return determineQueue().toArray();
    }

    public T[] toArray(T[] a) {
        return determineQueue().toArray(a);
    }

    @Override
    public String toString() {
        // Unlike the usual toString, this throws IllegalStateException when not started.
        return determineQueue().toString();
    }

}

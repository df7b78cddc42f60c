/*
 * Collects elements in a LinkedBlockingQueue and hands them, in lists of at most batchSize, to one
 * consumer called on whichever thread triggers the drain. An add drains once the size reaches
 * batchSize. A background thread drains when maxWaitTimeMillis has passed since the last
 * size-triggered drain, and stop() drains until the queue is empty. Every public method goes
 * through determineQueue, so start() must come first and later calls after stop() throw
 * IllegalStateException. Draining happens under the object's monitor, which start and stop also
 * hold.
 */
package cn.com.talrevex.boot.concurrent;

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
 * 可以批量消费的阻塞队列，并支持超时时间
 *
 * @param <T> 元素类型
 */
@ThreadSafe
public class BatchConsumeBlockingQueue<T> {

    private static final Logger logger = LoggerFactory.getLogger(BatchConsumeBlockingQueue.class);

    /**
     * With a capacity of zero or below this queue is unbounded; otherwise add throws, offer
     * returns false and put blocks once it is full.
     */
    private final LinkedBlockingQueue<T> queue4Normal;
    private final int batchSize;
    /**
     * Serves both as the timer thread's sleep interval and as the idle threshold it compares
     * against.
     */
    private final int maxWaitTimeMillis;
    /**
     * 异步批量消费者
     */
    private final Consumer<List<T>> asyncBatchConsumer;
    /**
     * 最新消费数据的时间，用来判断是否超过{@link #maxWaitTimeMillis}
     */
    private volatile long lastConsumeTimeMillis4Normal = 0;
    /**
     * Created by start() only when maxWaitTimeMillis is positive. stop checks the same condition
     * before touching it.
     */
    private Thread queueThread;
    /**
     * Volatile so adding threads and the timer thread see what start and stop set without taking
     * the monitor.
     */
    private volatile boolean isStarted = false;


    /**
     * @param capacity                集合容量
     * @param batchSize               触发消费的数量
     * @param maxWaitTimeMillis       超时毫秒时间，如果未集合满batchSize，但是超时了，则会触发消费。如果小于等于0，则不会启动超时线程，也根本不会超时
     * @param asyncBatchConsumer 异步消费的消费者
     */
    public BatchConsumeBlockingQueue(int capacity, int batchSize, int maxWaitTimeMillis,
                                     Consumer<List<T>> asyncBatchConsumer) {
        Assert.notNull(asyncBatchConsumer, "batchConsumer must not be null");
        if (capacity <= 0) {
            queue4Normal = new LinkedBlockingQueue<>();
        } else {
            queue4Normal = new LinkedBlockingQueue<>(capacity);
        }
        // Not validated; it is both the size that triggers a drain and the most that one drain
        // takes.
        this.batchSize = batchSize;
        this.maxWaitTimeMillis = maxWaitTimeMillis;
        this.asyncBatchConsumer = asyncBatchConsumer;
    }

    private void initQueueThread() {
        // The thread checks once per interval, not at an exact deadline, so a timeout drain can
        // come up to one interval late.
        this.queueThread = new Thread(() -> {
            while (true) {
                try {
                    // An interrupt arriving during consumeQueueWhenTimeout leaves the flag set, so
                    // this sleep throws at once and the check below ends the thread.
                    Thread.sleep(maxWaitTimeMillis);
                } catch (InterruptedException e) {
                    // 重置 interrupted 标示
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
     * Catching Throwable keeps the timer thread alive when the consumer fails, or when
     * determineQueue throws because stop() ran mid-tick.
     */
    private void consumeQueueWhenTimeout() {
        try {

            BlockingQueue<T> queue = determineQueue();
            // Example: with maxWaitTimeMillis 500, a last drain at 1000 and now 1600, 600 >= 500
            // lets a non-empty queue drain; the initial value 0 makes the first tick drain
            // anything present.
            if (System.currentTimeMillis() - getLastConsumeTimeMillis() >= maxWaitTimeMillis
                    && !queue.isEmpty()) {
                tryBatchConsumeDataWhenTimeout(queue);
            }

            // 进行二次判断，保证所有的边界条件都覆盖到
            queue = determineQueue();
            // A timeout drain never updates the last-consume time, so this second check passes
            // again whenever elements remain. With batchSize 100 and 150 queued, the first drain
            // takes 100 and this one takes the other 50.
            if (System.currentTimeMillis() - getLastConsumeTimeMillis() >= maxWaitTimeMillis
                    && !queue.isEmpty()) {
                tryBatchConsumeDataWhenTimeout(queue);
            }
        } catch (Throwable e) {
            logger.error("触发消费时发生异常", e);
        }
    }

    /**
     * Idempotent; a stopped queue can be started again, reusing the same queue and any elements
     * left in it.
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
     * The flag is cleared before interrupting, so new calls fail fast. The timer thread is not
     * joined, so a tick already running may still drain alongside the loop below. That loop calls
     * the consumer on this thread while holding the monitor.
     */
    public synchronized void stop() {
        if (isStarted) {
            isStarted = false;
            if (maxWaitTimeMillis > 0) {
                queueThread.interrupt();
            }
            // The queue is read directly because determineQueue would now throw.
            BlockingQueue<T> queue = queue4Normal;
            // 停止前消费完队列中剩余的数据
            while (!queue.isEmpty()) {
                tryBatchConsumeDataWhenTimeout(queue);
            }
        }

    }

    /**
     * 在插入和读取数据时确定方法
     */
    private BlockingQueue<T> determineQueue() {
        if (!isStarted) {
            throw new IllegalStateException("not started yet!");
        }
        return queue4Normal;
    }

    private void setLastConsumeTimeMillis() {
        this.lastConsumeTimeMillis4Normal = System.currentTimeMillis();
    }

    private long getLastConsumeTimeMillis() {
        return lastConsumeTimeMillis4Normal;
    }

    /**
     * Runs on the adding thread, so add, offer and put return only after every full batch has been
     * consumed.
     */
    private void tryBatchConsumeDataWhenExceedBatchSize(BlockingQueue<T> queue) {
        // Another thread may drain between this check and the lock, hence the recheck. If it did,
        // the list stays empty but is still passed on. With batchSize 100, the add of the 100th
        // element drains exactly 100.
        // After a stop(), whatever a late add put in is handed on as well.
        while (queue.size() >= batchSize || (!isStarted && !queue.isEmpty())) {
            List<T> list = new ArrayList<>();
            synchronized (this) {
                if (queue.size() >= batchSize || !isStarted) {
                    queue.drainTo(list, batchSize);
                }
                // Recorded even for an empty list; only this path sets the time the timer measures
                // from.
                setLastConsumeTimeMillis();
            }
            asyncBatchConsumer.accept(list);
        }
    }

    /**
     * Each call takes up to batchSize elements and passes the list on even when it is empty.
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
     * 添加数据到队列中，如果队列满了，则抛异常
     * 重要提示：并不保证超时线程能实时消费队列，(即使这里添加时批量数量已经达到，但是消费是异步的，如果消费速度非常慢，则其他线程也无法快速的继续添加数据)
     */
    public boolean add(T t) {
        BlockingQueue<T> queue = determineQueue();
        // LinkedBlockingQueue.add throws IllegalStateException when full, so a false result is
        // never seen here.
        boolean added = queue.add(t);
        if (added) {
            tryBatchConsumeDataWhenExceedBatchSize(queue);
        }
        return added;
    }

    /**
     * 添加数据到队列中，如果队列满了，则返回false
     * 重要提示：并不保证超时线程能实时消费队列，(即使这里添加时批量数量已经达到，但是消费是异步的，如果消费速度非常慢，则其他线程也无法快速的继续添加数据)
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
     * 添加数据到队列中，如果队列满了，则等待
     * 重要提示：并不保证超时线程能实时消费队列，(即使这里添加时批量数量已经达到，但是消费是异步的，如果消费速度非常慢，则其他线程也无法快速的继续添加数据)
     */
    public void put(T t) throws InterruptedException {
        BlockingQueue<T> queue = determineQueue();
        // Blocks without holding this object's monitor, so drains by other threads can free space
        // meanwhile.
        queue.put(t);
        tryBatchConsumeDataWhenExceedBatchSize(queue);
    }

    /**
     * 添加数据到队列中，如果队列满了，则等待指定的时间后取消
     * 重要提示：并不保证超时线程能实时消费队列，(即使这里添加时批量数量已经达到，但是消费是异步的，如果消费速度非常慢，则其他线程也无法快速的继续添加数据)
     */
    public boolean offer(T t, long timeout, TimeUnit unit) throws InterruptedException {
        BlockingQueue<T> queue = determineQueue();
        boolean added = queue.offer(t, timeout, unit);
        if (added) {
            tryBatchConsumeDataWhenExceedBatchSize(queue);
        }
        return added;
    }

    public int remainingCapacity() {
        return determineQueue().remainingCapacity();
    }

    /**
     * Elements go through add one by one, so batches may be consumed mid-loop, and a full queue
     * throws with earlier elements already inserted.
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

    public int size() {
        return determineQueue().size();
    }

    public boolean isEmpty() {
        return determineQueue().isEmpty();
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    public boolean contains(Object o) {
        return determineQueue().contains(o);
    }

    /**
     * The queue's weakly consistent iterator; elements removed through it never reach the
     * consumer.
     */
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
        return determineQueue().toString();
    }
}

/*
 * Streams one uploaded file to disk on two threads. The Netty I/O thread passes each received
 * ByteBuf to writeFile, which queues it in dataQueue; once 12 are queued, it wakes the flush
 * thread and blocks until they are taken. The flush thread is started from the thread pool on the
 * first call. It waits on customerCnd, swaps dataQueue with writeQueue under the shared lock, and
 * writes writeQueue outside the lock. setEnd makes it write what is left, close the channel and
 * stream, and count down cnd. stopSyncThread ends the thread, waiting briefly and then closing the
 * file by force.
 */
package alnenex.pub.netty.handler.upload;

import cn.hutool.core.io.IoUtil;

import alnenex.pub.jobs.ThreadPoolManager;
import alnenex.pub.modules.shift.service.ShiftService;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyUploadHelper {
    private static final Logger log = LoggerFactory.getLogger(NettyUploadHelper.class);
    /**
     * 单个文件的缓存最大size，生产者和消费者共用。
     */
    static int queueMaxSize = 12;
    /**
     * Set by setEnd once all data has arrived; the flush thread reads it to decide whether to
     * drain the remaining data and close.
     */
    private boolean isEnd;
    /**
     * Set by the flush thread on the end path or after an error; it ends the flush loop and makes
     * writeFile drop later buffers.
     */
    private volatile boolean isStop;
    /**
     * getAndSet lets only the first writeFile call submit the flush task; the task's finally block
     * resets it.
     */
    private AtomicBoolean isStart;
    private FileChannel fileChannel;
    private FileOutputStream os;
    /**
     * Counted down when the file is closed, by the writeFile error path, the end path or the flush
     * task's finally block, so a caller waiting on it is released.
     */
    private CountDownLatch cnd;
    /**
     * Filled by the producer; it changes places with writeQueue on each swap, so the two lists are
     * never written by both threads at once.
     */
    private List<Data> dataQueue;
    private List<Data> writeQueue;
    /**
     * Sum of the readable bytes handed to disk, logged next to fileLength when the upload ends.
     */
    private long writeLength = 0L;
    private long fileLength;
    private String filePath;
    private ReentrantLock lock;
    private Condition produceCnd;
    private Condition customerCnd;
    /**
     * Set when a batch is full or the upload ends, and cleared after each swap; the consumer's
     * wait loop tests it together with isEnd.
     */
    private AtomicBoolean canCumsumer;
    private String taskId;
    /**
     * Turns true only after the flush task's cleanup has run; hasHandler() exposes it.
     */
    private volatile boolean hasHandler;
    /**
     * Recorded by the flush task so forceStopThread can interrupt it.
     */
    Thread flushThread;

    /**
     * The channel and stream are opened by the caller; from then on this helper closes them.
     */
    public NettyUploadHelper(FileChannel fileChannel, FileOutputStream os, CountDownLatch cnd, String filePath, long fileLength, String taskId) {
        this.fileChannel = fileChannel;
        this.os = os;
        this.cnd = cnd;
        this.isEnd = false;
        this.isStop = false;
        this.fileLength = fileLength;
        this.filePath = filePath;
        this.writeQueue = new LinkedList<>();
        this.dataQueue = new LinkedList();
        this.lock = new ReentrantLock();
        this.produceCnd = this.lock.newCondition();
        this.customerCnd = this.lock.newCondition();
        this.canCumsumer = new AtomicBoolean(false);
        this.taskId = taskId;
        this.isStart = new AtomicBoolean(false);
        this.hasHandler = false;
    }

    public void writeFile(ByteBuf buffer) {
        // Once the write thread has stopped on an error, later buffers are only released.
        if (this.isStop) {
            ReferenceCountUtil.release(buffer);
            return;
        }
        try {
            // nioBuffer shares the ByteBuf's content, so the ByteBuf is kept in Data and released
            // only after the bytes are written.
            ByteBuffer byteBuffer = buffer.nioBuffer();
            this.dataQueue.add(new Data(byteBuffer, buffer));
            // 生产长度满了，通知消费者写入磁盘
            if (this.dataQueue.size() >= queueMaxSize) {
                this.lock.lock();
                try {
                    this.canCumsumer.set(true);
                    this.customerCnd.signal();
                    // await gives up the lock while waiting, so the consumer can take it and do
                    // the swap that signals produceCnd. A stopped write thread swaps no more.
                    if (!this.isStop) {
                        this.produceCnd.await();
                    }
                } finally {
                    this.lock.unlock();
                }
            }
        } catch (Exception e) {
            // Closing here and counting down cnd keeps a caller waiting on the latch from hanging
            // when queueing fails.
            log.error("method:writeFile(): {}", e);
            IoUtil.close(this.fileChannel);
            IoUtil.close(this.os);
            cnd.countDown();
            return;
        }

        // 启动异步刷盘
        if (!this.isStart.getAndSet(true)) {
            ThreadPoolManager.threadPool.execute(() -> {
                this.flushThread = Thread.currentThread();
                try {
                    while (!this.isStop) {
                        try {
                            // 当收到结束信号，或生产者写满缓冲区；开启刷盘操作
                            this.lock.lock();
                            try {
                                // The loop rechecks the flags, so a spurious wakeup of await does
                                // not cause an early swap.
                                while (!this.canCumsumer.get() && !this.isEnd) {
                                    this.customerCnd.await();
                                }
                                // 当收到结束信号或缓冲区满，开始同步到磁盘
                                // 交换对象，不会影响netty io线程的写操作
                                List<Data> tmp = this.dataQueue;
                                this.dataQueue = this.writeQueue;
                                this.writeQueue = tmp;

                                this.canCumsumer.set(false);
                                // 唤醒生产者继续写入
                                this.produceCnd.signal();
                            } finally {
                                this.lock.unlock();
                            }
                            // Writing outside the lock lets the producer keep adding to the new
                            // dataQueue while the disk write runs.
                            if (!this.writeQueue.isEmpty()) {
                                this.syncBuf2Disk(this.writeQueue);
                            }

                            // 结束同步，清空缓存
                            if (this.isEnd) {
                                // Writes anything the producer added to dataQueue after the swap,
                                // before the file is closed.
                                this.syncBuf2Disk(this.dataQueue);
                                IoUtil.close(this.fileChannel);
                                IoUtil.close(this.os);
                                cnd.countDown();
                                // Ends the while loop after this final round, so the finally block
                                // runs next.
                                this.isStop = true;
                                log.info("method:writeFile(): \u5f02\u6b65\u5237\u5165\u78c1\u76d8\u5b8c\u6210--> writeLength:{},fileLength:{},filePath:{}", this.writeLength, this.fileLength, this.filePath);
                            }
                        } catch (Exception e1) {
                            // A failed round is logged and ends the loop; the finally block closes
                            // the file and releases the latch.
                            log.error("method:writeFile(): {}", e1);
                            // Leaving the loop sends control to the finally block, which closes
                            // the file and releases the latch.
                            this.isStop = true;
                        }
                    }
                } finally {
                    // Runs however the loop ends. It closes the file, resets isStart and removes
                    // this helper, unless a newer one has replaced it under the task id. It counts
                    // cnd down only if the end path above has not already done so.
                    IoUtil.close(this.fileChannel);
                    IoUtil.close(this.os);
                    // Resetting isStart lets a later writeFile call on this helper submit a new
                    // flush task.
                    this.isStart.set(false);
                    // 将处理完的上传对象移除
                    UploadBeanManager.delUploadBean(this);
                    this.hasHandler = true;
                    if (cnd.getCount() != 0) {
                        cnd.countDown();
                    }
                    // Wakes a producer still waiting for a swap.
                    this.lock.lock();
                    try {
                        this.produceCnd.signalAll();
                    } finally {
                        this.lock.unlock();
                    }
                    log.info("method:writeFile(): \u5199\u7ebf\u7a0b\u5b8c\u6210\u5173\u95ed {}", this.filePath);
                }
            });
        }
    }

    /**
     * Collects every queued ByteBuffer into one array for a single gathering write. For example,
     * 12 buffers of 8192 readable bytes add 98304 to writeLength, and also to
     * ShiftService.transDataSize while ShiftService is running.
     */
    private void syncBuf2Disk(List<Data> dataQueue) throws IOException {
        if (!dataQueue.isEmpty()) {
            int size1 = dataQueue.size();
            ByteBuffer[] b = new ByteBuffer[size1];

            int n = 0;
            while (n < size1) {
                Data poll = dataQueue.get(n);
                ByteBuffer byteBuffer = poll.getByteBuffer();
                // The size comes from the ByteBuf's readable bytes, which the nioBuffer view
                // shares.
                int size = poll.nb.readableBytes();
                this.writeLength += size;
                b[n] = byteBuffer;
                n++;
                if (ShiftService.isRunning) ShiftService.transDataSize += size;
            }

            // 做一个保护
            if (fileChannel.isOpen()) fileChannel.write(b);

            // The buffers are released and the list cleared even when the channel was already
            // closed and nothing was written.
            for (Data e : dataQueue) {
                ReferenceCountUtil.release(e.getNb());
            }
            dataQueue.clear();
        }
    }

    /**
     * netty io线程通知写线程，上传数据接收完毕
     */
    public void setEnd() {
        // The flags are set before the lock is taken; signal is called under the lock, as
        // Condition requires.
        this.canCumsumer.set(true);
        this.isEnd = true;
        this.lock.lock();

        try {
            this.customerCnd.signal();
        } finally {
            this.lock.unlock();
        }
    }

    public boolean hasHandler() {
        return this.hasHandler;
    }

    /**
     * 强制停止线程；原理：强制关闭文件流，IO操作过程会抛异常，然后再中断线程
     */
    private void forceStopThread() {
        // Closing the channel makes a write in progress fail; interrupting the thread breaks an
        // await with InterruptedException. Either way the flush loop reaches its finally block.
        try {
            IoUtil.close(this.fileChannel);
            IoUtil.close(this.os);
            if (flushThread != null) {
                flushThread.interrupt();
            }
        } catch (Exception e) {
            log.error("method:forceStopThread(): \u505c\u6b62\u7ebf\u7a0b\u5f02\u5e38\uff1a{}", e.getMessage());
        }

    }

    public String getTaskId() {
        return this.taskId;
    }

    /**
     * 安全停止上传任务
     */
    public boolean stopSyncThread() {
        log.info("method:stopSyncThread(): \u7ebf\u7a0b\u662f\u5426\u7ed3\u675f--> isStop: {}", this.isStop);
        this.setEnd();
        log.info("method:stopSyncThread(): \u7ebf\u7a0b\u662f\u5426\u7ed3\u675f--> fileChannel.isOpen: {}", this.fileChannel.isOpen());
        long time = 0L;
        // Polls every 10 ms and calls setEnd again each time. After three sleeps, time reaches 30,
        // and from then on each pass forces the stop until the channel reports closed.
        while (this.fileChannel.isOpen()) {
            try {
                this.setEnd();
                // 等待10ms
                Thread.sleep(10);
                time += 10;
                if (time >= 30) {
                    log.warn("method:stopSyncThread(): \u7b49\u5f85\u505c\u6b62\u5237\u5165\u7ebf\u7a0b\u8d85\u65f6\uff0c\u5f3a\u5236\u505c\u6b62\uff1a-->{}", this.filePath);
                    forceStopThread();
                }

            } catch (InterruptedException e) {
                // An interrupt of the stopping thread is rethrown unchecked, so the method does
                // not return true.
                throw new RuntimeException(e);
            }
        }
        log.info("method:stopSyncThread(): \u7ed3\u675f\u7ebf\u7a0b--> fileChannel.isOpen: {}", this.fileChannel.isOpen());
        return true;
    }

    public CountDownLatch getCnd() {
        return this.cnd;
    }

    /**
     * Pairs the NIO view that gets written with the ByteBuf that owns its memory and must be
     * released.
     */
    @lombok.Data
    @AllArgsConstructor
    class Data {
        private ByteBuffer byteBuffer;
        private ByteBuf nb;
    }

}

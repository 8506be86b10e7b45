// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.rtc.task;

import io.rtc.Dispatcher;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One data channel, held at the phone's end (in place of WebRTC). A text sent while no task serves
 * the channel goes to the Dispatcher as an IActivatedTask; the task then binds itself (connect) and
 * gets later texts/binaries directly. What the task sends is queued for poll.
 */
public class PeerChannel {
    private static final Map<String, PeerChannel> OPEN = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();

    private final String target, passId, label;
    private final BlockingQueue<Object> toPhone = new LinkedBlockingQueue<>();
    private volatile BaseTask task;
    private volatile boolean released;

    private PeerChannel(String target, String passId, String label) {
        this.target = target;
        this.passId = passId;
        this.label = label;
    }

    public static PeerChannel open(String target, String passId, String label) {
        PeerChannel channel = new PeerChannel(target, passId, label);
        OPEN.put(key(target, passId, label), channel);
        return channel;
    }

    private static String key(String target, String passId, String label) {
        return target + "|" + passId + "|" + label;
    }

    static PeerChannel bind(BaseTask task, String target, String passId, String label) {
        PeerChannel channel = OPEN.get(key(target, passId, label));
        if (channel != null) {
            channel.task = task;
            channel.released = false;
        }
        return channel;
    }

    void unbind(BaseTask from) {
        if (task == from) {
            task = null;
            released = true;
        }
    }

    boolean put(Object frame) {
        return !released && toPhone.add(frame);
    }

    /** Phone sends a text message. */
    public void send(String text) {
        BaseTask t = task;
        if (t != null) {
            t.onMessage(text);
            return;
        }
        String id = String.valueOf(SEQ.incrementAndGet());
        Dispatcher.getInstance().dispatch(new IActivatedTask() {
            public String getData() { return text; }
            public String getId() { return id; }
            public String getTarget() { return target; }
            public String getLabel() { return label; }
            public String getPassId() { return passId; }
        });
    }

    /** Phone sends a binary message; dropped while no task serves the channel. */
    public void send(byte[] data) {
        BaseTask t = task;
        if (t != null) {
            t.onData(data);
        }
    }

    /** Next message the box sent: a String (text) or byte[] (binary); null after the timeout. */
    public Object poll(long timeoutMs) throws InterruptedException {
        return toPhone.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** True once the serving task has called release(). */
    public boolean isReleased() {
        return released;
    }
}

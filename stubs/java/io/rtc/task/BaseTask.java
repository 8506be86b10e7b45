// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.rtc.task;

/** A task serving one data channel (target, passID, label). */
public abstract class BaseTask {
    private final String id, target, passID;
    protected String label;
    /** The bound channel; null until connect() finds it open. */
    protected PeerChannel channelInfo;

    public BaseTask(String id, String target, String label, String passID) {
        this.id = id;
        this.target = target;
        this.label = label;
        this.passID = passID;
    }

    protected void connect() {
        channelInfo = PeerChannel.bind(this, target, passID, label);
    }

    protected abstract void onRead();

    protected abstract void onData(byte[] data);

    protected abstract void onMessage(String message);

    protected abstract void onError(int code, String message);

    /** Text frames are passed on as String (platform charset, as the callers encode), binary as a copy. */
    public boolean sendData(byte[] data, boolean binary) {
        PeerChannel channel = channelInfo;
        return channel != null && channel.put(binary ? data.clone() : new String(data));
    }

    public void waitTime(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Nothing is ever buffered in-process. */
    public boolean hasBufferedAmount() {
        return false;
    }

    public void release() {
        PeerChannel channel = channelInfo;
        if (channel != null) {
            channel.unbind(this);
        }
    }
}

// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.rtc.task;

public interface IActivatedTask {
    String getData();

    String getId();

    String getTarget();

    String getLabel();

    String getPassId();
}

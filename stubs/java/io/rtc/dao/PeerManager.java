// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.rtc.dao;

import java.util.UUID;

public class PeerManager {
    /** A fresh pass ID for the pair; the stand-in keeps no register of it. */
    public static String RegisteredPassID(String from, String to) {
        return UUID.randomUUID().toString();
    }
}

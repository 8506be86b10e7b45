// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package org.webrtc;

import org.slf4j.LoggerFactory;

/** Loads no native library: the stand-in data channels are in-process (io.rtc.task.PeerChannel). */
public class PeerConnectionFactory {
    public enum OSType { Linux, MacOs, Windows }

    /**
     * Only logs the call and loads nothing, unlike WebRTC's initialize, which loads the named
     * native library.
     */
    public static void initialize(OSType osType, InitializationOptions options) {
        LoggerFactory.getLogger(PeerConnectionFactory.class).info("stand-in P2P: {} {} not loaded", osType, options.nativeLibraryName);
    }

    public static class InitializationOptions {
        private final String nativeLibraryName;

        private InitializationOptions(String nativeLibraryName) {
            this.nativeLibraryName = nativeLibraryName;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String nativeLibraryName;

            public Builder setNativeLibraryName(String name) {
                nativeLibraryName = name;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(nativeLibraryName);
            }
        }
    }
}

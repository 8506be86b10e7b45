// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.dcsgo;

import org.json.JSONObject;

/** A signalling message; toString gives {"From","To","UniqueID","Type":"reqrpc"|"respone","Content"}. */
public class Request {
    private final JSONObject json = new JSONObject();

    private Request() {
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public static class Builder {
        private final Request request = new Request();

        public Builder from(String from) {
            request.json.put("From", from);
            return this;
        }

        public Builder to(String to) {
            request.json.put("To", to);
            return this;
        }

        public Builder uuid(long uuid) {
            request.json.put("UniqueID", uuid);
            return this;
        }

        public Builder reqrpc(Content content) {
            return reqrpc(content.toString());
        }

        public Builder reqrpc(String content) {
            request.json.put("Type", "reqrpc").put("Content", content);
            return this;
        }

        public Builder respone(String content) {
            request.json.put("Type", "respone").put("Content", content);
            return this;
        }

        public Request build() {
            return request;
        }
    }
}

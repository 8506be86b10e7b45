// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.dcsgo;

import org.json.JSONObject;

/** Content of an rpc message; toString gives {"Type":..., "Body":{...}}. */
public class Content {
    public enum ReceiveType { Request, Response }

    private final JSONObject json = new JSONObject();

    private Content() {
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public static class Builder {
        private final Content content = new Content();

        public Builder(ReceiveType type) {
            content.json.put("Type", type.name());
        }

        public Builder body(JSONObject body) {
            content.json.put("Body", body);
            return this;
        }

        public Content build() {
            return content;
        }
    }
}

// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.rtc.model;

import com.google.gson.JsonObject;

public class ErrorResponse {
    private final int code;
    private final String info;

    public ErrorResponse(int code, String info) {
        this.code = code;
        this.info = info;
    }

    /** {"code":..., "info":...} */
    public JsonObject toJsonObject() {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("info", info);
        return json;
    }
}

// Stand-in for the maker's P2P library (not served anywhere); in-process only, opens no sockets.
package io.rtc.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/** Data channel envelope {"content": ...}. */
public class BaseBody {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Object content;

    public BaseBody() {
    }

    public BaseBody(JsonObject content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return GSON.toJson(this);
    }
}

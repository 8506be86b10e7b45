/*
 * Holds text encoded once into bytes and hands it to OkHttp as a request body, or writes it to a
 * plain OutputStream. Both write paths send the whole byte array and then flush.
 */
package alnenex.pub.vo;

import cn.hutool.core.util.StrUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringBody extends RequestBody {
    private byte[] content;
    private String charset = "UTF-8";

    MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

    private String contentType;

    /**
     * An empty or null charset keeps UTF-8. An unknown charset name makes getBytes throw
     * UnsupportedEncodingException, and a null text throws NullPointerException.
     */
    public StringBody(String text, String charset) throws UnsupportedEncodingException {
        if (!StrUtil.isEmpty(charset)) {
            this.charset = charset;
        }

        this.content = text.getBytes(this.charset);
    }

    public StringBody(String text) throws UnsupportedEncodingException {
        this(text, null);
    }

    public long getContentLength() {
        return this.content.length;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        // With no explicit type and charset GBK this returns application/json;charset=GBK; any
        // non-empty value set through setContentType is returned unchanged.
        return StrUtil.isEmpty(this.contentType) ? "application/json;charset=" + this.charset : this.contentType;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(this.content);
        out.flush();
    }

    /**
     * OkHttp sees the same type as getContentType, so the label matches the configured charset.
     */
    @Nullable
    @Override
    public MediaType contentType() {
        return MediaType.parse(getContentType());
    }

    @Override
    public void writeTo(@NotNull BufferedSink bufferedSink) throws IOException {
        bufferedSink.write(this.content);
        bufferedSink.flush();
    }
}

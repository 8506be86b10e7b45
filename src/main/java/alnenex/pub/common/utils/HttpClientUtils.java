/*
 * Static entry point for chunked file uploads. It obtains an OkHttpFileClientUtils instance from
 * ServiceSingleFactory and forwards the URL, headers, form parameters and the start and end byte
 * range unchanged.
 */
package alnenex.pub.common.utils;

import alnenex.common.factory.ServiceSingleFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class HttpClientUtils {

    /**
     * 分片上传文件，由OkHttpFileClientUtils.sendHttpPost执行
     */
    public static JSONObject httpPostFile(String url, Map<String, Object> headerMaps, Map<String, Object> paramMaps,
                                          File file, long start, long end) throws IOException {
        return ServiceSingleFactory.getInstance(OkHttpFileClientUtils.class)
                .sendHttpPost(url, headerMaps, paramMaps, file, start, end);
    }
}

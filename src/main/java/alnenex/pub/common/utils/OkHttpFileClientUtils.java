/*
 * Uploads one file per request as a multipart POST over a single lazily built, SSL-configured
 * OkHttp client and returns the server's JSON reply. sendHttpPost builds the URL, the headers and
 * a streaming file part. sendFileHttpPost then registers the Call in callMap under the request's
 * messageId, so cancelCall can stop it from another thread while execute() blocks.
 * handlerFileResponse parses the reply and cancels the call when the status or the reply code does
 * not show success. Failures come back as a JSON object with code -1, except I/O errors from
 * opening the file in sendHttpPost, which are thrown.
 */
package alnenex.pub.common.utils;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import alnenex.common.utils.HttpsUtils;
import alnenex.common.utils.PropertyHelper;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;


import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * 文件传输工具类
 */
public class OkHttpFileClientUtils {

	private static final Logger logger = (Logger) LoggerFactory.getLogger(OkHttpFileClientUtils.class);
	
	/**
	 * Holds only uploads in flight: sendFileHttpPost adds each call before execute and removes it
	 * again in its finally.
	 */
	private static final Map<String, Call> callMap = new ConcurrentHashMap<>(100);
	
	private static volatile OkHttpClient fileClient = null;

	private static String osTypeHeader = null;

	/**
	 * @description 取消任务，清除call
	 */
	public static void cancelCall(String messageId) {
		// Cancelling a running execute() makes it throw an IOException, which sendFileHttpPost
		// turns into its code -1 reply; null or unknown ids do nothing.
		if(messageId != null){
			synchronized (callMap){
				if(callMap.containsKey(messageId)){
					try{
						Call call = callMap.get(messageId);
						if(call != null && !call.isCanceled()){
							call.cancel();
						}
					}catch(Exception e){}
					callMap.remove(messageId);
					logger.info("任务取消，清除call"+messageId);
				}
			}
		}
	}
	
    /** 获取 */
    private static OkHttpClient getFileClient(Integer timeout) {
        if (fileClient == null) {
            synchronized (OkHttpFileClientUtils.class) {
                if (fileClient == null) {
                    //获取https秘钥信息
                    HttpsUtils.SSLParams sslParams = HttpsUtils.getSslSocketFactory(null,null,null);
                    //创建一个OkHttpClient对象
                    OkHttpClient.Builder builder=new OkHttpClient.Builder();
                    //失败重试
                    builder.retryOnConnectionFailure(true);
                    
                    // Reading the reply fails after 10 s without data; the pool keeps no idle
                    // connections, so each upload opens a new connection.
                    builder.connectTimeout(10, TimeUnit.SECONDS)
                    	   .readTimeout(10, TimeUnit.SECONDS);
                    
                    //连接池 连接数
                    builder.connectionPool(new ConnectionPool(0,150,TimeUnit.SECONDS));
                    
                    builder.sslSocketFactory(sslParams.sSLSocketFactory,sslParams.trustManager);

                    fileClient=builder.build();
        			// These limits govern enqueued calls such as those from deliveryResult, at
        			// most one per host at a time; the blocking execute() used for uploads is not
        			// held back by them.
        			fileClient.dispatcher().setMaxRequests(100);
        			fileClient.dispatcher().setMaxRequestsPerHost(1);
                }
            }
        }
        return fileClient;
    }
    
    /** 
	 * 转换参数类型
	 * 
	 * @param paramMaps
	 * @return
	 */
	private static String getParamsInStr(Map<String, Object> paramMaps) {
		// Gives k1=v1&k2=v2&time=<millis>; a null map throws, and an empty map gives only the time
		// pair.
		StringBuilder builder = new StringBuilder();
		for (String key : paramMaps.keySet()) {
			builder.append(key + "=" + paramMaps.get(key) + "&");
		}
		builder.append("time=" + System.currentTimeMillis());
		return builder.toString();
	}
	
	/**
	 * The callback receives the raw Response on an OkHttp thread and must close it; with a null
	 * callback the outcome is dropped.
	 */
	private void deliveryResult(Call call,ResultCallback callback){
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(callback!=null)
                  callback.onError(call, e);
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(callback!=null)
                  callback.onSuccess(response);
            }
        });
    }
	
	public static abstract class ResultCallback<T> {

		/**
		 * T read from the anonymous subclass's declaration; a raw subclass makes the constructor
		 * throw.
		 */
		public Type mType;

        public ResultCallback() {
            mType = getSuperclassTypeParameter(getClass());
        }

        private static Type getSuperclassTypeParameter(Class<?> subclass) {
            Type superclass = subclass.getGenericSuperclass();
            if (superclass instanceof Class) {
                throw new RuntimeException("Miss type parameter");
            }
            ParameterizedType parameterized = (ParameterizedType) superclass;
            return parameterized.getActualTypeArguments()[0];
        }

        public abstract void onSuccess(T response);
        public abstract void onError(Call call, IOException e);
    }
	
	/**
	 * Stores the part of the first Set-Cookie header before its first ';' in PropertyHelper, both
	 * in memory and in the persisted properties.
	 */
	private void writeBackCookie(Response response) {
		Headers headers = response.headers();
		List<String> cookieList = headers.values("Set-Cookie");
		if (cookieList != null && cookieList.size() > 0) {
			String session = cookieList.get(0);
			if (StrUtil.isNotBlank(session)) {
				String cookie = session.substring(0, session.indexOf(";"));
				PropertyHelper.cookie = cookie;
				PropertyHelper.updateProperties("cookie", cookie);
			}
		}
	}
	
	/**
	 * paramMaps must hold messageId, which also keys the call for cancellation, and header values
	 * go in through toString. The whole file is sent as one part, named uploadFile when a bakId
	 * parameter is present and file otherwise.
	 */
	public JSONObject sendHttpPost(String httpUrl, Map<String,Object> headerMaps,Map<String,Object> paramMaps,File file, long start, long end) throws IOException {
		//构建请求的url
		Request.Builder requestBuilder = new Request.Builder().url(httpUrl + "?" + getParamsInStr(paramMaps));
		//添加header
		for(String key : headerMaps.keySet()){
			requestBuilder.addHeader(key, headerMaps.get(key).toString());
		}
		requestBuilder.addHeader("Accept-Language","zh-CN,zh;q=0.9");
		// identity asks the server not to compress its reply.
		requestBuilder.addHeader("Accept-Encoding","identity"); 
		requestBuilder.addHeader("Connection","keep-alive");  
		//指定Cookie
		if(PropertyHelper.cookie != null){
			requestBuilder.addHeader("Cookie",PropertyHelper.cookie);
		}
		
		long mTotalLength = end - start;
		MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		String uploadName = "file";
		if(paramMaps.get("bakId") != null){
			uploadName = "uploadFile";
		}
		
		// The stream opened here is closed in writeTo once the body has been written.
		InputStream is = new FileInputStream(file);
		MediaType mediaType = MediaType.parse("application/octet-stream");  
		multipartBuilder.addFormDataPart(uploadName, file.getName(), create(mediaType, is));
		
		RequestBody requestBody = multipartBuilder.setType(MultipartBody.FORM).build();
		Request request = requestBuilder.post(requestBody).build();
		return sendFileHttpPost(request,paramMaps.get("messageId").toString());
	}
	
	public static RequestBody create(MediaType mediaType, InputStream inputStream) {
		return new RequestBody() {
			@Override
			public MediaType contentType() {
				return mediaType;
			}
			
			@Override
			public long contentLength() {
				try {
					// Reports the stream's available() count as the body length, or 0 if that call
					// fails.
					return inputStream.available();
				} catch (IOException e) {
					return 0;
				}
			}
			
			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				Source source = null;
				try {
					// Streams the file straight into the request without holding it in memory; a
					// write error is logged, not rethrown, and closing the source also closes the
					// file stream.
					source = Okio.source(inputStream);
					sink.writeAll(source);
					sink.flush();
					logger.info("source写入完成");
				} catch (Exception e) {
					logger.error("写入异常：",e);
				} finally {
					IoUtil.close(source);
				}
			}
		};
	}

	private JSONObject sendFileHttpPost(Request request,String messageId)  {

		//1.创建client
		OkHttpClient client = getFileClient(null);

		Call call = client.newCall(request);
		if(messageId != null){
			// Registered before execute so that cancelCall can reach the call while this thread is
			// blocked.
			callMap.put(messageId, call);
		}
		Response response = null;
		long st = System.currentTimeMillis();
		
		try {
			response = call.execute();
			// The reply from handlerFileResponse is returned only after the finally below has run.
			return this.handlerFileResponse(response, call);
		} catch (EOFException eofEx) {
			logger.info("传输文件失败",eofEx);
		} catch (IOException e) {
			logger.info("传输文件失败",e);
		} catch (Exception e) {
			logger.error("okhttp POST 接口请求失败 -->> ", e);
		} finally {
			if(response != null) response.close();
			// Always drops the id from callMap, cancelling the call first if it is not already
			// cancelled; a null id is ignored.
			OkHttpFileClientUtils.cancelCall(messageId);
		}
		
		// Reached only when an exception was caught; the printed duration is in whole seconds.
		long endTMs = System.currentTimeMillis();
		System.out.println("sendFileHttpPost"+(endTMs - st) / 1000);
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("code", -1);
		jsonObject.put("info", "接口请求失败");
		return jsonObject;
	}
	
	/**
	 * Returns the parsed reply whenever a 2xx response has a body, cancelling the call when its
	 * code is not 1; a non-2xx status cancels the call and yields the code -1 object. A body that
	 * is not a JSON object, or one with no code field, throws JSONException, which reaches
	 * sendFileHttpPost's generic catch.
	 */
	private JSONObject handlerFileResponse(Response response, Call call) {
		JSONObject jsonObject = null;
		try {
			if(!response.isSuccessful()){ // 请求失败时处理
				logger.error("okhttp POST 接口请求失败 -->> " + response.toString());
				if(!call.isCanceled())
					call.cancel();
			}else { // 请求成功时处理
				ResponseBody body = response.body();
				if (body != null) {
					String responseContent = body.string();
					logger.info("okhttp 返回结果 -->>" + new JSONObject(responseContent));
					jsonObject = new JSONObject(responseContent);
					
					if(jsonObject.getInt("code") != 1){
						call.cancel();
					}
					return jsonObject;
				}
			}
		} catch (IOException e) {
			logger.error("okhttp POST 接口请求失败 -->> ", e);
		} finally {
			// Closes the body on every path, the early return included.
			if(response != null) IoUtil.close(response.body());
		}
		
		if(jsonObject == null){
			jsonObject = new JSONObject();
			jsonObject.put("code", -1);
			jsonObject.put("info", "接口请求失败");
		}
		return jsonObject;
	}
	
}

/*
 * Sends HTTP requests through two shared OkHttp clients, each built lazily on first use. The plain
 * client from getHttpClient serves doGet, getAsync and doPost. The SSL-configured client from
 * getClient, with a larger pool, serves doHttpsPost and downloads. Requests run synchronously,
 * parse JSON bodies with org.json and report failure as ResultMsg.failed(), a null result or false
 * instead of throwing. A session cookie in PropertyHelper.cookie is sent on every POST, and doPost
 * refreshes it from Set-Cookie when the reply's code is 1.
 */
package alnenex.pub.common.utils;

import ch.qos.logback.classic.Logger;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.OsInfo;
import cn.hutool.system.SystemUtil;

import alnenex.common.result.msg.ResultMsg;
import alnenex.common.utils.HttpsUtils;
import alnenex.common.utils.PropertyHelper;
import alnenex.pub.common.enums.Yn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;


import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class OkHttpClientUtils {

	private static final Logger logger = (Logger) LoggerFactory.getLogger(OkHttpClientUtils.class);

	/**
	 * Calls keyed by message id; cancelCall and isCancel also lock on it, so the lookup and the
	 * removal happen as one step.
	 */
	private static final Map<String, Call> callMap = new ConcurrentHashMap<>(100);

	/**
	 * Built once by getClient under double-checked locking; volatile so another thread never sees
	 * a partly built client.
	 */
	private static volatile OkHttpClient client = null;

	private static volatile OkHttpClient httpclient = null;

	/**
	 * Set only during getHttpClient's first build, so it stays null until that client has been
	 * requested, and also on an OS that is not Windows, Linux or Mac.
	 */
	private static String osTypeHeader = null;

	/**
	 * @description 取消任务，清除call
	 */
	public static void cancelCall(String messageId) {
		// A null id or an id that is not in the map does nothing; an exception from cancel is
		// swallowed so that the entry is still removed and logged.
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
	
    /**
     * 获取
     * @return
     */
    private static OkHttpClient getClient( ) {
        if (client == null) {
            synchronized (OkHttpClientUtils.class) {
                if (client == null) {
                    //获取https秘钥信息
                    HttpsUtils.SSLParams sslParams = HttpsUtils.getSslSocketFactory(null,null,null);
                    //创建一个OkHttpClient对象
                    OkHttpClient.Builder builder=new OkHttpClient.Builder();
                    //失败重试
                    builder.retryOnConnectionFailure(true);
                    // The 10 s call timeout bounds the whole call, connecting included, so a
                    // request ends within 10 s even though connecting alone is allowed 60 s; the
                    // pool keeps up to 100 idle connections for 50 s.
                    builder.connectTimeout(60 * 1000l,TimeUnit.MILLISECONDS)
                            .callTimeout(10 * 1000l,TimeUnit.MILLISECONDS);
                    //连接池 连接数
                    builder.connectionPool(new ConnectionPool(100, 50, TimeUnit.SECONDS));
                    builder.sslSocketFactory(sslParams.sSLSocketFactory,sslParams.trustManager);
                    client=builder.build();
                	
                	// These limits apply to enqueued calls: 100 in all and 10 per host; calls made
                	// with execute() are not queued by them.
                	client.dispatcher().setMaxRequests(100);
        			client.dispatcher().setMaxRequestsPerHost(10);
                }
            }
        }
        return client;
    }
    
    /** 
	 * GET请求
	 * 
	 * @param get_url  路径
	 * @param get_data 参数值
	 * @return
	 */
	 public ResultMsg doGet(String get_url, Map<String, Object> get_data) {		
		// Builds url?k=v&...&time=millis, so get_data must not be null, and the time pair makes
		// every URL unique.
		String data_params = getParamsInStr(get_data);
		String data_url = get_url + "?" + data_params;
		
		//2.请求体   
		Request request = new Request.Builder().url(data_url).get().build();		
		Call call = getHttpClient().newCall(request);
		String result;
		ResultMsg resultMsg = null;
		Response response = null;
		try {
			//3.回调执行 
			response = call.execute();
			
			if(response.isSuccessful()){
				ResponseBody body = response.body();
				if (body != null) {
					// 返回的结果为JSON字符串时的解析
					result = body.string();
					try {
						// A body that parses as a JSON object is wrapped as one; anything else,
						// such as plain text or a JSON array, falls back to the raw string.
						JSONObject jsonObject = new JSONObject(result);
						resultMsg = ResultMsg.success(jsonObject);
					} catch (Exception e) {
						resultMsg = ResultMsg.success(result);
					}
				}else {
					ResultMsg.success();
				}
				body.close();
			}else {	
				logger.error("okhttp POST 接口请求失败 -->> " + response.toString());
				// A non-2xx status gives failed() without reading the body.
				resultMsg = ResultMsg.failed();
			}
		} catch (Exception e) {
			// Network errors, timeouts and cancellations are logged and mapped to failed(), so
			// callers never see an exception.
			logger.error("网络GET请求失败！提示信息："+e.getMessage());
			resultMsg = ResultMsg.failed();
		} finally {
			// Closes the response on every path; hutool's close ignores null, which covers the
			// case where execute threw.
			IoUtil.close(response);
		}
		return resultMsg;
		
	 }
	
    /**
     * Builds the plain client once, with a 5 s connect timeout, a 10 s whole-call timeout and the
     * default pool; the same locked block picks the x-cume header value from the host OS, so that
     * value is fixed for the process.
     */
    private static OkHttpClient getHttpClient( ) {
        if (httpclient == null) {
            synchronized (OkHttpClientUtils.class) {
                if (httpclient == null) {
                    //创建一个OkHttpClient对象
                    OkHttpClient.Builder httpBuilder=new OkHttpClient.Builder();
                    httpclient = httpBuilder.connectTimeout(5 * 1000l,TimeUnit.MILLISECONDS).
                            callTimeout(10 * 1000l,TimeUnit.MILLISECONDS).build();

					OsInfo osInfo = SystemUtil.getOsInfo();
					if(osInfo.isWindows()){
						osTypeHeader = "appName=AlneNexOpenWin;appVersion=100108";
					}
					if(osInfo.isLinux()){
						osTypeHeader = "appName=AlneNexOpenLinux;appVersion=100108";
					}
					if(osInfo.isMac()){
						osTypeHeader = "appName=AlneNexOpenMac;appVersion=100108";
					}
                }
            }
        }
        return httpclient;
    }
	
	 /** 
	 * 转换参数类型
	 * 
	 * @param paramMaps
	 * @return
	 */
	 private static String getParamsInStr(Map<String, Object> paramMaps) {
		// Example: {a=1, b=x} gives a=1&b=x&time=1700000000000 in the map's iteration order; keys
		// and values go in as toString text without URL encoding, and an empty map gives only the
		// time pair.
		StringBuilder builder = new StringBuilder();
		for (String key : paramMaps.keySet()) {
			builder.append(key + "=" + paramMaps.get(key) + "&");
		}
		builder.append("time=" + System.currentTimeMillis());
		return builder.toString();
	 }
	
	 /**
	  * True only while a call is registered for the id and has not yet been cancelled.
	  */
	 private boolean isCancel(String messageId){
		if(messageId != null){
		    synchronized (callMap){
				if(callMap.containsKey(messageId)){
					Call call = callMap.get(messageId);
					if(call != null && !call.isCanceled()){
						return true;
					}
			   	}
		   	}
		}
		return false;
	 }

    /**
     * The URL is used as given, without the time parameter; the outcome arrives on an OkHttp
     * worker thread through deliveryResult.
     */
    public void getAsync(String url,ResultCallback callback) {
        //2.请求体   
        Request request = new Request.Builder().url(url).build();        
        //3.发起请求
        Call call = getHttpClient().newCall(request);
        deliveryResult(call, callback);
    }
    
    public static abstract class ResultCallback<T> {

    	/**
    	 * T as written in the subclass declaration, e.g. new ResultCallback<String>(){...} gives
    	 * String.class.
    	 */
    	public Type mType;

        public ResultCallback() {
            mType = getSuperclassTypeParameter(getClass());
        }

        private static Type getSuperclassTypeParameter(Class<?> subclass) {
            Type superclass = subclass.getGenericSuperclass();
            // A raw subclass has a plain Class as its superclass, so no type argument can be read
            // and construction fails.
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
     * onSuccess gets the raw Response, not a converted T, and the callback then owns it and must
     * close it; with a null callback the outcome is dropped.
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

	/**
	 * Keeps only the name=value part of the first Set-Cookie header: "SID=abc; Path=/" becomes
	 * "SID=abc", and a value without ';' is kept whole. The result goes to PropertyHelper.cookie
	 * for later requests and is also written to the persisted properties.
	 */
	private void writeBackCookie(Response response) {
		Headers headers = response.headers();
		List<String> cookieList = headers.values("Set-Cookie");
		if (cookieList != null && cookieList.size() > 0) {
			String session = cookieList.get(0);
			if (StrUtil.isNotBlank(session)) {
				int end = session.indexOf(";");
				String cookie = end >= 0 ? session.substring(0, end) : session;
				PropertyHelper.cookie = cookie;
				PropertyHelper.updateProperties("cookie", cookie);
			}
		}
	}

	public JSONObject doPost(String url, JSONObject json) {
    	return doPost(url, json, null);
	}

	public JSONObject doPost(String url, JSONObject json, Integer isGzip) {
		// json must not be null; a null isGzip means no Accept-Encoding header is added.
		return doPost(url,json.toString(),isGzip);
	}
	
	public JSONObject doHttpsPost(String url, String json) {
    	return doHttpsPost(url,json,null);
	}

	public JSONObject doPost(String url, String json) {
		return doPost(url, json, null);
	}

	public JSONObject doPost(String url, String json,Integer isGzip) {
		logger.info("okhttp请求URL -->>" + url);

		JSONObject responseEntity = null;
		//1.创建client
		OkHttpClient client = getHttpClient();
		Response response = null;
		try {
			//2.请求体
			Request.Builder requestBuilder = new Request.Builder().url(url);
			//指定Cookie
			requestBuilder.addHeader("Cookie", StrUtil.nullToEmpty(PropertyHelper.cookie));
			requestBuilder.addHeader("Content-Type","application/json");
			requestBuilder.addHeader("x-cume",osTypeHeader);
			// equals is called on the enum's type, so a null isGzip simply skips the header.
			if(Yn.Y.getType().equals(isGzip)){
				requestBuilder.header("Accept-Encoding", "gzip");
			}
			// MediaType  设置Content-Type 标头中包含的媒体类型值
			RequestBody requestBody = RequestBody.create(json,
					MediaType.parse("application/json; charset=utf-8"));

			Request request = requestBuilder.post(requestBody).build();

			Call call = client.newCall(request);
			//3.执行
			response = call.execute();
			
			if(response.isSuccessful()){ // 请求成功时处理
				ResponseBody body = response.body();
				// Only a reply whose code field is 1 refreshes the cookie; if code is missing,
				// getInt throws, the catch logs it, and the already parsed object is still
				// returned.
				if (body != null) {
					// 返回的结果为JSON字符串时的解析
					responseEntity = new JSONObject(body.string());
					
					// 保存返回获取cookie值
					if(responseEntity.getInt("code") == 1) this.writeBackCookie(response);
					logger.info("okhttp 返回结果 -->>" + responseEntity.toString());
				}
				body.close();
			}else { // 请求失败时处理
				logger.error("okhttp POST 接口请求失败 -->> ");
				response.close();
			}

		} catch (Exception e) {
			logger.error("okhttp POST 接口请求失败 -->> ", e);
		} finally {
			IoUtil.close(response);
		}
		// Null means a non-2xx status, an empty body or an error before parsing finished.
		return responseEntity;
	}
	
	/**
	 * Same flow as doPost but on the SSL-configured client, without the Content-Type and x-cume
	 * headers and without saving a new cookie.
	 */
	public JSONObject doHttpsPost(String url, String json,Integer isgzip) {
		logger.info("okhttp请求URL -->>" + url);
		
		JSONObject responseEntity = null;
		//1.创建client
		OkHttpClient client = getClient();
		Response response = null;
		try {
			//2.请求体       
			Request.Builder requestBuilder = new Request.Builder().url(url);
			//指定Cookie
			requestBuilder.addHeader("Cookie", StrUtil.nullToEmpty(PropertyHelper.cookie));
			if(Yn.Y.getType().equals(isgzip))
        	  requestBuilder.header("Accept-Encoding", "gzip");
			/**
	         * 发送JSON格式的参数
	         */
			MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			RequestBody formBody = RequestBody.create(json, JSON);
			
			Request request = requestBuilder.post(formBody).build();
			
			Call call = client.newCall(request);
			//3.执行
			response = call.execute();
			
			if(response.isSuccessful()){ // 请求成功时处理
				ResponseBody body = response.body();
				if (body != null) {
					// 返回的结果为JSON字符串时的解析
					responseEntity = new JSONObject(body.string());
					
					logger.info("okhttp 返回结果 -->>" + responseEntity.toString());
				}
				body.close();
			}else { // 请求失败时处理
				logger.error("okhttp POST 接口请求失败 -->> " + response.toString());
				response.close();
			}

		} catch (Exception e) {
			logger.error("okhttp POST 接口请求失败 -->> ", e);
		}  finally {
			IoUtil.close(response);
		}
		return responseEntity;
	}

	/**
	 * 网络文件下载
	 * @param sourceUrl 下载资源 url
	 * @param localPath 下载资源的本地路径
	 * @return 下载是否成功
	 */
	public boolean downloadFileByUrl(String sourceUrl, String localPath) {

		File localFile = new File(localPath);

		Request request = new Request.Builder()
				.url(sourceUrl)
				.build();
		// newBuilder shares the pool and dispatcher of the getClient client but sets a call
		// timeout of 0, meaning no limit, so large downloads are not cut off at 10 s;
		// try-with-resources closes the response.
		try (Response response = getClient().newBuilder().callTimeout(0, TimeUnit.MILLISECONDS).build().newCall(request).execute()) {
			// Only exactly 200 counts as success; other 2xx codes such as 206 are logged and
			// return false.
			if (response.code() == 200) {
				InputStream input = response.body().byteStream();

				// Overwrites any existing file; true is returned only after the whole stream has
				// been copied.
				Files.copy(
						input,
						localFile.toPath(),
						StandardCopyOption.REPLACE_EXISTING
				);

				return true;
			} else {
				logger.error(response.code() + ":" + response.message());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return false;
	}
}

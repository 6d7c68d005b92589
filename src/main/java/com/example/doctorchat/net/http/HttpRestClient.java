/*
 * Sends POST requests on a pool of daemon threads and reports each outcome to an
 * AsyncHttpResponseHandler on the main thread. Each doHttp method takes its endpoint from
 * HApplication's HttpUrls and goes through post, which form-encodes RequestParams, or calls
 * request directly for a JSON body. request copies the shared headers, adds terminalId, calls
 * onStart on the main thread and runs the connection in the pool. It then posts back one onSuccess
 * or onFailure, followed by onFinish.
 */
package com.example.doctorchat.net.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.doctorchat.ui.app.HApplication;
import com.example.doctorchat.utils.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * HTTP 请求: 后台线程用 HttpURLConnection 发送, 回调回到主线程
 */
public class HttpRestClient {

	/** 设备标识, 历史消息请求带上 */
	public static String mKey = "";

	/**
	 * Shared by every request; access is locked on the map itself, and request works on a copy, so
	 * later changes do not affect a request already queued.
	 */
	private static final Map<String, String> mHeaders = new LinkedHashMap<String, String>();

	/**
	 * Daemon threads keep pending requests from holding the process open; the cached pool starts a
	 * thread for each concurrent request and reuses idle ones.
	 */
	private static final ExecutorService mPool = Executors
			.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "HttpRestClient");
					t.setDaemon(true);
					return t;
				}
			});

	public static void addHttpHeader(String name, String value) {
		synchronized (mHeaders) {
			// A null value is stored as an empty header value rather than removing the header.
			mHeaders.put(name, value == null ? "" : value);
		}
	}

	public static String getDeviceId(Context context) {
		// Also overwrites the shared mKey with the IMEI that SystemUtils reports.
		mKey = SystemUtils.getIMEI(context);
		return mKey;
	}

	public static HttpUrls getmHttpUrls() {
		return HApplication.getHttpUrls();
	}

	private static final String FORM = "application/x-www-form-urlencoded; charset=UTF-8";

	private static void post(String url, RequestParams params,
			AsyncHttpResponseHandler handler) {
		// With null params the body is empty but is still posted with the form content type.
		request(url, (params == null ? "" : params.getParamString()), FORM, handler);
	}

	public static void doHttpSENDCODE(RequestParams p, JsonHttpResponseHandler h) {
		post(getmHttpUrls().SENDCODE, p, h);
	}

	public static void doHttpREGIST(RequestParams p, JsonHttpResponseHandler h) {
		post(getmHttpUrls().REGIST, p, h);
	}

	public static void doHttpFOGETPSW(RequestParams p, JsonHttpResponseHandler h) {
		post(getmHttpUrls().FOGETPSW, p, h);
	}

	public static void doHttpUPDATEPHONENUM(RequestParams p, JsonHttpResponseHandler h) {
		post(getmHttpUrls().UPDATEPHONENUM, p, h);
	}

	public static void doHttpUPDATEPSW(RequestParams p, JsonHttpResponseHandler h) {
		post(getmHttpUrls().UPDATEPSW, p, h);
	}

	public static void doHttpUPDATECUSMESG(RequestParams p, JsonHttpResponseHandler h) {
		post(getmHttpUrls().UPDATECUSMESG, p, h);
	}

	public static void doHttpSYSSETTING(RequestParams p, JsonHttpResponseHandler h) {
		post(getmHttpUrls().SYSSETTING, p, h);
	}

	public static void doHttpcusSuggestion(RequestParams p, JsonHttpResponseHandler h) {
		post(getmHttpUrls().CUSSUGGESTION, p, h);
	}

	public static void doHttpcreateOrder(RequestParams p, JsonHttpResponseHandler h) {
		post(getmHttpUrls().CREATEORDER, p, h);
	}

	public static void doHttpPAYMENTMESG(RequestParams p, JsonHttpResponseHandler h) {
		post(getmHttpUrls().PAYMENTMESG, p, h);
	}

	public static void doHttpLOADEDOFFLINEMESSAGE(RequestParams p, JsonHttpResponseHandler h) {
		post(getmHttpUrls().LOADEDOFFLINEMESSAGE, p, h);
	}

	public static void doHttpMESGHISTORY(RequestParams p, JsonHttpResponseHandler h) {
		post(getmHttpUrls().MESGHISTORY, p, h);
	}

	public static void doHttpXYWENZHENHIS(RequestParams p, JsonHttpResponseHandler h) {
		post(getmHttpUrls().XYWENZHENHIS, p, h);
	}

	public static void doHttpINICHOUJIANG(RequestParams p, JsonHttpResponseHandler h) {
		post(getmHttpUrls().INICHOUJIANG, p, h);
	}

	/** 客户由请求头 username (游客为 terminalId) 确定 */
	public static void doHttpINTELLIGENCEBALL(JsonHttpResponseHandler h) {
		post(getmHttpUrls().INTELLIGENCEBALL, null, h);
	}

	/** 虚拟医生, 请求体为JSON */
	public static void doHttpVirtualDoctor(JSONObject json, JsonHttpResponseHandler h) {
		// The JSON is turned into text here, on the caller's thread, and sent as the UTF-8 body.
		request(getmHttpUrls().VIRTUALDOCTOR, json.toString(),
				"application/json; charset=UTF-8", h);
	}

	/** 版本检查: 返回 "" (已是最新) 或 JSON 文本 */
	public static void doHttpUpdate(AsyncHttpResponseHandler h) {
		RequestParams p = new RequestParams();
		p.put("version", HApplication.getAppVersionName());
		post(getmHttpUrls().UPDATE, p, h);
	}

	private static void request(final String url, final String body,
			final String contentType, final AsyncHttpResponseHandler handler) {
		final Map<String, String> headers;
		synchronized (mHeaders) {
			headers = new LinkedHashMap<String, String>(mHeaders);
		}
		String terminalId = HApplication.getDeviceNumber();
		// Added after the copy, so it replaces any terminalId in the shared headers; a null device
		// number is sent as an empty value.
		headers.put("terminalId", terminalId == null ? "" : terminalId);
		final Handler main = new Handler(Looper.getMainLooper());
		final Runnable work = new Runnable() {
			@Override
			public void run() {
				int status = 0;
				String content = null;
				Throwable error = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", contentType);
					for (Map.Entry<String, String> e : headers.entrySet()) {
						conn.setRequestProperty(e.getKey(), e.getValue());
					}
					OutputStream os = conn.getOutputStream();
					os.write(body.getBytes("UTF-8"));
					os.close();
					status = conn.getResponseCode();
					// Only 2xx counts as success; any other status reads the error stream and
					// reports an IOException such as "HTTP 500" along with that body.
					boolean ok = status >= 200 && status < 300;
					content = readAll(ok ? conn.getInputStream() : conn.getErrorStream());
					if (!ok) {
						error = new IOException("HTTP " + status);
					}
				} catch (Throwable e) {
					// Any thrown failure ends here, including timeouts after 15 s to connect or 30
					// s waiting on a read; content is then still null.
					error = e;
				} finally {
					if (conn != null) {
						// disconnect runs on every path, failures included, before the result is
						// handed to the main thread.
						conn.disconnect();
					}
				}
				final int fStatus = status;
				final String fContent = content;
				final Throwable fError = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (fError == null) {
								handler.onSuccess(fStatus, fContent);
							} else {
								handler.onFailure(fError, fContent);
							}
						} finally {
							// onFinish runs even when onSuccess or onFailure throws; that
							// exception still propagates afterwards on the main thread.
							handler.onFinish();
						}
					}
				});
			}
		};
		// onStart must run on the main thread before the work is queued, so a call from another
		// thread posts both steps there and the request starts one main-loop turn later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			handler.onStart();
			mPool.execute(work);
		} else {
			main.post(new Runnable() {
				@Override
				public void run() {
					handler.onStart();
					mPool.execute(work);
				}
			});
		}
	}

	private static String readAll(InputStream in) throws IOException {
		// getErrorStream can return null when the server sent no body; that case becomes an empty
		// string.
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		in.close();
		// The whole body is buffered in memory and decoded as UTF-8, whatever charset the response
		// declares.
		return bos.toString("UTF-8");
	}
}

/*
 * Drives login over the shared socket. login builds a JSON request with credentials and device
 * info and sends it as socket code 10001, or asks the socket to connect when it is not connected.
 * setLoginInfo handles the server's reply: it moves loginState from LOGINING to LOGIN_OK, parses
 * the user, and starts offline-message loading and the HTTP headers. A success reply is accepted
 * only after login has set LOGINING. Logout, the static logged-in checks and location-based
 * weather reporting also live here.
 */
package com.example.doctorchat.socket;

import android.os.Build;

import com.example.doctorchat.entity.User;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.net.http.JsonHttpResponseHandler;
import com.example.doctorchat.net.http.RequestParams;
import com.example.doctorchat.service.CoreService;
import com.example.doctorchat.ui.app.HApplication;
import com.example.doctorchat.ui.views.MyEvent;
import com.example.doctorchat.utils.BaiduLocationManager;
import com.example.doctorchat.utils.HStringUtil;
import com.example.doctorchat.utils.MD5Utils;
import com.example.doctorchat.utils.SharePreUtils;
import com.example.doctorchat.utils.ThreadManager;
import com.socks.library.KLog;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginServiceManeger extends IMManager {
	/**
	 * Eager singleton; instance() returns this object, and the static login checks read it.
	 */
	private static LoginServiceManeger inst = new LoginServiceManeger();
	private User mLoginEntity;
	private String userName;
	private String password;
	private final String TAG = "LoginServiceManeger";
	public static LoginServiceManeger instance() {
		return inst;
	}

	/**
	 * Starts at NONE; login sets LOGINING, a success reply sets LOGIN_OK, and loginOut resets it
	 * to NONE.
	 */
	public LoginEvent.Event loginState = LoginEvent.Event.NONE;
	SocketManager manager;

	/**
	 * Every connect, disconnect and connection check in this class goes through the manager taken
	 * from SocketManager.init().
	 */
	public LoginServiceManeger() {
		manager=SocketManager.init();
	}
	
	public synchronized void login(String userName, String password) {
		this.userName = userName;
		this.password = password;
		login();
	}

	/**
	 * Logs in with an empty phone and password, which also skips saving credentials to
	 * preferences.
	 */
	public synchronized void loginEmpty() {
		this.userName = "";
		this.password = "";
		login();
	}
	
	/**
	 * Clears only the cached credentials; no request is sent and loginState is unchanged.
	 */
	public void clearAccountPswd(){
		this.userName = "";
		this.password = "";
	}

	/**
	 * Adds a client_info object holding app version, OS name and release, device model and locale
	 * to data, then returns data. If any put throws, null is returned instead.
	 */
	private JSONObject initConfig(JSONObject data) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ProjectVersion", HApplication.getAppVersionName());
			jsonObject.put("OSName", "Android");
			jsonObject.put("OSSYstemVersion", android.os.Build.VERSION.RELEASE);
			jsonObject.put("OSDeviceName", android.os.Build.MODEL);
			jsonObject.put("OSLocale", HApplication.getAppResources()
					.getConfiguration().locale.toString());
			data.put("client_info", jsonObject);
		} catch (JSONException e) {
			data = null;
		}
		return data;
	}

	public synchronized void login() {
		
		// A non-empty password of at most 12 characters is replaced by its MD5 digest. Longer
		// values are sent unchanged, so a field value already longer than 12 characters is not
		// hashed again on a later login.
		if (!"".equals(password) && password.length() <= 12) {
			password = MD5Utils.getMD5(password);
		}
		// isReconnect is "0" when the previous state was LOGIN_OK and "1" otherwise. It is read
		// before loginState is overwritten with LOGINING.
		String state = "1";	
		if (loginState == LoginEvent.Event.LOGIN_OK) {
			state = "0";
		}
		loginState = LoginEvent.Event.LOGINING;

		// When connected, the request is sent now. Otherwise only connect() is called, no request
		// goes out in this call, and loginState stays LOGINING.
		if (manager.isConnected()) {
			try {
				// Credentials are saved to preferences only when both are non-empty, so an empty
				// login leaves the saved pair as it was.
				if(!HStringUtil.isEmpty(userName)&&!HStringUtil.isEmpty(password)){
					KLog.d("===发送账号密码登陆");
					SharePreUtils.saveAcctorPaswd(ctx, new String[]{userName,password});
				}else{
					KLog.d("===发送无账号密码登陆");
				}			
				// The request carries phone, password, terminal id type, client flag, device
				// number and reconnect flag, plus client_info from initConfig, and is sent as
				// socket code 10001.
				JSONObject params = new JSONObject();
				params.put("phone", userName);
				params.put("customerPassword", password);
				params.put("terminalidtype", "1");
				params.put("isClient", "1");
				params.put("TERMINALID", HApplication.getDeviceNumber());
				params.put("isReconnect", state);

				// 登陆请求
				SocketManager.sendSocketParams(initConfig(params),
						10001);

			} catch (JSONException e) {
				KLog.d("=======登陆数据错误" + e.toString());
			}

		} else {
			KLog.d("=======发送链接");
			manager.connect();
		}
	}

	/**
	 * Marks the user logged out in preferences, clears app data and resets loginState to NONE. The
	 * disconnect runs on a pooled background thread, and only when the socket reports connected.
	 */
	public synchronized void loginOut() {
		SharePreUtils.saveUserStatues(false, ctx);
		HApplication.clearAll();
		loginState = LoginEvent.Event.NONE;
		// 断线
		if (manager.isConnected()) {
			ThreadManager.getInstance().createLongPool()
					.execute(new Runnable() {
						@Override
						public void run() {
							manager.disConnect();
						}
					});

		}
	}

	/**
	 * Blanks the phone and password on the current user and marks the user logged out. A user must
	 * already be set, and isNoLogin returns true afterwards because the phone is empty.
	 */
	public synchronized void loginOutAccount() {
		mLoginEntity.PHONE_NUMBER = "";
		mLoginEntity.CUSTOMER_PASSWORD = "";
		SharePreUtils.saveUserStatues(false, ctx);
	}

	public User getLoginEntity() {
		return this.mLoginEntity;
	}

	/**
	 * 获取登陆id
	 */
	public String getLoginId() {
		// Null before any successful login or setUser.
		return this.mLoginEntity == null ? null
				: this.mLoginEntity.CUSTOMER_ID;
	}

	public void setLoginInfo(JSONObject jo) {
		// optInt yields 0 when code is missing, so a reply without code counts as a failure. A
		// code of 1 is accepted only while loginState is LOGINING, so a repeated success reply is
		// ignored; other codes do nothing.
		if (jo.optInt("code") == 0) {
			SharePreUtils.saveUserStatues(false, ctx);
			KLog.d("==登陆失败");
			CoreService.actionLoginError(ctx, jo);
		} else if (loginState == LoginEvent.Event.LOGINING
				&& 1 == jo.optInt("code")) {
			KLog.d("======登陆成功");
			loginState = LoginEvent.Event.LOGIN_OK;

			JSONObject infoJson = jo.optJSONObject("server_params");
			KLog.json(infoJson.toString());

			// The user must be parsed before loadOffLineMsg runs, because that request reads
			// getLoginId from this entity.
			mLoginEntity = User.parseFormat(infoJson);
			// 获取服务器通讯时间设置
			CoreService.actionTalkTimeOut(ctx, mLoginEntity.INTERVAL_TIME);
			SharePreUtils.saveUserStatues(true, ctx);
			MessageServiceManager.instance().loadOffLineMsg();
			CoreService.actionLoginSuccess(ctx);

			// Later HTTP requests carry the logged-in phone and password as headers.
			HttpRestClient.addHttpHeader("username",
					mLoginEntity.PHONE_NUMBER);
			HttpRestClient.addHttpHeader("password",
					mLoginEntity.CUSTOMER_PASSWORD);
			HttpRestClient.addHttpHeader("os_type", "1");
		}

	}

	@Override
	public void reset() {

	}

	@Override
	public void doOnStart() {

	}

	public LoginEvent.Event getLoginState() {
		return loginState;
	}

	public void setLoginState(LoginEvent.Event loginState) {
		this.loginState = loginState;
	}

	/**
	 * Posts the longitude (index 0) and latitude (index 1) with the login id. A code-1 reply is
	 * forwarded as a MyEvent tagged 119; other replies are dropped.
	 */
	private void sendLocation(String[] location) {
		KLog.d("======获取天气信息");
		RequestParams params = new RequestParams();
		params.put("Type", "updateClientCode");
		params.put("LNG", location[0]);
		params.put("LAT", location[1]);
		params.put("CUSTOMER_ID", LoginServiceManeger.instance().getLoginId());
		HttpRestClient.doHttpcreateOrder(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (response.optInt("code") == 1) {
					// 天气信息事件
					EventBus.getDefault().post(new MyEvent(response.toString(), 119));
				} 
			}
		});
	}

	/**
	 * When no location is cached, registers a callback and starts location. The callback stores
	 * the coordinates as strings in the application and sends them. Later calls reuse the cache,
	 * so location runs again only while the cache is null. A location failure is only logged.
	 */
	public void responWeatherInfo() {
		if (HApplication.getApplication().location == null) {
			KLog.d("======开始定位===");
			BaiduLocationManager.getInstance(ctx).setCallBack(
					new BaiduLocationManager.LocationListenerCallBack() {
						@Override
						public void locationListenerCallBack(double longitude,
								double latitude) {
							HApplication.getApplication().location = new String[] {
									longitude + "", latitude + "" };
							KLog.d("位置===" + longitude + " ==" + latitude);
							sendLocation(HApplication.getApplication().location);
						}

						@Override
						public void locationListenerCallBackFaile() {
							KLog.d("======获取地理位置失败");
						}
					});
			BaiduLocationManager.getInstance().startLocation();
		} else {
			sendLocation(HApplication.getApplication().location);
		}
	}
	
	public static boolean isLogined(){
		return !isNoLogin();
	}
	/**
	 * True when no user is held or its phone number is empty; isLogined is its negation.
	 */
	public static boolean isNoLogin() {
		return instance().getLoginEntity() == null || HStringUtil.isEmpty(instance().getLoginEntity().PHONE_NUMBER);

	}
	/**
	 * Replaces the current user and copies its phone and password into the login fields and
	 * preferences, so a later login() sends them.
	 */
	public void setUser(User user) {
		mLoginEntity=user;
		userName = user.PHONE_NUMBER;
		password = user.CUSTOMER_PASSWORD;
		SharePreUtils.saveAcctorPaswd(ctx, new String[]{userName, password});
	}


}

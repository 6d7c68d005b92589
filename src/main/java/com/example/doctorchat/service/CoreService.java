/*
 * Runs the long-lived background service that keeps the chat socket logged in, sends heartbeats,
 * retries login and relays server frames. Actions arrive as startService intents, from the static
 * helpers or from the service itself, and onStart dispatches them. Timed steps go through
 * mHandler, which turns delayed messages back into those intents. The login state held by
 * mLoginCtrol decides whether connectivity changes, socket connects and retry ticks log in again.
 * The flags keepCountTimeOut and reconnectScheduled, and the wake lock, are shared by the
 * heartbeat loop and the reconnect loop.
 */
package com.example.doctorchat.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.example.doctorchat.entity.MesgEvent;
import com.example.doctorchat.socket.HeartServiceManager;
import com.example.doctorchat.socket.LoginEvent;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.socket.MessageServiceManager;
import com.example.doctorchat.socket.OrderServiceManager;
import com.example.doctorchat.socket.XsocketHanlder;
import com.example.doctorchat.ui.app.HApplication;
import com.example.doctorchat.utils.BaiduLocationManager;
import com.example.doctorchat.utils.HStringUtil;
import com.example.doctorchat.utils.LogUtil;
import com.example.doctorchat.utils.LoginOutDialogActivity;
import com.example.doctorchat.utils.SharePreUtils;
import com.example.doctorchat.utils.ToastUtil;
import com.example.doctorchat.utils.WeakHandler;
import com.socks.library.KLog;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;
import org.xsocket.connection.INonBlockingConnection;

/**
 * Implements the socket listener interface, so the socket layer can call XsocketonConnect,
 * XsocketonDisconnect and XsocketonData on this instance.
 */
public class CoreService extends Service implements
        XsocketHanlder.XsocketHanlderListeren {

    public static final String TAG = "CoreService";
    
    /**
     * The service sends these action strings to itself, or other code sends them through the
     * static helpers; onStart compares the intent action against each one.
     */
    public static final String ACTION_KEEPALIVE = "CoreService.Keepalive";
    public static final String ACTION_RECONNECT = "CoreService.Reconnect";
    public static final String XSOCKET_LOGIN_SUCCESS = "Xsocket.LoginSuccess";
    public static final String XSOCKET_LOGIN_ERROR = "Xsocket.Error";
    public static final String XSOCKET_LOGIN_OUT = "Xsocket.Out";

    public static final String ACTION_TALK_WITH_SERVICE_TIMEOUT = "TALK_WITH_SERVICE_TIMEOUT";
    /**
     * Used as a handler message code, not as a delay; the real talk timeout delay is
     * TALKTIMEOUT_VALUE.
     */
    public static final int TALK_WITH_SERVICE_TIMEOUT = 100000;

    public static final int TOAST_CONTENT = 11000;

    /**
     * RETRY_RECONNECT and CORESERVICE_KEEP_CONNECTION are also handler message codes; the delays
     * posted with them are the 15-second literals in onStart and sendtKeepAlive.
     */
    public final static int RETRY_RECONNECT = 1000 * 6;


    public final static int CORESERVICE_KEEP_CONNECTION = 1000*5;

    /**
     * 保持连接
     */
    private PowerManager.WakeLock wakeLock = null;

    private Context mApplication;

    // 登录控制器
    private LoginServiceManeger mLoginCtrol;

    // 文本信息处理
    private MessageServiceManager mMsgService;

    public static final String PARAME_KEY = "parame";

    /**
     * Counts heartbeat ticks since the last received frame; XsocketonData resets it to 0 and
     * XsocketonDisconnect forces it to 3.
     */
    private int keepCountTimeOut = 0;
    /**
     * Set by scheduleReconnect and cleared by cancelReconnect; while it is true,
     * startKeepConnection sends no heartbeat.
     */
    private boolean reconnectScheduled = false;

    public CoreService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this.getApplicationContext();
        // Runs before the receiver is registered, because the receiver's path reads mLoginCtrol,
        // which initService assigns.
        initService();
        KLog.d("CoreService初始化成功....");
        registerConnectivityReceiver();
        initLocation();
    }

    private synchronized void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, filter);
    }

    /**
     * Unregistering a receiver that is not registered throws.
     */
    private void unregisterConnectivityReceiver() {
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Reconnects only from LOGINING or LOGIN_OK, so after a logout or a login error has set NONE,
     * connectivity changes start nothing.
     */
    private synchronized void reconnectIfNecessary() {

        if (mLoginCtrol.getLoginState() == LoginEvent.Event.LOGINING
                || mLoginCtrol.getLoginState() == LoginEvent.Event.LOGIN_OK) {
            LogUtil.d(TAG, "CoreService==尝试重新连接");
            scheduleReconnect();
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                boolean isNet = HApplication.getApplication().isNetWork();
                if (isNet) {// 当网络重新连接上
                    // 开始重连
                    reconnectIfNecessary();

                } else {
                    // Losing the network stops the retry loop and releases the wake lock; a
                    // pending heartbeat tick is left in place.
                    cancelReconnect();
                }
            }
        }
    };

    private void initService() {

        XsocketHanlder.getInstance(this);// socket框架

        mLoginCtrol = LoginServiceManeger.instance();
        mLoginCtrol.onStartIMManager(mApplication);

        // 创建心跳业务
        HeartServiceManager.instance().onStartIMManager(mApplication);

        // 信息处理
        mMsgService = MessageServiceManager.instance();
        mMsgService.onStartIMManager(mApplication);

        // 创建订单控制器
        OrderServiceManager.instance().onStartIMManager(mApplication);

    }

    private void initLocation() {
        // 获取定位对象
        BaiduLocationManager.getInstance(this).setCallBack(new BaiduLocationManager.LocationListenerCallBack() {
            @Override
            public void locationListenerCallBack(double longitude, double latitude) {
                // Stored as a two-element string array, longitude first, then latitude.
                HApplication.getApplication().location = new String[]{longitude + "", latitude + ""};
                KLog.d("位置===" + longitude + " ==" + latitude);
            }

            @Override
            public void locationListenerCallBackFaile() {
                KLog.d("======获取地理位置失败");
            }
        });

        BaiduLocationManager.getInstance().startLocation();

    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; they drive the service only through
        // startService intents.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        LogUtil.d(TAG, "=========CoreService==onStart=intent=" + intent);

        // A START_STICKY restart can redeliver a null intent, and an intent may carry no action;
        // both are ignored here.
        if (intent != null && intent.getAction() != null) {

            if (intent.getAction().equals(XSOCKET_LOGIN_SUCCESS)) {
                LoginEvent event = new LoginEvent(
                        LoginEvent.Event.ACTION_LOGIN_OK);
                EventBus.getDefault().post(event);
                cancelReconnect(); // 回归到正常状态
                // First heartbeat 15 seconds after login. cancelReconnect has just cleared the
                // retry flag, so it is not skipped. A heartbeat still pending is dropped first,
                // so a relogin keeps one heartbeat every 15 seconds.
                mHandler.removeMessages(CORESERVICE_KEEP_CONNECTION);
                mHandler.sendEmptyMessageDelayed(CORESERVICE_KEEP_CONNECTION,
                        1000 * 15);// 15秒开启保持连接

            } else if (intent.getAction().equals(XSOCKET_LOGIN_ERROR)) {// 登录错误
                SharePreUtils.saveLoginStates(false);

                KLog.d("登陆错误");
                // 判断是开机状态,还是否没有登录
                if (mLoginCtrol.getLoginState() == LoginEvent.Event.LOGIN_OK) {
                    // The error arrived while already logged in: the service logs out, then
                    // message 9105 makes the handler show the logout dialog.
                    stopConnection();
                    mHandler.sendEmptyMessage(9105);
                } else {
                    try {
                        // The "content" extra is the JSON text that actionLoginError put in; only
                        // its "message" field is forwarded in the failure event.
                        JSONObject jo = new JSONObject(intent
                                .getStringExtra("content"));
                        LoginEvent event = new LoginEvent(jo.optString("message"),
                                LoginEvent.Event.ACTION_LOGIN_FAILUES);
                        EventBus.getDefault().post(event);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // NONE after either branch keeps ACTION_RECONNECT, XsocketonConnect and the
                // connectivity receiver from logging in again until something changes the state.
                mLoginCtrol.setLoginState(LoginEvent.Event.NONE);
                cancelReconnect();

            } else if (intent.getAction().equals(ACTION_KEEPALIVE)) {//发送保持连接

                sendtKeepAlive();
            } else if (intent.getAction().equals(ACTION_RECONNECT)) {//开始重新连接

                // Each login attempt posts the next retry in 15 seconds. The loop ends only
                // through cancelReconnect (login success, login error or network loss).
                if (HApplication.getApplication().isNetWork()
                        && mLoginCtrol.getLoginState() != LoginEvent.Event.NONE){
                    // Trace: an ACTION_RECONNECT at 0 s logs in, and the retry message fires at 15
                    // s. It calls scheduleReconnect, which queues another ACTION_RECONNECT, so
                    // login repeats about every 15 s.
                    mLoginCtrol.login();
                    mHandler.sendEmptyMessageDelayed(
                            RETRY_RECONNECT, 1000 * 15);
                }
            } else if (intent.getAction().equals(XSOCKET_LOGIN_OUT)) {
                mLoginCtrol.setLoginState(LoginEvent.Event.NONE);
                stopConnection();

            } else if (intent.getAction().equals(ACTION_TALK_WITH_SERVICE_TIMEOUT)) { // 担心客服

                // The extra is in minutes; for example "5" gives 5 * 1000 * 60 = 300000 ms. The
                // default of 1000 * 60 * 100 is 100 minutes.
                TALKTIMEOUT_VALUE = Integer.valueOf(intent.getStringExtra(TALKTIMEOUT)) * 1000 * 60;
                //重置超时间
                changgeServiceTime();
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Service's default onStartCommand calls onStart, which is where the actions are
        // dispatched; START_STICKY asks the system to restart the service after it is killed.
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;

    }

    /**
     * Heartbeat and retries are stopped before logging out. The connectivity receiver stays while
     * the service lives; it reconnects only from LOGINING or LOGIN_OK, never after a logout (NONE).
     */
    private synchronized void stopConnection() {

        // The heartbeat and retry messages are removed before logging out, so no queued tick
        // starts a heartbeat or login afterward.
        stopKeepConnection();
        cancelReconnect();

        mLoginCtrol.loginOut();
    }

    public static void actionLoginError(Context ctx, JSONObject jo) {

        Intent i = new Intent(ctx, CoreService.class);
        i.putExtra("content", jo.toString());
        i.setAction(XSOCKET_LOGIN_ERROR);
        ctx.startService(i);
    }

    public static void actionLoginSuccess(Context ctx) {

        Intent i = new Intent(ctx, CoreService.class);
        i.setAction(XSOCKET_LOGIN_SUCCESS);
        ctx.startService(i);
    }

    // 担心客服
    public static final String TALKTIMEOUT = "TALKTIMEOUT";
    public int TALKTIMEOUT_VALUE = 1000 * 60 * 100;

    public static void actionTalkTimeOut(Context ctx, String time) {
        Intent i = new Intent(ctx, CoreService.class);
        i.putExtra(TALKTIMEOUT, time);
        i.setAction(ACTION_TALK_WITH_SERVICE_TIMEOUT);
        ctx.startService(i);
    }

    /**
     * 退出登录
     *
     * @param ctx
     */
    public static void actionLogOut(Context ctx) {

        Intent i = new Intent(ctx, CoreService.class);
        i.setAction(XSOCKET_LOGIN_OUT);
        ctx.startService(i);
    }

    /**
     * Only Boolean, String and Integer values go into the PARAME_KEY extra; any other type is
     * broadcast with no extra.
     */
    private void onSendBroadcast(String action, Object parame) {

        Intent intent = new Intent(action);

        if (parame != null) {

            if (parame instanceof Boolean) {

                intent.putExtra(PARAME_KEY, (Boolean) parame);

            } else if (parame instanceof String) {

                intent.putExtra(PARAME_KEY, (String) parame);

            } else if (parame instanceof Integer) {
                intent.putExtra(PARAME_KEY, (Integer) parame);
            }
        }
        sendBroadcast(intent);
    }

    @Override
    public void XsocketonConnect(INonBlockingConnection connection) {


        // A new connection triggers login unless the state is NONE.
        if (mLoginCtrol.getLoginState() != LoginEvent.Event.NONE) {
            KLog.d("=======连接成功,开始登陆");
            mLoginCtrol.login();
        }
        System.out.println("-------------onConnect---");
    }

    @Override
    public void XsocketonDisconnect(INonBlockingConnection connection) {

        KLog.d(TAG, "=========断开Socket");
        // Setting the count to 3 makes the next heartbeat tick take the reconnect branch of
        // sendtKeepAlive.
        keepCountTimeOut = 3;

        LoginEvent event = new LoginEvent(LoginEvent.Event.LOGIN_OUT_SUCCESS);
        EventBus.getDefault().post(event);

        // If the drop happened during a login, login is retried at once, without waiting for the
        // 15-second retry loop.
        if (LoginServiceManeger.instance().getLoginState() == LoginEvent.Event.LOGINING) {
            LoginServiceManeger.instance().login();
        }
    }

    @Override
    public void XsocketonData(INonBlockingConnection connection) {
        try {
            // Reset before parsing, so any received frame, even one that fails to parse, counts as
            // a sign of life.
            keepCountTimeOut = 0;
            // Reads one frame, up to the fixed delimiter string.
            String data = connection
                    .readStringByDelimiter("-@#$@#%0___4@$!!$#");
            JSONObject jo = new JSONObject(data);

            if (jo.optInt("response_type") == 1 || jo.has("response_type")) {
                return;
            }

            KLog.json(jo.toString());

            // getInt throws when server_code is missing; the catch below drops such a frame.
            int code = jo.getInt("server_code");

            switch (code) {

                case 10001:// 登陆成功
                    mLoginCtrol.setLoginInfo(jo);
                    break;

                case 9018:
                case 9019:
                case 10004:
                    changgeServiceTime();//重置超时间
                    mMsgService.receiverMsg(jo, jo.getInt("server_code"));
                    break;

                case 9017: // 接听客服超时
                    // Codes 9017 and 10003 both cancel the pending talk timeout and clear the talk
                    // service id.
                    mHandler.removeMessages(TALK_WITH_SERVICE_TIMEOUT);

                    HApplication.getApplication().setMTalkServiceId("");
                    mMsgService.receiverMsg(jo, jo.getInt("server_code"));
                    break;

                case 10009:

                    MesgEvent event = new MesgEvent(jo, 10009);
                    EventBus.getDefault().post(event);

                    break;

                case 10003://超时断开
                    mHandler.removeMessages(TALK_WITH_SERVICE_TIMEOUT);

                    HApplication.getApplication().setMTalkServiceId("");
                    break;

                case 10005:
                    sendToastContent(jo.optString("message"));
                	break;
                case 10011:
                    changgeServiceTime();//重置超时间
                    sendToastContent(jo.optString("message"));
                    break;
                case 10021:
                case 10023:
                case 10025:
                    // Codes 10021, 10023 and 10025 go to OrderServiceManager together with the
                    // code.
                    OrderServiceManager.instance().onReceiverCode(jo, code);
                    break;


                default:
                    break;

            }
        } catch (Exception e) {
            // Every parse or dispatch exception is logged and swallowed, so one bad frame ends
            // only its own handling.
            KLog.d("---socket 解析异常------");
        }

    }

    private synchronized void scheduleReconnect() {
        // The wake lock keeps the CPU awake through the reconnect loop while there is a network;
        // cancelReconnect and stopKeepConnection release it.
        if (HApplication.getApplication().isNetWork()) {
            // The wake lock is held from here until cancelReconnect or stopKeepConnection releases
            // it.
            acquireWakeLock();
            KLog.d("=====CoreService== 尝试重连");
            Intent intent = new Intent();
            intent.setClass(this, CoreService.class);
            intent.setAction(ACTION_RECONNECT);
            startService(intent);
            reconnectScheduled = true;

        }
    }

    /**
     * Sends ACTION_RECONNECT, so the login only happens if there is a network and the login state
     * is not NONE.
     */
    public static void login(Context ctx) {

        Intent intent = new Intent();
        intent.setClass(ctx, CoreService.class);
        intent.setAction(ACTION_RECONNECT);
        ctx.startService(intent);

    }

    public synchronized void cancelReconnect() {
        LogUtil.d(TAG, "CoreService==退出重连");
        // Only the delayed retry message is removed; an ACTION_RECONNECT intent that is already
        // queued still runs.
        mHandler.removeMessages(RETRY_RECONNECT);
        reconnectScheduled = false;
        releaseWakeLock();
    }

    private synchronized void startKeepConnection() {
        acquireWakeLock();
        // While a reconnect is scheduled, no heartbeat is sent and no next tick is posted, so the
        // heartbeat chain stops until a login success posts it again.
        if (!reconnectScheduled) {
            Intent i = new Intent();
            i.setClass(this, CoreService.class);
            i.setAction(ACTION_KEEPALIVE);
            startService(i);
            // Incremented here, before onStart delivers the keepalive intent. With no frames
            // arriving, ticks 1 and 2 send heartbeats and tick 3 reconnects, about 30 s after the
            // first tick.
            keepCountTimeOut++;
        }
    }

    private synchronized void stopKeepConnection() {
        LogUtil.d(TAG, "===========断开保持连接");
        releaseWakeLock();
        mHandler.removeMessages(CORESERVICE_KEEP_CONNECTION);
    }

    /**
     * 保持连接 心动包
     */
    private synchronized void sendtKeepAlive() {

        // Below 3, a heartbeat goes out and the next tick is posted 15 s later; at 3 the counter
        // is reset and the loop switches to reconnecting.
        if (keepCountTimeOut < 3) {
            HeartServiceManager.instance().sendHeartMsg();
            LogUtil.d(TAG, "=========CoreService==onStart=intent=发送保持连接请求ing----->");

            mHandler.sendEmptyMessageDelayed(CORESERVICE_KEEP_CONNECTION, 1000 * 15);

        } else {//三次没有回复进行重连
            keepCountTimeOut = 0;
            stopKeepConnection();
            scheduleReconnect();
        }
    }

    /**
     * Get a wake lock to stay awake while we start services.
     */
    private void acquireWakeLock() {
        // One lock object is reused while it exists; releaseWakeLock sets it to null, so the next
        // acquire creates a new one.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    getClass().getCanonicalName());
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        } else {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        // Releases the lock only if it is held, so repeated calls do nothing extra.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Routes the delayed work: heartbeat ticks, retry ticks, the 9105 logout dialog, the talk
     * timeout and toasts.
     */
    WeakHandler mHandler = new WeakHandler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case CORESERVICE_KEEP_CONNECTION:
                    startKeepConnection();
                    break;
                case RETRY_RECONNECT:
                    scheduleReconnect();
                    break;

                /*
                 * 退出
				 */
                case 9105:

                    // Shown from the application context, so the activity intent needs the
                    // new-task flag added in showLoginOutDialog.
                    showLoginOutDialog(mApplication);
                    break;

                case TALK_WITH_SERVICE_TIMEOUT: // 接听客服超时
                    KLog.d("与客服链接超时,切换....");
                    HApplication.getApplication().setMTalkServiceId("");

                    break;
				case TOAST_CONTENT://发送安文本
                    ToastUtil.showShort(msg.obj.toString());
					break;
                default:
                    break;
            }
            return false;
        }
    });

    public static void showLoginOutDialog(Context context) {

        Intent intent = new Intent(context, LoginOutDialogActivity.class);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    public class CoreServiceBinder extends Binder {
        public CoreService getService() {
            // Returns the enclosing service instance.
            return CoreService.this;
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered first, so no connectivity broadcast reaches
        // reconnectIfNecessary during teardown.
        unregisterConnectivityReceiver();
        stopConnection();
    }

    public void changgeServiceTime() {

        KLog.d("重置超时时间++++"+TALKTIMEOUT_VALUE);
        // Only restarts the timer while a talk service id is set; removing the message first keeps
        // a single timeout pending, and when it fires the handler clears the id.
        if (!HStringUtil.isEmpty(HApplication.getApplication().getmTalkServiceId())) {//当前存在点我服务
            mHandler.removeMessages(TALK_WITH_SERVICE_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(TALK_WITH_SERVICE_TIMEOUT,
                    TALKTIMEOUT_VALUE);
        }
    }

    public void sendToastContent(String content){
        // Message.obtain reuses a pooled message; the handler's TOAST_CONTENT case shows msg.obj.
        Message msg = Message.obtain();
        msg.what = TOAST_CONTENT;
        msg.obj = content;
        mHandler.sendMessage(msg);


    }

}

/*
 * Shows a web page in a WebView and registers a JavaScript bridge named "demo" that lets the page
 * use native features: QR scanning, camera and gallery pictures, location, device, network and
 * user details, key-value storage, contacts, SMS, sharing and Bluetooth printing. Bridge calls
 * either start activities or post messages to handler, mHandler or myhandler, which answer the
 * page by loading "javascript:callback(...)" with a JSON object, so the page needs a global
 * callback function. Activity results come back through onActivityResult, which replies the same
 * way or completes the pending upload callback in mUploadMessage. Files the page links to are
 * downloaded with progress shown in a notification.
 */
package com.renvovan.openportal.activity.find;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.renvovan.openportal.activity.AsyncTaskUnit;
import com.renvovan.openportal.activity.CommonPara;
import com.renvovan.openportal.activity.LoginActivity;
import com.renvovan.openportal.activity.PortalApplication;
import com.renvovan.openportal.activity.R;
import com.renvovan.openportal.adapter.PreferencesAdapter;
import com.renvovan.openportal.model.AddressInfo;
import com.renvovan.openportal.model.EntityList;
import com.renvovan.openportal.util.ActionBarUtil;
import com.renvovan.openportal.util.AesUtil;
import com.renvovan.openportal.util.BluetoothService;
import com.renvovan.openportal.util.ImageUtil;
import com.renvovan.openportal.util.InternateUtil;
import com.renvovan.openportal.util.ShowPopwindowUtil;
import com.renvovan.openportal.util.StringUtil;
import com.renvovan.openportal.util.UMengShareUtil;
import com.renvovan.openportal.view.KeyboardListenRelativeLayout;
import com.renvovan.openportal.view.MyToast;
import com.renvovan.openportal.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewOpenAppActivityBack extends Activity implements View.OnClickListener {
    /**
     * Notification layout built in createNotification and updated by the download callbacks in
     * updateApk; it must exist before any progress callback runs.
     */
    RemoteViews contentView;
    private String title;
    private WebView web;
    /**
     * Pending file-input callback handed over by the WebView in openFileChooser. It is completed
     * and cleared in onActivityResult or by the popup's cancel option, and the page's file input
     * keeps waiting until onReceiveValue is called.
     */
    private ValueCallback mUploadMessage;
    /**
     * FILECHOOSER_RESULTCODE and FILECHOOSER_TAKE_PICTURE serve both as activity request codes and
     * as handler message codes, so their values must stay distinct from the other message codes
     * that handler switches on.
     */
    public final static int FILECHOOSER_RESULTCODE = 4;
    public final static int CAMERA_SCAN_QRCODE = 3;
    public final static int PHOTO_PICKED_WITH_DATA = 3021;
    private final static int CAMERA_WITH_DATA = 3023;
    /**
     * These two values are passed to CaptureActivity as its "type" extra and are also the request
     * codes that onActivityResult matches.
     */
    public final static int SCAN_QRCODE1 = 1;
    public final static int SCAN_QRCODE_BATCH = 2;
    /**
     * Message codes handled by handler's switch; each bridge call that needs the main thread posts
     * one of them.
     */
    private final static int LOCATION_INFO = 3026;
    private final static int STOP_RECORD = 3027;
    private final static int SELECT_IMG = 3028;
    private final static int TOKEN = 3030;
    private final static int NOLOGIN_USER_INFO = 3032;
    private final static int USER_INFO = 3031;
    private final static int NATWORK_INFO = 3025;
    private final static int DEVICE_ID = 3029;
    public final static int FILECHOOSER_TAKE_PICTURE = 3034;
    private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
    /**
     * Last JSON payload sent to the page. The location listener writes it before posting
     * LOCATION_INFO, and the handler case then reads it, so the write must come before the message
     * is sent.
     */
    private String jsonObj;
    private TextView titleText;
    private RelativeLayout layout2;
    private Intent intent;
    private Handler handler;
    /**
     * Receives BluetoothService events and turns them into page callbacks; static so the shared
     * service in BluetoothActivity can be pointed at it with setmHandler.
     */
    public static Handler mHandler;
    private String mConnectedDeviceName = null;
    private boolean isFirst = true;
    private View parentView;
    private StringBuffer mOutStringBuffer;
    private BluetoothDevice device;
    public final static String DEVICE_NAME = "device_name";
    public final static String TOAST = "toast";
    private LocationClient mLocClient;
    /**
     * Key-value store filled by setStorage on the bridge thread and read by the TOKEN case on the
     * main thread, hence the synchronized wrapper.
     */
    private Map jsonMap = Collections.synchronizedMap(new HashMap());
    /**
     * Mode read by the location listener: "location" returns coordinates to the page, "showMap"
     * opens the map screen.
     */
    private String aboutDaiDuMap = "";
    /**
     * One-shot flag so a single openLocation call opens the map activity only once even if several
     * fixes arrive.
     */
    private boolean toBaiDu = false;
    private String address;
    private boolean locationSuccess = false;
    /**
     * Receives the path of a photo taken through takePhoto and returns it to the page as localIds.
     */
    public static Handler myhandler;
    private Bitmap photo;
    private String photoSaveName;
    private File mCurrentPhotoFile;
    private boolean isStartAudio = false;
    private Timer timer;
    /**
     * Any message sent here finishes this activity from elsewhere in the app.
     */
    public static Handler FinishHanlder = null;
    private ImageButton back;
    private boolean isOpen = false;
    private KeyboardListenRelativeLayout keyboardRelativeLayout;
    private ImageView iv;
    public Thread thread;
    private Thread blueThread;
    /**
     * Start address with the vany token appended; the back logic reloads it to return some pages
     * to their first screen.
     */
    private String url = "";
    public static final int LOGIN = 3033;
    /**
     * Address of the last page that finished loading, set in onPageFinished and checked by the
     * back handling for specific titles.
     */
    private String currentUrl;
    private String lastUrl = "";
    private LinearLayout loading_ll;
    private ImageView img_nodate;
    /**
     * Picture-source popup, created on the first showHintWindow call and reused afterwards.
     */
    private PopupWindow pwIcon;
    /**
     * Full path the camera is told to write to; set just before the capture intent starts and read
     * when the result arrives in onActivityResult.
     */
    private static String fileFullName;
    private PortalApplication mPortalApplication;
    private PreferencesAdapter mPreferencesAdapter;
    private PopupWindow pw;
    private UMSocialService mController;
    private ProgressDialog mProgressDialog;
    private Notification mNotification;
    private NotificationManager mNotificationManager;

    /**
     * Sets or clears only the translucent-status bit in the window flags, leaving the other flags
     * unchanged; the attributes must be written back with setAttributes to take effect.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // OR adds the bit without touching other flags.
            winParams.flags |= bits;
        } else {
            // AND with the complement removes just this bit, for example flags holding this bit
            // plus one other keep only the other.
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Builds the screen in one pass: window and layout, the token-bearing url, title bar, the
     * myhandler and FinishHanlder handlers, WebView settings, the "demo" bridge, the first load,
     * the WebViewClient, and finally handler and mHandler, which the bridge and Bluetooth code
     * post to.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings({"null", "deprecation", "unused"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on entry and resizes the window when it opens, so page inputs
        // stay above it.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_web);
        ActionBarUtil.setTranslucentStatus(this);
        // From KitKat on the status bar is translucent, so the top text view gets a top margin
        // equal to the status bar height to avoid being drawn under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            para.setMargins(0, ImageUtil.statusBarHeights(this), 0, 0);
            TextView text = (TextView) findViewById(R.id.top_tv);
            text.setLayoutParams(para);
        }
        intent = getIntent();
        title = intent.getStringExtra("title");
        mPortalApplication = (PortalApplication) getApplication();
        // Adds this activity to the application-wide activity stack kept by PortalApplication.
        PortalApplication.activityStack
				.add(this);
        // A separate, unattached copy of the layout, used only as the anchor view passed to the
        // popup helpers.
        parentView = LayoutInflater.from(WebViewOpenAppActivityBack.this).inflate(
                R.layout.activity_web, null);
        String href = intent.getStringExtra("url");

        // 对登录账号和日期加密后作为vany参数附加到url上
        mPreferencesAdapter = mPortalApplication.getmPrefAdapter();
        // The token is the encrypted string of the login account, "_" and the date as formatted by
        // df; for account abc it is the encryption of abc_ followed by the year, month and day
        // digits. If href is null or encryption throws, the exception is logged and url keeps its
        // empty initial value.
        String token = "";
        Date day = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyMMdd");
        try {
            token = AesUtil.encrypt(StringUtil.isSp(mPreferencesAdapter.getLoginAccout()) + "_" + df.format(day));

            // Appends the token as a new query parameter: page.html?x=1 becomes
            // page.html?x=1&vany=TOKEN, while page.html becomes page.html?vany=TOKEN.
            if (href.indexOf('?') != -1) {
                url = href + "&vany=" + token;
            } else {
                url = href + "?vany=" + token;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        layout2 = (RelativeLayout) findViewById(R.id.layout2);
        titleText = (TextView) findViewById(R.id.titleText);
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        // Only the product query title hides the native title bar; every other title shows the bar
        // with the title text.
        if ("商品查询".equals(title)) {
            if ("蓝牙打印".equals(title)) {
                if (BluetoothActivity.mService == null) {
                    BluetoothActivity.mService = new BluetoothService(this, mHandler);
                } else {
                    BluetoothActivity.mService.setmHandler(mHandler);
                }
            }
            layout2.setVisibility(View.GONE);
        } else {
            layout2.setVisibility(View.VISIBLE);
            titleText.setText(title);
        }
        // Builds {"localIds":[path]} from the "pics" array; when the message carries no such array
        // Gson writes null, giving {"localIds":null}.
        myhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String[] str = null;
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    str = bundle.getStringArray("pics");
                }
                jsonObj = "{\"localIds\":" + new Gson().toJson(str) + "}";
                web.loadUrl("javascript:callback(" + jsonObj + ")");
                super.handleMessage(msg);
            }
        };
        // The isFinishing check keeps repeated finish messages from calling finish again on an
        // activity already closing.
        FinishHanlder = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 添加判断anctivity是否finishing的情况
                if (!WebViewOpenAppActivityBack.this.isFinishing()) {
                    finish();
                }
            }
        };
        loading_ll = (LinearLayout) findViewById(R.id.loading_ll);
        img_nodate = (ImageView) findViewById(R.id.img_nodate);
        web = (WebView) findViewById(R.id.web);
        // This is a static WebView setting, so it applies to every WebView in the process.
        web.setWebContentsDebuggingEnabled(true);
        // The initial scale is given as a percentage of the page's normal size.
        web.setInitialScale(30);
        web.getSettings().setSupportZoom(false); // 不支持缩放
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setUseWideViewPort(true); // 设置此属性，可任意比例缩放。大视图模式
        web.getSettings().setLoadWithOverviewMode(true); // 和setUseWideViewPort(true)一起解决网页自适应问题
        web.getSettings().setJavaScriptEnabled(true);
        web.setDownloadListener(new MyWebViewDownLoadListener());

        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        WebChromeClient chromeClient = new WebChromeClientImpl();
        web.setWebChromeClient(chromeClient);
        // A tel: start address goes to the dialer instead of the WebView; pages with the two
        // listed titles begin loading here, before the bridge is registered below.
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent);
        } else {
            if (title.equals("一卡通")||title.equals("交通资讯")) {
                web.loadUrl(url);
            }
        }
        // Registers the bridge as window.demo for page scripts. Only methods marked
        // @JavascriptInterface are callable, and they run on a WebView background thread, which is
        // why view work is posted to handler instead of done inline. Overloads are chosen by how
        // many arguments the script passes.
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void navigationBarHidden() {
                // Message 900 hides the native title bar on the main thread.
                Message msg = handler.obtainMessage();
                msg.what = 900;
                handler.sendMessage(msg);
            }

            @JavascriptInterface
            public void back() {
                Log.d("wally", "---------------back");
                WebViewOpenAppActivityBack.this.finish();
            }

            @JavascriptInterface
            public void scanQRCode1(String lang) {
                intent = new Intent();
                intent.setClass(WebViewOpenAppActivityBack.this, CaptureActivity.class);
                intent.putExtra("type", SCAN_QRCODE1);
                if ("CH".equals(lang)) {
                    intent.putExtra("title", WebViewOpenAppActivityBack.this.getResources().getString(R.string.scan_cn));
                    intent.putExtra("hint", WebViewOpenAppActivityBack.this.getString(R.string.scan_hint_cn));
                } else if ("EN".equals(lang)) {
                    intent.putExtra("title", WebViewOpenAppActivityBack.this.getResources().getString(R.string.scan_en));
                    intent.putExtra("hint", WebViewOpenAppActivityBack.this.getString(R.string.scan_hint_en));
                }
                startActivityForResult(intent, SCAN_QRCODE1);
            }

            @JavascriptInterface
            public void scanQRCodeBatch(String lang) {
                intent = new Intent();
                intent.setClass(WebViewOpenAppActivityBack.this, CaptureActivity.class);
                intent.putExtra("type", SCAN_QRCODE_BATCH);
                if ("CH".equals(lang)) {
                    intent.putExtra("title", WebViewOpenAppActivityBack.this.getResources().getString(R.string.out_of_stock_report_cn));
                    intent.putExtra("hint", WebViewOpenAppActivityBack.this.getString(R.string.scan_hint_cn));
                } else if ("EN".equals(lang)) {
                    intent.putExtra("title", WebViewOpenAppActivityBack.this.getResources().getString(R.string.out_of_stock_report_en));
                    intent.putExtra("hint", WebViewOpenAppActivityBack.this.getString(R.string.scan_hint_en));
                }
                startActivityForResult(intent, SCAN_QRCODE_BATCH);
            }

            @JavascriptInterface
            public void scanQRCode1() {
                intent = new Intent();
                intent.setClass(WebViewOpenAppActivityBack.this, CaptureActivity.class);
                intent.putExtra("type", SCAN_QRCODE1);
                intent.putExtra("title", "扫描二维码");
                startActivityForResult(intent, SCAN_QRCODE1);
            }

            @JavascriptInterface
            public void endEditing() {
                InputMethodManager imm = (InputMethodManager) web.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(web.getApplicationWindowToken(), 0);
                }
            }


            // 实时保存键值对，然后在本activity中进行获取
            @JavascriptInterface
            public void setStorage(String jsonStr) {
                // Parses jsonStr as a JSON object, converts every top-level value to text with
                // jsonToObject and merges the result into jsonMap, so a repeated key replaces the
                // older value. Text that is not a JSON object is logged and leaves the store
                // unchanged.
                Map m = null;
                try {
                    JSONObject o = new JSONObject(jsonStr);
                    m = jsonToObject(o);
                    jsonMap.putAll(m);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // The lookup happens on the main thread in the TOKEN case, which answers {"message":
            // value}, using an empty string when the key was never stored.
            @JavascriptInterface
            public void getStorage(String key) {
                Message msg = new Message();
                msg.obj = key;
                msg.what = TOKEN;
                handler.sendMessage(msg);

            }


            // Saves the photo under a random name such as testimg512.731...1.jpg (a random number
            // below 1000 between testimg and 1.jpg); the path returns to the page as localIds via
            // onActivityResult and myhandler.
            @JavascriptInterface
            public void takePhoto() {
                takePhotoOption("testimg" + (Math.random() * 1000) + "1.jpg");
            }

            // Configures the share service with the text, target address and title from the page,
            // limits the panel to WeChat, WeChat Moments, QQ and QZone, then opens it. mController
            // is kept so onActivityResult can pass single sign-on results to the share SDK.
            @JavascriptInterface
            public void onMenuShare(String shareContent, String targetUrl, String title, String shareImage) {
                mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
                UMengShareUtil.addQZoneQQPlatform(WebViewOpenAppActivityBack.this);
                UMengShareUtil.addWXPlatform(WebViewOpenAppActivityBack.this);

                UMengShareUtil.initialUM(mController, WebViewOpenAppActivityBack.this, shareContent,targetUrl, title,
                        "http://p.qq181.com/cms/1210/2012100413195471481.jpg");
                mController.getConfig().setPlatforms(
                        SHARE_MEDIA.WEIXIN,
                        SHARE_MEDIA.WEIXIN_CIRCLE,
                        SHARE_MEDIA.QQ,
                        SHARE_MEDIA.QZONE
                );
                mController.openShare(WebViewOpenAppActivityBack.this, false);
            }

            // The network type is read on the main thread and returned as {"NetworkType":"..."}.
            @JavascriptInterface
            public void networkType() {

                Message msg = new Message();
                msg.what = NATWORK_INFO;
                handler.sendMessage(msg);

            }

            // Both arguments are ignored; it behaves exactly like getDeviceId() and answers
            // {"deviceId":"..."} through handler.
            @JavascriptInterface
            public void getDeviceId(String content, String mobileNos) {
                TelephonyManager manage = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                Message msg = new Message();
                msg.what = DEVICE_ID;
                msg.obj = manage.getDeviceId();
                handler.sendMessage(msg);

            }

            // Reads the telephony device ID here on the bridge thread and lets handler send it to
            // the page.
            @JavascriptInterface
            public void getDeviceId() {
                Log.e("wally", "=------------------1");
                TelephonyManager manage = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                Message msg = new Message();
                msg.what = DEVICE_ID;
                msg.obj = manage.getDeviceId();
                handler.sendMessage(msg);

            }

            // Opens the system screen for a new contact prefilled with the name and a secondary
            // phone number; nothing is saved until the user confirms there.
            @JavascriptInterface
            public void addContact(String userName, String mobileNo) {
                Intent it = new Intent(Intent.ACTION_INSERT,
                        Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
                it.setType("vnd.android.cursor.dir/person");
                it.putExtra("name", userName);
                it.putExtra("secondary_phone", mobileNo);
                startActivity(it);
            }

            // 交给短信应用，由用户确认发送
            @JavascriptInterface
            public void sendSMS(String content, String mobileNos) {
                // mobileNos is placed unchanged after smsto: and the text travels in the sms_body
                // extra.
                Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobileNos));
                it.putExtra("sms_body", content);
                startActivity(it);
            }

            // Copies every address into an EntityList so the preview screen gets the whole set
            // plus the one to show first; a null urls array makes the loop throw.
            @JavascriptInterface
            public void previewImage(String current, String[] urls) {
                Intent intent = new Intent(WebViewOpenAppActivityBack.this, PicturePreviewActivity.class);
                EntityList techList = new EntityList();
                for (int i = 0; i < urls.length; i++) {
                    techList.items.add(urls[i]);
                }
                intent.putExtra("urls", techList);
                intent.putExtra("current", current);
                startActivity(intent);

            }

            // A logged-in user gets the profile callback at once; otherwise the login screen
            // opens, and its OK result is answered in onActivityResult under LOGIN with the same
            // profile JSON.
            @JavascriptInterface
            public void getUserInfo() {
                Log.e("wally", "======0");
                if (mPortalApplication.getmPrefAdapter().getLoadStatues()) {
                    Message msg = new Message();
                    msg.what = USER_INFO;
                    handler.sendMessage(msg);
                } else {
                    intent = new Intent(WebViewOpenAppActivityBack.this, LoginActivity.class);
                    intent.putExtra("tag", "webview");
                    startActivityForResult(intent, LOGIN);

                }

            }

            // Opens the login screen every time, whether or not a user is already logged in.
            @JavascriptInterface
            public void fetchUserInfo() {

                intent = new Intent(WebViewOpenAppActivityBack.this, LoginActivity.class);
                intent.putExtra("tag", "webview");
                startActivityForResult(intent, LOGIN);

            }

            // Opens the login screen only when nobody is logged in; when someone is, the page gets
            // no callback.
            @JavascriptInterface
            public void login() {
                if (!mPortalApplication.getmPrefAdapter().getLoadStatues()) {
                    intent = new Intent(WebViewOpenAppActivityBack.this,
                            LoginActivity.class);
                    intent.putExtra("tag", "webview");
                    startActivityForResult(intent, LOGIN);
                }
            }

            // Flag "0" never prompts: it returns the profile when logged in and {} otherwise. Any
            // other flag returns the profile or opens the login screen. A null flag throws on
            // equals.
            @JavascriptInterface
            public void fetchUserInfo(String loginFlag) {
                if (loginFlag.equals("0") && !"".equals(loginFlag)) {
                    if (mPortalApplication.getmPrefAdapter().getLoadStatues()) {
                        Message msg = new Message();
                        msg.what = USER_INFO;
                        handler.sendMessage(msg);

                    } else {
                        Message msg = new Message();
                        msg.what = NOLOGIN_USER_INFO;
                        handler.sendMessage(msg);

                    }

                } else {
                    if (mPortalApplication.getmPrefAdapter().getLoadStatues()) {
                        Message msg = new Message();
                        msg.what = USER_INFO;
                        handler.sendMessage(msg);

                    } else {

                        intent = new Intent(WebViewOpenAppActivityBack.this, LoginActivity.class);
                        intent.putExtra("tag", "webview");
                        startActivityForResult(intent, LOGIN);

                    }

                }

            }

            // Same decision as fetchUserInfo(String) but on the parsed number, so "00" counts as 0
            // here while fetchUserInfo("00") takes the other branch; text that is not a number
            // throws NumberFormatException.
            @JavascriptInterface
            public void getUserInfo(String loginFlag) {
                int flag = Integer.parseInt(loginFlag);

                if (flag == 0) {
                    if (mPortalApplication.getmPrefAdapter().getLoadStatues()) {
                        Message msg = new Message();
                        msg.what = USER_INFO;
                        handler.sendMessage(msg);

                    } else {
                        Message msg = new Message();
                        msg.what = NOLOGIN_USER_INFO;
                        handler.sendMessage(msg);

                    }

                } else {
                    if (mPortalApplication.getmPrefAdapter().getLoadStatues()) {
                        Message msg = new Message();
                        msg.what = USER_INFO;
                        handler.sendMessage(msg);

                    } else {

                        intent = new Intent(WebViewOpenAppActivityBack.this, LoginActivity.class);
                        intent.putExtra("tag", "webview");
                        startActivityForResult(intent, LOGIN);

                    }

                }
            }

            // Sets the listener mode before starting the client, so the first usable fix is
            // returned to the page as coordinates and address.
            @JavascriptInterface
            public void location() {
                aboutDaiDuMap = "location";
                baiDuLocation();
            }

            // The first usable fix opens the map screen centered on it instead of calling back.
            @JavascriptInterface
            public void openLocation() {
                aboutDaiDuMap = "showMap";
                toBaiDu = true;
                baiDuLocation();

            }

            // Checks in order: an adapter exists, a default printer address is saved, Bluetooth is
            // on. Then it points the shared service at mHandler, starts a connection unless one is
            // already connected or connecting, and writes the text. Each failed check shows a
            // toast or the enable hint and sends nothing.
            @JavascriptInterface
            public void sendBluetooth(String values) {
                if (BluetoothActivity.mDeviceBluetoothAdapter == null) {
                    BluetoothActivity.mDeviceBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
                address = mPortalApplication.getmPrefAdapter().getDefaultBluetoothAddress();
                if (BluetoothActivity.mDeviceBluetoothAdapter == null) {// 表示不支持蓝牙
                    Toast.makeText(WebViewOpenAppActivityBack.this, "您的设备不支持蓝牙", Toast.LENGTH_LONG).show();
                } else {// 支持蓝牙
                    if (address == null || "".equals(address)) {
                        // 请设置默认设备。
                        MyToast.toast(WebViewOpenAppActivityBack.this, "请设置默认打印设备").show();
                    } else {
                        if (!BluetoothActivity.mDeviceBluetoothAdapter.isEnabled()) { // 表示没有打开蓝牙
                            ShowPopwindowUtil.showHintWindow(WebViewOpenAppActivityBack.this, parentView);
                        } else { // 支持蓝牙，准备链接
                            if (BluetoothActivity.mService == null) {
                                BluetoothActivity.mService = new BluetoothService(WebViewOpenAppActivityBack.this, mHandler);
                            } else {
                                BluetoothActivity.mService.setmHandler(mHandler);
                            }

                            if (BluetoothActivity.mService.getState() != BluetoothService.STATE_CONNECTED
                                    && BluetoothActivity.mService.getState() != BluetoothService.STATE_CONNECTING) {// 未连接
                                BluetoothDevice device = BluetoothActivity.mDeviceBluetoothAdapter.getRemoteDevice(address);
                                BluetoothActivity.mService.connect(device);// 发起连接
                            }
                            // Empty text sends nothing. The printer receives GB2312 bytes: one
                            // byte per ASCII character and two per Chinese character, so "A中"
                            // becomes three bytes.
                            if (values.length() > 0) {
                                try {
                                    byte[] send = values.getBytes("GB2312");
                                    BluetoothActivity.mService.write(send);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                    }

                }

            }

            // Opens the device picker when Bluetooth is on, otherwise shows the hint popup asking
            // the user to enable it.
            @JavascriptInterface
            public void selectBluetoothDefault() {
                if (BluetoothActivity.mDeviceBluetoothAdapter == null) {
                    BluetoothActivity.mDeviceBluetoothAdapter = BluetoothAdapter
                            .getDefaultAdapter();
                }
                if (BluetoothActivity.mDeviceBluetoothAdapter.isEnabled()) { // 表示已打开蓝牙
                    intent = new Intent(
                            WebViewOpenAppActivityBack.this,
                            BluetoothActivity.class);
                    startActivity(intent);
                } else {
                    ShowPopwindowUtil.showHintWindow(
                            WebViewOpenAppActivityBack.this, parentView);
                }
            }
        }, "demo");
        // Every non-tel address is loaded here, after the bridge exists, so scripts on the page
        // can reach window.demo.
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent);
        } else {
            web.loadUrl(url);
        }
        // The loading indicator stays visible until onPageFinished hides it.
        img_nodate.setVisibility(View.GONE);
        loading_ll.setVisibility(View.VISIBLE);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                lastUrl = url;
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (!url.startsWith("http://sh.114so.cn")) {// 禁止访问该站点
                    view.loadUrl(url);
                } else {
                    lastUrl = CommonPara.mApiBaseUrl + "/error.html";
                }
                Log.d("NBSAgent", url);
                Log.d("TingYun", url);
                return true;
            }


            // Recording the finished address lets the back logic tell whether the user is on a
            // section's first page.
            @Override
            public void onPageFinished(WebView view, String url) {
                loading_ll.setVisibility(View.GONE);
                currentUrl = url;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });

        // Main-thread end of the bridge: dispatchMessage first runs the default dispatch and then
        // switches on what, so each case executes on the UI thread where WebView calls and popups
        // are allowed.
        handler = new Handler() {
            private String token;

            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    // Code 900 is posted by navigationBarHidden.
                    case 900:
                        layout2.setVisibility(View.GONE);
                        break;
                    // 4
                    case FILECHOOSER_RESULTCODE:
                        showHintWindow(WebViewOpenAppActivityBack.this);
                        break;
                    // 3034
                    case FILECHOOSER_TAKE_PICTURE:
                        showHintWindow(WebViewOpenAppActivityBack.this);
                        break;
                    // jsonObj was filled by the location listener before this message was posted.
                    case LOCATION_INFO:
                        if (!locationSuccess) {
                            web.loadUrl("javascript:callback(" + jsonObj + ")");
                            locationSuccess = false;
                        }
                        break;

                    case NATWORK_INFO:
                        String type = InternateUtil.getNetworkType(WebViewOpenAppActivityBack.this);
                        jsonObj = "{\"NetworkType\":\"" + type + "\"}";
                        web.loadUrl("javascript:callback(" + jsonObj + ")");
                        break;
                    case DEVICE_ID:
                        String id = (String) msg.obj;
                        jsonObj = "{\"deviceId\":\"" + id + "\"}";
                        Log.e("wally", jsonObj + "============");
                        web.loadUrl("javascript:callback(" + jsonObj + ")");
                        break;
                    // Looks the key up in jsonMap; the handler's own token field keeps the last
                    // answered value between messages.
                    case TOKEN:
                        String key = (String) msg.obj;
                        if (jsonMap.get(key) != null) {
                            token = (String) jsonMap.get(key);
                        } else {
                            token = "";
                        }
                        jsonObj = "{\"message\":\"" + token + "\"}";
                        web.loadUrl("javascript:callback(" + jsonObj + ")");
                        break;
                    // An empty object tells the page nobody is logged in without opening the login
                    // screen.
                    case NOLOGIN_USER_INFO:
                        jsonObj = "{}";
                        web.loadUrl("javascript:callback(" + jsonObj + ")");
                        break;
                    // Rebuilds the profile from the preferences on every request, so the latest
                    // login is reflected. onActivityResult builds the same JSON for LOGIN; the
                    // keys userName, userAccount, sex, email, type, orgCode and orgName must stay
                    // the same in both places.
                    case USER_INFO:
                        mPreferencesAdapter = mPortalApplication
                                .getmPrefAdapter();
                        jsonObj = "{\"userName\":\""
                                + StringUtil.isSp(mPreferencesAdapter.getUserName())
                                + "\",\"userAccount\":\""
                                + StringUtil.isSp(mPreferencesAdapter.getLoginAccout())
                                + "\",\"sex\":\""
                                + StringUtil.isSp(mPreferencesAdapter.getSex())
                                + "\",\"email\":\""
                                + StringUtil.isSp(mPreferencesAdapter.getEmail())
                                + "\",\"type\":\""
                                + StringUtil.isSp(mPreferencesAdapter.getUserType())
                                + "\",\"orgCode\":\""
                                + StringUtil.isSp(mPreferencesAdapter.getOrgCode())
                                + "\",\"orgName\":\""
                                + StringUtil.isSp(mPreferencesAdapter.getDepartment())
                                + "\"}";
                        web.loadUrl("javascript:callback(" + jsonObj + ")");
                        break;

                }
            }
        };
        // Translates BluetoothService events into page callbacks: a finished write reports print
        // complete, a device name or the connected state reports connected, the none or failed
        // state reports failure, and connecting reports progress.
        mHandler = new Handler() {
            // This field shadows the activity's jsonObj, so Bluetooth replies never overwrite the
            // payload shared with the location callback.
            private Object jsonObj;

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case BluetoothService.MESSAGE_WRITE:
                        jsonObj = "{\"message\":\"打印完成\"}";
                        web.loadUrl("javascript:callback(" + jsonObj + ")");
                        break;
                    case BluetoothService.MESSAGE_DEVICE_NAME:
                        jsonObj = "{\"message\":\"连接成功\"}";
                        web.loadUrl("javascript:callback(" + jsonObj + ")");
                        break;
                    case BluetoothService.MESSAGE_STATE_CHANGE:
                        // Only the listed states produce a callback; any other arg1 value is
                        // ignored.
                        switch (msg.arg1) {
                            case BluetoothService.STATE_NONE:
                            case BluetoothService.STATE_FAILED:
                                jsonObj = "{\"message\":\"连接失败\"}";
                                web.loadUrl("javascript:callback(" + jsonObj + ")");
                                break;
                            case BluetoothService.STATE_CONNECTING:

                                jsonObj = "{\"message\":\"连接中\"}";
                                web.loadUrl("javascript:callback(" + jsonObj + ")");
                                break;
                            case BluetoothService.STATE_CONNECTED:
                                jsonObj = "{\"message\":\"连接成功\"}";
                                web.loadUrl("javascript:callback(" + jsonObj + ")");
                                break;
                        }
                }
            }
        };
    }

    /**
     * Turns each top-level entry into a string with getString, so {"a":1,"b":{"c":2}} becomes
     * a="1" and b="{"c":2}"; nested objects are kept as their JSON text and never flattened.
     */
    Map jsonToObject(JSONObject jsonObj) throws Exception {
        Iterator<String> nameItr = jsonObj.keys();
        Map<String, String> outMap = new HashMap<String, String>();
        while (nameItr.hasNext()) {
            String name = nameItr.next();
            outMap.put(name, jsonObj.getString(name));
        }
        return outMap;
    }

    /**
     * Cancelled or failed results only matter for the two file-chooser requests, which must still
     * answer the WebView. Successful results go first to the share SDK's sign-on handler when
     * sharing has been set up, then to the per-request handling below.
     */
    @Override
    protected void onActivityResult(int requestCode, int
            resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            // Answering null tells the WebView the pick was cancelled, so the file input can be
            // used again.
            if (requestCode == FILECHOOSER_RESULTCODE || requestCode == FILECHOOSER_TAKE_PICTURE) {
                Uri result = null;
                if (data == null || resultCode != Activity.RESULT_OK)
                    result = null;
                else
                    result = data.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
            return;
        }
        if (mController != null) {
            UMSsoHandler ssoHandler = mController
                    .getConfig().getSsoHandler(requestCode);

            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }

        // Both scan modes return their text in the "result" extra.
        String scanResult = "";
        if (requestCode == SCAN_QRCODE1 || requestCode == SCAN_QRCODE_BATCH) {
            // 处理扫描结果（在界面上显示）
            Bundle bundle = data.getExtras();
            if (null != bundle) {
                scanResult = bundle.getString("result");
            }
        }
        String jsonObj;
        switch (requestCode) {

            case SCAN_QRCODE1:
                if (!"".equals(scanResult) && scanResult != null) {
                    // loadUrl 会对 javascript: 地址做百分号解码，% 需转义
                    jsonObj = "{\"message\":" + new Gson().toJson(scanResult.replace("\"", ""))
                            .replace("%", "%25") + "}";
                } else {
                    jsonObj = "{\"message\":\"\"}";
                }
                web.loadUrl("javascript:callback(" + jsonObj + ")");
                break;
            case SCAN_QRCODE_BATCH:
                if (!"".equals(scanResult) && scanResult != null) {
                    // loadUrl 会对 javascript: 地址做百分号解码，% 需转义
                    jsonObj = "{\"message\":" + new Gson().toJson(scanResult.replace("\"", ""))
                            .replace("%", "%25") + "}";
                } else {
                    jsonObj = "{\"message\":\"\"}";
                }
                web.loadUrl("javascript:callback(" + jsonObj + ")");
                break;
            // The gallery picker returns a content address in data, which is handed to the waiting
            // file input.
            case FILECHOOSER_RESULTCODE:
                if (mUploadMessage != null) {
                    Uri result = null;
                    if (data != null && resultCode
                            == Activity.RESULT_OK)
                    { result = data.getData();
                    }
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
                break;

            // Reached after the login screen returns OK; sends the freshly saved profile to the
            // page.
            case LOGIN:
                mPreferencesAdapter = mPortalApplication.getmPrefAdapter();
                jsonObj = "{\"userName\":\""
                        + StringUtil.isSp(mPreferencesAdapter.getUserName())
                        + "\",\"userAccount\":\""
                        + StringUtil.isSp(mPreferencesAdapter.getLoginAccout())
                        + "\",\"sex\":\""
                        + StringUtil.isSp(mPreferencesAdapter.getSex())
                        + "\",\"email\":\""
                        + StringUtil.isSp(mPreferencesAdapter.getEmail())
                        + "\",\"type\":\""
                        + StringUtil.isSp(mPreferencesAdapter.getUserType())
                        + "\",\"orgCode\":\""
                        + StringUtil.isSp(mPreferencesAdapter.getOrgCode())
                        + "\",\"orgName\":\""
                        + StringUtil.isSp(mPreferencesAdapter.getDepartment())
                        + "\"}";
                web.loadUrl("javascript:callback(" + jsonObj + ")");
                break;
            // The camera wrote to fileFullName because EXTRA_OUTPUT was set, so data carries no
            // image; the photo is scaled into upload.png by handleFile and that file is what the
            // page receives.
            case FILECHOOSER_TAKE_PICTURE:
                Uri result = null;
                if (fileFullName != null) {
                    File file = new File(fileFullName);
                    file = this.handleFile(file);
                    result = Uri.fromFile(file);
                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
                break;
            // Hands the saved photo path to myhandler, which calls the page back with localIds.
            case CAMERA_WITH_DATA:
                Message msg = new Message();
                msg.getData().putStringArray("pics", new String[]{fileFullName});
                myhandler.sendMessage(msg);
                break;

        }
    }

    /**
     * Creates the location client and its listener only once, then sets options (GPS on, street
     * address wanted, bd09ll coordinates, a fix requested every 1000 ms) and starts the client if
     * needed. The listener stops and nulls the client after the first usable fix, so the next call
     * builds a new one.
     */
    private void baiDuLocation() {
        if (mLocClient == null) {
            mLocClient = new LocationClient(this);
            mLocClient.registerLocationListener(new MyLocationListenner());
        }
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setIsNeedAddress(true);
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        if (!mLocClient.isStarted()) {
            mLocClient.start();
        }

    }

    /**
     * Stops the location client so it does not keep running once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (mLocClient != null) {
            mLocClient.stop();
        }
        super.onDestroy();
    }

    /**
     * Fixes with no location or no city are skipped and the client keeps requesting. The first
     * usable fix is handled according to aboutDaiDuMap, after which the client is stopped and
     * dropped.
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation == null || bdLocation.getCity() == null) {
                return;
            } else {
                // Latitude and longitude are turned into strings and, with the street address,
                // serialized to jsonObj before the message is posted.
                if ("location".equals(aboutDaiDuMap)) {
                    Message msg = new Message();
                    msg.what = LOCATION_INFO;
                    AddressInfo addInfo = new AddressInfo("" + bdLocation.getLatitude(), "" + bdLocation.getLongitude(),
                            bdLocation.getAddrStr());
                    Gson gson = new Gson();
                    jsonObj = gson.toJson(addInfo);
                    handler.sendMessage(msg);
                    if (mLocClient != null
                            && mLocClient.isStarted()) {
                        mLocClient.stop();
                        mLocClient = null;
                    }

                } else if ("showMap".equals(aboutDaiDuMap)) {

                    // Clearing the flag first means later fixes cannot open a second map screen.
                    if (toBaiDu) {
                        toBaiDu = false;
                        intent = new Intent();
                        intent.putExtra("lat", "" + bdLocation.getLatitude()); // lat
                        intent.putExtra("lon", "" + bdLocation.getLongitude());// lon
                        intent.setClass(
                                WebViewOpenAppActivityBack.this,
                                BaiDuMapGeoCoderActivity.class);
                        startActivity(intent);

                    }
                    if (mLocClient != null
                            && mLocClient.isStarted()) {
                        mLocClient.stop();
                        mLocClient = null;
                    }

                }
            }

        }
    }

    /**
     * 创建拍照的Intent
     */
    private Intent createCameraIntent() {
        // Returns a capture intent with no output location or extras; the picker intent built
        // below is not returned.
        Intent cameraIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);

        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        return cameraIntent;
    }

    /**
     * Decodes only the bounds first, then picks a subsampling factor from the display density. For
     * example a 3000x4000 photo on a density-3.0 screen gives 3000/270 = 11 and 4000/270 = 14; the
     * larger, 14, becomes inSampleSize, which the decoder lowers to the power of two 8, giving
     * about 375x500. The result always goes to upload.png next to the source, replacing any
     * earlier one.
     */
    private File handleFile(File file) {

        // 判断是否需要缩放
        DisplayMetrics dMetrics = getResources().getDisplayMetrics();
        //BitmapFactory就是用来根据这几种方式来解码图像的工具类，其decodeFile()就是根据文件名来解码，它也可以从byte[]和stream中来解码图像
        BitmapFactory.Options options = new BitmapFactory.Options();
        //inJustDecodeBounds=true不用返回一个bitmap对象就可以获取图片的数据 比如就能拿到组图片的宽高
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        System.out.println("  imageWidth = " + imageWidth + " imageHeight = " + imageHeight);
        // Integer truncation gives 0 for sides under density*90 pixels; the decoder treats a
        // sample size below 1 as 1, so small images keep full size.
        int widthSample = (int) (imageWidth / (dMetrics.density * 90));
        int heightSample = (int) (imageHeight / (dMetrics.density * 90));
        System.out.println("widthSample = " + widthSample + " heightSample = " + heightSample);

        // 选择宽高采样率中较大的一个作为inSampleSize
        if (widthSample >= heightSample) {
            heightSample = widthSample;
        }
        options.inSampleSize = heightSample;
        options.inJustDecodeBounds = false;
        Bitmap newBitmap = BitmapFactory
                .decodeFile(file.getAbsolutePath(), options);

        System.out.println("newBitmap.size = " + newBitmap.getRowBytes()
                * newBitmap.getHeight());

        File uploadFile = new File(file.getParentFile(), "upload.png");
        try {
            FileOutputStream out = new FileOutputStream(uploadFile);
            // PNG is lossless, so the quality value 50 does not change the output.
            if (newBitmap.compress(Bitmap.CompressFormat.PNG, 50, out)) {
                System.out.println("保存图片成功");
            }
            out.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
        return uploadFile;
    }

    /**
     * Shows a full-screen popup with three choices: the camera answers under
     * FILECHOOSER_TAKE_PICTURE, the gallery under FILECHOOSER_RESULTCODE, and cancel answers the
     * waiting file input with null at once.
     */
    public void showHintWindow(Context context) {
        View backView = LayoutInflater.from(context).inflate(
                R.layout.home_item_set, null);
        TextView home_set_to_top_tv = (TextView) backView
                .findViewById(R.id.home_set_to_top_tv);// 拍照
        home_set_to_top_tv.setText(R.string.taking_pictures);
        TextView home_set_delete_tv = (TextView) backView
                .findViewById(R.id.home_set_delete_tv);// 从相册选取
        home_set_delete_tv.setText(R.string.take_from_photo_album);
        TextView home_set_cancel_tv = (TextView) backView
                .findViewById(R.id.home_set_cancel_tv);// 取消

        // The popup is sized to the full display the first time it is created.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;
        int height = dm.heightPixels;

        if (pwIcon == null) {
            pwIcon = new PopupWindow(backView, screenWidth, height);
        }
        pwIcon.setFocusable(false);
        pwIcon.setBackgroundDrawable(new BitmapDrawable());
        home_set_to_top_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("camerasensortype", 2); // 调用前置摄像头
                intent.putExtra(Intent.EXTRA_TITLE, "TakePhoto");
                // Without mounted external storage the photo directory is placed under the system
                // root directory instead.
                boolean isSDcardExist = Environment.getExternalStorageState()//是否装载上SD卡
                        .equals(Environment.MEDIA_MOUNTED);
                String sdDir;
                if (isSDcardExist) {
                    sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                } else {
                    sdDir = Environment.getRootDirectory().getAbsolutePath();
                }
                String targetDir = sdDir + "/webview_camera";
                File file = new File(targetDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // fileFullName must be set before the camera starts, because onActivityResult
                // reads it to find the photo.
                fileFullName = targetDir + "/testimg" + (Math.random() * 1000) + "1.jpg";
                intent.putExtra(MediaStore.Images.Media.MIME_TYPE,
                        "image/jpeg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(fileFullName)));
                startActivityForResult(intent, FILECHOOSER_TAKE_PICTURE);
                pwIcon.dismiss();
            }
        });

        home_set_delete_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
                pwIcon.dismiss();
            }
        });

        home_set_cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling must still complete the upload callback; otherwise the page's file
                // input keeps waiting.
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
                pwIcon.dismiss();
            }
        });
        pwIcon.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }

    /**
     * Same directory logic as the camera option in showHintWindow, but the caller chooses the file
     * name and the result returns under CAMERA_WITH_DATA, so it is sent to the page as a path
     * instead of being given to a file input.
     */
    public void takePhotoOption(String filename) {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("camerasensortype", 2); // 调用前置摄像头
        intent.putExtra(Intent.EXTRA_TITLE, "TakePhoto");
        boolean isSDcardExist = Environment.getExternalStorageState()//是否装载上SD卡
                .equals(Environment.MEDIA_MOUNTED);
        String sdDir;
        if (isSDcardExist) {
            sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            sdDir = Environment.getRootDirectory().getAbsolutePath();
        }
        String targetDir = sdDir + "/webview_camera";
        File file = new File(targetDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        fileFullName = targetDir + "/" + filename;
        intent.putExtra(MediaStore.Images.Media.MIME_TYPE,
                "image/jpeg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(fileFullName)));
        startActivityForResult(intent, CAMERA_WITH_DATA);
    }

    /**
     * Title-bar back button. When IS_ZZYD is "true", history goes back except on the school
     * mailbox page, which closes. Otherwise the meal-ordering and campus-booking titles close from
     * their list page and reload url from any other page, while other titles go back in history.
     * With no history the screen always closes.
     */
    @Override
    public void onClick(View v) {
        if (CommonPara.IS_ZZYD.equals("true")) {
            if (web.canGoBack() && !"学校邮箱".equals(title)) {
                web.goBack();
            } else {// 如果前面没路了
                finish();
            }
        } else {
            if (web.canGoBack()) {
                if (title.contains("订餐")) {
                    if (currentUrl.contains("orderFoodIndex.jsp")) {
                        finish();
                    } else {
                        web.loadUrl(url);
                    }
                } else if (title.contains("校内预订")) {
                    if (currentUrl.contains("goodsList.jsp")) {
                        finish();
                    } else {
                        web.loadUrl(url);
                    }
                } else {
                    web.goBack();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Tells the page about every key press through physicalReturn(), then handles back like
     * onClick, also closing the picture popup. When IS_ZZYD is "true" and history exists, the
     * mailbox title closes and the rest go back. With no history back closes the screen; other
     * keys keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        web.loadUrl("javascript:physicalReturn()");
        boolean flag;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
            flag = true;
            if (pwIcon != null && pwIcon.isShowing())
                pwIcon.dismiss();
            if (CommonPara.IS_ZZYD.equals("true")) {
                if (title.equals("学校邮箱")) {
                    finish();
                } else {
                    web.goBack();
                }
            } else {
                if (title.contains("订餐")) {
                    if (currentUrl.contains("orderFoodIndex.jsp")) {
                        finish();
                    } else {
                        web.loadUrl(url);
                    }
                } else if (title.contains("校内预订")) {
                    if (currentUrl.contains("goodsList.jsp")) {
                        finish();
                    } else {
                        web.loadUrl(url);
                    }
                } else {
                    web.goBack();
                }
            }
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && !web.canGoBack()) {
            finish();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    public class WebChromeClientImpl extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view
                    .getContext());
            builder.setTitle("提示").setMessage(message)
                    .setPositiveButton("确定", null);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            if (!dialog.isShowing()) {
                dialog.show();
            }
            result.confirm();
            return true;
        }

        public void openFileChooser(ValueCallback uploadMsg) {
            mUploadMessage = uploadMsg;
            Message msg = handler.obtainMessage();
            msg.what = FILECHOOSER_RESULTCODE;
            handler.sendMessage(msg);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Message msg = handler.obtainMessage();
            msg.what = FILECHOOSER_RESULTCODE;
            handler.sendMessage(msg);
        }

        public void openFileChooser(ValueCallback uploadMsg, String
                acceptType, String capture) {

            mUploadMessage = uploadMsg;
            Message msg = handler.obtainMessage();
            msg.what = FILECHOOSER_RESULTCODE;
            handler.sendMessage(msg);
        }

    }

    /**
     * Downloads go to ishafcs/file under external storage. The name is everything from the
     * address's last slash, slash included, so an address ending in /docs/report.pdf saves
     * report.pdf in that folder. An existing file opens directly with any matching app; otherwise
     * it is downloaded first.
     */
    private class MyWebViewDownLoadListener implements
            DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            File file = new File(Environment.getExternalStorageDirectory() + "/ishafcs/file/");
            if (!file.exists()) {
                file.mkdir();
            }
            String fileName = "";
            if (url.length() > 0) {
                try {
                    fileName = url.substring(url.lastIndexOf("/"), url.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            File targetFile = new File(file, fileName);
            if (targetFile.exists()) {
                Intent intent = new Intent();
                // 为Intent设置Action、Category属性
                intent.setAction(Intent.ACTION_VIEW);
                // 直接打开所有类型的文件，弹出文件打开方式列表
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(targetFile), "*/*");
                startActivity(intent);
            } else {
                updateApk(url, targetFile);
            }
        }
    }

    /**
     * Builds the progress notification with the app name, 0% and an empty bar, and posts it under
     * id 1, the id every later download update reuses.
     */
    public void createNotification() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotification = new Notification();

        mNotification.icon = R.drawable.ic_launcher;
        mNotification.setLatestEventInfo(this, "i尚农", "下载：0%", null);
        contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
        contentView.setTextViewText(R.id.appname_notifition, "i尚农");
        contentView.setTextViewText(R.id.notificationPercent, "0%");
        contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
        contentView.setImageViewResource(R.id.notificationImage, R.drawable.ic_launcher);
        mNotification.contentView = contentView;

        // 在通知栏显示消息
        mNotificationManager.notify(1, mNotification);
    }

    /**
     * Shows the notification and a progress dialog, then starts the download from the background
     * task, deleting any older copy first. The callbacks update the notification; on success the
     * dialog closes, the notification is removed and the file opens, while on failure the
     * notification stays with a failure title.
     */
    private void updateApk(final String apkUrl, final File apkFile) {
        createNotification();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("正在下载...");
        mProgressDialog.show();
        Intent intent = new Intent(
                Intent.ACTION_VIEW);
        intent.setType("application/vnd.android.package-archive");
        new AsyncTaskUnit<Void, Void, Boolean>(this, null, R.string.file_download,
                0, R.string.update_failed, false) {
            protected Boolean doInBackground(Void... params) {
                try {
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    HttpUtils mHttpUtils = new HttpUtils();
                    mHttpUtils.download(apkUrl,
                            apkFile.getAbsolutePath(), true, true, new RequestCallBack<File>() {
                                @Override
                                public void onSuccess(ResponseInfo<File> responseInfo) {
                                    if (WebViewOpenAppActivityBack.this.mProgressDialog.isShowing()) {
                                        WebViewOpenAppActivityBack.this.mProgressDialog.dismiss();
                                    }
                                    // Updating and then cancelling id 1 leaves no notification
                                    // once the download has finished.
                                    contentView.setTextViewText(R.id.notificationTitle, "下载完成");
                                    mNotificationManager.notify(1, mNotification);
                                    mNotificationManager.cancel(1);

                                    Intent intent = new Intent();
                                    // 为Intent设置Action、Category属性
                                    intent.setAction(Intent.ACTION_VIEW);
                                    // 设置intent的data和Type属性。

                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(apkFile), "*/*");
                                    // 跳转
                                    startActivity(intent);
                                }

                                @Override
                                public void onFailure(HttpException e, String s) {
                                    if (WebViewOpenAppActivityBack.this.mProgressDialog.isShowing()) {
                                        WebViewOpenAppActivityBack.this.mProgressDialog.dismiss();
                                    }
                                    contentView.setTextViewText(R.id.notificationTitle, "下载失败");
                                    mNotificationManager.notify(1, mNotification);
                                }

                                @Override
                                public void onLoading(long total, long current,
                                                      boolean isUploading) {
                                    super.onLoading(total, current, isUploading);
                                    contentView.setTextViewText(R.id.notificationTitle, "正在下载...");
                                    // Rounds the fraction to two decimals before turning it into a
                                    // percentage: 1,234,567 of 4,000,000 gives 0.3086, formatted
                                    // as "0.31", which becomes 31%.
                                    double tempresult = current * 1.0 / total;
                                    DecimalFormat df1 = new DecimalFormat("0.00");
                                    String result = df1.format(tempresult);
                                    contentView.setTextViewText(R.id.notificationPercent,
                                            (int) (Float.parseFloat(result) * 100) + "%");
                                    contentView.setProgressBar(R.id.notificationProgress, 100,
                                            (int) (Float.parseFloat(result) * 100), false);
                                    mNotificationManager.notify(1, mNotification);
                                }
                            });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The result is always null and onPostExecute does nothing; progress and
                // completion are reported only through the download callbacks.
                return null;
            }

            protected void onPostExecute(Boolean loggedIn) {

            }
        }.execute();

    }


}

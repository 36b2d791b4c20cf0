/*
 * Hosts a web page in a WebView and adds a JavaScript bridge named "demo". The bridge lets the
 * page use native features: QR scanning, camera and gallery images, user info and login, device
 * ID, network type, location, contacts, SMS, sharing and Bluetooth printing. Most bridge methods
 * either start an activity for a result or post a message to the instance handler. The answer
 * comes back through onActivityResult, a handler case or the Bluetooth handler, which builds a
 * JSON string and runs the page's global callback function through
 * loadUrl("javascript:callback(...)"). The field jsonObj carries that JSON between a producer and
 * the handler, and the field intent is reused by many bridge methods. File-chooser requests park
 * the WebView's callback in mUploadMessage or mValueCallback, chosen by isAboveL, until the popup,
 * camera or gallery answers it.
 */
package com.renvovan.openportal.activity.find;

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
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.Intents;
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
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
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
import com.renvovan.openportal.activity.SelectImgActivity;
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
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewOpenAppTestActivity extends Activity implements
		View.OnClickListener {

	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");// 照片目录

	/**
	 * Absolute path of the photo the camera was told to write. It is set by the camera choice in
	 * showHintWindow and by takePhotoOption, and read back in onActivityResult. Being static, it
	 * belongs to the class rather than to one instance.
	 */
	private static String fileFullName = null;

	/**
	 * URL of the last page that finished loading, set in onPageFinished. The back handling checks
	 * it for fixed page names. It stays null until the first page finishes.
	 */
	private String currentUrl;

	private String lastUrl = "";

	// Intent request codes
	private static final int NATWORK_INFO = 3025;

	/**
	 * Each of these codes is matched as a Message.what value in the handler switch or as a request
	 * code in onActivityResult. They have to stay distinct from FILECHOOSER_RESULTCODE and
	 * FILECHOOSER_TAKE_PICTURE, which use the same switches.
	 */
	private static final int LOCATION_INFO = 3026;

	private static final int STOP_RECORD = 3027;

	private static final int SELECT_IMG = 3028;

	private static final int DEVICE_ID = 3029;

	/**
	 * Tags a getStorage lookup. The handler reads the key from msg.obj and answers with the
	 * matching jsonMap entry.
	 */
	private static final int TOKEN = 3030;

	private static final int USER_INFO = 3031;

	private static final int NOLOGIN_USER_INFO = 3032;

	/**
	 * Request code used whenever LoginActivity is opened from the bridge. On RESULT_OK,
	 * onActivityResult sends the stored profile to the page.
	 */
	public static final int LOGIN = 3033;

	/**
	 * Besides being the request code, this value is also passed to CaptureActivity as its "type"
	 * extra. SCAN_QRCODE_BATCH is used the same way.
	 */
	public static final int SCAN_QRCODE1 = 1;
	public static final int SCAN_QRCODE_BATCH = 2;
	public static final int CAMERA_SCAN_QRCODE = 3;
	public static final int PHOTO_PICKED_WITH_DATA = 3021;
	/**
	 * Request code of takePhotoOption. On success, the photo path is forwarded through myhandler
	 * as a one-element "pics" array.
	 */
	private static final int CAMERA_WITH_DATA = 3023;

	public static final String TOAST = "toast";

	/**
	 * 手机摄像头拍照and相册选取
	 */
	public static final int FILECHOOSER_RESULTCODE = 4;
	/**
	 * File-chooser callback used by the pre-Lollipop openFileChooser entry points. Each use calls
	 * onReceiveValue once and then clears the field.
	 */
	private ValueCallback mUploadMessage;
	/**
	 * Tells which of the two pending callbacks is live. It is set by whichever chooser entry point
	 * ran last.
	 */
	private boolean isAboveL = false;
	/**
	 * Callback from onShowFileChooser, answered with an array of Uris or with null.
	 */
	private ValueCallback<Uri[]> mValueCallback;
	/**
	 * Request code of the camera choice in showHintWindow. It is also posted as a handler what
	 * value, where it shows the same popup as FILECHOOSER_RESULTCODE.
	 */
	public static final int FILECHOOSER_TAKE_PICTURE = 3034;

	private boolean isFirst = true;
	/**
	 * Key/value store filled by setStorage and read by the TOKEN handler case. It is wrapped with
	 * synchronizedMap: bridge methods run on the WebView's JavaScript thread, while the handler
	 * reads it on the main thread.
	 */
	private Map jsonMap = Collections.synchronizedMap(new HashMap<String, String>());

	public static final String DEVICE_NAME = "device_name";
	private String mConnectedDeviceName = null;
	private StringBuffer mOutStringBuffer;
	/**
	 * Mode of the pending location request. It is "location" after location() and "showMap" after
	 * openLocation(); MyLocationListenner branches on it.
	 */
	private String aboutDaiDuMap = "";
	/**
	 * One-shot flag. Only the first fix after openLocation opens the map screen; the listener
	 * clears the flag before starting it.
	 */
	private boolean toBaiDu = false;
	private boolean locationSuccess = false;

	private KeyboardListenRelativeLayout keyboardRelativeLayout;
	private LocationClient mLocClient;

	private LinearLayout loading_ll;
	private ImageView img_nodate;

	private ImageButton back;
	private TextView titleText;

	private RelativeLayout layout2;

	private boolean isStartAudio = false;
	private boolean isOpen = false;

	/**
	 * Static handler given to BluetoothService. It turns connection-state and write events into
	 * page callbacks. onCreate reassigns it, so the most recently created instance receives the
	 * events.
	 */
	public static Handler mHandler;

	/**
	 * Turns a "pics" string array in the message data into {"localIds":[...]} for the page
	 * callback. Camera results from takePhotoOption are routed through it.
	 */
	public static Handler myhandler;// 多图上传回调callback

	/**
	 * Starts as the launching intent. It is then overwritten by bridge methods and by the location
	 * listener, so after any such launch it no longer refers to the intent that opened this
	 * screen.
	 */
	private Intent intent;

	private PopupWindow pw;
	/**
	 * Popup offering camera, album or cancel. It is created on the first showHintWindow call and
	 * reused afterwards.
	 */
	private PopupWindow pwIcon;

	private Bitmap photo;
	private File mCurrentPhotoFile;
	private String photoSaveName;

	public Thread thread;
	private Timer timer;
	/**
	 * Static handler that finishes this activity on any message, unless it is already finishing.
	 * Other classes can use it to close this screen.
	 */
	public static Handler FinishHanlder = null;// 关闭当前界面

	/**
	 * Page address with the vany parameter appended. Some back handling reloads it as the start
	 * page. It stays empty if building it threw.
	 */
	private String url = "";

	private ImageView iv;

	RemoteViews contentView;

	private NotificationManager mNotificationManager;

	// 蓝牙
	private Thread blueThread;
	/**
	 * Main-thread handler for bridge results; its cases are defined in dispatchMessage near the
	 * end of onCreate.
	 */
	private Handler handler;
	/**
	 * Default printer address, read again from preferences on each sendBluetooth call.
	 */
	private String address;

	/**
	 * Title from the launching intent. It picks header visibility, which page loads first and how
	 * back navigation behaves.
	 */
	private String title;
	/**
	 * Last JSON payload sent to the page. The location listener writes it before posting
	 * LOCATION_INFO, and the handler then sends it unchanged.
	 */
	private String jsonObj;
	private PortalApplication mPortalApplication;
	private WebView web;
	private PreferencesAdapter mPreferencesAdapter;
	/**
	 * A separately inflated copy of activity_web. It is never set as content, and popups use it as
	 * their anchor view.
	 */
	private View parentView;

	private UMSocialService mController;

	private BluetoothDevice device;
	private ProgressDialog mProgressDialog;// 创建全局ProgressDialog对象
	private Notification mNotification;

	/**
	 * Sets or clears FLAG_TRANSLUCENT_STATUS in the window attributes and writes them back. Other
	 * flags are untouched because the code uses OR to set and AND-NOT to clear.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setTranslucentStatus(Activity activity, boolean on) {
		Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * Flattens one level of a JSON object into strings through getString. For example,
	 * {"a":1,"b":{"c":2}} gives a→"1" and b→"{"c":2}". Duplicate keys cannot occur because
	 * JSONObject already holds one value per key.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 默认隐藏软键盘，软键盘弹出时调整窗口大小 **/
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_web);
		ActionBarUtil.setTranslucentStatus(WebViewOpenAppTestActivity.this);

		// On KitKat and above the status bar is made translucent. top_tv is therefore pushed down
		// by the status-bar height so content starts below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			TextView tv = (TextView) findViewById(R.id.top_tv);
			LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			para.setMargins(0, ImageUtil.statusBarHeights(this), 0, 0);
			tv.setLayoutParams(para);
		}

		intent = getIntent();
		title = intent.getStringExtra("title");
		mPortalApplication = (PortalApplication) WebViewOpenAppTestActivity.this
				.getApplication();
		// Adds this screen to the application's shared activity list.
		mPortalApplication.activityStack.add(this);

		parentView = LayoutInflater.from(this).inflate(
				R.layout.activity_web, null);

		// If the "url" extra is missing, href.indexOf throws inside the try below. The catch
		// absorbs it and url stays "".
		String href = intent.getStringExtra("url");
		mPreferencesAdapter = mPortalApplication.getmPrefAdapter();
		/**
		 * 根据用户名和当前的日期，组成字符串然后加密，拼接到url 的后面
		 */
		Date day = new Date();
		// A three-letter year pattern prints the full year, so the date part is eight digits.
		SimpleDateFormat df = new SimpleDateFormat("yyyMMdd");// 设置日期格式
		String para = "";
		try {
			// Encrypts "<account>_<date>" and appends it as vany. It uses '&' when href already
			// has a query and '?' otherwise: "/list" becomes "/list?vany=<cipher>", and
			// "/list?a=1" becomes "/list?a=1&vany=<cipher>". Because the date is part of the
			// value, it changes daily.
			para = AesUtil.encrypt(StringUtil.isSp(mPreferencesAdapter
					.getLoginAccout()) + "_" + df.format(day));
			if (href.indexOf('?') != -1) {
				url = href + "&vany=" + para;
			} else {
				url = href + "?vany=" + para;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		layout2 = (RelativeLayout) findViewById(R.id.layout2);
		titleText = (TextView) findViewById(R.id.titleText);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);

		// Only the title 商品查询 hides the layout2 header bar. Every other title shows the bar with
		// the title text.
		if ("商品查询".equals(title)) {
			if ("蓝牙打印".equals(title)) {
				if (BluetoothActivity.mService == null) {
					BluetoothActivity.mService = new BluetoothService(this,
							mHandler);
				} else {
					BluetoothActivity.mService.setmHandler(mHandler);
				}
			}
			layout2.setVisibility(View.GONE);
		} else {
			layout2.setVisibility(View.VISIBLE);
			titleText.setText(title);
		}

		myhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				String[] str = null;
				if (bundle != null) {
					str = bundle.getStringArray("pics");
				}
				// Gson serialises the array, so a missing bundle or array gives {"localIds":null}.
				// A single path gives {"localIds":["<path>"]}.
				jsonObj = "{\"localIds\":" + new Gson().toJson(str) + "}";
				web.loadUrl("javascript:callback(" + jsonObj + ")");
				super.handleMessage(msg);
			}
		};

		FinishHanlder = new Handler() {
			public void handleMessage(Message msg) {
				if (!isFinishing()) {
					finish();
				}
			};
		};

		loading_ll = (LinearLayout) findViewById(R.id.loading_ll);
		img_nodate = (ImageView) findViewById(R.id.img_nodate);

		web = (WebView) findViewById(R.id.web);
		// Starts at 30 percent scale. Wide viewport plus overview mode then fit the page to the
		// screen width, and pinch zoom stays off.
		web.setInitialScale(30);
		web.getSettings().setSupportZoom(false);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setJavaScriptEnabled(true);
		web.setDownloadListener(new MyWebViewDownLoadListener());
		web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		WebChromeClient chromeClient = new WebChromeClientImpl();
		web.setWebChromeClient(chromeClient);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			web.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			// The second call replaces the first, so compatibility mode is the one in effect.
			web.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		// For these two titles the page starts loading here, before the bridge is registered. The
		// load that follows the bridge registration runs for them as well.
		if (url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse(url));
			startActivity(intent);
		} else if (title.equals("一卡通") || title.equals("交通资讯")) {
			web.loadUrl(url);
		}

		/**
		 * Javascript 接口
		 */
		web.addJavascriptInterface(new Object() {
			/**
			 * js调用
			 */
			@JavascriptInterface
			public void navigationBarHidden() {
				// Bridge methods run off the UI thread. View changes are therefore posted to
				// handler as what 900, which hides the header bar.
				Message msg = handler.obtainMessage();
				msg.what = 900;
				handler.sendMessage(msg);
			}

			/**
			 * 返回关闭界面
			 */
			@JavascriptInterface
			public void back() {
				finish();
			}

			/**
			 * 扫描二维码
			 */
			@JavascriptInterface
			public void scanQRCode1(String lang) {
				// lang "CH" or "EN" picks the title and hint strings, and any other value sends
				// neither extra. The scanned text comes back in onActivityResult under
				// SCAN_QRCODE1.
				intent = new Intent();
				intent.setClass(WebViewOpenAppTestActivity.this,
						CaptureActivity.class);
				intent.putExtra("type", SCAN_QRCODE1);
				if ("CH".equals(lang)) {
					intent.putExtra("title", getResources().getString(
							R.string.scan_cn));
					intent.putExtra("hint",
							getString(R.string.scan_hint_cn));
				} else if ("EN".equals(lang)) {
					intent.putExtra("title", getResources().getString(
							R.string.scan_en));
					intent.putExtra("hint",
							getString(R.string.scan_hint_en));
				}

				startActivityForResult(intent, SCAN_QRCODE1);
			}

			/**
			 * 库存盘点
			 */
			@JavascriptInterface
			public void scanQRCodeBatch(String lang) {
				// Same flow as scanQRCode1 with different title strings. The answer arrives under
				// SCAN_QRCODE_BATCH and is formatted the same way.
				intent = new Intent();
				intent.setClass(WebViewOpenAppTestActivity.this,
						CaptureActivity.class);
				intent.putExtra("type", SCAN_QRCODE_BATCH);
				if ("CH".equals(lang)) {
					intent.putExtra("title", getResources().getString(
							R.string.out_of_stock_report_cn));
					intent.putExtra("hint",
							getString(R.string.scan_hint_cn));
				} else if ("EN".equals(lang)) {
					intent.putExtra("title", getResources().getString(
							R.string.out_of_stock_report_en));
					intent.putExtra("hint",
							getString(R.string.scan_hint_en));
				}

				startActivityForResult(intent, SCAN_QRCODE_BATCH);
			}

			@JavascriptInterface
			public void scanQRCode1() {
				// No-argument variant with a fixed Chinese title and no hint.
				intent = new Intent();
				intent.setClass(WebViewOpenAppTestActivity.this,
						CaptureActivity.class);
				intent.putExtra("type", SCAN_QRCODE1);
				intent.putExtra("title", "扫描二维码");
				startActivityForResult(intent, SCAN_QRCODE1);
			}

			/**
			 * 关闭键盘
			 */
			@JavascriptInterface
			public void endEditing() {
				// Hides the keyboard only when the input method reports it is active.
				InputMethodManager imm = (InputMethodManager) web.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(
							web.getApplicationWindowToken(), 0);

				}
			}

			@JavascriptInterface
			public void setStorage(String jsonStr) {
				// Merges the object's keys into jsonMap, so an existing key is overwritten.
				// Malformed JSON is logged and nothing is stored.
				try {
					JSONObject o = new JSONObject(jsonStr);
					Map m = jsonToObject(o);
					jsonMap.putAll(m);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@JavascriptInterface
			public void getStorage(String key) {
				// The value is not returned directly. The handler answers with
				// {"message":"<value>"} through the page callback, using "" when the key is
				// absent.
				Message msg = new Message();
				msg.obj = key;
				msg.what = TOKEN;
				handler.sendMessage(msg);
			}

			@JavascriptInterface
			public void takePhoto() {
				// Builds a random file name. For example, Math.random()*1000 = 123.456 gives
				// "testimg123.4561.jpg".
				takePhotoOption("testimg" + (Math.random() * 1000) + "1.jpg");
			}

			@JavascriptInterface
			public void chooseImage() {
				intent = new Intent();
				intent.setClass(WebViewOpenAppTestActivity.this,
						SelectImgActivity.class);
				startActivityForResult(intent, SELECT_IMG);
			}

			@JavascriptInterface
			public void onMenuShare(String shareContent, String targetUrl,
					String title, String shareImage) {
				// Creates the share service on every call and registers the QQ, Qzone and WeChat
				// handlers. It then opens the share panel with the page's text, target URL and
				// title. mController is kept so onActivityResult can pass single-sign-on results
				// back to it.
				mController = UMServiceFactory.getUMSocialService(
						"com.umeng.share", RequestType.SOCIAL);
				/***
				 * qq zone 分享
				 */
				UMengShareUtil.addQZoneQQPlatform(WebViewOpenAppTestActivity.this);
				/***
				 * weixin circle && weixin 分享
				 */
				UMengShareUtil.addWXPlatform(WebViewOpenAppTestActivity.this);
				UMengShareUtil.initialUM(mController,
						WebViewOpenAppTestActivity.this, shareContent, targetUrl,
						title,
						"http://p.qq181.com/cms/1210/2012100413195471481.jpg");
				mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN,
						SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ,
						SHARE_MEDIA.QZONE);
				mController.openShare(WebViewOpenAppTestActivity.this, false);
			}

			@JavascriptInterface
			public void networkType() {
				// Answered by the handler as {"NetworkType":"<type>"}.
				Message msg = new Message();
				msg.what = NATWORK_INFO;
				handler.sendMessage(msg);
			}

			@JavascriptInterface
			public void getDeviceId(String content, String mobileNos) {
				// Reads the telephony device ID on the bridge thread, which needs the phone-state
				// permission. The handler then sends it as {"deviceId":"<id>"}.
				TelephonyManager manage = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

				Message msg = new Message();
				msg.what = DEVICE_ID;
				msg.obj = manage.getDeviceId();
				handler.sendMessage(msg);
			}

			@JavascriptInterface
			public void getDeviceId() {
				Log.e("wally", "=------------------1");
				TelephonyManager manage = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

				Message msg = new Message();
				msg.what = DEVICE_ID;
				msg.obj = manage.getDeviceId();
				handler.sendMessage(msg);
			}

			@JavascriptInterface
			public void addContact(String userName, String mobileNo) {
				// 利用系统自带的Action.添加联系人.
				Intent it = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(
						Uri.parse("content://com.android.contacts"), "contacts"));
				it.setType("vnd.android.cursor.dir/person");// 普通联系人
				it.putExtra(Intents.Insert.NAME, userName);
				it.putExtra(Intents.Insert.SECONDARY_PHONE, mobileNo);
				startActivity(it);
			}

			/***
			 * 发送短信：交给短信应用，由用户确认发送
			 */
			@JavascriptInterface
			public void sendSMS(String content, String mobileNos) {
				// mobileNos goes into the smsto: URI exactly as the page gives it. The SMS app
				// only prefills the message; the user still sends it.
				Intent it = new Intent(Intent.ACTION_SENDTO,
						Uri.parse("smsto:" + mobileNos));
				it.putExtra("sms_body", content);
				startActivity(it);
			}

			@JavascriptInterface
			public void previewImage(String current, String[] urls) {
				// Copies the URL array into EntityList so it can travel as one intent extra.
				// current is passed unchanged.
				Intent intent = new Intent(WebViewOpenAppTestActivity.this,
						PicturePreviewActivity.class);
				EntityList techList = new EntityList();
				for (int i = 0; i < urls.length; i++) {
					techList.items.add(urls[i]);
				}
				intent.putExtra("urls", techList);
				intent.putExtra("current", current);
				startActivity(intent);
			}

			@JavascriptInterface
			public void getUserInfo() {
				// If the user is logged in, the profile goes back through USER_INFO. Otherwise the
				// login screen opens, and the profile is sent from onActivityResult under LOGIN.
				if (mPortalApplication.getmPrefAdapter().getLoadStatues()) {
					Message msg = new Message();
					msg.what = USER_INFO;
					handler.sendMessage(msg);
				} else {
					intent = new Intent(WebViewOpenAppTestActivity.this,
							LoginActivity.class);
					intent.putExtra("tag", "webview");
					startActivityForResult(intent, LOGIN);
				}
			}

			@JavascriptInterface
			public void fetchUserInfo() {
				// Always opens the login screen, even when already logged in.
				intent = new Intent(WebViewOpenAppTestActivity.this,
						LoginActivity.class);
				intent.putExtra("tag", "webview");
				startActivityForResult(intent, LOGIN);
			}

			@JavascriptInterface
			public void login() {
				// Does nothing when already logged in, so the page gets no callback in that case.
				if (!mPortalApplication.getmPrefAdapter().getLoadStatues()) {
					intent = new Intent(WebViewOpenAppTestActivity.this,
							LoginActivity.class);
					intent.putExtra("tag", "webview");
					startActivityForResult(intent, LOGIN);
				}
			}

			@JavascriptInterface
			public void fetchUserInfo(String loginFlag) {
				// Only the exact string "0" means "never prompt": the page gets the profile or {}.
				// Any other flag opens the login screen when the user is not logged in.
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
						intent = new Intent(WebViewOpenAppTestActivity.this,
								LoginActivity.class);
						intent.putExtra("tag", "webview");
						startActivityForResult(intent, LOGIN);
					}
				}
			}

			@JavascriptInterface
			public void getUserInfo(String loginFlag) {

				// The flag is parsed as an integer. "00" therefore behaves like "0", while
				// non-numeric text throws NumberFormatException.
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
						intent = new Intent(WebViewOpenAppTestActivity.this,
								LoginActivity.class);
						intent.putExtra("tag", "webview");
						startActivityForResult(intent, LOGIN);
					}

				}
			}

			@JavascriptInterface
			public void location() {
				// Requests one location fix; MyLocationListenner answers through LOCATION_INFO.
				aboutDaiDuMap = "location";
				baiDuLocation();

			}

			@JavascriptInterface
			public void openLocation() {
				// Requests a fix that opens BaiDuMapGeoCoderActivity instead of answering the
				// page.
				aboutDaiDuMap = "showMap";
				toBaiDu = true;
				baiDuLocation();

			}

			/***
			 * 蓝牙打印
			 */
			@JavascriptInterface
			public void sendBluetooth(String values) {
				// The adapter is looked up lazily and cached in BluetoothActivity. The checks then
				// run in order: no adapter shows a toast, no saved address shows a toast, and
				// Bluetooth off shows the hint window. Otherwise the shared service is created or
				// rebound to mHandler so its events reach this page.
				if (BluetoothActivity.mDeviceBluetoothAdapter == null) {
					BluetoothActivity.mDeviceBluetoothAdapter = BluetoothAdapter
							.getDefaultAdapter();
				}
				address = mPortalApplication.getmPrefAdapter()
						.getDefaultBluetoothAddress();
				if (BluetoothActivity.mDeviceBluetoothAdapter == null) {
					Toast.makeText(WebViewOpenAppTestActivity.this,
							"您的设备不支持蓝牙", Toast.LENGTH_LONG).show();
				} else {
					if (address != null && !"".equals(address)) {
						if (!BluetoothActivity.mDeviceBluetoothAdapter.isEnabled()) {
							ShowPopwindowUtil.showHintWindow(
									WebViewOpenAppTestActivity.this,
									parentView);
						} else {
							if (BluetoothActivity.mService == null) {
								BluetoothActivity.mService = new BluetoothService(
										WebViewOpenAppTestActivity.this,
										mHandler);
							} else {
								BluetoothActivity.mService.setmHandler(mHandler);
							}
							// 未连接且不在连接中时发起连接
							if (BluetoothActivity.mService.getState() != BluetoothService.STATE_CONNECTED
									&& BluetoothActivity.mService.getState() != BluetoothService.STATE_CONNECTING) {
								BluetoothDevice device = BluetoothActivity.mDeviceBluetoothAdapter
										.getRemoteDevice(address);
								BluetoothActivity.mService.connect(device);

							}

							if (values.length() > 0) {
								try {
									// The text is encoded as GB2312 before writing. An empty
									// string sends nothing.
									byte[] send = values.getBytes("GB2312");
									BluetoothActivity.mService.write(send);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}

							}
						}
					} else {
						MyToast.toast(WebViewOpenAppTestActivity.this, "请设置默认打印设备")
								.show();
					}
				}

			}

			@JavascriptInterface
			public void selectBluetoothDefault() {
				if (BluetoothActivity.mDeviceBluetoothAdapter == null) {
					BluetoothActivity.mDeviceBluetoothAdapter = BluetoothAdapter
							.getDefaultAdapter();
				}
				// Bluetooth off shows the hint window; otherwise BluetoothActivity opens to pick
				// the default printer.
				if (!BluetoothActivity.mDeviceBluetoothAdapter.isEnabled()) {
					/**
					 * 请求开启蓝牙
					 */
					ShowPopwindowUtil.showHintWindow(
							WebViewOpenAppTestActivity.this, parentView);
				} else {

					intent = new Intent(WebViewOpenAppTestActivity.this,
							BluetoothActivity.class);
					startActivity(intent);
				}
			}

		}, "demo");

		if (url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse(url));
			startActivity(intent);
		} else {
			// Every address that is not tel: is loaded here.
			web.loadUrl(url);
		}
		img_nodate.setVisibility(View.GONE);
		// The loading view stays up until onPageFinished hides it.
		loading_ll.setVisibility(View.VISIBLE);

		// WebViewClient 重写界面
		web.setWebViewClient(new WebViewClient() {
			/**
			 * ssl错误
			 */
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load, so pages with certificate errors do not display.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Always returns true, so the WebView never handles navigation itself. tel: links
				// open the dialer, one fixed host only changes lastUrl and loads nothing, and all
				// other URLs are loaded explicitly in this view.
				lastUrl = url;
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					startActivity(intent);
				} else if (url.startsWith("http://sh.114so.cn")) {
					lastUrl = CommonPara.mApiBaseUrl + "/error.html";
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loading_ll.setVisibility(View.GONE);
				// Keeps the finished URL for the back-button checks.
				currentUrl = url;

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		handler = new Handler() {
			private String token;

			// super.dispatchMessage runs first. Since handleMessage is not overridden, the switch
			// below does all the work, and unknown what values are ignored.
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);

				switch (msg.what) {
				// Both chooser codes show the camera/album/cancel popup on the main thread.
				case FILECHOOSER_RESULTCODE:
				case FILECHOOSER_TAKE_PICTURE:
					showHintWindow(WebViewOpenAppTestActivity.this);
					break;
				case 900:
					layout2.setVisibility(View.GONE);
					break;
				case NATWORK_INFO:
					String type = InternateUtil
							.getNetworkType(WebViewOpenAppTestActivity.this);
					jsonObj = "{\"NetworkType\":\"" + type + "\"}";
					web.loadUrl("javascript:callback(" + jsonObj + ")");
					break;
				case LOCATION_INFO:
					// No shown code sets locationSuccess to true. Every LOCATION_INFO therefore
					// sends the jsonObj that the listener stored just before posting.
					if (!locationSuccess) {
						web.loadUrl("javascript:callback(" + jsonObj + ")");
						locationSuccess = false;
					}
					break;
				case DEVICE_ID:
					String id = (String) msg.obj;
					// A null ID is concatenated as text, giving {"deviceId":"null"}.
					jsonObj = "{\"deviceId\":\"" + id + "\"}";
					Log.e("wally", jsonObj + "============");
					web.loadUrl("javascript:callback(" + jsonObj + ")");
					break;
				case TOKEN:
					String key = (String) msg.obj;
					// A missing key answers with an empty message rather than skipping the
					// callback.
					if (jsonMap.get(key) != null) {
						token = (String) jsonMap.get(key);
					} else {
						token = "";
					}
					jsonObj = "{\"message\":\"" + token + "\"}";
					web.loadUrl("javascript:callback(" + jsonObj + ")");
					break;
				case USER_INFO:
					// Reads the preferences again so the values reflect any login that happened
					// since onCreate. Seven fields are sent, each passed through isSp.
					mPreferencesAdapter = mPortalApplication.getmPrefAdapter();
					jsonObj = "{\"userName\":\""
							+ StringUtil.isSp(mPreferencesAdapter.getUserName())
							+ "\",\"userAccount\":\""
							+ StringUtil.isSp(mPreferencesAdapter
									.getLoginAccout())
							+ "\",\"sex\":\""
							+ StringUtil.isSp(mPreferencesAdapter.getSex())
							+ "\",\"email\":\""
							+ StringUtil.isSp(mPreferencesAdapter.getEmail())
							+ "\",\"type\":\""
							+ StringUtil.isSp(mPreferencesAdapter.getUserType())
							+ "\",\"orgCode\":\""
							+ StringUtil
									.isSp(mPreferencesAdapter.getOrgCode())
							+ "\",\"orgName\":\""
							+ StringUtil
									.isSp(mPreferencesAdapter.getDepartment())
							+ "\"}";
					web.loadUrl("javascript:callback(" + jsonObj + ")");
					break;
				case NOLOGIN_USER_INFO:
					// Sent when the page asked not to be prompted and nobody is logged in.
					jsonObj = "{}";
					web.loadUrl("javascript:callback(" + jsonObj + ")");
					break;
				}
			}
		};

		mHandler = new Handler() {

			// This private jsonObj hides the activity field of the same name. Bluetooth events
			// therefore never overwrite the payload used by LOCATION_INFO.
			private Object jsonObj;

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case BluetoothService.MESSAGE_STATE_CHANGE:
					// 连接状态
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
					break;
				case BluetoothService.MESSAGE_WRITE:
					// Sent after each write.
					jsonObj = "{\"message\":\"打印完成\"}";
					web.loadUrl("javascript:callback(" + jsonObj + ")");
					break;
				case BluetoothService.MESSAGE_DEVICE_NAME:
					jsonObj = "{\"message\":\"连接成功\"}";
					web.loadUrl("javascript:callback(" + jsonObj + ")");
					break;
				}
			}
		};

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// In this branch resultCode is not RESULT_OK, so both conditional expressions yield null.
		// The pending chooser is answered with null and the WebView can open a chooser again.
		if (resultCode != Activity.RESULT_OK) {
			if (requestCode == FILECHOOSER_RESULTCODE
					|| requestCode == FILECHOOSER_TAKE_PICTURE) {
				if (isAboveL) {
					Uri[] uris = new Uri[1];
					uris[0] = (intent != null && resultCode == RESULT_OK) ? intent
							.getData() : null;
					mValueCallback.onReceiveValue(uris[0] != null ? uris : null);
					mValueCallback = null;
				} else {
					Uri result = data != null && resultCode == RESULT_OK ? data
							.getData() : null;
					mUploadMessage.onReceiveValue(result);
					mUploadMessage = null;
				}
			}
			// Cancelled or failed results for other requests, such as a scan or login, send
			// nothing to the page.
			return;
		} else {
			/** 使用SSO授权必须添加如下代码 */
			if (mController != null) {
				// Lets the share SDK finish a single-sign-on authorisation that it started with
				// this request code.
				UMSsoHandler ssoHandler = mController.getConfig()
						.getSsoHandler(requestCode);
				if (ssoHandler != null) {
					ssoHandler.authorizeCallBack(requestCode, resultCode, data);
				}
			}

			String scanResult = "";
			// The scanner returns its text in the "result" extra. If there are no extras,
			// scanResult stays "".
			if (requestCode == SCAN_QRCODE1 || requestCode == SCAN_QRCODE_BATCH) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					scanResult = bundle.getString("result");
				}
			}

			switch (requestCode) {

			case SCAN_QRCODE1:
				// Quotes are removed, Gson then quotes and escapes the text, and % becomes %25.
				// For example, a"b%c becomes ab%c, then "ab%c", then "ab%25c". After loadUrl
				// decodes it, the page receives ab%c.
				if (!"".equals(scanResult) && scanResult != null) {
					// loadUrl 会对 javascript: 地址做百分号解码，% 需转义
					String jsonObj = "{\"message\":"
							+ new Gson().toJson(scanResult.replace("\"", ""))
									.replace("%", "%25") + "}";
					web.loadUrl("javascript:callback(" + jsonObj + ")");
				} else {
					String jsonObj = "{\"message\":\"\"}";
					web.loadUrl("javascript:callback(" + jsonObj + ")");
				}
				break;
			case SCAN_QRCODE_BATCH:
				// Same formatting as the single-scan case, with an empty message when nothing was
				// read.
				if (!"".equals(scanResult) && scanResult != null) {
					// loadUrl 会对 javascript: 地址做百分号解码，% 需转义
					String jsonObj = "{\"message\":"
							+ new Gson().toJson(scanResult.replace("\"", ""))
									.replace("%", "%25") + "}";
					web.loadUrl("javascript:callback(" + jsonObj + ")");
				} else {
					String jsonObj = "{\"message\":\"\"}";
					web.loadUrl("javascript:callback(" + jsonObj + ")");
				}
				break;
			case FILECHOOSER_RESULTCODE:// 相册
				// On Lollipop and above, the picked Uri is wrapped in a one-element array. A
				// result without data answers null.
				if (isAboveL && mValueCallback != null) {
					Uri album = data == null ? null : data.getData();
					mValueCallback.onReceiveValue(album == null ? null
							: new Uri[] { album });
					mValueCallback = null;
					break;
				}
				// Nothing is pending, so there is nothing to answer.
				if (null == mUploadMessage)
					return;
				Uri result = data == null || resultCode != WebViewOpenAppTestActivity.RESULT_OK ? null
						: data.getData();
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
				break;
			case LOGIN:
				// Reached after a successful login from any bridge method. It sends the same
				// seven-field profile as the USER_INFO case.
				mPreferencesAdapter = mPortalApplication.getmPrefAdapter();
				String jsonObj = "{\"userName\":\""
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
			case FILECHOOSER_TAKE_PICTURE:// 照相

				// The photo is downscaled by handleFile and the Uri of the resulting upload.png is
				// sent. If fileFullName is null, the Lollipop callback is cleared without being
				// called.
				if (isAboveL) {
					Uri[] uris = new Uri[1];
					if (fileFullName != null) {
						File file = new File(fileFullName);
						uris[0] = Uri.fromFile(handleFile(file));
					}
					if (uris[0] != null) {
						mValueCallback.onReceiveValue(uris);
					}
					mValueCallback = null;
				} else {
					Uri imageUri = null;
					if (fileFullName != null) {
						File file = new File(fileFullName);
						imageUri = Uri.fromFile(handleFile(file));
					}
					mUploadMessage.onReceiveValue(imageUri);
					mUploadMessage = null;
				}

				break;
			case CAMERA_WITH_DATA:// 拍照
				// The raw camera file path, not a downscaled copy, goes to myhandler, which
				// formats it as localIds.
				Message msg = new Message();
				msg.getData().putStringArray("pics", new String[] { fileFullName });
				myhandler.sendMessage(msg);
				break;
			}
		}

	}

	/**
	 * The client and its listener are created once per pending request, because the listener nulls
	 * mLocClient after each fix. Options ask for GPS, a street address and bd09ll coordinates,
	 * with updates every 1000 ms until the listener stops the client.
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

	@Override
	protected void onDestroy() {
		// Stops any location request still running so the listener does not fire after
		// destruction.
		if (mLocClient != null) {
			mLocClient.stop();
		}
		super.onDestroy();
	}

	/**
	 * 调用系统相机
	 */
	private Intent createCameraIntent() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.setType("image/*");
		return cameraIntent;
	}

	/**
	 * First decodes only the bounds, then picks a sample size so the image is about 90 dp across.
	 * For example, 3000x4000 at density 3 gives 270 px, samples 11 and 14, and inSampleSize 14.
	 * BitmapFactory rounds that down to 8, so the result is 375x500. A sample of 0 is treated as
	 * 1.
	 */
	private File handleFile(File file) {
		DisplayMetrics dMetrics = getResources().getDisplayMetrics();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;// 只解析图片边沿，获取宽高
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		// options.outWidth,
		// options.outHeight为原始图片的大小
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		System.out.println("  imageWidth = " + imageWidth + " imageHeight = "
				+ imageHeight);
		int widthSample = (int) (imageWidth / (dMetrics.density * 90));
		int heightSample = (int) (imageHeight / (dMetrics.density * 90));
		System.out.println("widthSample = " + widthSample
				+ " heightSample = " + heightSample);
		options.inSampleSize = widthSample >= heightSample ? widthSample
				: heightSample;// 设置缩放比例
		// inSampleSize为1表示原始大小，为2表示原始大小的1/2，为3表示原始大小的1/3
		options.inJustDecodeBounds = false;// 此时才真正解析图片
		// 根据计算的options解析图片
		Bitmap newBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
				options);
		System.out.println("newBitmap.size = "
				+ (newBitmap.getRowBytes() * newBitmap.getHeight()));
		// 按照压缩过的图片大小创建文件流,保存到SD卡
		File handleFile = new File(file.getParentFile(), "upload.png");
		try {
			FileOutputStream out = new FileOutputStream(handleFile);
			if (newBitmap.compress(Bitmap.CompressFormat.PNG, 50, out)) {
				System.out.println("保存图片成功");
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return handleFile;
	}

	// 显示框
	public void showHintWindow(Context context) {
		/*
		 * 弹出窗口显示选择的资源
		 */
		View backView = LayoutInflater.from(context).inflate(
				R.layout.home_item_set, null);
		TextView home_set_to_top_tv = (TextView) backView
				.findViewById(R.id.home_set_to_top_tv);
		home_set_to_top_tv.setText(R.string.taking_pictures);

		TextView home_set_delete_tv = (TextView) backView
				.findViewById(R.id.home_set_delete_tv);
		home_set_delete_tv.setText(R.string.take_from_photo_album);
		TextView home_set_cancel_tv = (TextView) backView
				.findViewById(R.id.home_set_cancel_tv);

		// 屏幕 宽 高
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int height = dm.heightPixels;

		// Sized to the full screen and built only on the first call. Later calls reuse that window
		// and its content.
		if (pwIcon == null)
			pwIcon = new PopupWindow(backView, screenWidth, height);
		// 这一行代码是为了防止弹出菜单获取焦点之后，点击activity的其他组件没有相应

		pwIcon.setFocusable(false);
		// 这一行代码是为了点击“手机返回键"以及popwindow以外的部分关闭 popwindow
		pwIcon.setBackgroundDrawable(new BitmapDrawable());

		home_set_to_top_tv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("camerasensortype", 2);
				intent.putExtra(Intent.EXTRA_TITLE, "TakePhoto");

				String sdDir = "";
				boolean isSDcardExist = Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
				// Uses external storage when mounted and falls back to the system root directory
				// otherwise.
				if (isSDcardExist) {
					sdDir = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
				} else {
					sdDir = Environment.getRootDirectory().getAbsolutePath();
				}
				String targetDir = sdDir + "/webview_camera";// 设置保存路径
				File file = new File(targetDir);
				if (!file.exists()) {
					file.mkdirs();
				}

				// Random name, for example testimg123.4561.jpg. The camera writes there because of
				// EXTRA_OUTPUT, and the path is read back under FILECHOOSER_TAKE_PICTURE.
				fileFullName = targetDir + "/testimg"
						+ (Math.random() * 1000) + "1.jpg";
				intent.putExtra(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(fileFullName)));
				startActivityForResult(intent, FILECHOOSER_TAKE_PICTURE);

				pwIcon.dismiss();
			}
		});
		home_set_delete_tv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				// Wraps the image picker in a chooser; the result comes back under
				// FILECHOOSER_RESULTCODE.
				startActivityForResult(
						Intent.createChooser(i, "File Chooser"),
						FILECHOOSER_RESULTCODE);
				pwIcon.dismiss();
			}
		});
		home_set_cancel_tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling answers whichever callback is pending with null, so the WebView is
				// not left waiting on an unanswered chooser.
				if (isAboveL) {
					if (mValueCallback != null) {
						mValueCallback.onReceiveValue(null);
						mValueCallback = null;
					}
				} else if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
				pwIcon.dismiss();
			}
		});
		pwIcon.showAtLocation(parentView, Gravity.CENTER, 0, 0);
	}

	/**
	 * Same camera setup as the popup's camera option, but with the caller's file name and request
	 * code CAMERA_WITH_DATA. The result then goes to myhandler instead of a chooser callback.
	 */
	public void takePhotoOption(String filename) {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		intent.putExtra("camerasensortype", 2);
		intent.putExtra(Intent.EXTRA_TITLE, "TakePhoto");
		String sdDir = "";
		boolean isSDcardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (isSDcardExist) {
			sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			sdDir = Environment.getRootDirectory().getAbsolutePath();
		}
		String targetDir = sdDir + "/webview_camera";// 设置保存路径
		File file = new File(targetDir);
		if (!file.exists()) {
			file.mkdirs();
		}

		fileFullName = targetDir + "/" + filename;
		intent.putExtra(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(fileFullName)));
		startActivityForResult(intent, CAMERA_WITH_DATA);
	}

	public void onClick(View v) {
		// With IS_ZZYD equal to "true", the header back button steps back in history. The title
		// 学校邮箱 always closes the screen.
		if (CommonPara.IS_ZZYD.equals("true")) {
			if (web.canGoBack() && !"学校邮箱".equals(title)) {
				web.goBack();
			} else {
				finish();
			}
		} else {
			if (web.canGoBack()) {
				// For titles containing 订餐 or 校内预订, back closes the screen on their home page
				// (orderFoodIndex.jsp or goodsList.jsp). On any other page it reloads the start
				// url instead of stepping back one page.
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

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;

		// Runs the page's physicalReturn() on every key press, before any back handling.
		web.loadUrl("javascript:physicalReturn()");
		if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
			// Dismisses the photo popup if it is open, then applies the same title rules as the
			// header back button.
			if (pwIcon != null) {
				if (pwIcon.isShowing()) {
					pwIcon.dismiss();
				}
			}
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
			status = true;

		} else if (keyCode == KeyEvent.KEYCODE_BACK && !web.canGoBack()) {
			finish();
			status = true;
		} else {
			status = super.onKeyDown(keyCode, event);
		}
		return status;
	}

	/**
	 * Posts notification id 1 with a custom layout showing 0 percent progress. Calling it again
	 * replaces that notification.
	 */
	public void createNotification() {

		mNotificationManager = (NotificationManager) this
				.getSystemService(Activity.NOTIFICATION_SERVICE);
		// 设置状态栏中显示在icon
		mNotification = new Notification();
		mNotification.icon = R.drawable.ic_launcher;
		// 通知提示信息
		mNotification.setLatestEventInfo(this, "示例应用", "下载：0%", null);
		// 设置通知View
		contentView = new RemoteViews(getPackageName(),
				R.layout.notification_item);
		contentView.setTextViewText(R.id.appname_notifition, "示例应用");
		contentView.setTextViewText(R.id.notificationPercent, "0%");
		contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
		contentView
				.setImageViewResource(R.id.notificationImage, R.drawable.ic_launcher);
		mNotification.contentView = contentView;
		// 通知
		mNotificationManager.notify(1, mNotification);
	}

	/**
	 * Shows a progress dialog, then starts an xUtils download inside the background task. The
	 * download reports through its own callbacks, so doInBackground returns null at once. The
	 * dialog is closed later in onSuccess or onFailure.
	 */
	private void updateFile(final String fileUrl, final String fileName) {
		Log.e("wally", fileUrl);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在下载...");
		mProgressDialog.show();
		new AsyncTaskUnit<Void, Integer, Boolean>(this, null, R.string.file_download, 0,
				R.string.update_failed, false) {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// The file extension is computed only for logging.
					String endName = fileName.substring(
							fileName.lastIndexOf(".") + 1, fileName.length());
					Log.e("wally", "文件后缀名:------------------> " + endName);
					HttpUtils httpUtils = new HttpUtils();
					// fileName comes from the download listener with its leading slash, so the
					// joined path has a double slash, which File treats as one.
					httpUtils.download(
							fileUrl,
							Environment.getExternalStorageDirectory()
									+ "/ishafcs/file/" + fileName, true, true,
							new RequestCallBack<File>() {
								@Override
								public void onSuccess(
										ResponseInfo<File> responseInfo) {
									File file = responseInfo.result;
									if (WebViewOpenAppTestActivity.this.mProgressDialog.isShowing()) {
										WebViewOpenAppTestActivity.this.mProgressDialog.dismiss();
									}
									// Opens the file only if it exists; otherwise a toast is
									// shown.
									if (file.exists()) {
										Log.e("wally", "文件下载成功-------------->"
												+ file.getName());
										openFile(file);
									} else {
										Toast.makeText(
												WebViewOpenAppTestActivity.this,
												"文件不存在或打开失败", Toast.LENGTH_SHORT)
												.show();
									}
								}

								@Override
								public void onFailure(HttpException error,
										String msg) {
									Log.e("wally", "文件下载失败-------------->" + msg);
									if (WebViewOpenAppTestActivity.this.mProgressDialog.isShowing()) {
										WebViewOpenAppTestActivity.this.mProgressDialog.dismiss();
									}
									// Every download failure shows the same fixed toast, whatever
									// the error.
									Toast.makeText(
											WebViewOpenAppTestActivity.this,
											"文件名字过长,无法下载", Toast.LENGTH_SHORT)
											.show();
								}

								@Override
								public void onLoading(long total,
										long current, boolean isUploading) {
									super.onLoading(total, current, isUploading);
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Boolean loggedIn) {

			}
		}.execute();
	}

	/**
	 * 打开文件
	 * 
	 * @param temp_file
	 */
	public void openFile(File temp_file) {
		try {
			Uri uri = Uri.fromFile(temp_file);
			// The MIME type comes from the file extension. For example, a.pdf maps to
			// application/pdf, and a name without a known extension gives a null type.
			String type = getMimeType(uri.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(uri, type);
			// Any exception from starting the viewer, such as no app for the type, is logged and
			// ignored.
			WebViewOpenAppTestActivity.this.startActivity(intent);

		} catch (Exception e) {
			Log.d("Internal Storage POC ",
					"No Supported Application found to open this file");
			e.printStackTrace();
		}
	}

	public static String getMimeType(String url) {
		String type = null;
		// getFileExtensionFromUrl returns the text after the last dot of the path. The singleton
		// MimeTypeMap then maps it to a type, or null when unknown.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * 监听Download下载
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// mkdir creates only the last folder level.
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/ishafcs/file/");
			if (!file.exists()) {
				file.mkdir();
			}
			String fileName = "";
			if (url.length() > 0) {
				try {
					// The name keeps its leading slash. For example, ".../docs/a.pdf" gives
					// "/a.pdf", and a URL with no slash makes substring throw, which leaves the
					// name "".
					fileName = url.substring(url.lastIndexOf("/"),
							url.length());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			File targetFile = new File(file, fileName);
			// A file already downloaded under that name is opened directly instead of being
			// downloaded again.
			if (targetFile.exists()) {
				openFile(targetFile);
			} else {

				updateFile(url, fileName);
			}

		}
	}

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			// Fixes without a city are ignored and the client keeps running. The next update every
			// 1000 ms gets another try.
			if (bdLocation == null || bdLocation.getCity() == null) {
				return;
			}
			if ("location".equals(aboutDaiDuMap)) {
				Message msg = new Message();
				msg.what = LOCATION_INFO;
				// Latitude and longitude are turned into strings and packed with the street
				// address. jsonObj is set before the message is posted so the handler sends the
				// new data.
				AddressInfo addInfo = new AddressInfo("" + bdLocation.getLatitude(),
						"" + bdLocation.getLongitude(), bdLocation.getAddrStr());
				Gson gson = new Gson();
				jsonObj = gson.toJson(addInfo);
				handler.sendMessage(msg);
				// The client is stopped and dropped after the first usable fix. The next request
				// then builds a fresh one.
				if (mLocClient != null && mLocClient.isStarted()) {
					mLocClient.stop();
					mLocClient = null;
				}
			} else if ("showMap".equals(aboutDaiDuMap)) {
				// Only the first fix after openLocation opens the map. Later fixes in this mode
				// just stop the client.
				if (toBaiDu) {
					toBaiDu = false;
					intent = new Intent();
					intent.putExtra("lat", "" + bdLocation.getLatitude());
					intent.putExtra("lon", "" + bdLocation.getLongitude());
					intent.setClass(WebViewOpenAppTestActivity.this,
							BaiDuMapGeoCoderActivity.class);
					startActivity(intent);

				}
				if (mLocClient != null && mLocClient.isStarted()) {
					mLocClient.stop();
					mLocClient = null;
				}
			}

		}

	}

	public class WebChromeClientImpl extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Shows the page's alert as a native dialog that the back key cannot dismiss.
			AlertDialog.Builder builder = new AlertDialog.Builder(view
					.getContext());
			builder.setTitle("提示").setMessage(message)
					.setPositiveButton("确定", null);
			// 禁止响应按back键的事件
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
			// The alert is confirmed immediately, so the page's script continues without waiting
			// for the OK button.
			result.confirm();// 因为没有绑定事件，需要强行confirm,否则页面会变黑显示不了内容。
			return true;
		}

		// 以下的在5.0以下使用
		public void openFileChooser(ValueCallback uploadMsg) {
			isAboveL = false;
			mUploadMessage = uploadMsg;
			Message msg = handler.obtainMessage();
			msg.what = FILECHOOSER_RESULTCODE;
			handler.sendMessage(msg);

		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			isAboveL = false;
			mUploadMessage = uploadMsg;
			Message msg = handler.obtainMessage();
			msg.what = FILECHOOSER_RESULTCODE;
			handler.sendMessage(msg);
		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType,
				String capture) {
			isAboveL = false;
			mUploadMessage = uploadMsg;
			Message msg = handler.obtainMessage();
			msg.what = FILECHOOSER_RESULTCODE;
			handler.sendMessage(msg);
		}

		// 5.0以上使用
		@Override
		public boolean onShowFileChooser(WebView webView,
				ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams) {
			// Returning true tells the WebView that this activity will answer filePathCallback.
			// The popup or onActivityResult does so later.
			isAboveL = true;
			mValueCallback = filePathCallback;
			Message msg = handler.obtainMessage();
			msg.what = FILECHOOSER_RESULTCODE;
			handler.sendMessage(msg);
			return true;
		}
	}
}

/*
 * Hosts a web page in a WebView and gives its script a native bridge, registered as demo, for
 * scanning codes, taking or picking photos, reading user, device, network and location data,
 * Bluetooth printing, sharing and key-value storage. Bridge methods run off the UI thread, so most
 * post a message to handler or start an activity for a result, and each answer reaches the page by
 * loading javascript:callback(json) into the WebView. onActivityResult turns scan, login and photo
 * results into that same callback and answers the WebView's pending file-chooser callbacks.
 * Bluetooth events arrive through the static mHandler, location fixes through MyLocationListenner,
 * and downloads are saved to external storage and opened in a viewer app. onCreate builds the
 * start url with its vany parameter and assigns every handler the bridge uses, so it must finish
 * before page script calls in.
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
import android.content.ClipData;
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
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class WebViewOpenAppActivity extends Activity implements OnClickListener {

	public final static String DEVICE_NAME = "device_name";
	public final static String TOAST = "toast";
	// 从相册中获取相片
	public static final int PHOTO_PICKED_WITH_DATA = 3021;
	// 拍照
	private static final int CAMERA_WITH_DATA = 3023;
	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	/**
	 * Static so BluetoothService, created with it in onCreate or sendBluetooth, reports connection
	 * and write events to the newest instance; each event becomes a callback message for the page.
	 */
	public static Handler mHandler;
	/**
	 * Static so other screens can close this activity by sending any message; the handler finishes
	 * it only if it is not already finishing.
	 */
	public static Handler FinishHanlder = null;
	/**
	 * Static receiver for picture paths: a message whose data holds a pics string array is turned
	 * into a localIds callback.
	 */
	public static Handler myhandler;
	/**
	 * UI-thread handler that receives bridge requests by message code and writes the reply into
	 * the page; it is assigned further down in onCreate, so bridge calls depend on onCreate having
	 * finished.
	 */
	private Handler handler;
	private TextView titleText;
	private LinearLayout loading_ll;
	private WebView web;
	private ImageButton back;
	private ImageView iv;
	private Intent intent;
	/**
	 * url is the start address with vany added, and back navigation reloads it for some titles;
	 * currentUrl is set each time a page finishes loading.
	 */
	private String url = "", title, currentUrl, lastUrl = "";
	public Thread thread;
	private Thread blueThread;
	private Bitmap photo;
	private ProgressDialog mProgressDialog;

	/**
	 * Filled by setStorage and read by the TOKEN case; synchronized because bridge calls write it
	 * on the WebView's script thread while handler reads it on the UI thread.
	 */
	private Map jsonMap = Collections.synchronizedMap(new HashMap());
	/**
	 * Last JSON text sent to the page; the location listener stores its result here just before
	 * posting LOCATION_INFO, and the handler sends that value.
	 */
	private String jsonObj;

	private ImageView img_nodate;
	private PopupWindow pw;
	private PopupWindow pwIcon;

	private View parentView;
	private PreferencesAdapter mPreferencesAdapter;

	/* 登录操作 */
	public static final int LOGIN = 3033;

	public static final int CAMERA_SCAN_QRCODE = 3;
	/* 扫描二维码 */
	public static final int SCAN_QRCODE1 = 1;
	public static final int SCAN_QRCODE_BATCH = 2;

	/* 获取设备ID */
	private static final int DEVICE_ID = 3029;

	/* 获取Token */
	private static final int TOKEN = 3030;
	private RelativeLayout layout2;

	private File mCurrentPhotoFile;
	private String photoSaveName;
	private String address;
	private BluetoothDevice device;
	private String mConnectedDeviceName = null;
	private StringBuffer mOutStringBuffer;
	private UMSocialService mController;
	private static final int USER_INFO = 3031;
	private static final int NOLOGIN_USER_INFO = 3032;
	/**
	 * Static path of the file the camera was last asked to write; read back in onActivityResult
	 * for FILECHOOSER_TAKE_PICTURE and CAMERA_WITH_DATA.
	 */
	private static String fileFullName;
	public static final int FILECHOOSER_TAKE_PICTURE = 3034;
	private static final int SELECT_IMG = 3028;

	private static final int NATWORK_INFO = 3025;
	private static final int LOCATION_INFO = 3026;
	private static final int STOP_RECORD = 3027;

	private LocationClient mLocClient;
	private Timer timer;
	/**
	 * Mode for the next location fix: location returns coordinates to the page, showMap opens the
	 * map screen.
	 */
	private String aboutDaiDuMap = "";
	private boolean isFirst = true;
	/**
	 * One-shot flag so a showMap request opens the map screen once, even though fixes repeat every
	 * second.
	 */
	private boolean toBaiDu = false;
	private boolean locationSuccess = false;

	RemoteViews contentView;
	private Notification mNotification;
	private NotificationManager mNotificationManager;
	private boolean isStartAudio = false;
	private boolean isOpen = false;
	/**
	 * Pending chooser callbacks: mUploadMessage for the older openFileChooser path with one Uri,
	 * mUploadCallbackAboveL for onShowFileChooser with a Uri array. Each must be answered once and
	 * then cleared.
	 */
	private ValueCallback mUploadMessage;
	public static final int FILECHOOSER_RESULTCODE = 4;
	private ValueCallback<Uri[]> mUploadCallbackAboveL;
	private KeyboardListenRelativeLayout keyboardRelativeLayout;
	private PortalApplication mPortalApplication;

	/**
	 * Sets or clears only the translucent-status bit and leaves the other window flags as they
	 * were; the change takes effect once the attributes are written back.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden on entry and lets the window shrink when it opens, so page
		// inputs stay visible.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_web);
		ActionBarUtil.setTranslucentStatus(this);
		// 设置view的头部偏移量
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// On KitKat and later the status bar is translucent and content starts under it, so
			// the top view is pushed down by the status bar height.
			para.setMargins(0, ImageUtil.statusBarHeights(this), 0, 0);
			((TextView) findViewById(R.id.top_tv)).setLayoutParams(para);

		}
		intent = getIntent();
		title = intent.getStringExtra("title");
		// 将Activity 放入管理中
		mPortalApplication = (PortalApplication) getApplication();
		mPortalApplication.activityStack.add(this);
		// A second, detached inflation of the same layout, used only as the anchor view handed to
		// the popup windows.
		parentView = LayoutInflater.from(this).inflate(R.layout.activity_web,
				null);

		String href = intent.getStringExtra("url");
		mPreferencesAdapter = mPortalApplication.getmPrefAdapter();
		Date day = new Date();
		// Pattern yyy prints the full year, so the encrypted token is the login account, an
		// underscore and the date digits.
		SimpleDateFormat df = new SimpleDateFormat("yyyMMdd");
		try {
			String para = AesUtil.encrypt(StringUtil
					.isSp(mPreferencesAdapter.getLoginAccout())
					+ "_"
					+ df.format(day));
			// Uses & when the href already has a query and ? otherwise, e.g. page.html?id=1
			// becomes page.html?id=1&vany=token. If encryption throws, or href is null, url stays
			// empty.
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
		// For this one title the native title bar is hidden; every other title shows the bar with
		// its text.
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
		// 返回图片
		myhandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// 取出封装的数据
				String[] str = null;

				Bundle b = msg.getData();
				if (b != null) {
					str = b.getStringArray("pics");
				}
				// Gson turns the path array into a JSON array, or null when the bundle had none;
				// one path gives {"localIds":["path"]} passed to the page's callback.
				jsonObj = "{\"localIds\":" + new Gson().toJson(str) + "}";
				web.loadUrl("javascript:callback(" + jsonObj + ")");
				super.handleMessage(msg);
			}
		};
		FinishHanlder = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (!WebViewOpenAppActivity.this.isFinishing())
					WebViewOpenAppActivity.this.finish();
			}

		};
		loading_ll = (LinearLayout) findViewById(R.id.loading_ll);
		img_nodate = (ImageView) findViewById(R.id.img_nodate);
		web = (WebView) findViewById(R.id.web);
		// Starts at 30 percent scale; the wide viewport with overview mode then fits the page to
		// the screen width.
		web.setInitialScale(30);
		// 不支持缩放
		web.getSettings().setSupportZoom(false);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setJavaScriptEnabled(true);
		web.setDownloadListener(new MyWebViewDownLoadListener());// 处理Webview不能下载文件问题

		web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		WebChromeClient wvcc = new WebChromeClientImpl();
		web.setWebChromeClient(wvcc);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			web.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			web.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		if (url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse(url));
			startActivity(intent);
		} else {
			if (title.equals("一卡通") || title.equals("交通资讯")) {
				web.loadUrl(url);
			}
			
		}
		// Every method in this object is callable from page script as window.demo followed by the
		// method name; they run on the WebView's script thread, which is why most results travel
		// through handler to reach the UI thread.
		web.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void navigationBarHidden() {
				// Code 900 hides the native title bar.
				Message msg = handler.obtainMessage();
				msg.what = 900;
				handler.sendMessage(msg);
			}

			@JavascriptInterface
			public void back() {
				finish();

			}

			// Opens the scanner for one code; lang CH or EN picks the title and hint strings, and
			// any other value leaves them unset. The scanned text returns in onActivityResult
			// under SCAN_QRCODE1.
			@JavascriptInterface
			public void scanQRCode1(String lang) {
				intent = new Intent();
				intent.setClass(WebViewOpenAppActivity.this,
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

			// Same flow as scanQRCode1, but the scanner receives type SCAN_QRCODE_BATCH with the
			// out-of-stock title and the result returns under that code.
			@JavascriptInterface
			public void scanQRCodeBatch(String lang) {
				intent = new Intent();
				intent.setClass(WebViewOpenAppActivity.this,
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

			// Overload without a language: fixed title and no hint.
			@JavascriptInterface
			public void scanQRCode1() {
				intent = new Intent();
				intent.setClass(WebViewOpenAppActivity.this,
						CaptureActivity.class);
				intent.putExtra("type", SCAN_QRCODE1);
				intent.putExtra("title", "扫描二维码");
				startActivityForResult(intent, SCAN_QRCODE1);
			}

			@JavascriptInterface
			public void endEditing() {
				// Hides the soft keyboard only when an input method is active.
				InputMethodManager imm = (InputMethodManager) web.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(
							web.getApplicationWindowToken(), 0);
				}
			}

			// 保存webview的缓存
			@JavascriptInterface
			public void setStorage(String jsonStr) {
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
				Log.e("WebViewOpenApp", "===========111111111111111111===========");
				Message msg = new Message();
				msg.obj = key;
				msg.what = TOKEN;
				handler.sendMessage(msg);
			}

			// 拍照
			@JavascriptInterface
			public void takePhoto() {
				// Math.random() times 1000 makes a name such as testimg500.01.jpg for a draw of
				// 0.5; the photo returns under CAMERA_WITH_DATA.
				takePhotoOption("testimg" + Math.random() * 1000 + "1.jpg");
			}

			// 分享
			@JavascriptInterface
			public void onMenuShare(String shareContent, String targetUrl,
					String title, String shareImage) {
				// Configures sharing to four platforms and opens the share panel; single sign-on
				// results come back through onActivityResult via mController.
				mController = UMServiceFactory.getUMSocialService("com.umeng.share",
						RequestType.SOCIAL);
				UMengShareUtil.addQZoneQQPlatform(WebViewOpenAppActivity.this);
				UMengShareUtil.addWXPlatform(WebViewOpenAppActivity.this);
				shareImage = "http://p.qq181.com/cms/1210/2012100413195471481.jpg";
				UMengShareUtil.initialUM(mController, WebViewOpenAppActivity.this,
						shareContent, targetUrl, title, shareImage);
				mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN,
						SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ,
						SHARE_MEDIA.QZONE);
				mController.openShare(WebViewOpenAppActivity.this, false);
			}

			// 获取手机网络状态
			@JavascriptInterface
			public void networkType() {
				// The network type is read on the UI thread and sent as {"NetworkType":type}.
				Message msg = new Message();
				msg.what = NATWORK_INFO;
				handler.sendMessage(msg);
			}

			// 获取设备号
			@JavascriptInterface
			public void getDeviceId(String content, String mobileNos) {
				// Both getDeviceId overloads read the telephony device id and post it for a
				// {"deviceId":id} reply; the arguments of this overload are ignored.
				TelephonyManager manage = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				Message msg = new Message();
				msg.what = DEVICE_ID;
				msg.obj = manage.getDeviceId();
				handler.sendMessage(msg);
			}

			@JavascriptInterface
			public void getDeviceId() {
				Log.e("WebViewOpenApp", "=------------------1");
				TelephonyManager manage = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				Message msg = new Message();
				msg.what = DEVICE_ID;
				msg.obj = manage.getDeviceId();
				handler.sendMessage(msg);
			}
			
			
			//添加联系人
			@JavascriptInterface
			public void addContact(String userName, String mobileNo) {
				// Opens the contacts app's insert screen prefilled with name and phone; the user
				// saves the entry there.
				Intent it = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(
				Uri.parse("content://com.android.contacts"), "contacts"));
				it.setType("vnd.android.cursor.dir/person");
				it.putExtra("name", userName); // 设置要添加的联系人名字
				it.putExtra("secondary_phone",mobileNo);  //设置要添加电话
				startActivity(it);
			}

			// 发送短信：交给短信应用，由用户确认发送
			@JavascriptInterface
			public void sendSMS(String content, String mobileNos) {
				Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
						+ mobileNos));
				it.putExtra("sms_body", content);
				startActivity(it);
			}

			// 预览图片
			@JavascriptInterface
			public void previewImage(String current, String[] urls) {
				Intent intent = new Intent(WebViewOpenAppActivity.this,
						PicturePreviewActivity.class);
				EntityList techList = new EntityList();
				// Copies the URL array into an EntityList so it can travel as an intent extra; a
				// null urls array throws here.
				for (int i = 0; i < urls.length; i++) {
					techList.items.add(urls[i]);
				}
				intent.putExtra("urls", techList);
				intent.putExtra("current", current);
				startActivity(intent);

			}

			// 获取用户信息
			@JavascriptInterface
			public void getUserInfo() {
				Log.e("WebViewOpenApp", "======0");
				// When logged in, the profile fields are sent back; otherwise the login screen
				// opens and the reply comes from the LOGIN case of onActivityResult.
				if (mPortalApplication.getmPrefAdapter().getLoadStatues()) {
					Message msg = new Message();
					msg.what = USER_INFO;
					handler.sendMessage(msg);
				} else {
					intent = new Intent(WebViewOpenAppActivity.this,
							LoginActivity.class);
					intent.putExtra("tag", "webview");
					startActivityForResult(intent, LOGIN);
				}
			}
			// 强制登录
			@JavascriptInterface
			public void fetchUserInfo() {
				// Always opens the login screen, even when already logged in; the profile reply
				// follows in onActivityResult.
				intent = new Intent(WebViewOpenAppActivity.this,
						LoginActivity.class);
				intent.putExtra("tag", "webview");
				startActivityForResult(intent, LOGIN);
			}
			@JavascriptInterface
			public void login() {
				// Opens login only when logged out; when already logged in nothing is sent back.
				if (!mPortalApplication.getmPrefAdapter().getLoadStatues()) {
					intent = new Intent(WebViewOpenAppActivity.this,
							LoginActivity.class);
					intent.putExtra("tag", "webview");
					startActivityForResult(intent, LOGIN);
				}
			}
			@JavascriptInterface
			public void fetchUserInfo(String loginFlag) {
				// isForce=0,1强制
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
						intent = new Intent(WebViewOpenAppActivity.this,
								LoginActivity.class);
						intent.putExtra("tag", "webview");
						startActivityForResult(intent, LOGIN);
					}

				}
			}
			// 获取用户信息
			@JavascriptInterface
			public void getUserInfo(String loginFlag) {
				// isForce=0,1强制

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
						intent = new Intent(WebViewOpenAppActivity.this,
								LoginActivity.class);
						intent.putExtra("tag", "webview");
						startActivityForResult(intent, LOGIN);
					}

				}

			}

			@JavascriptInterface
			public void location() {
			
				// Location mode: once a fix with a city arrives, the listener posts LOCATION_INFO
				// with the coordinates and address.
				aboutDaiDuMap = "location";
				baiDuLocation();

			}

			@JavascriptInterface
			public void openLocation() {
				
				// showMap mode with toBaiDu set, so the first usable fix opens
				// BaiDuMapGeoCoderActivity.
				aboutDaiDuMap = "showMap";
				toBaiDu = true;
				baiDuLocation();

			}

			@JavascriptInterface
			public void sendBluetooth(String values) {
				if (BluetoothActivity.mDeviceBluetoothAdapter == null) {
					BluetoothActivity.mDeviceBluetoothAdapter = BluetoothAdapter
							.getDefaultAdapter();
				}
				address = mPortalApplication.getmPrefAdapter()
						.getDefaultBluetoothAddress();
				if (BluetoothActivity.mDeviceBluetoothAdapter == null) {
					Toast.makeText(WebViewOpenAppActivity.this, "您的设备不支持蓝牙",
							Toast.LENGTH_LONG).show();
				} else if (address == null || "".equals(address)) {
					MyToast.toast(WebViewOpenAppActivity.this, "请设置默认打印设备").show();
				} else if (!BluetoothActivity.mDeviceBluetoothAdapter
						.isEnabled()) {
					ShowPopwindowUtil.showHintWindow(
							WebViewOpenAppActivity.this, parentView);
				} else {
					// 初始化BluetoothService 进行蓝牙连接
					if (BluetoothActivity.mService == null) {
						BluetoothActivity.mService = new BluetoothService(
								WebViewOpenAppActivity.this, mHandler);
					} else {
						BluetoothActivity.mService.setmHandler(mHandler);
					}
					// 未连接且不在连接中时，重新连接
					if (BluetoothActivity.mService.getState() != BluetoothService.STATE_CONNECTED
							&& BluetoothActivity.mService.getState() != BluetoothService.STATE_CONNECTING) {
						BluetoothDevice device = BluetoothActivity.mDeviceBluetoothAdapter
								.getRemoteDevice(address);
						BluetoothActivity.mService.connect(device);
					}
					if (values.length() > 0) {
						try {
							// The text is sent as GB2312 bytes; an empty string sends nothing.
							byte[] send = values.getBytes("GB2312");
							BluetoothActivity.mService.write(send);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

				}

			}

			@JavascriptInterface
			public void selectBluetoothDefault() {
				if (BluetoothActivity.mDeviceBluetoothAdapter == null) {
					BluetoothActivity.mDeviceBluetoothAdapter = BluetoothAdapter
							.getDefaultAdapter();
				}
				if (!BluetoothActivity.mDeviceBluetoothAdapter.isEnabled()) {
					ShowPopwindowUtil.showHintWindow(
							WebViewOpenAppActivity.this, parentView);
					return;
				} else {
					// 设置默认打印设备

					intent = new Intent(WebViewOpenAppActivity.this,
							BluetoothActivity.class);
					startActivity(intent);
				}

			}

		}, "demo");

		// A tel: start address opens the dialer; any other address is loaded with the bridge
		// already attached.
		if (url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse(url));
			startActivity(intent);
		} else {
			web.loadUrl(url);
		}

		img_nodate.setVisibility(View.GONE);
		loading_ll.setVisibility(View.VISIBLE);
		// The loading overlay stays visible until onPageFinished hides it.
		web.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancels any page with a certificate error, so such pages do not load.
				handler.cancel();

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				lastUrl = url;
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse(url));
					startActivity(intent);
				} else if (url.startsWith("http://sh.114so.cn")) {
					lastUrl = CommonPara.mApiBaseUrl + "/error.html";
				} else
					view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loading_ll.setVisibility(View.GONE);
				// currentUrl is what the back logic checks to choose between finishing and
				// reloading url.
				currentUrl = url;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});
		handler = new Handler() {
			String token;

			// super.dispatchMessage does nothing for these plain messages, since they carry no
			// Runnable; each case builds jsonObj and loads javascript:callback(jsonObj).
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				switch (msg.what) {
				case FILECHOOSER_TAKE_PICTURE:
				case FILECHOOSER_RESULTCODE:
					// Both chooser codes show the camera or album popup.
					showHintWindow(WebViewOpenAppActivity.this);
					break;
				case NATWORK_INFO:

					String type = InternateUtil
							.getNetworkType(WebViewOpenAppActivity.this);
					jsonObj = "{\"NetworkType\":\"" + type + "\"}";

					web.loadUrl("javascript:callback(" + jsonObj + ")");
					break;
				case 900:
					layout2.setVisibility(View.GONE);
					break;
				case LOCATION_INFO:

					// Sends the JSON the location listener stored in jsonObj before posting this
					// message.
					if (!locationSuccess) {
						web.loadUrl("javascript:callback(" + jsonObj + ")");
						locationSuccess = false;
					}

					break;
				case DEVICE_ID:
					String id = (String) msg.obj;
					jsonObj = "{\"deviceId\":\"" + id + "\"}";
					Log.e("WebViewOpenApp", jsonObj + "============");
					web.loadUrl("javascript:callback(" + jsonObj + ")");
					break;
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
				case USER_INFO:
					mPreferencesAdapter = mPortalApplication
							.getmPrefAdapter();

					// Each profile field passes through StringUtil.isSp and is placed inside
					// quotes; the LOGIN case of onActivityResult builds the same object.
					jsonObj = "{\"userName\":\""
							+ StringUtil.isSp(mPreferencesAdapter
									.getUserName())
							+ "\",\"userAccount\":\""
							+ StringUtil.isSp(mPreferencesAdapter
									.getLoginAccout())
							+ "\",\"sex\":\""
							+ StringUtil.isSp(mPreferencesAdapter
									.getSex())
							+ "\",\"email\":\""
							+ StringUtil.isSp(mPreferencesAdapter
									.getEmail())
							+ "\",\"type\":\""
							+ StringUtil.isSp(mPreferencesAdapter
									.getUserType())
							+ "\",\"orgCode\":\""
							+ StringUtil.isSp(mPreferencesAdapter
									.getOrgCode())
							+ "\",\"orgName\":\""
							+ StringUtil.isSp(mPreferencesAdapter
									.getDepartment()) + "\"}";
					web.loadUrl("javascript:callback(" + jsonObj + ")");
					break;
				case NOLOGIN_USER_INFO:
					// The logged-out reply for flag 0 is an empty object.
					jsonObj = "{}";
					web.loadUrl("javascript:callback(" + jsonObj + ")");
					break;
				}

			}

		};

		mHandler = new Handler() {
			// This field shadows the activity's jsonObj, so Bluetooth replies never overwrite the
			// last bridge reply.
			private Object jsonObj;

			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 蓝牙连接状态变化
				case BluetoothService.MESSAGE_STATE_CHANGE:
					// arg1 carries the new state: connected, connecting, or failed and none, which
					// both map to the failure message.
					switch (msg.arg1) {
					case BluetoothService.STATE_CONNECTED:
						jsonObj = "{\"message\":\"连接成功\"}";
						web.loadUrl("javascript:callback(" + jsonObj + ")");
						break;
					case BluetoothService.STATE_CONNECTING:
						jsonObj = "{\"message\":\"连接中\"}";
						web.loadUrl("javascript:callback(" + jsonObj + ")");
						break;
					case BluetoothService.STATE_FAILED:
					case BluetoothService.STATE_NONE:
						jsonObj = "{\"message\":\"连接失败\"}";
						web.loadUrl("javascript:callback(" + jsonObj + ")");
						break;
					}
					break;
				// Write-complete and device-name events each send a fixed message.
				case BluetoothService.MESSAGE_WRITE:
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

	/**
	 * Copies each top-level key with getString, so nested objects and arrays come out as their
	 * JSON text.
	 */
	Map jsonToObject(JSONObject jsonObj) throws Exception {
		Iterator<String> nameItr = jsonObj.keys();
		Map outMap = new HashMap();
		while (nameItr.hasNext()) {
			String name = nameItr.next();
			outMap.put(name, jsonObj.getString(name));
		}
		return outMap;
	}

	/**
	 * Only RESULT_OK results are handled per request code. A cancelled chooser or camera still
	 * answers the pending WebView callbacks with null, since an unanswered callback leaves the
	 * file input waiting.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Gives the share SDK the result first, in case this was a login through a share
			// platform.
			if (mController != null) {
				UMSsoHandler ssoHandler = mController.getConfig()
						.getSsoHandler(requestCode);
				if (ssoHandler != null) {
					ssoHandler.authorizeCallBack(requestCode, resultCode, data);
				}
			}

			String scanResult = "";
			/* 二维码扫描或录入处理 */
			if (requestCode == SCAN_QRCODE1 || requestCode == SCAN_QRCODE_BATCH) {

				// data must be present here; the scanner returns its text under result.
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					scanResult = bundle.getString("result");
				}
			}

			String jsonObj;
			switch (requestCode) {
			case SCAN_QRCODE1:
				// Double quotes are removed, then Gson escapes the rest; e.g. a%20b becomes
				// "a%2520b", which reaches the page as a%20b. Empty or missing text sends an empty
				// message.
				if (!"".equals(scanResult) && scanResult != null) {
					// loadUrl 会对 javascript: 地址做百分号解码，% 需转义
					jsonObj = "{\"message\":"
							+ new Gson().toJson(scanResult.replace("\"", ""))
									.replace("%", "%25") + "}";
				} else {
					jsonObj = "{\"message\":\"" + "" + "\"}";
				}
				web.loadUrl("javascript:callback(" + jsonObj + ")");
				break;

			case SCAN_QRCODE_BATCH:
				if (!"".equals(scanResult) && scanResult != null) {
					// loadUrl 会对 javascript: 地址做百分号解码，% 需转义
					jsonObj = "{\"message\":"
							+ new Gson().toJson(scanResult.replace("\"", ""))
									.replace("%", "%25") + "}";
				} else {
					jsonObj = "{\"message\":\"" + "" + "\"}";
				}
				web.loadUrl("javascript:callback(" + jsonObj + ")");
				break;
			case FILECHOOSER_RESULTCODE:
				// With neither callback pending there is nothing to answer.
				if (null == mUploadMessage && null == mUploadCallbackAboveL)
					break;

				Uri result = null;

				if (data != null && resultCode == RESULT_OK) {
					result = data.getData();

				}
				// The older single-Uri callback is answered first; the array callback is used only
				// when it is the one pending.
				if (null != mUploadMessage) {
					mUploadMessage.onReceiveValue(result);
					mUploadMessage = null;
					break;
				}

				if (null != mUploadCallbackAboveL) {
					onActivityResultAboveL(requestCode, resultCode, data);
				}

				break;
			case LOGIN:
				mPreferencesAdapter = mPortalApplication
						.getmPrefAdapter();

				jsonObj = "{\"userName\":\""
						+ StringUtil.isSp(mPreferencesAdapter
								.getUserName())
						+ "\",\"userAccount\":\""
						+ StringUtil.isSp(mPreferencesAdapter
								.getLoginAccout())
						+ "\",\"sex\":\""
						+ StringUtil.isSp(mPreferencesAdapter
								.getSex())
						+ "\",\"email\":\""
						+ StringUtil.isSp(mPreferencesAdapter
								.getEmail())
						+ "\",\"type\":\""
						+ StringUtil.isSp(mPreferencesAdapter
								.getUserType())
						+ "\",\"orgCode\":\""
						+ StringUtil.isSp(mPreferencesAdapter
								.getOrgCode())
						+ "\",\"orgName\":\""
						+ StringUtil.isSp(mPreferencesAdapter
								.getDepartment()) + "\"}";
				web.loadUrl("javascript:callback(" + jsonObj + ")");
				break;
			case FILECHOOSER_TAKE_PICTURE:
				Uri result1 = null;

				// The captured photo is shrunk by handleFile into upload.png beside it, and that
				// file's Uri goes to the older callback.
				if (fileFullName != null) {
					File file = new File(fileFullName);
					result1 = Uri.fromFile(handleFile(file));
				}

				mUploadMessage.onReceiveValue(result1);
				mUploadMessage = null;
				break;
			case CAMERA_WITH_DATA:
				Message msg = new Message();
				// Hands the captured path to myhandler, which replies to the page with
				// {"localIds":[path]}.
				msg.getData().putStringArray("pics", new String[] { fileFullName });
				myhandler.sendMessage(msg);
				break;
			}
		} else if (requestCode == FILECHOOSER_RESULTCODE
				|| requestCode == FILECHOOSER_TAKE_PICTURE) {
			// 取消选择时回传空结果
			Uri result = null;
			// resultCode is not OK in this branch, so result stays null and both pending callbacks
			// receive null.
			if (data != null && resultCode == RESULT_OK) {
				result = data.getData();
			}
			if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
			if (mUploadCallbackAboveL != null) {
				mUploadCallbackAboveL.onReceiveValue(null);
				mUploadCallbackAboveL = null;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void onActivityResultAboveL(int requestCode, int resultCode,
			Intent intent) {
		// Builds the Uri array from every clip item for a multiple selection, but a non-null data
		// string replaces it with a single Uri; a cancelled pick sends null.
		if (requestCode != FILECHOOSER_RESULTCODE
				|| mUploadCallbackAboveL == null)
			return;

		Uri[] results = null;

		if (resultCode == Activity.RESULT_OK) {
			if (intent != null) {
				String dataString = intent.getDataString();
				ClipData clipData = intent.getClipData();
				if (clipData != null) {
					results = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						results[i] = item.getUri();
					}

				}
				if (dataString != null) results = new Uri[] { Uri.parse(dataString) };
			}

		}
		mUploadCallbackAboveL.onReceiveValue(results);
		mUploadCallbackAboveL = null;
		return;
	}

	private void baiDuLocation() {

		// The client is built once; the listener nulls it after a usable fix, so the next request
		// builds a fresh one.
		if (mLocClient == null) {
			mLocClient = new LocationClient(this);
			mLocClient.registerLocationListener(new MyLocationListenner());
		}
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		// bd09ll coordinates with address text, repeated every 1000 ms until the listener stops
		// the client.
		option.setCoorType("bd09ll");
		option.setScanSpan(1 * 1000);

		mLocClient.setLocOption(option);
		if (!mLocClient.isStarted()) {
			mLocClient.start();
		}

	}

	@Override
	protected void onDestroy() {
		// Stops any location client still running.
		if (mLocClient != null) {
			mLocClient.stop();
		}
		super.onDestroy();
	}

	private void openImageChooserActivity() {
		// Opens the system picker limited to images; the choice arrives under
		// FILECHOOSER_RESULTCODE.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		startActivityForResult(Intent.createChooser(i, "Image Chooser"),
				FILECHOOSER_RESULTCODE);
	}

	private Intent createCameraIntent() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		return cameraIntent;
	}

	public class WebChromeClientImpl extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					view.getContext());
			builder.setTitle("提示").setMessage(message)
					.setPositiveButton("确定", null);
			// 禁止响应按back键的事件
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
			result.confirm();
			return true;
		}

		/**
		 * Older WebView versions find these overloads by name rather than by override; each stores
		 * the single-Uri callback and opens the image picker, ignoring any type or capture hint.
		 */
		public void openFileChooser(ValueCallback uploadMsg) {
			mUploadMessage = uploadMsg;
			openImageChooserActivity();
		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			openImageChooserActivity();
		}

		public void openFileChooser(ValueCallback uploadMsg,
				String acceptType, String capture) {
			mUploadMessage = uploadMsg;
			openImageChooserActivity();
		}

		@TargetApi( Build.VERSION_CODES.LOLLIPOP)
		@Override
		public boolean onShowFileChooser(WebView mWebView,
				ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams) {
			// A previous callback is answered with null before being replaced, since each must be
			// answered once; returning true tells the WebView a chooser is showing.
			if (mUploadCallbackAboveL != null) {
				mUploadCallbackAboveL.onReceiveValue(null);
				mUploadCallbackAboveL = null;
			}
			mUploadCallbackAboveL = filePathCallback;
			openImageChooserActivity();
			return true;
		}
	}

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(final BDLocation bdLocation) {
			if (bdLocation == null) {
				return;
			}
			if (bdLocation.getCity() != null) {
				if ("location".equals(aboutDaiDuMap)) {
					Message msg = new Message();
					msg.what = LOCATION_INFO;
					// Coordinates become strings by concatenation, e.g. 31.2 gives "31.2"; jsonObj
					// is set before the message is sent so the handler reads the new value.
					AddressInfo addInfo = new AddressInfo(
							bdLocation.getLatitude() + "",
							bdLocation.getLongitude() + "",
							bdLocation.getAddrStr());
					Gson gson = new Gson();

					jsonObj = gson.toJson(addInfo);
					handler.sendMessage(msg);
					if (mLocClient != null && mLocClient.isStarted()) {
						mLocClient.stop();
						mLocClient = null;
					}

				} else if ("showMap".equals(aboutDaiDuMap)) {
					if (toBaiDu) {
						toBaiDu = false;
						intent = new Intent();
						intent.putExtra("lat", bdLocation.getLatitude() + "");
						intent.putExtra("lon", bdLocation.getLongitude() + "");
						intent.setClass(WebViewOpenAppActivity.this,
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

	}

	/**
	 * Shows a full-screen popup with camera, album and cancel choices for a pending file input;
	 * the popup window is created once and reused.
	 */
	public void showHintWindow(Context context) {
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

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int height = dm.heightPixels;
		if (pwIcon == null)
			// 创建一个PopuWidow对象
			pwIcon = new PopupWindow(backView, screenWidth, height);
		pwIcon.setFocusable(false);
		pwIcon.setBackgroundDrawable(new BitmapDrawable());
		home_set_to_top_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("camerasensortype", 2);
				intent.putExtra(Intent.EXTRA_TITLE, "TakePhoto");
				boolean isSDcardExist = Environment
						.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED);
				String sdDir;
				if (isSDcardExist) {
					sdDir = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
				} else {
					// Without mounted external storage the system root folder is used instead.
					sdDir = Environment.getRootDirectory().getAbsolutePath();
				}
				String targetDir = sdDir + "/webview_camera";
				File file = new File(targetDir);
				if (!file.exists()) {
					file.mkdirs();
				}

				// The static fileFullName lets onActivityResult find this file after the camera
				// returns under FILECHOOSER_TAKE_PICTURE.
				fileFullName = targetDir + "/testimg" + Math.random() * 1000
						+ "1.jpg";
				intent.putExtra(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(fileFullName)));
				startActivityForResult(intent, FILECHOOSER_TAKE_PICTURE);
				pwIcon.dismiss();
			}
		});
		home_set_delete_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i, "File Chooser"),
						FILECHOOSER_RESULTCODE);
				pwIcon.dismiss();
			}
		});
		home_set_cancel_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel answers the older callback with null and clears it.
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
				pwIcon.dismiss();
			}
		});
		pwIcon.showAtLocation(parentView, Gravity.CENTER, 0, 0);
	}

	/** 拍照 */
	public void takePhotoOption(String filename) {
		// Asks the camera to write to webview_camera/filename on external storage, or under the
		// system root when none is mounted; the result arrives as CAMERA_WITH_DATA and
		// fileFullName remembers the path.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("camerasensortype", 2);
		intent.putExtra(Intent.EXTRA_TITLE, "TakePhoto");
		boolean isSDcardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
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

		intent.putExtra(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(fileFullName)));
		startActivityForResult(intent, CAMERA_WITH_DATA);

	}

	private File handleFile(File file) {

		// Decodes only the bounds first, then decodes again with a sample size so the larger side
		// ends near 90 dp, and saves the result as upload.png beside the source.
		DisplayMetrics dMetrics = getResources().getDisplayMetrics();
		// 获取位图的宽高
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int imageWidth = options.outWidth; // 获取图片的宽
		int imageHeight = options.outHeight; // 获取图片的高

		System.out.println("  imageWidth = " + imageWidth + " imageHeight = "
				+ imageHeight);

		// 缩放的比例
		int widthSample = (int) (imageWidth / (90 * dMetrics.density));
		int heightSample = (int) (imageHeight / (90 * dMetrics.density));
		System.out
				.println("widthSample = " + widthSample + " heightSample = "
						+ heightSample);

		// The larger ratio is used for both sides; e.g. 1080x1920 at density 2 gives 6 and 10, so
		// inSampleSize is 10, which the decoder rounds down to 8 for about 135x240. Ratios of 0
		// for small images act as 1.
		if (widthSample > heightSample) {
			heightSample = widthSample;
		} else {
			widthSample = heightSample;
		}
		options.inSampleSize = heightSample;
		options.inJustDecodeBounds = false;

		// 生成的缩略图
		Bitmap newBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
				options);
		System.out.println("newBitmap.size = " + newBitmap.getRowBytes()
				* newBitmap.getHeight());
		File handleFile = new File(file.getParentFile(), "upload.png");
		try {
			FileOutputStream out = new FileOutputStream(handleFile);
			// PNG is lossless, so the quality value 50 has no effect.
			if (newBitmap.compress(Bitmap.CompressFormat.PNG, 50, out)) {
				System.out.println("保存图片成功");
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return handleFile;
	}

	/**
	 * Title bar back button. With IS_ZZYD "true" it goes back in history unless the title is the
	 * school mailbox one; otherwise, for the ordering titles, reaching the landing page
	 * (orderFoodIndex.jsp or goodsList.jsp) finishes and any other page reloads url, while other
	 * titles go back in history.
	 */
	public void onClick(View v) {
		if (CommonPara.IS_ZZYD.equals("true")) {
			if (web.canGoBack() && !"学校邮箱".equals(title)) {
				web.goBack();
			} else {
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

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key first calls the page's physicalReturn(); the back key then follows the same
		// rules as onClick, finishing when there is no history, and is reported as consumed.
		boolean flag = true;
		/**
		 * android物理键返回时，浏览器有back方法先退出back，否则退出activity
		 */

		web.loadUrl("javascript:physicalReturn()");
		if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
			// Closes the photo popup before navigating.
			if (pwIcon != null && pwIcon.isShowing()) {
				pwIcon.dismiss();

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
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !web.canGoBack()) {
			finish();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	public void createNotification() {
		// Posts notification id 1 with a custom layout and a progress bar at 0 of 100; another
		// notify with id 1 replaces it.
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification();
		// 设置status bar显示的图标
		mNotification.icon = R.drawable.ic_launcher;

		// 消息的标题和内容

		mNotification.setLatestEventInfo(this, "i尚农", "下载：0%", null);
		contentView = new RemoteViews(getPackageName(),
				R.layout.notification_item);
		contentView.setTextViewText(R.id.appname_notifition, "i尚农");
		contentView.setTextViewText(R.id.notificationPercent, "0%");
		contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
		contentView.setImageViewResource(R.id.notificationImage,
				R.drawable.ic_launcher);

		mNotification.contentView = contentView;

		// 把Notification传递给NotificationManager
		mNotificationManager.notify(1, mNotification);
	}

	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(final String url, String userAgent,
				final String contentDisposition, String mimetype,
				long contentLength) {

			// Downloads go to ishafcs/file on external storage; mkdir creates only the last
			// folder, so its parent must already exist.
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/ishafcs/file/");
			if (!file.exists()) {
				file.mkdir();
			}
			String fileName = "";
			if (url.length() > 0) {
				try {
					// The name keeps its leading slash, e.g. .../docs/report.pdf gives
					// /report.pdf, which new File(dir, name) still places inside dir. A file
					// already present is opened instead of downloaded again.
					fileName = url
							.substring(url.lastIndexOf("/"), url.length());
				} catch (Exception e) {

					e.printStackTrace();
				}

			}
			File targetFile = new File(file, fileName);
			if (targetFile.exists()) {
				openFile(targetFile);
			} else {
				updateFile(url, fileName);
			}
		}
	}

	private void updateFile(final String fileUrl, final String fileName) {

		Log.e("WebViewOpenApp", fileUrl);
		// Shows a progress dialog, then starts the download from a background task into the same
		// folder; the extension is only logged.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在下载...");
		mProgressDialog.show();
		new AsyncTaskUnit<Void, Void, Boolean>(this, null,
				R.string.file_download, 0, R.string.update_failed, false) {

			protected Boolean doInBackground(Void... params) {
				try {
					String endName = fileName.substring(
							fileName.lastIndexOf(".") + 1, fileName.length());
					Log.e("WebViewOpenApp", "文件后缀名:------------------> " + endName);

					HttpUtils httpUtil = new HttpUtils();
					// The two flags ask HttpUtils to resume a partial download and to rename from
					// the server's name; the call starts the transfer and returns, and the
					// callbacks dismiss the dialog and then open the file or show a toast.
					httpUtil.download(fileUrl, Environment
							.getExternalStorageDirectory()
							+ "/ishafcs/file/" + fileName, true, true,
							new RequestCallBack<File>() {
								@Override
								public void onSuccess(
										ResponseInfo<File> responseInfo) {
									final File file = responseInfo.result;
									if (mProgressDialog.isShowing()) {
										mProgressDialog.dismiss();
									}
									if (file.exists()) {
										Log.e("WebViewOpenApp", "文件下载成功-------------->"
												+ file.getName());
										openFile(file);
									} else {
										Toast.makeText(
												WebViewOpenAppActivity.this,
												"文件不存在或打开失败", Toast.LENGTH_SHORT)
												.show();
									}
								}

								@Override
								public void onFailure(
										HttpException error,
										String msg) {
									 Log.e("WebViewOpenApp", "文件下载失败-------------->" +
									 msg);
									 if (mProgressDialog.isShowing()) {
									 mProgressDialog.dismiss();
									 }
									Toast.makeText(
											WebViewOpenAppActivity.this,
											"文件名字过长,无法下载", Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onLoading(long total, long current,
										boolean isUploading) {
									super.onLoading(total, current, isUploading);
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The task's own result is unused; onPostExecute does nothing.
				return null;
			};

			protected void onPostExecute(Boolean loggedIn) {
			};
		}.execute();
	}

	/**
	 * Opens the file in whatever app handles its MIME type; when none does, the exception is
	 * logged and nothing else happens.
	 */
	public void openFile(File temp_file) {

		try {

			Uri path = Uri.fromFile(temp_file);
			String type = getMimeType(path.toString());

			Intent mIntent = new Intent(Intent.ACTION_VIEW);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setDataAndType(path, type);
			startActivity(mIntent);

		} catch (Exception e) {
			Log.d("Internal Storage POC ",
					"No Supported Application found to open this file");
			e.printStackTrace();
		}

	}

	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;

	}
}

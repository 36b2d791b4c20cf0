/*
 * Small working replacement for xUtils 2's HttpUtils (not served by the registry):
 * download() fetches the URL over HTTP in a background thread into the target file,
 * making its folders, and reports onLoading, then onSuccess or onFailure, on the main
 * thread. With autoResume a partial target is continued where the server answers a
 * range; the file keeps the name it is given (autoRename is not done here).
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public void download(final String url, final String target,
			final boolean autoResume, boolean autoRename,
			final RequestCallBack<File> callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File file = fetch(url, new File(target), autoResume,
							callBack);
					final ResponseInfo<File> info = new ResponseInfo<File>(file);
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(info);
						}
					});
				} catch (final HttpException e) {
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	private File fetch(String url, File file, boolean autoResume,
			final RequestCallBack<File> callBack) throws HttpException {
		HttpURLConnection conn = null;
		try {
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			long done = autoResume && file.exists() ? file.length() : 0;
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (done > 0) {
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = conn.getResponseCode();
			if (code >= 300) {
				throw new HttpException(code + " "
						+ conn.getResponseMessage(), null);
			}
			boolean append = done > 0
					&& code == HttpURLConnection.HTTP_PARTIAL;
			if (!append) {
				done = 0;
			}
			final long total = done + conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file, append);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					final long current = done;
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onLoading(total, current, false);
						}
					});
				}
			} finally {
				out.close();
				in.close();
			}
			return file;
		} catch (HttpException e) {
			throw e;
		} catch (Exception e) {
			throw new HttpException(e.toString(), e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}

/*
 * Scans QR codes from the camera preview. The camera opens when the preview surface is created and
 * is released when the surface is destroyed, and each preview frame is decoded as luminance data
 * through a hybrid binarizer. In type 1 the first decoded text is returned at once in the "result"
 * extra. In type 2 each distinct text is added to an on-screen list, and the done button returns
 * them all joined by commas.
 */
package com.renvovan.openportal.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renvovan.openportal.activity.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 二维码扫描：type 1 读到第一个码即返回；type 2（批量）保存每个新读到的码，点完成后以逗号连接返回
 */
public class CaptureActivity extends Activity implements
		SurfaceHolder.Callback, Camera.PreviewCallback, View.OnClickListener {

	private int type;
	private Camera camera;
	private final List<String> codes = new ArrayList<String>();
	private final QRCodeReader reader = new QRCodeReader();
	private TextView codesText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		// Any value other than 2 acts as single-scan mode, since the code checks only for type ==
		// 2.
		type = getIntent().getIntExtra("type", 1);
		((TextView) findViewById(R.id.capture_title)).setText(getIntent()
				.getStringExtra("title"));
		((TextView) findViewById(R.id.capture_hint)).setText(getIntent()
				.getStringExtra("hint"));
		codesText = (TextView) findViewById(R.id.capture_codes);
		View done = findViewById(R.id.capture_done);
		done.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
		done.setOnClickListener(this);
		((SurfaceView) findViewById(R.id.capture_preview)).getHolder()
				.addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// Preview callbacks are delivered on the thread that opened the camera, here the UI
			// thread, so onPreviewFrame can update the text view directly.
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// The callback is cleared before release so that no frame is delivered for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** 解码预览帧 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Only the first width×height bytes of the frame, its luminance plane, are read, with the
		// whole frame as the crop and no mirroring.
		Camera.Size size = cam.getParameters().getPreviewSize();
		String text;
		try {
			text = reader.decode(
					new BinaryBitmap(new HybridBinarizer(
							new PlanarYUVLuminanceSource(data, size.width,
									size.height, 0, 0, size.width,
									size.height, false)))).getText();
		} catch (ReaderException e) {
			// No code was found in this frame, so scanning continues with the next one.
			return;
		} finally {
			// The reader is reset after every frame, whether or not a code was found.
			reader.reset();
		}
		if (type == 2) {
			// Duplicates are skipped: reading A, A, B shows "A\nB", and done returns "A,B".
			if (!codes.contains(text)) {
				codes.add(text);
				codesText.setText(TextUtils.join("\n", codes));
			}
		} else {
			finishWith(text);
		}
	}

	@Override
	public void onClick(View v) {
		// With no codes scanned yet, this returns an empty string.
		finishWith(TextUtils.join(",", codes));
	}

	private void finishWith(String result) {
		setResult(RESULT_OK, new Intent().putExtra("result", result));
		finish();
	}
}

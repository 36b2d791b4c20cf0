/*
 * Opens the system content picker for one or more images as soon as it is created. It converts
 * each returned URI to a string, hands the array to a static handler on the web screen under the
 * key "pics", and finishes. A cancelled pick finishes without sending anything.
 */
package com.renvovan.openportal.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.renvovan.openportal.activity.find.WebViewOpenAppTestActivity;

import java.util.ArrayList;
import java.util.List;

/** 多图选择：从系统图库选取，路径交给网页界面的 myhandler */
public class SelectImgActivity extends Activity {

	private static final int PICK_IMAGES = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start; after recreation the earlier pick request is still pending, and
		// launching again would open a second picker.
		if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			startActivityForResult(pick, PICK_IMAGES);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			List<String> pics = new ArrayList<String>();
			// Multi-select results arrive in ClipData, while a single pick may set only getData.
			ClipData clip = data.getClipData();
			if (clip != null) {
				for (int i = 0; i < clip.getItemCount(); i++) {
					pics.add(path(clip.getItemAt(i).getUri()));
				}
			} else if (data.getData() != null) {
				pics.add(path(data.getData()));
			}
			Message msg = new Message();
			msg.getData().putStringArray("pics", pics.toArray(new String[0]));
			WebViewOpenAppTestActivity.myhandler.sendMessage(msg);
			setResult(RESULT_OK);
		}
		finish();
	}

	private static String path(Uri uri) {
		return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
	}
}

/*
 * Shows one image from a serialized list of URLs passed as "urls", starting at the "current"
 * extra, with an "n/total" label and previous/next buttons that wrap around. Each image is fetched
 * on a new thread and applied on the UI thread only if it is still the current one, so a slow
 * earlier download cannot replace a newer selection.
 */
package com.renvovan.openportal.activity.find;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovan.openportal.activity.R;
import com.renvovan.openportal.model.EntityList;

import java.io.InputStream;
import java.net.URL;

/** 图片预览：显示当前图片及其位置，可切换到其他图片 */
public class PicturePreviewActivity extends Activity implements
		View.OnClickListener {

	private EntityList mUrls;
	private int mIndex;
	private ImageView mImage;
	private TextView mIndexText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_preview);
		mImage = (ImageView) findViewById(R.id.preview_img);
		mIndexText = (TextView) findViewById(R.id.preview_index);
		findViewById(R.id.preview_prev).setOnClickListener(this);
		findViewById(R.id.preview_next).setOnClickListener(this);
		mUrls = (EntityList) getIntent().getSerializableExtra("urls");
		// indexOf gives -1 when the current URL is not in the list, and max clamps that to the
		// first image.
		mIndex = Math.max(0,
				mUrls.items.indexOf(getIntent().getStringExtra("current")));
		show();
	}

	@Override
	public void onClick(View v) {
		int size = mUrls.items.size();
		// Adding size - 1 steps back without going negative. With 3 images, previous from index 0
		// gives (0 + 2) % 3 = 2, and next from index 2 gives (2 + 1) % 3 = 0.
		mIndex = (mIndex + (v.getId() == R.id.preview_next ? 1 : size - 1))
				% size;
		show();
	}

	private void show() {
		final String url = mUrls.items.get(mIndex);
		mIndexText.setText((mIndex + 1) + "/" + mUrls.items.size());
		// Clears the previous image so it is not shown under the new label while the next one
		// loads.
		mImage.setImageDrawable(null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(url).openStream();
					// A failed download or decode leaves bitmap null, which clears the view if
					// that URL is still current.
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap shown = bitmap;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 只显示仍是当前的图片
						if (url.equals(mUrls.items.get(mIndex))) {
							mImage.setImageBitmap(shown);
						}
					}
				});
			}
		}).start();
	}
}

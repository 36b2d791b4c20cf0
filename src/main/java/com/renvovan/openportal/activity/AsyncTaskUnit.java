/*
 * Runs a background task with an optional modal progress dialog that is shown before the task
 * starts and dismissed when it ends. It then picks a short toast from the result: the fail message
 * for Boolean false, the success message for Boolean true, and none otherwise. Subclasses supply
 * doInBackground, and any override of onPostExecute must call super so the dialog is dismissed.
 */
package com.renvovan.openportal.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * 后台任务：需要时显示进度提示，结果为 false 时提示失败信息
 * 
 * @param title 进度框标题，可为 null
 * @param progressMsg 进度框信息
 * @param successMsg 成功时的提示，0 不提示
 * @param failMsg 失败时的提示，0 不提示
 * @param showProgress 是否显示进度框
 */
public abstract class AsyncTaskUnit<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	private final Context mContext;
	private final String mTitle;
	private final int mProgressMsg;
	private final int mSuccessMsg;
	private final int mFailMsg;
	private final boolean mShowProgress;
	private ProgressDialog mDialog;

	public AsyncTaskUnit(Context context, String title, int progressMsg,
			int successMsg, int failMsg, boolean showProgress) {
		mContext = context;
		mTitle = title;
		mProgressMsg = progressMsg;
		mSuccessMsg = successMsg;
		mFailMsg = failMsg;
		mShowProgress = showProgress;
	}

	@Override
	protected void onPreExecute() {
		if (mShowProgress) {
			// mProgressMsg is resolved with getString only here, so it must be a valid string
			// resource id whenever showProgress is true.
			mDialog = ProgressDialog.show(mContext, mTitle,
					mContext.getString(mProgressMsg));
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// A null or non-Boolean result maps to 0, and so does a message id of 0; either way no
		// toast is shown.
		int msg = Boolean.FALSE.equals(result) ? mFailMsg
				: Boolean.TRUE.equals(result) ? mSuccessMsg : 0;
		if (msg != 0) {
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
	}
}

/*
 * Fetches a head image from Constant.HEAD_URL plus the name into local storage, unless a file of
 * that name already exists. It then shows the stored file in the ImageView on the UI thread.
 */
package com.callezo.ikahe.asynctask;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.callezo.ikahe.util.Constant;
import com.callezo.ikahe.util.FileUtil;
import com.callezo.ikahe.util.ImageUtil;

/**
 * 下载头像异步线程
 */
public class HeadImgAsyncTask extends AsyncTask<Void, Void, Void> {

	private ImageView iv_img;
	private String name;

	public HeadImgAsyncTask(ImageView iv_img, String name) {
		this.iv_img = iv_img;
		this.name = name;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (!FileUtil.fileIsExists(name)) {
			FileUtil.saveBitmap2SD(name, ImageUtil.getHttpBitmap(
					Constant.HEAD_URL + name));
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Checked again because the download may not have produced a file. In that case the view
		// is left unchanged.
		if(FileUtil.fileIsExists(name)) {
			iv_img.setImageBitmap(BitmapFactory.decodeFile(FileUtil.DIR + "/" + name));
		}
	}

}

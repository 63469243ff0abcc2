/*
 * Uses the same cache-then-show flow as the head image task. Here the image is fetched from
 * Constant.UPLOAD_URL and decoded through ImageUtil.readBitmap with the given Resources into a
 * drawable.
 */
package com.callezo.ikahe.asynctask;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.callezo.ikahe.util.Constant;
import com.callezo.ikahe.util.FileUtil;
import com.callezo.ikahe.util.ImageUtil;

public class ImgAsyncTask extends AsyncTask<Void, Void, Void> {

	private ImageView iv_img;
	private String name;
	private Resources res;

	public ImgAsyncTask(ImageView iv_img, String name, Resources res) {
		this.iv_img = iv_img;
		this.name = name;
		this.res = res;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (!FileUtil.fileIsExists(name)) {
			FileUtil.saveBitmap2SD(name, ImageUtil.getHttpBitmap(
					Constant.UPLOAD_URL + name));
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread. If no file exists after the background step, the ImageView keeps
		// its current image.
		if(FileUtil.fileIsExists(name)) {
			iv_img.setImageDrawable(ImageUtil.readBitmap(res, FileUtil.DIR + "/" + name));
		}
	}
}

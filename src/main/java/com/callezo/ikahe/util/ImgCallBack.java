/*
 * Callback interface that takes an ImageView and a Bitmap in one call.
 */
package com.callezo.ikahe.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImgCallBack {
	public void resultImgCall(ImageView imageView, Bitmap bm);
}

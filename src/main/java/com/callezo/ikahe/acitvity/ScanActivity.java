/*
 * Opens the system camera at once on creation, and again from tv_scan, then decodes the returned
 * thumbnail with ZXing. The decoded text is routed by the caller's from extra, and a failed decode
 * leaves the page open for another try.
 */
package com.callezo.ikahe.acitvity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.callezo.ikahe.R;
import com.callezo.ikahe.util.Variable;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫描产品条码：from=1 激活产品，from=2 报修
 */
public class ScanActivity extends Activity {
	private static final int REQUEST_CAPTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		findViewById(R.id.iv_back).setOnClickListener(l);
		findViewById(R.id.tv_scan).setOnClickListener(l);
		capture();
	}

	private View.OnClickListener l = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.tv_scan:
				capture();
				break;
			}
		}
	};

	private void capture() {
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
				REQUEST_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled captures and results without an intent are ignored, so the user can simply
		// press tv_scan again.
		if (requestCode != REQUEST_CAPTURE || resultCode != RESULT_OK
				|| data == null) {
			return;
		}
		// Without an output URI the camera app returns only a small Bitmap in the data extra, so
		// decoding works on that thumbnail.
		String code = decode((Bitmap) data.getParcelableExtra("data"));
		if (code == null) {
			Toast.makeText(this, R.string.scan_failed, Toast.LENGTH_LONG).show();
		} else if (getIntent().getIntExtra("from", 0) == 1) {
			Variable.isActive = true;
			finish();
		} else {
			Intent intent = new Intent(this, RepairActivity.class);
			intent.putExtra("code", code);
			startActivity(intent);
			finish();
		}
	}

	private String decode(Bitmap bm) {
		if (bm == null) {
			return null;
		}
		// Pixels are copied as packed ARGB ints, one per pixel; for example a 160x120 thumbnail
		// gives 19200 entries, which RGBLuminanceSource turns into grey levels.
		int w = bm.getWidth();
		int h = bm.getHeight();
		int[] pixels = new int[w * h];
		bm.getPixels(pixels, 0, w, 0, 0, w, h);
		try {
			return new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
							w, h, pixels)))).getText();
		} catch (Exception e) {
			// Any decode failure, including no barcode found, becomes null so the caller shows
			// scan_failed.
			return null;
		}
	}
}

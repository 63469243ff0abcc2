/*
 * Before building MainActivity, prepareHost must run so its permissions and the BluetoothLeService
 * binding exist. waitFor(() -> true) then idles the main looper exactly once, so that work posted
 * during setup is done before the decor view is drawn into a bitmap the size of the window.
 */
package com.callezo.ikahe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;

import com.callezo.ikahe.acitvity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the launcher MainActivity in Robolectric, the app's host here, with the
 * back-end stand-in running, and saves a picture of the first screen to target/start.png.
 * Run it with: mvn -q test -Dtest=StartApp
 * Two shadows without methods replace Robolectric's TabHost shadows, so Android's own TabHost code
 * draws the tab bar and one tab at a time, as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { StartApp.RealTabHost.class, StartApp.RealTabSpec.class })
public class StartApp {

	// With no methods of its own, this class keeps Robolectric's ViewGroup shadow behaviour while
	// taking TabHost over from the default TabHost shadow.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Test
	public void start() throws Exception {
		TestSupport.prepareHost();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> true);
		View screen = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("ikahe started against the back-end stand-in at " + TestSupport.BACKEND.url()
				+ "; first screen saved to " + file.getAbsolutePath());
	}
}

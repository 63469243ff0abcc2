/*
 * Test plumbing shared by every test class. The BackendStub is started once, and its URL is set as
 * the ikahe.server system property when the class initialises. Some helpers seed state the way the
 * app or the platform would: raw back-end calls, a stored login, and host permissions with the
 * Bluetooth service binding. Others step the UI: typing, taking the next started activity, and
 * producing QR pictures. waitFor ties these together by idling the main looper until asynchronous
 * results are visible.
 */
package com.callezo.ikahe;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import com.callezo.ikahe.stubs.BackendStub;
import com.callezo.ikahe.util.BluetoothLeService;
import com.callezo.ikahe.util.SharedPreferencesUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests and the start: the back-end stand-in, Android's part of the start, waiting. */
public final class TestSupport {
	public static final BackendStub BACKEND = BackendStub.start(0);

	static {
		// Static initialisers run in textual order, so BACKEND is already started when its URL is
		// read here.
		System.setProperty("ikahe.server", BACKEND.url());
	}

	private TestSupport() {
	}

	/** What Android does for the app: grant its permissions and bind BluetoothLeService. */
	public static BluetoothLeService prepareHost() {
		Application app = RuntimeEnvironment.getApplication();
		// Grants the Bluetooth connect and scan permissions and fine location, so that permission
		// checks made by the app pass without a prompt.
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT",
				"android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION");
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		// Registers the service's own binder for its component, so bindService calls for
		// BluetoothLeService connect to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		return service;
	}

	/** Calls the back-end stand-in the way the app does, for what a test needs there beforehand. */
	public static String call(String actionAndQuery) throws Exception {
		// actionAndQuery is appended as is, after the path prefix, so callers percent-encode query
		// values themselves, as the wxqr call in RepairTest does.
		try (InputStream in = new URL(BACKEND.url() + "/yh/data/data!" + actionAndQuery).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** An account on the back end, stored on the phone as a successful login stores it. */
	public static int loggedIn(String loginname, String password) throws Exception {
		// The account is registered first, because its id is then read back from the back end's
		// member record.
		call("register.action?loginname=" + loginname + "&member.password=" + password
				+ "&member.username=" + loginname + "&member.email=" + loginname + "@example.com");
		Application app = RuntimeEnvironment.getApplication();
		int id = BACKEND.member(loginname).getInt("id");
		// Writes the preference keys a successful login writes; nickname is left empty and head
		// names default.png.
		SharedPreferencesUtil.setData(app, "islogin", true);
		SharedPreferencesUtil.setData(app, "id", id);
		SharedPreferencesUtil.setData(app, "loginname", loginname);
		SharedPreferencesUtil.setData(app, "password", password);
		SharedPreferencesUtil.setData(app, "username", loginname);
		SharedPreferencesUtil.setData(app, "nickname", "");
		SharedPreferencesUtil.setData(app, "head", "default.png");
		return id;
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The activity that this one started last, set up as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so each started activity can be taken only
		// once. The class name check turns a wrong screen into a clear assertion message.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static void waitForToast(String text) {
		try {
			// A timeout is rethrown with both the expected text and the text of the last toast
			// actually shown.
			waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		} catch (AssertionError e) {
			throw new AssertionError("expected toast " + text + ", last was " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** A picture of a QR code, as the camera app hands it back. */
	public static Bitmap qr(String text) throws Exception {
		// The matrix is encoded at the bitmap's own 200x200 size, so each pixel copies exactly one
		// bit: set bits become black and the rest white.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		return bitmap;
	}

	/** Runs the main looper until done holds (background work such as AsyncTasks finishes meanwhile). */
	public static void waitFor(BooleanSupplier done) {
		// At most 500 rounds with 20 ms sleeps, roughly 10 s plus idle time, before "timed out".
		// The looper is idled before each check, so even a condition that is already true costs
		// one idle.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}
}

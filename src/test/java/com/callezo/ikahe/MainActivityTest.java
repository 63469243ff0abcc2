/*
 * Robolectric tests that drive MainActivity against a ToiletStub playing the toilet side over
 * classic RFCOMM or BLE. They check the tabs and flags at start, device search and connection,
 * command and settings frames, status storage, alarms, activation through ScanActivity, and the
 * About and Setting pages. Helpers hide the shared steps: find() makes a shadow device visible to
 * the search, connectClassic() connects and waits for status, and awaitFrame() waits for a frame
 * the stub has received and checks its checksum.
 */
package com.callezo.ikahe;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.callezo.ikahe.acitvity.AboutActivity;
import com.callezo.ikahe.acitvity.MainActivity;
import com.callezo.ikahe.acitvity.ScanActivity;
import com.callezo.ikahe.acitvity.SettingActivity;
import com.callezo.ikahe.adapter.BTBondedAdapter;
import com.callezo.ikahe.stubs.ToiletStub;
import com.callezo.ikahe.util.ByteUtil;
import com.callezo.ikahe.util.SharedPreferencesUtil;
import com.callezo.ikahe.util.SystemUtil;
import com.callezo.ikahe.util.Variable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final ToiletStub toilet = new ToiletStub();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		TestSupport.prepareHost();
		// Static state survives between tests in one JVM, so the flags the activities read are
		// reset here.
		Variable.isActive = false;
		Variable.softVersion = null;
		Variable.btMac = null;
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private TextView tvBluetooth() {
		return activity.findViewById(R.id.tv_bluetooth);
	}

	private Dialog searchDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog.findViewById(R.id.lv_bt));
		return dialog;
	}

	/**
	 * LE devices are reported through the single LE scan callback the activity registered, and
	 * classic ones through an ACTION_FOUND broadcast, matching the two search paths.
	 */
	private BluetoothDevice find(String address, String name, int type) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setType(type);
		if (type == BluetoothDevice.DEVICE_TYPE_LE) {
			shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
		} else {
			activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		TestSupport.waitFor(() -> true);
		return device;
	}

	private void awaitConnected() {
		TestSupport.waitFor(() -> activity.getString(R.string.bluetooth_connected).equals(tvBluetooth().getText().toString()));
	}

	/** Finds the toilet by classic discovery, connects and waits for the first status frame. */
	private BluetoothSocket connectClassic() throws Exception {
		start();
		BluetoothDevice device = find("00:11:22:33:44:55", "ikahe-toilet", BluetoothDevice.DEVICE_TYPE_CLASSIC);
		searchDialog().findViewById(R.id.tv_connect).performClick();
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		toilet.attachClassic(socket);
		awaitConnected();
		TestSupport.waitFor(() -> (Integer) SharedPreferencesUtil.getData(activity, "TubePosition", 0) == toilet.tube);
		return socket;
	}

	/** Waits until the toilet has read a frame with this command byte, and returns the latest such. */
	private byte[] awaitFrame(int type, int cmd) {
		byte[][] found = new byte[1][];
		TestSupport.waitFor(() -> {
			// The scan holds the list's lock so it does not race with frames being added while the
			// test waits.
			synchronized (toilet.received) {
				for (byte[] f : toilet.received) {
					// Every match overwrites found[0], so after the loop it holds the last
					// matching frame.
					if (f[2] == type && (f[3] & 0xFF) == cmd) {
						found[0] = f;
					}
				}
			}
			return found[0] != null;
		});
		// SixteenCheck writes the checksum into its argument, as the checksum test shows, so it
		// runs on a clone; equality means the frame's own checksum bytes were correct.
		assertTrue(Arrays.equals(ByteUtil.SixteenCheck(found[0].clone()), found[0]));
		return found[0];
	}

	@Test
	public void appStartShowsTabsLoadsFlagsBindsServiceAndOpensSearch() {
		// voiceFlag is stored as false before start while vibrationFlag is left unset, so the
		// asserts show one value loaded from storage and one falling back to true.
		SharedPreferencesUtil.setData(org.robolectric.RuntimeEnvironment.getApplication(), "voiceFlag", false);
		start();
		TabHost tabHost = activity.findViewById(android.R.id.tabhost);
		for (String tab : new String[] { "remote", "function", "service" }) {
			assertNotNull(shadowOf(tabHost).getSpecByTag(tab));
		}
		assertFalse(Variable.voiceFlag);
		assertTrue(Variable.vibrationFlag);
		assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
		assertTrue(searchDialog().isShowing());
		assertTrue(adapter.isDiscovering());
		// The LE service gone before the screen closes: closing still works.
		shadowOf(activity.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		controller.pause().stop().destroy();
	}

	@Test
	public void foundDevicesListAndClassicConnectionRunsUntilClicked() throws Exception {
		start();
		find("00:11:22:33:44:55", "ikahe-toilet", BluetoothDevice.DEVICE_TYPE_CLASSIC);
		find("AA:BB:CC:DD:EE:FF", null, BluetoothDevice.DEVICE_TYPE_LE);
		ListView list = searchDialog().findViewById(R.id.lv_bt);
		// The LE device has no name, so its row shows the address instead.
		assertEquals("ikahe-toilet", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals("AA:BB:CC:DD:EE:FF", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

		searchDialog().findViewById(R.id.tv_add).performClick();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// A later row ticked, then a new search that finds one device: 连接 takes the first row.
		((RadioButton) list.getAdapter().getView(1, null, list)).setChecked(true);
		// The first row's view, reused for the ticked row, keeps that choice.
		list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertEquals(Integer.valueOf(1), ((BTBondedAdapter) list.getAdapter()).checkP);
		tvBluetooth().performClick();
		// Clicking tv_bluetooth while unconnected starts a new search, after which the list holds
		// only the one device found again.
		find("00:11:22:33:44:55", "ikahe-toilet", BluetoothDevice.DEVICE_TYPE_CLASSIC);
		assertEquals(1, list.getAdapter().getCount());
		searchDialog().findViewById(R.id.tv_connect).performClick();
		toilet.attachClassic(adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID()));
		awaitConnected();
		// A second click while connected disconnects, which sets the label back to
		// bluetooth_unconnect.
		tvBluetooth().performClick();
		assertEquals(activity.getString(R.string.bluetooth_unconnect), tvBluetooth().getText().toString());
	}

	@Test
	public void bleConnectionCarriesFramesBothWays() {
		start();
		BluetoothDevice device = find("AA:BB:CC:DD:EE:FF", "ikahe-le", BluetoothDevice.DEVICE_TYPE_LE);
		searchDialog().findViewById(R.id.tv_connect).performClick();
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		toilet.attachBle(gatt);
		// The shadow gatt does not connect by itself, so the test fires the connection callback
		// for the device's address.
		shadowOf(gatt).notifyConnection(device.getAddress());
		awaitConnected();

		activity.findViewById(R.id.iv_remote_flush).performClick();
		assertEquals(0x15, toilet.running);
		TestSupport.waitFor(() -> (Integer) SharedPreferencesUtil.getData(activity, "TubePosition", 0) == toilet.tube);
	}

	@Test
	public void returningOffersToReconnectTheLastDevice() throws Exception {
		connectClassic();
		// Pausing and resuming after a connection makes the activity offer to reconnect to the
		// last device.
		controller.pause().resume();
		Dialog relink = ShadowDialog.getLatestDialog();
		assertTrue(relink.isShowing());
		org.robolectric.shadows.ShadowBluetoothDevice.reset();
		relink.findViewById(R.id.tv_sure).performClick();
		toilet.attachClassic(adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID()));
		awaitConnected();
	}

	@Test
	public void remoteControlSendsCommandFrames() throws Exception {
		connectClassic();
		activity.findViewById(R.id.iv_hip_cleaning).performClick();
		byte[] hip = awaitFrame(0x01, 0x0C);
		// Byte 1 is the frame length, here a 14-byte command, and byte 5 carries the waterTemp the
		// stub reported.
		assertEquals(14, hip[1]);
		assertEquals(toilet.waterTemp, hip[5]);
		SeekBar pressure = (SeekBar) activity.findViewById(R.id.sb_hc_1);
		slide(pressure, 5);
		assertEquals(5, awaitFrame(0x01, 0xA1)[7]);
		((ToggleButton) activity.findViewById(R.id.tb_hc_1)).performClick();
		assertEquals(1, awaitFrame(0x01, 0x18)[9]);
		activity.findViewById(R.id.btn_hc_stop).performClick();
		awaitFrame(0x01, 0x04);
	}

	@Test
	public void nothingIsSentWithoutAConnection() {
		start();
		activity.findViewById(R.id.iv_remote_flush).performClick();
		assertEquals(activity.getString(R.string.bt_unconnected), ShadowToast.getTextOfLatestToast());
		assertTrue(toilet.received.isEmpty());
	}

	@Test
	public void statusFramesAreStoredAndAlarmsShown() throws Exception {
		toilet.nightLamp = true;
		toilet.anion = true;
		connectClassic();
		// Each default is the opposite of the expected value, so each assert proves a stored
		// value; for example, FootTouchSwitch read with default true comes back false.
		assertEquals(toilet.waterTemp, (int) (Integer) SharedPreferencesUtil.getData(activity, "WaterTemperature", 0));
		assertTrue((Boolean) SharedPreferencesUtil.getData(activity, "NightLamp", false));
		assertTrue((Boolean) SharedPreferencesUtil.getData(activity, "Anion", false));
		assertFalse((Boolean) SharedPreferencesUtil.getData(activity, "FootTouchSwitch", true));

		toilet.alarm(0x10, 0x01);
		// The alarm arrives asynchronously, so the test waits for a dialog that has tv_content.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_content) != null);
		String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString();
		assertEquals("加热器高温报警\n" + activity.getString(R.string.error_01), shown);
	}

	@Test
	public void checksumIsTheTwoByteSumOfTheFrame() {
		// Only bytes 2, 3 and 5 are set on top of the template; bytes 12 and 13 receive the
		// checksum, high byte first.
		byte[] b = ByteUtil.FourteenCommand();
		b[2] = 0x01;
		b[3] = (byte) 0xA1;
		b[5] = (byte) 0xF0;
		ByteUtil.SixteenCheck(b);
		assertEquals(0x01, b[12]);
		assertEquals((byte) 0xDA, b[13]);
	}

	@Test
	public void framesSplitAcrossReadsAreJoined() throws Exception {
		BluetoothSocket socket = connectClassic();
		toilet.pressure = 4;
		// The status frame is built by the stub's own reply logic, so its bytes match what the app
		// expects without spelling them out here.
		byte[] status = toilet.handle(ByteUtil.SixteenCheck(new byte[] { 0x3a, 6, 3, 1, 0, 0 })).get(0);
		java.io.PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		// These leading bytes come before any frame head, and the reader discards them.
		feeder.write(new byte[] { 0x00, 0x55 });
		feeder.write(status, 0, 5);
		feeder.flush();
		// Waiting until the socket stream is empty makes sure the first five bytes were read on
		// their own, so the frame really reaches the reader in two parts.
		TestSupport.waitFor(() -> {
			try {
				return socket.getInputStream().available() == 0;
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		feeder.write(status, 5, status.length - 5);
		feeder.flush();
		// WaterPressure changing to the stub's new pressure 4 proves the two halves were joined
		// into one frame.
		TestSupport.waitFor(() -> (Integer) SharedPreferencesUtil.getData(activity, "WaterPressure", 0) == 4);
	}

	@Test
	public void functionDialogsShowStoredStateAndSendSettings() throws Exception {
		toilet.footSwitch = true;
		connectClassic();
		int[][] toggles = { { R.id.iv_light_setting, R.id.tb_ls_1, 0xA3 }, { R.id.iv_energy_saving, R.id.tb_es, 0xA4 },
				{ R.id.iv_nozzle_cleaning, R.id.tb_nc, 0x05 }, { R.id.iv_anion, R.id.tb_anion, 0xA5 },
				{ R.id.iv_foot_switch, R.id.tb_fts, 0xA7 }, { R.id.iv_automatic_drain, R.id.tb_ad_1, 0xA9 } };
		for (int[] t : toggles) {
			activity.findViewById(t[0]).performClick();
			ToggleButton toggle = ShadowDialog.getLatestDialog().findViewById(t[1]);
			// Each dialog starts by showing the stored state, and a click flips it, so byte 4
			// carries the inverse; for example, tb_fts starts checked because footSwitch is true,
			// and it sends 0.
			boolean stored = toggle.isChecked();
			toggle.performClick();
			assertEquals(stored ? 0 : 1, awaitFrame(0x02, t[2])[4]);
		}
		// The stub applied the foot-switch frame, which turned its own flag off.
		assertFalse(toilet.footSwitch);

		activity.findViewById(R.id.iv_temperature_setting).performClick();
		SeekBar water = ShadowDialog.getLatestDialog().findViewById(R.id.sb_ts_1);
		// The slider position is the stored temperature times 16.7, truncated; for example, a
		// value of 3 would show 50.
		assertEquals((int) (toilet.waterTemp * 16.7), water.getProgress());
		slide(water, 60);
		assertEquals(60, awaitFrame(0x02, 0xA2)[5]);

		activity.findViewById(R.id.iv_business_model).performClick();
		Dialog business = ShadowDialog.getLatestDialog();
		slide(business.findViewById(R.id.sb_bm), 3);
		assertEquals(3, awaitFrame(0x02, 0xA6)[4]);
		// The label is rewritten with the chosen level between spaces.
		assertTrue(((TextView) business.findViewById(R.id.tv_bm)).getText().toString().contains(" 3 "));

		activity.findViewById(R.id.iv_automatic_damping).performClick();
		Dialog damping = ShadowDialog.getLatestDialog();
		slide(damping.findViewById(R.id.sb_ad), 5);
		assertEquals(5, awaitFrame(0x02, 0xA8)[4]);
		damping.findViewById(R.id.iv_damping_switch).performClick();
		awaitFrame(0x01, 0x17);
	}

	private static void slide(SeekBar bar, int progress) {
		// setProgress alone sends nothing, because the app acts in onStopTrackingTouch, which is
		// called here by hand as a finger release would call it.
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	/** Asks the toilet for its MAC (and so its version) the way the service tab's tv_active does. */
	private Intent activate() throws Exception {
		connectClassic();
		activity.findViewById(R.id.tv_active).performClick();
		awaitFrame(0x03, 0x03);
		// Waits for both results of the MAC request: the scanner launch and the software version
		// now held in Variable.
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null && "V1.05".equals(Variable.softVersion));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void activationReadsTheCodeThenSendsTheActivationFrame() throws Exception {
		Intent scanIntent = activate();
		assertEquals(ScanActivity.class.getName(), scanIntent.getComponent().getClassName());
		assertEquals(1, scanIntent.getIntExtra("from", 0));
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup().get();
		// receiveResult delivers a captured thumbnail holding a QR code, as the camera app would.
		shadowOf(scan).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK,
				new Intent().putExtra("data", TestSupport.qr("IKAHE-20261215")));
		// With from=1, ScanActivity sets the active flag and closes instead of opening the repair
		// page.
		assertTrue(scan.isFinishing());

		// Resuming the main screen after the scan is what makes it send the activation frame with
		// byte 4 set to 1.
		controller.pause().resume();
		assertEquals(1, awaitFrame(0x02, 0xB1)[4]);
		TestSupport.waitFor(() -> activity.getString(R.string.bt_act_succ).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(toilet.activated);
	}

	@Test
	public void aboutShowsVersionsAndMacReadFromTheToilet() throws Exception {
		activate();
		activity.findViewById(R.id.tv_about).performClick();
		AboutActivity about = TestSupport.next(activity, AboutActivity.class);
		// The app version comes from the package info, and the other two values come from what the
		// stub returned during activate().
		assertEquals(about.getString(R.string.about_version) + "1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		assertEquals(about.getString(R.string.about_soft) + "V1.05", ((TextView) about.findViewById(R.id.tv_soft)).getText().toString());
		assertEquals(about.getString(R.string.about_mac) + "0:1a:7d:da:71:13", ((TextView) about.findViewById(R.id.tv_mac)).getText().toString());
	}

	@Test
	public void settingsStoreVoiceAndVibrationForStartVV() {
		start();
		activity.findViewById(R.id.tv_setting).performClick();
		SettingActivity setting = TestSupport.next(activity, SettingActivity.class);
		setting.findViewById(R.id.tv_vibration).performClick();
		ToggleButton vibration = ShadowDialog.getLatestDialog().findViewById(R.id.tb_vibration);
		assertTrue(vibration.isChecked());
		vibration.performClick();
		// Turning the toggle off is stored at once, as the default of true in this read shows.
		assertFalse((Boolean) SharedPreferencesUtil.getData(setting, "vibrationFlag", true));
		Vibrator vibrator = (Vibrator) setting.getSystemService(Context.VIBRATOR_SERVICE);
		// StartVV reads the stored flag on every call, so the device stays still while the flag is
		// off and vibrates after the toggle is switched back on.
		SystemUtil.StartVV(setting);
		assertFalse(shadowOf(vibrator).isVibrating());
		vibration.performClick();
		SystemUtil.StartVV(setting);
		assertTrue(shadowOf(vibrator).isVibrating());

		setting.findViewById(R.id.tv_changes).performClick();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(setting).getNextStartedActivity().getAction());
	}
}

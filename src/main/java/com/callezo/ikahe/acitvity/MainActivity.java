/*
 * Controls a device over Bluetooth from one screen. Taps, toggle changes and slider releases each
 * build a fixed-length frame from a ByteUtil template, fill it from stored settings or live
 * widgets, pass it through SixteenCheck and send it with writeBytesToBidet. That call uses either
 * a classic BluetoothService link or the bound BluetoothLeService. Replies reach mHandler as
 * MESSAGE_READ, coming straight from BluetoothService or relayed by mGattUpdateReceiver for LE.
 * There, status frames are unpacked into SharedPreferencesUtil keys that later frames and dialogs
 * read back. Most commands are followed by checkInfo. The isActivity flag lets the link survive
 * trips to child activities across onPause/onResume.
 */
package com.callezo.ikahe.acitvity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.callezo.ikahe.R;
import com.callezo.ikahe.util.HttpPostUtil;
import com.callezo.ikahe.adapter.BTBondedAdapter;
import com.callezo.ikahe.util.BluetoothLeService;
import com.callezo.ikahe.util.BluetoothService;
import com.callezo.ikahe.util.ByteUtil;
import com.callezo.ikahe.util.Constant;
import com.callezo.ikahe.util.SharedPreferencesUtil;
import com.callezo.ikahe.util.SystemUtil;
import com.callezo.ikahe.util.Variable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Set to this activity in onCreate before initView and initData run, and used as the Context
	 * for every dialog, toast and preference access.
	 */
	private Context context;

	private TabHost tabHost;
	private ImageView iv_remote;
	private ImageView iv_function;
	private ImageView iv_service;
	private TextView tv_bluetooth;
	private ImageView iv_other;
	private PopupWindow popupWindow;
	private View menu;
	private ImageView iv_hip_cleaning;
	private ImageView iv_women_wash;
	private ImageView iv_warm_drying;
	private RelativeLayout rl_control;
	/**
	 * Four control panels inflated once in initView; the list index is the id changeView takes, so
	 * the order bluetooth, hip, women, drying must stay as added.
	 */
	private List<View> views;

	private ToggleButton tb_hc_1, tb_hc_2, tb_hc_3;
	private SeekBar sb_hc_1, sb_hc_2, sb_hc_3;
	private ToggleButton tb_ww_1, tb_ww_2, tb_ww_3;
	private SeekBar sb_ww_1, sb_ww_2, sb_ww_3;
	private SeekBar sb_wd;
	/**
	 * Re-bound every time the temperature dialog opens, so they stay null until then; the slider
	 * listener reads all three together.
	 */
	private SeekBar sb_ts_1, sb_ts_2, sb_ts_3;
	/**
	 * Re-bound by the light dialog; each light toggle sends the other two lights' current states
	 * with its own.
	 */
	private ToggleButton tb_ls_1, tb_ls_2, tb_ls_3;
	private ToggleButton tb_ad_1;
	/**
	 * Labels in the business and damping dialogs, rewritten by the slider listener when those
	 * sliders are released.
	 */
	private TextView tv_bm;
	private TextView tv_ad;

	/**
	 * Set by an error frame with subtype 0xA0 so that the following 0xA1 entries are also toasted;
	 * cleared by 0xA2.
	 */
	private boolean isError = false;

	/**
	 * checkP is the index in devices of the entry tv_connect will connect to; it is reset to 0
	 * before every new scan.
	 */
	private BTBondedAdapter bondedAdapter;
	/**
	 * Filled by both the classic discovery receiver and the LE scan callback, each skipping
	 * addresses already present; cleared before every scan.
	 */
	private List<BluetoothDevice> devices;
	private Dialog btDialog;
	private ListView lv_bt;
	/**
	 * Only created when the phone has a Bluetooth adapter; registered in onResume and unregistered
	 * in onPause.
	 */
	private BluetoothReceiver btReceiver;

	/**
	 * Null when the phone has no Bluetooth adapter; onStart, onResume and onPause check for that
	 * before using it.
	 */
	private BluetoothAdapter btAdapter;
	/**
	 * The classic link, replaced by a new instance on every classic connect and kept after stop()
	 * so onResume can offer to reconnect through it.
	 */
	private BluetoothService btService;
	/**
	 * Last device picked in the connect dialog; while it and one of the services are non-null,
	 * onResume offers a reconnect instead of a new scan.
	 */
	private BluetoothDevice btDevice;

	/**
	 * Set just before a child activity is started so onPause keeps the connection and the next
	 * onResume skips the reconnect or scan prompt, clearing the flag instead.
	 */
	private boolean isActivity = false;
	private ProgressBar progressBar;
	/**
	 * Reconnect prompt, rebuilt on each qualifying onResume after dismissing any copy still
	 * showing.
	 */
	private Dialog reDialog;

	/**
	 * Set whenever a cleaning command is sent; the next frame with byte 1 equal to 0x10 then
	 * copies stored values into the hip and women panel widgets once and clears it.
	 */
	private boolean isUpdate = false;

	// bluetooth le
	private boolean isBLE = false;
	/**
	 * Reset to false on every LE disconnect so the next writeBytesToBidet enables notifications
	 * again before writing.
	 */
	private boolean isBLEN = false; // 是否打开通知
	/**
	 * Null until the bind started in initData completes and again after the service disconnects.
	 */
	private BluetoothLeService mBluetoothLeService;

	/**
	 * Bound in initData; on connection the service object is taken from its LocalBinder and
	 * initialised, and the activity finishes when initialize() returns false.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Leaves the field null so the null checks elsewhere treat LE as unavailable.
			mBluetoothLeService = null;
		}
	};

	/**
	 * Receives connection-state, write, read, device-name and toast messages from
	 * BluetoothService, and MESSAGE_READ messages relayed by mGattUpdateReceiver, so all replies
	 * are parsed on this handler's thread in one place.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// connection state changed
			case Constant.MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				case BluetoothService.STATE_CONNECTING:
					tv_bluetooth.setText(R.string.bt_connecting);
					break;
				case BluetoothService.STATE_CONNECTED:
					Toast.makeText(context, R.string.bluetooth_connected,
							Toast.LENGTH_SHORT).show();
					tv_bluetooth.setText(R.string.bluetooth_connected);
					// A status query right after connecting fills the stored settings that later
					// commands copy into their frames.
					checkInfo();
					break;
				default:
					break;
				}
				break;
			// data written to the device
			case Constant.MESSAGE_WRITE:
				// Logs the frame as unsigned decimals joined by underscores, e.g. {0x0A, (byte)
				// 0xFF} becomes "10_255_".
				byte[] writeBuf = (byte[]) msg.obj;
				String sw = "";
				for (byte b : writeBuf) {
					sw = sw + (b & 0xFF) + "_";
				}
				Log.i(TAG, "Write:" + sw);
				break;
			// data read from the device
			case Constant.MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				String sr = "";
				for (byte b : readBuf) {
					sr = sr + (b & 0xFF) + "_";
				}
				Log.i(TAG, "Read:" + sr);
				// Byte 1 picks the branch: 0x08, 0x07 and 0x10 select the error, acknowledge and
				// status paths. Any other value falls to the query-reply path, which treats byte 1
				// as the frame length.
				if (readBuf[1] == 0x08) {
					checkError(readBuf);
				} else if (readBuf[1] == 0x07) {
					// Matches only the acknowledge of the SETTING_COMMAND 0xB1 frame with value 1
					// that onResume sends while Variable.isActive is set.
					if (readBuf[2] == Constant.SETTING_COMMAND && readBuf[3] == (byte) 0xB1
							&& readBuf[4] == 0x01) {
						Toast.makeText(context, R.string.bt_act_succ,
								Toast.LENGTH_LONG).show();
					}
				} else if (readBuf[1] == 0x10) {
					// Bytes 3 to 10 are stored as unsigned values 0–255 under fixed keys; byte 8
					// is stored as a boolean that is true only when it equals 1.
					SharedPreferencesUtil.setData(context, "WaterTemperature",
							readBuf[3] & 0xFF);
					SharedPreferencesUtil.setData(context, "SeatTemperature",
							readBuf[4] & 0xFF);
					SharedPreferencesUtil.setData(context,
							"AirTemperature", readBuf[5] & 0xFF);
					SharedPreferencesUtil.setData(context,
							"WaterPressure", readBuf[6] & 0xFF);
					SharedPreferencesUtil.setData(context, "TubePosition",
							readBuf[7] & 0xFF);
					SharedPreferencesUtil.setData(context,
							"EngrySavingSwitch", (readBuf[8] == 0x01));
					SharedPreferencesUtil.setData(context,
							"AutomaticClosingCover", readBuf[9] & 0xFF);
					SharedPreferencesUtil.setData(context,
							"BusinessModel", readBuf[10] & 0xFF);

					// Each flag is the character at a fixed position of the binary string ByteUtil
					// returns for byte 11, true only when it is "1".
					String data1 = ByteUtil.getBinaryStrFromByte(readBuf[11]);
					SharedPreferencesUtil.setData(context, "NightLamp", data1
							.substring(0, 1).equals("1"));
					SharedPreferencesUtil
							.setData(
									context,
									"ReciprocatingCleaning",
									data1.substring(1, 2).equals("1"));
					SharedPreferencesUtil
							.setData(
									context,
									"HotColdCleaning",
									data1.substring(2, 3).equals("1"));
					SharedPreferencesUtil
							.setData(
									context,
									"StereoMassage",
									data1.substring(3, 4).equals("1"));
					SharedPreferencesUtil
							.setData(
									context,
									"NozzleCleaning",
									data1.substring(4, 5).equals("1"));

					// Byte 12 is read at positions 0, 1, 3, 5 and 7; positions 2, 4 and 6 are not
					// stored.
					String data2 = ByteUtil.getBinaryStrFromByte(readBuf[12]);
					SharedPreferencesUtil
							.setData(
									context,
									"KickingLamp",
									data2.substring(0, 1).equals("1"));
					SharedPreferencesUtil
							.setData(
									context,
									"DigitalDisplay",
									data2.substring(1, 2).equals("1"));
					SharedPreferencesUtil
							.setData(
									context,
									"OffWater",
									data2.substring(3, 4).equals("1"));
					SharedPreferencesUtil
							.setData(
									context,
									"FootTouchSwitch",
									data2.substring(5, 6).equals("1"));
					SharedPreferencesUtil
							.setData(
									context,
									"Anion",
									data2.substring(7, 8).equals("1"));

					// Listeners are detached while values are pushed into the widgets so that
					// setChecked cannot fire checkedChangeListener. That listener would send a
					// fresh command and set isUpdate again.
					if (isUpdate) {

						tb_hc_1.setOnCheckedChangeListener(null);
						tb_hc_2.setOnCheckedChangeListener(null);
						tb_hc_3.setOnCheckedChangeListener(null);
						tb_ww_1.setOnCheckedChangeListener(null);
						tb_ww_2.setOnCheckedChangeListener(null);
						tb_ww_3.setOnCheckedChangeListener(null);

						// The hip and women panels show the same stored flags, so both sets of
						// toggles get the same values.
						tb_hc_1.setChecked((Boolean) SharedPreferencesUtil
								.getData(context, "StereoMassage", false));
						tb_ww_1.setChecked((Boolean) SharedPreferencesUtil
								.getData(context, "StereoMassage", false));
						tb_hc_2.setChecked((Boolean) SharedPreferencesUtil
								.getData(context, "HotColdCleaning", false));
						tb_ww_2.setChecked((Boolean) SharedPreferencesUtil
								.getData(context, "HotColdCleaning", false));
						tb_hc_3.setChecked((Boolean) SharedPreferencesUtil
								.getData(context, "ReciprocatingCleaning",
										false));
						tb_ww_3.setChecked((Boolean) SharedPreferencesUtil
								.getData(context, "ReciprocatingCleaning",
										false));

						tb_hc_1.setOnCheckedChangeListener(checkedChangeListener);
						tb_hc_2.setOnCheckedChangeListener(checkedChangeListener);
						tb_hc_3.setOnCheckedChangeListener(checkedChangeListener);
						tb_ww_1.setOnCheckedChangeListener(checkedChangeListener);
						tb_ww_2.setOnCheckedChangeListener(checkedChangeListener);
						tb_ww_3.setOnCheckedChangeListener(checkedChangeListener);
						
						sb_hc_1.setOnSeekBarChangeListener(null);
						sb_hc_2.setOnSeekBarChangeListener(null);
						sb_hc_3.setOnSeekBarChangeListener(null);
						sb_ww_1.setOnSeekBarChangeListener(null);
						sb_ww_2.setOnSeekBarChangeListener(null);
						sb_ww_3.setOnSeekBarChangeListener(null);
						
						// Progress is set to the stored value itself here, while initView scales
						// the same keys by 10 or 16.7.
						sb_hc_1.setProgress((Integer) SharedPreferencesUtil
								.getData(context, "WaterPressure", 0));
						sb_hc_2.setProgress((Integer) SharedPreferencesUtil
								.getData(context, "TubePosition", 0));
						sb_hc_3.setProgress((Integer) SharedPreferencesUtil
								.getData(context, "WaterTemperature", 0));
						
						sb_ww_1.setProgress((Integer) SharedPreferencesUtil
								.getData(context, "WaterPressure", 0));
						sb_ww_2.setProgress((Integer) SharedPreferencesUtil
								.getData(context, "TubePosition", 0));
						sb_ww_3.setProgress((Integer) SharedPreferencesUtil
								.getData(context, "WaterTemperature", 0));
						
						sb_hc_1.setOnSeekBarChangeListener(seekBarChangeListener);
						sb_hc_2.setOnSeekBarChangeListener(seekBarChangeListener);
						sb_hc_3.setOnSeekBarChangeListener(seekBarChangeListener);
						sb_ww_1.setOnSeekBarChangeListener(seekBarChangeListener);
						sb_ww_2.setOnSeekBarChangeListener(seekBarChangeListener);
						sb_ww_3.setOnSeekBarChangeListener(seekBarChangeListener);
						
						// Cleared so only one status frame per sent command rewrites the panels.
						isUpdate = false;

					}
				} else if (readBuf[2] == Constant.QUERY_COMMAND) {
					if (readBuf[3] == 0x02) { /* 软件版本 */
						// Payload size is length-6, matching the loop from 4 to length-3; e.g.
						// length 12 copies bytes 4–9, six bytes, decoded with the platform default
						// charset.
						byte[] soft = new byte[readBuf[1] - 6];
						for (int j = 4; j < (readBuf[1] - 2); j++) {
							soft[j - 4] = readBuf[j];
						}
						Variable.softVersion = new String(soft);
					} else if (readBuf[3] == 0x03) { /* 蓝牙mac */
						// Bytes are written as hex without leading zeros and joined by colons,
						// with none after index length-3; e.g. bytes 0x0A, 0x1B give "a:1b".
						String bt = "";
						for (int j = 4; j < (readBuf[1] - 2); j++) {
							int hex = readBuf[j] & 0xFF;
							if (j != (readBuf[1] - 3)) {
								bt += Integer.toHexString(hex) + ":";
							} else {
								bt += Integer.toHexString(hex);
							}
						}
						Variable.btMac = bt;
						// A MAC reply triggers a subcode-2 query, so the tv_active/tv_scan flow
						// fills both Variable.btMac and Variable.softVersion.
						byte[] b = ByteUtil.SixCommand();
						b[2] = Constant.QUERY_COMMAND;
						b[3] = 0x02;
						writeBytesToBidet(ByteUtil.SixteenCheck(b));
					}
				}
				break;
			case Constant.MESSAGE_DEVICE_NAME:
				Log.e(TAG,
						"device's name:"
								+ msg.getData().getString(Constant.DEVICE_NAME));
				break;
			// The texts are compared literally, so changing the wording BluetoothService sends for
			// a lost or failed connection moves it into the generic toast branch.
			case Constant.MESSAGE_TOAST:
				if (msg.getData().getString(Constant.TOAST)
						.equals("Device connection was lost")) {
					tv_bluetooth.setText(R.string.bluetooth_unconnect);
					Toast.makeText(context, R.string.bt_disconnected,
							Toast.LENGTH_SHORT).show();
				} else if (msg.getData().getString(Constant.TOAST)
						.equals("Unable to connect device")) {
					tv_bluetooth.setText(R.string.bluetooth_unconnect);
				} else {
					Toast.makeText(context, msg.getData().getString(Constant.TOAST),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * Shared by the main layout, the popup menu, the connect dialog and the damping dialog; the
	 * popup is dismissed first so any tap closes it.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}

			switch (v.getId()) {
			case R.id.tv_bluetooth:
				// Tapping the status text is a toggle. A classic link in a state other than NONE
				// or LISTEN is stopped, and a connected LE link is disconnected. Otherwise a new
				// classic discovery and LE scan fill the picker dialog.
				if (btAdapter.isEnabled()) {
					if (btService != null
							&& btService.getState() != BluetoothService.STATE_NONE
							&& btService.getState() != BluetoothService.STATE_LISTEN) {
						System.out.println(btService.getState() + "");
						btService.stop();
						tv_bluetooth.setText(R.string.bluetooth_unconnect);
					} else if (mBluetoothLeService != null
							&& mBluetoothLeService.mConnectionState == BluetoothLeService.STATE_CONNECTED) {
						mBluetoothLeService.disconnect();
						// Notifications must be re-enabled on the next LE connection, so the flag
						// is reset with the disconnect.
						isBLEN = false;
					} else {
						// Discovery is cancelled before starting so a scan already running
						// restarts with the emptied list.
						devices.clear();
						bondedAdapter.checkP = 0;
						if (btAdapter.isDiscovering()) {
							btAdapter.cancelDiscovery();
						}
						btAdapter.startDiscovery(); // 搜索BT设备
						btAdapter.startLeScan(mLeScanCallback); // 搜索BTLE设备

						// The spinner stays until the first device arrives or classic discovery
						// finishes.
						progressBar.setVisibility(View.VISIBLE);
						lv_bt.setVisibility(View.GONE);
						btDialog.show();
					}
				}
				break;
			case R.id.iv_other:
				popupWindow.showAsDropDown(iv_other);
				break;
			case R.id.iv_remote_flush:
				// The panel is reset even when checkBluetooth fails, because the switch happens
				// before the check here.
				changeView(0);
				if (checkBluetooth()) {
					// Seven-byte control frame with code 0x15 and value 1, followed by a status
					// query.
					byte[] b = ByteUtil.SevenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = 0x15;
					b[4] = 0x01;
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					SystemUtil.StartVV(context);
				}
				break;
			case R.id.iv_hip_cleaning:
				if (checkBluetooth()) {
					changeView(1);
					// Marks that the next status frame should rewrite the hip and women panels.
					isUpdate = true;
					byte[] b = ByteUtil.FourteenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = 0x0C;
					b[4] = 0x01;
					// Stored ints are narrowed with byteValue, keeping the low 8 bits; 300 would
					// become 44, while values 0–255 from status frames keep their bit pattern.
					b[5] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterTemperature", 0)).byteValue();
					b[6] = ((Integer) SharedPreferencesUtil.getData(context,
							"SeatTemperature", 0)).byteValue();
					b[7] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterPressure", 0)).byteValue();
					b[8] = ((Integer) SharedPreferencesUtil.getData(context,
							"TubePosition", 0)).byteValue();
					// Bytes 9 to 11 carry the three stored cleaning flags as 1 or 0.
					if ((Boolean) SharedPreferencesUtil.getData(context,
							"StereoMassage", false)) {
						b[9] = 0x01;
					} else {
						b[9] = 0x00;
					}
					if ((Boolean) SharedPreferencesUtil.getData(context,
							"HotColdCleaning", false)) {
						b[10] = 0x01;
					} else {
						b[10] = 0x00;
					}
					if ((Boolean) SharedPreferencesUtil.getData(context,
							"ReciprocatingCleaning", false)) {
						b[11] = 0x01;
					} else {
						b[11] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					SystemUtil.StartVV(context);
				}
				break;
			case R.id.iv_women_wash:
				if (checkBluetooth()) {
					changeView(2);
					isUpdate = true;
					// Same fourteen-byte layout as the hip frame; only code 0x0D in byte 3
					// differs.
					byte[] b = ByteUtil.FourteenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = 0x0D;
					b[4] = 0x01;
					b[5] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterTemperature", 0)).byteValue();
					b[6] = ((Integer) SharedPreferencesUtil.getData(context,
							"SeatTemperature", 0)).byteValue();
					b[7] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterPressure", 0)).byteValue();
					b[8] = ((Integer) SharedPreferencesUtil.getData(context,
							"TubePosition", 0)).byteValue();
					if ((Boolean) SharedPreferencesUtil.getData(context,
							"StereoMassage", false)) {
						b[9] = 0x01;
					} else {
						b[9] = 0x00;
					}
					if ((Boolean) SharedPreferencesUtil.getData(context,
							"HotColdCleaning", false)) {
						b[10] = 0x01;
					} else {
						b[10] = 0x00;
					}
					if ((Boolean) SharedPreferencesUtil.getData(context,
							"ReciprocatingCleaning", false)) {
						b[11] = 0x01;
					} else {
						b[11] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					SystemUtil.StartVV(context);
				}
				break;
			case R.id.iv_warm_drying:
				if (checkBluetooth()) {
					changeView(3);
					// Eight-byte frame; byte 5 is the stored AirTemperature.
					byte[] b = ByteUtil.EightCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = 0x0A;
					b[4] = 0x01;
					b[5] = ((Integer) SharedPreferencesUtil.getData(context,
							"AirTemperature", 0)).byteValue();
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					SystemUtil.StartVV(context);
				}
				break;
			case R.id.iv_temperature_setting:
				// A new dialog is built on every tap, and the sb_ts fields are re-pointed at it so
				// the slider listener reads this dialog's sliders.
				Dialog dialog_temperature_setting = new Dialog(context,
						R.style.NoTitleDialog);
				dialog_temperature_setting
						.setContentView(R.layout.dialog_temperature_setting);
				sb_ts_1 = (SeekBar) dialog_temperature_setting
						.findViewById(R.id.sb_ts_1);
				sb_ts_2 = (SeekBar) dialog_temperature_setting
						.findViewById(R.id.sb_ts_2);
				sb_ts_3 = (SeekBar) dialog_temperature_setting
						.findViewById(R.id.sb_ts_3);
				// Stored values are scaled by 16.7 and truncated; a stored 3 gives progress 50.
				// The listener sends raw progress, not the stored scale.
				sb_ts_1.setProgress((int) ((Integer) SharedPreferencesUtil
						.getData(context, "WaterTemperature", 0) * 16.7));
				sb_ts_2.setProgress((int) ((Integer) SharedPreferencesUtil
						.getData(context, "AirTemperature", 0) * 16.7));
				sb_ts_3.setProgress((int) ((Integer) SharedPreferencesUtil
						.getData(context, "SeatTemperature", 0) * 16.7));
				sb_ts_1.setOnSeekBarChangeListener(seekBarChangeListener);
				sb_ts_2.setOnSeekBarChangeListener(seekBarChangeListener);
				sb_ts_3.setOnSeekBarChangeListener(seekBarChangeListener);
				dialog_temperature_setting.show();
				SystemUtil.StartVV(context);
				break;
			case R.id.iv_light_setting:
				Dialog dialog_light_setting = new Dialog(context,
						R.style.NoTitleDialog);
				dialog_light_setting.setContentView(R.layout.dialog_light_setting);
				tb_ls_1 = (ToggleButton) dialog_light_setting
						.findViewById(R.id.tb_ls_1);
				tb_ls_2 = (ToggleButton) dialog_light_setting
						.findViewById(R.id.tb_ls_2);
				tb_ls_3 = (ToggleButton) dialog_light_setting
						.findViewById(R.id.tb_ls_3);
				// Toggles are set before the listener is attached, so loading stored states sends
				// nothing.
				tb_ls_1.setChecked((Boolean) SharedPreferencesUtil.getData(
						context, "NightLamp", false));
				tb_ls_2.setChecked((Boolean) SharedPreferencesUtil.getData(
						context, "DigitalDisplay", false));
				tb_ls_3.setChecked((Boolean) SharedPreferencesUtil.getData(
						context, "KickingLamp", false));
				tb_ls_1.setOnCheckedChangeListener(checkedChangeListener);
				tb_ls_2.setOnCheckedChangeListener(checkedChangeListener);
				tb_ls_3.setOnCheckedChangeListener(checkedChangeListener);
				dialog_light_setting.show();
				SystemUtil.StartVV(context);
				break;
			case R.id.iv_energy_saving:
				Dialog dialog_energy_saving = new Dialog(context,
						R.style.NoTitleDialog);
				dialog_energy_saving.setContentView(R.layout.dialog_energy_saving);
				((ToggleButton) dialog_energy_saving.findViewById(R.id.tb_es))
						.setChecked((Boolean) SharedPreferencesUtil.getData(
								context, "EngrySavingSwitch", false));
				((ToggleButton) dialog_energy_saving.findViewById(R.id.tb_es))
						.setOnCheckedChangeListener(checkedChangeListener);
				dialog_energy_saving.show();
				SystemUtil.StartVV(context);
				break;
			case R.id.iv_nozzle_cleaning:
				Dialog dialog_nozzle_cleaning = new Dialog(context,
						R.style.NoTitleDialog);
				dialog_nozzle_cleaning.setContentView(R.layout.dialog_nozzle_cleaning);
				((ToggleButton) dialog_nozzle_cleaning.findViewById(R.id.tb_nc))
						.setChecked((Boolean) SharedPreferencesUtil.getData(
								context, "NozzleCleaning", false));
				((ToggleButton) dialog_nozzle_cleaning.findViewById(R.id.tb_nc))
						.setOnCheckedChangeListener(checkedChangeListener);
				dialog_nozzle_cleaning.show();
				SystemUtil.StartVV(context);
				break;
			case R.id.iv_anion:
				Dialog dialog_anion = new Dialog(context, R.style.NoTitleDialog);
				dialog_anion.setContentView(R.layout.dialog_anion);
				((ToggleButton) dialog_anion.findViewById(R.id.tb_anion))
						.setChecked((Boolean) SharedPreferencesUtil.getData(
								context, "Anion", false));
				((ToggleButton) dialog_anion.findViewById(R.id.tb_anion))
						.setOnCheckedChangeListener(checkedChangeListener);
				dialog_anion.show();
				SystemUtil.StartVV(context);
				break;
			case R.id.iv_business_model:
				Dialog dialog_business_model = new Dialog(context,
						R.style.NoTitleDialog);
				dialog_business_model.setContentView(R.layout.dialog_business_model);
				// Progress is the stored count itself. The label reads close at 0 and otherwise
				// joins the count between the two strings, e.g. "close_power 3 after_day".
				int day = (Integer) SharedPreferencesUtil.getData(context,
						"BusinessModel", 0);
				((SeekBar) dialog_business_model.findViewById(R.id.sb_bm))
						.setProgress(day);
				((SeekBar) dialog_business_model.findViewById(R.id.sb_bm))
						.setOnSeekBarChangeListener(seekBarChangeListener);
				tv_bm = (TextView) dialog_business_model.findViewById(R.id.tv_bm);
				if (day == 0) {
					tv_bm.setText(R.string.close);
				} else {
					tv_bm.setText(getString(R.string.close_power) + " " + day
							+ " " + getString(R.string.after_day));
				}
				dialog_business_model.show();
				SystemUtil.StartVV(context);
				break;
			case R.id.iv_automatic_damping:
				Dialog dialog_automatic_damping = new Dialog(context,
						R.style.NoTitleDialog);
				dialog_automatic_damping.setContentView(R.layout.dialog_automatic_damping);
				tv_ad = (TextView) dialog_automatic_damping
						.findViewById(R.id.tv_ad);
				// The dialog's switch button is routed back into clickListener, which handles it
				// under iv_damping_switch.
				dialog_automatic_damping.findViewById(R.id.iv_damping_switch)
						.setOnClickListener(clickListener);
				int damping = (Integer) SharedPreferencesUtil.getData(context,
						"AutomaticClosingCover", 0);
				((SeekBar) dialog_automatic_damping.findViewById(R.id.sb_ad))
						.setProgress(damping);
				((SeekBar) dialog_automatic_damping.findViewById(R.id.sb_ad))
						.setOnSeekBarChangeListener(seekBarChangeListener);
				if (damping == 0) {
					tv_ad.setText(R.string.close);
				} else {
					tv_ad.setText(getString(R.string.close_lid) + " " + damping
							+ " " + getString(R.string.after_minute));
				}
				dialog_automatic_damping.show();
				SystemUtil.StartVV(context);
				break;
			case R.id.iv_automatic_drain:
				Dialog dialog_automatic_drain = new Dialog(context,
						R.style.NoTitleDialog);
				dialog_automatic_drain.setContentView(R.layout.dialog_automatic_drain);
				tb_ad_1 = (ToggleButton) dialog_automatic_drain
						.findViewById(R.id.tb_ad_1);
				tb_ad_1.setChecked((Boolean) SharedPreferencesUtil.getData(
						context, "OffWater", false));
				tb_ad_1.setOnCheckedChangeListener(checkedChangeListener);
				dialog_automatic_drain.show();
				SystemUtil.StartVV(context);
				break;
			case R.id.iv_foot_switch:
				Dialog dialog_foot_switch = new Dialog(context,
						R.style.NoTitleDialog);
				dialog_foot_switch.setContentView(R.layout.dialog_foot_switch);
				((ToggleButton) dialog_foot_switch.findViewById(R.id.tb_fts))
						.setChecked((Boolean) SharedPreferencesUtil.getData(
								context, "FootTouchSwitch", false));
				((ToggleButton) dialog_foot_switch.findViewById(R.id.tb_fts))
						.setOnCheckedChangeListener(checkedChangeListener);
				dialog_foot_switch.show();
				SystemUtil.StartVV(context);
				break;
			case R.id.tv_active:
			case R.id.tv_scan:
				if (checkBluetooth()) {
					// Six-byte query with subcode 3, whose reply sets Variable.btMac and chains
					// the subcode-2 query in mHandler.
					byte[] b = ByteUtil.SixCommand();
					b[2] = Constant.QUERY_COMMAND;
					b[3] = 0x03;
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					// A fixed 500 ms pause in the background. Nothing waits for the replies, so if
					// they come later ScanActivity opens with whatever Variable values are already
					// set.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							isActivity = true;
							Intent intent = new Intent(MainActivity.this,
									ScanActivity.class);
							intent.putExtra("from", 1);
							startActivity(intent);
						}

					}.execute();
				}
				break;
			case R.id.tv_user:
				// Set before either branch so the connection survives whichever activity opens
				// next.
				isActivity = true;
				if ((Boolean) SharedPreferencesUtil.getData(context, "islogin",
						false)) {
					// Re-authenticates with the stored login name and password. The progress
					// dialog cannot be cancelled, so it blocks the screen until onPostExecute
					// dismisses it.
					new AsyncTask<Void, Void, String>() {

						private Dialog dialog;

						@Override
						protected String doInBackground(Void... params) {
							String s;
							try {
								String loginname = (String) SharedPreferencesUtil
										.getData(context, "loginname", "");
								String password = (String) SharedPreferencesUtil
										.getData(context, "password", "");
								List<NameValuePair> nvps = new ArrayList<NameValuePair>();
								nvps.add(new BasicNameValuePair("loginname", loginname));
								nvps.add(new BasicNameValuePair("password", password));
								s = HttpPostUtil.HttpUrlConnection("login", nvps);
							} catch (Exception e) {
								e.printStackTrace();
								s = null;
							}
							return s;
						}

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							dialog = new Dialog(context, R.style.NoTitleDialog);
							dialog.setContentView(R.layout.dialog_progress);
							dialog.setCancelable(false);
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
						}

						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							dialog.dismiss();
							// A null result, from a thrown exception, or either exact error body
							// clears islogin and opens the login screen. Any other text is parsed
							// as JSON.
							if (result == null
									|| result.equals("{\"return\":\"error\"}")
									|| result
											.equals("{\"return\":\"该用户已被禁用\"}")) {
								Toast.makeText(context, R.string.login_hint,
										Toast.LENGTH_LONG).show();
								SharedPreferencesUtil.setData(context,
										"islogin", false);
								startActivity(new Intent(MainActivity.this,
										UserLoginActivity.class));
							} else {
								try {
									// Every listed member field is required. A missing field or a
									// non-JSON body throws into the catch, which handles it as a
									// failed login.
									JSONObject jo = new JSONObject(result)
											.getJSONObject("member");
									SharedPreferencesUtil.setData(context,
											"islogin", true);
									SharedPreferencesUtil.setData(context,
											"id", jo.getInt("id"));
									SharedPreferencesUtil.setData(context,
											"email", jo.getString("email"));
									SharedPreferencesUtil.setData(context,
											"username",
											jo.getString("username"));
									SharedPreferencesUtil.setData(context,
											"nickname", jo.getString("name"));
									SharedPreferencesUtil.setData(context,
											"address", jo.getString("address"));
									SharedPreferencesUtil.setData(context,
											"province", jo.getString("sheng"));
									SharedPreferencesUtil.setData(context,
											"city", jo.getString("city"));
									SharedPreferencesUtil.setData(context,
											"head", jo.getString("head"));
									startActivity(new Intent(MainActivity.this,
											UserActivity.class));
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(context,
											R.string.login_hint,
											Toast.LENGTH_LONG).show();
									SharedPreferencesUtil.setData(context,
											"islogin", false);
									startActivity(new Intent(MainActivity.this,
											UserLoginActivity.class));
								}

							}
						}

					}.execute();
				} else {
					startActivity(new Intent(MainActivity.this,
							UserLoginActivity.class));
				}
				break;
			case R.id.tv_setting:
				isActivity = true;
				startActivity(new Intent(MainActivity.this,
						SettingActivity.class));
				break;
			case R.id.tv_about:
				isActivity = true;
				startActivity(new Intent(MainActivity.this,
						AboutActivity.class));
				break;
			case R.id.tv_repair:
				isActivity = true;
				if ((Boolean) SharedPreferencesUtil.getData(context, "islogin",
						false)) {
					Intent intent = new Intent(MainActivity.this,
							ScanActivity.class);
					// from=2 tells ScanActivity it came from the repair entry; tv_active and
					// tv_scan pass 1.
					intent.putExtra("from", 2);
					startActivity(intent);
				} else {
					startActivity(new Intent(MainActivity.this,
							UserLoginActivity.class));
				}
				break;
			case R.id.tv_rlogin:
				isActivity = true;
				startActivity(new Intent(MainActivity.this,
						RepairLoginActivity.class));
				break;
			case R.id.iv_damping_switch:
				if (checkBluetooth()) {
					// Seven-byte control frame with code 0x17, then a status query.
					byte[] b = ByteUtil.SevenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = 0x17;
					b[4] = 0x01;
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
				}
				break;
			case R.id.tv_add:
				btDialog.dismiss();
				// Opens the system Bluetooth settings screen after closing the picker.
				startActivity(new Intent(
						android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
				break;
			case R.id.tv_connect:

				// Both scans are stopped before connecting, as the existing comments require.
				btAdapter.cancelDiscovery(); // 建立连接时，搜索一定要停止
				btAdapter.stopLeScan(mLeScanCallback); // 建立连接时，搜索一定要停止

				if (devices.size() > 0) {
					// The selected row, checkP, picks the device; it is 0 unless the adapter
					// changed it.
					btDevice = devices.get(bondedAdapter.checkP);

					// Only DEVICE_TYPE_LE takes the GATT path. Classic, dual and unknown types
					// connect through BluetoothService, and isBLE records which route
					// writeBytesToBidet must use.
					if (btDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) { // BTLE
						isBLE = true;
						Log.e(TAG, btDevice.getAddress());
						if (mBluetoothLeService != null) {
							mBluetoothLeService.connect(btDevice.getAddress());
							tv_bluetooth.setText(R.string.bt_connecting);
						} else {
							Log.e(TAG, "no btleservice");
						}
					} else { // BT
						isBLE = false;
						// Any exception from the reflective pairing call is printed and the
						// classic connect still goes ahead.
						try {
							if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
								Method setPinMethod = btDevice.getClass()
										.getMethod("setPin", byte[].class);
								Log.i("TAG", "开始配对");
								setPinMethod.invoke(btDevice);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// An existing link is stopped before a new BluetoothService replaces it,
						// so two links never share mHandler.
						if (btService != null
								&& btService.getState() != BluetoothService.STATE_NONE) {
							btService.stop();
						}
						btService = new BluetoothService(context, mHandler);
						btService.connect(btDevice);
					}
					btDialog.dismiss();
				} else {
					Toast.makeText(context, R.string.no_bt_signal,
							Toast.LENGTH_LONG).show();
				}

				break;
			case R.id.btn_hc_stop:
			case R.id.btn_wd_stop:
				if (checkBluetooth()) {
					changeView(0);
					// Same fourteen-byte layout as the start frames, with code 0x04; used by the
					// hip and drying stop buttons.
					byte[] b = ByteUtil.FourteenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = 0x04;
					b[4] = 0x01;
					b[5] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterTemperature", 0)).byteValue();
					b[6] = ((Integer) SharedPreferencesUtil.getData(context,
							"SeatTemperature", 0)).byteValue();
					b[7] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterPressure", 0)).byteValue();
					b[8] = ((Integer) SharedPreferencesUtil.getData(context,
							"TubePosition", 0)).byteValue();
					if ((Boolean) SharedPreferencesUtil.getData(context,
							"StereoMassage", false)) {
						b[9] = 0x01;
					} else {
						b[9] = 0x00;
					}
					if ((Boolean) SharedPreferencesUtil.getData(context,
							"HotColdCleaning", false)) {
						b[10] = 0x01;
					} else {
						b[10] = 0x00;
					}
					if ((Boolean) SharedPreferencesUtil.getData(context,
							"ReciprocatingCleaning", false)) {
						b[11] = 0x01;
					} else {
						b[11] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
				}
				break;
			case R.id.btn_ww_stop:
				if (checkBluetooth()) {
					changeView(0);
					// Identical to the hip/drying stop frame; only the button that triggers it
					// differs.
					byte[] b = ByteUtil.FourteenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = 0x04;
					b[4] = 0x01;
					b[5] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterTemperature", 0)).byteValue();
					b[6] = ((Integer) SharedPreferencesUtil.getData(context,
							"SeatTemperature", 0)).byteValue();
					b[7] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterPressure", 0)).byteValue();
					b[8] = ((Integer) SharedPreferencesUtil.getData(context,
							"TubePosition", 0)).byteValue();
					if ((Boolean) SharedPreferencesUtil.getData(context,
							"StereoMassage", false)) {
						b[9] = 0x01;
					} else {
						b[9] = 0x00;
					}
					if ((Boolean) SharedPreferencesUtil.getData(context,
							"HotColdCleaning", false)) {
						b[10] = 0x01;
					} else {
						b[10] = 0x00;
					}
					if ((Boolean) SharedPreferencesUtil.getData(context,
							"ReciprocatingCleaning", false)) {
						b[11] = 0x01;
					} else {
						b[11] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Frames are sent only when a drag ends, in onStopTrackingTouch. Each progress is cast to
	 * byte, so 200 is sent as 0xC8.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (checkBluetooth()) {
				isUpdate = true;
				byte[] b;
				switch (seekBar.getId()) {
				// Hip-panel frames take bytes 5, 7 and 8 from the hip sliders and bytes 9–11 from
				// the hip toggles, with seat temperature from storage. The three sliders differ
				// only in byte 3 (0xA1, 0xA0, 0x0C), and byte 4 is 0.
				case R.id.sb_hc_1:
					b = ByteUtil.FourteenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = (byte) 0xA1;
					b[4] = 0x00;
					b[5] = (byte) sb_hc_3.getProgress();
					b[6] = ((Integer) SharedPreferencesUtil.getData(context,
							"SeatTemperature", 0)).byteValue();
					b[7] = (byte) sb_hc_1.getProgress();
					b[8] = (byte) sb_hc_2.getProgress();
					if (tb_hc_1.isChecked()) {
						b[9] = 0x01;
					} else {
						b[9] = 0x00;
					}
					if (tb_hc_2.isChecked()) {
						b[10] = 0x01;
					} else {
						b[10] = 0x00;
					}
					if (tb_hc_3.isChecked()) {
						b[11] = 0x01;
					} else {
						b[11] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				case R.id.sb_hc_2:
					b = ByteUtil.FourteenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = (byte) 0xA0;
					b[4] = 0x00;
					b[5] = (byte) sb_hc_3.getProgress();
					b[6] = ((Integer) SharedPreferencesUtil.getData(context,
							"SeatTemperature", 0)).byteValue();
					b[7] = (byte) sb_hc_1.getProgress();
					b[8] = (byte) sb_hc_2.getProgress();
					if (tb_hc_1.isChecked()) {
						b[9] = 0x01;
					} else {
						b[9] = 0x00;
					}
					if (tb_hc_2.isChecked()) {
						b[10] = 0x01;
					} else {
						b[10] = 0x00;
					}
					if (tb_hc_3.isChecked()) {
						b[11] = 0x01;
					} else {
						b[11] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				case R.id.sb_hc_3:
					b = ByteUtil.FourteenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = 0x0C;
					b[4] = 0x00;
					b[5] = (byte) sb_hc_3.getProgress();
					b[6] = ((Integer) SharedPreferencesUtil.getData(context,
							"SeatTemperature", 0)).byteValue();
					b[7] = (byte) sb_hc_1.getProgress();
					b[8] = (byte) sb_hc_2.getProgress();
					if (tb_hc_1.isChecked()) {
						b[9] = 0x01;
					} else {
						b[9] = 0x00;
					}
					if (tb_hc_2.isChecked()) {
						b[10] = 0x01;
					} else {
						b[10] = 0x00;
					}
					if (tb_hc_3.isChecked()) {
						b[11] = 0x01;
					} else {
						b[11] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				// Same as the hip slider frames but read from the women-panel widgets, with 0x0D
				// for the third slider.
				case R.id.sb_ww_1:
					b = ByteUtil.FourteenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = (byte) 0xA1;
					b[4] = 0x00;
					b[5] = (byte) sb_ww_3.getProgress();
					b[6] = ((Integer) SharedPreferencesUtil.getData(context,
							"SeatTemperature", 0)).byteValue();
					b[7] = (byte) sb_ww_1.getProgress();
					b[8] = (byte) sb_ww_2.getProgress();
					if (tb_ww_1.isChecked()) {
						b[9] = 0x01;
					} else {
						b[9] = 0x00;
					}
					if (tb_ww_2.isChecked()) {
						b[10] = 0x01;
					} else {
						b[10] = 0x00;
					}
					if (tb_ww_3.isChecked()) {
						b[11] = 0x01;
					} else {
						b[11] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				case R.id.sb_ww_2:
					b = ByteUtil.FourteenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = (byte) 0xA0;
					b[4] = 0x00;
					b[5] = (byte) sb_ww_3.getProgress();
					b[6] = ((Integer) SharedPreferencesUtil.getData(context,
							"SeatTemperature", 0)).byteValue();
					b[7] = (byte) sb_ww_1.getProgress();
					b[8] = (byte) sb_ww_2.getProgress();
					if (tb_ww_1.isChecked()) {
						b[9] = 0x01;
					} else {
						b[9] = 0x00;
					}
					if (tb_ww_2.isChecked()) {
						b[10] = 0x01;
					} else {
						b[10] = 0x00;
					}
					if (tb_ww_3.isChecked()) {
						b[11] = 0x01;
					} else {
						b[11] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				case R.id.sb_ww_3:
					b = ByteUtil.FourteenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = 0x0D;
					b[4] = 0x00;
					b[5] = (byte) sb_ww_3.getProgress();
					b[6] = ((Integer) SharedPreferencesUtil.getData(context,
							"SeatTemperature", 0)).byteValue();
					b[7] = (byte) sb_ww_1.getProgress();
					b[8] = (byte) sb_ww_2.getProgress();
					Log.i("TEST222", b[5] + "|" + b[7] + "|" + b[8]);
					if (tb_ww_1.isChecked()) {
						b[9] = 0x01;
					} else {
						b[9] = 0x00;
					}
					if (tb_ww_2.isChecked()) {
						b[10] = 0x01;
					} else {
						b[10] = 0x00;
					}
					if (tb_ww_3.isChecked()) {
						b[11] = 0x01;
					} else {
						b[11] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				case R.id.sb_wd:
					// Eight-byte control frame carrying the drying slider's progress in byte 5.
					b = ByteUtil.EightCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = 0x0A;
					b[4] = 0x00;
					b[5] = (byte) seekBar.getProgress();
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				// Any of the three sliders sends all three, in the order sb_ts_2, sb_ts_1,
				// sb_ts_3. Those were loaded from AirTemperature, WaterTemperature and
				// SeatTemperature.
				case R.id.sb_ts_1:
				case R.id.sb_ts_2:
				case R.id.sb_ts_3:
					b = ByteUtil.NineCommand();
					b[2] = Constant.SETTING_COMMAND;
					b[3] = (byte) 0xA2;
					b[4] = (byte) sb_ts_2.getProgress();
					b[5] = (byte) sb_ts_1.getProgress();
					b[6] = (byte) sb_ts_3.getProgress();
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				// The label is built from the byte that was sent, so it reads close exactly when 0
				// goes out.
				case R.id.sb_ad:
					b = ByteUtil.SevenCommand();
					b[2] = Constant.SETTING_COMMAND;
					b[3] = (byte) 0xA8;
					b[4] = (byte) seekBar.getProgress();
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					if (b[4] == 0) {
						tv_ad.setText(R.string.close);
					} else {
						tv_ad.setText(getString(R.string.close_lid) + " "
								+ b[4] + " " + getString(R.string.after_minute));
					}
					break;
				case R.id.sb_bm:
					b = ByteUtil.SevenCommand();
					b[2] = Constant.SETTING_COMMAND;
					b[3] = (byte) 0xA6;
					b[4] = (byte) seekBar.getProgress();
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					if (b[4] == 0) {
						tv_bm.setText(R.string.close);
					} else {
						tv_bm.setText(getString(R.string.close_power) + " "
								+ b[4] + " " + getString(R.string.after_day));
					}
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}

	};

	/**
	 * The checked state becomes 1 or 0. Dialog toggles send setting frames, and panel toggles send
	 * fourteen-byte control frames with the rest of their panel's state.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			byte now;
			if (checkBluetooth()) {
				if (isChecked) {
					now = 0x01;
				} else {
					now = 0x00;
				}
				byte[] b;
				switch (buttonView.getId()) {
				case R.id.tb_nc:
					b = ByteUtil.SevenCommand();
					b[2] = Constant.SETTING_COMMAND;
					b[3] = 0x05;
					b[4] = now;
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				// All three lights travel in one frame, so each light toggle reads the other two
				// from their widgets.
				case R.id.tb_ls_1:
					b = ByteUtil.NineCommand();
					b[2] = Constant.SETTING_COMMAND;
					b[3] = (byte) 0xA3;
					b[4] = now;
					if (tb_ls_2.isChecked()) {
						b[5] = 0x01;
					} else {
						b[5] = 0x00;
					}
					if (tb_ls_3.isChecked()) {
						b[6] = 0x01;
					} else {
						b[6] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				case R.id.tb_ls_2:
					b = ByteUtil.NineCommand();
					b[2] = Constant.SETTING_COMMAND;
					b[3] = (byte) 0xA3;
					if (tb_ls_1.isChecked()) {
						b[4] = 0x01;
					} else {
						b[4] = 0x00;
					}
					b[5] = now;
					if (tb_ls_3.isChecked()) {
						b[6] = 0x01;
					} else {
						b[6] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				case R.id.tb_ls_3:
					b = ByteUtil.NineCommand();
					b[2] = Constant.SETTING_COMMAND;
					b[3] = (byte) 0xA3;
					if (tb_ls_1.isChecked()) {
						b[4] = 0x01;
					} else {
						b[4] = 0x00;
					}
					if (tb_ls_2.isChecked()) {
						b[5] = 0x01;
					} else {
						b[5] = 0x00;
					}
					b[6] = now;
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				case R.id.tb_es:
					b = ByteUtil.NineCommand();
					b[2] = Constant.SETTING_COMMAND;
					b[3] = (byte) 0xA4;
					b[4] = now;
					// Bytes 5 and 6 are always 0 for the energy-saving frame.
					b[5] = 0x00;
					b[6] = 0x00;
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				case R.id.tb_fts:
					b = ByteUtil.SevenCommand();
					b[2] = Constant.SETTING_COMMAND;
					b[3] = (byte) 0xA7;
					b[4] = now;
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				case R.id.tb_anion:
					b = ByteUtil.SevenCommand();
					b[2] = Constant.SETTING_COMMAND;
					b[3] = (byte) 0xA5;
					b[4] = now;
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				case R.id.tb_ad_1:
					b = ByteUtil.SevenCommand();
					b[2] = Constant.SETTING_COMMAND;
					b[3] = (byte) 0xA9;
					b[4] = now;
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				// Panel toggle frames take bytes 5–8 from storage rather than the sliders and
				// bytes 9–11 from the toggles; codes 0x18, 0x11 and 0x10 mark which toggle
				// changed.
				case R.id.tb_hc_1:
					isUpdate = true;
					b = ByteUtil.FourteenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = 0x18;
					b[4] = 0x01;
					b[5] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterTemperature", 0)).byteValue();
					b[6] = ((Integer) SharedPreferencesUtil.getData(context,
							"SeatTemperature", 0)).byteValue();
					b[7] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterPressure", 0)).byteValue();
					b[8] = ((Integer) SharedPreferencesUtil.getData(context,
							"TubePosition", 0)).byteValue();
					if (tb_hc_1.isChecked()) {
						b[9] = 0x01;
					} else {
						b[9] = 0x00;
					}
					if (tb_hc_2.isChecked()) {
						b[10] = 0x01;
					} else {
						b[10] = 0x00;
					}
					if (tb_hc_3.isChecked()) {
						b[11] = 0x01;
					} else {
						b[11] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				case R.id.tb_hc_2:
					isUpdate = true;
					b = ByteUtil.FourteenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = 0x11;
					b[4] = 0x01;
					b[5] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterTemperature", 0)).byteValue();
					b[6] = ((Integer) SharedPreferencesUtil.getData(context,
							"SeatTemperature", 0)).byteValue();
					b[7] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterPressure", 0)).byteValue();
					b[8] = ((Integer) SharedPreferencesUtil.getData(context,
							"TubePosition", 0)).byteValue();
					if (tb_hc_1.isChecked()) {
						b[9] = 0x01;
					} else {
						b[9] = 0x00;
					}
					if (tb_hc_2.isChecked()) {
						b[10] = 0x01;
					} else {
						b[10] = 0x00;
					}
					if (tb_hc_3.isChecked()) {
						b[11] = 0x01;
					} else {
						b[11] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				case R.id.tb_hc_3:
					isUpdate = true;
					b = ByteUtil.FourteenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = 0x10;
					b[4] = 0x01;
					b[5] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterTemperature", 0)).byteValue();
					b[6] = ((Integer) SharedPreferencesUtil.getData(context,
							"SeatTemperature", 0)).byteValue();
					b[7] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterPressure", 0)).byteValue();
					b[8] = ((Integer) SharedPreferencesUtil.getData(context,
							"TubePosition", 0)).byteValue();
					if (tb_hc_1.isChecked()) {
						b[9] = 0x01;
					} else {
						b[9] = 0x00;
					}
					if (tb_hc_2.isChecked()) {
						b[10] = 0x01;
					} else {
						b[10] = 0x00;
					}
					if (tb_hc_3.isChecked()) {
						b[11] = 0x01;
					} else {
						b[11] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				// The women-panel toggles reuse the hip toggles' codes, with flags read from the
				// women panel.
				case R.id.tb_ww_1:
					isUpdate = true;
					b = ByteUtil.FourteenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = 0x18;
					b[4] = 0x01;
					b[5] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterTemperature", 0)).byteValue();
					b[6] = ((Integer) SharedPreferencesUtil.getData(context,
							"SeatTemperature", 0)).byteValue();
					b[7] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterPressure", 0)).byteValue();
					b[8] = ((Integer) SharedPreferencesUtil.getData(context,
							"TubePosition", 0)).byteValue();
					if (tb_ww_1.isChecked()) {
						b[9] = 0x01;
					} else {
						b[9] = 0x00;
					}
					if (tb_ww_2.isChecked()) {
						b[10] = 0x01;
					} else {
						b[10] = 0x00;
					}
					if (tb_ww_3.isChecked()) {
						b[11] = 0x01;
					} else {
						b[11] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				case R.id.tb_ww_2:
					isUpdate = true;
					b = ByteUtil.FourteenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = 0x11;
					b[4] = 0x01;
					b[5] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterTemperature", 0)).byteValue();
					b[6] = ((Integer) SharedPreferencesUtil.getData(context,
							"SeatTemperature", 0)).byteValue();
					b[7] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterPressure", 0)).byteValue();
					b[8] = ((Integer) SharedPreferencesUtil.getData(context,
							"TubePosition", 0)).byteValue();
					if (tb_ww_1.isChecked()) {
						b[9] = 0x01;
					} else {
						b[9] = 0x00;
					}
					if (tb_ww_2.isChecked()) {
						b[10] = 0x01;
					} else {
						b[10] = 0x00;
					}
					if (tb_ww_3.isChecked()) {
						b[11] = 0x01;
					} else {
						b[11] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				case R.id.tb_ww_3:
					isUpdate = true;
					b = ByteUtil.FourteenCommand();
					b[2] = Constant.CONTROL_COMMAND;
					b[3] = 0x10;
					b[4] = 0x01;
					b[5] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterTemperature", 0)).byteValue();
					b[6] = ((Integer) SharedPreferencesUtil.getData(context,
							"SeatTemperature", 0)).byteValue();
					b[7] = ((Integer) SharedPreferencesUtil.getData(context,
							"WaterPressure", 0)).byteValue();
					b[8] = ((Integer) SharedPreferencesUtil.getData(context,
							"TubePosition", 0)).byteValue();
					if (tb_ww_1.isChecked()) {
						b[9] = 0x01;
					} else {
						b[9] = 0x00;
					}
					if (tb_ww_2.isChecked()) {
						b[10] = 0x01;
					} else {
						b[10] = 0x00;
					}
					if (tb_ww_3.isChecked()) {
						b[11] = 0x01;
					} else {
						b[11] = 0x00;
					}
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					checkInfo();
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * initView must run before initData, which sets lv_bt's adapter and shows btDialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;
		initView();
		initData();
	}

	/**
	 * If Bluetooth is off, the system enable prompt is shown; request code 0.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (btAdapter != null) {
			if (!btAdapter.isEnabled()) {
				/*
				 * 获得BluetoothAdapter之后，就可以启动蓝牙设备了， 通过启动一个Intent请求用户允许打开蓝牙设备
				 */
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, 0);
			}
		}

	}

	/**
	 * Both receivers are registered here under the same btAdapter check that guards their
	 * unregistration in onPause, keeping the pair balanced.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		if (btAdapter != null) {
			/**
			 * 注册查找设备的receiver
			 */
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(btReceiver, filter);

			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

			// Skipped when returning from a child activity, so the prompt or scan only follows a
			// real leave-and-return.
			if (!isActivity) {
				// offer to reconnect to the last device, else start a new search
				if (btService != null && btDevice != null) {
					if (reDialog != null && reDialog.isShowing()) {
						reDialog.dismiss();
					}
					reDialog = new Dialog(context, R.style.NoTitleDialog);
					reDialog.setContentView(R.layout.dialog_relink);
					reDialog.findViewById(R.id.tv_close).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									reDialog.dismiss();
								}
							});
					reDialog.findViewById(R.id.tv_sure).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									btService.connect(btDevice);
									reDialog.dismiss();
								}
							});
					if (btDialog.isShowing()) {
						btDialog.dismiss();
					}
					reDialog.show();
				} else if (mBluetoothLeService != null && btDevice != null) {
					if (reDialog != null && reDialog.isShowing()) {
						reDialog.dismiss();
					}
					reDialog = new Dialog(context, R.style.NoTitleDialog);
					reDialog.setContentView(R.layout.dialog_relink);
					reDialog.findViewById(R.id.tv_close).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									reDialog.dismiss();
								}
							});
					reDialog.findViewById(R.id.tv_sure).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									mBluetoothLeService.connect(btDevice
											.getAddress());
									tv_bluetooth.setText(R.string.bt_connecting);
									reDialog.dismiss();
								}
							});
					if (btDialog.isShowing()) {
						btDialog.dismiss();
					}
					reDialog.show();
				} else {
					if (!btAdapter.isEnabled()) {
						Toast.makeText(context, R.string.bt_on,
								Toast.LENGTH_SHORT).show();
						// Returning here also skips the btService restart and the pending
						// activation below.
						return;
					} else {
						devices.clear();
						bondedAdapter.checkP = 0;
						if (btAdapter.isDiscovering()) {
							btAdapter.cancelDiscovery();
						}
						btAdapter.startDiscovery(); // 搜索BT设备
						btAdapter.startLeScan(mLeScanCallback); // 搜索BTLE设备

						progressBar.setVisibility(View.VISIBLE);
						lv_bt.setVisibility(View.GONE);
						btDialog.show();
					}
				}
			} else {
				// Consumes the flag set before starting the child activity.
				isActivity = false;
			}
			// A service stopped in onPause is restarted into its listening state.
			if (btService != null
					&& btService.getState() == BluetoothService.STATE_NONE) {
				btService.start();
			}

			// The pending activation frame goes out only over a connected classic link. The flag
			// is cleared only after sending, so it is retried on each resume and a failure toast
			// is shown otherwise.
			if (Variable.isActive) {
				if (btService != null && btService.getState() == BluetoothService.STATE_CONNECTED) {
					byte[] b = ByteUtil.SevenCommand();
					b[2] = Constant.SETTING_COMMAND;
					b[3] = (byte) 0xB1;
					b[4] = 0x01;
					writeBytesToBidet(ByteUtil.SixteenCheck(b));
					Variable.isActive = false;
				} else {
					Toast.makeText(context, R.string.bt_act_failed,
							Toast.LENGTH_LONG).show();
				}
			}

		}
	}

	/**
	 * Unless a child activity is opening, both links are dropped. Scans always stop and both
	 * receivers are unregistered, mirroring onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (btAdapter != null) {
			if (!isActivity) {
				if (btService != null) {
					btService.stop();
				}
				if ((mBluetoothLeService != null)
						&& (mBluetoothLeService.mConnectionState == BluetoothLeService.STATE_CONNECTED)) {
					tv_bluetooth.setText(R.string.bluetooth_unconnect);
					mBluetoothLeService.disconnect();
					isBLEN = false;
				}
			}
			if (btAdapter.isDiscovering()) {
				btAdapter.cancelDiscovery();
			}
			btAdapter.stopLeScan(mLeScanCallback);
			unregisterReceiver(btReceiver);
			unregisterReceiver(mGattUpdateReceiver);
		}
	}

	/**
	 * Disconnects any LE link not yet fully disconnected before releasing the bind made in
	 * initData.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBluetoothLeService != null && mBluetoothLeService.mConnectionState != BluetoothLeService.STATE_DISCONNECTED) {
			mBluetoothLeService.disconnect();
			isBLEN = false;
		}
		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
		}
	}

	/**
	 * Builds the three tabs with image indicators, the popup menu, the four control panels and the
	 * device-picker dialog, and routes all buttons to the shared listeners.
	 */
	private void initView() {

		iv_remote = new ImageView(context);
		iv_remote.setImageResource(R.drawable.ic_remote_selected);
		iv_function = new ImageView(context);
		iv_function.setImageResource(R.drawable.ic_function_unselect);
		iv_service = new ImageView(context);
		iv_service.setImageResource(R.drawable.ic_service_unselect);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("remote").setIndicator(iv_remote)
				.setContent(R.id.ll_remote));
		tabHost.addTab(tabHost.newTabSpec("function").setIndicator(iv_function)
				.setContent(R.id.ll_function));
		tabHost.addTab(tabHost.newTabSpec("service").setIndicator(iv_service)
				.setContent(R.id.sv_service));
		// Swaps tab icons so only the active tab shows its selected image.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("remote")) {
					iv_remote.setImageResource(R.drawable.ic_remote_selected);
					iv_function.setImageResource(R.drawable.ic_function_unselect);
					iv_service.setImageResource(R.drawable.ic_service_unselect);
				} else if (tabId.equals("function")) {
					iv_remote.setImageResource(R.drawable.ic_remote_unselect);
					iv_function.setImageResource(R.drawable.ic_function_selected);
					iv_service.setImageResource(R.drawable.ic_service_unselect);
				} else if (tabId.equals("service")) {
					iv_remote.setImageResource(R.drawable.ic_remote_unselect);
					iv_function.setImageResource(R.drawable.ic_function_unselect);
					iv_service.setImageResource(R.drawable.ic_service_selected);
				}
			}
		});

		tv_bluetooth = (TextView) findViewById(R.id.tv_bluetooth);
		tv_bluetooth.setOnClickListener(clickListener);

		iv_other = (ImageView) findViewById(R.id.iv_other);
		iv_other.setOnClickListener(clickListener);

		menu = getLayoutInflater().inflate(R.layout.popupwindow_other, null);
		menu.findViewById(R.id.tv_repair).setOnClickListener(clickListener);
		menu.findViewById(R.id.tv_rlogin).setOnClickListener(clickListener);
		menu.findViewById(R.id.tv_scan).setOnClickListener(clickListener);
		popupWindow = new PopupWindow(menu, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// A background plus outside-touchable lets taps outside the popup dismiss it.
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);

		findViewById(R.id.iv_remote_flush).setOnClickListener(clickListener);
		iv_hip_cleaning = (ImageView) findViewById(R.id.iv_hip_cleaning);
		iv_hip_cleaning.setOnClickListener(clickListener);
		iv_women_wash = (ImageView) findViewById(R.id.iv_women_wash);
		iv_women_wash.setOnClickListener(clickListener);
		iv_warm_drying = (ImageView) findViewById(R.id.iv_warm_drying);
		iv_warm_drying.setOnClickListener(clickListener);

		rl_control = (RelativeLayout) findViewById(R.id.rl_control);

		views = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		views.add(inflater.inflate(R.layout.viewpage_bluetooth, rl_control,
				false));
		views.add(inflater.inflate(R.layout.viewpage_hip_cleaning, rl_control,
				false));
		views.add(inflater.inflate(R.layout.viewpage_women_wash, rl_control,
				false));
		views.add(inflater.inflate(R.layout.viewpage_warm_drying, rl_control,
				false));

		tb_hc_1 = (ToggleButton) views.get(1).findViewById(R.id.tb_hc_1);
		tb_hc_2 = (ToggleButton) views.get(1).findViewById(R.id.tb_hc_2);
		tb_hc_3 = (ToggleButton) views.get(1).findViewById(R.id.tb_hc_3);
		tb_hc_1.setOnCheckedChangeListener(checkedChangeListener);
		tb_hc_2.setOnCheckedChangeListener(checkedChangeListener);
		tb_hc_3.setOnCheckedChangeListener(checkedChangeListener);
		views.get(1).findViewById(R.id.btn_hc_stop)
				.setOnClickListener(clickListener);
		sb_hc_1 = (SeekBar) views.get(1).findViewById(R.id.sb_hc_1);
		sb_hc_2 = (SeekBar) views.get(1).findViewById(R.id.sb_hc_2);
		sb_hc_3 = (SeekBar) views.get(1).findViewById(R.id.sb_hc_3);
		// Startup scaling: pressure and position ×10, so stored 2 gives 20; temperatures ×16.7
		// truncated, so stored 3 gives 50.
		sb_hc_1.setProgress((Integer) SharedPreferencesUtil.getData(context,
				"WaterPressure", 0) * 10);
		sb_hc_2.setProgress((Integer) SharedPreferencesUtil.getData(context,
				"TubePosition", 0) * 10);
		sb_hc_3.setProgress((int) ((Integer) SharedPreferencesUtil.getData(
				context, "WaterTemperature", 0) * 16.7));
		sb_hc_1.setOnSeekBarChangeListener(seekBarChangeListener);
		sb_hc_2.setOnSeekBarChangeListener(seekBarChangeListener);
		sb_hc_3.setOnSeekBarChangeListener(seekBarChangeListener);

		tb_ww_1 = (ToggleButton) views.get(2).findViewById(R.id.tb_ww_1);
		tb_ww_2 = (ToggleButton) views.get(2).findViewById(R.id.tb_ww_2);
		tb_ww_3 = (ToggleButton) views.get(2).findViewById(R.id.tb_ww_3);
		tb_ww_1.setOnCheckedChangeListener(checkedChangeListener);
		tb_ww_2.setOnCheckedChangeListener(checkedChangeListener);
		tb_ww_3.setOnCheckedChangeListener(checkedChangeListener);
		views.get(2).findViewById(R.id.btn_ww_stop)
				.setOnClickListener(clickListener);
		sb_ww_1 = (SeekBar) views.get(2).findViewById(R.id.sb_ww_1);
		sb_ww_2 = (SeekBar) views.get(2).findViewById(R.id.sb_ww_2);
		sb_ww_3 = (SeekBar) views.get(2).findViewById(R.id.sb_ww_3);
		sb_ww_1.setProgress((Integer) SharedPreferencesUtil.getData(context,
				"WaterPressure", 0) * 10);
		sb_ww_2.setProgress((Integer) SharedPreferencesUtil.getData(context,
				"TubePosition", 0) * 10);
		sb_ww_3.setProgress((int) ((Integer) SharedPreferencesUtil.getData(
				context, "WaterTemperature", 0) * 16.7));
		sb_ww_1.setOnSeekBarChangeListener(seekBarChangeListener);
		sb_ww_2.setOnSeekBarChangeListener(seekBarChangeListener);
		sb_ww_3.setOnSeekBarChangeListener(seekBarChangeListener);

		sb_wd = (SeekBar) views.get(3).findViewById(R.id.sb_wd);
		sb_wd.setProgress((int) ((Integer) SharedPreferencesUtil.getData(
				context, "AirTemperature", 0) * 16.7));
		sb_wd.setOnSeekBarChangeListener(seekBarChangeListener);
		views.get(3).findViewById(R.id.btn_wd_stop)
				.setOnClickListener(clickListener);

		// Panel 0 is shown until changeView swaps in another.
		rl_control.addView(views.get(0));

		findViewById(R.id.iv_temperature_setting).setOnClickListener(
				clickListener);
		findViewById(R.id.iv_light_setting).setOnClickListener(clickListener);
		findViewById(R.id.iv_energy_saving).setOnClickListener(clickListener);
		findViewById(R.id.iv_nozzle_cleaning).setOnClickListener(clickListener);
		findViewById(R.id.iv_anion).setOnClickListener(clickListener);
		findViewById(R.id.iv_business_model).setOnClickListener(clickListener);
		findViewById(R.id.iv_foot_switch).setOnClickListener(clickListener);
		findViewById(R.id.iv_automatic_damping).setOnClickListener(
				clickListener);
		findViewById(R.id.iv_automatic_drain).setOnClickListener(clickListener);

		findViewById(R.id.tv_active).setOnClickListener(clickListener);
		findViewById(R.id.tv_specification).setOnClickListener(clickListener);
		findViewById(R.id.tv_user).setOnClickListener(clickListener);
		findViewById(R.id.tv_setting).setOnClickListener(clickListener);
		findViewById(R.id.tv_update).setOnClickListener(clickListener);
		findViewById(R.id.tv_about).setOnClickListener(clickListener);
		// 蓝牙选择对话框
		btDialog = new Dialog(context, R.style.NoTitleDialog);
		btDialog.setContentView(R.layout.dialog_bluetooth);
		// The list's adapter is set later in initData, only when an adapter exists.
		lv_bt = (ListView) btDialog.findViewById(R.id.lv_bt);
		btDialog.findViewById(R.id.tv_connect).setOnClickListener(
				clickListener);
		btDialog.findViewById(R.id.tv_add).setOnClickListener(clickListener);
		progressBar = (ProgressBar) btDialog.findViewById(R.id.progressBar);

	}

	/**
	 * Binds the LE service, loads voice and vibration flags (default on), and when Bluetooth
	 * exists switches it on and shows the picker. The scan itself is started by onResume.
	 */
	private void initData() {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		context.bindService(gattServiceIntent, mServiceConnection,
				BIND_AUTO_CREATE);

		Variable.voiceFlag = (Boolean) SharedPreferencesUtil.getData(context,
				"voiceFlag", true);
		Variable.vibrationFlag = (Boolean) SharedPreferencesUtil.getData(
				context, "vibrationFlag", true);

		/**
		 * 判断蓝牙是否支持使用
		 */
		if (BluetoothAdapter.getDefaultAdapter() != null) {
			btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (!btAdapter.isEnabled()) {
				// Turns Bluetooth on directly; onStart may also show the system prompt if it is
				// still off there.
				btAdapter.enable();
			}
			btReceiver = new BluetoothReceiver();
			devices = new ArrayList<BluetoothDevice>();
			bondedAdapter = new BTBondedAdapter(devices, context);
			lv_bt.setAdapter(bondedAdapter);
			btDialog.show();
		}
	}

	/**
	 * Adds discovered classic devices to the shared list, skipping known addresses. The spinner is
	 * hidden on the first result or when discovery ends, so an empty list still shows.
	 */
	private class BluetoothReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 搜索设备
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null) {
					boolean flag = true;
					// With an empty list there is nothing to compare against, so the device is
					// added and the list replaces the spinner.
					if (devices.size() == 0) {
						progressBar.setVisibility(View.GONE);
						lv_bt.setVisibility(View.VISIBLE);
					} else if (devices.size() > 0) {
						for (BluetoothDevice d : devices) {
							if (d.getAddress().equals(device.getAddress())) {
								flag = false;
								break;
							}
						}
					}
					if (flag) {
						devices.add(device);
						bondedAdapter.notifyDataSetChanged();
					}
				}
			}
			// 搜索完成
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				if (progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.GONE);
					lv_bt.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Posts the text change to the UI thread so callers off that thread can use it.
	 */
	private void updateConnectionState(final int resourceId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tv_bluetooth.setText(resourceId);
			}
		});

	}

	/**
	 * True only when the adapter is on and either the classic link is CONNECTED or the LE service
	 * reports CONNECTED; otherwise it toasts and every command path stops there.
	 */
	private boolean checkBluetooth() {
		if (!btAdapter.isEnabled()
				|| ((btService == null || btService.getState() != BluetoothService.STATE_CONNECTED) && !(mBluetoothLeService != null && mBluetoothLeService.mConnectionState == BluetoothLeService.STATE_CONNECTED))) {
			Toast.makeText(context, R.string.bt_unconnected, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		return true;
	}

	/**
	 * Error texts from 0xA1 frames, newline-separated, shown and emptied when an 0xA2 frame
	 * arrives.
	 */
	private String error = "";

	/**
	 * Byte 4 is the subtype. 0xA0 starts a report, 0xA1 adds an entry from byte 5, 0xA2 shows all
	 * entries and resets, and 0xA3 toasts a nonzero code. Other values toast command type,
	 * command, state and code.
	 */
	private void checkError(byte[] bytes) {
		switch (bytes[4]) {
		case (byte) 0xA0:
			isError = true;
			break;
		case (byte) 0xA1:
			if (error.equals("")) {
				error = findError(bytes[5]);
			} else {
				error += "\n" + findError(bytes[5]);
			}
			if (isError) {
				Toast.makeText(context, findError(bytes[5]), Toast.LENGTH_LONG)
						.show();
			}
			break;
		case (byte) 0xA2:
			Dialog dialog = new Dialog(context, R.style.NoTitleDialog);
			dialog.setContentView(R.layout.dialog_text);
			TextView tv = (TextView) dialog.findViewById(R.id.tv_content);
			tv.setText(error);
			dialog.show();
			error = "";
			isError = false;
			break;
		case (byte) 0xA3:
			if (bytes[5] != 0x00) {
				Toast.makeText(context, findError(bytes[5]), Toast.LENGTH_LONG)
						.show();
			}
			break;
		default:
			String e = ByteUtil.getCommandType(bytes[2]) + "\t命令值："
					+ Integer.toHexString(bytes[3] & 0xFF)
					+ ByteUtil.getState(bytes[4]) + "\t错误代码："
					+ Integer.toHexString(bytes[5] & 0xFF);
			Toast.makeText(context, e, Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * Known codes map to string resources or inline texts. Others give the error_code prefix plus
	 * unsigned hex, so (byte) 0x7F gives prefix + "7f".
	 */
	private String findError(byte b) {
		String result;
		switch (b) {
		case 0x00:
			result = "这个表示查询产品报警的时候，没有错误";
			break;
		case 0x01:
			result = getString(R.string.error_01);
			break;
		case 0x02:
			result = getString(R.string.error_02);
			break;
		case 0x03:
			result = getString(R.string.error_03);
			break;
		case 0x04:
			result = getString(R.string.error_04);
			break;
		case 0x05:
			result = getString(R.string.error_05);
			break;
		case 0x06:
			result = "别忘记激活产品";
			break;
		case 0x10:
			result = "加热器高温报警";
			break;
		case 0x11:
			result = "加热器低温报警或传感器丢失";
			break;
		case 0x12:
			result = "加热器流量异常报警";
			break;
		case 0x20:
			result = "座圈高温报警";
			break;
		case 0x21:
			result = "座圈低温报警或传感器丢失";
			break;
		case 0x30:
			result = "风机插头丢失或风机故障";
			break;
		case 0x31:
			result = "室温高温报警";
			break;
		case 0x32:
			result = "室温低温报警或传感器丢失";
			break;
		default:
			result = getString(R.string.error_code) + Integer.toHexString(b & 0xFF);
		}
		return result;
	}

	/**
	 * Six-byte query with subcode 1, sent after most commands.
	 */
	private void checkInfo() {
		byte[] b = ByteUtil.SixCommand();
		b[2] = Constant.QUERY_COMMAND;
		b[3] = 0x01;
		writeBytesToBidet(ByteUtil.SixteenCheck(b));
	}

	/**
	 * Replaces the panel with views[id] and highlights the matching button; id 0 resets all three.
	 * An id outside 0–3 throws from views.get.
	 */
	private void changeView(Integer id) {
		rl_control.removeAllViews();
		rl_control.addView(views.get(id));
		switch (id) {
		case 0:
			iv_hip_cleaning
					.setBackgroundResource(R.drawable.button_selector);
			iv_women_wash
					.setBackgroundResource(R.drawable.button_selector);
			iv_warm_drying
					.setBackgroundResource(R.drawable.button_selector);
			break;
		case 1:
			iv_hip_cleaning
					.setBackgroundResource(R.drawable.bg_button_pressed);
			iv_women_wash
					.setBackgroundResource(R.drawable.button_selector);
			iv_warm_drying
					.setBackgroundResource(R.drawable.button_selector);
			break;
		case 2:
			iv_hip_cleaning
					.setBackgroundResource(R.drawable.button_selector);
			iv_women_wash
					.setBackgroundResource(R.drawable.bg_button_pressed);
			iv_warm_drying
					.setBackgroundResource(R.drawable.button_selector);
			break;
		case 3:
			iv_hip_cleaning
					.setBackgroundResource(R.drawable.button_selector);
			iv_women_wash
					.setBackgroundResource(R.drawable.button_selector);
			iv_warm_drying
					.setBackgroundResource(R.drawable.bg_button_pressed);
			break;
		}
	}

	/**
	 * isBLE, set at connect time, chooses the route. The first LE write after a (re)connect
	 * enables characteristic notifications so replies come back through mGattUpdateReceiver.
	 */
	private void writeBytesToBidet(byte[] ba) {
		if (isBLE) {
			if (!isBLEN) {
				mBluetoothLeService.setCharacteristicNotification(true);
				isBLEN = true;
			}
			mBluetoothLeService.writeCharacteristic(ba);
		} else {
			btService.write(ba);
		}
	}

	/**
	 * Updates the status text on GATT connect and disconnect, stops LE scanning once connected,
	 * and passes notification data to mHandler as MESSAGE_READ so LE replies are parsed like
	 * classic ones.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i(TAG, action);
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				Log.i(TAG, "GATT_CONNECTED");
				updateConnectionState(R.string.bluetooth_connected);
				btAdapter.stopLeScan(mLeScanCallback);
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				Log.i(TAG, "GATT_DISCONNECTED");
				updateConnectionState(R.string.bluetooth_unconnect);
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				byte[] bytes = intent
						.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				mHandler.obtainMessage(Constant.MESSAGE_READ, bytes).sendToTarget();
			}
		}
	};

	/**
	 * Static because it only gathers the four action names mGattUpdateReceiver handles.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		// Adds a scanned LE device to the shared list if its address is new. The update is posted
		// to the UI thread, where the classic receiver and the adapter also touch the list.
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					boolean flag = true;
					if (devices.size() == 0) {
						progressBar.setVisibility(View.GONE);
						lv_bt.setVisibility(View.VISIBLE);
					} else if (devices.size() > 0) {
						for (BluetoothDevice d : devices) {
							if (d.getAddress().equals(device.getAddress())) {
								flag = false;
								break;
							}
						}
					}
					if (flag) {
						devices.add(device);
						bondedAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

}

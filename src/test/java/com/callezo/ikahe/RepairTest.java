/*
 * Drives the repair flows end to end under Robolectric against the shared BackendStub: a user
 * scanning a product QR code and reporting faults, a user listing their unfixed and fixed orders,
 * and a repairman recording accessory changes and confirming a repair. Each test first seeds an
 * account and orders through TestSupport.loggedIn and TestSupport.call. It then walks the screens
 * by clicking views and building every started activity with next or open. Finally it reads the
 * resulting order back from the back end with order. Every test uses its own account and product
 * codes, and orders are always found by product code.
 */
package com.callezo.ikahe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.callezo.ikahe.acitvity.AccessoryActivity;
import com.callezo.ikahe.acitvity.MainActivity;
import com.callezo.ikahe.acitvity.RepairActivity;
import com.callezo.ikahe.acitvity.RepairHistoryActivity;
import com.callezo.ikahe.acitvity.RepairInfoActivity;
import com.callezo.ikahe.acitvity.RepairLoginActivity;
import com.callezo.ikahe.acitvity.ScanActivity;
import com.callezo.ikahe.acitvity.UserActivity;
import com.callezo.ikahe.bean.Pgd;
import com.callezo.ikahe.stubs.BackendStub;
import com.callezo.ikahe.util.SharedPreferencesUtil;
import com.callezo.ikahe.util.Variable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.callezo.ikahe.TestSupport.call;
import static com.callezo.ikahe.TestSupport.loggedIn;
import static com.callezo.ikahe.TestSupport.next;
import static com.callezo.ikahe.TestSupport.type;
import static com.callezo.ikahe.TestSupport.waitFor;
import static com.callezo.ikahe.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RepairTest {
	/**
	 * The same BackendStub instance as TestSupport.BACKEND, whose URL TestSupport publishes as the
	 * ikahe.server system property.
	 */
	private final BackendStub backend = TestSupport.BACKEND;

	/**
	 * Hands picture to the scan screen as the result of an image-capture request with RESULT_OK,
	 * carrying the bitmap under the "data" extra the way a camera app returns a thumbnail.
	 */
	private static void scan(ScanActivity scan, Bitmap picture) {
		shadowOf(scan).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK,
				new Intent().putExtra("data", picture));
	}

	/**
	 * Linear search over the back end's orders for the first whose zjtb equals code. It throws an
	 * AssertionError instead of returning null, so a missing order fails the test right here.
	 */
	private JSONObject order(String code) throws Exception {
		for (JSONObject o : backend.orders()) {
			if (o.getString("zjtb").equals(code)) {
				return o;
			}
		}
		throw new AssertionError("no order for " + code);
	}

	/** Waits until the list shows the order for this product code, and returns its row. */
	private static int row(ListView list, String code) {
		// A one-element array because the lambda may only capture effectively final locals; -1
		// means no row found yet.
		int[] found = { -1 };
		waitFor(() -> {
			// The adapter is checked on every pass because it is only set once the list's data has
			// loaded; until then the loop body never runs and waitFor keeps idling. If several
			// rows match, the last index wins.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				if (((Pgd) list.getAdapter().getItem(i)).zjtb.equals(code)) {
					found[0] = i;
				}
			}
			return found[0] >= 0;
		});
		return found[0];
	}

	/**
	 * Clicks the row showing code in the given list of history and builds the RepairInfoActivity
	 * that the click started. The controller is returned so callers can pause and resume the
	 * screen later.
	 */
	private static ActivityController<RepairInfoActivity> open(RepairHistoryActivity history, int list, String code) {
		ListView lv = history.findViewById(list);
		int i = row(lv, code);
		// Position and id are both i, and a freshly built row view stands in for the clicked one;
		// the list's item listener then starts the detail screen.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		return Robolectric.buildActivity(RepairInfoActivity.class, shadowOf(history).getNextStartedActivity()).setup();
	}

	@Test
	public void faultReportCarriesTheScannedCodeAndChosenFaults() throws Exception {
		int id = loggedIn("he", "pw");
		UserActivity user = Robolectric.setupActivity(UserActivity.class);
		user.findViewById(R.id.tv_repair).performClick();
		ScanActivity scan = next(user, ScanActivity.class);
		// A blank 200x200 picture holds no QR code, so the scan screen must toast scan_failed and
		// stay open for the second, real scan.
		scan(scan, Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		waitForToast(scan.getString(R.string.scan_failed));
		scan(scan, TestSupport.qr("IKAHE-1301"));
		RepairActivity repair = next(scan, RepairActivity.class);
		assertEquals(repair.getString(R.string.repair_model) + "IKAHE-1301",
				((TextView) repair.findViewById(R.id.tv_model)).getText().toString());

		ListView problems = repair.findViewById(R.id.lv_problem);
		waitFor(() -> problems.getAdapter() != null);
		// Submitting before any fault is ticked must be refused with a toast.
		repair.findViewById(R.id.tv_submit).performClick();
		waitForToast("请先选择问题");
		// Row 1's view is taken first, then reused to draw row 0 after row 0 is ticked. The
		// expected manual value "1,3" later proves that the reuse neither dropped row 0's tick nor
		// ticked row 1.
		View recycled = problems.getAdapter().getView(1, null, problems);
		((CheckBox) problems.getAdapter().getView(0, null, problems)).setChecked(true);
		problems.getAdapter().getView(0, recycled, problems); // a scrolled row's view reused for a ticked fault
		((CheckBox) problems.getAdapter().getView(2, null, problems)).setChecked(true);
		type(repair, R.id.et_content, "座圈不热");
		repair.findViewById(R.id.tv_submit).performClick();
		waitForToast("提交成功");
		JSONObject order = order("IKAHE-1301");
		assertEquals(id, order.getInt("userId"));
		// Ticked faults are sent comma-joined in row order, so rows 0 and 2 are expected to give
		// "1,3".
		assertEquals("1,3", order.getString("manual"));
		assertEquals("座圈不热", order.getString("miaos"));
	}

	@Test
	public void usersOrdersListAsUnfixedAndFixedWithAccessories() throws Exception {
		int id = loggedIn("qian", "pw");
		// Two orders are seeded straight on the back end; only the second is then confirmed as
		// repaired, with one accessory record passed already URL-encoded.
		call("createPgd.action?useid=" + id + "&manualid=1&miaos=a&zjtm=IKAHE-1401");
		call("createPgd.action?useid=" + id + "&manualid=2&miaos=b&zjtm=IKAHE-1402");
		int fixed = order("IKAHE-1402").getInt("id");
		call("wxqr.action?id=" + fixed + "&json=%5B%7B%22pjId%22%3A%222%22%2C%22repairEncoded%22%3A%22PJ1003%22%7D%5D");

		UserActivity user = Robolectric.setupActivity(UserActivity.class);
		user.findViewById(R.id.tv_history).performClick();
		RepairHistoryActivity history = next(user, RepairHistoryActivity.class);
		ListView unfix = history.findViewById(R.id.lv_unfix);
		waitFor(() -> unfix.getAdapter() != null);
		// Exactly one order is expected per list: IKAHE-1401 waiting and IKAHE-1402 repaired.
		assertEquals(1, unfix.getAdapter().getCount());
		ListView fixedList = history.findViewById(R.id.lv_fixed);
		assertEquals(1, fixedList.getAdapter().getCount());
		// A row's view that showed an order waiting for repair, reused for a repaired one, shows no state.
		View row = fixedList.getAdapter().getView(0, unfix.getAdapter().getView(0, null, unfix), fixedList);
		assertEquals("", ((TextView) row.findViewById(R.id.tv_state)).getText().toString());

		RepairInfoActivity info = open(history, R.id.lv_unfix, "IKAHE-1401").get();
		assertEquals(info.getString(R.string.repair_content) + "a", ((TextView) info.findViewById(R.id.tv_content)).getText().toString());
		ListView accessories = info.findViewById(R.id.lv_accessory);
		waitFor(() -> accessories.getAdapter() != null);
		// All four accessories are listed even for an unrepaired order, and none of them is
		// ticked.
		assertEquals(4, accessories.getAdapter().getCount());
		assertFalse(((CheckBox) accessories.getAdapter().getView(2, null, accessories).findViewById(R.id.cb_accessory)).isChecked());

		// Switches the history screen to its repaired tab before a row of lv_fixed is clicked.
		history.findViewById(R.id.tv_fixed).performClick();
		RepairInfoActivity done = open(history, R.id.lv_fixed, "IKAHE-1402").get();
		ListView ticked = done.findViewById(R.id.lv_accessory);
		waitFor(() -> ticked.getAdapter() != null);
		// The single accessory recorded by the wxqr call must tick row 2 and leave row 0 unticked.
		assertTrue(((CheckBox) ticked.getAdapter().getView(2, null, ticked).findViewById(R.id.cb_accessory)).isChecked());
		assertFalse(((CheckBox) ticked.getAdapter().getView(0, null, ticked).findViewById(R.id.cb_accessory)).isChecked());
	}

	@Test
	public void repairmanRecordsAccessoriesAndConfirmsTheRepair() throws Exception {
		int id = loggedIn("ma", "pw");
		call("createPgd.action?useid=" + id + "&manualid=1&miaos=c&zjtm=IKAHE-1501");
		// MainActivity needs the permissions and the bound BluetoothLeService that prepareHost
		// sets up, so this must run before it is built.
		TestSupport.prepareHost();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.iv_other).performClick();
		PopupWindow menu = shadowOf(main.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.tv_rlogin).performClick();
		RepairLoginActivity login = next(main, RepairLoginActivity.class);
		type(login, R.id.et_username, "repair01");
		type(login, R.id.et_password, "123456");
		login.findViewById(R.id.tv_login).performClick();
		waitFor(login::isFinishing);
		assertEquals(null, backend.query("Repairlogin"));
		// The default passed here equals the typed password, so a passing check proves the login
		// stored rpassword as an empty string rather than leaving it absent.
		assertEquals("", SharedPreferencesUtil.getData(login, "rpassword", "123456"));
		// Kept as a controller so that later on the history screen can be paused and resumed to
		// reload its lists.
		ActivityController<RepairHistoryActivity> list = Robolectric.buildActivity(RepairHistoryActivity.class,
				shadowOf(login).getNextStartedActivity()).setup();
		RepairHistoryActivity history = list.get();
		ActivityController<RepairInfoActivity> info = open(history, R.id.lv_unfix, "IKAHE-1501");
		RepairInfoActivity repair = info.get();
		repair.findViewById(R.id.tv_accessory).performClick();
		AccessoryActivity accessory = next(repair, AccessoryActivity.class);
		type(accessory, R.id.et_name, "加热模块");
		type(accessory, R.id.et_old, "PJ0999");
		type(accessory, R.id.et_new, "PJ1001");
		accessory.findViewById(R.id.tv_submit).performClick();
		// Submitting an accessory change finishes the screen at once, with no wait needed, and
		// leaves the change in Variable.updatePJ with type 2.
		assertTrue(accessory.isFinishing());
		assertEquals(Integer.valueOf(2), Variable.updatePJ.type);
		// Pausing and resuming makes the detail screen pick up the change, which is then its one
		// listed accessory.
		info.pause().resume();
		ListView changes = repair.findViewById(R.id.lv_accessory);
		assertEquals(1, changes.getAdapter().getCount());

		repair.findViewById(R.id.tv_submit).performClick();
		waitForToast("提交成功");
		JSONObject order = order("IKAHE-1501");
		// Confirming the repair sets wxzt to "1" and stores the recorded accessory with pj_Id 1.
		assertEquals("1", order.getString("wxzt"));
		assertEquals(1, order.getJSONArray("accessories").getJSONObject(0).getInt("pj_Id"));

		// Resuming the history screen reloads it, so IKAHE-1501 now appears under the repaired
		// tab.
		list.pause().resume();
		history.findViewById(R.id.tv_fixed).performClick();
		RepairInfoActivity fixed = open(history, R.id.lv_fixed, "IKAHE-1501").get();
		ListView ticked = fixed.findViewById(R.id.lv_accessory);
		waitFor(() -> ticked.getAdapter() != null);
		assertTrue(((CheckBox) ticked.getAdapter().getView(0, null, ticked).findViewById(R.id.cb_accessory)).isChecked());
	}
}

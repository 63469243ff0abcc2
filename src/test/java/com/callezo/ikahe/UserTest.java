/*
 * Drives the account screens end to end under Robolectric against the shared BackendStub: login
 * and remembered password, registration and its form checks, password reset by mailed code, the
 * user centre, profile editing and logout, password change, and the community list. Each test
 * creates its own account with loggedIn and adjusts stored preferences through
 * SharedPreferencesUtil. It then clicks through the activities, following each started screen with
 * next. Results are checked on toasts, on preferences read with pref, and on the back end's member
 * records.
 */
package com.callezo.ikahe;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.callezo.ikahe.acitvity.CommunityActivity;
import com.callezo.ikahe.acitvity.MainActivity;
import com.callezo.ikahe.acitvity.TermsActivity;
import com.callezo.ikahe.acitvity.UserActivity;
import com.callezo.ikahe.acitvity.UserForgetActivity;
import com.callezo.ikahe.acitvity.UserLoginActivity;
import com.callezo.ikahe.acitvity.UserModifyActivity;
import com.callezo.ikahe.acitvity.UserPwdChangeActivity;
import com.callezo.ikahe.acitvity.UserRegisterActivity;
import com.callezo.ikahe.stubs.BackendStub;
import com.callezo.ikahe.util.FileUtil;
import com.callezo.ikahe.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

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
public class UserTest {
	private final BackendStub backend = TestSupport.BACKEND;
	/**
	 * The same application context that TestSupport.loggedIn writes preferences into, so pref
	 * reads what both the helper and the app stored.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private Object pref(String key, Object def) {
		// Returns the stored value for key, or def when the key was never written.
		return SharedPreferencesUtil.getData(app, key, def);
	}

	@Test
	public void loginStoresProfileOpensUserCentreAndRemembersPassword() throws Exception {
		loggedIn("zhang", "pw123");
		// The account and its stored profile exist, but islogin is cleared so the login screen
		// must really log in; only the password is typed here.
		SharedPreferencesUtil.setData(app, "islogin", false);
		UserLoginActivity login = Robolectric.setupActivity(UserLoginActivity.class);
		type(login, R.id.et_password, "pw123");
		((CheckBox) login.findViewById(R.id.cb_pw)).setChecked(true);
		login.findViewById(R.id.tv_login).performClick();
		waitFor(login::isFinishing);
		next(login, UserActivity.class);
		assertEquals(null, backend.query("login"));
		assertTrue((Boolean) pref("islogin", false));
		assertEquals(backend.member("zhang").getInt("id"), pref("id", -1));
		// loggedIn stores no email, so this value can only come from the login itself.
		assertEquals("zhang@example.com", pref("email", ""));

		UserLoginActivity again = Robolectric.setupActivity(UserLoginActivity.class);
		// Because cb_pw was ticked, a fresh login screen is expected to fill in the remembered
		// password.
		assertEquals("pw123", ((TextView) again.findViewById(R.id.et_password)).getText().toString());
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordAndMainLogsInAgain() throws Exception {
		loggedIn("zhao", "right");
		UserLoginActivity login = Robolectric.setupActivity(UserLoginActivity.class);
		type(login, R.id.et_password, "");
		login.findViewById(R.id.tv_login).performClick();
		waitForToast("请输入用户名和密码");
		type(login, R.id.et_password, "wrong");
		login.findViewById(R.id.tv_login).performClick();
		waitForToast(login.getString(R.string.login_hint));
		// loggedIn had set islogin to true and the default here is true, so false proves the
		// failed login wrote it as false, and the screen stays open.
		assertFalse((Boolean) pref("islogin", true));
		assertFalse(login.isFinishing());

		SharedPreferencesUtil.setData(app, "islogin", true);
		TestSupport.prepareHost();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.tv_user).performClick();
		// With islogin true, tapping the user entry on the main screen is expected to log in again
		// before starting UserActivity, so the test waits for the start instead of checking at
		// once.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		next(main, UserActivity.class);
		assertEquals(null, backend.query("login"));
	}

	@Test
	public void registerCreatesTheAccountWithProvinceAndCity() throws Exception {
		UserLoginActivity login = Robolectric.setupActivity(UserLoginActivity.class);
		login.findViewById(R.id.tv_register).performClick();
		UserRegisterActivity register = next(login, UserRegisterActivity.class);
		register.findViewById(R.id.tv_terms).performClick();
		TermsActivity terms = next(register, TermsActivity.class);
		assertEquals(terms.getString(R.string.terms_content), ((TextView) terms.findViewById(R.id.tv_terms)).getText().toString());

		Spinner province = register.findViewById(R.id.sp_province);
		// The province spinner has a selected view only after its adapter is set and laid out.
		waitFor(() -> province.getSelectedView() != null);
		province.setSelection(Arrays.asList(register.getResources().getStringArray(R.array.province)).indexOf("广东"));
		String firstCity = register.getResources().getStringArray(R.array.province_guangdong)[0];
		// Choosing a province refills the city spinner, whose first entry for that province is
		// expected to be selected.
		waitFor(() -> firstCity.equals(((Spinner) register.findViewById(R.id.sp_city)).getSelectedItem()));
		// A selection reported without its view, as on a restored state, keeps the province.
		province.getOnItemSelectedListener().onItemSelected(province, null, province.getSelectedItemPosition(), 0);
		fillRegister(register, "li", "13812345678", "li@example.com", "secret", "secret");
		((CheckBox) register.findViewById(R.id.cb_terms)).setChecked(true);
		register.findViewById(R.id.tv_register).performClick();
		waitForToast(register.getString(R.string.register_succees));
		assertEquals("广东", backend.member("li").getString("sheng"));
		assertEquals(firstCity, backend.member("li").getString("city"));
		assertEquals("13812345678", backend.member("li").getString("phone"));
		assertEquals(null, backend.query("register"));
	}

	private static void fillRegister(UserRegisterActivity r, String user, String phone, String email, String pw, String sure) {
		type(r, R.id.et_username, user);
		type(r, R.id.et_name, "李雷");
		type(r, R.id.et_phone, phone);
		type(r, R.id.et_email, email);
		type(r, R.id.et_address, "天河路1号");
		type(r, R.id.et_password, pw);
		type(r, R.id.et_sure, sure);
	}

	@Test
	public void registerFormRefusesEachMistake() {
		UserRegisterActivity r = Robolectric.setupActivity(UserRegisterActivity.class);
		// Each case breaks one more rule, in the order the form checks them: empty username, phone
		// starting 12, email without a dotted domain, unticked terms, and then a confirmation that
		// differs while terms are ticked.
		String[][] cases = { { "", "13812345678", "ab@b.cn", "p", "p", "请输入完整信息" },
				{ "u1", "12812345678", "ab@b.cn", "p", "p", "请输入正确的手机号码" },
				{ "u1", "13812345678", "ab@b", "p", "p", "请输入正确的邮箱地址" },
				{ "u1", "13812345678", "ab@b.cn", "p", "p", r.getString(R.string.register_terms) },
				{ "u1", "13812345678", "ab@b.cn", "p", "q", r.getString(R.string.register_surehint) } };
		for (int i = 0; i < cases.length; i++) {
			String[] c = cases[i];
			fillRegister(r, c[0], c[1], c[2], c[3], c[4]);
			((CheckBox) r.findViewById(R.id.cb_terms)).setChecked(i == 4);
			r.findViewById(R.id.tv_register).performClick();
			waitForToast(c[5]);
		}
		// None of the refused attempts may create the account.
		assertEquals(null, backend.member("u1"));
	}

	@Test
	public void forgottenPasswordIsResetWithTheMailedCodeOnly() throws Exception {
		loggedIn("wang", "old1");
		UserLoginActivity login = Robolectric.setupActivity(UserLoginActivity.class);
		login.findViewById(R.id.tv_forget).performClick();
		UserForgetActivity forget = next(login, UserForgetActivity.class);
		type(forget, R.id.et_username, "wang");
		forget.findViewById(R.id.tv_identify).performClick();
		waitForToast("验证码已发送到您的邮箱");
		String code = backend.resetCode("wang");
		type(forget, R.id.et_new, "new1");
		// Picks a code certain to differ from the real one: 111111 if the issued code is 000000,
		// otherwise 000000.
		type(forget, R.id.et_identify, code.equals("000000") ? "111111" : "000000");
		forget.findViewById(R.id.tv_submit).performClick();
		waitForToast("验证码超时");
		// A wrong code must leave the stored password unchanged before the real code resets it.
		assertEquals("old1", backend.member("wang").getString("password"));
		type(forget, R.id.et_identify, code);
		forget.findViewById(R.id.tv_submit).performClick();
		waitForToast(forget.getString(R.string.change_hint));
		assertEquals("new1", backend.member("wang").getString("password"));
		assertEquals(null, backend.query("forgetPasswordToNew"));
	}

	@Test
	public void userCentreShowsNamesAndCachesTheHeadImage() throws Exception {
		loggedIn("chen", "pw");
		SharedPreferencesUtil.setData(app, "nickname", "小陈");
		// Deleting the cached head image forces the user centre to download it again, which the
		// file check below confirms.
		new File(FileUtil.DIR, "default.png").delete();
		UserActivity user = Robolectric.setupActivity(UserActivity.class);
		String shown = ((TextView) user.findViewById(R.id.tv_user)).getText().toString();
		assertTrue(shown.contains("小陈") && shown.contains("chen"));
		ImageView head = user.findViewById(R.id.iv_head);
		waitFor(() -> head.getDrawable() instanceof BitmapDrawable);
		assertTrue(FileUtil.fileIsExists("default.png"));
	}

	@Test
	public void profileIsSavedAndLogOutClearsTheLogin() throws Exception {
		loggedIn("sun", "pw");
		UserActivity user = Robolectric.setupActivity(UserActivity.class);
		user.findViewById(R.id.ll_userinfo).performClick();
		UserModifyActivity modify = next(user, UserModifyActivity.class);
		type(modify, R.id.et_nickname, "老孙");
		type(modify, R.id.et_email, "sun@example.org");
		Spinner province = modify.findViewById(R.id.sp_province);
		// Fires the province listener with a null view, as in the register test, before the
		// profile is submitted.
		province.getOnItemSelectedListener().onItemSelected(province, null, province.getSelectedItemPosition(), 0);
		modify.findViewById(R.id.tv_submit).performClick();
		waitFor(modify::isFinishing);
		// The nickname is saved on the back end under name, and locally under nickname together
		// with the new email.
		assertEquals("老孙", backend.member("sun").getString("name"));
		assertEquals("sun@example.org", pref("email", ""));
		assertEquals("老孙", pref("nickname", ""));

		UserModifyActivity again = Robolectric.setupActivity(UserModifyActivity.class);
		// Logging out from a new profile screen clears islogin and also finishes the user centre
		// opened earlier.
		again.findViewById(R.id.tv_exit).performClick();
		assertFalse((Boolean) pref("islogin", true));
		assertTrue(user.isFinishing());
	}

	@Test
	public void passwordChangeNeedsTheOldPasswordAndMatchingNewOnes() throws Exception {
		loggedIn("zhou", "old");
		UserActivity user = Robolectric.setupActivity(UserActivity.class);
		user.findViewById(R.id.tv_change).performClick();
		UserPwdChangeActivity change = next(user, UserPwdChangeActivity.class);
		type(change, R.id.et_new, "new");
		type(change, R.id.et_sure, "other");
		change.findViewById(R.id.tv_submit).performClick();
		// A mismatched confirmation is refused first; a wrong old password is then refused with
		// change_hint, and the back end keeps the old password.
		waitForToast(change.getString(R.string.register_surehint));
		type(change, R.id.et_sure, "new");
		type(change, R.id.et_old, "bad");
		change.findViewById(R.id.tv_submit).performClick();
		waitForToast(change.getString(R.string.change_hint));
		assertEquals("old", backend.member("zhou").getString("password"));
		type(change, R.id.et_old, "old");
		change.findViewById(R.id.tv_submit).performClick();
		waitFor(change::isFinishing);
		assertEquals("new", backend.member("zhou").getString("password"));
		assertEquals(null, backend.query("updatePassword"));
		// A successful change logs the user out and closes the user centre.
		assertFalse((Boolean) pref("islogin", true));
		assertTrue(user.isFinishing());
	}

	@Test
	public void communityListsPostsWithTheirImages() throws Exception {
		loggedIn("wu", "pw");
		UserActivity user = Robolectric.setupActivity(UserActivity.class);
		user.findViewById(R.id.tv_community).performClick();
		CommunityActivity community = next(user, CommunityActivity.class);
		ListView posts = community.findViewById(R.id.lv_post);
		waitFor(() -> posts.getAdapter() != null);
		// The back end is expected to serve two posts, with the first one's title, author, comment
		// and image checked below.
		assertEquals(2, posts.getAdapter().getCount());
		android.view.View row = posts.getAdapter().getView(0, null, posts);
		assertEquals("座圈加热设置小技巧", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.tv_author)).getText().toString().endsWith("小李"));
		assertTrue(((TextView) row.findViewById(R.id.tv_comment)).getText().toString().contains("试了一下，很好用！"));
		// The post image loads in the background and is then expected in the file cache under
		// post1.png.
		waitFor(() -> ((ImageView) row.findViewById(R.id.iv_img)).getDrawable() instanceof BitmapDrawable);
		assertTrue(FileUtil.fileIsExists("post1.png"));
	}
}

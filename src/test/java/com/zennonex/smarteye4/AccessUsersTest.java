package com.zennonex.smarteye4;

import static com.zennonex.standin.StandInServer.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennonex.smarteye4.config.SetMenuActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccessUsersTest extends AppRunner {
	@Test
	public void adminMenuListsTheAdminsAccessUsers() throws Exception {
		ActAccessManager m = openManager();
		assertEquals("admin", ((TextView) m.findViewById(R.id.tv_adminname)).getText().toString());
		assertEquals(Arrays.asList("guest@admin"), users(m));
	}

	@Test
	public void addsAnAccessUserAndChangesItsPassword() throws Exception {
		m = openManager();
		m.findViewById(R.id.btn_add).performClick();
		submit(AppRunner.next(3000), "kid", "kid123", "kid123");
		assertTrue(AppRunner.toast(R.string.create_success));
		m = (ActAccessManager) AppRunner.next(3000);
		assertTrue(AppRunner.waitFor(5000, () -> users(m).contains("kid@admin")));
		assertEquals(md5("kid123"), AppRunner.server.password("kid@admin"));

		Activity edit = tapRow(m, 1, R.id.ibtn_access_edit);
		assertEquals("kid@admin", ((TextView) edit.findViewById(R.id.tv_accessname)).getText().toString());
		submit(edit, "", "new456", "new456");
		assertTrue(AppRunner.toast(R.string.modify_success));
		assertEquals(md5("new456"), AppRunner.server.password("kid@admin"));
	}

	@Test
	public void addRefusesEmptyFieldsDifferentPasswordsAndAnExistingName() throws Exception {
		openManager().findViewById(R.id.btn_add).performClick();
		Activity add = AppRunner.next(3000);
		assertEquals("@admin", ((TextView) add.findViewById(R.id.tv_adminname)).getText().toString());
		submit(add, "", "p1", "p1");
		assertTrue(AppRunner.toast(R.string.login_nameempty));
		submit(add, "kid", "", "");
		assertTrue(AppRunner.toast(R.string.login_passempty));
		submit(add, "kid", "p1", "p2");
		assertTrue(AppRunner.toast(R.string.login_passdiff));
		submit(add, "guest", "p1", "p1");
		assertTrue(AppRunner.toast(R.string.create_existed));
		assertEquals(md5("guest123"), AppRunner.server.password("guest@admin"));
		assertNull(AppRunner.server.password("kid@admin"));
	}

	@Test
	public void deletesAnAccessUserAfterConfirming() throws Exception {
		m = openManager();
		tapRow(m, 0, R.id.ibtn_access_del);
		synchronized (AppRunner.server) { // a slow server: the dialog's button returns before it answers
			confirm(m.getString(R.string.delete_access, "guest@admin"));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(AppRunner.toast(R.string.delete_success));
		assertTrue(AppRunner.waitFor(5000, () -> users(m).isEmpty()));
		assertNull(AppRunner.server.password("guest@admin"));
		assertNull(AppRunner.server.right("guest@admin", "SC226A0001"));
	}

	@Test
	public void grantsRightsOnACameraWherePtzImpliesVideo() throws Exception {
		final ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		AppRunner.waitFor(5000, () -> AppRunner.tiles(list).contains("Garage"));
		AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.gv_camList);
		grid.performItemClick(null, 0, 0); // the group "Home"
		AppRunner.waitFor(3000, () -> AppRunner.tiles(list).contains("Front door"));
		Activity auth = menu(list, R.id.gv_camList, AppRunner.tiles(list).indexOf("Front door"),
				list.getString(R.string.operat_grant));

		assertEquals("Front door", ((TextView) auth.findViewById(R.id.tv_cameraname)).getText().toString());
		assertEquals("guest@admin", ((Spinner) auth.findViewById(R.id.spinner)).getSelectedItem());
		assertEquals("11001", rights(auth)); // as the server holds them
		check(auth, 0, false); // no video: no PTZ either
		assertEquals("01001", rights(auth));
		check(auth, 2, true); // PTZ: video too
		assertEquals("11101", rights(auth));
		auth.findViewById(R.id.btn_ok).performClick();
		assertTrue(AppRunner.toast(R.string.grant_success));
		assertEquals("11101", AppRunner.server.right("guest@admin", "SC226A0001"));
	}

	@Test
	public void changesTheAdminPasswordOnlyWithTheRightOldOne() throws Exception {
		openManager().findViewById(R.id.ibtn_admin_edit).performClick();
		Activity edit = AppRunner.next(3000);
		assertEquals("admin", ((TextView) edit.findViewById(R.id.tv_adminname)).getText().toString());
		changeAdminPass(edit, "wrong", "admin456");
		assertTrue(AppRunner.toast(R.string.modify_error));
		assertEquals(md5("admin123"), AppRunner.server.password("admin"));
		synchronized (AppRunner.server) { // a slow server: OK returns before it answers
			changeAdminPass(edit, "admin123", "admin456");
		}
		assertTrue(AppRunner.toast(R.string.modify_success));
		assertTrue(edit.isFinishing());
		assertEquals(md5("admin456"), AppRunner.server.password("admin"));
		assertEquals(md5("admin456"), edit.getSharedPreferences("settings", 0).getString("adminPassword", ""));
	}

	@Test
	public void adminLogoutDropsTheAdminsCamerasAndSettings() throws Exception {
		ActAccessManager m = openManager();
		m.findViewById(R.id.ibtn_admin_logout).performClick();
		confirm(m.getString(R.string.loginout_text, "Front door\nGarage\nBackyard"));
		Activity empty = AppRunner.settle(null, 3000);
		assertTrue(empty instanceof ActCameraEmpty);
		SharedPreferences settings = empty.getSharedPreferences("settings", 0);
		assertEquals("", settings.getString("adminUser", "?"));
		assertFalse(settings.getBoolean("isAdmin", true));
		// the admin menu now asks for an admin sign-in
		empty.findViewById(R.id.btn_config).performClick();
		Activity menu = AppRunner.next(3000);
		assertTrue(menu instanceof SetMenuActivity);
		assertTrue(AppRunner.clickRow(menu, R.id.list, 0) instanceof ActAdminLogin);
	}

	@Test
	public void olderAccessListListsAddsAndDeletes() throws Exception {
		AppRunner.signInAdmin("admin", "admin123");
		final ActAccessList l = AppRunner.launch(ActAccessList.class);
		assertEquals(Arrays.asList("guest@admin"), rows(l));
		l.findViewById(R.id.btn_add).performClick();
		submit(AppRunner.next(3000), "kid", "kid123", "kid123");
		assertTrue(AppRunner.toast(R.string.create_success));
		assertTrue(AppRunner.next(3000) instanceof ActAccessManager);

		final ActAccessList l2 = AppRunner.launch(ActAccessList.class);
		assertEquals(Arrays.asList("guest@admin", "kid@admin"), rows(l2));
		menu(l2, R.id.lv_access, 1, "删除");
		confirm(l2.getString(R.string.delete_access, "kid@admin"));
		assertTrue(AppRunner.toast(R.string.delete_success));
		assertEquals(Arrays.asList("guest@admin"), rows(l2));
		assertNull(AppRunner.server.password("kid@admin"));
	}

	private ActAccessManager m;

	/** Signs in as admin, then camera list -> settings -> row 0: the access-user manager, once its list is loaded. */
	private static ActAccessManager openManager() throws Exception {
		ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		list.findViewById(R.id.btn_config).performClick();
		final ActAccessManager m = (ActAccessManager) AppRunner.clickRow(AppRunner.next(3000), R.id.list, 0);
		AppRunner.waitFor(5000, () -> !users(m).isEmpty());
		return m;
	}

	/** The names ActAccessManager lists. */
	private static List<String> users(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.lv_access);
		List<String> out = new ArrayList<String>();
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_username)).getText().toString());
		return out;
	}

	/** The names ActAccessList lists. */
	private static List<String> rows(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.lv_access);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++)
			out.add(String.valueOf(lv.getItemAtPosition(i)));
		return out;
	}

	/** Taps a button of a shown row of the manager's list; returns the screen it opens, if any. */
	private static Activity tapRow(Activity a, int row, int button) throws Exception {
		ListView lv = (ListView) a.findViewById(R.id.lv_access);
		AppRunner.waitFor(2000, () -> lv.getChildCount() > row);
		lv.getChildAt(row).findViewById(button).performClick();
		return AppRunner.next(1000);
	}

	/** Fills ActAccessAdd and presses OK. */
	private static void submit(Activity add, String name, String pass, String repass) {
		AppRunner.type(add, R.id.et_username, name);
		AppRunner.type(add, R.id.et_password, pass);
		AppRunner.type(add, R.id.et_repassword, repass);
		add.findViewById(R.id.btn_ok).performClick();
	}

	private static void changeAdminPass(Activity edit, String old, String pass) {
		AppRunner.type(edit, R.id.et_oldpassword, old);
		AppRunner.type(edit, R.id.et_password, pass);
		AppRunner.type(edit, R.id.et_repassword, pass);
		edit.findViewById(R.id.btn_ok).performClick();
	}

	/** Presses the positive button of the dialog that shows this message. */
	private static void confirm(String message) throws Exception {
		AppRunner.waitFor(2000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, String.valueOf(shadowOf(d).getMessage()));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Long-presses a row of a list or grid and picks the context-menu item with this title; returns the screen it opens. */
	private static Activity menu(Activity a, int listId, int row, String title) throws Exception {
		AdapterView<?> v = (AdapterView<?>) a.findViewById(listId);
		AppRunner.waitFor(2000, () -> v.getChildCount() > row);
		v.getChildAt(row - v.getFirstVisiblePosition()).performLongClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = d.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString()))
				items.performItemClick(null, i, i);
		return AppRunner.next(1000);
	}

	/** The five rights ActAccessAuth shows ticked. */
	private static String rights(Activity auth) throws Exception {
		ListView lv = (ListView) auth.findViewById(R.id.lv_auth);
		AppRunner.waitFor(2000, () -> lv.getChildCount() == 5);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 5; i++)
			b.append(((CheckBox) lv.getChildAt(i).findViewById(R.id.cb_check)).isChecked() ? '1' : '0');
		return b.toString();
	}

	private static void check(Activity auth, int row, boolean on) {
		CheckBox cb = (CheckBox) ((ListView) auth.findViewById(R.id.lv_auth)).getChildAt(row).findViewById(R.id.cb_check);
		if (cb.isChecked() != on)
			cb.performClick();
	}
}

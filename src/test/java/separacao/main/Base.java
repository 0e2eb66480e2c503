package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Each test: the sample server data, a new device, and the steps a user takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
	static final String SERVER = "jdbc:postgresql://127.0.0.1:1988/cs_loja?user=postgres";
	/** A server rule that refuses a conferred quantity above the picked one (dropped by reset). */
	static final String CONFERIDO_ATE_SEPARADO = "alter table mxipecfi add constraint conferido check (cfiqtcipe <= cfiqtdipe) not valid;";
	Device device;

	@Before
	public void reset() throws Exception {
		server("alter table mxipecfi drop constraint if exists conferido;"
				+ new String(Files.readAllBytes(Paths.get("stubs/sample.sql")), StandardCharsets.UTF_8));
		device = new Device(true);
		MenuActivity.nQtdQrCodeAux = 5; // as a new app process starts it; the sandbox keeps statics between tests
	}

	static void server(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(SERVER); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	/** The first column of the first row, or null. */
	static String server1(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(SERVER); Statement s = c.createStatement();
				ResultSet r = s.executeQuery(sql)) {
			return r.next() ? r.getString(1) : null;
		}
	}

	static void local(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Device.DATA + "/separacao.db", null, 0);
		db.execSQL(sql);
		db.close();
	}

	static String local1(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Device.DATA + "/separacao.db", null, 0);
		try (Cursor c = db.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	/** The launcher screen; on a new device it opens the configuration first. */
	<T extends Activity> T launch() {
		return device.start(getSenha.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** First run: the configuration saved against the local server, back on the login screen. */
	getSenha configure(String tipo) {
		Config config = launch();
		type(config, R.id.edConfigNIP, "127.0.0.1");
		type(config, R.id.edConfigNDB, "cs_loja");
		click(config, tipo.equals("L") ? R.id.configRbLeitor : tipo.equals("A") ? R.id.configRbAmbos : R.id.configRbManual);
		click(config, R.id.btConfigOk);
		return device.top();
	}

	MenuActivity login(String tipo, String user, String password) {
		getSenha senha = configure(tipo);
		type(senha, R.id.senhaUsuario, user);
		type(senha, R.id.senhaSenha, password);
		click(senha, R.id.senhaConfirmar);
		MenuActivity menu = device.top();
		stopTimer(menu);
		return menu;
	}

	/** The picker JOAO on the order list of the mode given. */
	ListaOS list(String tipo, int button) {
		MenuActivity menu = login(tipo, "joao", "4321");
		click(menu, button);
		return device.top();
	}

	/** The pending-order poll runs on its own thread; stopped where the test does not need it. */
	static void stopTimer(MenuActivity menu) {
		try {
			Field f = MenuActivity.class.getDeclaredField("taskExecutor");
			f.setAccessible(true);
			if (f.get(menu) != null) ((ExecutorService) f.get(menu)).shutdownNow();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	void click(Activity a, int id) {
		assertTrue("enabled", a.findViewById(id).isEnabled());
		a.findViewById(id).performClick();
		device.settle();
	}

	void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
		device.settle();
	}

	/** A barcode reader: the code typed and the done key. */
	void read(Activity a, int id, String code) {
		EditText field = a.findViewById(id);
		field.setText(code);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		device.settle();
	}

	/** Row pos of a list, as its adapter shows it. */
	static View row(Activity a, int list, int pos) {
		ListView lv = a.findViewById(list);
		return lv.getAdapter().getView(pos, null, lv);
	}

	/** The position of the list row whose view id shows text. */
	static int find(Activity a, int list, int id, String text) {
		ListView lv = a.findViewById(list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (((TextView) row(a, list, i).findViewById(id)).getText().toString().equals(text)) return i;
		}
		throw new AssertionError(text + " not listed");
	}

	void tap(Activity a, int list, int pos) {
		ListView lv = a.findViewById(list);
		lv.performItemClick(row(a, list, pos), pos, lv.getAdapter().getItemId(pos));
		device.settle();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The message of the last alert showing, which is then dismissed. */
	String alert() {
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog)) {
				View view = org.robolectric.Shadows.shadowOf((AlertDialog) d).getView();
				d.dismiss();
				return view instanceof TextView ? ((TextView) view).getText().toString() : null;
			}
		}
		return null;
	}

	void expectAlert(String msg) {
		assertEquals(msg, alert());
	}

	/** The QR button of an item screen, and what the scanner hands back. */
	void qr(Activity item, String content) {
		click(item, R.id.separaitemQrCode);
		org.robolectric.Shadows.shadowOf(item).receiveResult(org.robolectric.Shadows.shadowOf(item).getNextStartedActivity(),
				Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", content));
		device.settle();
	}

	/** Presses an alert's button (AlertDialog.BUTTON_POSITIVE, ...). */
	void answer(int button) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(button).performClick();
		device.settle();
	}
}

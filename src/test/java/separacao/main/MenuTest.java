/*
 * Checks the menu after login. Each collect and conference button opens ListaOS and sets the
 * static cAcao, a local configuration flag turns the collect buttons off, and the pending-order
 * poll posts one notification and marks the order on the server. The poll runs on MenuActivity's
 * executor thread, so the last test waits on the server row before stopping it with stopTimer.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;

/** The main menu, and the pending-order notice. */
public class MenuTest extends Base {

	@Test
	public void controlsFollowTheFlagsAndOpenTheListInTheirMode() {
		MenuActivity menu = login("M", "joao", "4321");
		for (int id : new int[] {R.id.btMenuColeta, R.id.btMenuColeta2, R.id.btMenuColeta3,
				R.id.btMenuConferencia, R.id.btMenuConferencia2, R.id.btMenuConferencia3}) {
			click(menu, id);
			assertTrue(device.top() instanceof ListaOS);
			assertEquals(id == R.id.btMenuColeta || id == R.id.btMenuColeta2 || id == R.id.btMenuColeta3 ? "Coletar" : "Conferir",
					MenuActivity.cAcao);
			// Each list is finished and settled so the menu is back on top for the next click.
			device.top().finish();
			device.settle();
		}
		click(menu, R.id.btMenuGarcom_Config);
		assertTrue(device.top() instanceof getSenhaCfg);
	}

	@Test
	public void controlsOffAreGreyedOut() {
		getSenha senha = configure("M");
		// The local flag is edited after configuration but before login, so the menu reads
		// cficolcfg N when it sets up its buttons.
		local("update mxcfgcfi set cficolcfg = 'N'");
		type(senha, R.id.senhaUsuario, "joao");
		type(senha, R.id.senhaSenha, "4321");
		click(senha, R.id.senhaConfirmar);
		MenuActivity menu = device.top();
		stopTimer(menu);

		assertFalse(menu.findViewById(R.id.btMenuColeta).isEnabled());
		assertFalse(menu.findViewById(R.id.btMenuColeta3).isEnabled());
		// btMenuColeta2 is checked by its text colour rather than by whether it is enabled.
		assertEquals(menu.getResources().getColor(R.color.whitesmoke), ((TextView) menu.findViewById(R.id.btMenuColeta2)).getCurrentTextColor());
		assertTrue(menu.findViewById(R.id.btMenuConferencia2).isEnabled());
	}

	@Test
	public void pendingOrdersArePostedAndMarked() throws Exception {
		getSenha senha = configure("M");
		type(senha, R.id.senhaUsuario, "joao");
		type(senha, R.id.senhaSenha, "4321");
		click(senha, R.id.senhaConfirmar);
		MenuActivity menu = device.top();
		NotificationManager nm = (NotificationManager) menu.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls the server every 100 ms, up to about 10 seconds, until order 105 shows status N;
		// the timer keeps running meanwhile.
		for (int i = 0; i < 100 && !"N".equals(server1("select cfistabse from mxbsecfi where cficodbse = 105")); i++) {
			Thread.sleep(100);
		}
		stopTimer(menu);
		assertEquals("N", server1("select cfistabse from mxbsecfi where cficodbse = 105"));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// The notification is posted with the order code, 105, as its id.
		Notification n = shadowOf(nm).getNotification(105);
		assertEquals("Coleta OS nº 105", n.extras.getString(Notification.EXTRA_TITLE));
	}
}

/*
 * Covers the login screen and the app update. After configure, typed credentials either open
 * MenuActivity or raise an alert, and a later launch refills the saved credentials. The update
 * test follows the download request through DownloadManager's shadow, then sends the completion
 * broadcast by hand, which makes getSenha start the package installer and finish.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Test;

/** Login, and the app update. */
public class LoginTest extends Base {

	@Test
	public void goodLoginOpensTheMenuAndIsRemembered() {
		MenuActivity menu = login("M", "joao", "4321");
		// The logged-in user's code reaches the menu as the nCodRep extra, 20 here, and the
		// upper-case name is kept in a static.
		assertEquals(20, menu.getIntent().getIntExtra("nCodRep", 0));
		assertEquals("JOAO", MenuActivity.cNomRep);

		getSenha again = launch();
		assertEquals("joao", text(again, R.id.senhaUsuario));
		assertEquals("4321", text(again, R.id.senhaSenha));
	}

	@Test
	public void refusals() {
		getSenha senha = configure("M");
		type(senha, R.id.senhaUsuario, "joao");
		type(senha, R.id.senhaSenha, "1111");
		click(senha, R.id.senhaConfirmar);
		expectAlert("Usuário/senha inválido.");

		// A second user from the sample data is refused with a different alert.
		type(senha, R.id.senhaUsuario, "pedro");
		type(senha, R.id.senhaSenha, "5555");
		click(senha, R.id.senhaConfirmar);
		expectAlert("Representante não autorizado.");

		// Pointing the saved local row at an unknown host makes the next login fail to connect;
		// only the password is typed, since the launch refills the user.
		local("update mxcfgcfi set cfinipcfg = 'servidor-inexistente'");
		senha = launch();
		type(senha, R.id.senhaSenha, "4321");
		click(senha, R.id.senhaConfirmar);
		expectAlert("Falha na conexão.");
		assertTrue(device.top() instanceof getSenha);
	}

	@Test
	public void updateIsDownloadedThenInstalled() throws Exception {
		getSenha senha = configure("M");
		click(senha, R.id.senhaAtualizarApp);

		DownloadManager dm = (DownloadManager) senha.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		File apk = new File(Environment.getExternalStorageDirectory(), "Download/separa.apk");
		assertEquals("https://www.updates.example/app/separa.apk",
				shadowOf(shadowOf(dm).getRequest(senha.downloadID)).getUri().toString());
		assertEquals(apk.getPath(), shadowOf(shadowOf(dm).getRequest(senha.downloadID)).getDestination().getPath());

		// An empty file is created at the request's destination before the completion broadcast is
		// sent.
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		// The broadcast carries downloadID, so it matches the request the screen made.
		senha.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, senha.downloadID));
		device.settle();

		Intent install = shadowOf(senha).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertTrue(senha.isFinishing());
	}
}

/*
 * Exercises the first-run configuration and the password-protected reopening of it through Base's
 * helpers. Saving validates the fields, contacts the configured server and writes one local
 * mxcfgcfi row that copies server flags; later, a configuration password reopens that row in
 * Config. Server flags are changed before launch so the copied values can be told apart in the
 * local row.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** First-run configuration and the password-protected configuration. */
public class ConfigTest extends Base {

	@Test
	public void firstRunSavesTheLocalRowAndCopiesTheServerFlags() throws Exception {
		// CFIMDSCFG and CFISQMCFG are set to Q and S on the server so they appear as the last two
		// fields of the local row.
		server("update mxcfgcfi set cfivalcfg = 'Q' where cficmpcfg = 'CFIMDSCFG';"
				+ "update mxcfgcfi set cfivalcfg = 'S' where cficmpcfg = 'CFISQMCFG'");
		Config config = launch();
		type(config, R.id.edConfigNIP, "127.0.0.1");
		type(config, R.id.edConfigNDB, "cs_loja");
		// Clicking the conference box leaves cficnfcfg at N in the saved row, and the reader
		// choice saves L in cfitipcfg.
		click(config, R.id.configCbConfere);
		click(config, R.id.configRbLeitor);
		click(config, R.id.btConfigOk);

		assertTrue(device.top() instanceof getSenha);
		assertEquals("127.0.0.1|cs_loja|S|N|L|S|Q|S", local1("select cfinipcfg || '|' || cfindbcfg || '|' || cficolcfg"
				+ " || '|' || cficnfcfg || '|' || cfitipcfg || '|' || cfiecscfg || '|' || cfimdscfg || '|' || cfisqmcfg from mxcfgcfi"));
		// Saving also fills statics on MenuActivity: lConfereQtde becomes true and the service
		// port is 1988, the port in SERVER.
		assertTrue(MenuActivity.lConfereQtde);
		assertEquals("1988", MenuActivity.service.cPorta);
	}

	@Test
	public void requiredFieldsAndServerRefusals() throws Exception {
		// Checks run in order: an empty address, then an empty database, then an unreachable host,
		// then the server's CFIUCACFG flag. After the last refusal no local row exists.
		Config config = launch();
		click(config, R.id.btConfigOk);
		expectAlert("Endereço IP obrigatório.");
		type(config, R.id.edConfigNIP, "127.0.0.1");
		click(config, R.id.btConfigOk);
		expectAlert("Banco de dados obrigatório.");

		type(config, R.id.edConfigNIP, "servidor-inexistente");
		type(config, R.id.edConfigNDB, "cs_loja");
		click(config, R.id.btConfigOk);
		expectAlert("Endereço IP inválido.");

		server("update mxcfgcfi set cfivalcfg = 'N' where cficmpcfg = 'CFIUCACFG'");
		type(config, R.id.edConfigNIP, "127.0.0.1");
		click(config, R.id.btConfigOk);
		expectAlert("Sistema não configurado para utilização deste app.");
		assertEquals("0", local1("select count(*) from mxcfgcfi"));
	}

	@Test
	public void adminPasswordOpensTheSavedConfiguration() {
		// Mode A chosen at setup is what the reopened form shows checked.
		getSenha senha = configure("A");
		click(senha, R.id.menuCfg);
		getSenhaCfg cfg = device.top();
		type(cfg, R.id.editSenhaCfg, "1234");
		click(cfg, R.id.btConfirmarCfg);

		Config config = device.top();
		assertEquals("127.0.0.1", text(config, R.id.edConfigNIP));
		assertEquals("cs_loja", text(config, R.id.edConfigNDB));
		assertTrue(((android.widget.RadioButton) config.findViewById(R.id.configRbAmbos)).isChecked());
	}

	@Test
	public void configurationPasswordRefusals() {
		getSenha senha = configure("M");
		click(senha, R.id.menuCfg);
		getSenhaCfg cfg = device.top();
		// An empty password, the user's login password, and the text MASTER_PASSWORD are each
		// refused, and the password screen stays on top.
		click(cfg, R.id.btConfirmarCfg);
		expectAlert("Informe a senha de acesso.");
		type(cfg, R.id.editSenhaCfg, "4321");
		click(cfg, R.id.btConfirmarCfg);
		expectAlert("Senha inválida.");
		type(cfg, R.id.editSenhaCfg, "MASTER_PASSWORD");
		click(cfg, R.id.btConfirmarCfg);
		expectAlert("Senha inválida.");
		assertTrue(device.top() instanceof getSenhaCfg);
	}
}

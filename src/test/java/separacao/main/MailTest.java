/*
 * Starts a GreenMail IMAPS server on port 993 with two messages in one inbox, points
 * MenuActivity.service at the server-backed library, and runs ReadingEmail.main once. It expects
 * one notification per message, in delivery order with the subject as text, and an empty inbox
 * afterwards. TLS settings are changed for the whole JVM: the default SSLContext trusts
 * GreenMail's bundled certificate, and Conscrypt is removed while the server runs.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Each message of the IMAPS inbox becomes a notice and is deleted. */
public class MailTest extends Base {

	@Test
	public void inboxMessagesArePostedAndDeleted() throws Exception {
		// the mail host's certificate, trusted by this run (imap.gmail.com is this machine here: see hosts)
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = GreenMail.class.getClassLoader().getResourceAsStream("greenmail.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(null, trust.getTrustManagers(), null);
		// setDefault applies to the whole process, so later TLS connections in the same JVM use
		// this trust store too.
		SSLContext.setDefault(tls);

		// the stand-in mail host serves TLS from the JDK's provider, not the Android one the sandbox adds
		Provider android = Security.getProvider("Conscrypt");
		Security.removeProvider("Conscrypt");
		GreenMail mail = new GreenMail(new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
		try {
			mail.start();
			GreenMailUser user = mail.setUser("usuario@mail.example", "usuario@mail.example", "PASSWORD_PLACEHOLDER");
			for (String subject : new String[] {"Pedido 9001 liberado", "Pedido 9002 liberado"}) {
				user.deliver(GreenMailUtil.createTextEmail("usuario@mail.example", "loja@mail.example", subject, "-",
						mail.getImaps().getServerSetup()));
			}
			Context context = RuntimeEnvironment.getApplication();
			MenuActivity.service = ServerCallsTest.lib(); // the account is read from the server
			new ReadingEmail().main(context);

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			List<String> texts = new ArrayList<>();
			for (Notification n : shadowOf(nm).getAllNotifications()) texts.add(n.extras.getString(Notification.EXTRA_TEXT));
			// Each notification's EXTRA_TEXT is the message subject, in delivery order.
			assertEquals("[Pedido 9001 liberado, Pedido 9002 liberado]", texts.toString());
			// An inbox count of 0 shows that each message was deleted after being posted.
			assertEquals(0, mail.getManagers().getImapHostManager().getInbox(
					mail.getManagers().getUserManager().getUser("usuario@mail.example")).getMessageCount());
		} finally {
			mail.stop();
			// Conscrypt is put back at the head of the provider list even when a step fails.
			Security.insertProviderAt(android, 1);
		}
	}
}

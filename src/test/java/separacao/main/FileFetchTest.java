/*
 * Checks the two public image fetches, getSenha.getImageBitmap and the static
 * SeparacaoActivity.getImageBitmap. One case uses a web address served by an HttpServer on a free
 * port, the other a path read from the server's share. fetchBoth calls both fetches with the same
 * url and compares each written file byte for byte with the expected content.
 */
package separacao.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A "www." address is fetched over HTTP (here a local server, www.fotos.example being this
 * machine: see hosts), any other from the SMB share of the configured server (stubs/server.sh).
 */
public class FileFetchTest extends Base {

	/** Both public fetches of url write the expected bytes into their file. */
	static void fetchBoth(String url, byte[] expected) throws Exception {
		File a = new File(Device.DATA, "a.png");
		File b = new File(Device.DATA, "b.png");
		// The getSenha version returns an empty string on success; its activity is only built, not
		// started, before the call.
		assertEquals("", Robolectric.buildActivity(getSenha.class).get().getImageBitmap(url, a.getPath()));
		SeparacaoActivity.getImageBitmap(url, b.getPath());
		assertArrayEquals(expected, Files.readAllBytes(a.toPath()));
		assertArrayEquals(expected, Files.readAllBytes(b.toPath()));
	}

	@Test
	public void webAddressIsFetchedOverHttp() throws Exception {
		byte[] foto = "foto do produto".getBytes("UTF-8");
		// Port 0 lets the system choose a free port, which getAddress reads back to build the url.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/imagens/01.01.001.png", exchange -> {
			exchange.sendResponseHeaders(200, foto.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(foto);
			}
		});
		http.start();
		try {
			fetchBoth("http://www.fotos.example:" + http.getAddress().getPort() + "/imagens/01.01.001.png", foto);
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void otherAddressIsReadFromTheServersShare() throws Exception {
		// A fresh jdbcMaxLib with cNIP set to the local host is installed as the static service
		// before the share is read.
		MenuActivity.service = new jdbcMaxLib();
		MenuActivity.service.cNIP = "127.0.0.1";
		fetchBoth("http://servidor:8088/imagens/01.01.001.png",
				Files.readAllBytes(Paths.get("/tmp/separacao-server/share/imagens/01.01.001.png")));

		File c = new File(Device.DATA, "c.png");
		// A name missing on the share leaves no output file behind.
		Robolectric.buildActivity(getSenha.class).get().getImageBitmap("http://servidor:8088/imagens/nada.png", c.getPath());
		assertFalse(c.exists());
	}
}

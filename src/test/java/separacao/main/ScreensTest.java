/*
 * Opens screens by intent and checks what they show and return. Covered are the conference tiles
 * and their detail screen, the confirmation screen's result codes and the volume conference
 * screen. That last one reads barcodes, accepts checks up to the picked quantity and refuses
 * beyond it. It needs picks made first through the picking screen.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** The screens that Android opens by their manifest entries. */
public class ScreensTest extends Base {

	@Test
	public void orderTilesAndTheirDetails() throws Exception {
		// Two statements go in one call, separated by a semicolon, adding delivery 501 on order
		// 106 with one item.
		server("insert into mxpetcfi (cficodpet, cfibsepet, cfipedpet, cfistapet, cfist2pet) values (501, 106, 9501, 'Digit', 'Digit');"
				+ "insert into mxipecfi (cfipetipe, cfiproipe, cfidesipe, cfiembipe, cfiqtpipe) values (501, '01.01.002', 'ARRUELA LISA', 'UN', 1)");
		ListaOS lista = list("M", R.id.btMenuConferencia);
		tap(lista, R.id.grOS, 1);
		Conferencia tiles = device.start(Conferencia.class, new Intent());
		// Starting Conferencia after the tap fills the local conference table, where order 5009
		// holds 6 units.
		assertEquals("6", local1("select sum(cfiqtdsep) from mxcnfcfi where cfipedsep = 5009"));

		LinearLayout rows = tiles.findViewById(R.id.conferenciaOperacoes);
		// The tiles are laid out in rows: three in the first and two in the second.
		assertEquals(2, rows.getChildCount());
		assertEquals(3, ((LinearLayout) rows.getChildAt(0)).getChildCount());
		assertEquals(2, ((LinearLayout) rows.getChildAt(1)).getChildCount());
		TextView first = (TextView) ((LinearLayout) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).getChildAt(0);
		// Each tile shows the order, quantity and picked count on three lines.
		assertEquals("Ped.5009\nQtd.6\nSep.0", first.getText().toString());

		first.performClick();
		Conferencia_Detalhes detalhes = device.settle();
		assertEquals("Pedido 5009", text(detalhes, R.id.confDetalhesPedido));
		// The expected date is today's, formatted dd/MM/yyyy.
		assertEquals("Data " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(detalhes, R.id.confDetalhesData));
		assertEquals("Cliente CONSTRUTORA ALFA", text(detalhes, R.id.confDetalhesCliente));
		assertEquals(2, ((ListView) detalhes.findViewById(R.id.grDetalhes)).getAdapter().getCount());
		assertEquals("Código 01.01.001", text(row(detalhes, R.id.grDetalhes, 0), R.id.detalhesPRO));
	}

	@Test
	public void confirmShowsItsMessage() {
		mxConfirma confirma = device.start(mxConfirma.class, new Intent().putExtra("MSG", "Deseja continuar ?"));
		assertEquals("Deseja continuar ?", text(confirma, R.id.confirma2Msg));
		click(confirma, R.id.confirma2Confirmar);
		assertTrue(confirma.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(confirma).getResultCode());
		confirma = device.start(mxConfirma.class, new Intent().putExtra("MSG", "x"));
		click(confirma, R.id.confirma2Cancelar);
		assertTrue(confirma.isFinishing());
		assertEquals(android.app.Activity.RESULT_CANCELED, org.robolectric.Shadows.shadowOf(confirma).getResultCode());
	}

	@Test
	public void volumeConference() throws Exception {
		// Adds product 04.01.001 and a line of 2 on delivery 5002; the doubled quote escapes the
		// apostrophe in SQL.
		server("insert into mxliscfi values ('04.01.001', 'TINTA D''AGUA', 'GL', '7890000000062', '', '', 'N', 5, 0, 0);"
				+ "insert into mxipecfi (cfipetipe, cfiproipe, cfidesipe, cfiembipe, cfiqtpipe) values (5002, '04.01.001', 'TINTA D''AGUA', 'GL', 2)");
		ListaOS lista = list("M", R.id.btMenuColeta);
		tap(lista, R.id.grOS, 0);
		click(device.top(), R.id.confColetaColetar);
		SeparacaoActivity sep = device.top();
		tap(sep, R.id.grMainItens, find(sep, R.id.grMainItens, R.id.listPRO, "02.01.001"));
		type(device.top(), R.id.separaitemSEP, "2");
		click(device.top(), R.id.separaitemOK);

		// CODPED is given both with the Reserva prefix and as the bare number 9002; both open the
		// screen for the same order.
		SeparaItem_volumes_Activity vol = device.start(SeparaItem_volumes_Activity.class, new Intent().putExtra("CODPED", "Reserva 9002"));
		assertEquals("Volumes: 1", text(vol, R.id.separaitemQTD));
		// Reading an unpicked product's barcode picks 1 unit on the server and locally, and closes
		// the screen.
		read(vol, R.id.edCodigoBarrasItem, "7890000000017");
		assertTrue(vol.isFinishing());
		assertEquals("1", server1("select cfiqtdipe::int from mxipecfi where cfipetipe = 5001 and cfiproipe = '01.01.001'"));
		assertEquals("1", local1("select sum(cfiqtssep) from mxsepcfi where cfiprosep = '01.01.001'"));
		vol = device.start(SeparaItem_volumes_Activity.class, new Intent().putExtra("CODPED", "9002"));
		read(vol, R.id.edCodigoBarrasItem, "7890000000062");
		assertEquals("1", server1("select cfiqtdipe::int from mxipecfi where cfiproipe = '04.01.001'"));
		assertEquals("1", local1("select sum(cfiqtssep) from mxsepcfi where cfiprosep = '04.01.001'"));

		vol = device.start(SeparaItem_volumes_Activity.class, new Intent().putExtra("CODPED", "9002"));
		read(vol, R.id.edCodigoBarrasItem, "7890000000031");
		expectAlert("Este item já foi separado na sua totalidade.");
		assertEquals("Separado: 2\nConferido : 0", text(vol, R.id.separaitemQTS));
		type(vol, R.id.separaitemSEP, "");
		click(vol, R.id.separaitemAdd);
		click(vol, R.id.separaitemSub);
		// Lowering the server line to 1 makes confirming 2 checked units fail with an error alert,
		// and the screen stays open. Restoring it to 2 lets the same OK finish.
		server("update mxipecfi set cfiqtdipe = 1 where cfipetipe = 5002 and cfiproipe = '02.01.001';" + CONFERIDO_ATE_SEPARADO);
		type(vol, R.id.separaitemSEP, "2");
		click(vol, R.id.separaitemOK);
		assertTrue(alert().startsWith("<ERRO> "));
		assertTrue(!vol.isFinishing());
		server("update mxipecfi set cfiqtdipe = 2 where cfipetipe = 5002 and cfiproipe = '02.01.001'");
		click(vol, R.id.separaitemOK);
		assertTrue(vol.isFinishing());
		// After the check, the line and order 100 both hold 2 checked units, and the local
		// conference row holds 2.
		assertEquals("2|2", server1("select i.cfiqtcipe::int || '|' || b.cfiqtcbse::int from mxipecfi i, mxbsecfi b"
				+ " where i.cfipetipe = 5002 and i.cfiproipe = '02.01.001' and b.cficodbse = 100"));
		assertEquals("2", local1("select cficnfsep from mxcnfcfi where cfipedsep = 9002 and cfiprosep = '02.01.001'"));

		vol = device.start(SeparaItem_volumes_Activity.class, new Intent().putExtra("CODPED", "9002"));
		read(vol, R.id.edCodigoBarrasItem, "7890000000031");
		alert();
		type(vol, R.id.separaitemSEP, "1");
		click(vol, R.id.separaitemOK);
		// With 2 of 2 already checked, one more is refused as above the picked quantity.
		expectAlert("Quantidade acima do separado.");
	}
}

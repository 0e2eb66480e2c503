/*
 * Drives the conference screens end to end through Base's helpers. The path runs from the order
 * list opened with the conference button to the overview (Confirma_Os_Coleta), then a
 * reservation's items (Consulta_Pedido), then the item screen (SeparaItemActivity), and finally
 * the volumes prompt (getVolumes). Each test reads barcodes or types quantities, then checks the
 * alert shown and the rows written both on the server through server1 and in the device's local
 * database through local1. The helpers overview, item, confer, volumes, conferring9003 and
 * conclude each act on the screen the previous step left on top, so they must be called in the
 * order the app opens screens.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

/** Conferring a picked order, from the list to the conferred order. */
public class ConferenceTest extends Base {

	/** The overview of the order in row pos of the conference list. */
	Confirma_Os_Coleta overview(String tipo, int pos) {
		// list logs in with the given mode and presses the conference button, so the ListaOS on
		// top lists the orders for conference.
		ListaOS lista = list(tipo, R.id.btMenuConferencia);
		tap(lista, R.id.grOS, pos);
		return device.top();
	}

	/**
	 * Callers use this right after a step that completes a reservation, when the volumes prompt is
	 * the top screen; the count is typed as text.
	 */
	void volumes(String n) {
		getVolumes volumes = device.top();
		type(volumes, R.id.editVolumes, n);
		click(volumes, R.id.volumesConfirmar);
	}

	/** The item screen of a reservation's product, from Consulta_Pedido. */
	SeparaItemActivity item(Consulta_Pedido consulta, String produto) {
		// find scans every adapter row for the product code in listPRO and throws an
		// AssertionError when none shows it, so a missing product stops the test here.
		tap(consulta, R.id.consultaPedItens, find(consulta, R.id.consultaPedItens, R.id.listPRO, produto));
		return device.top();
	}

	/**
	 * Callers then tap the next product on the same consulta, which relies on the item screen
	 * closing once a quantity is accepted.
	 */
	void confer(Consulta_Pedido consulta, String produto, String qtd) {
		SeparaItemActivity item = item(consulta, produto);
		type(item, R.id.separaitemSEP, qtd);
		click(item, R.id.separaitemOK);
	}

	@Test
	public void barcodesAreConferredOnTheOverview() throws Exception {
		// Order 106 is changed on the server before the list is opened, and the count of two
		// asserted below is taken from that state.
		server("update mxbsecfi set cficonbse = 40 where cficodbse = 106");
		ListaOS lista = list("M", R.id.btMenuConferencia);
		assertEquals(2, ((ListView) lista.findViewById(R.id.grOS)).getAdapter().getCount());
		tap(lista, R.id.grOS, 0);
		Confirma_Os_Coleta resumo = device.top();
		// Opening the overview already writes status E on order 101 on the server, before any code
		// is read.
		assertEquals("E", server1("select cfistcbse from mxbsecfi where cficodbse = 101"));
		assertTrue(text(resumo, R.id.confColetaHeaderIniLinha1).startsWith("Entrega 5003    Data "));
		assertEquals("Separado por JOAO", text(resumo, R.id.confColetaHeaderIniLinha2));
		assertEquals("CONSTRUTORA ALFA", text(resumo, R.id.confColetaHeaderIniLinha4));

		// One read of this code confers the whole picked quantity of reservation 9004's item: 6 on
		// the item, 6 on order 101, and 6 in the local mxcnfcfi row.
		read(resumo, R.id.conferenciaCODBAR, "17890000000014");
		assertEquals("6|6", server1("select i.cfiqtcipe::int || '|' || b.cfiqtcbse::int from mxipecfi i, mxbsecfi b"
				+ " where i.cfipetipe = 5004 and b.cficodbse = 101"));
		assertEquals("6", local1("select cficnfsep from mxcnfcfi where cfipetsep = 5004"));
		android.view.View reserva = row(resumo, R.id.confereListaPed, find(resumo, R.id.confereListaPed,
				R.id.listaPedidosCODPED, "Reserva 9004"));
		assertEquals("6", text(reserva, R.id.listaPedidosQTS));
		assertEquals("ZONA SUL", text(reserva, R.id.listaPedidosREGCLI));
		// Two volumes end up as cfiqtspet 2 on each of order 101's two mxpetcfi rows, and the
		// overview stays on top.
		volumes("2");
		assertEquals("2,2", server1("select string_agg(cfiqtspet::text, ',') from mxpetcfi where cfibsepet = 101"));
		assertTrue(device.top() == resumo);

		// The same overview then refuses, each with its own alert, a quantity above what is
		// expected, a code not on the order, and another read of the item already complete.
		read(resumo, R.id.conferenciaCODBAR, "7890000000024");
		expectAlert("Quantidade acima do esperado.");
		read(resumo, R.id.conferenciaCODBAR, "0000000000000");
		expectAlert("Este produto não consta neste pedido.");
		read(resumo, R.id.conferenciaCODBAR, "17890000000014");
		expectAlert("Produto já conferido na sua totalidade.");

		// Redoing the last read undoes it on both sides, bringing the item, the order total and
		// the local row back to 0.
		click(resumo, R.id.confRefazerUltima);
		assertEquals("0|0", server1("select i.cfiqtcipe::int || '|' || b.cfiqtcbse::int from mxipecfi i, mxbsecfi b"
				+ " where i.cfipetipe = 5004 and b.cficodbse = 101"));
		assertEquals("0", local1("select cficnfsep from mxcnfcfi where cfipetsep = 5004"));

		read(resumo, R.id.conferenciaCODBAR, "17890000000014");
		volumes("2");
		// Restarting closes the overview and leaves order 101 with status D and nothing conferred
		// on the server.
		click(resumo, R.id.confReiniciar);
		assertTrue(resumo.isFinishing());
		assertEquals("D|0|0", server1("select b.cfistcbse || '|' || b.cfiqtcbse::int || '|' || i.cfiqtcipe::int"
				+ " from mxipecfi i, mxbsecfi b where i.cfipetipe = 5004 and b.cficodbse = 101"));
	}

	@Test
	public void aCancelledDeliveryIsRefused() {
		// Any read on the order at row 2 is refused because its delivery is cancelled.
		Confirma_Os_Coleta resumo = overview("M", 2);
		read(resumo, R.id.conferenciaCODBAR, "7890000000031");
		expectAlert("Pedido de entrega cancelado.");
	}

	@Test
	public void reservationIsConferredItemByItemAndConcluded() throws Exception {
		Confirma_Os_Coleta resumo = overview("A", 0);
		read(resumo, R.id.conferenciaCODBAR, "17890000000014");
		volumes("2");
		// Collecting opens the next reservation, 9003, whose two items are still unconferred, so
		// concluding at once is refused.
		click(resumo, R.id.confColetaColetar);
		Consulta_Pedido consulta = device.top();
		assertEquals("9003", text(consulta, R.id.consultaPedCOD));
		assertEquals("1001 - CONSTRUTORA ALFA\nLocal DOCA 1", text(consulta, R.id.consultaPedCLI));
		assertEquals(2, ((ListView) consulta.findViewById(R.id.consultaPedItens)).getAdapter().getCount());

		click(consulta, R.id.confBtConcluir);
		expectAlert("Ainda não foram conferidos todos produtos deste pedido.");

		confer(consulta, "01.01.002", "3");
		assertEquals("3", server1("select cfiqtcipe::int from mxipecfi where cfipetipe = 5003 and cfiproipe = '01.01.002'"));
		assertEquals("Quantidade 3/3", text(row(consulta, R.id.consultaPedItens,
				find(consulta, R.id.consultaPedItens, R.id.listPRO, "01.01.002")), R.id.listQTD));

		SeparaItemActivity item = item(consulta, "02.01.001");
		assertEquals("Separado : 2\nConferido : 0", text(item, R.id.separaitemQTS));
		// An empty quantity is confirmed without a checked alert, and the screen stays open, since
		// the next lines type into it again.
		type(item, R.id.separaitemSEP, "");
		click(item, R.id.separaitemOK);
		type(item, R.id.separaitemSEP, "1");
		// The scanned content is refused as above the picked quantity of 2 shown in the header.
		qr(item, "7890000000031/5");
		expectAlert("Quantidade acima do separado.");
		type(item, R.id.separaitemSEP, "2");
		click(item, R.id.separaitemOK);

		item = item(consulta, "02.01.001");
		// Reset asks for confirmation; the positive answer clears the conferred quantity to 0 both
		// on the server and in the local row.
		click(item, R.id.separaitemQrCodeReset);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("0", server1("select cfiqtcipe::int from mxipecfi where cfipetipe = 5003 and cfiproipe = '02.01.001'"));
		assertEquals("0", local1("select cficnfsep from mxcnfcfi where cfipetsep = 5003 and cfiprosep = '02.01.001'"));
		// The item screen is finished by hand to get back to consulta, where the product is then
		// conferred again with the full 2.
		item.finish();
		device.settle();
		confer(consulta, "02.01.001", "2");

		// After confirmation and 3 volumes the app returns to the order list, and order 101 gets
		// status C with 11 conferred: 6 from 9004 plus 3 and 2 from 9003.
		click(consulta, R.id.confBtConcluir);
		answer(AlertDialog.BUTTON_POSITIVE);
		volumes("3");
		assertTrue(device.top() instanceof ListaOS);
		assertEquals("C|11", server1("select cfistcbse || '|' || cfiqtcbse::int from mxbsecfi where cficodbse = 101"));
		assertEquals("Separ/Confe,Separ/Confe", server1("select string_agg(cfistapet || '/' || cfist2pet, ',') from mxpetcfi where cfibsepet = 101"));
		assertEquals("5 - Liberado para faturamento", server1("select cficplmpe from mxmpecfi"));
	}

	@Test
	public void aProductOfTwoReservationsIsConferredInEach() throws Exception {
		// Order 100 gets status C, and deliveries 5001 and 5002 get cfiqtdipe copied from
		// cfiqtpipe and status Digit, before the overview is opened.
		server("update mxbsecfi set cfistabse = 'C' where cficodbse = 100;"
				+ "update mxipecfi set cfiqtdipe = cfiqtpipe, cfistaipe = 'Digit' where cfipetipe in (5001, 5002)");
		Confirma_Os_Coleta resumo = overview("M", 0);
		tap(resumo, R.id.confereListaPed, find(resumo, R.id.confereListaPed, R.id.listaPedidosCODPED, "Reserva 9002"));
		Consulta_Pedido consulta = device.top();
		confer(consulta, "01.01.001", "4");
		confer(consulta, "02.01.001", "2");
		consulta.finish();
		device.settle();

		tap(resumo, R.id.confereListaPed, find(resumo, R.id.confereListaPed, R.id.listaPedidosCODPED, "Reserva 9001"));
		consulta = device.top();
		// Product 01.01.001 takes 4 in 9002 and 10 in 9001, and delivery 5001's server row holds
		// only its own 10, so the counts are kept per reservation.
		confer(consulta, "01.01.001", "10");
		assertEquals("10", server1("select cfiqtcipe::int from mxipecfi where cfipetipe = 5001 and cfiproipe = '01.01.001'"));
		confer(consulta, "01.01.002", "5");
		click(consulta, R.id.confBtConcluir);
		answer(AlertDialog.BUTTON_POSITIVE);
		volumes("2");
		// 21 is 4 + 2 from 9002 plus 10 + 5 from 9001.
		assertEquals("C|21", server1("select cfistcbse || '|' || cfiqtcbse::int from mxbsecfi where cficodbse = 100"));
	}

	@Test
	public void partlyConferredAndUnconferredDeliveriesOnConclusion() throws Exception {
		// With an mxmpecfi row of code 1 already present for delivery 5004, the message written
		// for 5004 later takes code 2, as the last assertion checks.
		server("insert into mxmpecfi (cficodmpe, cficplmpe, cfipetmpe) values (1, '4 - Pedido em conferência', 5004)");
		Confirma_Os_Coleta resumo = overview("M", 0);
		tap(resumo, R.id.confereListaPed, find(resumo, R.id.confereListaPed, R.id.listaPedidosCODPED, "Reserva 9004"));
		Consulta_Pedido consulta = device.top();
		SeparaItemActivity item = item(consulta, "01.01.001");
		// Marking the item unavailable needs a confirmation, after which a quantity of 0 is
		// accepted for it.
		click(item, R.id.separaitemCbIndisponivel);
		answer(AlertDialog.BUTTON_POSITIVE);
		type(item, R.id.separaitemSEP, "0");
		click(item, R.id.separaitemOK);
		consulta.finish();
		device.settle();

		click(resumo, R.id.confColetaColetar);
		consulta = device.top();
		confer(consulta, "01.01.002", "3");
		SeparaItemActivity p3 = item(consulta, "02.01.001");
		click(p3, R.id.separaitemCbIndisponivel);
		answer(AlertDialog.BUTTON_POSITIVE);
		type(p3, R.id.separaitemSEP, "0");
		click(p3, R.id.separaitemOK);

		click(consulta, R.id.confBtConcluir);
		answer(AlertDialog.BUTTON_POSITIVE);
		volumes("1");
		// 5003 is recorded as SepaP/Confe under order 101, while 5004, with nothing conferred,
		// goes back to Digit with no second status and order 0.
		assertEquals("5003:SepaP/Confe/101,5004:Digit//0", server1("select string_agg(cficodpet || ':' || cfistapet || '/' || cfist2pet"
				+ " || '/' || cfibsepet, ',' order by cficodpet) from mxpetcfi where cficodpet in (5003, 5004)"));
		assertEquals("2", server1("select cficodmpe from mxmpecfi where cficplmpe = 'Produto indisponível' and cfipetmpe = 5004"));
	}

	@Test
	public void serverRefusalsOfAConferenceAreShown() throws Exception {
		Confirma_Os_Coleta resumo = overview("M", 0);
		// The server changes after the overview is open: the picked quantity drops to 5, and the
		// check forbids conferring more than picked, so the read that would confer 6 fails there.
		server("update mxipecfi set cfiqtdipe = 5 where cfipetipe = 5004;" + CONFERIDO_ATE_SEPARADO);
		read(resumo, R.id.conferenciaCODBAR, "17890000000014");
		// A server error appears as an alert starting with <ERRO>, and the local row stays 0, so
		// nothing is kept locally when the server refuses.
		assertTrue(alert().startsWith("<ERRO> "));
		assertEquals("0", local1("select cficnfsep from mxcnfcfi where cfipetsep = 5004"));

		tap(resumo, R.id.confereListaPed, find(resumo, R.id.confereListaPed, R.id.listaPedidosCODPED, "Reserva 9003"));
		Consulta_Pedido consulta = device.top();
		// The check added above is still in force, since reset only drops it before the next test,
		// so typing 3 against a picked 2 fails and the item screen stays open.
		server("update mxipecfi set cfiqtdipe = 2 where cfipetipe = 5003 and cfiproipe = '01.01.002'");
		SeparaItemActivity item = item(consulta, "01.01.002");
		type(item, R.id.separaitemSEP, "3");
		click(item, R.id.separaitemOK);
		assertTrue(alert().startsWith("<ERRO> "));
		assertTrue(!item.isFinishing());
	}

	/** Order 101: 9004 conferred on the overview, then 9003 open with its first product conferred. */
	Consulta_Pedido conferring9003() {
		Confirma_Os_Coleta resumo = overview("M", 0);
		read(resumo, R.id.conferenciaCODBAR, "17890000000014");
		volumes("2");
		click(resumo, R.id.confColetaColetar);
		Consulta_Pedido consulta = device.top();
		confer(consulta, "01.01.002", "3");
		return consulta;
	}

	/**
	 * The server's checks come after the volumes are entered, so a refusal shows up as an alert
	 * only once this returns.
	 */
	void conclude(Consulta_Pedido consulta) {
		click(consulta, R.id.confBtConcluir);
		answer(AlertDialog.BUTTON_POSITIVE);
		volumes("3");
	}

	@Test
	public void concludingIsRefusedWithItemsLeftOrWhenTheServerRejects() throws Exception {
		Consulta_Pedido consulta = conferring9003();
		// With 02.01.001 still open and its local cficansep set to 0, conclusion is refused and
		// consulta stays on top.
		local("update mxcnfcfi set cficansep = 0 where cfipetsep = 5003 and cfiprosep = '02.01.001'");
		conclude(consulta);
		expectAlert("Ainda não foram conferidos todos produtos deste pedido.");
		assertTrue(device.top() == consulta);

		// Clearing cficansep on every local row undoes that before the product is conferred.
		local("update mxcnfcfi set cficansep = null");
		confer(consulta, "02.01.001", "2");
		// Once 2 is conferred, the server's picked quantity is cut to 1 and the check is added, so
		// the final write is rejected and order 101 keeps status E.
		server("update mxipecfi set cfiqtdipe = 1 where cfipetipe = 5003 and cfiproipe = '02.01.001';" + CONFERIDO_ATE_SEPARADO);
		conclude(consulta);
		assertTrue(alert().startsWith("<ERRO> "));
		assertEquals("E", server1("select cfistcbse from mxbsecfi where cficodbse = 101"));
	}

	@Test
	public void aConferenceWhoseDeliveriesWereAllCancelledConcludes() throws Exception {
		Consulta_Pedido consulta = conferring9003();
		confer(consulta, "02.01.001", "2");
		// Every delivery of order 101 is marked Cance on the server before concluding, and the
		// order still ends with status C.
		server("update mxpetcfi set cfistapet = 'Cance' where cfibsepet = 101");
		conclude(consulta);
		assertEquals("C", server1("select cfistcbse from mxbsecfi where cficodbse = 101"));
	}

	@Test
	public void anItemWithoutAConferenceRowTakesNoIndicator() {
		Confirma_Os_Coleta resumo = overview("M", 0);
		// Before 9003 opens, 01.01.002's local row gets indicator S and 02.01.001's row is
		// deleted. Opening the reservation copies S into the first item's cfiindipe and leaves the
		// second empty, which shows as the trailing comma once rows are ordered by product.
		local("update mxcnfcfi set cfiindsep = 'S' where cfipetsep = 5003 and cfiprosep = '01.01.002'");
		local("delete from mxcnfcfi where cfipetsep = 5003 and cfiprosep = '02.01.001'");
		tap(resumo, R.id.confereListaPed, find(resumo, R.id.confereListaPed, R.id.listaPedidosCODPED, "Reserva 9003"));
		assertEquals("S,", local1("select group_concat(cfiindipe) from (select cfiindipe from mxipecfi order by cfiproipe)"));
	}

	@Test
	public void unpickedOrConferredOrdersAreRefused() {
		overview("M", 0);
		// The local cfistabse of order 101 is edited, and a fresh Confirma_Os_Coleta is then
		// started with an empty intent, so the alert depends on the edited local row.
		local("update mxbsecfi set cfistabse = 'Digitado' where cficodbse = 101");
		Confirma_Os_Coleta resumo = device.start(Confirma_Os_Coleta.class, new Intent());
		click(resumo, R.id.confColetaColetar);
		expectAlert("A coleta dos produtos deste pedido ainda não foi realizada.");

		local("update mxbsecfi set cfistabse = 'Separado', cfistcbse = 'Conferido' where cficodbse = 101");
		resumo = device.start(Confirma_Os_Coleta.class, new Intent());
		click(resumo, R.id.confColetaColetar);
		expectAlert("Este pedido já está conferido.");
	}
}

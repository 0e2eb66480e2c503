/*
 * Drives picking under Robolectric, from the order list to the finished order. Each test opens the
 * list from the menu and taps an order, passes the summary screen, then picks by hand, by barcode
 * or by QR reading, and concludes with volumes and a location. After each tap or click the new
 * screen is read from device.top(). Results are checked in the server database through server1 and
 * in the device's local database through local1. Several tests change server or local data part
 * way through to force refusals, error alerts or cancelled deliveries.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Picking an order, from the list to the finished order. */
public class PickingTest extends Base {

	/**
	 * Picks one product by hand: taps the row whose product column equals produto, which opens the
	 * item screen on top, types the quantity as text and confirms. Depending on the quantity, the
	 * caller then sees either the item screen closed or an alert.
	 */
	void pick(SeparacaoActivity sep, String produto, String qtd) {
		// find returns the row's position in the list, and tap uses it to open that row.
		tap(sep, R.id.grMainItens, find(sep, R.id.grMainItens, R.id.listPRO, produto));
		SeparaItemActivity item = device.top();
		type(item, R.id.separaitemSEP, qtd);
		click(item, R.id.separaitemOK);
	}

	@Test
	public void orderIsPickedByHandAndFinished() throws Exception {
		ListaOS lista = list("M", R.id.btMenuColeta);
		// Only opening the list is needed for the stored version value to read 1.16; versionCheck
		// relies on the same value.
		assertEquals("1.16", server1("select cfivalvar from mxvarcfi"));
		assertEquals(3, ((android.widget.ListView) lista.findViewById(R.id.grOS)).getAdapter().getCount());

		tap(lista, R.id.grOS, 0);
		Confirma_Os_Coleta resumo = device.top();
		// The summary's first order row names reservation 9001, the reservation behind order 100.
		assertEquals("Reserva 9001", ((TextView) row(resumo, R.id.confereListaPed, 0).findViewById(R.id.listaPedidosCODPED)).getText().toString());
		click(resumo, R.id.confColetaColetar);

		SeparacaoActivity sep = device.top();
		assertEquals("Itens separados: 0 / 3", text(sep, R.id.lbSta2));
		// Entering the picking screen marks order 100 as E on the server and writes step 3 to the
		// order log.
		assertEquals("E", server1("select cfistabse from mxbsecfi where cficodbse = 100"));
		assertEquals("3 - Pedido em separação", server1("select string_agg(cficplmpe, ',') from mxmpecfi"));

		pick(sep, "01.01.001", "14");
		// Worked split: 14 units of 01.01.001 land on deliveries 5001 and 5002 as 10 and 4, in
		// sr_recno order, so the first delivery is filled before the second gets the rest.
		assertEquals("10,4", server1("select string_agg(cfiqtdipe::int::text, ',' order by sr_recno) from mxipecfi where cfiproipe = '01.01.001' and cfipetipe in (5001, 5002)"));
		assertEquals("Itens separados: 1 / 3", text(sep, R.id.lbSta2));
		// With only 1 of 3 items picked, Concluir is refused with an alert instead of opening the
		// volumes screen.
		click(sep, R.id.coletaBtConcluir);
		expectAlert("Ainda não foram separados todos os produtos deste pedido.");

		// Once all three products are picked, Concluir opens the volumes screen and then the
		// location screen, each confirmed in turn before the list returns.
		pick(sep, "01.01.002", "5");
		pick(sep, "02.01.001", "2");
		click(sep, R.id.coletaBtConcluir);
		getVolumes volumes = device.top();
		type(volumes, R.id.editVolumes, "3");
		click(volumes, R.id.volumesConfirmar);
		getReferencia ref = device.top();
		type(ref, R.id.editReferencia, "DOCA 3");
		click(ref, R.id.prismaConfirmar);

		assertTrue(device.top() instanceof ListaOS);
		// The order ends as C with 21 units picked: 14 + 5 + 2 from the three picks.
		assertEquals("C|21", server1("select cfistabse || '|' || cfiqtdbse::int from mxbsecfi where cficodbse = 100"));
		// Both deliveries of order 100 get the same location and volume count, joined in
		// delivery-code order.
		assertEquals("DOCA 3|3|DOCA 3|3", server1("select string_agg(cfirprpet || '|' || cfiqtspet, '|' order by cficodpet) from mxpetcfi where cfibsepet = 100"));
		assertEquals("3 - Pedido em separação,4 - Pedido em conferência", server1("select string_agg(cficplmpe, ',' order by sr_recno) from mxmpecfi"));
	}

	/** The picking list of order 100 (or the list row given), ready to pick. */
	SeparacaoActivity picking(String tipo, int order) {
		// Opens the list through the collection button and hands it to the other overload.
		return picking(list(tipo, R.id.btMenuColeta), order);
	}

	/**
	 * Opens the given row and goes through the summary. When the delivery notes panel is visible,
	 * its box must be ticked before Coletar is accepted; deliveryNotesMustBeTicked shows the
	 * refusal otherwise.
	 */
	SeparacaoActivity picking(ListaOS lista, int order) {
		tap(lista, R.id.grOS, order);
		Confirma_Os_Coleta resumo = device.top();
		if (resumo.findViewById(R.id.pnOBSPET).getVisibility() == android.view.View.VISIBLE) click(resumo, R.id.cbOBSPET);
		click(resumo, R.id.confColetaColetar);
		return device.top();
	}

	@Test
	public void versionCheck() throws Exception {
		// A server version row of 1.9 still lets the list open and fill; after 1.17 is set,
		// reopening shows the update alert instead.
		server("insert into mxvarcfi (cfirefvar, cfinomvar, cfivalvar) values ('App_Separa', 'Versao', '1.9')");
		ListaOS lista = list("M", R.id.btMenuColeta);
		assertEquals("1.16", server1("select cfivalvar from mxvarcfi"));
		assertEquals(3, ((ListView) lista.findViewById(R.id.grOS)).getAdapter().getCount());

		server("update mxvarcfi set cfivalvar = '1.17'");
		// Finishing the list and settling closes it, so the menu is on top again for the second
		// click.
		lista.finish();
		device.settle();
		click(device.top(), R.id.btMenuColeta);
		expectAlert("Nova versão do app disponível, atualize para continuar.");
		// After the version alert the list is left without an adapter, so no orders are shown.
		org.junit.Assert.assertNull(((ListView) device.top().findViewById(R.id.grOS)).getAdapter());
	}

	@Test
	public void statusLabelsPercentagesAndAnOrderTakenByAnother() throws Exception {
		// Gives order 102 the E status and 3 picked units, so its row shows progress.
		server("update mxbsecfi set cfistabse = 'E', cfiqtdbse = 3 where cficodbse = 102");
		ListaOS lista = list("M", R.id.btMenuColeta);
		assertEquals("Digitado,Em coleta,Digitado", local1("select group_concat(cfistabse) from mxbsecfi"));
		android.view.View row = row(lista, R.id.grOS, 1);
		// Worked number: 3 of 7 items gives 3 / 7 = 0.4286, shown as 43%, while the bar holds the
		// raw count 3.
		assertEquals("43%", ((TextView) row.findViewById(R.id.progressPercent)).getText().toString());
		assertEquals(3, ((android.widget.ProgressBar) row.findViewById(R.id.progressBar)).getProgress());
		assertEquals("5005", ((TextView) row.findViewById(R.id.listaOS_COD)).getText().toString());
		assertEquals("7 itens", ((TextView) row.findViewById(R.id.listaOS_QTD)).getText().toString());

		// Setting a picker on order 100 on the server makes the tap refuse it. The list stays on
		// top and reloads with two orders.
		server("update mxbsecfi set cfisepbse = 40 where cficodbse = 100");
		tap(lista, R.id.grOS, 0);
		expectAlert("Este pedido já foi selecionado por outro usuário.");
		assertTrue(device.top() instanceof ListaOS);
		assertEquals(2, ((ListView) lista.findViewById(R.id.grOS)).getAdapter().getCount());
	}

	@Test
	public void deliveryNotesMustBeTickedAndAPickedOrderIsRefused() {
		ListaOS lista = list("M", R.id.btMenuColeta);
		// The third row is the order whose delivery carries a note; Coletar is refused until its
		// box is ticked.
		tap(lista, R.id.grOS, 2);
		Confirma_Os_Coleta resumo = device.top();
		assertTrue(text(resumo, R.id.edOBSPET).contains("Entregar pela manhã"));
		click(resumo, R.id.confColetaColetar);
		expectAlert("Verifique as observações da entrega.");
		click(resumo, R.id.cbOBSPET);
		click(resumo, R.id.confColetaColetar);
		assertTrue(device.top() instanceof SeparacaoActivity);
		device.top().finish();
		device.settle();

		// Marking order 103 as picked in the local copy makes a newly started summary refuse it.
		// The first click meets the unticked box, so the box is ticked before the click that gives
		// the refusal.
		local("update mxbsecfi set cfistabse = 'Separado' where cficodbse = 103");
		resumo = (Confirma_Os_Coleta) device.start(Confirma_Os_Coleta.class, new android.content.Intent());
		click(resumo, R.id.confColetaColetar);
		click(resumo, R.id.cbOBSPET);
		click(resumo, R.id.confColetaColetar);
		expectAlert("Este pedido já foi coletado.");
	}

	@Test
	public void stockOnLongPressAndAColourVariant() {
		SeparacaoActivity sep = picking("M", 2);
		// The local picking table holds one item whose description joins the product and its
		// colour variant, with the variant's barcode.
		assertEquals("ARRUELA LISA - ARRUELA AZUL", local1("select cfidessep from mxsepcfi"));
		assertEquals("7890000000055", local1("select cfibarsep from mxsepcfi"));
		// Closes the picking screen and then the summary, so device.top() is the list again for
		// the next picking call.
		sep.finish();
		device.settle();
		device.top().finish();
		device.settle();

		sep = picking((ListaOS) device.top(), 0);
		ListView lv = sep.findViewById(R.id.grMainItens);
		int pos = find(sep, R.id.grMainItens, R.id.listPRO, "01.01.001");
		android.view.View row = row(sep, R.id.grMainItens, pos);
		// The long press is made by calling the list's listener with the row and its position. It
		// fills the stock column and stores an image row for the product locally; SQLite's
		// count(*) > 0 reads as 1.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, 0);
		assertEquals("150.000", ((TextView) row.findViewById(R.id.listEST)).getText().toString());
		assertEquals("1", local1("select count(*) > 0 from mximacfi where cficodima = '01.01.001' and length(cfibinima) > 0"));
	}

	@Test
	public void readerCountsEachBarcodeKindByItsFactor() throws Exception {
		// Mode L reads barcodes on the picking screen itself.
		SeparacaoActivity sep = picking("L", 0);
		read(sep, R.id.edCodigoBarras, "17890000000014");
		assertTrue(device.top() instanceof SeparacaoActivity);
		// Reading this barcode adds 6 units of 01.01.001 across both deliveries and leaves the
		// picking screen on top.
		assertEquals("6", server1("select sum(cfiqtdipe)::int from mxipecfi where cfiproipe = '01.01.001' and cfipetipe in (5001, 5002)"));

		read(sep, R.id.edCodigoBarras, "27890000000011");
		// The next read would go past the asked quantity and is refused.
		expectAlert("Quantidade acima do solicitado.");
		// Closes the screen left on top by the refusal, so the picking screen takes the next read.
		device.top().finish();
		device.settle();

		read(sep, R.id.edCodigoBarras, "7890000000017");
		// One read of the plain barcode adds 1: 6 + 1 = 7. That total is checked on the server
		// lines, in the local table and in the order's picked quantity.
		assertEquals("7", server1("select sum(cfiqtdipe)::int from mxipecfi where cfiproipe = '01.01.001' and cfipetipe in (5001, 5002)"));
		assertEquals("7", local1("select sum(cfiqtssep) from mxsepcfi where cfiprosep = '01.01.001'"));
		assertEquals("7", server1("select cfiqtdbse::int from mxbsecfi where cficodbse = 100"));

		read(sep, R.id.edCodigoBarras, "7890000000031");
		read(sep, R.id.edCodigoBarras, "7890000000031");
		read(sep, R.id.edCodigoBarras, "7890000000031");
		// The third read of the same product is refused because it is fully collected.
		expectAlert("Este item já foi coletado na sua totalidade.");
	}

	@Test
	public void overTheAskedQuantityIsConfirmedOnlyWithTheMargin() throws Exception {
		SeparacaoActivity sep = picking("M", 0);
		// 6 units of 01.01.002 is over the asked quantity; without the margin flag it is refused
		// and the item screen stays open.
		pick(sep, "01.01.002", "6");
		expectAlert("Quantidade acima do solicitado.");
		assertTrue(device.top() instanceof SeparaItemActivity);

		// Sets the margin flag locally and reloads the configuration held in MenuActivity.dsCFG,
		// so this session sees the change.
		local("update mxcfgcfi set cfisqmcfg = 'S'");
		MenuActivity.dsCFG = MenuActivity.csmobile.executeQuery("select * from mxcfgcfi");
		click(device.top(), R.id.separaitemOK);
		// With the flag, the same OK asks for confirmation, and the positive answer writes 6 to
		// the server.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		answer(android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals("6", server1("select cfiqtdipe::int from mxipecfi where cfipetipe = 5001 and cfiproipe = '01.01.002'"));
		assertTrue(device.top() instanceof SeparacaoActivity);

		pick(sep, "02.01.001", "3");
		// 3 of 02.01.001 is still refused after the confirmation above, and the refusal's screen
		// is closed before the next pick.
		expectAlert("Quantidade acima do solicitado.");
		device.top().finish();
		device.settle();
		pick(sep, "01.01.001", "15");
		// 15 units of 01.01.001 split as 10 and 5 over the two deliveries.
		assertEquals("10,5", server1("select string_agg(cfiqtdipe::int::text, ',' order by sr_recno) from mxipecfi where cfiproipe = '01.01.001' and cfipetipe in (5001, 5002)"));
	}

	@Test
	public void unavailableItemAndRestartingAnItem() throws Exception {
		server("insert into mxipecfi (cfipetipe, cfiproipe, cfidesipe, cfiembipe, cfiqtpipe) values (5002, '01.01.002', 'ARRUELA LISA ZINCADA', 'UN', 1)");
		SeparacaoActivity sep = picking("M", 0);
		tap(sep, R.id.grMainItens, find(sep, R.id.grMainItens, R.id.listDES, "ARRUELA LISA ZINCADA"));
		type(device.top(), R.id.separaitemSEP, "1");
		click(device.top(), R.id.separaitemOK);
		pick(sep, "01.01.002", "2");
		tap(sep, R.id.grMainItens, find(sep, R.id.grMainItens, R.id.listPRO, "01.01.002"));
		SeparaItemActivity item = device.top();
		// Reopening the first 01.01.002 row shows the 2 units just picked.
		assertEquals("Separado: 2", text(item, R.id.separaitemQTS));
		type(item, R.id.separaitemSEP, "");
		click(item, R.id.separaitemSub);

		// An unreachable host makes the reset fail with an error alert, and both the screen and
		// the local table still show 2.
		MenuActivity.service.cNIP = "servidor-inexistente";
		click(item, R.id.separaitemQrCodeReset);
		answer(android.app.AlertDialog.BUTTON_POSITIVE);
		assertTrue(alert().startsWith("<ERRO> "));
		assertEquals("Separado: 2", text(item, R.id.separaitemQTS));
		assertEquals("2", local1("select sum(cfiqtssep) from mxsepcfi where cfidessep = 'ARRUELA LISA'"));
		// With the host restored, the reset clears this row to 0, while the other row of the same
		// code keeps its 1 unit. The server line is back to 0 and the order total to 1.
		MenuActivity.service.cNIP = "127.0.0.1";
		click(item, R.id.separaitemQrCodeReset);
		answer(android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals("Separado: 0", text(item, R.id.separaitemQTS));
		assertEquals("1", local1("select sum(cfiqtssep) from mxsepcfi where cfidessep = 'ARRUELA LISA ZINCADA'"));
		assertEquals("0|1", server1("select i.cfiqtdipe::int || '|' || b.cfiqtdbse::int from mxipecfi i, mxbsecfi b where i.cfipetipe = 5001 and i.cfiproipe = '01.01.002' and b.cficodbse = 100"));

		// Marking the item unavailable and confirming 0 sets the server line to SepaP and the
		// local flag to S. That item then counts as picked, giving 2 of 4.
		click(item, R.id.separaitemCbIndisponivel);
		answer(android.app.AlertDialog.BUTTON_POSITIVE);
		type(item, R.id.separaitemSEP, "0");
		click(item, R.id.separaitemOK);
		assertEquals("SepaP", server1("select cfistaipe from mxipecfi where cfipetipe = 5001 and cfiproipe = '01.01.002'"));
		assertEquals("S", local1("select cfiindsep from mxsepcfi where cfiprosep = '01.01.002'"));
		assertEquals("Itens separados: 2 / 4", text(sep, R.id.lbSta2));
	}

	@Test
	public void bothModesAndAQrCodeReading() throws Exception {
		// Mode A: the item screen takes barcode and QR readings and closes after a good one.
		SeparacaoActivity sep = picking("A", 0);
		tap(sep, R.id.grMainItens, find(sep, R.id.grMainItens, R.id.listPRO, "01.01.001"));
		SeparaItemActivity item = device.top();
		read(item, R.id.edCodigoBarrasItem, "17890000000014");
		assertEquals("6", server1("select sum(cfiqtdipe)::int from mxipecfi where cfiproipe = '01.01.001' and cfipetipe in (5001, 5002)"));
		assertTrue(item.isFinishing());

		tap(sep, R.id.grMainItens, find(sep, R.id.grMainItens, R.id.listPRO, "01.01.001"));
		item = device.top();
		// A QR reading for another product is refused on the item screen.
		qr(item, "7890000000024/2");
		expectAlert("Leitura não corresponde a este produto.");

		// A count after the slash adds that many units: 6 + 3 = 9. Without a slash it adds 1,
		// giving 10.
		qr(item, "7890000000017/3");
		assertEquals("9", server1("select sum(cfiqtdipe)::int from mxipecfi where cfiproipe = '01.01.001' and cfipetipe in (5001, 5002)"));
		qr(item, "7890000000017");
		assertEquals("10", server1("select sum(cfiqtdipe)::int from mxipecfi where cfiproipe = '01.01.001' and cfipetipe in (5001, 5002)"));
	}

	@Test
	public void cancelledDeliveriesAreFlaggedAndAnOrderWithNothingLeftEndsUnavailable() throws Exception {
		SeparacaoActivity sep = picking("M", 1);
		// Opening the first item of the second order warns that one of its deliveries was
		// cancelled; the row's cancelled column then shows 3.
		tap(sep, R.id.grMainItens, 0);
		expectAlert("Um pedido de entrega deste item foi cancelado.");
		SeparaItemActivity item = device.top();
		assertEquals("Vendido: 4.0", text(item, R.id.separaitemQTD));
		item.finish();
		device.settle();
		assertEquals("3", ((TextView) row(sep, R.id.grMainItens, 0).findViewById(R.id.listQtdCan)).getText().toString());

		// Cancelling delivery 5005 on the server makes Concluir ask for confirmation before the
		// volumes screen. Order 102 then ends as I, not C.
		server("update mxpetcfi set cfistapet = 'Cance' where cficodpet = 5005");
		click(sep, R.id.coletaBtConcluir);
		answer(android.app.AlertDialog.BUTTON_POSITIVE);
		type(device.top(), R.id.editVolumes, "1");
		click(device.top(), R.id.volumesConfirmar);
		type(device.top(), R.id.editReferencia, "DOCA 4");
		click(device.top(), R.id.prismaConfirmar);
		assertEquals("I", server1("select cfistabse from mxbsecfi where cficodbse = 102"));
	}

	@Test
	public void aFailedDownloadIsShown() {
		ListaOS lista = list("M", R.id.btMenuColeta);
		tap(lista, R.id.grOS, 0);
		// The host is made unreachable only after the summary has opened, so the failure comes
		// from the download that Coletar starts.
		MenuActivity.service.cNIP = "servidor-inexistente";
		click(device.top(), R.id.confColetaColetar);
		expectAlert("Falha na comunicação com o banco de dados.");
	}

	/** Volumes and location after Concluir. */
	void conclude(SeparacaoActivity sep) {
		// Concludes with fixed answers: 1 volume at location DOCA 5.
		click(sep, R.id.coletaBtConcluir);
		type(device.top(), R.id.editVolumes, "1");
		click(device.top(), R.id.volumesConfirmar);
		type(device.top(), R.id.editReferencia, "DOCA 5");
		click(device.top(), R.id.prismaConfirmar);
	}

	@Test
	public void anOrderWithNothingToPickIsConcluded() throws Exception {
		// Giving delivery 5007 the second status Impre leaves the third order's picking list
		// empty; it still concludes as C.
		server("update mxpetcfi set cfist2pet = 'Impre' where cficodpet = 5007");
		SeparacaoActivity sep = picking("M", 2);
		assertEquals(0, ((ListView) sep.findViewById(R.id.grMainItens)).getAdapter().getCount());
		conclude(sep);
		assertEquals("C", server1("select cfistabse from mxbsecfi where cficodbse = 103"));
	}

	@Test
	public void aRefusedConclusionKeepsThePickedItems() throws Exception {
		SeparacaoActivity sep = picking("M", 2);
		pick(sep, "01.01.002", "2");
		// A non-numeric store setting on the server makes the conclusion fail with an error alert.
		// The local picks stay, and the order stays E.
		server("update mxcfgcfi set cfivalcfg = 'Brooklin' where cficmpcfg = 'CFINLJCFG'");
		conclude(sep);
		assertTrue(alert().startsWith("<ERRO> "));
		assertEquals("2", local1("select sum(cfiqtssep) from mxsepcfi"));
		assertEquals("E", server1("select cfistabse from mxbsecfi where cficodbse = 103"));
	}

	@Test
	public void entryScreensRefuseBlanks() {
		getSenha senha = configure("M");
		// The prisma screen refuses a blank entry. With P7 typed, its result carries both PRISMA
		// and the CODPED it was started with.
		getPrisma prisma = device.start(getPrisma.class, new android.content.Intent().putExtra("CODPED", "9001"));
		click(prisma, R.id.prismaConfirmar);
		expectAlert("Informe o número do prisma.");
		type(prisma, R.id.editPrisma, "P7");
		click(prisma, R.id.prismaConfirmar);
		assertEquals("P7", shadowOf(prisma).getResultIntent().getStringExtra("PRISMA"));
		assertEquals("9001", shadowOf(prisma).getResultIntent().getStringExtra("CODPED"));

		getReferencia ref = device.start(getReferencia.class, new android.content.Intent());
		click(ref, R.id.prismaConfirmar);
		expectAlert("Informe a localização.");

		getVolumes volumes = device.start(getVolumes.class, new android.content.Intent().putExtra("ped", "100"));
		click(volumes, R.id.volumesConfirmar);
		expectAlert("Informe a quantidade de volumes.");
		// A lone dot is refused like a blank volume count.
		type(volumes, R.id.editVolumes, ".");
		click(volumes, R.id.volumesConfirmar);
		expectAlert("Informe a quantidade de volumes.");
		assertTrue(senha != null);
	}
}

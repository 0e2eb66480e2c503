/*
 * Lists the orders of one lot (ListaOS.cItemSel) and drives one of two flows, chosen by
 * MenuActivity.cAcao: "Coletar" hands off to SeparacaoActivity, and any other value runs a barcode
 * conference on this screen. CarregarPedidos empties the local table mxcnfcfi, refills it with the
 * lot's item rows from the server, and binds per-order sums to the list. In conference mode each
 * scan runs confVerificaStatusEntrega, which finds a local row still short of its target, works
 * out how many units the code counts for, shows the item and starts GravaCnf. GravaCnf writes the
 * server in a transaction, then repeats the increment locally and refreshes the list. Every task
 * and list query here reads and writes mxcnfcfi, so that table must hold only the current lot's
 * rows.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.ResultSet;

public class Confirma_Os_Coleta extends Activity{



	ImageView imProduto;
	Button btColeta;

	TextView lbConfirma;
	TextView lbCodAux;
	TextView lbCOD;
	TextView btReiniciar;
	TextView btRefazerUltimaConf;
	EditText edCodBar;
	TextView lbPRO,lbDES,lbQTD,lbSEP,lbPRI,lbPED,lbCNF,lbSUP,
	lbLinha1,lbLinha2,lbLinha3,lbLinha4,lbBAR,lbLinhaT;
    TextView edOBSPET;
    CheckBox cbOBSPET;
    LinearLayout pnOBSPET;

	ListView grPed;
	DrawerLayout mDrawerLayout;

	/**
	 * Set false on each onCreate and true once a scan is accepted and handed to GravaCnf; being
	 * public static, it can be read outside this class after this screen closes.
	 */
	public static boolean lAlt;
	/**
	 * The local mxbsecfi row for the current lot, queried once in onCreate; IniciarColeta reads
	 * its status columns and the header code reads cfifanbse, so it is not refreshed after saves.
	 */
	Cursor cursorBSE;
	LinearLayout pnHeaderIni;
	/**
	 * cCodLot is copied from ListaOS.cItemSel in onCreate and pasted unquoted into SQL by the
	 * tasks below; cPedSel is reset to "" on create and set only in conference mode, from the list
	 * or the first local row.
	 */
	public static String cCodLot,cPedSel;

	/**
	 * Inflated once in onCreate with painel_coleta or painel_confere; the panel's views exist only
	 * after that inflate, so every findViewById for panel ids must come after it.
	 */
	ViewStub pnlConfirma;


	/**
	 * Request 1 is SeparacaoActivity and 222 is Consulta_Pedido. A RESULT_OK for 1 calls finish()
	 * and then also reaches the else branch, because that else pairs only with the 222 test. Any
	 * other result re-reads the local sums and rebinds the list without contacting the server.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

	    if (requestCode == 1 && resultCode == Activity.RESULT_OK){
            finish();
        }

	    if (requestCode == 222 && resultCode == Activity.RESULT_OK){
            finish();
        }else {
	    	// The same grouping query is used after loading and after each save; the constant "0
	    	// as _id" is there because CursorAdapter needs a column named _id, and grouping by
	    	// order, region and diverge gives one list row per combination.
	    	Cursor dsConf = MenuActivity.csmobile.executeQuery("select cfipedsep, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as qts, sum(cficnfsep) as cnf, 0 as _id, cfiregsep, diverge from mxcnfcfi group by cfipedsep, cfiregsep, diverge");
	    	CarregaPedidos(dsConf);
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
    /**
     * The order of steps matters: the layout must be set before any lookup, and the stub must be
     * inflated before the panel's views are looked up. The mode branches then decide which views
     * exist. For example, edCodBar, lbPRO and lbLinha1 are assigned only in conference mode, so
     * code that touches them must run only in that mode.
     */
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		lAlt = false;
		cPedSel = "";

		setContentView(R.layout.frm_confirma_os_coleta);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //manter tela acessa

		// Reads its text from the row view the previous screen left in ListaOS.vItemSel; that view
		// must still be reachable when this screen is created.
		lbCodAux = (TextView)ListaOS.vItemSel.findViewById(R.id.listaOS_COD);

		LinearLayout frm = (LinearLayout)findViewById(R.id.frmConfirma);

		pnlConfirma = (ViewStub)findViewById(R.id.confColetaPainel);


		TextView txtNOMUSU = (TextView)findViewById(R.id.confNOMUSU);

		txtNOMUSU.setText("Olá "+MenuActivity.cNomRep);

		btReiniciar = (TextView) findViewById(R.id.confReiniciar);
		btRefazerUltimaConf = (TextView) findViewById(R.id.confRefazerUltima);

		// Collection mode: no redo button, the collection panel, and the reset button kept
		// invisible; conference mode gets the redo handler and the conference panel.
		if (MenuActivity.cAcao.equals("Coletar")){

			btRefazerUltimaConf.setVisibility(View.GONE);

			// A ViewStub passes its own layout params to the view it inflates, so these params
			// make the collection panel full width with wrapped height.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			pnlConfirma.setLayoutParams(lp);

			pnlConfirma.setLayoutResource(R.layout.painel_coleta);
			pnlConfirma.inflate();

			lbCOD = (TextView)findViewById(R.id.confColetaCOD);

			btReiniciar.setVisibility(View.INVISIBLE);

			ImageView btMenu1 = (ImageView) findViewById(R.id.confColetaMenu);

			btMenu1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					mDrawerLayout.openDrawer(Gravity.LEFT);
				}
			});
		}else{
			btRefazerUltimaConf.setVisibility(View.VISIBLE);
			btRefazerUltimaConf.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// An empty string means there is nothing to redo; any other value is used as
					// the sr_recno of the local row to show again.
					String cRecno = MenuActivity.RefazerUltimaConferencia();

					if (!cRecno.equals("")){
						Cursor cSql = MenuActivity.csmobile.executeQuery(("select cfipetsep, cfipedsep, cfiprosep, cfidessep, cfiembsep, cfibafsep, cfiqtdsep as cfiqtdsep, cfiqtssep," +
								" cfipctsep, cfiqpcsep, sr_recno, cfibarsep, cfibafsep, cfibpcsep, cfiprisep, cfirprsep " +
								"from mxcnfcfi where sr_recno = <recno>").replace("<recno>",cRecno));

						Cursor dsSom = MenuActivity.csmobile.executeQuery(("select " +
								"sum(cfiqtssep - cficnfsep) as total, " +
								"sum(cficnfsep) as conferido  from mxcnfcfi " +
								"where sr_recno = <recno>").replace("<recno>",cRecno));

						// Passing "0" makes the conference label show the stored cficnfsep sum as
						// it is. The reload that follows rebuilds mxcnfcfi from the server, so the
						// counters reflect what the redo changed there.
						MostraDadosItem(cSql,dsSom,"0");
						new CarregarPedidos().execute();
					}

					mDrawerLayout.closeDrawer(Gravity.LEFT);
				}
			});
			// From here on, only conference mode wires the scanner field, the item labels, the
			// header lines and both menu icons.
			pnlConfirma.setLayoutResource(R.layout.painel_confere);
			pnlConfirma.inflate();

			edCodBar = (EditText)findViewById(R.id.conferenciaCODBAR);
			lbBAR = (TextView)findViewById(R.id.confColetaCODBAR);

			lbPRO = (TextView)findViewById(R.id.confColetaCODPRO);
			lbDES = (TextView)findViewById(R.id.confColetaDESPRO);
			lbQTD = (TextView)findViewById(R.id.confColetaQTDPRO);
			lbSEP = (TextView)findViewById(R.id.confColetaSEPPRO);
			lbCNF = (TextView)findViewById(R.id.confColetaCNFPRO);
			lbPED = (TextView)findViewById(R.id.confColetaCODPED);
			lbPRI = (TextView)findViewById(R.id.confColetaPRISMA);

			lbSUP = (TextView)findViewById(R.id.confColetaNOMREP);
			btReiniciar = (TextView) findViewById(R.id.confReiniciar);

			imProduto = (ImageView)findViewById(R.id.imagemProduto);

			lbLinhaT = (TextView)findViewById(R.id.confColetaHeaderIniTitulo);
			lbLinha1 = (TextView)findViewById(R.id.confColetaHeaderIniLinha1);
			lbLinha2 = (TextView)findViewById(R.id.confColetaHeaderIniLinha2);
			lbLinha3 = (TextView)findViewById(R.id.confColetaHeaderIniLinha3);
			lbLinha4 = (TextView)findViewById(R.id.confColetaHeaderIniLinha4);

		    ImageView btMenu1 = (ImageView) findViewById(R.id.confColetaHeaderCfg);
			ImageView btMenu2 = (ImageView) findViewById(R.id.confColetaHeaderMenu2);


			btMenu1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					mDrawerLayout.openDrawer(Gravity.LEFT);	
				}
			});


			btMenu2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					mDrawerLayout.openDrawer(Gravity.LEFT);
				}
			});

		}

        // In conference mode the item panel starts hidden behind the header panel until
        // MostraDadosItem swaps them on the first scan; in collection mode the header panel is
        // hidden for good.
        if (!MenuActivity.cAcao.equals("Coletar")) {
            pnHeaderIni = (LinearLayout) findViewById(R.id.confColetaHeaderIni);
            pnlConfirma.setVisibility(View.GONE);
            pnHeaderIni.setVisibility(View.VISIBLE);
        }else{
        	pnHeaderIni = (LinearLayout) findViewById(R.id.confColetaHeaderIni);
			pnHeaderIni.setVisibility(View.GONE);
		}



	    // Assigned after the menu click listeners that use it were registered; that works because
	    // those listeners run only on a later click, not during onCreate.
	    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);


        pnOBSPET = (LinearLayout)findViewById(R.id.pnOBSPET);
        edOBSPET = (TextView)findViewById(R.id.edOBSPET);

        cbOBSPET = (CheckBox)findViewById(R.id.cbOBSPET);

        // Starts hidden; CarregarPedidos.onPostExecute shows it only when the order's observations
        // are not blank, and ckOBSPET requires the checkbox only while it is visible.
        pnOBSPET.setVisibility(View.GONE);

		lbConfirma = (TextView)findViewById(R.id.confColetaHeader);

		btColeta = (Button) findViewById(R.id.confColetaColetar);

    	grPed = (ListView)findViewById(R.id.confereListaPed);

        // Both overrides only call super, so the toggle adds no behaviour beyond the default
        // drawer listener.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout, R.drawable.burger_menu,  R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    	
		TextView lbLin1 = (TextView)findViewById(R.id.confColetaHeader2);
		TextView lbLin2 = (TextView)findViewById(R.id.confColetaHeader3);
		TextView lbLin3 = (TextView)findViewById(R.id.confColetaHeader4);

		MenuActivity.setNomeSistema(this);


		cCodLot = ListaOS.cItemSel;

		// The lot code is concatenated unquoted, so it must be numeric text; the one row returned
		// is read by position-independent column names later.
		cursorBSE = MenuActivity.csmobile.executeQuery("select * from mxbsecfi where cficodbse = "+cCodLot);

		if (MenuActivity.cAcao.equals("Coletar")){

			// When client display is on, the code label reads "Cliente", the lot text moves to the
			// second header line, and the third line shows cfifanbse; otherwise the lot text goes
			// into the code label and the extra lines are hidden.
			if (MenuActivity.lShowCliente) {
				lbLin2.setTypeface(Typeface.DEFAULT);
				lbLin1.setText("Entrega");
				lbLin2.setText(lbCodAux.getText());

				lbCOD.setText("Cliente");

				lbLin3.setText(MenuActivity.csmobile.mxGetString(cursorBSE,"cfifanbse"));
				lbLin3.setVisibility(View.VISIBLE);

			}else{
				lbCOD.setText(lbCodAux.getText());
				lbLin1.setText("");
				lbLin2.setText("Entrega");

				lbLin3.setVisibility(View.INVISIBLE);
				lbLin1.setVisibility(View.GONE);
			}

			frm.setBackgroundColor(getResources().getColor(R.color.separacao_azul_escuro));
			
			lbConfirma.setText("SEPARAÇÃO");
			btColeta.setText("Iniciar separação");
			btColeta.setVisibility(View.VISIBLE);


			// Collection starts only after ckOBSPET passes, so visible observations must be ticked
			// first.
			btColeta.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (ckOBSPET()) IniciarColeta();
				}
			});

		}else{

			frm.setBackgroundColor(getResources().getColor(R.color.separacao_vermelho_escuro));

			TextView lbHeaderForm = (TextView)findViewById(R.id.confHeaderForm);
			TextView lbHeaderQTD = (TextView)findViewById(R.id.confColetaHeaderQTD);
			TextView lbHeaderSEP = (TextView)findViewById(R.id.confColetaHeaderSEP);
			TextView lbHeaderCNF = (TextView)findViewById(R.id.confColetaHeaderCNF);

			btColeta.setText("Iniciar conferência");
			btColeta.setVisibility(View.VISIBLE);

			// ReiniciaCnf resets the lot's conference counters on the server, clears the local
			// table and closes this screen when the server accepts.
			btReiniciar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					new ReiniciaCnf().execute();

				}
			});

			// Takes the first order found in mxcnfcfi as cPedSel; with an empty table the click
			// does nothing, not even an alert.
			btColeta.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					if (ckOBSPET()){

						if (!MenuActivity.cAcao.equals("Coletar")) {
							Cursor MeusPedidos = MenuActivity.csmobile.executeQuery("select cfipedsep from mxcnfcfi limit 1");

							if (MeusPedidos.getCount() == 0) return;

							cPedSel = String.valueOf(MenuActivity.csmobile.mxGetInteger(MeusPedidos, "cfipedsep"));
						}

						IniciarColeta();
					}
				}
			});

			// Fired when the scanner or keyboard submits the field; each submit becomes one lookup
			// task, and returning false leaves default editor handling in place.
			edCodBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {

							@Override
			        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

								// Newlines are stripped and the field is cleared before the task
								// starts, so the next scan begins in an empty field even while
								// this one is being processed.
								String cCodbar = edCodBar.getText().toString().replace("\n","");
								edCodBar.setText("");

								confVerificaStatusEntrega task = new confVerificaStatusEntrega();
								task.cContext = Confirma_Os_Coleta.this;
								task.cCodPed = cPedSel;
								task.codbar = cCodbar;
								// The unit count for a plain barcode comes from
								// MenuActivity.nQtdQrCodeAux; box barcodes override it inside the
								// task.
								task.nQtd = MenuActivity.nQtdQrCodeAux;
								// The lot code must parse as an integer here, or Integer.valueOf
								// throws before the task runs.
								task.execute(Integer.valueOf(cCodLot));

								return false;
			        }
			    });
						
		}



        // Tapping a row applies the same observation gate; in conference mode the row's order text
        // becomes cPedSel before the flow starts.
        grPed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (ckOBSPET()) {
			if (!MenuActivity.cAcao.equals("Coletar")) {
				cPedSel = ((TextView) view.findViewById(R.id.listaPedidosCODPED)).getText().toString();
			}
			IniciarColeta();
		}
			}
		});

        cbOBSPET.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {

			 }
		});

		new CarregarPedidos().execute();
    }

	/**
	 * Blocks only when the observation panel is visible and unticked; a hidden panel always
	 * passes, so lots without observations never prompt.
	 */
	private boolean ckOBSPET(){

		if ((pnOBSPET.getVisibility() == View.VISIBLE) &&
				(cbOBSPET.isChecked() == false)) {
			new mxAlert(Confirma_Os_Coleta.this, "Verifique as observações da entrega.").Show();
			return false;
		}else {
			return true;
		}

	}


	/**
	 * Doubles each single quote so the value can sit inside a '...' SQL literal, for example
	 * O'Neil becomes O''Neil; it adds no surrounding quotes, and a null argument throws
	 * NullPointerException.
	 */
	private static String sqlLiteral(String cValor) {
		return cValor.replace("'", "''");
	}

	/**
	 * Chooses the next screen from the lot's status columns read from cursorBSE, and returns with
	 * an alert and error sound when the status forbids starting.
	 */
	private void IniciarColeta() {



		// Cleared before any check, so the list screen's flag is off even when an alert stops the
		// flow here.
		ListaOS.lExibirPedidos = false;

		String cStatusSep = MenuActivity.csmobile.mxGetString(cursorBSE, "cfistabse");
		String cStatusCnf = MenuActivity.csmobile.mxGetString(cursorBSE, "cfistcbse");

		if (MenuActivity.cAcao.equals("Coletar")) {

			// The "Status coleta" prefix is removed and the rest trimmed, so "Status coleta
			// Separado" blocks while "Status coleta Digitado" goes on to SeparacaoActivity.
			if (cStatusSep.replace("Status coleta", "")
					.trim().equals("Separado")) {

				new mxAlert(this, "Este pedido já foi coletado.").Show();
				MenuActivity.TocaSom(this, R.raw.error);
			} else {
				// Mirrors the request code on ListaOS before starting the form; onActivityResult
				// here uses the same value 1.
				ListaOS.requestCode = 1;
				Intent form = new Intent(this, SeparacaoActivity.class);
				startActivityForResult(form, 1);
			}

		}else{

			// Checked in order: a separation status containing "Digitado" blocks first, then a
			// conference status containing "Conferido"; both are substring tests, so text around
			// the word does not matter.
			if (cStatusSep.contains("Digitado")){

				new mxAlert(this, "A coleta dos produtos deste pedido ainda não foi realizada.").Show();
				MenuActivity.TocaSom(this, R.raw.error);

			}else if (cStatusCnf.contains("Conferido")){

				new mxAlert(this, "Este pedido já está conferido.").Show();
				MenuActivity.TocaSom(this, R.raw.error);

			}else {

				Intent form = new Intent(this, Consulta_Pedido.class);
				startActivityForResult(form, 222);
			}
		}

	}
	
	/**
	 * Shows the item and swaps the header panel for the item panel; it uses views assigned only in
	 * conference mode. The confirmed label is the stored sum plus cQtd, so it already counts a
	 * scan that GravaCnf has not written yet.
	 */
	private void MostraDadosItem(Cursor dsAux,Cursor dsSom,String cQtd){

		MenuActivity.MakeImg(this,imProduto, MenuActivity.csmobile.mxGetString(dsAux, "cfiprosep"));

		pnlConfirma.setVisibility(View.VISIBLE);
		pnHeaderIni.setVisibility(View.GONE);
		int nSom;

		lbPRO.setText(MenuActivity.csmobile.mxGetString(dsAux, "cfiprosep"));
		lbDES.setText(MenuActivity.csmobile.mxGetString(dsAux, "cfidessep")+" - "+MenuActivity.csmobile.mxGetString(dsAux, "cfiembsep"));
		lbPED.setText("Reserva "+MenuActivity.csmobile.mxGetString(dsAux, "cfipedsep"));
		lbPRI.setText("Prisma "+MenuActivity.csmobile.mxGetString(dsAux, "cfiprisep")+" / "+MenuActivity.csmobile.mxGetString(dsAux, "cfirprsep"));
		lbLinha4.setVisibility(View.VISIBLE);


			// Worked example: a stored conferido of 3 and cQtd "6" show 9. Both values go through
			// Integer.valueOf, so either one must be integer text.
			nSom = Integer.valueOf(MenuActivity.csmobile.mxGetString(dsSom, "conferido")) + Integer.valueOf(cQtd);

		lbQTD.setText(MenuActivity.csmobile.mxGetString(dsAux, "cfiqtdsep"));
		lbSEP.setText(MenuActivity.csmobile.mxGetString(dsAux, "cfiqtSsep"));
		lbCNF.setText(String.valueOf(nSom));
	}
	
	/**
	 * Binds the grouped cursor to grPed; the cursor must carry an _id column and the columns
	 * cfipedsep, cfiregsep, qtd, qts, cnf and diverge used by bindView.
	 */
	private void CarregaPedidos(Cursor mDatasource){

		CursorAdapter cursorAdapter = new CursorAdapter(this,mDatasource){
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(parent.getContext()).inflate(R.layout.lista_confirma_os_coleta, parent, false);
            }

            @Override
            public void bindView(View view, Context context, final Cursor cursor) {

				// Rows are recycled, so every bind resets the background and rewrites each field
				// instead of relying on the inflated defaults.
				view.setBackgroundColor(Color.WHITE);

                TextView txtCodPed = (TextView) view.findViewById(R.id.listaPedidosCODPED);
                TextView txtRegCli = (TextView) view.findViewById(R.id.listaPedidosREGCLI);
                TextView txtQtd = (TextView)view.findViewById(R.id.listaPedidosQTD);
                TextView txtQts = (TextView)view.findViewById(R.id.listaPedidosQTS);
                ImageView imgCheck = (ImageView)view.findViewById(R.id.listaPedidosIMG);
                ImageView imgBag = (ImageView)view.findViewById(R.id.listaPedidosICO);

                TextView txtStatus = (TextView)view.findViewById(R.id.listaPedidosCNF);
                TextView txtColeta= (TextView)view.findViewById(R.id.listaPedidosCOL);

				CheckBox cbDivergencia = (CheckBox)view.findViewById(R.id.listaPedidosDivergencia);

				if (MenuActivity.cAcao.equals("Coletar")) {
					cbDivergencia.setVisibility(View.GONE);
				}else{
					cbDivergencia.setVisibility(View.VISIBLE);
				}

				// Whichever visibility the mode branch chose, this call leaves the checkbox GONE;
				// its checked state, tag and listener are still set below.
				cbDivergencia.setVisibility(View.GONE);
				if (MenuActivity.csmobile.mxGetString(cursor,"diverge").equals("S")) cbDivergencia.setChecked(true);

				// The tag carries the order number to the click handler, which builds a
				// GravarDiverge writing "S" when checked and "N" when unchecked.
				cbDivergencia.setTag(MenuActivity.csmobile.mxGetString(cursor,"cfipedsep"));
				cbDivergencia.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox ckAux = (CheckBox)v;
						GravarDiverge task = new GravarDiverge();

						task.cCodPed = ckAux.getTag().toString();

						if (ckAux.isChecked()){
							task.cDiverge = "S";
						}else{
							task.cDiverge = "N";
						}

						task.execute();
					}
				});

				txtCodPed.setText("Reserva "+MenuActivity.csmobile.mxGetString(cursor, "cfipedsep"));
                txtRegCli.setText(MenuActivity.csmobile.mxGetString(cursor, "cfiregsep"));
                txtQtd.setText(MenuActivity.csmobile.mxGetString(cursor, "qtd"));
				// The region text shows only when client display is off, matching the header
				// layout chosen in onCreate.
				if (MenuActivity.lShowCliente == false){
					txtRegCli.setVisibility(View.VISIBLE);
				}else{
					txtRegCli.setVisibility(View.GONE);
				}
				if (MenuActivity.cAcao.equals("Coletar")) {
					txtQts.setText(MenuActivity.csmobile.mxGetString(cursor, "qts"));
					txtStatus.setText("Separado");

					txtCodPed.setTextColor(getResources().getColor(R.color.separacao_azul_escuro));

					imgBag.setImageDrawable(getResources().getDrawable(R.drawable.blue_bag));

				}else{
					txtQts.setText(MenuActivity.csmobile.mxGetString(cursor, "cnf"));
					txtStatus.setText("Conferido");

					txtCodPed.setTextColor(getResources().getColor(R.color.separacao_vermelho_escuro));

					imgBag.setImageDrawable(getResources().getDrawable(R.drawable.red_bag));
				}



                // Icon rule: grey when the done count (qts in collection, cnf in conference) is 0,
                // red when it differs from qtd, green when equal. For example qtd 10 with cnf 4
                // gives red, and with cnf 10 gives green.
                if (MenuActivity.cAcao.equals("Coletar")) {
					if (MenuActivity.csmobile.mxGetDouble(cursor, "qts") == 0) {
						imgCheck.setImageDrawable(getResources().getDrawable(R.drawable.grey_check));
					} else if (MenuActivity.csmobile.mxGetDouble(cursor, "qts") != MenuActivity.csmobile.mxGetDouble(cursor, "qtd")) {
						imgCheck.setImageDrawable(getResources().getDrawable(R.drawable.red_check));
					} else {
						imgCheck.setImageDrawable(getResources().getDrawable(R.drawable.green_check));
					}
				}else{
					if (MenuActivity.csmobile.mxGetDouble(cursor, "cnf") == 0) {
						imgCheck.setImageDrawable(getResources().getDrawable(R.drawable.grey_check));
					} else if (MenuActivity.csmobile.mxGetDouble(cursor, "cnf") != MenuActivity.csmobile.mxGetDouble(cursor, "qtd")) {
						imgCheck.setImageDrawable(getResources().getDrawable(R.drawable.red_check));
					} else {
						imgCheck.setImageDrawable(getResources().getDrawable(R.drawable.green_check));
					}

                }

            // Text sizes are overridden only for densities exactly 1.0 and 1.5; any other density
            // keeps the sizes from the row layout.
            if (MenuActivity.density == 1.0){
					txtCodPed.setTextSize(22);
					txtQtd.setTextSize(22);
					txtQts.setTextSize(22);
					txtStatus.setTextSize(20);
					txtColeta.setTextSize(20);
				}else{
					if (MenuActivity.density == 1.5){
						txtCodPed.setTextSize(14);
						txtQtd.setTextSize(14);
						txtQts.setTextSize(14);
						txtStatus.setTextSize(10);
						txtColeta.setTextSize(10);
					}
				}

            }
		};
		grPed.setAdapter(cursorAdapter);		
	}


	/**
	 * doInBackground runs off the UI thread and rebuilds mxcnfcfi from the server; onPostExecute,
	 * on the UI thread, fills the header and observations and binds the list. rsConf and
	 * rsDetalhes are kept on the task, so the UI step can read them after the background step.
	 */
	public class CarregarPedidos extends AsyncTask<Void,Integer,Void>{

		private ProgressDialog progressDialog;

		Cursor dsConf;

        ResultSet rsConf,rsDetalhes;


		/**
		 * The progress dialog opened here is dismissed in onPostExecute before the list is bound.
		 */
		@Override
		protected void onPreExecute() {

				progressDialog = MenuActivity.ShowProgress(Confirma_Os_Coleta.this,false);

		}


		@Override
		protected Void doInBackground(Void... voids) {


			// The local table is emptied first so it holds only this lot's rows; if the server
			// query fails afterwards, the table stays empty or partly filled.
			MenuActivity.csmobile.executeSQL("delete from mxcnfcfi");

			// Both queries need cfiqtpipe > 0 and exclude product '99.99.998'. Collection filters
			// cfist2pet on Lote, Impre and Digit, while conference filters cfistapet and also
			// admits Cance and SepaP rows. The lot code is pasted unquoted after trim.
			if (MenuActivity.cAcao.equals("Coletar")){
																								
						rsConf = MenuActivity.service.jdbcExecQuery("select b.cfirprpet, a.cficoripe, a.cfidtcipe, a.cfihrcipe, b.cfistapet, a.cfihseipe, b.cfiprspet, a.cfipetipe,"+
			                                                    " b.cfipedpet, a.cfiproipe, a.cfidesipe, a.cfiembipe, a.cfidseipe, (select c.cfilocEST from mxESTcfi c where a.cfiproipe = c.cfiPROEST AND C.CFITESEST = A.CFITESIPE limit 1) as cfisepipe, a.cfiqtpipe, a.cfiqtdipe,"+
			                                                    " a.sr_recno, (select c.cfimaqlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfimaqlis,"+
			                                                    " b.cfibsepet, (select c.cfibarlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibarlis,"+
			                                                    " (select c.cfiestlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfiestlis,"+
			                                                    " (select c.cfibaflis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibaflis,"+
			                                                    " (select c.cfibpclis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibpclis,"+
			                                                    " (select c.cfipctlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfipctlis,"+
			                                                    " (select c.cfiqpclis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfiqpclis,"+
			                                                    " cfiqtcipe, b.cfireppet, d.cfidesreg, b.cfidvgpet, b.cfiob1pet, b.cfiob2pet, b.cfiob3pet, b.cfiob4pet, b.cfiob5pet from mxipecfi a, mxpetcfi b, mxclicfi c left outer join mxregcfi d on c.cfiregcli = d.cficodreg " +
			                                                    "where a.cfiqtpipe > 0 and a.cfiproipe <> '99.99.998' and a.cfipetipe = b.cficodpet and b.cficlipet = c.cficodcli and b.cfist2pet in ('Lote','Impre','Digit')"+
			                                                   "                 and b.cfibsepet = "+ListaOS.cItemSel.trim());

			}else{



                rsConf = MenuActivity.service.jdbcExecQuery("select a.cfihseipe, a.cficoripe, b.cfirprpet, b.cfiprspet, a.cfipetipe,"+
                                                        " b.cfipedpet, a.cfiproipe, a.cfidesipe, a.cfiembipe, a.cfidseipe, (select c.cfilocEST from mxESTcfi c where a.cfiproipe = c.cfiPROEST AND C.CFITESEST = A.CFITESIPE limit 1) as cfisepipe, a.cfiqtpipe, a.cfiqtdipe,"+
                                                        " a.sr_recno, (select c.cfimaqlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfimaqlis,"+
                                                        " b.cfibsepet, (select c.cfibarlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibarlis,"+
                                                        " (select c.cfiestlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfiestlis,"+
                                                        " (select c.cfibaflis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibaflis,"+
                                                        " (select c.cfibpclis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibpclis," +
                                                        " (select c.cfipctlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfipctlis,"+
                                                        " (select c.cfiqpclis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfiqpclis,"+
                                                        " cfiqtcipe, a.cfidtcipe, a.cfihrcipe, b.cfireppet, b.cfistapet, d.cfidesreg, b.cfidvgpet, b.cfiob1pet, b.cfiob2pet, b.cfiob3pet, b.cfiob4pet, b.cfiob5pet from mxipecfi a, mxpetcfi b, mxclicfi c left outer join mxregcfi d on c.cfiregcli = d.cficodreg "+
                                                        "where a.cfiqtpipe > 0 and a.cfiproipe <> '99.99.998' and a.cfipetipe = b.cficodpet and b.cficlipet = c.cficodcli and b.cfistapet in ('Lote','Impre','Digit','Cance','SepaP')"+
                                                        " and b.cfibsepet = "+ListaOS.cItemSel.trim());

			}

			
			// Walks every server row: jdbcTop positions on the first row and jdbcSkip returns
			// false after the last, giving one local insert per row.
			if (!MenuActivity.service.jdbcIsEmpty(rsConf)){
					
				MenuActivity.service.jdbcTop(rsConf);
					
	        	do{
	        		
	        		String cor = MenuActivity.service.jdbcGetString(rsConf,"cficoripe");
	        		String cBar = MenuActivity.service.jdbcGetString(rsConf,"cfibarlis");
	        		String cPed = MenuActivity.service.jdbcGetString(rsConf,"cfipedpet");
	        		String lCanc = "";
	        		
	        		// lCanc becomes "S" only when cfihrcipe is non-blank and cfiqtcipe parses to
	        		// 0; otherwise it stays "", which is the value the cfiindsep = '' sum in
	        		// GravaCnf selects.
	        		if (!MenuActivity.service.jdbcGetString(rsConf,"cfihrcipe").trim().equals("")){
	        			if (Double.valueOf(MenuActivity.service.jdbcGetString(rsConf,"cfiqtcipe")) == 0){
	        				lCanc = "S";
	        			}
		        	}
	        		
	        		// For a row with a non-blank cficoripe, the barcode is replaced by the one
	        		// found through mxcovcfi for this order and that value; both values are
	        		// escaped for the lookup.
	        		if (!cor.trim().equals("")){
	        			ResultSet rsCov = MenuActivity.service.jdbcExecQuery("select cfibarlis from mxliscfi where cficodlis in (select cfiprocov from mxcovcfi where cfidoccov = '" + sqlLiteral(cPed) + "' and cficodcov = '" + sqlLiteral(cor) + "' limit 1)");
		        		cBar = MenuActivity.service.jdbcGetString(rsCov,"cfibarlis");	        			
	        		}
		     	
	        	// Placeholders are replaced one at a time. Text values go through sqlLiteral
	        	// inside quotes, and numeric ones are pasted bare after a decimal comma becomes a
	        	// dot, so "12,5" is written as 12.5.
	        	String cSql = "insert into mxcnfcfi " +
							"(cficorsep, cfibpcsep, cfipetsep, cfibarsep, cfipedsep, cfiprosep, cfidessep, cfiembsep, cfilocsep, cfiqtdsep, sr_recno, "+
							"cfibsepet, cfiestsep, cfibafsep, cfipctsep, cfidatsep, cfihorsep, cfiqtssep, cficnfsep, cfiqpcsep, cfiprisep, cfirprsep, cfiindsep, cficansep, cfiregsep, diverge"+
							") values ('<cor>', "+
							"'<bpc>', <pet>, '<bar>', <ped>, '<pro>', '<des>', '<emb>', '<loc>', <qtd>, <rec>, "+
							"<bse>, <est>, '<baf>', <pct>, '<dse>', '<hse>', <qts>, <cnf>, <qpc>, '<pri>', '<rpr>','<ind>',<can>,'<reg>','<div>')";
	        	
	        		cSql = cSql.replace("<cor>", sqlLiteral(cor.trim()));
	        		cSql = cSql.replace("<bar>", sqlLiteral(cBar));
	        		cSql = cSql.replace("<ped>", cPed);
	        		cSql = cSql.replace("<bpc>", sqlLiteral(MenuActivity.service.jdbcGetString(rsConf,"cfibpclis")));
	        		cSql = cSql.replace("<baf>", sqlLiteral(MenuActivity.service.jdbcGetString(rsConf,"cfibaflis")));
	        		cSql = cSql.replace("<pri>", sqlLiteral(MenuActivity.service.jdbcGetString(rsConf,"cfiprspet")));
	        		cSql = cSql.replace("<rpr>", sqlLiteral(MenuActivity.service.jdbcGetString(rsConf,"cfirprpet")));
	        		cSql = cSql.replace("<pet>", MenuActivity.service.jdbcGetString(rsConf,"cfipetipe"));
	        		cSql = cSql.replace("<pro>", sqlLiteral(MenuActivity.service.jdbcGetString(rsConf,"cfiproipe")));
	        		cSql = cSql.replace("<des>", sqlLiteral(MenuActivity.service.jdbcGetString(rsConf,"cfidesipe")));
	        		cSql = cSql.replace("<emb>", sqlLiteral(MenuActivity.service.jdbcGetString(rsConf,"cfiembipe")));	
	        		cSql = cSql.replace("<rec>", MenuActivity.service.jdbcGetString(rsConf,"sr_recno").replace(",","."));
        		    cSql = cSql.replace("<bse>", MenuActivity.service.jdbcGetString(rsConf,"cfibsepet").replace(",","."));
	        		cSql = cSql.replace("<est>", MenuActivity.service.jdbcGetString(rsConf,"cfiestlis").replace(",","."));
	        		cSql = cSql.replace("<pct>", MenuActivity.service.jdbcGetString(rsConf,"cfipctlis").replace(",","."));
	        		cSql = cSql.replace("<qpc>", MenuActivity.service.jdbcGetString(rsConf,"cfiqpclis").replace(",","."));
	        		cSql = cSql.replace("<qtd>", MenuActivity.service.jdbcGetString(rsConf,"cfiqtpipe").replace(",","."));
	        		cSql = cSql.replace("<qts>", MenuActivity.service.jdbcGetString(rsConf,"cfiqtdipe").replace(",","."));
	        		cSql = cSql.replace("<cnf>", MenuActivity.service.jdbcGetString(rsConf,"cfiqtcipe").replace(",","."));
	        		cSql = cSql.replace("<dse>", sqlLiteral(MenuActivity.service.jdbcGetString(rsConf,"cfidtcipe")));
	        		cSql = cSql.replace("<hse>", sqlLiteral(MenuActivity.service.jdbcGetString(rsConf,"cfihrcipe")));
	        		cSql = cSql.replace("<ind>", lCanc);
					cSql = cSql.replace("<reg>", sqlLiteral(MenuActivity.service.jdbcGetString(rsConf, "cfidesreg")));
					cSql = cSql.replace("<div>", sqlLiteral(MenuActivity.service.jdbcGetString(rsConf, "cfidvgpet")));

					//Trava a conferencia de cursos ou mercadorias CANCELADAS
					if(MenuActivity.service.jdbcGetString(rsConf, "cfistapet").equals("Cance")){
						cSql = cSql.replace("<can>", "1");
					}else{
						cSql = cSql.replace("<can>", "null");
					}

					// When cfimaqlis is "S", the location column receives the product code instead
					// of the cfisepipe location.
					if(MenuActivity.service.jdbcGetString(rsConf, "cfimaqlis").equals("S")){
						cSql = cSql.replace("<loc>", sqlLiteral(MenuActivity.service.jdbcGetString(rsConf,"cfiproipe")));
					}else{
						cSql = cSql.replace("<loc>", sqlLiteral(MenuActivity.service.jdbcGetString(rsConf,"cfisepipe")));
					}
        		    
        		  MenuActivity.csmobile.executeSQL(cSql);  	      	 
	        	}while(MenuActivity.service.jdbcSkip(rsConf));		
			}			

            // Built after the inserts so the sums include every row just loaded; onPostExecute
            // binds it only when it is not null.
            dsConf = MenuActivity.csmobile.executeQuery(("select cfipedsep, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as qts, " +
                    "sum(cficnfsep) as cnf, 0 as _id, cfiregsep, diverge from mxcnfcfi group by cfipedsep, cfiregsep, diverge"));

            // Header details are fetched only in conference mode, the only mode in which
            // onPostExecute reads rsDetalhes.
            if (!MenuActivity.cAcao.equals("Coletar")) {
                rsDetalhes = MenuActivity.service.jdbcExecQuery(("select cficodbse, to_char(cfidatbse, 'dd/mm/YYYY') as cfidatbse, " +
                        "(select cfinususu from mxusucfi where cficususu = cfisepbse limit 1) as cfisepbse, " +
                        "(select count(*) from mxpetcfi where cfibsepet = cficodbse) as qtd, " +
                        "(select cfiprspet from mxpetcfi where cfibsepet = cficodbse limit 1) as prs, " +
                        "(select cfirprpet from mxpetcfi where cfibsepet = cficodbse limit 1) as rpr " +
                        "from mxbsecfi where cficodbse = " + ListaOS.cItemSel.trim()));
            }

			return null;
		}	


		/**
		 * Runs on the UI thread after the load; the header lines and the observation panel are
		 * filled before the dialog closes and the list is bound.
		 */
		@Override
		protected void onPostExecute(Void result) {


            if (!MenuActivity.cAcao.equals("Coletar")) {

                // Entrega comes from ListaOS.dsBSE and the date and separator name from
                // rsDetalhes; the client lines follow the same lShowCliente switch as the
                // collection header.
                lbLinha3.setTypeface(Typeface.DEFAULT);
                lbLinha1.setText("Entrega " + String.valueOf(MenuActivity.csmobile.mxGetInteger(ListaOS.dsBSE, "cfipetbse")) + "    Data " + MenuActivity.service.jdbcGetString(rsDetalhes, "cfidatbse"));
                lbLinha2.setText("Separado por " + MenuActivity.service.jdbcGetString(rsDetalhes, "cfisepbse"));
				if (MenuActivity.lShowCliente) {
					lbLinha3.setText("Cliente");
					lbLinha4.setText(MenuActivity.csmobile.mxGetString(cursorBSE,"cfifanbse"));
				}else{
					lbLinha3.setVisibility(View.GONE);
					lbLinha4.setVisibility(View.GONE);

				}



            }

            // Observations are taken from the first server row, joined with newlines. With all
            // five blank the text is "\n\n\n\n", which trims to "", so the panel stays hidden.
            if (!MenuActivity.service.jdbcIsEmpty(rsConf)) {
                MenuActivity.service.jdbcTop(rsConf);
                edOBSPET.setText(MenuActivity.service.jdbcGetString(rsConf, "cfiob1pet") + "\n" +
                        MenuActivity.service.jdbcGetString(rsConf, "cfiob2pet") + "\n" +
                        MenuActivity.service.jdbcGetString(rsConf, "cfiob3pet") + "\n" +
                        MenuActivity.service.jdbcGetString(rsConf, "cfiob4pet") + "\n" +
                        MenuActivity.service.jdbcGetString(rsConf, "cfiob5pet"));

				if (!edOBSPET.getText().toString().trim().equals("")) pnOBSPET.setVisibility(View.VISIBLE);

            }

			// Dismissed before binding; CarregaPedidos is skipped when the summary cursor is null.
			progressDialog.dismiss();

            if (dsConf != null) CarregaPedidos(dsConf);

		}

	}


	/**
	 * Sets the diverge flag for one order of the current lot on the server, then locally; cCodPed
	 * and cDiverge must be set before execute.
	 */
	public class GravarDiverge extends AsyncTask<Void,Integer,Void> {
		private ProgressDialog progressDialog;

		public String cDiverge;
		public String cCodPed;

		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(Confirma_Os_Coleta.this,false);
		}

		@Override
		protected Void doInBackground(Void... voids) {

			// cCodPed and cCodLot are pasted unquoted, so both must be numeric text; cDiverge is
			// "S" or "N" from the list checkbox.
			String cSql = "update mxpetcfi set cfidvgpet = '"+cDiverge+"' where cfipedpet = "+cCodPed+" and cfibsepet = "+cCodLot;
			String cErro = MenuActivity.service.jdbcExecSQL(cSql);

			// The local diverge column is updated only when the server call returns "<OK>", so the
			// local copy follows the server.
			if (cErro == "<OK>"){

				cSql = "update mxcnfcfi set diverge = '"+cDiverge+"' where cfipedsep = "+cCodPed;
				MenuActivity.csmobile.executeSQL(cSql);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
				progressDialog.dismiss();
		}
	}	
	
	/**
	 * The caller sets cQtd and dsAux, a cursor on the item's rows, before execute. The server
	 * write must succeed before anything local changes; then the list, the completion sound and
	 * the volume step follow.
	 */
	public class GravaCnf extends AsyncTask<Void,Integer,Void>{
	
		int cPetAux;
		Cursor dsSom;
		String cProAux,cDesAux,cSql,cErro = "<OK>";
		public String cQtd;
		public Cursor dsAux;
		
		ProgressDialog progressDialog;
		Cursor cConf;
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			progressDialog = MenuActivity.ShowProgress(Confirma_Os_Coleta.this,false);		
		}
		

		@Override
		protected Void doInBackground(Void... voids) {
						
			// The item is identified by the cfipetsep, cfiprosep and cfidessep values of the
			// cursor's current row; every update and query below uses the same three keys.
			cPetAux = MenuActivity.csmobile.mxGetInteger(dsAux,"cfipetsep");
			cProAux = MenuActivity.csmobile.mxGetString(dsAux,"cfiprosep");
			cDesAux = MenuActivity.csmobile.mxGetString(dsAux,"cfidessep");
			
			
			//hora atual no servidor sem as frações de segundo - substr(current_time::text,1,8)
			
			cSql = "update mxbsecfi set cfiqtcbse = cfiqtcbse + <qtd>, cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = "+ListaOS.cItemSel.trim()+";";
			// Two statements in one string: the lot totals get cQtd plus the current server date
			// and time and status 'E', and the matching item row gets the same increment; product
			// and description are compared after trim on the server.
			cSql = (cSql + "update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = cfiqtcipe + <qtd> where cfipetipe = <pet> and trim(cfiproipe) = '<pro>' and trim(cfidesipe) = '<des>'").replace("<qtd>",cQtd).replace("<pet>",String.valueOf(cPetAux)).replace("<pro>",sqlLiteral(cProAux)).replace("<des>",sqlLiteral(cDesAux));
			
			// The transaction is opened inside the same batch, and the commit or rollback is sent
			// as a separate call afterwards.
			cSql = "begin transaction;"+cSql;
		
			cErro = MenuActivity.service.jdbcExecSqlAndNotCloseConn(cSql);
						
			if (cErro.equals("<OK>")){

				// After the commit, cErro holds the commit's result; the local update runs in this
				// branch either way.
				cErro = MenuActivity.service.jdbcExecSQL("commit;");

				// The local row gets the same cQtd added to cficnfsep, keyed by pet, product and
				// description without trim, matching the values read from the local cursor.
				cSql = "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = cficnfsep + <qtd> where cfipetsep = <pet> and cfiprosep = '<pro>' and cfidessep = '<des>'";
											
				cSql = cSql.replace("<qtd>",cQtd);
				cSql = cSql.replace("<pet>",String.valueOf(cPetAux));				
				cSql = cSql.replace("<pro>",sqlLiteral(cProAux));
				cSql = cSql.replace("<des>",sqlLiteral(cDesAux));
					
				MenuActivity.csmobile.executeSQL(cSql);
				
				// cConf refreshes the list; dsSom holds this item's cfiqtssep and cficnfsep for
				// the completion test in onPostExecute.
				cConf = MenuActivity.csmobile.executeQuery("select cfipedsep, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as qts, sum(cficnfsep) as cnf, 0 as _id, cfiregsep, diverge from mxcnfcfi group by cfipedsep, cfiregsep, diverge");
				cSql = "select cfiqtssep, cficnfsep from mxcnfcfi where cfipetsep = <pet> and cfiprosep = '<pro>' and cfidessep = '<des>'";						
				cSql = cSql.replace("<pet>",String.valueOf(cPetAux));
				cSql = cSql.replace("<pro>",sqlLiteral(cProAux));
				cSql = cSql.replace("<des>",sqlLiteral(cDesAux));
								
				dsSom = MenuActivity.csmobile.executeQuery(cSql);
				
			}else{

				// On failure the batch is rolled back, and cErro keeps the batch's error text,
				// which onPostExecute shows before returning.
				MenuActivity.service.jdbcExecSQL("rollback;");
			}
		
			return null;
		}
		
	    @Override
	    protected void onPostExecute(Void result) {
	    	
	    	if (progressDialog != null){
	    		progressDialog.dismiss();
	    	}
	    	
	    	// Any error stops here, so the list, the sound and the volume step run only after a
	    	// successful save.
	    	if (!cErro.equals("<OK>")){
	    		
	    		new mxAlert(Confirma_Os_Coleta.this,cErro).Show();
	    		return;
	    	}	
	    	
	    	// The confirm sound plays when this item's cficnfsep has reached its cfiqtssep, for
	    	// example 6 of 6.
	    	if (MenuActivity.csmobile.mxGetInteger(dsSom,"cfiqtssep") == MenuActivity.csmobile.mxGetInteger(dsSom,"cficnfsep")){
	    	
	    			MenuActivity.TocaSom(Confirma_Os_Coleta.this, R.raw.confirm);

	    	}	
	    	
	    	CarregaPedidos(cConf);
	    	
			edCodBar.setText("");
			
			// Sums the whole pet after the save: when cnf is above 0 and equals sep, for example
			// 12 and 12, getVolumes runs with "C"; a pet with cnf 0 never triggers it.
			Cursor dsGet = MenuActivity.csmobile.executeQuery("select sum(cfiqtssep) as sep, sum(cficnfsep) as cnf from mxcnfcfi where cfipetsep = <pet>".replace("<pet>",String.valueOf(cPetAux)));
			int nQTD = MenuActivity.csmobile.mxGetInteger(dsGet,"cnf");
									
			if (nQTD > 0){
				if (nQTD == MenuActivity.csmobile.mxGetInteger(dsGet,"sep")){
					MenuActivity.getVolumes(Confirma_Os_Coleta.this,ListaOS.cItemSel,"C");
				}
			}

			Cursor dsGet1 = MenuActivity.csmobile.executeQuery("select sum(cfiqtssep) as sep, sum(cficnfsep) as cnf from mxcnfcfi where cfiindsep = ''");
			
			MenuActivity.csmobile.mxGetInteger(dsGet1,"cnf");
			MenuActivity.csmobile.mxGetInteger(dsGet1,"sep");

	    }
	}		
	
	/**
	 * Resets the lot's conference on the server in one call and clears the local table only when
	 * that call returns "<OK>"; success closes the screen, failure shows the error and keeps it
	 * open.
	 */
	public class ReiniciaCnf extends AsyncTask<Void,Integer,Void>{
		
		private ProgressDialog progressDialog;
		String cSql = "",cNOS = "",cErro = "<OK>";
		
		@Override
		protected void onPreExecute() {
			
			progressDialog = MenuActivity.ShowProgress(Confirma_Os_Coleta.this,false);
		}		

		@Override
		protected Void doInBackground(Void... voids) {
						
			MenuActivity.csmobile.executeQuery("select distinct cfibsepet from mxcnfcfi");
			
			// The lot code comes from cCodLot, set in onCreate; String.replace swaps every
			// <codbse>, so both statements get it.
			cNOS = cCodLot;
			
			// The lot goes back to status 'D' with its date, time and count cleared, and every
			// item row of the lot's pets has its count, date and time cleared.
			cSql = cSql+"update mxbsecfi set cfistcbse = 'D', cfidicbse = null, cfihicbse = '', cfiqtcbse = 0 where cficodbse = <codbse>;";
			cSql = cSql+"update mxipecfi set cfiqtcipe = 0  , cfidtcipe = null, cfihrcipe = '' where cfipetipe in (select cficodpet from mxpetcfi where cfibsepet = <codbse>);";
				
			cSql = cSql.replace("<codbse>",cNOS);
			
			cErro = MenuActivity.service.jdbcExecSQL(cSql);
			
			if (cErro.equals("<OK>")){
				
				MenuActivity.csmobile.executeSQL("delete from mxcnfcfi");	
			}	
		
			return null;
		}
		
	    @Override
	    protected void onPostExecute(Void result) {
	    
	    	progressDialog.dismiss();
	    	
	    	if (!cErro.equals("<OK>")){
	    		
	    		new mxAlert(Confirma_Os_Coleta.this,cErro).Show();
	    		return;
	    	}
	    		    		    	
	    	finish();
	    }	    	
	    
	    
	}


	/**
	 * The caller sets cContext, codbar, cCodPed and nQtd, then passes the lot code as an Integer.
	 * doInBackground only reads the server list of cancelled item rows; every local lookup,
	 * message and save happens in onPostExecute on the UI thread.
	 */
	public class confVerificaStatusEntrega extends AsyncTask<Object,Integer,Void>{
		public Context cContext;
		public String codbar = "", cCodPed = "";
		public int nQtd = 1;

		ResultSet dsCance;

		int nCodBse;
		boolean lRet;
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(cContext,false);
		}

		@Override
		protected Void doInBackground(Object... objects) {

			// The parameter is cast and unboxed, so it must be an Integer; any other type throws
			// ClassCastException.
			nCodBse = (int) objects[0];

			// Builds a comma list of every distinct local pet followed by "0", for example pets 15
			// and 22 give "15,22,0", and an empty table gives "0", so the server IN list is never
			// empty.
			Cursor dsSql = MenuActivity.csmobile.executeQuery("select distinct cfipetsep from mxcnfcfi");

			dsSql.moveToFirst();

			String cSql = "";

			for (int i = 0;i <= (dsSql.getCount()-1);i++){
				cSql = cSql + MenuActivity.csmobile.mxGetString(dsSql,"cfipetsep") + ",";
				dsSql.moveToNext();
			}

			cSql = cSql + "0";

			// Returns the item rows of the loaded pets whose order status is 'Cance'; an empty
			// result means none of them is cancelled.
			dsCance = MenuActivity.service.jdbcExecQuery("select cfipetipe, cfiproipe, cfiqtpipe from mxipecfi where cfipetipe in (select cficodpet from mxpetcfi where cfistapet = 'Cance' and cficodpet in (<peds>))".replace("<peds>",cSql));

			return null;
		}

		/**
		 * Sums cancelled quantities, marks them locally and builds a pet exclusion list. It then
		 * looks for a row still short of its target, first among items with a blank cficorsep and
		 * then among the rest, and either saves the scan or explains why not.
		 */
		@Override
		protected void onPostExecute(Void result) {

			double nCance = 0.0;
			String cLstPetCance = "";

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// cLstPetCance stays "" when nothing is cancelled; otherwise it lists the cancelled
			// pets and ends with "0".
			if (!MenuActivity.service.jdbcIsEmpty(dsCance)){

				MenuActivity.service.jdbcTop(dsCance);

				while(!MenuActivity.service.jdbcEof(dsCance)){

					nCance = nCance + Double.valueOf(MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe"));

					// Each cancelled server row writes its cfiqtpipe into cficansep of the local
					// rows with the same product and pet.
					MenuActivity.csmobile.executeSQL("update mxcnfcfi set cficansep = <can> where cfiprosep = '<pro>' and cfipetsep = ".replace("<pro>", sqlLiteral(MenuActivity.service.jdbcGetString(dsCance, "cfiproipe"))).replace("<can>", MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe")) + MenuActivity.service.jdbcGetString(dsCance, "cfipetipe"));

					// A pet is appended only when its text is not already in the list, tested as a
					// substring of the whole list.
					if (!cLstPetCance.contains(MenuActivity.service.jdbcGetString(dsCance, "cfipetipe"))) {
						cLstPetCance = cLstPetCance + MenuActivity.service.jdbcGetString(dsCance, "cfipetipe")+",";
					}

					if (!MenuActivity.service.jdbcSkip(dsCance)){
						break;
					}
				}

				cLstPetCance = cLstPetCance + "0";

			}

			// o código lido entra nas consultas como literal SQL
			String cBarSql = codbar.replace("'", "''");

			// primeiro os itens sem cor, depois os itens com cor, ainda com quantidade a conferir
			String cSql = ("select cfipetsep, cfipedsep, cfiprosep, cfidessep, cfiembsep, cfibafsep, cfiqtdsep as cfiqtdsep, cfiqtssep, cfipctsep, cfiqpcsep, sr_recno, cfibarsep, cfibafsep, cfibpcsep, cfiprisep, cfirprsep from mxcnfcfi where trim(cficorsep) = '' and (cfibafsep = '<bar>' or cfibarsep = '<bar>' or cfibpcsep = '<bar>') and cficnfsep < cfiqtssep and cfipetsep not in (" + cLstPetCance + ")").replace("<bar>",cBarSql) + " limit 1";

			// Matches the scan against any of three barcode columns, needs cficnfsep below
			// cfiqtssep, skips the cancelled pets, and takes one row.
			Cursor dsSql = MenuActivity.csmobile.executeQuery(cSql);

			// Only when no blank-cficorsep row matches is the same lookup repeated for rows with a
			// cficorsep.
			if (dsSql.getCount() <= 0){
				cSql = ("select cfipetsep, cfipedsep, cfiprosep, cfidessep, cfiembsep, cfibafsep, cfiqtdsep as cfiqtdsep, cfiqtssep, cfipctsep, cfiqpcsep, sr_recno, cfibarsep, cfibafsep, cfibpcsep, cfiprisep, cfirprsep from mxcnfcfi where trim(cficorsep) <> '' and (cfibafsep = '<bar>' or cfibarsep = '<bar>' or cfibpcsep = '<bar>') and cficnfsep < cfiqtssep and cfipetsep not in (" + cLstPetCance + ")").replace("<bar>",cBarSql) + " limit 1";
				dsSql = MenuActivity.csmobile.executeQuery(cSql);
			}

			// A row was found: all rows of the same order, product, description and packaging are
			// re-read, with their remaining and confirmed sums, so a split item is checked as one.
			if (dsSql.getCount() > 0){

				String cQtd = String.valueOf(nQtd);

				String cPed = MenuActivity.csmobile.mxGetString(dsSql,"cfipedsep");
				String cCodPro = sqlLiteral(MenuActivity.csmobile.mxGetString(dsSql,"cfiprosep"));
				String cDesPro = sqlLiteral(MenuActivity.csmobile.mxGetString(dsSql,"cfidessep"));
				String cEmb = sqlLiteral(MenuActivity.csmobile.mxGetString(dsSql,"cfiembsep"));

				cSql = "select cfipetsep, cfipedsep, cfiprosep, cfidessep, cfiembsep, cfibafsep, cfiqtdsep as cfiqtdsep, cfiqtssep, cfipctsep, cfiqpcsep, sr_recno, cfibarsep, cfibafsep, cfibpcsep, cfiprisep, cfirprsep from mxcnfcfi where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<ped>",cPed).replace("<pro>",cCodPro).replace("<des>",cDesPro).replace("<emb>",cEmb);

				Cursor dsProPed = MenuActivity.csmobile.executeQuery(cSql);

				cSql = "select sum(cfiqtssep - cficnfsep) as total, sum(cficnfsep) as conferido  from mxcnfcfi where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<ped>",cPed).replace("<pro>",cCodPro).replace("<des>",cDesPro).replace("<emb>",cEmb);

				Cursor dsSomaPedPro = MenuActivity.csmobile.executeQuery(cSql);

				// Units per scan: a code equal to cfibpcsep counts cfiqpcsep, else a code equal to
				// cfibafsep counts cfipctsep, else nQtd. The cfibpcsep test comes first.
				if (codbar.equals(MenuActivity.csmobile.mxGetString(dsProPed,"cfibpcsep"))){

					cQtd = MenuActivity.csmobile.mxGetString(dsProPed,"cfiqpcsep");
				}else{


					if (codbar.equals(MenuActivity.csmobile.mxGetString(dsProPed,"cfibafsep"))) {
						cQtd = MenuActivity.csmobile.mxGetString(dsProPed, "cfipctsep");
					}

				}

				// Rejects a scan that would pass the target: remaining 5 with a box code worth 6
				// gives -1 and an alert, while a single unit leaves 4 and is saved. cQtd must be
				// integer text for Integer.valueOf.
				if ((MenuActivity.csmobile.mxGetInteger(dsSomaPedPro, "total") - Integer.valueOf(cQtd)) < 0){

					new mxAlert(Confirma_Os_Coleta.this, "Quantidade acima do esperado.").Show();
					MenuActivity.TocaSom(Confirma_Os_Coleta.this, R.raw.error);
					edCodBar.setText("");

				}else {

					// The screen shows the item including this scan before GravaCnf writes it; if
					// the save then fails, GravaCnf only shows the error.
					MostraDadosItem(dsProPed, dsSomaPedPro, cQtd);

					lAlt = true;

					GravaCnf task = new GravaCnf();

					task.cQtd = cQtd;
					task.dsAux = dsProPed;
					task.execute();
				}
			}else{
				// nada a conferir: procura o produto mesmo já conferido por completo
				cSql = ("select cfipedsep, cfiprosep, cfidessep, cfiembsep, cfibafsep, cfiqtdsep as cfiqtdsep, cfiqtssep, cfipctsep, cfiqpcsep, sr_recno, cfibarsep, cfibafsep, cfibpcsep, cfiprisep, cfirprsep from mxcnfcfi where trim(cficorsep) = '' and (cfibafsep = '<bar>' or cfibarsep = '<bar>' or cfibpcsep = '<bar>') and cfipetsep not in (" + cLstPetCance + ")").replace("<bar>",cBarSql) + " limit 1";

				// Same two-step barcode lookup without the remaining-quantity condition, so a
				// fully confirmed product is still found.
				Cursor dsCnf = MenuActivity.csmobile.executeQuery(cSql);

				if (dsCnf.getCount() <= 0){
					cSql = ("select cfipedsep, cfiprosep, cfidessep, cfiembsep, cfibafsep, cfiqtdsep as cfiqtdsep, cfiqtssep, cfipctsep, cfiqpcsep, sr_recno, cfibarsep, cfibafsep, cfibpcsep, cfiprisep, cfirprsep from mxcnfcfi where trim(cficorsep) <> '' and (cfibafsep = '<bar>' or cfibarsep = '<bar>' or cfibpcsep = '<bar>') and cfipetsep not in (" + cLstPetCance + ")").replace("<bar>",cBarSql) + " limit 1";
					dsCnf = MenuActivity.csmobile.executeQuery(cSql);
				}

				// Outcomes: with no matching row, any cancelled quantity in the lot reloads the
				// list and reports a cancelled delivery, otherwise "not in this order"; with a
				// match, cancelled quantity gives the same reload, otherwise the item shows as
				// already complete. nCance covers the whole lot, not only the scanned product.
				if (dsCnf.getCount() <= 0){
					if (nCance>0){
						CarregarPedidos task = new CarregarPedidos();
						task.execute();
						new mxAlert(Confirma_Os_Coleta.this, "Pedido de entrega cancelado.").Show();
						MenuActivity.TocaSom(Confirma_Os_Coleta.this, R.raw.error);
					}else {
						new mxAlert(Confirma_Os_Coleta.this, "Este produto não consta neste pedido.").Show();
						MenuActivity.TocaSom(Confirma_Os_Coleta.this, R.raw.error);
						edCodBar.setText("");
					}
				}else if (nCance>0){
					// The reload rebuilds mxcnfcfi from the server, so the cancellation marks
					// written above are replaced by the cficansep values CarregarPedidos inserts.
					CarregarPedidos task = new CarregarPedidos();
					task.execute();
					new mxAlert(Confirma_Os_Coleta.this, "Pedido de entrega cancelado.").Show();
					MenuActivity.TocaSom(Confirma_Os_Coleta.this, R.raw.error);
				}else {
					String cPed = MenuActivity.csmobile.mxGetString(dsCnf,"cfipedsep");
					String cCodPro = sqlLiteral(MenuActivity.csmobile.mxGetString(dsCnf,"cfiprosep"));
					String cDesPro = sqlLiteral(MenuActivity.csmobile.mxGetString(dsCnf,"cfidessep"));
					String cEmb = sqlLiteral(MenuActivity.csmobile.mxGetString(dsCnf,"cfiembsep"));

					cSql = "select cfipetsep, cfipedsep, cfiprosep, cfidessep, cfiembsep, cfibafsep, cfiqtdsep as cfiqtdsep, cfiqtssep, cfipctsep, cfiqpcsep, sr_recno, cfibarsep, cfibafsep, cfibpcsep, cfiprisep, cfirprsep from mxcnfcfi where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<ped>",cPed).replace("<pro>",cCodPro).replace("<des>",cDesPro).replace("<emb>",cEmb);

					Cursor dsProPed = MenuActivity.csmobile.executeQuery(cSql);

					cSql = "select sum(cfiqtssep - cficnfsep) as total, sum(cficnfsep) as conferido  from mxcnfcfi where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<ped>",cPed).replace("<pro>",cCodPro).replace("<des>",cDesPro).replace("<emb>",cEmb);

					Cursor dsSomaPedPro = MenuActivity.csmobile.executeQuery(cSql);

					// Passing "0" shows the stored confirmed count unchanged next to the "already
					// complete" alert; nothing is saved on this path.
					MostraDadosItem(dsProPed, dsSomaPedPro, "0");
					new mxAlert(Confirma_Os_Coleta.this, "Produto já conferido na sua totalidade.").Show();
					MenuActivity.TocaSom(Confirma_Os_Coleta.this, R.raw.error);
					edCodBar.setText("");
				}
			}

		}
	}
}

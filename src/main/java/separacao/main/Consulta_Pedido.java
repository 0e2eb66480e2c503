/*
 * Shows the items of one order and lets the user open, check and close it, in the mode held in
 * MenuActivity.cAcao ("Coletar" or "Conferir"). On create, CarregarDadosPedido reads the order's
 * rows through MenuActivity.service and rebuilds the local table mxipecfi in
 * MenuActivity.csmobile. CarregaItensPedido then sets each row's exibir value and binds the list.
 * In Conferir mode, tapping an item runs confVerificaStatusEntrega, which either reloads after
 * finding cancelled quantities or opens SeparaItemActivity with request 99; that result reloads
 * the list. Concluding asks for confirmation and calls MenuActivity.getVolumes, and a request-88
 * RESULT_OK runs EnviaConferencia, which sends one batched SQL script and finishes this activity
 * with RESULT_OK.
 */
package separacao.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.ResultSet;

public class Consulta_Pedido extends Activity {
	
	Button btOk;
	
	TextView lbCODPED;
	TextView lbCLIPED;
	TextView h1;
	TextView h2;
	TextView h3;
	TextView lbNOMREP;
	TextView btRefazerUltima;
	ListView grItens;
	public static View grItemView;
	
	DrawerLayout mDrawerLayout;
	
	/**
	 * Static, so it keeps the last order opened. The nested tasks declare their own cCodPed
	 * fields, which hide this one inside them.
	 */
	public static String cCodPed;
	protected void onResume(){
	    super.onResume();
	}
	

    /**
     * Request 99 reloads the list in either mode, whatever resultCode is. Request 88 sends and
     * closes the conference only in Conferir mode and only on RESULT_OK. Any other request code is
     * ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == 99 && MenuActivity.cAcao.equals("Conferir")) {
    		// The order of this cursor only sets the order of the exibir pass. CarregaItensPedido
    		// runs its own query, ordered by exibir, for display.
    		Cursor cItens = MenuActivity.csmobile.executeQuery("select *, 0 as _id from mxipecfi order by cfiqtcipe");
			CarregaItensPedido(cItens);
		} else if (requestCode == 99 && MenuActivity.cAcao.equals("Coletar")){
    		Cursor cItens = MenuActivity.csmobile.executeQuery("select *, 0 as _id from mxipecfi order by cfiqtcipe");
			CarregaItensPedido(cItens);			
    	} else if (requestCode == 88 && MenuActivity.cAcao.equals("Conferir")) {
			if (resultCode == RESULT_OK)
			{
				EnviaConferencia sEnvia = new EnviaConferencia();
				// With lConcluido set, the task refuses to send while pending rows remain in
				// mxcnfcfi. It also marks the base as 'C' instead of only updating its total.
				sEnvia.lConcluido = true;
				sEnvia.execute();				
			}
    	}
    }
    
    /**
     * Measured height of the list's parent, taken once at the first global layout. 0 means not yet
     * measured.
     */
    int nHeight = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frm_consulta_pedido);
        
        // Keeps the display awake for as long as this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        btOk = (Button) findViewById(R.id.confBtConcluir);
        
        h1 = (TextView) findViewById(R.id.consultaHeader1);
		h2 = (TextView) findViewById(R.id.consultaHeader2);
		h3 = (TextView) findViewById(R.id.consultaHeader3);
        
        btRefazerUltima = (TextView) findViewById(R.id.consultaRefazerUltima);
        lbCODPED = (TextView) findViewById(R.id.consultaPedCOD);
        lbCLIPED = (TextView) findViewById(R.id.consultaPedCLI);
        grItens = (ListView) findViewById(R.id.consultaPedItens);
        
        // Removes the word "Reserva" and surrounding blanks, so "Reserva 123" becomes "123". The
        // result is later put unquoted into SQL as cfipedpet.
        cCodPed = Confirma_Os_Coleta.cPedSel.replace("Reserva", "").trim();

        lbCODPED.setText(cCodPed);
        lbCLIPED.setText("");
        ((TextView)findViewById(R.id.consultaNOMREP)).setText("Olá " + MenuActivity.cNomRep);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.burger_menu,R.string.drawer_open, R.string.drawer_close) {
           @Override
           public void onDrawerClosed(View drawerView ) {
              super.onDrawerClosed(drawerView);
           }
           @Override
           public void onDrawerOpened(View drawerView ) {
              super.onDrawerOpened(drawerView);
           }
        };
        mDrawerLayout.setDrawerListener(actionBarDrawerToggle);
        
        MenuActivity.setNomeSistema(this);
        
        ((ImageView) findViewById(R.id.consultaMenu)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDrawerLayout.openDrawer(Gravity.LEFT);				
			}
		});
        
        LinearLayout cor = (LinearLayout) findViewById(R.id.consultaPedHeader);
    	// In Coletar mode the header is blue, the redo button is hidden and btOk gets no listener.
    	// Only Conferir mode wires redo and conclude.
    	if (MenuActivity.cAcao.equals("Coletar")) {
    		cor.setBackgroundColor(getResources().getColor(R.color.separacao_azul_escuro));
    		btRefazerUltima.setVisibility(View.GONE);
    	} else {
    		cor.setBackgroundColor(getResources().getColor(R.color.separacao_vermelho_escuro));
            
            btRefazerUltima.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// An empty return means there is nothing to redo, so the order is reloaded
					// only when a record key comes back.
					String cRecno = MenuActivity.RefazerUltimaConferencia();
					if (!cRecno.equals("")) {
						CarregarDadosPedido carregaDados = new CarregarDadosPedido();
						carregaDados.execute();
					}
					mDrawerLayout.closeDrawer(Gravity.LEFT);

				}
			});
            
            btOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					ConcluirConferencia();
					
				}
			});
    	}
    	// Item taps act only in Conferir mode. The tapped row's view is passed so the task can
    	// read product, description and packaging from its labels. Integer.valueOf throws
    	// NumberFormatException if cCodLot is not numeric text.
    	grItens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {      
            	if (MenuActivity.cAcao.equals("Conferir")) {
            		confVerificaStatusEntrega conf = new confVerificaStatusEntrega();
            		conf.cContext = Consulta_Pedido.this;
            		conf.view = view;
            		conf.cCodPed = lbCODPED.getText().toString();
            		conf.execute(Integer.valueOf(Confirma_Os_Coleta.cCodLot));
            	}
            }
        });
        
    	// First load. The list appears when the task's onPostExecute calls CarregaItensPedido.
    	CarregarDadosPedido carregaDados = new CarregarDadosPedido();
		carregaDados.execute();
        
    }
    
    @SuppressWarnings("unused")
	private void ConcluirConferencia() {
    	// A row is pending when cficansep is null, cficnfsep is 0 and cfiindsep is empty. Any
    	// pending row blocks the dialog with an alert and the error sound.
    	Cursor c = MenuActivity.csmobile.executeQuery("select cficnfsep as cnf from mxcnfcfi where cficansep is null and cficnfsep = 0 and cfiindsep = ''");
		if (c.getCount() > 0) {
			new mxAlert(this, "Ainda não foram conferidos todos produtos deste pedido.").Show();
			MenuActivity.TocaSom(Consulta_Pedido.this, R.raw.error);
			return;
		}
    	
    	ContextThemeWrapper ctw = new ContextThemeWrapper(Consulta_Pedido.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
		alertDialogBuilder.setMessage("Confirma a conclusão desta conferência ?");
		alertDialogBuilder.setTitle("Concluir conferência");
		// "Sim" hands the selected base ListaOS.cItemSel and the flag "C" to getVolumes. "Não"
		// only closes the dialog.
		alertDialogBuilder.setPositiveButton("Sim",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						MenuActivity.getVolumes(Consulta_Pedido.this, ListaOS.cItemSel, "C");
					}
				});

		alertDialogBuilder.setNegativeButton("Não",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
	}
    
    /**
     * Doubles each single quote so the value stays inside a quoted SQL literal: CX'10 becomes
     * CX''10. A null input returns null.
     */
    private static String sqlText(String value) {
    	return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * For each row of c, sums cfiqtcipe and cfiqtdipe over all rows with the same product,
     * description and packaging. Equal sums above 0 set exibir 2 for the group, and unequal sums
     * above 0 set 1. Groups whose cfiqtcipe sum is 0 keep the exibir left unset by the insert.
     * Example: sums 3 and 3 give 2, sums 2 and 3 give 1. The list is then requeried ordered by
     * exibir, so groups marked 1 come before those marked 2.
     */
    private void CarregaItensPedido(Cursor c)
   	{

   		// Runs getCount times, advancing at the end of each pass. A group with several rows is
   		// updated once per row, with the same result each time.
   		for (int nI = 0;nI<=c.getCount()-1;nI++) {
   			
			Cursor cSoma = MenuActivity.csmobile.executeQuery("select sum(cfiqtcipe) as cfiqtcipe, sum(cfiqtdipe) as cfiqtdipe from mxipecfi where cfiproipe = '" + sqlText(MenuActivity.csmobile.mxGetString(c, "cfiproipe")) + "' and cfidesipe = '" + sqlText(MenuActivity.csmobile.mxGetString(c, "cfidesipe")) + "' and cfiembipe = '" + sqlText(MenuActivity.csmobile.mxGetString(c, "cfiembipe")) + "'");
			String aCmd = "";
			if (MenuActivity.csmobile.mxGetDouble(cSoma, "cfiqtcipe") > 0 &&  MenuActivity.csmobile.mxGetDouble(cSoma, "cfiqtcipe") == MenuActivity.csmobile.mxGetDouble(cSoma, "cfiqtdipe"))
			{
				aCmd = "update mxipecfi set exibir = 2 where cfiproipe = '" + sqlText(MenuActivity.csmobile.mxGetString(c, "cfiproipe")) + "' and cfidesipe = '" + sqlText(MenuActivity.csmobile.mxGetString(c, "cfidesipe")) + "' and cfiembipe = '" + sqlText(MenuActivity.csmobile.mxGetString(c, "cfiembipe")) + "'";
				MenuActivity.csmobile.executeSQL(aCmd);
				
			} else {
				
				if (MenuActivity.csmobile.mxGetDouble(cSoma, "cfiqtcipe") > 0 &&  MenuActivity.csmobile.mxGetDouble(cSoma, "cfiqtcipe") != MenuActivity.csmobile.mxGetDouble(cSoma, "cfiqtdipe"))
				{
					aCmd = "update mxipecfi set exibir = 1 where cfiproipe = '" + sqlText(MenuActivity.csmobile.mxGetString(c, "cfiproipe")) + "' and cfidesipe = '" + sqlText(MenuActivity.csmobile.mxGetString(c, "cfidesipe")) + "' and cfiembipe = '" + sqlText(MenuActivity.csmobile.mxGetString(c, "cfiembipe")) + "'";
					MenuActivity.csmobile.executeSQL(aCmd);
				}               
				
			}
			cSoma.close();
			
			c.moveToNext();
		}

   		// CursorAdapter requires a column named _id, which "0 as _id" supplies.
   		Cursor c1 = MenuActivity.csmobile.executeQuery("select *, 0 as _id from mxipecfi order by exibir");
   		c1.moveToFirst();
           
   		CursorAdapter adapter = new CursorAdapter(Consulta_Pedido.this, c1) {
   			@Override
   			public View newView(Context context, Cursor c, ViewGroup viewGroup) {
   				return LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lista_separacao, viewGroup, false);
   			}
   			@Override
   			public void bindView(View view, Context context, Cursor c) {
	   			TextView lblPro = (TextView) view.findViewById(R.id.listPRO);
				TextView lblDes = (TextView) view.findViewById(R.id.listDES);
				TextView lblEmb = (TextView) view.findViewById(R.id.listEMB);
				TextView lblQtd = (TextView) view.findViewById(R.id.listQTD);
				TextView lblLoc = (TextView) view.findViewById(R.id.listLOC);
				TextView lblEst = (TextView) view.findViewById(R.id.listEST);
				TextView lblSep = (TextView) view.findViewById(R.id.listSEP);   
				TextView lblEst2 = (TextView) view.findViewById(R.id.listEST2);
				TextView lblEst3 = (TextView) view.findViewById(R.id.listEST3); 
				TextView tv4 = (TextView) view.findViewById(R.id.textView4);
				ImageView img = (ImageView) view.findViewById(R.id.listIMG);
				TextView qCan = (TextView) view.findViewById(R.id.listQtdCan);
				TextView tCan = (TextView) view.findViewById(R.id.textViewCan); 
				// The cancelled-quantity pair is shown only when cficansep is above 0.
				// confVerificaStatusEntrega fills that column in mxcnfcfi or mxsepcfi.
				if (MenuActivity.csmobile.mxGetInteger(c, "cficansep") > 0) {
					qCan.setVisibility(View.VISIBLE);
					tCan.setVisibility(View.VISIBLE);
				} else {
					qCan.setVisibility(View.GONE);
					tCan.setVisibility(View.GONE);
				}
				
				
				lblPro.setText(MenuActivity.csmobile.mxGetString(c, "cfiproipe"));
				lblDes.setText(MenuActivity.csmobile.mxGetString(c, "cfidesipe"));
				lblEmb.setText(MenuActivity.csmobile.mxGetString(c, "cfiembipe"));
				ImageView imgView = (ImageView) view.findViewById(R.id.listImgPro);
				MenuActivity.MakeImg(Consulta_Pedido.this, imgView, MenuActivity.csmobile.mxGetString(c, "cfiproipe"));
				
				
				lblLoc.setVisibility(View.GONE);
				lblEst.setVisibility(View.GONE);
				lblEst2.setVisibility(View.GONE);
				lblEst3.setVisibility(View.GONE);
				lblSep.setVisibility(View.GONE);
				
				if (MenuActivity.cAcao.equals("Conferir")) {
					// Precision comes from cfindqipe: with cfindqipe 2 and cfiqtdipe 3 the format
					// is "%.2f", giving "3.00". Commas from the locale are turned into dots.
					// Conferir shows cfiqtdipe/cfiqtcipe, so qtd 5 and qtc 2 with 0 decimals give
					// "Quantidade 5/2". Coletar shows cfiqtpipe/cfiqtdipe.
					lblQtd.setText("Quantidade " + String.format("%." + String.valueOf(MenuActivity.csmobile.mxGetInteger(c, "cfindqipe")) + "f", MenuActivity.csmobile.mxGetDouble(c, "cfiqtdipe")).replace(",", ".") + "/" + String.format("%." + String.valueOf(MenuActivity.csmobile.mxGetInteger(c, "cfindqipe")) + "f", MenuActivity.csmobile.mxGetDouble(c, "cfiqtcipe")).replace(",", "."));
				} else {
					lblQtd.setText("Quantidade " + String.format("%." + String.valueOf(MenuActivity.csmobile.mxGetInteger(c, "cfindqipe")) + "f", MenuActivity.csmobile.mxGetDouble(c, "cfiqtpipe")).replace(",", ".") + "/" + String.format("%." + String.valueOf(MenuActivity.csmobile.mxGetInteger(c, "cfindqipe")) + "f", MenuActivity.csmobile.mxGetDouble(c, "cfiqtdipe")).replace(",", "."));
				}
				
				tv4.setVisibility(View.GONE);
				
				// Only densities of exactly 1.0 or 1.5 change the text sizes. Other densities keep
				// the sizes set in the layout.
				if (MenuActivity.density == 1.0) {
					lblPro.setTextSize(20);
					lblDes.setTextSize(20);
					lblEmb.setTextSize(20);
					lblQtd.setTextSize(18);
					tv4.setTextSize(18);
					tv4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				} else if(MenuActivity.density == 1.5) {
					lblPro.setTextSize(12);
					lblDes.setTextSize(10);
					lblEmb.setTextSize(10);
					lblQtd.setTextSize(12);
					tv4.setTextSize(12);
					tv4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));				
				}
				
				// The "S" indicator takes precedence over the quantities. The quantity checks read
				// integers through mxGetInteger. If cfiqtcipe is 0 the grey icon stays.
				if (MenuActivity.cAcao.equals("Conferir")) {
					img.setImageDrawable(getResources().getDrawable(R.drawable.grey_check)); // NÃO CONFERIDO
					if (MenuActivity.csmobile.mxGetString(c, "cfiindipe").equals("S")) {
						img.setImageDrawable(getResources().getDrawable(R.drawable.red_check)); // CONFERIDO COM ALTERAÇÃO
					} else if (MenuActivity.csmobile.mxGetInteger(c, "cfiqtcipe") > 0 && MenuActivity.csmobile.mxGetInteger(c, "cfiqtcipe") == MenuActivity.csmobile.mxGetInteger(c, "cfiqtdipe")) {
						img.setImageDrawable(getResources().getDrawable(R.drawable.green_check)); // CONFERIDO TOTALMENTE
					} else {
						if (MenuActivity.csmobile.mxGetInteger(c, "cfiqtcipe") > 0 && MenuActivity.csmobile.mxGetInteger(c, "cfiqtcipe") != MenuActivity.csmobile.mxGetInteger(c, "cfiqtdipe")) {
							img.setImageDrawable(getResources().getDrawable(R.drawable.orange_check)); // CONFERIDO PARCIALMENTE							
						}
					}
				} else 
					img.setVisibility(View.GONE);
   			}
   		};

   		grItens.setAdapter(adapter);
   		
   		// Casts the list's parent to LinearLayout, so the layout must keep that parent type.
   		final LinearLayout parentLayout = (LinearLayout) grItens.getParent();
        	   		    
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

	   			@Override
	   			public void onGlobalLayout() {
	   				if (nHeight == 0) {
	   					nHeight = parentLayout.getMeasuredHeight();
	   					// Places the first row half the parent's height down: a parent 800 px tall
	   					// gives a top offset of 400.
	   					grItens.setSelectionFromTop(0, nHeight / 2);				
	   				}
	   			}
		});
		
		if (nHeight > 0) 
			grItens.setSelectionFromTop(0, nHeight / 2);
   	}
    
    /**
     * Builds a single SQL script from the local mxcnfcfi rows and sends it through
     * service.jdbcExecSQL, then closes the activity with RESULT_OK if the reply is "<OK>".
     */
    public class EnviaConferencia extends AsyncTask<Void, Integer, Void> {
		/**
		 * Sentinel for success. onPostExecute shows any other value as an alert and keeps the
		 * activity open.
		 */
		String cErro = "<OK>";
		public boolean lConcluido;
		private ProgressDialog progressDialog;
		private boolean lCompleto;
		
    	@Override
    	protected void onPreExecute(){
    		progressDialog = MenuActivity.ShowProgress(Consulta_Pedido.this, false);
    	}
    	
		@SuppressWarnings("deprecation")
		@Override
		protected Void doInBackground(Void... arg0) {
			String cSql = "";

			int nQtc = 0;
			String sPet = "";
			
			lCompleto = false;
			// Pending here means cficansep = 0, cficnfsep = 0 and cfiindsep empty. Returning with
			// cErro set stops the send before any remote query.
			if (lConcluido) {
				Cursor d = MenuActivity.csmobile.executeQuery("select cficnfsep, sr_recno from mxcnfcfi where cficansep = 0 and cficnfsep = 0 and cfiindsep = ''");
				if (d.getCount() > 0) {
					cErro = "Ainda não foram conferidos todos produtos deste pedido.";
					return null;
				}
			}
			
			// Put unquoted into SQL, so the selected item must be numeric text.
			String cBse = ListaOS.cItemSel.trim();
			
			ResultSet rs = MenuActivity.service.jdbcExecQuery("select cfistcbse from mxbsecfi where cficodbse = " + cBse);
			String cStatus = MenuActivity.service.jdbcGetString(rs, "cfistcbse");

			// A script is built only for base status E or D. Status C, or any other status, sends
			// nothing and leaves cErro as "<OK>", so the activity still finishes with RESULT_OK.
			if (cStatus.equals("E") || cStatus.equals("D")) {
				lCompleto = true;
				// Example: cficnfsep "3" and sr_recno "41" yield "update mxipecfi set cfiqtcipe =
				// 3 where sr_recno = 41;". nQtc accumulates the integer conferred quantities for
				// the base total.
				String cCnf = "update mxipecfi set cfiqtcipe = <qtc> where sr_recno = <rec>;";
				
				Cursor c = MenuActivity.csmobile.executeQuery("select cficnfsep, sr_recno from mxcnfcfi");
				c.moveToFirst();
				
				while (!MenuActivity.csmobile.mxEof(c)) {
					cSql += cCnf.replace("<qtc>",  MenuActivity.csmobile.mxGetString(c, "cficnfsep").replace(",", ".")).replace("<rec>",  MenuActivity.csmobile.mxGetString(c, "sr_recno").replace(",", "."));
					nQtc = nQtc + MenuActivity.csmobile.mxGetInteger(c, "cficnfsep");
					c.moveToNext();
				}
				// One row per cfipedsep/cfipetsep pair, with quantities summed over the pair's
				// items.
				Cursor d = MenuActivity.csmobile.executeQuery("select cfipedsep, cfipetsep, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as qts, sum(cficnfsep) as cnf, sum(cficansep) as can from mxcnfcfi group by cfipedsep, cfipetsep");
				d.moveToFirst();
				
				while (!MenuActivity.csmobile.mxEof(d)) {
					rs = MenuActivity.service.jdbcExecQuery("select cfistapet from mxpetcfi where cficodpet = " + MenuActivity.csmobile.mxGetString(d, "cfipetsep"));
					// Pairs whose remote cfistapet is 'Cance' get no statements and do not set
					// sPet.
					if (!MenuActivity.service.jdbcGetString(rs, "cfistapet").equals("Cance")) {
						sPet = MenuActivity.csmobile.mxGetString(d, "cfipetsep");
						// If qtd equals cnf, the pair and all its items get 'Separ'. If cnf is
						// above 0 but differs, the pair gets 'SepaP', items with cfiqtpipe >
						// cfiqtdipe get 'SepaP' and the rest 'Separ'. If cnf is 0, the pair is
						// reset to 'Digit' and detached, and an mxmpecfi row is inserted. Example:
						// qtd 10 with cnf 4 is partial, cnf 0 is reset, cnf 10 is complete.
						if (MenuActivity.csmobile.mxGetDouble(d, "qtd") != MenuActivity.csmobile.mxGetDouble(d, "cnf")) {
							if (MenuActivity.csmobile.mxGetDouble(d, "cnf") > 0) {
								cSql += "update mxpetcfi set cfistapet = 'SepaP', cfist2pet = 'Confe' where cficodpet = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(d, "cfipetsep")) + ";";
								cSql += "update mxipecfi set cfistaipe = 'SepaP' where cfipetipe = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(d, "cfipetsep")) + " and cfiqtpipe > cfiqtdipe;";
								cSql += "update mxipecfi set cfistaipe = 'Separ' where cfipetipe = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(d, "cfipetsep")) + " and cfiqtdipe >= cfiqtpipe;";							
							} else {
								cSql += "update mxpetcfi set cfirprpet = '', cfistapet = 'Digit', cfist2pet = '', cfidvgpet = 'I', cfibsepet = 0 where cficodpet = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(d, "cfipetsep")) + ";";
								cSql += "update mxipecfi set cfistaipe = 'Digit' where cfipetipe = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(d, "cfipetsep")) + ";";
								// The new cficodmpe is the highest code for the same cfipetmpe
								// plus 1, or 1 when none exists yet.
								cSql += "insert into mxmpecfi (cficodmpe,cficplmpe,cfipetmpe,cfinljmpe,cfistampe,cfidatmpe,cfihormpe) values ((select coalesce(max(cficodmpe),0)+1 from mxmpecfi where cfipetmpe = " +  String.valueOf(MenuActivity.csmobile.mxGetInteger(d, "cfipetsep")) + "), 'Produto indisponível', " + String.valueOf(MenuActivity.csmobile.mxGetInteger(d, "cfipetsep")) + ", (select trim(cfivalcfg)::int from mxcfgcfi where cficmpcfg = 'CFINLJCFG'), 'Lote', current_date, substr(current_time::text,1,8));";
							}
						} else {
							cSql += "update mxpetcfi set cfistapet = 'Separ', cfist2pet = 'Confe' where cficodpet = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(d, "cfipetsep")) + ";";
							cSql += "update mxipecfi set cfistaipe = 'Separ' where cfipetipe = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(d, "cfipetsep")) + ";";
						}
					}
					if (!d.moveToNext())
						break;
				}
			
				// 'E' is written first. When concluding, the later statement in the same script
				// sets 'C' with the current date and time and the total nQtc.
				cSql += "update mxbsecfi set cfistcbse = 'E' where cficodbse = " + cBse +  ";";
				if (lConcluido) {
					// sPet holds the cfipetsep of the last non-cancelled pair, so this movement is
					// written only if at least one pair was processed.
					if (!sPet.equals("")) cSql += MenuActivity.GrvMpe("5 - Liberado para faturamento", Integer.valueOf(sPet));
					cSql += "update mxbsecfi set cfidfcbse = current_date, cfihfcbse = substr(current_time::text,1,8), cfistcbse = 'C', cfiqtcbse = " + String.valueOf(nQtc) +  " where cficodbse = " + cBse;
				} else
					cSql += "update mxbsecfi set cfiqtcbse = " + String.valueOf(nQtc) + " where cficodbse = " + cBse;
				// The whole script goes in one call, and its reply replaces the sentinel.
				cErro = MenuActivity.service.jdbcExecSQL(cSql);
			} else {
				if (MenuActivity.service.jdbcGetString(rs, "cfistcbse").equals("C")) {
					lCompleto = true;
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			
			if (!cErro.equals("<OK>")) {
				new mxAlert(Consulta_Pedido.this, cErro).Show();
				return;
			}
	        
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			Consulta_Pedido.this.finish();
		}

	}
    
    @SuppressWarnings("deprecation")
	public class CarregarDadosPedido extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;
        /**
         * Read from lbCODPED in onPreExecute because views belong to the UI thread and
         * doInBackground runs off it.
         */
        private String cCodPed;
        ResultSet rsPET; ResultSet rsIPE;
        
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	progressDialog = MenuActivity.ShowProgress(Consulta_Pedido.this, false);
        	cCodPed = lbCODPED.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
        	
        	// Dropping and recreating the table leaves only this order's items. The insert below
        	// fills neither exibir nor cficansep.
        	MenuActivity.csmobile.executeSQL("drop table if exists mxipecfi");
        	MenuActivity.csmobile.executeSQL("CREATE TABLE mxipecfi (    cfipetipe integer,    cfiproipe text,    cfidesipe text,    cfiembipe text,    cfiindipe text,    cfiqtcipe Double,    cfiqtdipe Double,    cfiqtpipe Double,    exibir    integer,    cfindqipe integer,    cficansep Double)");

        	// INICIALIZA VALORES NULOS 
        	String cCodPet = "0";
        	String cIndicador = "";
        	// Excludes 'Cance' rows. Items are loaded for the single cficodpet that jdbcGetString
        	// reads from this result.
        	rsPET = MenuActivity.service.jdbcExecQuery("select cficlipet, cfifanpet, cficodpet, cfiprspet, cfirprpet, cfipedpet from mxpetcfi where cfistapet <> 'Cance' and cfipedpet = " + cCodPed);
			cCodPet = MenuActivity.service.jdbcGetString(rsPET, "cficodpet");
			String aCmd = "";

			if (MenuActivity.cAcao.equals("Coletar")) {
				// Items with cfiqtpipe > 0 only. cfindqipe, the decimal count used in the list, is
				// looked up through mxliscfi and mxembcfi.
				rsIPE = MenuActivity.service.jdbcExecQuery("select cfipetipe,cfiproipe,cfidesipe,cfiembipe,cfiqtpipe,cfiqtcipe,cfiqtdipe, (select cfindqemb from mxembcfi where cficodemb = (select cfiemblis from mxliscfi where cficodlis = cfiproipe)) as cfindqipe from mxipecfi" + " where cfiqtpipe > 0 and cfipetipe = " + cCodPet);
			} else {
				rsIPE = MenuActivity.service.jdbcExecQuery("select cfipetipe,cfiproipe,cfidesipe,cfiembipe,cfiqtpipe,cfiqtcipe,cfiqtdipe, (select cfindqemb from mxembcfi where cficodemb = (select cfiemblis from mxliscfi where cficodlis = cfiproipe)) as cfindqipe from mxipecfi" + " where cfiqtpipe > 0 and cfipetipe = " + cCodPet);
			}

			if (!MenuActivity.service.jdbcIsEmpty(rsIPE)) {
				MenuActivity.service.jdbcTop(rsIPE);
				while (true) {
					String cCodPetIpe = MenuActivity.service.jdbcGetString(rsIPE, "cfipetipe").replace(",", ".");
					String cCodPro = MenuActivity.service.jdbcGetString(rsIPE, "cfiproipe");
					String cCodDes = MenuActivity.service.jdbcGetString(rsIPE, "cfidesipe");
					String cCodEmb = MenuActivity.service.jdbcGetString(rsIPE, "cfiembipe");
					
					// In Conferir mode, copies cfiindsep from the matching local mxcnfcfi row, or
					// an empty string when none matches. A value of "S" later selects the red
					// icon.
					if (MenuActivity.cAcao.equals("Conferir")) {
						Cursor c = MenuActivity.csmobile.executeQuery("select cfiindsep from mxcnfcfi where cfipetsep = " + cCodPetIpe + " and cfiprosep = '" + sqlText(cCodPro)  + "' and cfidessep = '" + sqlText(cCodDes)  + "' and cfiembsep = '" + sqlText(cCodEmb) + "'");
						cIndicador = "";
						if (c.getCount() > 0)
							cIndicador = MenuActivity.csmobile.mxGetString(c,"cfiindsep");
						c.close();
					}					
					
					aCmd = "insert into mxipecfi (cfiindipe,cfipetipe,cfiproipe,cfidesipe,cfiembipe,cfiqtpipe,cfiqtcipe,cfiqtdipe,cfindqipe) values " + 
							"('<ind>',<pet>,'<pro>','<des>','<emb>',<qtp>,<qtc>,<qtd>,<ndq>)";
					
					// Text values pass through sqlText. Numeric values only have commas turned
					// into dots, so "2,5" is stored as 2.5.
					aCmd = 	aCmd.replace("<pet>", cCodPetIpe)
								.replace("<pro>", sqlText(MenuActivity.service.jdbcGetString(rsIPE, "cfiproipe")))
								.replace("<des>", sqlText(MenuActivity.service.jdbcGetString(rsIPE, "cfidesipe")))
								.replace("<emb>", sqlText(MenuActivity.service.jdbcGetString(rsIPE, "cfiembipe")))
								.replace("<ind>", sqlText(cIndicador))
								.replace("<qtp>", MenuActivity.service.jdbcGetString(rsIPE, "cfiqtpipe").replace(",", "."))
								.replace("<qtc>", MenuActivity.service.jdbcGetString(rsIPE, "cfiqtcipe").replace(",", "."))
								.replace("<qtd>", MenuActivity.service.jdbcGetString(rsIPE, "cfiqtdipe").replace(",", "."))							
								.replace("<ndq>", MenuActivity.service.jdbcGetString(rsIPE, "cfindqipe").replace(",", "."));
					
					MenuActivity.csmobile.executeSQL(aCmd);
					
					MenuActivity.getImg(cCodPro);

					// A false return from jdbcSkip means no more rows and ends the loop.
					if (!MenuActivity.service.jdbcSkip(rsIPE)) break;
				}
			}

        	
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	if (progressDialog != null)
        		progressDialog.dismiss();
        	
        	
        	h3.setVisibility(View.VISIBLE);

        	if (!MenuActivity.lShowCliente) {
        		Cursor c = MenuActivity.csmobile.executeQuery("select cfiregsep from mxcnfcfi where cfipedsep = " + MenuActivity.service.jdbcGetString(rsPET, "cfipedpet"));
        		h3.setText(MenuActivity.csmobile.mxGetString(c, "cfiregsep"));
        	}
			
			// Conferir with lShowCliente shows the client fields and "Local", plus "Prisma" when
			// lUtilizaPrisma is set. Conferir without lShowCliente shows prism and local only with
			// lUtilizaPrisma, otherwise the label stays as set in onCreate. Coletar shows the
			// client fields only when lShowCliente is set.
			if (!MenuActivity.service.jdbcIsEmpty(rsPET)) {
				
				if (MenuActivity.cAcao.equals("Conferir")) {
					if (MenuActivity.lShowCliente) {
						if (MenuActivity.lUtilizaPrisma)
							lbCLIPED.setText(MenuActivity.service.jdbcGetString(rsPET, "cficlipet").trim() + " - " + MenuActivity.service.jdbcGetString(rsPET, "cfifanpet").trim() + "\nPrisma " + MenuActivity.service.jdbcGetString(rsPET, "cfiprspet").trim() + "\nLocal " + MenuActivity.service.jdbcGetString(rsPET, "cfirprpet").trim());
						else
							lbCLIPED.setText(MenuActivity.service.jdbcGetString(rsPET, "cficlipet").trim() + " - " + MenuActivity.service.jdbcGetString(rsPET, "cfifanpet").trim() + "\nLocal " + MenuActivity.service.jdbcGetString(rsPET, "cfirprpet").trim());
					} else {
						if (MenuActivity.lUtilizaPrisma)
							lbCLIPED.setText("Prisma " + MenuActivity.service.jdbcGetString(rsPET, "cfiprspet").trim() + "\nLocal " + MenuActivity.service.jdbcGetString(rsPET, "cfirprpet").trim());
					}
				} else if (MenuActivity.lShowCliente)
					lbCLIPED.setText(MenuActivity.service.jdbcGetString(rsPET, "cficlipet").trim() + " - " + MenuActivity.service.jdbcGetString(rsPET, "cfifanpet").trim());
			}
			
			// Rebuilds the list from the freshly filled table.
			Cursor cItens = MenuActivity.csmobile.executeQuery("select *, 0 as _id from mxipecfi order by cfiqtcipe");
			CarregaItensPedido(cItens);
	    }
    }

    
    @SuppressWarnings("deprecation")
	public class confVerificaStatusEntrega extends AsyncTask<Object, Integer, Void> {
        ProgressDialog progressDialog;
        public Context cContext;
        public View view;
        /**
         * Empty on the item-tap path, so the tapped row's labels identify the item. A non-empty
         * value makes onPostExecute look the item up by barcode in mxsepcfi instead.
         */
        public String codbar = "";
        public String cCodPed = "";
        boolean lRet;
        int nCodBse;
        public boolean lStartActivity = true;
        ResultSet dsCance;
        
        @Override
        protected void onPreExecute() {
        	progressDialog = MenuActivity.ShowProgress(cContext, false);
        }

        @Override
        protected Void doInBackground(Object... params) {
        	nCodBse = (Integer) params[0];

        	// Only the remote query runs in the background. The local writes happen in
        	// onPostExecute on the UI thread.
        	dsCance = MenuActivity.service.jdbcExecQuery("select cfipetipe, cfiproipe, cfiqtpipe from mxipecfi where cfipetipe in (select cficodpet from mxpetcfi where cfistapet = 'Cance' and cfibsepet = " + String.valueOf(nCodBse) + ")");
                        
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	if (progressDialog != null)
        		progressDialog.dismiss();
        	
        	double nQtd = 0;
			String cSql = "";
			
        	if (!MenuActivity.service.jdbcIsEmpty(dsCance)) {
            	MenuActivity.service.jdbcTop(dsCance);
            	while (true) {
            		if (MenuActivity.service.jdbcEof(dsCance)) break;
            		// Sums cfiqtpipe over all cancelled items: rows of 2 and 1.5 give 3.5, which
            		// takes the reload path.
            		nQtd = nQtd + Double.valueOf(MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe"));
            		if (MenuActivity.cAcao.equals("Coletar"))
            			cSql = "update mxsepcfi set cficansep = " + MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe") + " where cfiprosep = '<pro>' and cfipetsep = ".replace("<pro>", sqlText(MenuActivity.service.jdbcGetString(dsCance, "cfiproipe"))) + MenuActivity.service.jdbcGetString(dsCance, "cfipetipe");
            		else
            			cSql = "update mxcnfcfi set cficansep = " + MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe") + " where cfiprosep = '<pro>' and cfipetsep = ".replace("<pro>", sqlText(MenuActivity.service.jdbcGetString(dsCance, "cfiproipe"))) + MenuActivity.service.jdbcGetString(dsCance, "cfipetipe");

            		MenuActivity.csmobile.executeSQL(cSql);
            		if (!MenuActivity.service.jdbcSkip(dsCance)) break;
            	}
        	}
        	
        	// Any cancelled quantity reloads the order and alerts instead of opening the item.
        	if (nQtd > 0) {
        		CarregarDadosPedido carregaDados = new CarregarDadosPedido();
        		carregaDados.execute();
        		new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.").Show();
				MenuActivity.TocaSom(Consulta_Pedido.this, R.raw.error);
        	} else {        		
            	String cDes = "";
        		String cPro = "";
        		String cEmb = "";
        		String cQtd = "";
        		String cSep = "";
        		// The labels identify the item. The quantities read from the labels are then
        		// replaced by sums from the local table.
        		if (codbar.trim() == "") {
        			TextView lblDes = (TextView) view.findViewById(R.id.listDES);
        			TextView lblPro = (TextView) view.findViewById(R.id.listPRO);
        			TextView lblEmb = (TextView) view.findViewById(R.id.listEMB);
        			TextView lblQtd = (TextView) view.findViewById(R.id.listQTD);
        			TextView lblSep = (TextView) view.findViewById(R.id.listSEP);
        			cDes = lblDes.getText().toString();
        			cPro = lblPro.getText().toString();
        			cEmb = lblEmb.getText().toString();
        			cQtd = lblQtd.getText().toString();
        			cSep = lblSep.getText().toString();
                    Cursor c = null;
        			if (MenuActivity.cAcao.equals("Coletar"))
        				c = MenuActivity.csmobile.executeQuery("select cfidessep, cfiprosep, cfiembsep, sum(cfiqtdsep) as cfiqtdsep, sum(cfiqtssep) as cfiqtssep from mxsepcfi where cfiprosep='" + sqlText(cPro) + "' and cfidessep='" + sqlText(cDes) + "' and cfiembsep='" + sqlText(cEmb) + "'");
        			else
        				c = MenuActivity.csmobile.executeQuery("select cfidessep, cfiprosep, cfiembsep, sum(cfiqtssep) as cfiqtdsep, sum(cficnfsep) as cfiqtssep from mxcnfcfi where cfiprosep='" + sqlText(cPro) + "' and cfidessep='" + sqlText(cDes) + "' and cfiembsep='" + sqlText(cEmb) + "'");
        			cQtd = MenuActivity.csmobile.mxGetString(c, "cfiqtdsep");
        			cSep = MenuActivity.csmobile.mxGetString(c, "cfiqtssep");
        		} else {
        			// Matches the code against any of three barcode columns and sums the
        			// quantities of all matching rows.
        			Cursor c = MenuActivity.csmobile.executeQuery("select cfidessep, cfiprosep, cfiembsep, sum(cfiqtdsep) as cfiqtdsep, sum(cfiqtssep) as cfiqtssep from mxsepcfi where cfibarsep = '<bar>' or cfibpcsep = '<bar>' or cfibafsep = '<bar>'".replace("<bar>", sqlText(codbar)));
        			cDes = MenuActivity.csmobile.mxGetString(c, "cfidessep");
        			cPro = MenuActivity.csmobile.mxGetString(c, "cfiprosep");
        			cEmb = MenuActivity.csmobile.mxGetString(c, "cfiembsep");
        			cQtd = MenuActivity.csmobile.mxGetString(c, "cfiqtdsep");
        			cSep = MenuActivity.csmobile.mxGetString(c, "cfiqtssep");
        		}  
        		
        		Intent i = new Intent(cContext, SeparaItemActivity.class);
        		i.putExtra("PROITE", cPro);
        	    i.putExtra("DESITE", cDes);
        	    i.putExtra("EMBITE", cEmb);
        	    i.putExtra("QTDSEP", cQtd);
        	    i.putExtra("QTSSEP", cSep);
        	    i.putExtra("CODPED", cCodPed);
        	    i.putExtra("CODBAR", codbar);       	    
        	    // This is the enclosing activity's startActivityForResult, so request 99 comes
        	    // back to Consulta_Pedido.onActivityResult, which reloads the list.
        	    startActivityForResult(i, 99);
        	}
        }
	}

}

/*
 * Builds a screen of square order tiles for checking separated items against ordered quantities.
 * On creation it sizes the tiles from the display width and starts a background task. That task
 * clears the local mxcnfcfi table, copies the pending item lines for the selected base
 * (ListaOS.cItemSel) from the remote database into it, and reads it back. On the UI thread each
 * local row goes to CriaPnPedido, which adds one tile per order or adds the row's separated amount
 * to that order's existing tile, starting a new row after three tiles. The fields aPedAux, nQtdPnl
 * and pnHorizontal carry this state between calls, and tapping a tile opens the order's detail
 * screen.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.sql.ResultSet;

public class Conferencia extends Activity {
	
	ScrollView scOper;
	LinearLayout pnOper, pnHorizontal;
	LinearLayout.LayoutParams lpPedAux;
	DisplayMetrics dmAux;
	/**
	 * List of order codes that already have a tile, each followed by '#', e.g. "12#34#";
	 * CriaPnPedido appends to it and checks membership against it.
	 */
	String aPedAux;
	/**
	 * nQtdPnl is one more than the tiles in the current row (1 right after a row is created, 4
	 * after three tiles); nLenAux is the tile side in pixels.
	 */
	int nQtdPnl, nLenAux;
	/**
	 * Tiles per row; a new row starts once nQtdPnl exceeds this.
	 */
	final int nQtdIte = 3;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);        
        setContentView(R.layout.conferencia);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		pnOper = (LinearLayout) findViewById(R.id.conferenciaOperacoes);
		scOper = (ScrollView) findViewById(R.id.conferenciaScroll);
		TextView txtPROITE = (TextView) findViewById(R.id.conferenciaPROITE);
		TextView txtDESITE = (TextView) findViewById(R.id.conferenciaDESITE);
		TextView txtEMBITE = (TextView) findViewById(R.id.conferenciaEMBITE);
		TextView txtQTDITE = (TextView) findViewById(R.id.conferenciaQTDITE);
		TextView txtPEDITE = (TextView) findViewById(R.id.conferenciaPEDITE);
		TextView txtBARITE = (TextView) findViewById(R.id.conferenciaBARITE);
		EditText edtCODBAR = (EditText) findViewById(R.id.conferenciaCODBAR);
		LinearLayout pnDadosItem = (LinearLayout) findViewById(R.id.conferenciaPnDadosItem);
	
		// When orders are displayed the item data panel is hidden, leaving only the tile area.
		if (ListaOS.lExibirPedidos)
			pnDadosItem.setVisibility(View.GONE);
		
		nQtdPnl = 0;	
		aPedAux = "";
		
		// three order tiles per row
		dmAux = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dmAux);
		// The square side is one third of the screen width minus one pixel, e.g. 720 px wide gives
		// 720 / 3 - 1 = 239 px.
		nLenAux = (dmAux.widthPixels / 3 ) - 1;
		lpPedAux = new LinearLayout.LayoutParams(nLenAux,nLenAux);
		lpPedAux.setMargins(0, 0, 2, 2);
		
		// Started only after the layout params and counters are set, because onPostExecute uses
		// them to build the tiles.
		new atConferencia().execute();
    
    }
    
    /**
     * Loads data off the UI thread and builds the tiles on it; rsConf and dsConf carry results
     * from doInBackground to onPostExecute.
     */
    private class atConferencia extends AsyncTask<Void, Integer, Void> {
    	
    	ResultSet rsConf;
    	Cursor dsConf;
    	private ProgressDialog progressDialog;
    	
        @Override 
        protected void onPreExecute() {
        	// The dialog stays up until onPostExecute has built the tiles.
        	progressDialog = MenuActivity.ShowProgress(Conferencia.this, false); 
        	progressDialog.setIndeterminate(true);
        }
        
        @Override
        protected Void doInBackground(Void... params) {       
        	       	
        	// The local table is emptied first so the tiles reflect only the rows copied below;
        	// otherwise rows from an earlier run would be counted again in the sums.
        	MenuActivity.csmobile.executeSQL("delete from mxcnfcfi");
        	
        	// When orders are displayed every item line with an ordered quantity above zero is
        	// read; otherwise only lines whose remaining quantity (cfiqtpipe - cfiqtdipe) is still
        	// positive. In both cases cfiqtdipe comes back as that remaining quantity, and the
        	// subqueries take the first matching stock location and list fields per product.
        	if (ListaOS.lExibirPedidos) {
        		rsConf = MenuActivity.service.jdbcExecQuery("" +
    					"select a.cfipetipe, a.cfiproipe, a.cfidesipe, a.cfiembipe, " +
    					"(select c.cfilocEST from mxESTcfi c where a.cfiproipe = c.cfiPROEST AND C.CFITESEST = A.CFITESIPE limit 1) as cfisepipe, (a.cfiqtpipe - a.cfiqtdipe) as cfiqtdipe, a.sr_recno, " +
    					"(select c.cfimaqlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfimaqlis, b.cfibsepet, " +
    					"(select c.cfibarlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibarlis, " +
    					"(select c.cfiestlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfiestlis, " +
    					"(select c.cfibaflis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibaflis, " +
    					"(select c.cfipctlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfipctlis " +
    					"from mxipecfi a, mxpetcfi b " +
    					"where a.cfiqtpipe > 0 and a.cfipetipe = b.cficodpet and b.cfist2pet = 'Digit' and b.cfibsepet = " + ListaOS.cItemSel.trim());
     	    } else {
			 rsConf = MenuActivity.service.jdbcExecQuery("" +
					"select a.cfipetipe, a.cfiproipe, a.cfidesipe, a.cfiembipe, " +
					"(select c.cfilocEST from mxESTcfi c where a.cfiproipe = c.cfiPROEST AND C.CFITESEST = A.CFITESIPE limit 1) as cfisepipe, (a.cfiqtpipe - a.cfiqtdipe) as cfiqtdipe, a.sr_recno, " +
					"(select c.cfimaqlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfimaqlis, b.cfibsepet, " +
					"(select c.cfibarlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibarlis, " +
					"(select c.cfiestlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfiestlis, " +
					"(select c.cfibaflis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibaflis, " +
					"(select c.cfipctlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfipctlis " +
					"from mxipecfi a, mxpetcfi b " +
					"where a.cfipetipe = b.cficodpet and b.cfist2pet = 'Digit' and a.cfiqtpipe > 0 and (a.cfiqtpipe - a.cfiqtdipe) > 0 and a.cfiqtpipe <> a.cfiqtdipe and b.cfibsepet = " + ListaOS.cItemSel.trim());
		    }
        
        	// Rows are copied only when the remote result is not empty; jdbcTop positions at the
        	// first row and the loop ends when jdbcSkip returns false.
        	if (!MenuActivity.service.jdbcIsEmpty(rsConf)) {
        		MenuActivity.service.jdbcTop(rsConf);
        		do {
        			String cCommand = "";
        			// Each remote row becomes one local record whose cfiqtdsep holds the remaining
        			// quantity and whose cfiqtssep and cficnfsep start at 0; numeric placeholders
        			// are left unquoted.
        			cCommand = "insert into mxcnfcfi (cfibarsep, cfipedsep, cfiprosep, cfidessep, cfiembsep, cfilocsep, cfiqtdsep, sr_recno, cfibsepet, cfiestsep, cfibafsep, cfipctsep, cfidatsep, cfiqtssep, cficnfsep) values " +
        			"('<bar>', <ped>, '<pro>', '<des>', '<emb>', '<loc>', <qtd>, <rec>, <bse>, <est>, '<baf>', <pct>, '', <qts>, 0)";
        			// quoted text values have their single quotes doubled
        			cCommand = cCommand.
        			replace("<bar>",MenuActivity.service.jdbcGetString(rsConf, "cfibarlis").replace("'", "''")).
        			replace("<baf>",MenuActivity.service.jdbcGetString(rsConf, "cfibaflis").replace("'", "''")).
					replace("<ped>",MenuActivity.service.jdbcGetString(rsConf, "cfipetipe")).
					replace("<pro>",MenuActivity.service.jdbcGetString(rsConf, "cfiproipe").replace("'", "''")).
					replace("<des>",MenuActivity.service.jdbcGetString(rsConf, "cfidesipe").replace("'", "''")).
					replace("<emb>",MenuActivity.service.jdbcGetString(rsConf, "cfiembipe").replace("'", "''")).
					replace("<qtd>",MenuActivity.service.jdbcGetString(rsConf, "cfiqtdipe").replace(",", ".")).
					replace("<rec>",MenuActivity.service.jdbcGetString(rsConf, "sr_recno").replace(",", ".")).
					replace("<bse>",MenuActivity.service.jdbcGetString(rsConf, "cfibsepet").replace(",", ".")).
					replace("<est>",MenuActivity.service.jdbcGetString(rsConf, "cfiestlis").replace(",", ".")).
					replace("<pct>",MenuActivity.service.jdbcGetString(rsConf, "cfipctlis").replace(",", ".")).
					replace("<qts>","0");
        			
        			// For products flagged S in cfimaqlis the product code itself is stored as the
        			// location; other products get the stock location from the subquery.
        			if (MenuActivity.service.jdbcGetString(rsConf, "cfimaqlis").equals("S"))
        				cCommand = cCommand.replace("<loc>",MenuActivity.service.jdbcGetString(rsConf, "cfiproipe").replace("'", "''"));
        			else 
        				cCommand = cCommand.replace("<loc>",MenuActivity.service.jdbcGetString(rsConf, "cfisepipe").replace("'", "''"));
        		
        			MenuActivity.csmobile.executeSQL(cCommand);
        		} while (MenuActivity.service.jdbcSkip(rsConf));
        	}
        	
        	// Read back in full so the UI thread builds the tiles from the local copy in table
        	// order.
        	dsConf = MenuActivity.csmobile.executeQuery("select * from mxcnfcfi");
        	
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
        	
        	// A null or empty cursor leaves the tile area empty, but the dialog is still dismissed
        	// below.
        	if ((dsConf != null) && (dsConf.getCount() > 0)) {
        		dsConf.moveToFirst();
        		do {
        			
        			// A new row starts for the first record and once the current row holds three
        			// tiles: nQtdPnl goes 1, 2, 3, 4 as tiles are added, and 4 > nQtdIte triggers
        			// the next row.
        			if ((nQtdPnl > (nQtdIte)) || (nQtdPnl == 0)) {
	        			pnHorizontal = new LinearLayout(Conferencia.this);
	        			pnHorizontal.setOrientation(LinearLayout.HORIZONTAL);
	        			pnOper.addView(pnHorizontal);
	        			nQtdPnl = 1;
        			}      			
	        		
        			// lNovo is false here, so the separated amount comes from the row's own
        			// cficnfsep and cfiqtssep and nFator is not used.
        			CriaPnPedido(dsConf, false,"0");
        			
	        	} while (dsConf.moveToNext());
        	}
        	if (dsConf != null) dsConf.close();
            
            progressDialog.dismiss();
        	
        }
    }
    
    /**
     * Adds or updates the tile for the order in the cursor's current row. The tile's text and tag
     * both carry order, total quantity and separated amount; the wrapper panel's tag holds only
     * the order code, which the search below matches.
     */
    private void CriaPnPedido(Cursor cDataset, boolean lNovo, String nFator) {
    	
    	LinearLayout pnPedido;
        TextView txtCODPED;
        String cSep;
    	
    	// Wrapping with '#' matches whole codes only: with aPedAux "12#34#", order 4 tests "#4#"
    	// against "#12#34#" and is not found, while 34 is.
    	if (("#" + aPedAux).contains("#" + MenuActivity.csmobile.mxGetString(cDataset,"cfipedsep") + "#")) {
    		
    		TextView txtAux = null, txtQtd;
    		
    		// Scans every row and every tile for the wrapper tagged with this order code; the
    		// tile's TextView is that wrapper's first child.
    		for (int i = 0; i <= pnOper.getChildCount()-1; i++) {
    			for (int j = 0; j <= ((LinearLayout)pnOper.getChildAt(i)).getChildCount()-1; j++) {
					if (((LinearLayout)pnOper.getChildAt(i)).getChildAt(j).getTag().toString().equals(MenuActivity.csmobile.mxGetString(cDataset,"cfipedsep"))) {
						txtAux = ((TextView) ((LinearLayout) ((LinearLayout) pnOper.getChildAt(i)).getChildAt(j)).getChildAt(0));						
						break;
					}
				}
    		}
    		
    		if (txtAux != null) { 
    			
    			// The separated amount is cficnfsep when it differs from cfiqtssep, otherwise
    			// cfiqtssep; for a new entry (lNovo) the integer value of nFator replaces it.
    			if (!lNovo && (!MenuActivity.csmobile.mxGetString(cDataset,"cfiqtssep").equals(MenuActivity.csmobile.mxGetString(cDataset,"cficnfsep"))))
        			cSep = MenuActivity.csmobile.mxGetString(cDataset,"cficnfsep");
        		else {
        			cSep = MenuActivity.csmobile.mxGetString(cDataset,"cfiqtssep");
        			if (lNovo) cSep = String.valueOf(Integer.valueOf(nFator));
        		}
        		// tag format: order-quantity-separated
        		String cQtdAux = txtAux.getTag().toString().trim().split("-")[1];
    			String cSepAux = txtAux.getTag().toString().trim().split("-")[2];
    			// Tag parts must be integer text, or Integer.valueOf throws NumberFormatException.
    			// The quantity is kept and this row's amount is added to the separated total, e.g.
    			// tag "12-10-4" with 3 becomes "12-10-7".
    			cQtdAux = String.valueOf(Integer.valueOf(cQtdAux));
    			cSepAux = String.valueOf(Integer.valueOf(cSepAux) + Integer.valueOf(cSep));
    			txtAux.setTag(MenuActivity.csmobile.mxGetString(cDataset,"cfipedsep") + "-" + cQtdAux + "-" + cSepAux);    			
    			txtAux.setText(Html.fromHtml("Ped." + MenuActivity.csmobile.mxGetString(cDataset,"cfipedsep") + "<br>Qtd." + cQtdAux + "<br>Sep." + cSepAux));
    			
    			// The colour stays unchanged while nothing is separated; otherwise it is green
    			// when separated equals quantity and red when not, so the example above turns red.
    			if (!cSepAux.equals("0")) {
					if (cQtdAux.equals(cSepAux)) txtAux.setBackgroundColor(Color.GREEN);
					else txtAux.setBackgroundColor(Color.RED);
				}    			
    		}
    	} else {
    		
    		// The first row of an order gets a tile whose quantity is the sum over all of that
    		// order's local rows, not just this row.
    		String cQtd = SomaQtd(MenuActivity.csmobile.mxGetString(cDataset,"cfipedsep"));
	    	if (!lNovo && (!MenuActivity.csmobile.mxGetString(cDataset,"cfiqtssep").equals(MenuActivity.csmobile.mxGetString(cDataset,"cficnfsep"))))
	    		cSep = MenuActivity.csmobile.mxGetString(cDataset,"cficnfsep");
	    	else 
	    		cSep = MenuActivity.csmobile.mxGetString(cDataset,"cfiqtssep");
	    	
	    	pnPedido = new LinearLayout(this);
    		txtCODPED = new TextView(this);
    		pnPedido.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    		txtCODPED.setLayoutParams(lpPedAux);
    		txtCODPED.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
    		txtCODPED.setGravity(Gravity.CENTER);
    		txtCODPED.setTextColor(Color.BLACK);
    		txtCODPED.setTag(MenuActivity.csmobile.mxGetString(cDataset,"cfipedsep") + "-" + cQtd + "-" + cSep);
    		// The wrapper's tag is what the search above matches; the TextView's tag keeps the
    		// counts.
    		pnPedido.setTag(MenuActivity.csmobile.mxGetString(cDataset,"cfipedsep"));
	    	txtCODPED.setText(Html.fromHtml("Ped." + MenuActivity.csmobile.mxGetString(cDataset,"cfipedsep") + "<br>Qtd." + cQtd + "<br>Sep." + cSep));

	    	pnPedido.addView(txtCODPED);
        	pnHorizontal.addView(pnPedido);
        	nQtdPnl++;
        	
    		// Recording the order here makes later rows for it update this tile instead of adding
    		// another.
    		aPedAux = aPedAux + MenuActivity.csmobile.mxGetString(cDataset,"cfipedsep") + "#";
        	
        	// Compared as text, so quantity and separated amount count as equal only when written
        	// identically.
        	if (!cSep.equals("0")) {
				if (cQtd.equals(cSep)) txtCODPED.setBackgroundColor(Color.GREEN);
				else txtCODPED.setBackgroundColor(Color.RED);
			}
			
        	txtCODPED.setOnClickListener(new View.OnClickListener() {
     			
     			@Override
     			public void onClick(View v) {

     				Intent intent = new Intent(Conferencia.this, Conferencia_Detalhes.class);
     				// Only the order code before the first dash is passed to the detail screen.
     				intent.putExtra("CODPED", v.getTag().toString().split("-")[0]);
     				startActivity(intent);
         		}
     		});     	
    		
    	}    	
    	
    }
    
    /**
     * Sums the quantity column of one order's local rows; the code is placed into the SQL
     * unquoted, so it must be numeric text.
     */
    private String SomaQtd(String nCODPED) {
    	Cursor tbAux = MenuActivity.csmobile.executeQuery("" +
    			"select sum(cfiqtdsep) as cfiqtdsep from mxcnfcfi " +
    			"where cfipedsep = " + nCODPED + " group by cfipedsep");
		String cQtd = MenuActivity.csmobile.mxGetString(tbAux,"cfiqtdsep");
		tbAux.close();
		return cQtd;
	}

}

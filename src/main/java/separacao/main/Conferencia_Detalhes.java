/*
 * Shows one order's separated items in a list. The order code comes from the CODPED extra set when
 * a tile is tapped in Conferencia. Date and client come from the local mxbsecfi row of the
 * selected base, read on the UI thread. A background task queries the order's rows from mxcnfcfi,
 * and onPostExecute binds them to the ListView through a CursorAdapter.
 */
package separacao.main;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class Conferencia_Detalhes extends Activity {

	String cCodped;
	Cursor dsSEP;
	ListView grDetalhes;
	/**
	 * Background colour of the last bound row; starting at 0 makes the first bound row white.
	 */
	int nCorFundo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conferencia_detalhes);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Bundle parametros = getIntent().getExtras();
		nCorFundo = 0;
		cCodped = parametros.getString("CODPED");
		
		grDetalhes = (ListView) findViewById(R.id.grDetalhes);
		TextView txtPedido = (TextView) findViewById(R.id.confDetalhesPedido);
		TextView txtData = (TextView) findViewById(R.id.confDetalhesData);
		TextView txtCliente = (TextView) findViewById(R.id.confDetalhesCliente);
		txtPedido.setText(Html.fromHtml("Pedido <b>" + cCodped + "</b>"));
		// data e cliente do pedido escolhido na lista, da cópia local de mxbsecfi
		Cursor dsBSE = MenuActivity.csmobile.db.rawQuery("select cfidatbse, cfifanbse from mxbsecfi where cficodbse = ?", new String[] {ListaOS.cItemSel});
		// Header fields are read from the first matching row.
		dsBSE.moveToFirst();
		txtData.setText(Html.fromHtml("Data <b>" + MenuActivity.FormataData(MenuActivity.csmobile.mxGetString(dsBSE, "cfidatbse"), "-") + "</b>"));
		txtCliente.setText(Html.fromHtml("Cliente <b>" + MenuActivity.csmobile.mxGetString(dsBSE, "cfifanbse") + "</b>"));
		
		new DetalhesPedido().execute();
		
	}

	public class DetalhesPedido extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// A constant 0 is selected as _id because CursorAdapter requires a column named _id;
			// every row shares that value.
			dsSEP = MenuActivity.csmobile.executeQuery("" +
					"select 0 as _id,cfiprosep,cfidessep,cfiembsep,cfiqtdsep,cficnfsep,cfidatsep " +
					"from mxcnfcfi where cfipedsep = " + cCodped);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The adapter reads dsSEP directly, so it can only be created after doInBackground has
			// set it.
			CursorAdapter cursorAdapter = new CursorAdapter(Conferencia_Detalhes.this, dsSEP) {
				
				@Override
				public View newView(Context context, Cursor cursor, ViewGroup parent) {
					return
							LayoutInflater.from(parent.getContext()).
						inflate(R.layout.lista_conferencia_detalhes, parent,false);
				}

				@Override
				public void bindView(View view, Context context, Cursor c) {
					
					final TextView txtPRO = (TextView) view.findViewById(R.id.detalhesPRO);
					TextView txtDES = (TextView) view.findViewById(R.id.detalhesDES);
					final TextView txtQTD = (TextView) view.findViewById(R.id.detalhesQTD);
										
					txtDES.setText(Html.fromHtml("<b>" + MenuActivity.csmobile.mxGetString(c,"cfidessep") + " " + MenuActivity.csmobile.mxGetString(c,"cfiembsep") + "</b>"));
					txtPRO.setText(Html.fromHtml("Código <b>" + MenuActivity.csmobile.mxGetString(c,"cfiprosep") + "</b>"));
					
					// The separated amount is shown only once something has been separated
					// (cficnfsep above zero).
					if (MenuActivity.csmobile.mxGetInteger(c,"cficnfsep") > 0)
						txtQTD.setText(Html.fromHtml("Quantidade <b>" + MenuActivity.csmobile.mxGetString(c,"cfiqtdsep") + "</b><br>Separado <b>" + MenuActivity.csmobile.mxGetString(c,"cficnfsep") + "</b>"));
					else txtQTD.setText(Html.fromHtml("Quantidade <b>" + MenuActivity.csmobile.mxGetString(c,"cfiqtdsep") + "</b>"));
					
					// alternate row background between white and light gray
					view.setBackgroundColor(Color.WHITE);
					// The colour toggles on every bind call, so it follows the order in which rows
					// are bound, including rebinding of recycled views while scrolling, rather
					// than the row position.
					if (nCorFundo == Color.WHITE) 
						nCorFundo = Color.rgb(239, 239, 239);
					else
						nCorFundo = Color.WHITE;
					
					view.setBackgroundColor(nCorFundo);
					
				}
			};

			grDetalhes.setAdapter(cursorAdapter);

		}
	}
}

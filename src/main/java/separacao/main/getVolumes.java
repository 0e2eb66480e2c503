/*
 * Screen that records the number of volumes for one order. It reads the order code ('ped') and
 * type ('tip') from the launching intent, queries that order's items in carregaVolume, and on
 * confirm writes the entered number into mxpetcfi through MenuActivity's shared connection. It
 * then returns RESULT_OK to the caller.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.sql.ResultSet;

public class getVolumes extends Activity{

	TextView btVoltar, btConfir;
	EditText edVolume;
	String cCodPed, cTipoOpe = "S";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.frm_volumes);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		btVoltar = (TextView) findViewById(R.id.volumesCancelar);
		btConfir = (TextView) findViewById(R.id.volumesConfirmar);
		edVolume = (EditText) findViewById(R.id.editVolumes);

		// Without extras cCodPed stays null, and the queries below would contain the text "null".
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			cCodPed = extras.getString("ped");
			cTipoOpe = extras.getString("tip");
		}

		new carregaVolume().execute();

		edVolume.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean flag = true;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Done on the keyboard runs the same validation as the confirm button.
					btConfir.performClick();
				} else {
					flag = false;
				}
				return flag;
			}
		});

		btVoltar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		btConfir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The regex accepts digits with at most one decimal point and a digit at the end:
				// "3", "2.5" and ".5" pass, while "3.", "-1" and "" fail. Because ||
				// short-circuits, Double.valueOf only sees text that matched, and zero values such
				// as "0" or "0.00" are also refused.
				if (!edVolume.getText().toString().trim().matches("[0-9]*\\.?[0-9]+") || Double.valueOf(edVolume.getText().toString().trim()).doubleValue() == 0) {
					new mxAlert(getVolumes.this, "Informe a quantidade de volumes.").Show();
					return;
				}

				new gravarVolume().execute();
			}
		});
	}

	private int lisQtdPacote(ResultSet ds, double vQtd) {
		double vPacote = 0;
		int nRet = 0;
		vPacote = MenuActivity.service.jdbcGetDouble(ds, "cfipctlis");

		if (vPacote == 0) {
			nRet = intValue(vQtd);
		} else {
			nRet = Trunca((vQtd/vPacote),0)+iif((intValue(vQtd/vPacote))-(vQtd/vPacote) == 0, 0, 1);
		}

		return nRet;
	}

	private int iif(boolean nCond, int nT, int nF) {
		return nCond ? nT : nF;
	}

	private int intValue(Double nD) {
		return nD.intValue();
	}

	private int Trunca(Double nD, int casas) {
		return nD.intValue();
	}

	public class carregaVolume extends AsyncTask<Void, Integer, Void> {

		ResultSet dsVOL;
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = MenuActivity.ShowProgress(getVolumes.this, false);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Joins order items to list rows on product, description and packaging for the item
			// rows of the order whose cfibsepet equals cCodPed. Only rows with a positive quantity
			// are kept. cCodPed is inserted without quotes, so it must be numeric text.
			dsVOL = MenuActivity.service.jdbcExecQuery("select a.cfiqtdipe as cfiqtdipe, a.cfiqtcipe as cfiqtcipe, b.cfipctlis as cfipctlis " +
					"from mxipecfi a, mxliscfi b " +
					"where a.cfiproipe = b.cficodlis " +
					"  and a.cfidesipe = b.cfideslis " +
					"  and a.cfiembipe = b.cfiemblis " +
					"  and a.cfipetipe = (select cficodpet from mxpetcfi where cfibsepet = "+cCodPed+") " +
					"  and a.cfiqtdipe > 0");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			if (MenuActivity.service.jdbcIsEmpty(dsVOL)) {
				edVolume.setText(0+"");
			} else {
				edVolume.setText(String.valueOf(0));
			}
		}
	}

	public class gravarVolume extends AsyncTask<Void, Integer, Void> {

		private ProgressDialog progressDialog;
		String cQtd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = MenuActivity.ShowProgress(getVolumes.this, false);
			// Read on the UI thread; this text has already passed the confirm-time validation.
			cQtd = edVolume.getText().toString();

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Writes the typed text unchanged, so a decimal such as "2.5" is stored as entered.
			MenuActivity.service.jdbcExecSQL("update mxpetcfi set cfiqtspet = "+cQtd+" where cfibsepet = "+cCodPed);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			// The activity ends with RESULT_OK after the update call returns, whatever the update
			// did.
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}

/*
 * Password gate for the settings screen. The typed password is checked on the remote server, using
 * the server address and database stored in the local config, against users whose cfinivusu is
 * 'A'. Only a match opens Config and closes this screen; an empty field is rejected before any
 * query.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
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

public class getSenhaCfg extends Activity{
	
	TextView btVoltar, btConfir;
	EditText edSenha;
	String cCodPed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.frm_getsenhacfg);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		btVoltar = (TextView) findViewById(R.id.btCancelarCfg);
		btConfir = (TextView) findViewById(R.id.btConfirmarCfg);
		edSenha = (EditText) findViewById(R.id.editSenhaCfg);
		
		edSenha.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				
				boolean flag = true;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Done on the keyboard runs the same checks as the confirm button.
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
				// Blank input is rejected here, so ckSenha always has non-empty text to send.
				if (edSenha.getText().toString().trim().equals("")) {
					new mxAlert(getSenhaCfg.this, "Informe a senha de acesso.").Show();
					return;
				}

				new ckSenha().execute();
			}
		});
	}
	/**
	 * Creates its own JDBC helper and local database helper instead of sharing the login screen's.
	 */
	public class ckSenha extends AsyncTask<Void, Integer, Void> {
        ResultSet dsSNH;
        private ProgressDialog progressDialog;
        jdbcMaxLib service = new jdbcMaxLib();
        mxBD csmobile = new mxBD(getSenhaCfg.this);
        String cSenha = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = MenuActivity.ShowProgress(getSenhaCfg.this, false);
            // Trimmed here, and compared on the server with a trimmed stored value; unlike login,
            // it is not upper-cased.
            cSenha =  edSenha.getText().toString().trim();
        }

        @Override
        protected Void doInBackground(Void... params) {

			Cursor dsCFG = csmobile.executeQuery("select * from mxcfgcfi");
			// With no local config row no query runs, dsSNH stays null and the result is "Senha
			// inválida.".
			if (dsCFG.getCount() > 0) {
				service.cNIP = csmobile.mxGetString(dsCFG, "cfinipcfg");
				service.cDB  = csmobile.mxGetString(dsCFG, "cfindbcfg");
				String [] ca = service.cNIP.replace(".", "#").split("#");
				// Same port rule as the login screen: a first address segment other than "192"
				// selects port "1988".
				if (!ca[0].equals("192")) {
					service.cPorta = "1988";
				}
				// aspas simples duplicadas para não quebrar a consulta
				dsSNH = service.jdbcExecQuery("select cficodusu from mxusucfi where cfinivusu = 'A' and trim(cfisnhusu) = '" + cSenha.replace("'", "''") + "'");
			}
			dsCFG.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(progressDialog != null){
                progressDialog.dismiss();
            }

			// Null (no config or failed query) and an empty result both end in the same
			// invalid-password alert.
			if (dsSNH != null && !service.jdbcIsEmpty(dsSNH)) {
				Intent i = new Intent(getSenhaCfg.this, Config.class);
				startActivity(i);
				finish();
			} else {
				new mxAlert(getSenhaCfg.this, "Senha inválida.").Show();
			}
		}
	}
}

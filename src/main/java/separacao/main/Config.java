/*
 * Lets the user set the server address, database name, capture options and input mode, checks them
 * against the server, then saves them on the device. In onCreate, the local mxcfgcfi row is read
 * into dsCFG and used to prefill the form. OK, or Done on the database field, starts atConfig.
 * atConfig reads the remote mxcfgcfi entries on a worker thread. Then, on the UI thread, it
 * inserts or updates the local row, copies three remote settings into it, and refreshes
 * MenuActivity's shared service and flags. The dsCFG row count, taken once at creation, decides
 * between insert and update.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.sql.ResultSet;

public class Config extends Activity {
	
	EditText edNDB, edNIP;
	ImageView btOk;
	Button btAtuApp;
	mxBD csmobile;
	/**
	 * Local configuration cursor, read once in onCreate; its row count later decides whether
	 * saving inserts or updates.
	 */
	Cursor dsCFG;
	CheckBox cbColeta, cbConfere;
	RadioButton rbLeitor, rbManual, rbAmbos;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		csmobile = new mxBD(Config.this);
		dsCFG = csmobile.executeQuery("select * from mxcfgcfi");
		
		btOk = (ImageView) findViewById(R.id.btConfigOk);
		edNIP = (EditText) findViewById(R.id.edConfigNIP);
		edNDB = (EditText) findViewById(R.id.edConfigNDB);
		
		cbColeta = (CheckBox) findViewById(R.id.configCbColeta);
		cbConfere = (CheckBox) findViewById(R.id.configCbConfere);
		
		rbLeitor = (RadioButton) findViewById(R.id.configRbLeitor);
		rbManual = (RadioButton) findViewById(R.id.configRbManual);
		rbAmbos = (RadioButton) findViewById(R.id.configRbAmbos);
		
		btAtuApp = (Button) findViewById(R.id.configAtualizarApp);
		
		if (MenuActivity.density != 1) {
			double density = MenuActivity.density;
		}
		
		
		// Pressing Done on the database field runs the same validation and save as tapping the OK
		// image.
		edNDB.setOnEditorActionListener(
			    new EditText.OnEditorActionListener() {
			        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			            if (actionId == EditorInfo.IME_ACTION_DONE) {
			                btOk.performClick();
			                return true;
			            }
			            return false;
			        }
			    }
			);
		
		// Fields are prefilled only when a local row exists; otherwise the screen keeps the
		// widgets' default states.
		if (dsCFG.getCount() > 0) {
			edNIP.setText(csmobile.mxGetString(dsCFG, "cfinipcfg"));
			edNDB.setText(csmobile.mxGetString(dsCFG, "cfindbcfg"));
			
			if (csmobile.mxGetString(dsCFG, "cficolcfg").equals("S")) {
				cbColeta.setChecked(true);
			} else {
				cbColeta.setChecked(false);
			}
			
			if (csmobile.mxGetString(dsCFG, "cficnfcfg").equals("S")) {
				cbConfere.setChecked(true);
			} else {
				cbConfere.setChecked(false);
			}
			
			// cfitipcfg maps L to reader and A to both; any other value, including empty, selects
			// manual.
			if (csmobile.mxGetString(dsCFG, "cfitipcfg").equals("L")) {
				rbLeitor.setChecked(true);
				rbManual.setChecked(false);
				rbAmbos.setChecked(false);
			} else if (csmobile.mxGetString(dsCFG, "cfitipcfg").equals("A")) {
				rbLeitor.setChecked(false);
				rbManual.setChecked(false);
				rbAmbos.setChecked(true);
			} else {
				rbLeitor.setChecked(false);
				rbManual.setChecked(true);
				rbAmbos.setChecked(false);
			}
		}
		
		// Each of the three click listeners checks its own button and clears the other two, so
		// exactly one input mode stays selected.
		rbLeitor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rbLeitor.setChecked(true);
				rbManual.setChecked(false);
				rbAmbos.setChecked(false);
			}
		});
		
		rbManual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rbLeitor.setChecked(false);
				rbManual.setChecked(true);
				rbAmbos.setChecked(false);
			}
		});
		
		rbAmbos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rbLeitor.setChecked(false);
				rbManual.setChecked(false);
				rbAmbos.setChecked(true);
			}
		});
		
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields must be non-blank after trimming before the background check starts;
				// a blank field shows an alert and nothing is sent.
				if (edNIP.getText().toString().trim().equals("")) {
					new mxAlert(Config.this, "Endereço IP obrigatório.").Show();
					return;
				}
				
				if (edNDB.getText().toString().trim().equals("")) {
					new mxAlert(Config.this, "Banco de dados obrigatório.").Show();
					return;
				}
				
				atConfig verifica = new atConfig();
				verifica.execute();
			}
		});
		
		
	}
	
	/**
	 * Checks the typed server in the background and, on success, saves the settings locally on the
	 * UI thread.
	 */
	private class atConfig extends AsyncTask<Void, Integer, Void>{
        private ProgressDialog progressDialog;
        jdbcMaxLib service;
        ResultSet soAux, soCFG;
        String cNIP, cNDB;
        
        @Override
        protected void onPreExecute() {
        	progressDialog = MenuActivity.ShowProgress(Config.this,true);
        	
        	// The field text is copied here, on the UI thread, because doInBackground runs on a
        	// worker thread and must not read views.
        	cNIP = edNIP.getText().toString().trim();
        	cNDB = edNDB.getText().toString().trim();
        }
        
        
		@Override
		protected Void doInBackground(Void... arg0) {
			
			service = new jdbcMaxLib();
			service.cNIP = cNIP;
			service.cDB = cNDB;
			 
			if (!service.cNIP.replace(".","#").split("#")[0].equals("192")) {
			service.cPorta = "1988";
			 }
			
			// soAux holds the remote CFIUCACFG entry, which gates use of the app. soCFG holds the
			// three entries that are copied into the local row afterward.
			soAux = service.jdbcExecQuery("select * from mxcfgcfi where cficmpcfg = '" + "CFIUCACFG" + "'");
			soCFG = service.jdbcExecQuery("select * from mxcfgcfi where cficmpcfg in ('" + "CFIECSCFG" + "','" + "CFIMDSCFG" + "','" + "CFISQMCFG" + "')");
			
			return null;
		}	
		
		@Override
        protected void onPostExecute(Void result) {
			String sSQL;
			
			if (progressDialog != null) {
			progressDialog.dismiss();
			}
			
			String sErro = "";
			
			// A null soAux is reported as a bad address. Otherwise the remote cfivalcfg must trim
			// to S, so a missing or N value blocks saving.
			if (soAux == null) {
				sErro = "Endereço IP inválido.";
			} else if (!service.jdbcGetString(soAux, "cfivalcfg").trim().equals("S")) {
				sErro = "Sistema não configurado para utilização deste app.";
			}
			
			if (sErro.trim().equals("")) {
				// Inserts when the cursor from onCreate had no row, also setting cfinoscfg and
				// cfinoacfg to zero. The update has no where clause, so it rewrites every row of
				// mxcfgcfi.
				if (dsCFG.getCount() <= 0) {
                    sSQL = "insert into mxcfgcfi (cfinipcfg, cfindbcfg, cficolcfg, cficnfcfg, cfinoscfg, "
                            + "cfinoacfg, cfitipcfg) values ('<NIP>','<NDB>','<col>','<cnf>', 0, 0, '<TIP>')";
				} else {
	                sSQL = "update mxcfgcfi set cfinipcfg = '<NIP>', cfindbcfg = '<NDB>', " +
	                		"cficolcfg = '<col>', cficnfcfg = '<cnf>', cfitipcfg = '<TIP>'";
	            }
				
				// Single quotes are doubled so the values cannot break out of the SQL literals
				sSQL = sSQL.replace("<NIP>", edNIP.getText().toString().trim().replace("'", "''"));
                sSQL = sSQL.replace("<NDB>", edNDB.getText().toString().trim().replace("'", "''"));
                
                // The checkboxes are stored as S or N, matching the S test used when prefilling.
                if (cbColeta.isChecked()) {
                    sSQL = sSQL.replace("<col>", "S");
                } else {
                    sSQL = sSQL.replace("<col>", "N");
                }

                if (cbConfere.isChecked()) {
                    sSQL = sSQL.replace("<cnf>", "S");
                } else {
                    sSQL = sSQL.replace("<cnf>", "N");
                }
                
                // Radio state maps back to L, A or M; M stands for manual, which the prefill
                // treats as the catch-all.
                if (rbLeitor.isChecked()) {
                	sSQL = sSQL.replace("<TIP>", "L");
                } else if (rbAmbos.isChecked()) {
                	sSQL = sSQL.replace("<TIP>", "A");
                } else {
                	sSQL = sSQL.replace("<TIP>", "M");
                }
                
                csmobile.executeSQL(sSQL);
                
                //--CARREGA ALGUMAS CONFIGURACOES DA RETAGUARDA
                MenuActivity.service = new jdbcMaxLib();
                // The shared service used by MenuActivity is rebuilt from the typed values,
                // applying the same port rule as the check above.
                MenuActivity.service.cNIP = edNIP.getText().toString().trim();
                MenuActivity.service.cDB = edNDB.getText().toString().trim();
                if (!MenuActivity.service.cNIP.replace(".","#").split("#")[0].equals("192")) {
                	MenuActivity.service.cPorta = "1988";
                }
                
                // Each remote row is matched by CFICMPCFG, and its trimmed, quote-doubled
                // CFIVALCFG is written to the local column of the same name. The loop ends at end
                // of rows or when jdbcSkip returns false.
                if (soCFG != null) {
                	service.jdbcTop(soCFG);
    				while (!service.jdbcEof(soCFG)) {
    					
    					if (service.jdbcGetString(soCFG, "CFICMPCFG").trim().equals("CFIECSCFG")) {
        					csmobile.executeSQL("update mxcfgcfi set cfiecscfg = '" + service.jdbcGetString(soCFG, "CFIVALCFG").trim().replace("'", "''") + "'");
        				}
        				
        				if (service.jdbcGetString(soCFG, "CFICMPCFG").trim().equals("CFIMDSCFG")) {
        					csmobile.executeSQL("update mxcfgcfi set cfimdscfg = '" + service.jdbcGetString(soCFG, "CFIVALCFG").trim().replace("'", "''") + "'");
        				}
        				
        				if (service.jdbcGetString(soCFG, "CFICMPCFG").trim().equals("CFISQMCFG")) {
        					csmobile.executeSQL("update mxcfgcfi set cfisqmcfg = '" + service.jdbcGetString(soCFG, "CFIVALCFG").trim().replace("'", "''") + "'");
        				}
        				
    					if (!service.jdbcSkip(soCFG)) {
    						break;
    					}
    				}
                }
				
				// The local row is reread after all updates so the menu flags reflect the copied
				// values: a cfiecscfg of S enables lShowCliente, and a cfimdscfg of Q enables
				// lConfereQtde.
				MenuActivity.dsCFG = csmobile.executeQuery("select * from mxcfgcfi");
				MenuActivity.lShowCliente = (csmobile.mxGetString(MenuActivity.dsCFG, "cfiecscfg").trim().equals("S"));
				MenuActivity.lConfereQtde = (csmobile.mxGetString(MenuActivity.dsCFG, "cfimdscfg").trim().equals("Q"));
				
				// The screen closes only on success; on error the alert is shown and the form
				// stays open for correction.
				Config.this.finish();
               
			} else {
				new mxAlert(Config.this, sErro).Show();
			} 
		}
	}

}

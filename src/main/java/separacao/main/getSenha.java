/*
 * Login screen for the separation app. On each resume it loads the local config row into the
 * shared JDBC helper (server address, database) and refills the saved user and password. On
 * confirm, atLogin checks the user and representative on the remote database, copies two remote
 * settings into the local config and opens MenuActivity with the representative's code and name. A
 * side drawer opens the password-gated settings screen or the update path: atDownloadFileFromURL
 * queues a DownloadManager request, onDownloadComplete matches its id, and atAtualizaApk launches
 * the installer through oForm and finishes it.
 */
package separacao.main;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.ResultSet;

import jcifs.smb.SmbFile;

public class getSenha extends Activity{

	ImageView btConfig;
	Button btAtuApp, btCfg;
	TextView btVoltar, btConfir;
	EditText edUsu, edSnh;
	jdbcMaxLib service;
	/**
	 * Local SQLite-side helper; its config cursor dsCFG is held between resumes and closed before
	 * each new query.
	 */
	mxBD csmobile;
	Cursor dsCFG;
	/**
	 * Activity used by the update tasks for dialogs, the installer start and finish(); it is
	 * assigned in the update click before the task runs.
	 */
	Activity oForm;
	DrawerLayout mDrawerLayout;
	String cNomeApp = "separa.apk";
	/**
	 * Id returned by enqueue in downloadFile; the receiver ignores completion broadcasts whose id
	 * differs.
	 */
	long downloadID;

	@Override
	public void onResume() {
		super.onResume();

		// Closes the cursor from the previous resume so each return to this screen does not leave
		// one open.
		if (dsCFG != null) dsCFG.close();
		dsCFG = csmobile.executeQuery("select * from mxcfgcfi");
		// With no config row the Config screen opens instead, and the inputs stay empty until a
		// later resume finds a row.
		if (dsCFG.getCount() <= 0) {
			startActivityForResult(new Intent(this, Config.class), 0);
		} else {
			service.cNIP = csmobile.mxGetString(dsCFG, "cfinipcfg");
			service.cDB = csmobile.mxGetString(dsCFG, "cfindbcfg");
			edUsu.setText(csmobile.mxGetString(dsCFG, "cfinulcfg"));
			edSnh.setText(csmobile.mxGetString(dsCFG, "cfisulcfg"));
			String [] ca = service.cNIP.replace(".", "#").split("#");
			if (!ca[0].equals("192")) {
				service.cPorta = "1988";
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// Lifts the thread checks so disk or network access on the UI thread is not flagged for
		// this process.
		StrictMode.setThreadPolicy(threadPolicy);
		csmobile = new mxBD(this);
		service = new jdbcMaxLib();

		setContentView(R.layout.get_senha);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		btVoltar = (TextView) findViewById(R.id.senhaCancelar);
		btConfir = (TextView) findViewById(R.id.senhaConfirmar);
		btConfig = (ImageView) findViewById(R.id.senhaConfig);
		btAtuApp = (Button) findViewById(R.id.senhaAtualizarApp);
		btCfg = (Button) findViewById(R.id.menuCfg);
		edUsu = (EditText) findViewById(R.id.senhaUsuario);
		edSnh = (EditText) findViewById(R.id.senhaSenha);

		ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this
				, mDrawerLayout
				, R.drawable.burger_menu
				, R.string.drawer_open
				, R.string.drawer_close) {
			// Re-enables the login inputs once the drawer is gone.
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				edSnh.setEnabled(true);
				edUsu.setEnabled(true);
				btConfir.setEnabled(true);
			}

			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
				// While the drawer is open the login inputs are disabled, so confirm cannot be
				// triggered behind it.
				edSnh.setEnabled(false);
				edUsu.setEnabled(false);
				btConfir.setEnabled(false);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		//Configurações na tela de login
		btCfg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
				startActivity(new Intent(getSenha.this, getSenhaCfg.class));
			}
		});

		// Drawer de Config
		btConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(Gravity.LEFT);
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
				new atLogin().execute();
			}
		});

		btAtuApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
				try {
					atDownloadFileFromURL	atFile = new atDownloadFileFromURL();
					oForm = getSenha.this;
					atFile.execute();
				} catch (Exception ex) {
					new mxAlert(getSenha.this, ex.toString()).Show();
				}
			}
		});

		edSnh.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the password field runs the same login as the confirm button; other
				// actions return false so default handling continues.
				boolean flag = true;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					btConfir.performClick();
				} else {
					flag = false;
				}
				return flag;
			}
		});
	}
	
	/**
	 * Login check. cErro stays empty on success; any text in it is shown as an alert instead of
	 * opening the menu.
	 */
	private class atLogin extends AsyncTask<Void, Integer, Void>{
		ResultSet rsUSU, rsUAS, soCFG;
		String cUsu = "", cSnh = "";
		private ProgressDialog progressDialog;
		private String cErro = "";

		@Override
		protected void onPreExecute() {
			progressDialog = MenuActivity.ShowProgress(getSenha.this, false);
			progressDialog.setIndeterminate(true);
			// Field text is read here on the UI thread so doInBackground works only on these
			// copies.
			cUsu = edUsu.getText().toString();
			cSnh = edSnh.getText().toString();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Fetched before the credential check, so the remote settings are applied even when
			// login fails.
			soCFG = service.jdbcExecQuery("select * from mxcfgcfi where cficmpcfg in ('CFIECSCFG','CFIMDSCFG')");
			// aspas simples duplicadas para não quebrar a consulta
			rsUSU = service.jdbcExecQuery("select * from mxusucfi where cfinususu = '"+cUsu.toUpperCase().replace("'", "''")+"' and cfisnhusu = '"+cSnh.toUpperCase().replace("'", "''")+"'");
			// A null result is treated as a connection failure, an empty one as wrong credentials;
			// name and password are upper-cased before comparison.
			if (rsUSU == null) {
				cErro = "Falha na conexão.";
			} else if(service.jdbcIsEmpty(rsUSU)) {
		   		cErro = "Usuário/senha inválido.";
		   	} else {
				// The user's cficususu picks the representative row; only cfiuasrep equal to "S"
				// lets login through.
				rsUAS = service.jdbcExecQuery("select cficodrep, cfiuasrep, cfinomrep from mxrepcfi where cficodrep = "+service.jdbcGetString(rsUSU, "cficususu"));
				if (rsUAS == null) {
					cErro = "Falha na conexão.";
				} else if(!service.jdbcGetString(rsUAS, "cfiuasrep").equals("S")) {
					cErro = "Representante não autorizado.";
				}
		   	}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();

			// Each remote row names in CFICMPCFG which local column receives CFIVALCFG; a row with
			// CFICMPCFG 'CFIMDSCFG' and CFIVALCFG 'Q' sets local cfimdscfg to 'Q', which later
			// makes lConfereQtde true.
			if(soCFG != null) {
				service.jdbcTop(soCFG);
				while (!service.jdbcEof(soCFG)) {

					if (service.jdbcGetString(soCFG, "CFICMPCFG").trim().equals("CFIECSCFG")) {
						csmobile.executeSQL("update mxcfgcfi set cfiecscfg = '" + service.jdbcGetString(soCFG, "CFIVALCFG").trim() + "'");
					}
					if (service.jdbcGetString(soCFG, "CFICMPCFG").trim().equals("CFIMDSCFG")) {
						csmobile.executeSQL("update mxcfgcfi set cfimdscfg = '" + service.jdbcGetString(soCFG, "CFIVALCFG").trim() + "'");
					}

					// The loop also ends when the helper reports it cannot advance.
					if (!service.jdbcSkip(soCFG)) {
						break;
					}
				}
			}

			// The menu's static config and flags are reloaded on every outcome, after the updates
			// above.
			MenuActivity.dsCFG = csmobile.executeQuery("select * from mxcfgcfi");
			MenuActivity.lShowCliente = csmobile.mxGetString(MenuActivity.dsCFG, "cfiecscfg").trim().equals("S");
			MenuActivity.lConfereQtde = csmobile.mxGetString(MenuActivity.dsCFG, "cfimdscfg").trim().equals("Q");

			if (cErro.trim().equals("")) {
				// Stores the credentials as typed, not upper-cased, so the next onResume refills
				// the fields with them.
				csmobile.executeSQL("update mxcfgcfi set cfinulcfg = '" + cUsu.replace("'", "''") + "', cfisulcfg = '" + cSnh.replace("'", "''") + "'");
		   		Intent intent = new Intent(getSenha.this, MenuActivity.class);
		   		// Integer.valueOf throws NumberFormatException if the trimmed user code is not a
		   		// whole number.
		   		intent.putExtra("nCodRep", Integer.valueOf(service.jdbcGetString(rsUSU, "cficususu").trim()));
				intent.putExtra("cNomRep", service.jdbcGetString(rsUSU, "cfinususu").trim());
		   		startActivity(intent);
				finish();
			} else {
				new mxAlert(getSenha.this, cErro).Show();
			}
		}
	}

	public String getImageBitmap(String url, String file) {
		URL icon_url = null;
		URLConnection uc = null;
		String cRetorno = "";
		SmbFile smbFile = null;
		boolean lAchou = false;
		String cURL = !url.contains("www.") ? "smb://" + MenuActivity.service.cNIP + url.substring(url.indexOf(":8088")).replace(":8088", "") : "";
		try {
			if (!url.contains("www.")) {
				smbFile = new SmbFile(cURL, MenuActivity.ContaSmb());

				// A missing SMB file skips the copy and still returns "".
				if (smbFile.exists()) {
					lAchou = true;
				}
			} else {
				icon_url = new URL(url);
				uc = (URLConnection) icon_url.openConnection();
				uc.connect();
				lAchou = true;
			}

			if (lAchou) {
				InputStream is = null;
				BufferedInputStream bis = null;

				if (url.contains("www.")) {
					is = uc.getInputStream();
					bis = new BufferedInputStream(is);
				} else {
					is = smbFile.getInputStream();
					bis = new BufferedInputStream(is);
				}

				// With an empty target name the stream is opened and closed without copying
				// anything.
				if (!file.trim().equals("")) {
					FileOutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int n = bis.read(buf);

					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while (n != -1) {
						out.write(buf, 0, n);

						n = bis.read(buf);
					}

					out.flush();
					out.close();
					bis.close();
				}

				bis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			cRetorno = "Falha no download do arquivo smb://" + MenuActivity.service.cNIP + url.substring(url.indexOf(":8088")).replace(":8088", "");
		}

		return cRetorno;
	}

	public void downloadFile(String url, String outputFileName) {
		// The receiver is registered before enqueue so a fast completion broadcast is not missed.
		registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		Uri uri = Uri.parse(url);

		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle("Separa.apk");
		request.setDescription("Downloading");
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationUri(Uri.parse("file://" + outputFileName));
		DownloadManager downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
		downloadID = downloadManager.enqueue(request);// enqueue puts the download request in the queue.
	}

	private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			//Fetching the download id received with the broadcast
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			//Checking if the received broadcast is for our enqueued download by matching download id
			if (downloadID == id) {
				// Unregisters after its own download finishes, then starts the installer task.
				unregisterReceiver(onDownloadComplete);

				new atAtualizaApk().execute();
			}
		}
	};

	class atAtualizaApk extends AsyncTask<String, String, String> {

		/**
		 * Folder that downloadFile writes into; it must match the path used by
		 * atDownloadFileFromURL.
		 */
		String cPath = Environment.getExternalStorageDirectory().getPath()+"/Download";

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Abre o instalador do apk baixado
		 * */
		@Override
		protected String doInBackground(String... f_url) {

			try {
				File file = new File (cPath+"/"+cNomeApp);
				if (file.exists()) {
					String cPath = Environment.getExternalStorageDirectory().getPath()+"/Download";
					// Sets read/write permission for all users on the downloaded APK before it is
					// handed to the installer.
					Runtime.getRuntime().exec("chmod 666 " + cPath+"/"+cNomeApp);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(cPath + "/" + cNomeApp)), "application/vnd.android.package-archive");
					// The installer starts only if the file exists; either way onPostExecute
					// finishes oForm.
					oForm.startActivity(intent);
				}
			} catch (IOException e) {}

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			oForm.finish();
		}
	}

	/**
	 * Only deletes any previous APK and queues the download; the install step follows from the
	 * completion broadcast.
	 */
	class atDownloadFileFromURL extends AsyncTask<String, String, String> {

		String cPath = Environment.getExternalStorageDirectory().getPath()+"/Download";
		private ProgressDialog progressDialog;

		/**
		 * Before starting background thread
		 * Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = MenuActivity.ShowProgress(oForm, true);
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			try {
				String f_urlt = "https://www.updates.example/app/"+cNomeApp;
				File file = new File (cPath+"/"+cNomeApp);
				if (file.exists()) {
					file.delete();
				}
				// Returns as soon as the request is queued, so the progress dialog is dismissed
				// before the file arrives.
				downloadFile(f_urlt, cPath+"/"+cNomeApp);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Main menu of the separation app, and a holder of static state and helpers used by the other
 * screens. onCreate opens the local database helper csmobile and the server connection service,
 * loads the local config cursor dsCFG and sets the static flags from it. The static helpers below
 * read csmobile, service or dsCFG, so they only work after onCreate has run. The separation and
 * conference buttons open the same ListaOS screen and are told apart only by the static cAcao. A
 * background executor polls the server about once a second for orders released to this
 * representative and posts a notification for each one.
 */
package separacao.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jcifs.smb.NtlmPasswordAuthentication;

public class MenuActivity extends Activity {

	/**
	 * Representative code from the launching intent. onCreate writes it into the local config, and
	 * VerificaOsPendente reads it back from dsCFG.
	 */
	public static Integer nCodRep = 0;
	public static String cNomRep = "";
	/**
	 * Shown by setNomeSistema as the name followed by the version, for example "Separação 1.16".
	 */
	public static String cNomeSistema = "Separação";
	public static String cVersaoSistema = "1.16";
	public static String cRefSistema = "App_Separa";
	public static String cVarSistema = "Versao";

	/**
	 * Holds "Coletar" or "Conferir". Each menu button sets it just before it starts ListaOS.
	 */
	public static String cAcao;
	/**
	 * Local database helper created in onCreate. It stays null until then.
	 */
	public static mxBD csmobile;
	/**
	 * Server connection that returns JDBC ResultSets. onCreate sets its address, database and port
	 * from dsCFG.
	 */
	public static jdbcMaxLib service;
	public static boolean lUtilizaPrisma;
	public static boolean lShowCliente = true;
	public static boolean lConfereQtde = false;
	/**
	 * Tolerance that ValidQtdSep applies when cfisqmcfg is "S". It allows up to 10% more than the
	 * reference quantity.
	 */
	public static double nMargemSep = 1.10;
	public static int nQtdQrCodeAux = 5;

	public static Typeface fontTitulo, fontBotoes, fontLista;

	ImageView btConfig;
	TextView btSeparar, btConfere, btSeparar2, btConfere2, lbTitulo, lbUser;
	public static double density;
	/**
	 * Local config cursor opened once in onCreate. onResume, VerificaOsPendente and ValidQtdSep
	 * all read it.
	 */
	public static Cursor dsCFG;
	/**
	 * Runs the polling chain started by CriaTimerTipo1.
	 */
	private ScheduledExecutorService taskExecutor;
	/**
	 * Last dialog built by ShowProgress. Each call replaces it, and it is null if building the
	 * dialog failed.
	 */
	static ProgressDialog dialog;
	
	Runnable runTask;
	LinearLayout btSeparar3, btConfere3;
	
	/**
	 * Appends a white line of text with the name and version to the given activity's nomeSistema
	 * layout. The layout must contain that id, and each call adds another view.
	 */
	@SuppressWarnings("static-access")
	public static void setNomeSistema(Activity Activity){
		
		LinearLayout titulo = (LinearLayout) Activity.findViewById(R.id.nomeSistema);
		TextView tvNome = new TextView(Activity);	
		tvNome.setText(cNomeSistema + " " + cVersaoSistema);
		tvNome.setTextColor(Color.WHITE);
		tvNome.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		titulo.addView(tvNome);
		
	}
	
	/**
	 * Undoes the most recent local conference. It resets the matching item on the server,
	 * subtracts its counted quantity from the order total and then clears the local row. It
	 * returns the row's sr_recno on success, and an empty string when nothing is pending or the
	 * server call fails.
	 */
	public static String RefazerUltimaConferencia(){
		// Lifts the thread policy so the server call below may run on the calling thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		Cursor dsLastConf = csmobile.executeQuery("select * from mxcnfcfi where cficnfsep > 0 order by cfidatsep, cfihorsep");
		String cRecno = "";

		if (dsLastConf!=null && dsLastConf.getCount() > 0){
			// Rows are ordered by date and then time, so the last row is the most recent
			// conference.
			dsLastConf.moveToLast();
			cRecno = String.valueOf(csmobile.mxGetInteger(dsLastConf, "sr_recno"));
			// The local sr_recno is used as the server item's SR_RECNO, and the counted quantity
			// cficnfsep is subtracted from the cfibsepet order. For example, a conference of 3
			// lowers cfiqtcbse by 3.
			String cSQL = "update mxipecfi set cfiqtcipe = 0, cfidtcipe = null, cfihrcipe = '' where SR_RECNO = <rec>;" +
					"update mxbsecfi set cfiqtcbse = cfiqtcbse - <qtc> where cficodbse = <bse>;";
			cSQL = cSQL.replace("<bse>", String.valueOf(csmobile.mxGetInteger(dsLastConf, "cfibsepet")))
						.replace("<rec>", cRecno).replace("<qtc>", csmobile.mxGetString(dsLastConf, "cficnfsep"));
			
			// Both statements go to the server in one call, and only the literal "<OK>" counts as
			// success. The local row is cleared only after that, so a failed call leaves the
			// conference in place.
			String cReturn = service.jdbcExecSQL(cSQL);
			dsLastConf.close();
			if (cReturn.equals("<OK>")){
				csmobile.executeSQL("update mxcnfcfi set cficnfsep = 0, cfidatsep = '', cfihorsep = '' where sr_recno = " + cRecno);
				return cRecno;
			}else{
				return "";
			}
			
		}else{
			if (dsLastConf != null) dsLastConf.close();
			return "";
		}
		
	}
	
	/**
	 * The file share's account, kept in the company server's mxcfgcfi (CFIUSMCFG, CFISNMCFG)
	 * rather than in the app. Null when the server can't be read.
	 */
	public static NtlmPasswordAuthentication ContaSmb() {
		ResultSet rs = service.jdbcExecQuery("select (select cfivalcfg from mxcfgcfi where cficmpcfg = 'CFIUSMCFG') as usu, (select cfivalcfg from mxcfgcfi where cficmpcfg = 'CFISNMCFG') as snh");
		return service.jdbcIsEmpty(rs) ? null : new NtlmPasswordAuthentication(null, service.jdbcGetString(rs, "usu"), service.jdbcGetString(rs, "snh"));
	}
	
	/**
	 * Opens the volumes screen for an order with request code 88. ctx must be an Activity because
	 * of the cast.
	 */
	public static void getVolumes(Context ctx, String CODPED, String TIPPED){		
		Intent i = new Intent(ctx, getVolumes.class);	
		i.putExtra("ped", CODPED);
		i.putExtra("tip", TIPPED);
		((Activity) ctx).startActivityForResult(i, 88);
	}
	
	/**
	 * Returns null for a null or empty array. Otherwise it returns whatever BitmapFactory decodes,
	 * which is null for data it cannot read.
	 */
	public static final Bitmap Bytes2Bitmap (byte[] b) {		
		if (b == null) return null;
		if (b.length == 0) return null;
		return BitmapFactory.decodeStream(new ByteArrayInputStream(b));
	}
		
	/**
	 * Copies the first image (cfiseqima 1) of a product from the server into the local mximacfi,
	 * one insert per returned row. Single quotes in the code are doubled, and any failure during
	 * the copy is only printed.
	 */
	public static void getImg(String cCodProd){
		ResultSet dsImgRet = service.jdbcExecQuery("select cficodima,cfidirima,cfibinima from mximacfi where cficodima='" + String.valueOf(cCodProd).replace("'", "''") + "' and cfiseqima=1");
		
		if(!service.jdbcIsEmpty(dsImgRet)){
			
			try {				
				// Positions the result on its first row. The set is known to be non-empty here, so
				// the do-while copies at least that row.
				service.jdbcTop(dsImgRet);
				
				do{					
					csmobile.executeSQL_Prep("insert into mximacfi (cficodima,cfidirima,cfibinima) values (?,?,?)", new Object[] {dsImgRet.getString("cficodima"), dsImgRet.getString("cfidirima"), dsImgRet.getBytes("cfibinima")});
						
				} while (service.jdbcSkip(dsImgRet));
				
			}catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Shows a product image either from a blob in the local database or from a file under the
	 * app's databases folder. It falls back to the indisponivel2 drawable when neither is found.
	 */
	public static void MakeImg(Context ctx, ImageView img, String cImagem){	
		
		// Códigos de produto (9 caracteres com ponto) usam a imagem gravada no banco local
		if (cImagem.trim().length() == 9 && cImagem.contains(".")) {
			Cursor dsFotoProd = csmobile.executeQuery("select cfibinima from mximacfi where cficodima = '" + cImagem.trim().replace("'", "''") + "'");
			
			if (!csmobile.mxEof(dsFotoProd)){
				img.setImageBitmap(Bytes2Bitmap(dsFotoProd.getBlob(0)));
			}else{
				img.setImageDrawable(ctx.getResources().getDrawable(R.drawable.indisponivel2));
			}
			dsFotoProd.close();
			
			return;
		}
		
		// Drops the "imagens|" prefix, so "imagens|foto.jpg" is looked up as databases/foto.jpg.
		cImagem = cImagem.replace("imagens|", "");
			
		String cArq = "";		
		if (!cImagem.trim().equals("")){
			cArq = "/data/data/Separacao.main/databases/" + cImagem.trim();
		} else{
			cArq = "indisponivel.jpg";
		}		

		try {
			
			if (!new File(cArq).exists()){
							
				img.setImageDrawable(ctx.getResources().getDrawable(R.drawable.indisponivel2));
				
			}else{
				img.setImageBitmap(BitmapFactory.decodeFile(cArq));
			}
		} catch (OutOfMemoryError e) {		
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inSampleSize = 8;
			img.setImageBitmap(BitmapFactory.decodeFile(cArq, options));
		}	
		
	}

	/**
	 * Enables or greys out the three separation controls and the three conference controls from
	 * the cficolcfg and cficnfcfg flags in dsCFG. Only the two TextViews of each group get a text
	 * colour, because the LinearLayouts have none.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (dsCFG!=null && dsCFG.getCount() > 0){
			if (csmobile.mxGetString(dsCFG, "cficolcfg").equals("S")){
				btSeparar.setEnabled(true);
				btSeparar2.setEnabled(true);
				btSeparar3.setEnabled(true);
				btSeparar.setTextColor(Color.WHITE);
				btSeparar2.setTextColor(Color.WHITE);
			}else{
				btSeparar.setEnabled(false);
				btSeparar2.setEnabled(false);
				btSeparar3.setEnabled(false);
				btSeparar.setTextColor(getResources().getColor(R.color.whitesmoke));
				btSeparar2.setTextColor(getResources().getColor(R.color.whitesmoke));
			}
			
			if (csmobile.mxGetString(dsCFG, "cficnfcfg").equals("S")){
				btConfere.setEnabled(true);
				btConfere2.setEnabled(true);
				btConfere3.setEnabled(true);
				btConfere.setTextColor(Color.WHITE);
				btConfere2.setTextColor(Color.WHITE);
			}else{
				btConfere.setEnabled(false);
				btConfere2.setEnabled(false);
				btConfere3.setEnabled(false);
				btConfere.setTextColor(getResources().getColor(R.color.whitesmoke));
				btConfere2.setTextColor(getResources().getColor(R.color.whitesmoke));
			}
			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.menu);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Without extras, the static code and name keep their previous values, which start as 0
		// and "".
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			nCodRep = extras.getInt("nCodRep");
			cNomRep = extras.getString("cNomRep");
		}

		csmobile = new mxBD(MenuActivity.this);
		// Writes the representative into every local config row before dsCFG is queried, so the
		// cursor and VerificaOsPendente's server filter both carry this code.
		csmobile.executeSQL_Prep("update mxcfgcfi set cfirepcfg = ?", new Object[] {nCodRep});
		service = new jdbcMaxLib();

		dsCFG = csmobile.executeQuery("select * from mxcfgcfi");
		service.cNIP = csmobile.mxGetString(dsCFG, "cfinipcfg");
		service.cDB = csmobile.mxGetString(dsCFG, "cfindbcfg");
		lShowCliente = csmobile.mxGetString(dsCFG, "cfiecscfg").trim().equals("S");
		// Quantity-based conference is on when the mode is "Q" or the type is "L".
		lConfereQtde = csmobile.mxGetString(dsCFG, "cfimdscfg").trim().equals("Q") || csmobile.mxGetString(dsCFG, "cfitipcfg").equals("L");

		// Endereços fora da faixa 192.x usam a porta 1988
		if (!(service.cNIP.replace(".", "#").split("#")[0]).equals("192")){
			service.cPorta = "1988";		
		}
		
		
		fontTitulo = Typeface.createFromAsset(getAssets(), "raleway_medium.ttf");
		fontBotoes = Typeface.createFromAsset(getAssets(), "bebasneue_bold.otf");
		fontLista  = Typeface.createFromAsset(getAssets(), "segoerg.ttf");		
		
		btSeparar = (TextView) findViewById(R.id.btMenuColeta);
		btConfere = (TextView) findViewById(R.id.btMenuConferencia);
		
		btSeparar2 = (TextView) findViewById(R.id.btMenuColeta2);
		btConfere2 = (TextView) findViewById(R.id.btMenuConferencia2);		
		
		btSeparar3 = (LinearLayout) findViewById(R.id.btMenuColeta3);
		btConfere3 = (LinearLayout) findViewById(R.id.btMenuConferencia3);

		TextView rodape = (TextView) findViewById(R.id.menuRodape);
		rodape.setTypeface(fontTitulo);

		
		
		btSeparar2.setTypeface(fontTitulo);
		btSeparar.setTypeface(fontBotoes);
		btConfere2.setTypeface(fontTitulo);
		btConfere.setTypeface(fontBotoes);
		

		// Screen density kept statically for other screens.
		density = getResources().getDisplayMetrics().density;

		btConfig = (ImageView) findViewById(R.id.btMenuGarcom_Config);


		// All six separation and conference listeners open ListaOS with request code 0. Only the
		// cAcao value set just before the call differs between them.
		btSeparar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cAcao = "Coletar";
				startActivityForResult(new Intent(MenuActivity.this, ListaOS.class), 0);
			}
		});

		btConfere.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cAcao = "Conferir";
				startActivityForResult(new Intent(MenuActivity.this, ListaOS.class), 0);
			}
		});

	
		btSeparar2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cAcao = "Coletar";
				startActivityForResult(new Intent(MenuActivity.this, ListaOS.class), 0);
			}
		});

		btConfere2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				cAcao = "Conferir";
				
				startActivityForResult(new Intent(MenuActivity.this, ListaOS.class), 0);
				
			}
		});
		
		btSeparar3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cAcao = "Coletar";
				startActivityForResult(new Intent(MenuActivity.this, ListaOS.class), 0);
			}
		});
		
		btConfere3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cAcao = "Conferir";
				startActivityForResult(new Intent(MenuActivity.this, ListaOS.class), 0);
			}
		});

		
		// Opens getSenhaCfg without waiting for a result.
		btConfig.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(MenuActivity.this, getSenhaCfg.class));
			}
		});
		
		// Starts background polling after the fields it reads, csmobile, service and dsCFG, are
		// ready.
		CriaTimerTipo1();
	}
	
	/**
	 * Passes "shutdown" to a root shell via su, ends its input and blocks until that process exits.
	 */
	void shutdown_sys() {
        try {
               Process proc = Runtime
                               .getRuntime()
                               .exec("su");
               DataOutputStream os = new DataOutputStream(proc.getOutputStream());
               os.writeBytes("shutdown\n");
               os.flush();
               os.close();
               proc.waitFor();
          } catch (IOException e) {
               e.printStackTrace();
           } catch (InterruptedException e) {
               e.printStackTrace();
           }
	}


	/**
	 * A result for request 999 other than RESULT_OK closes the menu. Results for other codes, such
	 * as 0 from ListaOS, are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 999 && resultCode != RESULT_OK){
			finish();
		}
	}

	/**
	 * Creates the executor and schedules the first poll one second later, but only on the first
	 * call because it checks runTask. After that, VerificaOsPendente reschedules itself at its
	 * end, so only one poll chain runs at a time.
	 */
	private void CriaTimerTipo1(){
		
		if (runTask == null) {

			taskExecutor = Executors.newScheduledThreadPool(5);
			 
			runTask = new Runnable() {
				public void run() {				   
					
					VerificaOsPendente();
					
				}
			};
			
			taskExecutor.schedule(runTask, 1000, TimeUnit.MILLISECONDS);
			
		}
		
	}
		
	/**
	 * Builds, shows and returns a non-cancelable spinner with a black "Por favor aguarde ..."
	 * message. The text is enlarged 1.5x at density 1 and left at normal size at density 1.5, with
	 * no span at other densities. On any exception it returns null, so callers must check the
	 * result.
	 */
	public static ProgressDialog ShowProgress(Context ctx, boolean fromBottom, Integer... ContentView) {
		LinearLayout linearLayout; 
		SpannableString string;
				
		if (ContentView.length > 0)
			ContentView[0].intValue();
		
		dialog = new ProgressDialog(ctx);
		dialog.setInverseBackgroundForced(true);
		dialog.setCancelable(false);
		
	    try {
	    	
            linearLayout = new LinearLayout(ctx);
            LinearLayout.LayoutParams mLayout = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1);
            string = new SpannableString("Por favor aguarde ...");

			if(ctx.getResources().getDisplayMetrics().density == 1) {			
				string.setSpan(
						new RelativeSizeSpan(1.5f), 0, string.length(), 0);
			} if(ctx.getResources().getDisplayMetrics().density == 1.5) {			
				string.setSpan(
						new RelativeSizeSpan(1.0f), 0, string.length(), 0);
			}	                  

          
          string.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.preto)), 0, string.length(), 0);
          dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);	          
          dialog.setMessage(string);	          
           
          
          dialog.show();
          
           // An empty full-size LinearLayout is added to the dialog after it is shown.
           dialog.addContentView(linearLayout, mLayout);
          
	      	                    
           
        } catch (Exception e) {
        	e.printStackTrace();
        	dialog = null;
        }
	    
		return dialog;
		
	}
	
	/**
	 * Each call creates its own MediaPlayer and releases it when playback completes. idSom must be
	 * a playable raw resource, because MediaPlayer.create returns null otherwise.
	 */
	public static void TocaSom(Context ctx, int idSom){		
		MediaPlayer mp = MediaPlayer.create(ctx, idSom);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
	}
	
	/**
	 * Reverses three separated parts into day/month/year order, so "a-b-c" with "-" becomes
	 * "c/b/a". The separator is a regex, and input with fewer than three parts throws.
	 */
	public static String FormataData(String cDtBase, String cSeparador){
		return cDtBase.split(cSeparador)[2] + "/" + cDtBase.split(cSeparador)[1] + "/" + cDtBase.split(cSeparador)[0];
	}
	
	/**
	 * Runs on the executor thread. It queries the server for this representative's orders with
	 * status 'L', notifies each one, marks them 'N' and schedules the next poll. Because
	 * rescheduling is the last step, an exception before it stops the chain.
	 */
	@SuppressLint("InlinedApi")
	private void VerificaOsPendente(){
			
		ResultSet resp = service.jdbcExecQuery("select * from mxbsecfi where cfisepbse = " + csmobile.mxGetString(dsCFG, "cfirepcfg") + " and cfistabse = 'L'");
				
		if(!service.jdbcIsEmpty(resp)) {
			
			service.jdbcTop(resp);		
						
			do{		
								
				
	            // A time-based request code gives each notification its own PendingIntent. Tapping
	            // it reopens the menu.
	            PendingIntent pending = PendingIntent
	            	    .getActivity(MenuActivity.this, (int) System.currentTimeMillis(),
	            	            new Intent(MenuActivity.this, MenuActivity.class),
	            	            PendingIntent.FLAG_UPDATE_CURRENT);
		       
				
		    	NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
		    	   .setSmallIcon(android.R.drawable.ic_dialog_email)
		    	   .setContentTitle("Coleta OS nº " + service.jdbcGetString(resp, "cficodbse"))
		    	   .setContentIntent(pending)
		    	   .setContentText("Os itens pendentes já estão disponíveis.")
		    	   .setAutoCancel(true)
		    	   .setVibrate(new long[]{1000,1000,2000});
	
		    	Notification notification = builder.build();
		    	NotificationManager ncon = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);	     
		    	// The order code is the notification id, so a repeated code replaces the earlier
		    	// notification. Integer.valueOf throws if the code is not numeric.
		    	ncon.notify(Integer.valueOf(service.jdbcGetString(resp, "cficodbse")), notification);
	
		
		    	// Switches every 'L' order of this representative to 'N' so later polls do not
		    	// notify it again.
		    	service.jdbcExecSQL("update mxbsecfi set cfistabse = 'N' where cfistabse = 'L' and cfisepbse = " + csmobile.mxGetString(dsCFG, "cfirepcfg"));
		    	
		    } while (service.jdbcSkip(resp));
		    
		}		
		
		taskExecutor.schedule(runTask, 1000, TimeUnit.MILLISECONDS);
		
	}
	
	
	
	/**
	 * Returns an insert statement for mxmpecfi with a leading ";" so it can be appended after
	 * other SQL. The row is added only when no row with the same pet, store number (CFINLJCFG) and
	 * complement exists. The code is the pet's highest code plus one, so pet 7 with a maximum of 3
	 * gets 4, and the status is copied from mxpetcfi.
	 */
	public static String GrvMpe(String CODMPE, int codpet){

		String getMac = ";insert into mxmpecfi (cficodmpe,cficplmpe,cfipetmpe,cfinljmpe,cfistampe,cfidatmpe,cfihormpe) " + 
				"select <cod>,'<cpl>',<pet>,<nlj>,<sta>,<dat>,<hor> where not exists (select sr_recno from mxmpecfi where cfipetmpe=<pet> and cfinljmpe=(SELECT TRIM(CFIVALCFG)::INT FROM MXCFGCFI WHERE CFICMPCFG='CFINLJCFG') and cficplmpe='<cpl>');"
				.replace("<cod>", "(SELECT COALESCE(MAX(CFICODMPe),0)+1 FROM MXMPeCFI WHERE CFIPETMPE="+String.valueOf(codpet)+")")
				.replace("<cpl>", CODMPE.replace("'", "''"))
				.replace("<pet>", String.valueOf(codpet))
				.replace("<nlj>", "(SELECT TRIM(CFIVALCFG)::INT FROM MXCFGCFI WHERE CFICMPCFG='CFINLJCFG')")
				.replace("<sta>", "(select cfistapet from mxpetcfi where cficodpet="+String.valueOf(codpet)+")")
				.replace("<dat>", "now()")
				.replace("<hor>", "to_char(now(),'hh24:MI:ss')");
		
		return getMac;
		
	}

	/**
	 * True when n does not exceed c times the margin. With cfisqmcfg "S" and c = 10 the limit is
	 * 11, so 10.5 passes and 12 fails. With any other value the limit is 10, so 10.5 fails.
	 */
	public static boolean ValidQtdSep(double n, double c){
		return !(n > (c * (csmobile.mxGetString(MenuActivity.dsCFG, "cfisqmcfg").equals("S") ? nMargemSep : 1)));
	}
	
}

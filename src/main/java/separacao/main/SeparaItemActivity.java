/*
 * Drives the screen for one product line, identified by oPRO, oDES and oEMB, of the lot in
 * ListaOS.cItemSel. It has two modes chosen by MenuActivity.cAcao: "Coletar" works on the local
 * table mxsepcfi, and any other value works on mxcnfcfi for the order Consulta_Pedido.cCodPed.
 * Input comes from a quantity typed and confirmed with OK, a code typed or scanned into edCodeBar,
 * or a zxing QR scan returned through onActivityResult. onCreate fills the item fields from intent
 * extras or from Separar, and every later query and label reads them. Writes run in AsyncTask
 * subclasses that send SQL to the server through MenuActivity.service and mirror it locally
 * through MenuActivity.csmobile, mostly only after the server answers "<OK>".
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;

import java.sql.ResultSet;

public class SeparaItemActivity extends Activity  {
    /**
     * edCodeBar receives typed or scanned codes and is cleared by Separar after each lookup. edSEP
     * holds the quantity for the current entry, kept at nQtdDec decimals with a dot separator.
     */
    EditText edCodeBar, edSEP;
    /**
     * Identity and quantities of the item on screen. onCreate fills them from the intent extras,
     * or Separar fills them when a scan resolves to a line, and every WHERE clause reads them
     * after that. oQTD and oSEP are later parsed with Double.valueOf, so they must hold numeric
     * text such as "12" or "8.0".
     */
    String oSEP, oDES, oPRO, oQTD, oEMB;
    /**
     * The OK, Total and GravaSeparacao code parse the texts of lbQTD and lbSEP back into numbers
     * after stripping the "Vendido:" and "Separado:" prefixes. Any change to those label formats
     * must be matched there.
     */
    TextView lbDES, lbPRO, lbQTD, lbSEP;
    Button btOK, btAdd, btSub, btLimpar, btTotal, cbInd, btQrCode, btQrCodeReset;
    /**
     * Opened once in onCreate from cSqlImg. Its cfiqtssep, cficansep, cfiqtdsep and cficnfsep
     * values are read later, but it is not re-queried, so they reflect the rows as they were when
     * the screen opened.
     */
    Cursor dsSEP;
    /**
     * Only the dialog behind cbInd sets lIndisponivel, which becomes cIND or cIndAux "S" on the
     * next save. lQrCode is set by a tap on the QR button and cleared by the next manual OK or
     * typed code; it selects the QR branches in Separar, Conferencia, GravaCnf and GravaSeparacao.
     * lMsgCance limits the cancellation alert to one showing per activity instance.
     */
    boolean lIndisponivel,lQrCode,lMsgCance;
    /**
     * Quantity carried by the current reading. It starts from the QTSSEP extra and ProcessaLeitura
     * replaces it from MenuActivity.nQtdQrCodeAux.
     */
    int nQtdQrCode;
    /**
     * Set to "S" or "N" from lIndisponivel on each OK tap in Coletar mode; GravaSep reads it.
     */
    String cIND;
    DrawerLayout mDrawerLayout;

    ImageView imItem;
    /**
     * onCreate fills the <ped>, <pro>, <des> and <emb> placeholders of the cSqlImg template before
     * opening dsSEP with it.
     */
    String cImg="",cSqlImg="";

    /**
     * cNumLote comes from ListaOS.cItemSel and must parse as an integer, because ProcessaLeitura
     * passes it through Integer.valueOf. cCodPed comes from the CODPED extra, and only when the
     * item is read from extras. cCodigoBarra is the CODBAR extra.
     */
    String cNumLote,cCodPed,cCodigoBarra;
    /**
     * Decimals allowed in quantities, read from mxembcfi in onCreate. It stays 0 when that query
     * returns nothing, which gives formats such as "%.0f".
     */
    int nQtdDec = 0;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (lQrCode && resultCode == Activity.RESULT_OK) {
            String cScanAux = intent.getStringExtra("SCAN_RESULT");
            // The scan text is split on "/": the first part is the code and the second the
            // quantity, with "1" when there is no slash. For example "ABC/3" gives code "ABC" and
            // quantity 3. The quantity part must be a whole number for Integer.valueOf below.
            String cQrCode = cScanAux.split("/")[0];
            String cQtdQrCode = cScanAux.contains("/") ? cScanAux.split("/")[1] : "1";

            Toast toast = Toast.makeText(getApplicationContext(),cScanAux,Toast.LENGTH_LONG);
            toast.show();
            Cursor dsQrCode;
            // The code is looked up in the table of the current mode. An unknown code returns
            // silently, leaving only the toast.
            if(MenuActivity.cAcao.equals("Coletar")){
                dsQrCode = MenuActivity.csmobile.executeQuery("select cfiprosep from mxsepcfi where cfibarsep = '"+sqlText(cQrCode)+"' limit 1");
            }else{
                dsQrCode = MenuActivity.csmobile.executeQuery("select cfiprosep from mxcnfcfi where cfibarsep = '"+sqlText(cQrCode)+"' limit 1");
            }
            if (dsQrCode.getCount()<=0){
                return;
            }else{
                // A QR code of another product only raises an alert, so a QR scan cannot switch
                // the item on screen.
                if (!oPRO.equals(dsQrCode.getString(0))){
                    mxAlert mx = new mxAlert(this,"Leitura não corresponde a este produto.");
                    mx.setButtonNo("OK");
                    mx.Show();
                }else{
                    // The quantity travels through the shared MenuActivity.nQtdQrCodeAux, which
                    // ProcessaLeitura and Conferencia read, rather than through a parameter.
                    MenuActivity.nQtdQrCodeAux = Integer.valueOf(cQtdQrCode);
                    edCodeBar.setText(cQrCode);
                    ProcessaLeitura();
                }
            }
        }
    }

    /**
     * Routes one reading by mode. Coletar runs sepVerificaStatusEntrega with the lot number; that
     * task updates cancellations and then calls Separar with edCodeBar's text and nQtdQrCode. The
     * other mode calls Conferencia directly. For typed codes lQrCode is false and Separar replaces
     * the quantity with the barcode's factor, so the carried value only matters for QR readings.
     */
    private void ProcessaLeitura(){
        if (MenuActivity.cAcao.equals("Coletar")) {
            nQtdQrCode = MenuActivity.nQtdQrCodeAux;
            sepVerificaStatusEntrega verifica = new sepVerificaStatusEntrega();
            verifica.cContext = this;
            verifica.nQtdLeitura = nQtdQrCode;
            verifica.execute(Integer.valueOf(cNumLote));
        }else {
            Conferencia();
        }
    }
    /**
     * Builds the screen and wires every handler, and the order of steps matters. The item fields
     * must be set, by Separar or from the extras, before the cSqlQtdDec and cSqlImg queries use
     * oPRO. nQtdDec must be known before edSEP and the labels are formatted. In Coletar mode a
     * non-blank CODBAR extra starts a reading at once; if Separar finds no line, onCreate returns
     * before any button is wired.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //seta a política a ser utilizada pelo acesso a rede
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.separaitem);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Reset so that the first cancellation found on this screen is announced.
        lMsgCance = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // Both paths below depend on the extras. In Coletar mode CODBAR must be present, even
            // if blank, because it is trimmed; the other path reads all item data from the extras.
            cCodigoBarra = extras.getString("CODBAR");
            nQtdQrCode = extras.getInt("QTSSEP");

        }

        LinearLayout fl = (LinearLayout) findViewById(R.id.frmColetaItem);
        // The background colour shows which mode is active.
        if(MenuActivity.cAcao.equals("Coletar")){
            fl.setBackgroundColor(getResources().getColor(R.color.separacao_azul_escuro));
        }else{
            fl.setBackgroundColor(getResources().getColor(R.color.separacao_vermelho_escuro));
        }

        edCodeBar = (EditText) findViewById(R.id.edCodigoBarrasItem);
        lbPRO  = (TextView) findViewById(R.id.separaitemPRO);
        lbDES  = (TextView) findViewById(R.id.separaitemDES);
        lbQTD  = (TextView) findViewById(R.id.separaitemQTD);
        edSEP  = (EditText)   findViewById(R.id.separaitemSEP);
        lbSEP  = (TextView) findViewById(R.id.separaitemQTS);
        btOK  = (Button) findViewById(R.id.separaitemOK);
        btAdd = (Button) findViewById(R.id.separaitemAdd);
        btSub = (Button) findViewById(R.id.separaitemSub);
        btLimpar = (Button) findViewById(R.id.separaitemLimpar);
        btTotal = (Button) findViewById(R.id.separaitemTotal);
        cbInd = (Button) findViewById(R.id.separaitemCbIndisponivel);
        btQrCode =(Button) findViewById(R.id.separaitemQrCode);
        btQrCodeReset =(Button) findViewById(R.id.separaitemQrCodeReset);

        cNumLote=ListaOS.cItemSel;

        TextView tx = (TextView) findViewById(R.id.separaItemUSU);
        tx.setText("Olá " + MenuActivity.cNomRep);

        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout, R.drawable.burger_menu,R.string.drawer_open,
                R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        ImageView imm = (ImageView) findViewById(R.id.separaItemMenu);
        MenuActivity.setNomeSistema(this);
        imm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        // cfitipcfg selects the entry style. "M" shows the +/- buttons and the quantity field and
        // focuses it. Any other value focuses edCodeBar and hides the soft keyboard, and "L" also
        // hides the quantity controls with INVISIBLE, which keeps their layout space.
        if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG,"cfitipcfg").equals("M")) {
            btAdd.setVisibility(View.VISIBLE);
            btSub.setVisibility(View.VISIBLE);
            edSEP.setVisibility(View.VISIBLE);

            edSEP.requestFocus();
        }else{
            if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG,"cfitipcfg").equals("L")) {
                btAdd.setVisibility(View.INVISIBLE);
                btSub.setVisibility(View.INVISIBLE);
                edSEP.setVisibility(View.INVISIBLE);
            }

            edCodeBar.requestFocus();
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // A code passed in by the caller is processed before the rest of the setup. If Separar
        // does not find it, oPRO stays null and the method returns with no listeners attached. If
        // it does, Separar has already started GravaSeparacao and filled the item fields used
        // below.
        if ((MenuActivity.cAcao.equals("Coletar") && !cCodigoBarra.trim().equals(""))) {
            Separar(cCodigoBarra,nQtdQrCode);
            if (oPRO==null){
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                return;
            }
        }
        else{
            // Without a code, the item comes from the extras. QTDSEP and QTSSEP arrive as strings
            // with every "/" stripped, so "12/" becomes "12".
            cCodPed = extras.getString("CODPED");
            oDES = extras.getString("DESITE");
            oPRO = extras.getString("PROITE");
            oEMB = extras.getString("EMBITE");

            if (MenuActivity.cAcao.equals("Coletar")) {
                oQTD = extras.getString("QTDSEP").replace("/","");
                oSEP = extras.getString("QTSSEP").replace("/","");
                lbSEP.setText("Separado: " + oSEP);
            }
            else {
                oQTD = extras.getString("QTDSEP").replace("/","");
                oSEP = extras.getString("QTSSEP").replace("/","");
            }
        }

        // The decimal count is read from the server through a subquery that maps the product in
        // mxliscfi to its packaging row in mxembcfi.
        String cSqlQtdDec = "select cfindqemb from mxembcfi where cficodemb = (select cfiemblis from mxliscfi where cficodlis = '"+sqlText(oPRO.toString())+"')";
        ResultSet rsQtdDec = MenuActivity.service.jdbcExecQuery(cSqlQtdDec);
        if (rsQtdDec != null) {

            nQtdDec = Integer.valueOf(MenuActivity.service.jdbcGetString(rsQtdDec,"cfindqemb"));
            // String.format uses the default locale, which can give a comma, so the comma is
            // replaced to keep a dot. With nQtdDec 3 the field shows "0.000", and selectAll makes
            // the first keystroke replace it.
            edSEP.setText(String.format("%."+String.valueOf(nQtdDec)+"f", Double.valueOf("0")).replace(",", "."));
            edSEP.selectAll();

        }

        // Shows oSEP again, because Separar may have replaced it after the earlier label update.
        if (MenuActivity.cAcao.equals("Coletar") && MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG,"cfitipcfg").equals("M")) {
            lbSEP.setText("Separado: " + oSEP);
        }

        if (MenuActivity.cAcao.equals("Coletar")) {
            // Coletar reads cfiqtssep and cficansep from mxsepcfi. The other mode also needs
            // cfiqtdsep and cficnfsep from mxcnfcfi for the order cCodPed, which is substituted as
            // a bare number.
            cSqlImg = "select cfiqtssep, cficansep from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>' limit 1";
        }else{
            cSqlImg="select cfiqtssep, cfiqtdsep, cficnfsep from mxcnfcfi where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>' limit 1";
            cSqlImg="select cfiqtssep, cfiqtdsep, cficnfsep from mxcnfcfi where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>' limit 1".replace("<ped>", cCodPed);
        }

        if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG,"cfitipcfg").equals("L")) {
            // "L" mode has no OK button, so saving happens only through code readings.
            btOK.setVisibility(View.GONE);
        }

        // Each value passes through sqlText before substitution, so a quote inside a description
        // does not end the SQL literal.
        cSqlImg= cSqlImg.replace("<pro>", sqlText(oPRO));
        cSqlImg= cSqlImg.replace("<des>", sqlText(oDES));
        cSqlImg= cSqlImg.replace("<emb>", sqlText(oEMB));

        dsSEP = MenuActivity.csmobile.executeQuery(cSqlImg);
        // Html.fromHtml interprets any markup in the description and packaging text.
        lbDES.setText(Html.fromHtml(oDES + " - " + oEMB));
        lbPRO.setText(oPRO);
        imItem = (ImageView) findViewById(R.id.separaItemImg);

        MenuActivity.MakeImg(this, imItem, oPRO);

        // Coletar shows oQTD as read. The other mode formats cfiqtdsep, cfiqtssep and cficnfsep
        // from dsSEP to nQtdDec decimals, with the last two on separate lines joined by <br>.
        if (MenuActivity.cAcao.equals("Coletar")) {
            lbQTD.setText(Html.fromHtml("Vendido: " + oQTD));
        }else {
            lbQTD.setText(Html.fromHtml("Vendido: " + String.format("%."+String.valueOf(nQtdDec)+"f", MenuActivity.csmobile.mxGetDouble(dsSEP, "cfiqtdsep")).replace(",", ".")));
            lbSEP.setText(Html.fromHtml("Separado  : " + String.format("%."+String.valueOf(nQtdDec)+"f", MenuActivity.csmobile.mxGetDouble(dsSEP, "cfiqtssep")).replace(",", ".") + "<br>Conferido : " + String.format("%."+String.valueOf(nQtdDec)+"f", MenuActivity.csmobile.mxGetDouble(dsSEP, "cficnfsep")).replace(",", ".")));
        }

        // Text sizes change only for a density of exactly 1 or 1.5, or above 2. A density of 2,
        // and any other value, keeps the layout sizes.
        if (MenuActivity.density == 1) {
            lbDES.setTextSize(24);
            lbPRO.setTextSize(22);
        } else if (MenuActivity.density == 1.5) {
            lbDES.setTextSize(14);
            lbPRO.setTextSize(14);
        } else if (MenuActivity.density > 2) {
            lbDES.setTextSize(14);
            lbPRO.setTextSize(12);
            lbSEP.setTextSize(16);
            lbQTD.setTextSize(16);
            btQrCode.setTextSize(12);
            btTotal.setTextSize(12);
            btLimpar.setTextSize(12);
        }

        // The unavailable flag is only recorded here. It takes effect on the next save, through
        // cIND in Coletar or cIndAux in Conferencia. Both answers close the drawer.
        cbInd.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                mxAlert mx = new mxAlert(SeparaItemActivity.this,"Este item está indisponível ?");
                mx.setButtonNo2("Não", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        lIndisponivel = false;

                        mDrawerLayout.closeDrawers();
                    }
                });
                mx.setButtonYes("Sim",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        lIndisponivel = true;

                        mDrawerLayout.closeDrawers();
                    }
                });
                mx.Show();

            }
        });

        // Any editor action on the code field, whatever its actionId, counts as a typed reading.
        // lQrCode is cleared so that Separar uses the barcode factor, and returning false lets the
        // default handling continue.
        edCodeBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                lQrCode = false;
                ProcessaLeitura();

                return false;
            }
        });

        edSEP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                // Drops the last character when the fraction has more than nQtdDec digits. setText
                // re-enters this watcher, which stops once the length fits. With nQtdDec 2,
                // "1.234" becomes "1.23". With nQtdDec 0, "5.1" becomes "5.", and "5." is kept
                // because split drops the trailing empty part.
                String s1 = edSEP.getText().toString().trim();
                if (s1.contains(".")) {
                    if (s1.split("\\.").length > 1) {
                        if (s1.split("\\.")[1].length() > nQtdDec) {
                            edSEP.setText(s1.substring(0, s1.length() - 1));
                            edSEP.setSelection(edSEP.getText().length());
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Previews the total including the typed value; GravaSeparacao later parses this
                // label text. Coletar adds edSEP to oSEP, so oSEP "4" and "2.5" with nQtdDec 1
                // give "Separado: 6.5". The other mode sums cficnfsep over the order
                // Consulta_Pedido.cCodPed, adds edSEP, and keeps the cfiqtssep figure from dsSEP.
                if (!edSEP.getText().toString().trim().equals("")) {
                    if (MenuActivity.cAcao.equals("Coletar")) {
                        lbSEP.setText("Separado: " + String.format("%."+String.valueOf(nQtdDec)+"f",(Double.valueOf(oSEP) + Double.valueOf(edSEP.getText().toString()))).replace(",", "."));
                    } else {
                        String cSql = "select sum(cficnfsep) as conferido from mxcnfcfi where cfiprosep = '" + sqlText(oPRO) + "' and cfidessep = '" + sqlText(oDES) + "' and cfiembsep = '" + sqlText(oEMB) + "' and cfipedsep = " + Consulta_Pedido.cCodPed;
                        Cursor dsCnf = MenuActivity.csmobile.executeQuery(cSql);
                        lbSEP.setText(Html.fromHtml("Separado  : " + String.format("%."+String.valueOf(nQtdDec)+"f",MenuActivity.csmobile.mxGetDouble(dsSEP, "cfiqtssep")).replace(",", ".") + "<br>Conferido : " + String.format("%."+String.valueOf(nQtdDec)+"f",MenuActivity.csmobile.mxGetDouble(dsCnf, "conferido") + Double.valueOf(edSEP.getText().toString())).replace(",", ".")));
                        dsCnf.close();
                    }
                }
            }
        });

        edSEP.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard acts as a tap on OK; other actions fall through.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btOK.performClick();
                    return true;
                }
                return false;
            }
        });

        // The QR button is shown only outside "M" mode. The reset button's text follows the mode,
        // and its handler is attached in every mode.
        if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG,"cfitipcfg").equals("M")) {

            btQrCode.setVisibility(View.GONE);
        }else {

            btQrCode.setVisibility(View.VISIBLE);
            if (MenuActivity.cAcao.equals("Coletar")) {
                btQrCodeReset.setText("Recomeçar coleta");
            }else{
                btQrCodeReset.setText("Recomeçar conferência");
            }

            btQrCode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // lQrCode is set before the scan so that onActivityResult accepts the result
                    // and the following save takes the QR branches. The scan is limited to QR
                    // codes and runs without a beep.
                    lQrCode = true;
                    IntentIntegrator intentIntegrator = new IntentIntegrator(SeparaItemActivity.this);
                    intentIntegrator.setDesiredBarcodeFormats("QR_CODE");
                    intentIntegrator.setBeepEnabled(false);
                    intentIntegrator.initiateScan();
                }
            });

        }

        // After confirmation, Coletar resets the item with limpaSeparacao and the other mode with
        // ReiniciaCnf.
        btQrCodeReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                mxAlert mx;
                if (MenuActivity.cAcao.equals("Coletar")) {
                    mx = new mxAlert(SeparaItemActivity.this,"Deseja reiniciar a separação deste produto ?");
                }else{
                    mx = new mxAlert(SeparaItemActivity.this,"Deseja reiniciar a conferência deste produto ?");
                }
                mx.setButtonNo2("Não", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mDrawerLayout.closeDrawers();
                    }
                });

                mx.setButtonYes("Sim",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (MenuActivity.cAcao.equals("Coletar")) {
                            new limpaSeparacao().execute();
                        }else{
                            new ReiniciaCnf().execute();
                        }

                        mDrawerLayout.closeDrawers();
                    }
                });
                mx.Show();

            }
        });

        if (MenuActivity.cAcao.equals("Coletar")) {

            double nQtdDig = MenuActivity.csmobile.mxGetDouble(dsSEP, "cficansep");
            Double nQts;
            if (oSEP.trim().replace("/","").equals("") || oSEP.replace("/","").equals("0")) {
                nQts = Double.valueOf(oQTD);
            } else {
                nQts = Double.valueOf(oQTD.toString()) - Double.valueOf(oSEP.toString().replace("/",""));
            }

            btOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    lQrCode = false;
                    if (edSEP.getText().toString().trim().equals(""))return;

                    // cIND is recomputed on every tap, so the current unavailable answer applies
                    // to this save.
                    cIND = "";
                    if (lIndisponivel) {
                        cIND = "S";
                    } else {
                        cIND = "N";
                    }

                    if (!lQrCode) {

                        // MenuActivity.ValidQtdSep checks the typed quantity plus the cfiqtssep
                        // sum over every line of the item against the number after "Vendido:". For
                        // example, 3 typed with 8 already recorded passes 11 against 10. When the
                        // check fails, the alert offers Cancelar, plus Confirmar to save anyway
                        // only when cfisqmcfg is "S".
                        String cSql = "select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado, sum(cficansep) as cancelado from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
                        cSql = cSql.replace("<pro>", sqlText(oPRO));
                        cSql = cSql.replace("<des>", sqlText(oDES));
                        cSql = cSql.replace("<emb>", sqlText(oEMB));

                        Cursor ds = MenuActivity.csmobile.executeQuery(cSql);

                        if (!MenuActivity.ValidQtdSep(Double.valueOf(edSEP.getText().toString()) + MenuActivity.csmobile.mxGetDouble(ds, "separado"), Double.valueOf(lbQTD.getText().toString().replace("Vendido:", "").trim()))) {

                            mxAlert mx = new mxAlert(SeparaItemActivity.this, "Quantidade acima do solicitado.");
                            mx.setButtonNo("Cancelar");
                            if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfisqmcfg").equals("S")) {
                                mx.setButtonYes("Confirmar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        GravaSep(Double.valueOf(edSEP.getText().toString()));
                                    }
                                });
                            }
                            mx.Show();
                        } else {
                            GravaSep(Double.valueOf(edSEP.getText().toString()));
                        }

                    }else {
                        double nQtdSep;
                        nQtdSep = Double.valueOf(lbSEP.getText().toString().replace("Separado:","").trim());

                        if ((cIND.equals("S") && nQtdSep == 0) || cIND.equals("N")) {
                            GravaSep(0);
                        }
                    }
                }
            });

        } else {

            // The unavailable button is made visible here, for the non-Coletar mode only.
            cbInd.setVisibility(View.VISIBLE);
            btOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    lQrCode = false;
                    if (edSEP.getText().toString().trim().equals(""))return;
                    // Same flow as Coletar, except that the cficnfsep sum is limited to this order
                    // cCodPed, and a pass or a confirmed override goes to Conferencia.
                    String cSql = "select sum(cfiqtdsep) as total, sum(cficnfsep) as conferido, sum(cficansep) as cancelado from mxcnfcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>' and cfipedsep = " + cCodPed;
                    cSql = cSql.replace("<pro>", sqlText(oPRO));
                    cSql = cSql.replace("<des>", sqlText(oDES));
                    cSql = cSql.replace("<emb>", sqlText(oEMB));

                    Cursor ds = MenuActivity.csmobile.executeQuery(cSql);

                    if (!MenuActivity.ValidQtdSep(Double.valueOf(edSEP.getText().toString()) + MenuActivity.csmobile.mxGetDouble(ds, "conferido"), Double.valueOf(lbQTD.getText().toString().replace("Vendido:", "").trim()))) {

                        mxAlert mx = new mxAlert(SeparaItemActivity.this, "Quantidade acima do solicitado.");
                        mx.setButtonNo("Cancelar");
                        if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfisqmcfg").equals("S")) {
                            mx.setButtonYes("Confirmar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Conferencia();
                                }
                            });
                        }
                        mx.Show();
                    } else {
                        Conferencia();
                    }
                }
            });
        }

        btAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                edAdd(1);
            }
        });

        btSub.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Minus is applied only while the field holds a value above zero.
                if (!edSEP.getText().toString().trim().equals("") && Double.valueOf(edSEP.getText().toString()) > 0)
                    edAdd(-1);
            }
        });

        btLimpar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Resets the quantity to zero in the nQtdDec format.
                edSEP.setText(String.format("%."+String.valueOf(nQtdDec)+"f", Double.valueOf("0")).replace(",", "."));
                edSEP.selectAll();
            }
        });

        btTotal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Fills in the remainder. Coletar subtracts oSEP from the number in lbQTD, so
                // Vendido 10 and oSEP "4" give "6" with nQtdDec 0. The other mode takes the first
                // line of lbSEP, which Html.fromHtml split at <br>, and subtracts oSEP from its
                // number.
                if (MenuActivity.cAcao.equals("Coletar")) {
                    edSEP.setText(String.format("%."+String.valueOf(nQtdDec)+"f", Double.valueOf(Double.valueOf(lbQTD.getText().toString().replace("Vendido", "").replace(":", "").trim()) - Double.valueOf(oSEP))).replace(",", "."));
                } else {
                    edSEP.setText(String.format("%."+String.valueOf(nQtdDec)+"f", Double.valueOf(Double.valueOf(lbSEP.getText().toString().split("\n")[0].replace("Separado", "").replace(":", "").trim()) - Double.valueOf(oSEP))).replace(",", "."));
                }
                edSEP.selectAll();
            }
        });

        // Selects the initial text so that the first keystroke replaces it.
        edSEP.selectAll();

    }

    /**
     * Adds nQts (1 or -1) to the field and reformats to nQtdDec decimals with a dot, so "2.50"
     * plus 1 gives "3.50". An empty field is left unchanged.
     */
    private void edAdd(int nQts) {
        if (!edSEP.getText().toString().equals("")) {
            edSEP.setText(String.format("%."+String.valueOf(nQtdDec)+"f",(Double.valueOf(edSEP.getText().toString())+nQts)).replace(",", "."));
            edSEP.selectAll();
        }
    }

    /**
     * Doubles each single quote so the value can sit inside a '...' SQL literal, for example a'b
     * becomes a''b. null is returned as null.
     */
    private static String sqlText(String cValor) {
        return cValor == null ? null : cValor.replace("'", "''");
    }



    /**
     * Validates and saves a quantity in the non-Coletar mode. An empty field, or zero while the
     * item is not marked unavailable, does nothing. Zero with unavailable first marks the local
     * mxcnfcfi and mxipecfi rows of the item with 'S'. A QR quantity comes from
     * MenuActivity.nQtdQrCodeAux and may not exceed cfiqtssep from dsSEP: 6 against 5 raises an
     * alert with the error sound and stops. Otherwise GravaCnf receives the quantity as
     * String.valueOf text, so 3 becomes "3.0" in its SQL.
     */
    private void Conferencia(){

        if (edSEP.getText().toString().trim().equals("")) return;

        String cIndAux;

        if(lIndisponivel){
            cIndAux = "S";
        }
        else{
            cIndAux = "N";
        }
        if (Double.valueOf(edSEP.getText().toString().trim()) == 0 && cIndAux.equals("N")) return;

        double nQtCnf;
        String cSql;
        if (!lQrCode) {
            nQtCnf = Double.valueOf(edSEP.getText().toString());

            if (nQtCnf == 0 && cIndAux.equals("S")){
                cSql="update mxcnfcfi set cfiindsep = 'S', exibir = 1, cfiqtcsep = 0, cfidatsep = '' where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>' and cfipedsep = "+cCodPed;
                cSql=cSql.replace("<pro>",sqlText(oPRO));
                cSql=cSql.replace("<des>",sqlText(oDES));
                cSql=cSql.replace("<emb>",sqlText(oEMB));
                MenuActivity.csmobile.executeSQL(cSql);
                cSql="update mxipecfi set cfiindipe = 'S' where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'";
                cSql=cSql.replace("<pro>",sqlText(oPRO));
                cSql=cSql.replace("<des>",sqlText(oDES));
                cSql=cSql.replace("<emb>",sqlText(oEMB));
                MenuActivity.csmobile.executeSQL(cSql);
            }
        }
        else {
            if (lQrCode) {
                nQtCnf = MenuActivity.nQtdQrCodeAux;
            }else {
                nQtCnf = Double.valueOf(edSEP.getText().toString());
            }

            if (nQtCnf == 0 && cIndAux.equals("S")){
                cSql="update mxcnfcfi set cfiindsep = 'S', exibir = 1, cfiqtcsep = 0, cfidatsep = '' where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>' and cfipedsep = "+cCodPed;
                cSql=cSql.replace("<pro>",sqlText(oPRO));
                cSql=cSql.replace("<des>",sqlText(oDES));
                cSql=cSql.replace("<emb>",sqlText(oEMB));
                MenuActivity.csmobile.executeSQL(cSql);
                cSql="update mxipecfi set cfiindipe = 'S' where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'";
                cSql=cSql.replace("<pro>",sqlText(oPRO));
                cSql=cSql.replace("<des>",sqlText(oDES));
                cSql=cSql.replace("<emb>",sqlText(oEMB));
                MenuActivity.csmobile.executeSQL(cSql);
            } else if (nQtCnf > MenuActivity.csmobile.mxGetDouble(dsSEP, "cfiqtssep")) {
                mxAlert mx = new mxAlert(this, "Quantidade acima do separado.");
                mx.Show();
                MenuActivity.TocaSom(this, R.raw.error);
                return;
            }
        }

        GravaCnf conferencia = new GravaCnf();
        conferencia.cCnf=String.valueOf(nQtCnf);
        conferencia.cIndAux = cIndAux;
        conferencia.execute();
    }

    /**
     * Chooses between reset and save in Coletar mode. The reset test compares the field text with
     * exactly "0", so with nQtdDec 2 the text "0.00" takes the save branch with quantity 0.
     * Otherwise GravaSeparacao receives the current item, the quantity and cIND.
     */
    private void GravaSep(double nQtSep){
        if (edSEP.getText().toString().trim().equals("0") && cIND.equals("N")) {
            limpaSeparacao limpa = new limpaSeparacao();
            limpa.execute();
        }
        else {
            GravaSeparacao x = new GravaSeparacao();
            x.cPro=oPRO;
            x.cDes=oDES;
            x.cEmb=oEMB;
            x.nQts=nQtSep;
            x.cInd=cIND;
            x.execute();
        }
    }

    /**
     * Resolves a code to a line of mxsepcfi and records a reading for it. The code is matched
     * against cfibarsep, cfibafsep and cfibpcsep. When nothing matches, edCodeBar is cleared and
     * the method returns with the item fields unchanged.
     */
    public void Separar(String cCodBar,double nQuantidade) {

        String cSql = "select * from mxsepcfi where cfibarsep = '<bar>' or cfibafsep = '<bar>' or cfibpcsep = '<bar>'";
        cSql=cSql.replace("<bar>",sqlText(cCodBar));
        final Cursor dsAux = MenuActivity.csmobile.executeQuery(cSql);
        if (dsAux.getCount()<=0){
            edCodeBar.setText("");
            return;
        }

        // A match on cfibafsep uses cfipctsep as the factor and a match on cfibpcsep uses
        // cfiqpcsep; if both match, the later test wins. For typed codes the factor becomes the
        // quantity, so a code with cfipctsep 12 records 12. QR readings keep the quantity passed
        // in.
        double nFator = 1;
        if (cCodBar.equals(MenuActivity.csmobile.mxGetString(dsAux, "cfibafsep"))) {
            nFator = MenuActivity.csmobile.mxGetDouble(dsAux, "cfipctsep");
        }
        if (cCodBar.equals(MenuActivity.csmobile.mxGetString(dsAux, "cfibpcsep"))) {
            nFator = MenuActivity.csmobile.mxGetDouble(dsAux, "cfiqpcsep");
        }

        if (!lQrCode) {
            nQuantidade = nFator;
        }
        // Looks for the first line of this code whose cfiqtssep is still below cfiqtdsep. If none
        // exists, the labels are refreshed from the totals and the error sound plays.
        String cSqlAux = "select cfiprosep,cfidessep,cfiembsep " +
                "  from mxsepcfi " +
                " where cfiqtssep < cfiqtdsep " +
                "   and (cfibarsep = '<bar>' " +
                "    or cfibafsep = '<bar>' " +
                "    or cfibpcsep = '<bar>')";
        cSqlAux=cSqlAux.replace("<bar>",sqlText(cCodBar));

        cSqlAux=cSqlAux+" limit 1";

        Cursor dsAux2 = MenuActivity.csmobile.executeQuery(cSqlAux);
        if (dsAux2.getCount() <= 0) {

            cSql = "select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado from mxsepcfi where cfibarsep = '<bar>' or cfibafsep = '<bar>' or cfibpcsep = '<bar>'";
            cSql = cSql.replace("<bar>", sqlText(cCodBar));
            Cursor ds = MenuActivity.csmobile.executeQuery(cSql);

            oPRO = MenuActivity.csmobile.mxGetString(dsAux, "cfiprosep");
            oDES = MenuActivity.csmobile.mxGetString(dsAux, "cfidessep");
            oEMB = MenuActivity.csmobile.mxGetString(dsAux, "cfiembsep");
            oQTD = MenuActivity.csmobile.mxGetString(ds, "total");
            oSEP = MenuActivity.csmobile.mxGetString(ds, "separado");

            lbDES.setText(oDES + " - " + oEMB);
            lbPRO.setText(oPRO);
            lbQTD.setText("Vendido: " + oQTD);
            lbSEP.setText("Separado: " + oSEP);
            mxAlert mx = new mxAlert(this, "Este item já foi coletado na sua totalidade.");
            mx.Show();
            MenuActivity.TocaSom(this, R.raw.error);
        } else {

            // imItem can still be null when Separar runs from onCreate, before the image view is
            // looked up.
            if (imItem==null) imItem = (ImageView) findViewById(R.id.separaItemImg);
            MenuActivity.MakeImg(this, imItem, MenuActivity.csmobile.mxGetString(dsAux, "cfiprosep"));

            // These values are escaped here, so they go into the following SQL without another
            // sqlText.
            final String cPRO = sqlText(MenuActivity.csmobile.mxGetString(dsAux2, "cfiprosep"));
            final String cDES = sqlText(MenuActivity.csmobile.mxGetString(dsAux2, "cfidessep"));
            final String cEMB = sqlText(MenuActivity.csmobile.mxGetString(dsAux2, "cfiembsep"));

            // Lines with a blank cficorsep come first. The lines with a non-blank cficorsep are
            // used only when none of the blank ones is pending.
            cSql = "select * from mxsepcfi where trim(cficorsep) = '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
            cSql = cSql.replace("<pro>", cPRO);
            cSql = cSql.replace("<des>", cDES);
            cSql = cSql.replace("<emb>", cEMB);
            Cursor ds = MenuActivity.csmobile.executeQuery(cSql);

            cSql = "select sum(cfiqtdsep - cfiqtssep) as total, sum(cfiqtssep) as separado from mxsepcfi where trim(cficorsep) = '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
            cSql = cSql.replace("<pro>", cPRO);
            cSql = cSql.replace("<des>", cDES);
            cSql = cSql.replace("<emb>", cEMB);
            Cursor dsAux3 = MenuActivity.csmobile.executeQuery(cSql);

            if (ds.getCount() <= 0) {

                cSql = "select * from mxsepcfi where trim(cficorsep) <> '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
                cSql = cSql.replace("<pro>", cPRO);
                cSql = cSql.replace("<des>", cDES);
                cSql = cSql.replace("<emb>", cEMB);
                ds = MenuActivity.csmobile.executeQuery(cSql);

                cSql = "select sum(cfiqtdsep - cfiqtssep) as total, sum(cfiqtssep) as separado from mxsepcfi where trim(cficorsep) <> '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
                cSql = cSql.replace("<pro>", cPRO);
                cSql = cSql.replace("<des>", cDES);
                cSql = cSql.replace("<emb>", cEMB);
                dsAux3 = MenuActivity.csmobile.executeQuery(cSql);
            }

            // oQTD becomes total minus cancelled for the whole item, so 10 and 2 give "8.0", and
            // oSEP becomes this reading's quantity. ValidQtdSep compares the reading with what is
            // left: total minus cancelled minus cfiqtssep. With 7 already recorded that is 1, so a
            // reading of 12 is refused unless cfisqmcfg offers Confirmar.
            if (ds.getCount() > 0) {

                ds.moveToFirst();
                dsAux3.moveToFirst();

                oPRO = MenuActivity.csmobile.mxGetString(ds, "cfiprosep");
                oDES = MenuActivity.csmobile.mxGetString(ds, "cfidessep");
                oEMB = MenuActivity.csmobile.mxGetString(ds, "cfiembsep");

                cSql = "select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado, sum(cficansep) as cancelado from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
                cSql = cSql.replace("<pro>", cPRO);
                cSql = cSql.replace("<des>", sqlText(oDES));
                cSql = cSql.replace("<emb>", sqlText(oEMB));
                Cursor dsAux4 = MenuActivity.csmobile.executeQuery(cSql);

                oQTD = String.valueOf((MenuActivity.csmobile.mxGetDouble(dsAux4, "total")) - (MenuActivity.csmobile.mxGetDouble(dsAux4, "cancelado")));
                oSEP = String.valueOf(nQuantidade);
                // Final copies are needed because the Confirmar listener runs later and captures
                // them. nQtdAux is the new total that lbSEP shows.
                final double nQtdGrv = nQuantidade;
                final double nQtdAux = nQuantidade + MenuActivity.csmobile.mxGetDouble(dsAux4, "separado");

                if (!MenuActivity.ValidQtdSep(nQuantidade,((MenuActivity.csmobile.mxGetDouble(dsAux4, "total")-MenuActivity.csmobile.mxGetDouble(dsAux4, "cancelado"))-MenuActivity.csmobile.mxGetDouble(dsAux4, "separado")))) {

                    mxAlert mx = new mxAlert(this, "Quantidade acima do solicitado.");
                    mx.setButtonNo("Cancelar");
                    if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfisqmcfg").equals("S")) {
                        mx.setButtonYes("Confirmar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Labels are set before the save so that GravaSeparacao's
                                // completion check reads the new total from lbSEP.
                                lbDES.setText(oDES + " - " + oEMB);
                                lbPRO.setText(oPRO);
                                lbQTD.setText("Vendido: " + oQTD);

                                lbSEP.setText("Separado: " + String.valueOf(nQtdAux));
                                GravaSeparacao qq = new GravaSeparacao();
                                qq.cPed = MenuActivity.csmobile.mxGetString(dsAux, "cfipedsep");
                                qq.cPro = oPRO;
                                qq.cDes = oDES;
                                qq.cEmb = oEMB;
                                qq.nQtd = Double.valueOf(oQTD);
                                qq.nQts = nQtdGrv;
                                qq.execute();

                            }
                        });
                    }
                    mx.Show();
                }else{

                    lbDES.setText(oDES + " - " + oEMB);
                    lbPRO.setText(oPRO);
                    lbQTD.setText("Vendido: " + oQTD);
                    lbSEP.setText("Separado: " + String.valueOf(nQtdAux));
                    GravaSeparacao qq = new GravaSeparacao();
                    qq.cPed = MenuActivity.csmobile.mxGetString(dsAux, "cfipedsep");
                    qq.cPro = oPRO;
                    qq.cDes = oDES;
                    qq.cEmb = oEMB;
                    qq.nQtd = Double.valueOf(oQTD);
                    qq.nQts = nQuantidade;
                    qq.execute();
                }

            } else {
                // No pending line in either cficorsep group, so the labels are refreshed from the
                // item totals and the error sound plays.
                cSql = "select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
                cSql = cSql.replace("<pro>", cPRO);
                cSql = cSql.replace("<des>", cDES);
                cSql = cSql.replace("<emb>", cEMB);
                Cursor dsAux4 = MenuActivity.csmobile.executeQuery(cSql);

                oPRO = MenuActivity.csmobile.mxGetString(dsAux, "cfiprosep");
                oDES = MenuActivity.csmobile.mxGetString(dsAux, "cfidessep");
                oEMB = MenuActivity.csmobile.mxGetString(dsAux, "cfiembsep");

                oQTD = MenuActivity.csmobile.mxGetString(dsAux4, "total");
                oSEP = MenuActivity.csmobile.mxGetString(dsAux4, "separado");

                lbDES.setText(oDES + " - " + oEMB);
                lbPRO.setText(oPRO);
                lbQTD.setText("Vendido: " + oQTD);
                lbSEP.setText("Separado: " + oSEP);
                mxAlert mx = new mxAlert(this, "Este item já foi separado na sua totalidade.");
                mx.Show();
                MenuActivity.TocaSom(this, R.raw.error);
            }
        }

        // Clears the code field for the next reading in every branch that reaches this point.
        edCodeBar.setText("");
    }

    /**
     * Runs before each Coletar reading to bring cancellations from the server. The background step
     * lists the local cfipetsep values and fetches the server's mxipecfi rows for those whose
     * mxpetcfi status is 'Cance'. onPostExecute writes them into the local cficansep and then
     * either drops the reading or calls Separar. The caller sets cContext and nQtdLeitura before
     * execute.
     */
    public class sepVerificaStatusEntrega extends AsyncTask<Object, Integer, Void> {

        public Context cContext;
        ResultSet dsCance;
        ProgressDialog progressDialog;
        int nCodBse;
        boolean lRet;
        public String codbar="",cCodPed="";
        public int nQtdLeitura=1;

        public View view;

        @Override
        protected void onPreExecute() {

            progressDialog=MenuActivity.ShowProgress(cContext,false);
        }

        @Override
        protected Void doInBackground(Object... args) {

            nCodBse = (Integer) args[0];
            String cCodPet;
            String cPets;
            String cSql;

            Cursor dsAux = MenuActivity.csmobile.executeQuery("select distinct cfipetsep from mxsepcfi");
            dsAux.moveToFirst();

            cPets = "";
            for (int i = 0; i <= dsAux.getCount()-1; i++) {
                cCodPet = MenuActivity.csmobile.mxGetString(dsAux, "cfipetsep");
                cPets=cPets+cCodPet+",";
                dsAux.moveToNext();
            }

            // Appending "0" closes the trailing comma and keeps the IN list valid when there are
            // no rows: 101 and 102 give "101,102,0", and no rows give "0".
            cPets=cPets+"0";

            cSql="select cfipetipe, cfiproipe, cfiqtpipe from mxipecfi where cfipetipe in (select cficodpet from mxpetcfi where cfistapet = 'Cance' and cficodpet in (<pet>))";
            cSql=cSql.replace("<pet>",cPets);
            dsCance = MenuActivity.service.jdbcExecQuery(cSql);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (progressDialog!=null) progressDialog.dismiss();

            String cSql;
            double nQtdCan=0;

            // Each row sets cficansep to cfiqtpipe on the local lines with that product and
            // cfipetsep, and adds the amount to nQtdCan. The walk stops at jdbcEof or when
            // jdbcSkip returns false.
            if (!MenuActivity.service.jdbcIsEmpty(dsCance)){

                MenuActivity.service.jdbcTop(dsCance);
                while (true) {
                    if (MenuActivity.service.jdbcEof(dsCance)) {
                        break;
                    }
                    nQtdCan+=Double.valueOf(MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe"));
                    cSql="update mxsepcfi set cficansep = "+MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe")+" where cfiprosep = '<pro>' and cfipetsep = ";
                    cSql=cSql.replace("<pro>",sqlText(MenuActivity.service.jdbcGetString(dsCance, "cfiproipe")));
                    cSql=cSql+MenuActivity.service.jdbcGetString(dsCance, "cfipetipe");
                    MenuActivity.csmobile.executeSQL(cSql);

                    if (!MenuActivity.service.jdbcSkip(dsCance)) break;
                }
            }


            boolean lGo = true;


            // When there are cancellations, the reading goes ahead only if what is still open for
            // the product on lbPRO exceeds the cancelled total. For example, qtd 10, sep 6 and can
            // 4 give 4 > 4, which is false, so the reading is dropped.
            if (nQtdCan>0){

                String cProdut = lbPRO.getText().toString();
                Cursor ds = MenuActivity.csmobile.executeQuery("select sum(cficansep) as can, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as sep from mxsepcfi where cfiprosep = '<pro>'".replace("<pro>", sqlText(cProdut)));
                lGo = (((MenuActivity.csmobile.mxGetDouble(ds, "qtd")-MenuActivity.csmobile.mxGetDouble(ds, "sep"))>MenuActivity.csmobile.mxGetDouble(ds, "can")));
            }

            // The alert and sound appear at most once per activity, whether the reading is dropped
            // or goes ahead.
            if (!lGo){
                if (!lMsgCance) {
                    mxAlert mx = new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.");
                    mx.Show();
                    MenuActivity.TocaSom(SeparaItemActivity.this, R.raw.error);
                    lMsgCance = true;
                }
                return;
            }

            if (nQtdCan>0 && !lMsgCance) {
                mxAlert mx = new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.");
                mx.Show();
                MenuActivity.TocaSom(SeparaItemActivity.this, R.raw.error);
                lMsgCance = true;
            }

            // Separar runs only here, after the local cancellation data has been updated.
            String cCodigo = edCodeBar.getText().toString();
            Separar(cCodigo,nQtdLeitura);
        }
    }

    /**
     * Saves a quantity in the non-Coletar mode. onPreExecute escapes the item fields on the UI
     * thread. doInBackground runs a server transaction for the lot and item, mirrors it locally,
     * then writes the lot total. onPostExecute finishes the screen on "<OK>" or shows the error
     * text.
     */
    public class GravaCnf extends AsyncTask<Void, Integer, Void> {
        ProgressDialog progressDialog;
        String cCnf="",cPro="",cDes="",cEmb="",cErro="",cIndAux="N";
        Cursor dsCnfAux;
        String cCnfBse="0",cSepBse="0";

        @Override
        protected void onPreExecute() {
            progressDialog=MenuActivity.ShowProgress(SeparaItemActivity.this,false);
            cPro = sqlText(oPRO);
            cDes = sqlText(oDES);
            cEmb = sqlText(oEMB);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String cSql;
            // The cfipetsep of the first local line of order Consulta_Pedido.cCodPed keys the
            // server update of mxipecfi.
            Cursor dsAux = MenuActivity.csmobile.executeQuery("select cfipetsep from mxcnfcfi where cfipedsep = " + Consulta_Pedido.cCodPed + " limit 1");

            String cNumLote = ListaOS.cItemSel.trim();
            String cPetSep = MenuActivity.csmobile.mxGetString(dsAux, "cfipetsep");

            // The script takes one of three forms. Unavailable sets cfiqtcipe to the quantity, a
            // normal manual save adds the quantity to it, and a QR save copies cfiqtdipe into
            // cfiqtcipe and cfiqtpbse into cfiqtcbse. Each form also stamps mxbsecfi with nCodRep
            // and the current date and time.
            if (!lQrCode){
                if (cIndAux.equals("S")){
                    cSql = "begin transaction;update mxbsecfi set cficonbse = <con>, cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = "+cNumLote+";update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = <cnf> where cfipetipe = <pet> and cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'";

                } else {

                    cSql = "begin transaction;update mxbsecfi set cficonbse = <con>, cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = "+cNumLote+";update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = cfiqtcipe + <cnf> where cfipetipe = <pet> and cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'";
                }
                cSql = cSql.replace("<cnf>", cCnf);

            }
            else {

                cSql = "begin transaction;update mxbsecfi set cficonbse = <con>, cfiqtcbse = cfiqtpbse, cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = "+cNumLote+";update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = cfiqtdipe where cfipetipe = <pet> and cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'";
            }
            cSql = cSql.replace("<pet>", cPetSep);
            cSql = cSql.replace("<pro>", cPro);
            cSql = cSql.replace("<des>", cDes);
            cSql = cSql.replace("<emb>", cEmb);
            cSql = cSql.replace("<con>", String.valueOf(MenuActivity.nCodRep));
            // The script opens a transaction and is sent with jdbcExecSqlAndNotCloseConn, so the
            // rollback or commit that follows runs on the same connection.
            cErro = MenuActivity.service.jdbcExecSqlAndNotCloseConn(cSql);
            if (!cErro.equals("<OK>")) {
                MenuActivity.service.jdbcExecSQL("rollback");
            } else {
                cErro = MenuActivity.service.jdbcExecSQL("commit");

                // After commit, the local mxcnfcfi and mxipecfi rows are changed in the same three
                // forms, so the local and server counts move together.
                if (!lQrCode) {
                    if (cIndAux.equals("S")) {
                        cSql = "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = <cnf>, cfiindsep='S' where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>';";
                    } else {
                        cSql = "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = cficnfsep + <cnf> where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>';";
                    }
                }
                else {
                    cSql = "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = cfiqtssep where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>';";
                }
                cSql = cSql.replace("<ped>", Consulta_Pedido.cCodPed);
                cSql = cSql.replace("<pro>", cPro);
                cSql = cSql.replace("<des>", cDes);
                cSql = cSql.replace("<emb>", cEmb);
                cSql = cSql.replace("<cnf>", cCnf);
                MenuActivity.csmobile.executeSQL(cSql);

                if (!lQrCode) {
                    if (cIndAux.equals("S")) {
                        cSql = "update mxipecfi set cfiqtcipe = <cnf>, cfiindipe='S' where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>';";
                    } else {
                        cSql = "update mxipecfi set cfiqtcipe = cfiqtcipe + <cnf> where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>';";
                    }
                }else {
                    cSql = "update mxipecfi set cfiqtcipe = <cnf> where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>';";
                }
                cSql = cSql.replace("<pro>", cPro);
                cSql = cSql.replace("<des>", cDes);
                cSql = cSql.replace("<emb>", cEmb);
                cSql = cSql.replace("<cnf>", cCnf);
                MenuActivity.csmobile.executeSQL(cSql);

                // The sum of cficnfsep over every local mxcnfcfi row replaces cfiqtcbse of the lot
                // on the server.
                cSql = "select sum(cficnfsep) as cnf, sum(cfiqtssep) as sep from mxcnfcfi";
                dsCnfAux = MenuActivity.csmobile.executeQuery(cSql);

                cCnfBse= MenuActivity.csmobile.mxGetString(dsCnfAux,"cnf");

                cSql = "update mxbsecfi set cfiqtcbse = <cnf> where cficodbse = " + cNumLote;
                cSql = cSql.replace("<cnf>", cCnfBse);
                MenuActivity.service.jdbcExecSQL(cSql);

                // These item sums feed the completion sound in onPostExecute.
                cSql = "select sum(cficnfsep) as cnf, sum(cfiqtssep) as sep from mxcnfcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
                cSql = cSql.replace("<pro>", cPro);
                cSql = cSql.replace("<des>", cDes);
                cSql = cSql.replace("<emb>", cEmb);
                dsCnfAux = MenuActivity.csmobile.executeQuery(cSql);

                cCnfBse= MenuActivity.csmobile.mxGetString(dsCnfAux,"cnf");
                cSepBse= MenuActivity.csmobile.mxGetString(dsCnfAux,"sep");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog!=null) progressDialog.dismiss();
            if (cErro.equals("<OK>")) {
                Confirma_Os_Coleta.lAlt=true;
                // The confirm sound plays when the item's cficnfsep sum reaches its cfiqtssep sum,
                // for example 5 of 5. On success the screen finishes either way, and
                // Confirma_Os_Coleta.lAlt is set.
                if (Double.valueOf(cCnfBse) >= Double.valueOf(cSepBse)){
                    MenuActivity.TocaSom(SeparaItemActivity.this,R.raw.confirm);
                }
                SeparaItemActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                finish();
            } else {
                new mxAlert(SeparaItemActivity.this, cErro).Show();
            }
        }
    }

    /**
     * Records a reading of nQuant for one item, on the server first and then locally. It runs on
     * the background thread of the GravaSeparacao task and returns "<OK>" or the server's error
     * text. First every local line of the item gets cfiindsep, exibir and the date. cTab, "SepaP"
     * when unavailable and "Digit" otherwise, is written to cfistaipe on the server.
     */
    private String GravaSeparacao(String cPRO, String cDES, String cEMB, double nQuant, String cInd) {
        String cSql;
        String cSqlLocal;
        String cTab;
        String cTemp;

        cSql = "update mxsepcfi set cfiindsep = '" + cInd + "', exibir = 1, cfidatsep = date('now') where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
        cSql = cSql.replace("<pro>", sqlText(cPRO));
        cSql = cSql.replace("<des>", sqlText(cDES));
        cSql = cSql.replace("<emb>", sqlText(cEMB));

        if ("S".equals(cInd)){
            cTab = "SepaP";
        } else {
            cTab = "Digit";
        }

        MenuActivity.csmobile.executeSQL(cSql);

        Cursor dsAux2;
        cSql = "select * from mxsepcfi where cficansep is null and  cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";
        cSql = cSql.replace("<pro>", sqlText(cPRO));
        cSql = cSql.replace("<des>", sqlText(cDES));
        cSql = cSql.replace("<emb>", sqlText(cEMB));
        // Only lines with a null cficansep take the quantity. Each line's sr_recno keys both the
        // server mxipecfi update and the local mxsepcfi update.
        dsAux2 = MenuActivity.csmobile.executeQuery(cSql);
        dsAux2.moveToFirst();

        // cSql holds the server statements, cSqlLocal the local ones applied after the server accepts them
        if (dsAux2.getCount() == 1) {

            // A single line takes the whole quantity, whatever its remaining room.
            cSql = "update mxipecfi set cfistaipe = '"+cTab+"', cfiqtdipe = cfiqtdipe + " + String.valueOf(nQuant) + ", cfidseipe = current_date, cfihseipe = substr(current_time::text,1,8) where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsAux2, "sr_recno")) + ";";
            cSql = cSql + "update mxbsecfi set cfiordbse = 0, cfiqtdbse = cfiqtdbse + " + String.valueOf(nQuant) + " where cficodbse = " + MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfinoscfg") + ";";
            cSqlLocal = "update mxsepcfi set cfidatsep = current_date, cfihorsep = current_time, cfiqtssep = cfiqtssep + " + String.valueOf(nQuant) + " where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsAux2, "sr_recno"))+";";

        } else {
            cSql = "";
            cSqlLocal = "";
            // Spreads the quantity over the lines in cursor order. A line with room takes what
            // fits, and the last line takes whatever remains, even beyond its room. Rooms of 3 and
            // 5 with 6 give 3 and 3; with 10 they give 3 and 7. Each share is also added to the
            // mxbsecfi row named by cfinoscfg.
            while (true) {

                double nSep = MenuActivity.csmobile.mxGetDouble(dsAux2, "cfiqtdsep") - MenuActivity.csmobile.mxGetDouble(dsAux2, "cfiqtssep");
                if (nSep > 0 || dsAux2.isLast()) {
                    if (nSep >= nQuant || dsAux2.isLast()) {
                        cSql = cSql + "update mxipecfi set cfistaipe = '"+cTab+"', cfiqtdipe = cfiqtdipe + " + String.valueOf(nQuant) + ", cfidseipe = current_date, cfihseipe = substr(current_time::text,1,8) where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsAux2, "sr_recno")) + ";";
                        cSql = cSql + "update mxbsecfi set cfiordbse = 0, cfiqtdbse = cfiqtdbse + " + String.valueOf(nQuant) + " where cficodbse = " + MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfinoscfg") + ";";
                        cSqlLocal = cSqlLocal + "update mxsepcfi set cfidatsep = current_date, cfihorsep = current_time, cfiqtssep = cfiqtssep + " + String.valueOf(nQuant) + " where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsAux2, "sr_recno"))+";";
                        break;

                    } else {

                        nQuant = nQuant - nSep;
                        cSql = cSql + "update mxipecfi set cfistaipe = '"+cTab+"', cfiqtdipe = cfiqtdipe + " + String.valueOf(nSep) + ", cfidseipe = current_date, cfihseipe = substr(current_time::text,1,8) where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsAux2, "sr_recno"))+";";
                        cSql = cSql + "update mxbsecfi set cfiordbse = 0, cfiqtdbse = cfiqtdbse + " + String.valueOf(nSep) + " where cficodbse = " + MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfinoscfg") + ";";
                        cSqlLocal = cSqlLocal + "update mxsepcfi set cfidatsep = current_date, cfihorsep = current_time, cfiqtssep = cfiqtssep + " + String.valueOf(nSep) + " where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsAux2, "sr_recno"))+";";

                    }


                }

                if (!dsAux2.moveToNext()) {
                    break;
                }
            }
        }

        // The local statements run one by one, split on ";", only after the server accepts the
        // whole script. When there is nothing to send, the result is "<OK>".
        if (!cSql.trim().equals("")) {
            cTemp = MenuActivity.service.jdbcExecSQL(cSql);
            if (cTemp.equals("<OK>")) {
                for (int x = 0; x <= cSqlLocal.split(";").length - 1; x++) {
                    MenuActivity.csmobile.executeSQL(cSqlLocal.split(";")[x]);
                }
            }
        } else {
            cTemp = "<OK>";
        }

        return cTemp;
    }


    private String ProcuraTintometrico(String s){

        String s2 = "";
        return s2;
    }

    /**
     * Resets the item's recorded quantity in Coletar mode. The server lot total cfiqtdbse loses
     * the item's local cfiqtssep sum, and the item's mxipecfi lines for the lot's pets are zeroed.
     * The local lines are cleared only on "<OK>". onPostExecute sets the label and oSEP to 0, so
     * later previews and Total start from zero, or shows the error.
     */
    public class limpaSeparacao extends AsyncTask<Object, Integer, Void> {

        boolean lErro;
        String cErro = "<OK>";

        @Override
        protected void onPreExecute() {
            lErro = false;
        }

        @Override
        protected Void doInBackground(Object... args) {
            try {
                Cursor dsConf = MenuActivity.csmobile.executeQuery("select sum(cfiqtssep) as qtd from mxsepcfi where cfiprosep = '"+sqlText(oPRO)+"' and cfidessep = '"+sqlText(oDES)+"' and cfiembsep = '"+sqlText(oEMB)+"'");
                // the order's total and the product's lines go in one call, so both change or neither
                cErro = MenuActivity.service.jdbcExecSQL((dsConf.getCount()>0 ? "update mxbsecfi set cfiqtdbse = cfiqtdbse - " + String.valueOf(MenuActivity.csmobile.mxGetDouble(dsConf, "qtd")) +" where cficodbse = "+cNumLote+";" : "")
                        + "update mxipecfi set cfiqtdipe = 0, cfidseipe = null, cfihseipe = '' where cfiproipe = '" + sqlText(oPRO) + "' and cfidesipe = '" + sqlText(oDES) + "' and cfiembipe = '" + sqlText(oEMB) + "' and cfipetipe in (select cficodpet from mxpetcfi where cfibsepet = "+cNumLote+")");
                lErro = !cErro.equals("<OK>");
                if (!lErro) MenuActivity.csmobile.executeSQL("update mxsepcfi set cfiindsep = '', cfiqtssep = 0, exibir = 1, cfidatsep = '' where cfiprosep = '" + sqlText(oPRO) + "' and cfidessep = '" + sqlText(oDES) + "' and cfiembsep = '" + sqlText(oEMB)+"'");
            }
            catch (Exception e){
                lErro=true;
                cErro = String.valueOf(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!lErro) {
                // The local reset is applied again on the UI thread before the label changes.
                MenuActivity.csmobile.executeSQL("update mxsepcfi set cfiqtssep=0 where cfiprosep='"+sqlText(oPRO)+"' and cfidessep = '"+sqlText(oDES)+"' and cfiembsep = '"+sqlText(oEMB)+"'");
                lbSEP.setText("Separado: 0");
                oSEP = "0";
            } else {
                new mxAlert(SeparaItemActivity.this, cErro).Show();
            }
        }
    }

    /**
     * Resets the item's cficnfsep for order Consulta_Pedido.cCodPed. The server's cfiqtcbse loses
     * the local sum, and the order's mxipecfi lines are zeroed. The local mxcnfcfi and mxipecfi
     * rows are reset only on "<OK>", and an empty local result gives "Não encontrado".
     */
    public class ReiniciaCnf extends AsyncTask<Object, Integer, Void> {

        String cErro = "<OK>";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Object... args) {

            try {

                // The lot number is reloaded from ListaOS.cItemSel before it is used in the SQL.
                cNumLote = ListaOS.cItemSel.toString();
                Cursor dsConf = MenuActivity.csmobile.executeQuery("select sum(cficnfsep) as qtd from mxcnfcfi where cfiprosep = '" + sqlText(oPRO) + "' and cfidessep = '" + sqlText(oDES) + "' and cfiembsep = '" + sqlText(oEMB) + "' and cfipedsep = " + Consulta_Pedido.cCodPed);
                if (dsConf.getCount() > 0) {
                    cErro = MenuActivity.service.jdbcExecSQL("update mxbsecfi set cfiqtcbse = cfiqtcbse - " + String.valueOf(MenuActivity.csmobile.mxGetDouble(dsConf, "qtd")) + " where cficodbse = " + cNumLote+";update mxipecfi set cfiqtcipe = 0, cfidtcipe = null, cfihrcipe = '' where cfiproipe = '" + sqlText(oPRO) + "' and cfidesipe = '" + sqlText(oDES) + "' and cfiembipe = '" + sqlText(oEMB) + "' and cfipetipe in (select cficodpet from mxpetcfi where cfipedpet = "+Consulta_Pedido.cCodPed+")");
                } else {
                    cErro = "Não encontrado";
                }
            } catch (Exception e) {
                cErro = String.valueOf(e);
            }

            if (cErro.trim().equals("<OK>")) {
                MenuActivity.csmobile.executeSQL("update mxcnfcfi set cfiindsep = '', cficnfsep = 0, exibir = 1, cfidatsep = '' where cfiprosep = '" + sqlText(oPRO) + "' and cfidessep = '" + sqlText(oDES) + "' and cfiembsep = '" + sqlText(oEMB) + "' and cfipedsep = " + Consulta_Pedido.cCodPed);
                MenuActivity.csmobile.executeSQL("update mxipecfi set cfiqtcipe = 0 where cfiproipe = '" + sqlText(oPRO) + "' and cfidesipe = '" + sqlText(oDES) + "' and cfiembipe = '" + sqlText(oEMB) + "'");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (cErro.trim().equals("<OK>")) {
                // The cfiqtssep figure comes from dsSEP unformatted, for example "5.0", and the
                // second line is reset to 0.
                lbSEP.setText(Html.fromHtml("Separado  : " + String.valueOf(MenuActivity.csmobile.mxGetDouble(dsSEP, "cfiqtssep")) + "<br>Conferido : 0"));
                oSEP = "0";
            } else {
                new mxAlert(SeparaItemActivity.this, cErro).Show();
            }
        }
    }

    /**
     * Runs the GravaSeparacao method off the UI thread with fields set by the caller; cInd
     * defaults to "N". After success, a manual save plays the confirm sound when the number on
     * lbSEP reaches the one on lbQTD, and then finishes. A QR save finishes only when that holds
     * or cInd is "S", so at 7 of 10 the screen stays open for more QR readings.
     */
    public class GravaSeparacao extends AsyncTask<Void, Integer, Void> {
        String cErro = "";
        ProgressDialog progressDialog;
        public String cPro, cDes, cEmb,cInd = "N",cPed;
        public double nQtd, nQts;

        @Override
        protected void onPreExecute() {
            progressDialog=MenuActivity.ShowProgress(SeparaItemActivity.this,false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            cErro= GravaSeparacao(cPro,cDes,cEmb,nQts,cInd);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog!=null) progressDialog.dismiss();
            if (!cErro.equals("<OK>")){
                new mxAlert(SeparaItemActivity.this,cErro).Show();
            }else{

                if (!lQrCode) {
                    // lbSEP was set by the TextWatcher preview or by Separar, so the total parsed
                    // here already includes this save.
                    double nQtdSeparado = Double.valueOf((lbSEP.getText().toString().replace("Separado:","").trim()));
                    String cQtdVendida = lbQTD.getText().toString().replace("Vendido:","").trim();

                    if (Double.valueOf(String.valueOf(nQtdSeparado))>=Double.valueOf(cQtdVendida)){
                        MenuActivity.TocaSom(SeparaItemActivity.this,R.raw.confirm);
                    }
                    SeparaItemActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    finish();
                }
                else {

                    double nQtdSeparado = Double.valueOf((lbSEP.getText().toString().replace("Separado:","").trim()));
                    String cQtdVendida = lbQTD.getText().toString().replace("Vendido:","").trim();

                    if ((Double.valueOf(String.valueOf(nQtdSeparado))>=Double.valueOf(cQtdVendida)) || ((cInd!=null) && cInd.equals("S"))){
                        MenuActivity.TocaSom(SeparaItemActivity.this,R.raw.confirm);
                        SeparaItemActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        finish();
                    }
                }
            }
        }
    }
}

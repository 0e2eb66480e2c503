/*
 * Runs the volume separation and conference screen for one reservation order. A scanned barcode
 * first goes to sepVerificaStatusEntrega, which copies cancelled delivery items from the server
 * into the local mxsepcfi table and then calls Separar. Separar picks a pending local row and a
 * unit multiplier, then hands the quantity to GravaSeparacao, which spreads it over rows on the
 * server and locally. The OK button sends the typed count through GravaCnf, which writes the
 * conference in a server transaction and then updates local tables. Labels double as state: lbSEP
 * and lbQTD are written as "Separado: n" and "Quantidade: n" and later parsed back as numbers, so
 * their text format must stay as written.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.ResultSet;

public class SeparaItem_volumes_Activity extends Activity {

    TextView lbPRO, lbQTD, lbDES, lbSEP, lbInd;
    EditText edSEP, edCodeBar;
    ImageView btOK;
    CheckBox cbInd;
    Button btAdd, btSub;
    /**
     * Item last handled by Separar; GravaCnf copies oPRO, oDES and oEMB as the product key for its
     * updates.
     */
    String oSEP, oQTD, oPRO, oDES, oEMB, cCodigoBarra, cCodPed, cNumLote;
    String cImg = "", cSqlImg = "";
    DrawerLayout mDrawerLayout;
    /**
     * Set once the cancelled-order alert has been shown, so sepVerificaStatusEntrega warns only
     * once while this screen is open.
     */
    boolean lMsgCance;

    /**
     * Fetches the order's volume count from the server's mxpetcfi, skipping rows with status
     * 'Cance', and shows it in lbQTD until Separar overwrites it with "Quantidade: n".
     */
    public class carregaVolume extends AsyncTask<Void, Integer, Void> {

        private ProgressDialog ProgressDialog;
        ResultSet dsVOL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ProgressDialog = MenuActivity.ShowProgress(SeparaItem_volumes_Activity.this, false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // cCodPed is concatenated without quotes, so it must hold only the order code left
            // after onCreate strips "Reserva".
            dsVOL = MenuActivity.service .jdbcExecQuery("select cfiqtdpet from mxpetcfi where cfistapet <> 'Cance' and cfipedpet = " + cCodPed);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (ProgressDialog != null) ProgressDialog.dismiss();

            // An empty result shows 0 volumes; otherwise cfiqtdpet is read from the result.
            if (MenuActivity.service.jdbcIsEmpty(dsVOL))
                lbQTD.setText("Volumes: 0");
            else
                lbQTD.setText("Volumes: " + MenuActivity.service .jdbcGetString(dsVOL, "cfiqtdpet"));

        }

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.separaitem_volumes);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        lMsgCance = false;
        // CODPED arrives as, for example, "Reserva 123"; removing the word and trimming leaves
        // "123", which the SQL in this class uses unquoted.
        cCodPed = getIntent().getExtras().getString("CODPED").replace("Reserva","").trim();
        LinearLayout frm = (LinearLayout) findViewById(R.id.frmColetaItem);
        frm.setBackgroundColor (getResources().getColor(R.color.separacao_vermelho_escuro));

        lbQTD = (TextView)findViewById(R.id.separaitemQTD);
        edSEP = (EditText)findViewById(R.id.separaitemSEP);
        btOK = (ImageView)findViewById(R.id.separaitemOK);
        lbSEP = (TextView)findViewById(R.id.separaitemQTS);
        lbPRO = (TextView)findViewById(R.id.separaitemPRO);
        lbDES = (TextView)findViewById(R.id.separaitemDES);
        edCodeBar = (EditText)findViewById(R.id.edCodigoBarrasItem);
        btAdd = (Button)findViewById(R.id.separaitemAdd);
        btSub = (Button)findViewById(R.id.separaitemSub);
        // Lot code from the list screen; each scan parses it with Integer.valueOf, and
        // limpaSeparacao concatenates it into server SQL.
        cNumLote = ListaOS.cItemSel;

        TextView tv = (TextView)findViewById(R.id.separaItemUSU);
        tv.setText("Olá " + MenuActivity.cNomRep);

        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mActionBarDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.drawable.burger_menu,
                R.string.drawer_open,
                R.string.drawer_close)
        {
            public void onDrawerClosed(View view)
            {// on close
                super.onDrawerClosed(view);
            }
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // The toggle listens for drawer events; the menu icon below opens the drawer from the
        // left.
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);

        ImageView im = (ImageView) findViewById(R.id.separaItemMenu);
        MenuActivity.setNomeSistema(this);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });


        edSEP.requestFocus();

        // Any editor action on the barcode field, not only Done, starts the cancellation check,
        // which then runs Separar with the field's text; returning false lets default handling
        // continue.
        edCodeBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                sepVerificaStatusEntrega verifica = new sepVerificaStatusEntrega();
                verifica.cContext = SeparaItem_volumes_Activity.this;
                verifica.execute(Integer.valueOf(cNumLote));
                return false;
            }
        });

        edSEP.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){

                // Done on the keyboard behaves like tapping OK.
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    btOK.performClick();
                    return true;
                }
                return false;
            }
        });

        btOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // An empty count does nothing.
                if (edSEP.getText().toString().trim().equals(""))
                    return;

                // With config type "M", the typed count plus what was already conferred may not
                // exceed what was separated; both come from the two lines of lbSEP as Separar
                // writes them ("Separado: 10\nConferido : 8"). Typing 3 gives 3 + 8 = 11 > 10, so
                // an error is shown and nothing is saved.
                if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M"))
                    if (Integer.valueOf( edSEP.getText().toString()).intValue() + Integer.valueOf(lbSEP.getText().toString().split("\n")[1].replace("Conferido :", "").trim()).intValue() > Integer.valueOf(lbSEP.getText().toString().split("\n")[0].replace("Separado:", "").trim()).intValue() ) {
                        new mxAlert(SeparaItem_volumes_Activity.this,"Quantidade acima do separado.").Show();
                        MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.error);
                        return;
                    }

                new GravaCnf().execute();
            }
        });

        // The plus and minus buttons change the typed count by one; an empty field is left alone
        // and minus stops at 0.
        btAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (edSEP.getText().toString().trim().equals("")) return;
                edSEP.setText(String .valueOf( Integer.valueOf(edSEP.getText().toString()).intValue() + 1 ) );
            }
        });
        btSub.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!edSEP.getText().toString().trim().equals("") && Integer.valueOf(edSEP.getText().toString()).intValue() > 0)
                    edSEP.setText(String .valueOf( Integer.valueOf(edSEP.getText().toString()).intValue() - 1 ) );
            }
        });

        edSEP.selectAll();

        // The volume count loads only after all listeners are set.
        new carregaVolume().execute();

    }

    /**
     * Undoes the separation of the current key oPRO/oDES/oEMB: subtracts its locally summed
     * cfiqtssep from the lot's cfiqtdbse on the server, zeroes the local mxsepcfi rows, and zeroes
     * the server mxipecfi rows of the delivery orders that belong to lot cNumLote.
     */
    public class limpaSeparacao extends AsyncTask<Object, Integer, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Object... arg0) {
            Cursor ds = MenuActivity.csmobile.executeQuery("select sum(cfiqtssep) as qtd from mxsepcfi where cfiprosep = '" + textoSql(oPRO) + "' and cfidessep = '" + textoSql(oDES) + "' and cfiembsep = '" + textoSql(oEMB) + "'");

            if (ds.getCount() > 0) {
                // The server subtraction uses the sum read before the local rows are zeroed below;
                // reversing the order would subtract 0.
                MenuActivity.service.jdbcExecSQL( "update mxbsecfi set cfiqtdbse = cfiqtdbse - " + String.valueOf( MenuActivity.csmobile.mxGetDouble( ds, "qtd") ) + " where cficodbse = " + cNumLote );
            }

            MenuActivity.csmobile.executeSQL("update mxsepcfi set cfiindsep = '', cfiqtssep = 0, exibir = 1, cfidatsep = '' where cfiprosep = '" + textoSql(oPRO) + "' and cfidessep = '" + textoSql(oDES) + "' and cfiembsep = '" + textoSql(oEMB) + "'");
            MenuActivity.service.jdbcExecSQL("update mxipecfi set cfiqtdipe = 0, cfidseipe = null, cfihseipe = '' where cfiproipe = '" + textoSql(oPRO) + "' and cfidesipe = '" + textoSql(oDES) + "' and cfiembipe = '" + textoSql(oEMB) + "' and cfipetipe in (select cficodpet from mxpetcfi where cfibsepet = " + cNumLote + ")");
            return null;
        }


    }

    /**
     * Handles one scanned barcode on the UI thread. It finds local mxsepcfi rows whose unit, box
     * or pack barcode matches, picks a row with quantity still pending, updates the labels and
     * starts GravaSeparacao. When nothing is pending it only shows totals and an error alert, and
     * an unknown barcode just clears the field.
     */
    public void Separar(String sCodebar) {
        // aspas simples do codigo lido sao escapadas antes de entrar no SQL
        String cBar = sCodebar.replace("'", "''");
        Cursor ds = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where cfibarsep = '<bar>' or cfibafsep = '<bar>' or cfibpcsep = '<bar>'".replace("<bar>", cBar));
        if (ds.getCount() <= 0) {
            edCodeBar.setText("");
            return;
        }

        // iTipo is how many units one scan counts: 1 for the unit barcode, cfipctsep for cfibafsep
        // and cfiqpcsep for cfibpcsep; if a code matched both, the cfibpcsep check runs last and
        // wins.
        int iTipo = 1;
        if (sCodebar.equals(MenuActivity.csmobile.mxGetString(ds, "cfibafsep")))
            iTipo = MenuActivity.csmobile.mxGetInteger(ds, "cfipctsep");

        if (sCodebar.equals(MenuActivity.csmobile.mxGetString(ds, "cfibpcsep")))
            iTipo = MenuActivity.csmobile.mxGetInteger(ds, "cfiqpcsep");

        // Only a row with cfiqtssep < cfiqtdsep can take more; its product, description and
        // packing become the key for the rest of this method.
        Cursor dsSel = MenuActivity.csmobile.executeQuery("select cfiprosep,cfidessep,cfiembsep from mxsepcfi where cfiqtssep < cfiqtdsep and (cfibarsep = '<bar>' or cfibafsep = '<bar>' or cfibpcsep = '<bar>') limit 1".replace("<bar>", cBar));

        // Nothing is pending for this barcode: show sums over all its rows plus the conferred
        // amount, in the two-line lbSEP format that the OK check parses.
        if (dsSel.getCount() <= 0) {
            Cursor dsTot = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado from mxsepcfi where cfibarsep = '<bar>' or cfibafsep = '<bar>' or cfibpcsep = '<bar>'".replace("<bar>", cBar));
            oPRO = MenuActivity.csmobile.mxGetString(ds, "cfiprosep");
            oDES = MenuActivity.csmobile.mxGetString(ds, "cfidessep");
            oEMB = MenuActivity.csmobile.mxGetString(ds, "cfiembsep");
            oQTD = MenuActivity.csmobile.mxGetString(dsTot, "total");
            oSEP = MenuActivity.csmobile.mxGetString(dsTot, "separado");
            lbDES.setText(oDES + " - " + oEMB);
            lbPRO.setText(oPRO);
            lbQTD.setText("Quantidade: " + oQTD);
            // quantidade já conferida deste produto na reserva, lida pela verificação do OK
            Cursor dsCnf = MenuActivity.csmobile.db.rawQuery("select sum(cficnfsep) from mxcnfcfi where cfipedsep = ? and cfiprosep = ? and cfidessep = ? and cfiembsep = ?", new String[] {cCodPed, oPRO, oDES, oEMB});
            dsCnf.moveToFirst();
            lbSEP.setText("Separado: " + oSEP + "\nConferido : " + dsCnf.getInt(0));
            new mxAlert(this,"Este item já foi separado na sua totalidade.").Show();
            MenuActivity.TocaSom(this, R.raw.error);
        }
        else {
            String oPROAux = textoSql(MenuActivity.csmobile.mxGetString(dsSel, "cfiprosep"));
            String oDESAux = textoSql(MenuActivity.csmobile.mxGetString(dsSel, "cfidessep"));
            String oEMBAux = textoSql(MenuActivity.csmobile.mxGetString(dsSel, "cfiembsep"));

            // Rows with an empty cficorsep are tried first; rows with a cficorsep value are used
            // only when none of those is pending.
            dsSel = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where trim(cficorsep) = '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", oPROAux).replace("<des>", oDESAux).replace("<emb>", oEMBAux));

            Cursor dsTot = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep - cfiqtssep) as total, sum(cfiqtssep) as separado from mxsepcfi where trim(cficorsep) = '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", oPROAux).replace("<des>", oDESAux).replace("<emb>", oEMBAux));
            if (dsSel.getCount() <= 0) {
                dsSel = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where trim(cficorsep) <> '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", oPROAux).replace("<des>", oDESAux).replace("<emb>", oEMBAux));

                dsTot = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep - cfiqtssep) as total, sum(cfiqtssep) as separado from mxsepcfi where trim(cficorsep) <> '' and cfiqtssep < cfiqtdsep and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", oPROAux).replace("<des>", oDESAux).replace("<emb>", oEMBAux));
            }


            if (dsSel.getCount() > 0) {
                dsSel.moveToFirst();
                dsTot.moveToFirst();
                oPRO = MenuActivity.csmobile.mxGetString(dsSel, "cfiprosep");
                oDES = MenuActivity.csmobile.mxGetString(dsSel, "cfidessep");
                oEMB = MenuActivity.csmobile.mxGetString(dsSel, "cfiembsep");
                // se o pedido tem mais embalagens a serem separadas deste item e estao fechadas, davs erro.


                Cursor dsCan = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado, sum(cficansep) as cancelado from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", oPROAux).replace("<des>", textoSql(oDES)).replace("<emb>", textoSql(oEMB)));
                oQTD = String.valueOf( MenuActivity.csmobile.mxGetInteger(dsCan, "total") - MenuActivity.csmobile.mxGetInteger(dsCan, "cancelado") );
                oSEP = String.valueOf( iTipo );

                // A scan must fit in what is still open. With total 12, cancelled 0, separated 8
                // and a box of iTipo 6, only 4 remain and 4 < 6, so the box must be opened and
                // scanned by unit.
                if (MenuActivity.csmobile.mxGetInteger(dsCan, "total") - MenuActivity.csmobile.mxGetInteger(dsCan, "cancelado") - MenuActivity.csmobile.mxGetInteger(dsCan, "separado") < iTipo) {
                    edCodeBar.setText("");
                    new mxAlert(this,"É necessário abrir a embalagem para trabalhar por unidade. [" + MenuActivity.csmobile.mxGetString(dsSel, "cfidessep") + "]").Show();
                    MenuActivity.TocaSom(this, R.raw.error);
                    return;
                }

                // lbSEP is written with the separated sum and read back to add iTipo: separated 6
                // plus a box of 6 shows "Separado: 12", which GravaSeparacao's onPostExecute
                // compares with lbQTD.
                lbSEP.setText("Separado: " + String.valueOf( MenuActivity.csmobile.mxGetInteger(dsCan, "separado") ) );

                int totSepAux = Integer.valueOf( lbSEP.getText().toString().replace("Separado:", "").trim() ).intValue() + iTipo;

                lbDES.setText(oDES + " - " + oEMB);
                lbPRO.setText(oPRO);
                lbQTD.setText("Quantidade: " + oQTD);
                lbSEP.setText("Separado: " + String.valueOf(totSepAux));


                // The write in doInBackground passes nQts, the units of this scan, and not nQtd.
                GravaSeparacao _grava = new GravaSeparacao();
                _grava.cPed = MenuActivity.csmobile.mxGetString(ds, "cfipedsep");
                _grava.cPro = oPRO;
                _grava.cDes = oDES;
                _grava.cEmb = oEMB;

                _grava.nQtd = Integer.valueOf(oQTD);
                _grava.nQts = iTipo;
                _grava.execute();
            }
            else {
                // Pending rows exist for the barcode but none for the chosen key under either
                // cficorsep filter, so the key totals are shown and the item is reported as fully
                // collected.
                dsTot = MenuActivity.csmobile.executeQuery("select sum(cfiqtdsep) as total, sum(cfiqtssep) as separado from mxsepcfi where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'".replace("<pro>", oPROAux).replace("<des>", oDESAux).replace("<emb>", oEMBAux));

                oPRO = MenuActivity.csmobile.mxGetString(ds, "cfiprosep");
                oDES = MenuActivity.csmobile.mxGetString(ds, "cfidessep");
                oEMB = MenuActivity.csmobile.mxGetString(ds, "cfiembsep");
                oQTD = MenuActivity.csmobile.mxGetString(dsTot, "total");
                oSEP = MenuActivity.csmobile.mxGetString(dsTot, "separado");

                lbDES.setText(oDES + " - " + oEMB);
                lbPRO.setText(oPRO);
                lbQTD.setText("Quantidade: " + oQTD);
                lbSEP.setText("Separado: " + oSEP);
                new mxAlert(this,"Este item já foi coletado na sua totalidade.").Show();
                MenuActivity.TocaSom(this, R.raw.error);
            }

        }


        // Clears the field for the next scan on every path that reaches this point.
        edCodeBar.setText("");
    }

    /**
     * Runs before each scan. It collects the delivery orders referenced locally, asks the server
     * which are cancelled, and copies each cancelled item quantity into local cficansep. It then
     * lets Separar run unless the product shown from the previous scan has no open quantity beyond
     * what was cancelled. cContext must be set before execute, since onPreExecute uses it.
     */
    public class sepVerificaStatusEntrega extends AsyncTask<Object, Integer, Void> {
        public Context cContext;
        public View view;
        public String codbar = "", cCodPed = "";
        ProgressDialog ProgressDialog;
        ResultSet dsCance;
        int nCodBse;
        boolean lRet;

        @Override
        protected void onPreExecute() {
            ProgressDialog = MenuActivity.ShowProgress(cContext, false);
        }

        @Override
        protected Void doInBackground(Object... arg0) {

            // arg0[0] is the lot number passed by the barcode listener.
            nCodBse = (Integer)arg0[0];
           String cListaPet = "";

            Cursor ds = MenuActivity.csmobile.executeQuery("select distinct cfipetsep from mxsepcfi");

            ds.moveToFirst();

            // Pet codes 15 and 22 build "15,22,".
            for (int x=0; x <= ds.getCount()-1; x++) {

                cListaPet += MenuActivity.csmobile.mxGetString(ds, "cfipetsep") + ",";

                ds.moveToNext();

            }

            // The trailing 0 closes the list as "15,22,0" and keeps the IN clause valid when no
            // local rows exist.
            cListaPet = cListaPet + "0";

            dsCance = MenuActivity.service.jdbcExecQuery("select cfipetipe, cfiproipe, cfiqtpipe from mxipecfi where cfipetipe in (select cficodpet from mxpetcfi where cfistapet = 'Cance' and cficodpet in (" + cListaPet + "))");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            double nQtdCance = 0;

            if (ProgressDialog != null)
                ProgressDialog.dismiss();

            if (!MenuActivity.service.jdbcIsEmpty(dsCance)) {

                MenuActivity.service.jdbcTop(dsCance);
                // Each cancelled item adds its cfiqtpipe to nQtdCance and is stored as cficansep
                // on local rows of the same product and delivery order; GravaSeparacao skips rows
                // whose cficansep is not null. The loop ends when jdbcSkip returns false.
                while (!MenuActivity.service.jdbcEof(dsCance)) {
                    nQtdCance = nQtdCance + Double.valueOf( MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe") );
                    MenuActivity.csmobile.executeSQL("update mxsepcfi set cficansep = " + MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe") + " where cfiprosep = '<pro>' and cfipetsep = ".replace("<pro>", MenuActivity.service.jdbcGetString(dsCance, "cfiproipe")) + MenuActivity.service.jdbcGetString(dsCance, "cfipetipe"));
                    if (!MenuActivity.service.jdbcSkip(dsCance))
                        break;
                }

            }

            lRet = true;

            // The check uses lbPRO, the product shown from the previous scan, not the barcode now
            // being handled. Ordered 10, separated 6 and cancelled 4 gives 4 <= 4, so nothing is
            // left and Separar is not called.
            if (nQtdCance > 0) {
                final String cPro = lbPRO.getText().toString();
                final Cursor ds = MenuActivity.csmobile.executeQuery("select sum(cficansep) as can, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as sep from mxsepcfi where cfiprosep = '<pro>'".replace("<pro>", cPro));
                if (MenuActivity.csmobile.mxGetInteger(ds, "qtd") - MenuActivity.csmobile.mxGetInteger(ds, "sep") <= MenuActivity.csmobile.mxGetInteger(ds, "can")) {
                    lRet = false;
                }
            }

            // lMsgCance limits the alert to once per screen; Separar reads the barcode field's
            // current text.
            if (lRet) {
                if (nQtdCance > 0 && !lMsgCance) {
                    new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.").Show();
                    MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.error);
                    lMsgCance = true;
                }
                Separar(edCodeBar.getText().toString());
            }
            else {
                if (!lMsgCance) {
                    new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.").Show();
                    MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.error);
                    lMsgCance = true;
                }
            }
        }
    }

    /**
     * Calls the GravaSeparacao method off the UI thread with nQts units and cInd, which defaults
     * to "N", then decides whether to close the screen.
     */
    public class GravaSeparacao  extends AsyncTask<Void, Integer, Void> {

        ProgressDialog ProgressDialog;
        public String cPed, cPro, cDes, cEmb, cInd = "N";
        public int nQtd, nQts;
        String cErro = "";

        @Override
        protected void onPreExecute() {
            ProgressDialog = MenuActivity.ShowProgress(SeparaItem_volumes_Activity.this, false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            cErro = GravaSeparacao(cPro, cDes, cEmb, nQts, cInd);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (ProgressDialog != null)
                ProgressDialog.dismiss();

            // With config "M", the screen closes after any successful write, and the confirm sound
            // plays only when separated plus the typed count equals the quantity label. Otherwise
            // it closes only when "Separado" equals "Quantidade" (12 and 12, say) or cInd is "S",
            // and stays open for more scans.
            if (cErro.equals("<OK>")) {
                if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M")) {
                    Integer oValDis = Integer.valueOf(lbSEP.getText().toString().replace("Separado:", "").trim()).intValue() + Integer.valueOf(edSEP.getText().toString()).intValue();
                    if (lbQTD.getText().toString().replace("Quantidade:", "").trim().equals( String.valueOf(oValDis) ) )
                        MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.confirm);

                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    SeparaItem_volumes_Activity.this.finish();
                }
                else {
                    Integer oValDis = Integer.valueOf(lbSEP.getText().toString().replace("Separado:", "").trim()).intValue();
                    boolean foiImp = true;
                    if ( ! lbQTD.getText().toString().replace("Quantidade:", "").trim().equals( String.valueOf(oValDis) ) ) {
                        if (cInd == null || cInd.equals("S") == false)
                            foiImp = false;
                    }

                    if (foiImp) {
                        MenuActivity.TocaSom(SeparaItem_volumes_Activity.this, R.raw.confirm);
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        SeparaItem_volumes_Activity.this.finish();
                    }
                }
            }
            else {
                // Any text other than "<OK>" is the error message returned by the server call.
                new mxAlert(SeparaItem_volumes_Activity.this, cErro).Show();
            }


        }
    }

    /**
     * Records the conferred count typed in edSEP for the current product key: first a server
     * transaction, then local updates and a conferred total sent to the server.
     */
    public class GravaCnf extends AsyncTask<Void, Integer, Void> {

        ProgressDialog ProgressDialog;
        String cCnf = "", cPro = "", cDes = "", cEmb = "", cErro = "";

        @Override
        protected void onPreExecute() {
            ProgressDialog = MenuActivity.ShowProgress(SeparaItem_volumes_Activity.this, false);
            // UI values are copied here on the UI thread because doInBackground runs on another
            // thread.
            cCnf = edSEP.getText().toString();
            cPro = oPRO;
            cDes = oDES;
            cEmb = oEMB;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            String cQtdCnf;
            try {
                // Parsing and reformatting rejects non-numbers and normalizes the text before it
                // goes into SQL; " 05" becomes "5".
                cQtdCnf = String.valueOf(Integer.parseInt(cCnf.trim()));
            } catch (NumberFormatException e) {
                cErro = "Quantidade inválida.";
                return null;
            }
            String cProSql = textoSql(cPro);
            String cDesSql = textoSql(cDes);
            String cEmbSql = textoSql(cEmb);

            // The delivery order code comes from the first local mxcnfcfi row of this order; cBse
            // is the lot code from the list screen.
            Cursor ds = MenuActivity.csmobile.executeQuery("select cfipetsep from mxcnfcfi where cfipedsep = " + cCodPed + " limit 1");
            String cBse = ListaOS.cItemSel.trim();
            String cPet = MenuActivity.csmobile.mxGetString(ds, "cfipetsep");
            boolean lManual = MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfitipcfg").equals("M");

            String cSql;
            // Config "M" adds the typed count to cfiqtcipe. Otherwise the lot's cfiqtcbse is set
            // to cfiqtpbse and cfiqtcipe to cfiqtdipe, so the typed number is not used on the
            // server. Both forms stamp the date, an HH:MM:SS time (the first 8 characters of the
            // PostgreSQL-style cast current_time::text) and status 'E' on the lot.
            if (lManual)
                cSql = ("begin transaction;update mxbsecfi set cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = " + cBse + ";update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = cfiqtcipe + <cnf> where cfipetipe = <pet> and cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'").replace("<cnf>", cQtdCnf);
            else
                cSql = "begin transaction;update mxbsecfi set cfiqtcbse = cfiqtpbse, cfidicbse = current_date, cfihicbse = substr(current_time::text,1,8), cfistcbse = 'E' where cficodbse = " + cBse + ";update mxipecfi set cfidtcipe = current_date, cfihrcipe = substr(current_time::text,1,8), cfiqtcipe = cfiqtdipe where cfipetipe = <pet> and cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>'";
            cSql = cSql.replace("<pet>", cPet).replace("<pro>", cProSql).replace("<des>", cDesSql).replace("<emb>", cEmbSql);

            // The batch opens a transaction and leaves the connection open, so the separate
            // rollback or commit below acts on it; the commit's result becomes the reported
            // status.
            cErro = MenuActivity.service.jdbcExecSqlAndNotCloseConn(cSql);
            if (!cErro.equals("<OK>")) {
                MenuActivity.service.jdbcExecSQL("rollback");
            }
            else {
                cErro = MenuActivity.service.jdbcExecSQL("commit");

                // Local conference rows follow the same rule: add the typed count in "M",
                // otherwise copy cfiqtssep.
                String cSqlCnf = (lManual
                        ? "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = cficnfsep + <cnf> where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>';"
                        : "update mxcnfcfi set cfidatsep = current_date, cfihorsep = current_time, cficnfsep = cfiqtssep where cfipedsep = <ped> and cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>';")
                        .replace("<ped>", cCodPed).replace("<pro>", cProSql).replace("<des>", cDesSql).replace("<emb>", cEmbSql).replace("<cnf>", cQtdCnf);
                MenuActivity.csmobile.executeSQL(cSqlCnf);

                // Local mxipecfi rows are matched by product key only, across all delivery orders.
                String cSqlIpe = (lManual
                        ? "update mxipecfi set cfiqtcipe = cfiqtcipe + <cnf> where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>';"
                        : "update mxipecfi set cfiqtcipe = <cnf> where cfiproipe = '<pro>' and cfidesipe = '<des>' and cfiembipe = '<emb>';")
                        .replace("<pro>", cProSql).replace("<des>", cDesSql).replace("<emb>", cEmbSql).replace("<cnf>", cQtdCnf);
                MenuActivity.csmobile.executeSQL(cSqlIpe);

                // total conferido atualizado na base do servidor
                Cursor dsCnf = MenuActivity.csmobile.executeQuery("select sum(cficnfsep) as cnf from mxcnfcfi");
                // cTotCnf is the cficnfsep sum over the whole local mxcnfcfi table, written as the
                // lot's conferred quantity on the server.
                String cTotCnf = MenuActivity.csmobile.mxGetString(dsCnf, "cnf");
                MenuActivity.service.jdbcExecSQL(("update mxbsecfi set cfiqtcbse = <cnf> where cficodbse = " + cBse).replace("<cnf>", cTotCnf));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (ProgressDialog != null)
                ProgressDialog.dismiss();

            // On success, Confirma_Os_Coleta.lAlt is raised before the screen closes; otherwise
            // the alert shows the error text.
            if (cErro.equals("<OK>")) {
                Confirma_Os_Coleta.lAlt = true;
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                SeparaItem_volumes_Activity.this.finish();
            }
            else {
                new mxAlert(SeparaItem_volumes_Activity.this, cErro).Show();
            }
        }
    }

    /**
     * Writes nQtd separated units for one product key. It first stamps cInd and the date on every
     * local row of the key, and a negative nQtd stops there. The count is then spread over rows
     * with a null cficansep in cursor order, each taking at most its pending cfiqtdsep -
     * cfiqtssep: 6 units over rows pending 4 and 5 give 4 and then 2. Units beyond the total
     * pending are not written.
     */
    private String GravaSeparacao(String cPro, String cDes, String cEmb, int nQtd, String cInd) {

        int valSep = 0;
        String sSQL = "", sSQLBkp = "";
        String cErro = "";

        // date('now') is SQLite syntax, since this statement runs on the local database.
        String cSql = "update mxsepcfi set cfiindsep = '" + cInd + "', exibir = 1, cfidatsep = date('now') where cfiprosep = '<pro>' and cfidessep = '<des>' and cfiembsep = '<emb>'";

        cSql = cSql.replace("<pro>", textoSql(cPro)).replace("<des>", textoSql(cDes)).replace("<emb>", textoSql(cEmb));
        MenuActivity.csmobile.executeSQL(cSql);

        if (nQtd < 0)
            return "<OK>";

        Cursor dsCoe = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where cficansep is null and "
                + " cfiprosep = '" + textoSql(cPro) + "' and cfidessep = '" + textoSql(cDes) + "' and cfiembsep = '" + textoSql(cEmb) + "'");
        if (dsCoe.moveToFirst()) do {
            // contabiliza separados
            valSep = MenuActivity.csmobile.mxGetInteger(dsCoe, "cfiqtdsep") - MenuActivity.csmobile.mxGetInteger(dsCoe, "cfiqtssep");
            if (valSep > 0) {

                if (valSep >= nQtd) {
                    // Each share becomes three statements: the server item row with the same
                    // sr_recno adds it to cfiqtdipe, the lot named by cfinoscfg in dsCFG adds it
                    // to cfiqtdbse, and the local row adds it to cfiqtssep through sSQLBkp.
                    sSQL += "update mxipecfi set cfiqtdipe = cfiqtdipe + " + String.valueOf(nQtd) + ", cfidseipe = current_date, cfihseipe = substr(current_time::text,1,8) where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsCoe, "sr_recno")) + ";";
                    sSQL += "update mxbsecfi set cfiordbse = 0, cfiqtdbse = cfiqtdbse + " + String.valueOf(nQtd) + " where cficodbse = " + MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfinoscfg") +  ";";
                    sSQLBkp += "update mxsepcfi set cfidatsep = current_date, cfihorsep = current_time, cfiqtssep = cfiqtssep + " + String.valueOf(nQtd) + " where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsCoe, "sr_recno")) + ";";
                    break;
                } else {
                    nQtd = nQtd - valSep;

                    sSQL += "update mxipecfi set cfiqtdipe = cfiqtdipe + " + String.valueOf(valSep) + ", cfidseipe = current_date, cfihseipe = substr(current_time::text,1,8) where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsCoe, "sr_recno")) + ";";
                    sSQL += "update mxbsecfi set cfiordbse = 0, cfiqtdbse = cfiqtdbse + " + String.valueOf(valSep) + " where cficodbse = " + MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG, "cfinoscfg") + ";";
                    sSQLBkp += "update mxsepcfi set cfidatsep = current_date, cfihorsep = current_time, cfiqtssep = cfiqtssep + " + String.valueOf(valSep) + " where sr_recno = " + String.valueOf(MenuActivity.csmobile.mxGetInteger(dsCoe, "sr_recno")) + ";";

                }

            }
        } while (dsCoe.moveToNext());

        // Server statements go in one call, and local statements run only when it returns "<OK>",
        // one per ';'-separated piece, so local rows never record a share the server refused. With
        // no pending row nothing is sent and "<OK>" is returned.
        if (! sSQL.trim().equals("")) {
            cErro = MenuActivity.service.jdbcExecSQL(sSQL);
            if (cErro.equals("<OK>")) {
                // executa sql de cliente
                String[] _lines = sSQLBkp.split(";");
                for (int x=0; x<=_lines.length-1; x++)
                    MenuActivity.csmobile.executeSQL(_lines[x]);
            }
            return cErro;
        }
        else
            return "<OK>";

    }

    /**
     * Returns an empty string for any code.
     */
    private String ProcuraTintometrico(String cCodigo) {
        return "";

    }

    /**
     * Doubles single quotes so a value can sit inside a '...' SQL literal, so D'AGUA becomes
     * D''AGUA; null stays null.
     */
    private static String textoSql(String cTexto) {
        return cTexto == null ? null : cTexto.replace("'", "''");
    }

}

/*
 * Runs the picking screen for the batch chosen in ListaOS.cItemSel, keeping a local working copy
 * of the batch's order items in the SQLite table mxsepcfi. onCreate starts DownloadItensOS, which
 * first saves the current config and mxsepcfi rows in mxcfgcfi and mxsepcfi_bkp. It then copies
 * the remote rows through MenuActivity.service into mxsepcfi, after which CarregaItens fills the
 * list and AtualizaSta counts progress. A row tap or a barcode scan runs sepVerificaStatusEntrega,
 * which applies remote cancellations before opening SeparaItemActivity, and onResume reloads the
 * list on return. The conclude button leads through getVolumes, and onActivityResult chains
 * getPrisma and getReferencia into ConcluirColeta, which posts the final status remotely and, on
 * success, restores the saved local state.
 */
package separacao.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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

public class SeparacaoActivity extends Activity {

    TextView lbTitulo;
    TextView lbTitulo2;
    TextView lbSta2;
    TextView lbUser;
    TextView btConcluir;
    EditText edCodeBar;
    ListView grItens;
    /**
     * Shared cursor that both AtualizaSta and CarregaItens reassign; the list adapter keeps its
     * own reference to the cursor CarregaItens gave it.
     */
    Cursor dsSEP;
    /**
     * Batch number as text, copied from ListaOS.cItemSel; Integer.valueOf parses it each time a
     * status task starts.
     */
    String cNumLote;
    /**
     * Activity-local mxBD used by CarregaItens, AtualizaSta and the download insert, next to the
     * shared MenuActivity.csmobile used elsewhere.
     */
    mxBD csmobile;
    /**
     * nTot and nSep are group counts from AtualizaSta, not quantities; the conclude button
     * compares them with nCan.
     */
    double nTot;
    double nSep;
    int nHeight = 0;
    int nPosGrid = 0;
    int colorFundoLinha;
    DrawerLayout mDrawerLayout;
    Intent iSepItem;
    /**
     * Set by the long-click handler so that the item click Android delivers afterwards is
     * swallowed once.
     */
    boolean lLongClick;
    /**
     * Set per order group inside ConcluirColeta and copied into the remote update when not blank.
     */
    String cPrisma;
    /**
     * Pipe-separated order codes whose cancellation alert was already shown, e.g. "101|205|", so
     * the alert is not repeated.
     */
    String cCanceAux = "";
    /**
     * Number of list groups with a cancelled quantity above zero, counted by AtualizaSta.
     */
    double nCan;
    /**
     * Reading count for a scan, copied from MenuActivity.nQtdQrCodeAux and sent to
     * SeparaItemActivity as QTSSEP.
     */
    int nQtdQrCode;

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden whenever the screen comes back.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        iSepItem = null;
        if (MenuActivity.csmobile.mxGetInteger(MenuActivity.dsCFG,"cfinoscfg") > 0)
        {
            // Integer.valueOf throws NumberFormatException if the selected item text is not a
            // whole number after trimming.
            if (MenuActivity.csmobile.mxGetInteger(MenuActivity.dsCFG,"cfinoscfg") == Integer.valueOf(ListaOS.cItemSel.trim())) {
                CarregaItens();
                AtualizaSta();
                if ((nHeight > 0) && (nPosGrid >= 0)) {
                    grItens.setSelectionFromTop(nPosGrid, nHeight / 2);
                }
            }
        }
    }

    @Override
    public void onBackPressed(){
       // Finishes without setting a result, so the caller receives Activity.RESULT_CANCELED.
       finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes chain the completion flow: 888 results store a prism and ask getPrisma
        // again, 999 results start ConcluirColeta with the reference, and 88 results resume at
        // getPrisma; a non-OK 999 or 888 result only hides the keyboard.
        if (requestCode == 999) {
            if (resultCode == Activity.RESULT_OK) {
                ConcluirColeta tarefa = new ConcluirColeta();
                tarefa.cRefere = data.getStringExtra("REFERENCIA");
                tarefa.execute();
            } else {
             this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
        else
        if (requestCode == 888) {
            if (resultCode == Activity.RESULT_OK) {
                // Writes the prism to every local row of that order; CODPED is placed unquoted, so
                // it must be numeric text. The following getPrisma call then looks for the next
                // order still without a prism.
                MenuActivity.csmobile.executeSQL("update mxsepcfi set cfiprisep = '" + sqlText(data.getStringExtra("PRISMA")) + "' where cfipedsep = " + data.getStringExtra("CODPED"));
                getPrisma(this);
            } else {
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
        else
        if (requestCode == 88) {
            if (resultCode == Activity.RESULT_OK) {
                getPrisma(this);
            }
        }
    }

    /**
     * Wires the views, drawer, conclude button, list tap and long-press handlers, and the barcode
     * field, then starts the download of the batch items. The barcode handler is attached only
     * when config cfitipcfg equals "L".
     */
    @SuppressLint("Range")
    @SuppressWarnings({"unchecked","deprecation"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lLongClick = false;
        setContentView(R.layout.main);
        final Activity _activity = this;
        // Keeps the display on for the whole picking session.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        csmobile = new mxBD(this);
        grItens = (ListView)findViewById(R.id.grMainItens);
        lbSta2 = (TextView)findViewById(R.id.lbSta2);
        btConcluir = (TextView)findViewById(R.id.coletaBtConcluir);
        edCodeBar = (EditText)findViewById(R.id.edCodigoBarras);
        lbTitulo = (TextView)findViewById(R.id.coletaLbTitulo);
        lbTitulo2 = (TextView)findViewById(R.id.coletaLbTitulo2);
        // The list never takes focus, so row taps are handled only through the item listeners
        // below.
        grItens.setClickable(false);
        grItens.setFocusable(false);
        grItens.setFocusableInTouchMode(false);
        cNumLote = ListaOS.cItemSel;
        // The title shows cfipetbse of the current ListaOS.dsBSE row; AtualizaSta sets the same
        // text again after each recount.
        lbTitulo.setText("Entrega " + String.valueOf(MenuActivity.csmobile.mxGetInteger(ListaOS.dsBSE, "cfipetbse")));
        lbUser = (TextView) findViewById(R.id.coletaLbUser);
        lbUser.setText("Olá " + MenuActivity.cNomRep);
        MenuActivity.setNomeSistema(this);
        /* drawer menu */
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this
                , mDrawerLayout
                , R.drawable.burger_menu
                , R.string.drawer_open
                , R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // The toggle only forwards the open and close events to the default behaviour.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        ImageView imgMenu = (ImageView)findViewById(R.id.mainMenu);
        imgMenu.setOnClickListener(new ImageView.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        btConcluir.setOnClickListener(new Button.OnClickListener(){
            @Override
            @SuppressWarnings({"deprecation","UnnecessaryLocalVariable"})
            public void onClick(View view) {
                // Recounts before deciding so the check uses the current mxsepcfi contents. A
                // group counts as pending when nSep + nCan < nTot; e.g. nTot 5, nSep 3, nCan 1
                // gives 4 < 5 and the alert, while nCan 2 passes and asks for confirmation because
                // cancelled items exist. A group can add to both nSep and nCan.
                AtualizaSta();
                boolean lPendentes = nSep+nCan < nTot;
                if (lPendentes)
                {
                    new mxAlert(_activity,"Ainda não foram separados todos os produtos deste pedido.").Show();
                }
                else
                {
                    if (nCan > 0) {
                        mxAlert mAlert = new mxAlert(_activity, "Existem itens cancelados que devem ser devolvidos, confirma a conclusão da coleta ?");
                        mAlert.setButtonNo("Não");
                        mAlert.setButtonYes("Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ConcluirSeparacao();
                            }
                        });
                        mAlert.ShowMsg(getResources().getDrawable(R.drawable.help2));
                    }
                    else
                    {
                        ConcluirSeparacao();
                    }
                }
            }
        });
        // A tap opens the item only through sepVerificaStatusEntrega, which first pulls remote
        // cancellations; codbar stays "" so the task reads the product from the tapped row view.
        grItens.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!lLongClick) {
                        sepVerificaStatusEntrega tarefa = new sepVerificaStatusEntrega();
                        tarefa.cContext = _activity;
                        tarefa.view = view;
                        tarefa.execute(Integer.valueOf(cNumLote));
                }
                // Cleared on every click so only the click right after a long press is skipped.
                lLongClick = false;
            }
        });
        grItens.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Runs a remote stock query for the product, description and packaging shown in
                // the row and writes the stock and server date and time straight into the row
                // views; the next bind of that row rewrites the stock field from cfiestsep.
                final TextView cProduto = (TextView)view.findViewById(R.id.listPRO);
                final TextView cDescricao = (TextView)view.findViewById(R.id.listDES);
                final TextView cEmbalagem = (TextView)view.findViewById(R.id.listEMB);
                final TextView cCampo = (TextView)view.findViewById(R.id.listEST);
                final TextView cData = (TextView)view.findViewById(R.id.listEST2);
                ResultSet dsEST;
                dsEST = MenuActivity.service.jdbcExecQuery("select cfiestlis, current_date as data, current_time as hora from mxliscfi where cficodlis = '<COD>' and cfideslis = '<DES>' and cfiemblis = '<EMB>'"
                        .replace("<COD>",sqlText(cProduto.getText().toString()))
                        .replace("<DES>",sqlText(cDescricao.getText().toString()))
                        .replace("<EMB>",sqlText(cEmbalagem.getText().toString())));
                if (!MenuActivity.service.jdbcIsEmpty(dsEST)) {
                    // The stock text is parsed to double and formatted with three decimals in the
                    // default locale, e.g. "12.5" becomes "12.500", or "12,500" under a comma
                    // locale.
                    cCampo.setText(String.format("%.3f",Double.valueOf(Double.valueOf(MenuActivity.service.jdbcGetString(dsEST, "cfiestlis").toString()))));
                    cData.setText(" em " + MenuActivity.service.jdbcGetString(dsEST, "data") + " as " + MenuActivity.service.jdbcGetString(dsEST, "hora"));
                } else {
                    new mxAlert(_activity,"Não foi possível consultar a base de dados.").Show();
                }
                lLongClick = true;
                // Returning false leaves the event unconsumed, so the list also fires the item
                // click, which lLongClick suppresses.
                return false;
            }
        });
        if (MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG,"cfitipcfg").equals("L")) {
            edCodeBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    String cCodigo = edCodeBar.getText().toString();
                    // A code matches when it equals any of the three barcode columns cfibarsep,
                    // cfibafsep or cfibpcsep of any row in the batch.
                    Cursor dsSEPBAR = MenuActivity.csmobile.executeQuery("select * from mxsepcfi where cfibarsep = '<bar>' or cfibafsep = '<bar>' or cfibpcsep = '<bar>'"
                            .replace("<bar>", sqlText(cCodigo)));
                    if (dsSEPBAR.getCount() > 0) {
                        // The scan path passes the barcode and the reading count; the task then
                        // reads product data from mxsepcfi instead of from a row view.
                        nQtdQrCode = MenuActivity.nQtdQrCodeAux;
                        sepVerificaStatusEntrega tarefa = new sepVerificaStatusEntrega();
                        tarefa.cContext = _activity;
                        tarefa.codbar = cCodigo;
                        tarefa.nQtdLeitura = nQtdQrCode;
                        tarefa.execute(Integer.valueOf(cNumLote));
                    } else {
                        new mxAlert(_activity, "Produto não encontrado neste pedido.").Show();
                    }
                    dsSEPBAR.close();
                    // Clears the field for the next scan whether or not the code was found.
                    edCodeBar.setText("");
                    return false;
                }
            });
        }
        // Runs once per creation; onPostExecute fills the list when the copy ends.
        new DownloadItensOS().execute();
    }

    /**
     * Hands the selected batch to MenuActivity.getVolumes with the flag "S" after the conclude
     * button's checks pass.
     */
    private void ConcluirSeparacao()
    {
        @SuppressLint("Range") Cursor dsT1 = MenuActivity.csmobile.executeQuery("select count(*) as qtd from mxsepcfi where cfiindsep = 'S'");
        @SuppressLint("Range") Cursor dsT2 = MenuActivity.csmobile.executeQuery("select count(*) as qtd from mxsepcfi");
        MenuActivity.getVolumes(this,ListaOS.cItemSel,"S");
    }

    /**
     * Doubles every single quote so the text can sit inside a quoted SQL literal, e.g. O'Neil
     * becomes O''Neil; null is returned as null.
     */
    private static String sqlText(String cTexto)
    {
        return (cTexto == null) ? null : cTexto.replace("'", "''");
    }

    /**
     * Picks one order with no cancelled quantity, no prism yet and cfiindsep other than 'S' (null
     * cfiindsep also fails that test in SQL). When such an order exists and prisms are in use, it
     * asks for that order's prism with code 888; otherwise it asks for the reference with code
     * 999. Repeating through onActivityResult asks once per order before the reference.
     */
    private void getPrisma(Context context)
    {
        Cursor qry = MenuActivity.csmobile.executeQuery("select distinct cfipedsep from mxsepcfi where cficansep is null and cfiprisep is null and cfiindsep <> 'S' limit 1");
        if ((qry.getCount() > 0) && (MenuActivity.lUtilizaPrisma)) {
            Intent iIntent = new Intent(context, getPrisma.class);
            iIntent.putExtra("CODPED",MenuActivity.csmobile.mxGetString(qry,"cfipedsep"));
            startActivityForResult(iIntent, 888);
        } else {
            Intent iIntent = new Intent(context,getReferencia.class);
            startActivityForResult(iIntent, 999);
        }
    }

    /**
     * Groups mxsepcfi rows by product, description, packaging, location, date, display rank and
     * cfiindsep, then counts groups. A group is separated when its summed separated quantity
     * reaches the summed ordered quantity or its cfiindsep is 'S', e.g. ordered 10 and separated
     * 10 counts, ordered 10 and separated 4 with 'N' does not. A group with any cancelled quantity
     * adds to nCan. nTot is the number of groups, not of rows.
     */
    private void AtualizaSta() {
        String cSQL = "select 0 as _id," +
                "exibir," +
                "cfidatsep," +
                "cfilocsep," +
                "cfiprosep," +
                "cfidessep," +
                "cfiembsep," +
                "cfiindsep," +
                "sum(cfiqtdsep) as cfiqtdsep," +
                "sum(cfiqtssep) as cfiqtssep," +
                "sum(cficansep) as cficansep," +
                "cfiestsep," +
                "cfiindsep" +
                " from mxsepcfi group by _id,exibir,cfidatsep,cfilocsep,cfiprosep,cfidessep,cfiembsep,cfiindsep order by exibir";
        dsSEP = csmobile.executeQuery(cSQL);
        // On an empty table the method returns before touching the counters, so nSep, nCan, nTot
        // and the label keep their previous values.
        if (dsSEP.getCount() > 0) {
            nSep = 0;
            nCan = 0;
            // The loop has no exit test of its own and ends at the break on the last row; it is
            // only entered when the count is above zero.
            for (dsSEP.moveToFirst();; dsSEP.moveToNext()) {
                if (csmobile.mxGetDouble(dsSEP, "cfiqtssep") >= csmobile.mxGetDouble(dsSEP, "cfiqtdsep")) {
                    nSep = nSep + 1;
                } else if (csmobile.mxGetString(dsSEP, "cfiindsep").equals("S")) {
                    nSep = nSep + 1;
                }
                if (csmobile.mxGetDouble(dsSEP, "cficansep") > 0) {
                    nCan = nCan + 1;
                }
                if (dsSEP.isLast()) {
                    break;
                }
            }
        } else {
            return;
        }
        nTot = Double.valueOf(dsSEP.getCount());
        // Counts print with no decimals, e.g. "Itens separados: 3 / 5".
        lbSta2.setText("Itens separados: "+String.format("%.0f", nSep) +" / "+String.format("%.0f", nTot));
        lbTitulo.setText("Entrega " + String.valueOf(MenuActivity.csmobile.mxGetInteger(ListaOS.dsBSE, "cfipetbse")));
    }

    /**
     * Copies the batch's order items from the remote database into mxsepcfi on a background
     * thread, then fills the list and counters on the UI thread. Any failure is kept in cErro and
     * shown as an alert after the progress dialog closes.
     */
    public class DownloadItensOS extends AsyncTask<Void, Integer, Void>
    {
        private ProgressDialog progressDialog;
        private String cErro;
        ResultSet dsIMA;
        /**
         * Shadows the activity's Cursor dsSEP inside this task; it holds the remote item rows.
         */
        ResultSet dsSEP;

        @Override
        protected void onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(SeparacaoActivity.this,false);
        }
        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            CarregaItens();
            AtualizaSta();
            // cErro is set to "" at the start of doInBackground, so trim here never sees null.
            if (!cErro.trim().equals("")) new mxAlert(SeparacaoActivity.this, cErro).Show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            cErro = "";
            try
            {
                String cSQL;
                String UltPet;
                // The current batch number moves to cfinoacfg and cfinoscfg becomes 0, so onResume
                // does not reload during the copy. ConcluirColeta moves the value back on success.
                MenuActivity.csmobile.executeSQL("update mxcfgcfi set cfinoacfg = cfinoscfg");
                MenuActivity.csmobile.executeSQL("update mxcfgcfi set cfinoscfg = 0");
                // The snapshot must be taken before mxsepcfi is emptied below; ConcluirColeta
                // restores mxsepcfi from it after a successful completion.
                MenuActivity.csmobile.executeSQL("drop table if exists mxsepcfi_bkp");
                MenuActivity.csmobile.executeSQL("CREATE TABLE mxsepcfi_bkp AS SELECT * FROM mxsepcfi");
                /*Inicia novo pedido*/
                String cNumBse = ListaOS.cItemSel.trim();
                cSQL = "delete from mxsepcfi";
                csmobile.executeSQL(cSQL);
                // Local images table is emptied together with the items.
                csmobile.executeSQL("delete from mximacfi");
                // Reads every item of the batch's orders whose cfist2pet is 'Lote', with catalogue
                // fields pulled from mxliscfi by correlated subqueries that take the first match.
                // The batch number is concatenated unquoted, so it must be numeric.
                cSQL = "" +
                        "select " +
                            "a.cfistaipe, " +
                            "a.cfiqtpipe, " +
                            "a.cfiqtdipe, " +
                            "a.cficoripe, " +
                            "a.cfipetipe, " +
                            "a.cfiproipe, " +
                            "a.cfidesipe, " +
                            "a.cfiembipe, " +
                            "(select c.cfilocEST from mxESTcfi c where a.cfiproipe = c.cfiPROEST AND C.CFITESEST = A.CFITESIPE limit 1) as cfisepipe, " +
                            "(a.cfiqtpipe - a.cfiqtdipe) as cfiqtdipe, " +
                            "a.sr_recno, " +
                            "(select c.cfimaqlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfimaqlis, " +
                            "b.cfibsepet, " +
                            "(select c.cfibarlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibarlis, " +
                            "(select c.cfiestlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfiestlis, " +
                            "(select c.cfibaflis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibaflis, " +
                            "(select c.cfibpclis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfibpclis, " +
                            "(select c.cfipctlis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfipctlis, " +
                            "(select c.cfiqpclis from mxliscfi c where a.cfiproipe = c.cficodlis limit 1) as cfiqpclis, " +
                            "b.cfipedpet, " +
                            "(select cfindqemb from mxembcfi where cficodemb=(select cfiemblis from mxliscfi where cficodlis=a.cfiproipe)) as cfindqemb " +
                        "from " +
                            "mxipecfi a, " +
                            "mxpetcfi b " +
                        "where a.cfipetipe = b.cficodpet " +
                        "and b.cfist2pet = 'Lote' " +
                        "and b.cfibsepet = " + cNumBse;
                dsSEP = MenuActivity.service.jdbcExecQuery(cSQL);
                // A null result records the communication error; an empty result simply copies
                // nothing. In both cases the steps after the copy block still run and publish the
                // batch number.
                if (dsSEP == null) cErro = "Falha na comunicação com o banco de dados.";
                if ((cErro.trim().equals("")) && (!MenuActivity.service.jdbcIsEmpty(dsSEP))){
                    String cPedido;
                    String cBarras;
                    String cCori;
                    String cEhLoc;
                    String cLocal;
                    String cDescri;
                    // Walks the remote rows with jdbcTop and jdbcSkip; the loop breaks when
                    // jdbcSkip reports no further row.
                    MenuActivity.service.jdbcTop(dsSEP);
                    do {
                        cCori = MenuActivity.service.jdbcGetString(dsSEP,"cficoripe");
                        cBarras = MenuActivity.service.jdbcGetString(dsSEP,"cfibarlis");
                        cPedido = MenuActivity.service.jdbcGetString(dsSEP,"cfipedpet");
                        UltPet = MenuActivity.service.jdbcGetString(dsSEP,"cfipetipe");
                        // A non-blank cficoripe causes a lookup, through mxcovcfi, of the covered
                        // product's barcode and description for this order and code; that barcode
                        // replaces the item's own.
                        if (!cCori.trim().equals("")) {
                            ResultSet dsCori;
                            dsCori = MenuActivity.service.jdbcExecQuery("select cfibarlis,cfideslis from mxliscfi where cficodlis in (select cfiprocov from mxcovcfi where cfidoccov = '" + sqlText(cPedido) + "' and cficodcov = '" + sqlText(cCori) + "' limit 1)");
                            cBarras = MenuActivity.service.jdbcGetString(dsCori,"cfibarlis");
                            cDescri = MenuActivity.service.jdbcGetString(dsCori,"cfideslis");
                        }
                        else
                        {
                            cDescri = "";
                        }
                        // A blank description keeps only the item text, otherwise both are joined,
                        // e.g. "CAIXA" and "AZUL" become "CAIXA - AZUL". Both branches use the
                        // same insert template.
                        if (cDescri.trim().equals(""))
                        {
                            cDescri = MenuActivity.service.jdbcGetString(dsSEP,"cfidesipe");
                            // Quoted placeholders receive text escaped by sqlText and unquoted
                            // ones receive numbers; cfidatsep starts as '' and cficnfsep as 0.
                            cSQL = "insert into mxsepcfi (cficorsep, cfibpcsep, cfibarsep, cfipedsep, cfipetsep, cfiprosep, cfidessep, cfiembsep, cfilocsep, cfiqtdsep, sr_recno, cfibsepet, cfiestsep, cfibafsep, cfipctsep, cfidatsep, cfiqtssep, cficnfsep, cfiqpcsep, cfiindsep, cfindqsep) values ('<cor>', '<bpc>', '<bar>', <ped>, <pet>, '<pro>', '<des>', '<emb>', '<loc>', <qtd>, <recno>, <bse>, <est>, '<baf>', <pct>, '', <qts>, 0, <qpc>, '<ind>', <ndq>)";
                        }
                        else
                        {
                            cDescri = ((MenuActivity.service.jdbcGetString(dsSEP,"cfidesipe")).trim() + " - " + cDescri.trim());
                            cSQL = "insert into mxsepcfi (cficorsep, cfibpcsep, cfibarsep, cfipedsep, cfipetsep, cfiprosep, cfidessep, cfiembsep, cfilocsep, cfiqtdsep, sr_recno, cfibsepet, cfiestsep, cfibafsep, cfipctsep, cfidatsep, cfiqtssep, cficnfsep, cfiqpcsep, cfiindsep, cfindqsep) values ('<cor>', '<bpc>', '<bar>', <ped>, <pet>, '<pro>', '<des>', '<emb>', '<loc>', <qtd>, <recno>, <bse>, <est>, '<baf>', <pct>, '', <qts>, 0, <qpc>, '<ind>', <ndq>)";
                        }
                        cSQL = cSQL.replace("<des>",sqlText(cDescri));
                        cSQL = cSQL.replace("<cor>",sqlText(cCori.trim()));
                        cSQL = cSQL.replace("<bar>",sqlText(cBarras));
                        // Placeholders without quotes take the remote text as is, so it must
                        // already be a valid SQL number.
                        cSQL = cSQL.replace("<ped>",cPedido);
                        cSQL = cSQL.replace("<bpc>",sqlText(MenuActivity.service.jdbcGetString(dsSEP,"cfibpclis")));
                        cSQL = cSQL.replace("<baf>",sqlText(MenuActivity.service.jdbcGetString(dsSEP,"cfibaflis")));
                        cSQL = cSQL.replace("<pet>",MenuActivity.service.jdbcGetString(dsSEP,"cfipetipe"));
                        cSQL = cSQL.replace("<pro>",sqlText(MenuActivity.service.jdbcGetString(dsSEP,"cfiproipe")));
                        cSQL = cSQL.replace("<emb>",sqlText(MenuActivity.service.jdbcGetString(dsSEP,"cfiembipe")));
                        // Numeric values swap a decimal comma for a dot, e.g. "1,5" becomes "1.5",
                        // so SQLite reads them as numbers.
                        cSQL = cSQL.replace("<qtd>",MenuActivity.service.jdbcGetString(dsSEP,"cfiqtpipe").replace(",","."));
                        cSQL = cSQL.replace("<recno>",MenuActivity.service.jdbcGetString(dsSEP,"sr_recno").replace(",","."));
                        cSQL = cSQL.replace("<bse>",MenuActivity.service.jdbcGetString(dsSEP,"cfibsepet").replace(",","."));
                        cSQL = cSQL.replace("<est>",MenuActivity.service.jdbcGetString(dsSEP,"cfiestlis").replace(",","."));
                        cSQL = cSQL.replace("<pct>",MenuActivity.service.jdbcGetString(dsSEP,"cfipctlis").replace(",","."));
                        cSQL = cSQL.replace("<qpc>",MenuActivity.service.jdbcGetString(dsSEP,"cfiqpclis").replace(",","."));
                        cSQL = cSQL.replace("<qts>",MenuActivity.service.jdbcGetString(dsSEP,"cfiqtdipe").replace(",","."));
                        // When cfimaqlis is "S" the product code itself serves as the location;
                        // otherwise the location comes from the mxESTcfi subquery.
                        cEhLoc = MenuActivity.service.jdbcGetString(dsSEP,"cfimaqlis");
                        if (cEhLoc.equals("S")) {
                            cLocal = MenuActivity.service.jdbcGetString(dsSEP, "cfiproipe");
                        } else {
                            cLocal = MenuActivity.service.jdbcGetString(dsSEP, "cfisepipe");
                        }
                        cSQL = cSQL.replace("<loc>",sqlText(cLocal));
                        cEhLoc = MenuActivity.service.jdbcGetString(dsSEP,"cfistaipe");
                        // Items with remote status "SepaP" start with cfiindsep 'S', which
                        // AtualizaSta counts as separated and the list marks with the red check.
                        if (cEhLoc.equals("SepaP")){
                            cSQL = cSQL.replace("<ind>","S");
                        }
                        else
                        {
                            cSQL = cSQL.replace("<ind>","N");
                        }
                        /*Número de dígitos após o .*/
                        cSQL = cSQL.replace("<ndq>",MenuActivity.service.jdbcGetString(dsSEP,"cfindqemb"));
                        csmobile.executeSQL(cSQL);
                        /*Download imagem*/
                        MenuActivity.getImg(MenuActivity.service.jdbcGetString(dsSEP,"cfiproipe"));
                        if (MenuActivity.service.jdbcSkip(dsSEP)){
                        }
                        else
                        {
                            break;
                        }
                    } while (true);
                    /*grava MPE*/
                    String cRet = MenuActivity.service.jdbcExecSQL(MenuActivity.GrvMpe("3 - Pedido em separação", Integer.valueOf(UltPet)));
                    // The status entry is written for the last order code copied; any answer other
                    // than "<OK>" becomes the error text.
                    if (!cRet.equals("<OK>")) cErro = cRet;
                }
                // Publishing the batch number here is what lets onResume reload the list for this
                // batch.
                MenuActivity.csmobile.executeSQL("update mxcfgcfi set cfinoscfg = " + cNumBse);
                // Moves the remote batch from status 'D' to 'E' and stamps the start date and
                // time; a batch in any other status is left unchanged.
                MenuActivity.service.jdbcExecSQL("update mxbsecfi set cfidinbse = current_date, cfihinbse = substr(current_time::text,1,8), cfistabse = 'E' where cfistabse = 'D' and cficodbse = " + cNumBse);
                // Refreshes the shared config cursor so later reads of cfinoscfg see the new
                // value.
                MenuActivity.dsCFG = MenuActivity.csmobile.executeQuery("select * from mxcfgcfi");
            }
            catch(Exception eR)
            {
                // Falls back to toString when the exception has no message, so the alert always
                // has text.
                cErro = eR.getMessage() != null ? eR.getMessage() : eR.toString();
            }
            return null;
        }
    }

    public static Bitmap getImageBitmap(String url,String cArquivo) {
        URLConnection urlConnection = null;
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        String cCaminho = "";
        boolean _connected = false;
        boolean ehWeb = url.contains("www.");
        SmbFile file = null;
        if (!ehWeb) {
            cCaminho = "smb://" + MenuActivity.service.cNIP + url.substring(url.indexOf(":8088"));
            cCaminho = cCaminho.replace(":8088", "");
        }
        try {
            if (ehWeb) {
                _connected = true;
                urlConnection = (new URL(url)).openConnection();
            } else {
                file = new SmbFile(cCaminho, MenuActivity.ContaSmb());
                // For SMB, nothing is read unless the remote file exists; the HTTP branch is
                // treated as connected before the request is made.
                _connected = (file.exists());
            }
            if (_connected) {
                if (ehWeb) {
                    urlConnection.connect();
                    inputStream = urlConnection.getInputStream();
                    bufferedInputStream = new BufferedInputStream(inputStream);
                } else {
                    inputStream = file.getInputStream();
                    bufferedInputStream = new BufferedInputStream(inputStream);
                }
                if ((!cArquivo.trim().equals("")) && (!(new File(cArquivo)).exists())) {
                    FileOutputStream fileOut = new FileOutputStream(cArquivo);
                    // Copies in chunks of 1024 bytes until read returns no more data.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = bufferedInputStream.read(buffer)) > 0) {
                        fileOut.write(buffer, 0, len);
                    }
                    fileOut.flush();
                    fileOut.close();
                }
                // The stream is closed even when the target file already existed and nothing was
                // written.
                bufferedInputStream.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Checks the remote database for cancelled orders among those in mxsepcfi, marks cancelled
     * quantities locally and then opens SeparaItemActivity for the tapped or scanned product
     * unless cancellations leave nothing to pick. The background step only queries; all local
     * writes and navigation happen in onPostExecute on the UI thread.
     */
    public class sepVerificaStatusEntrega extends AsyncTask<Object, Integer, Void>
    {
        ProgressDialog progressDialog;
        boolean lRet;
        int nCodBse;
        public Context cContext;
        /**
         * An empty codbar marks the tap path, where product data comes from the row view; a scan
         * sets the barcode.
         */
        public String codbar = "";
        public String cCodPed = "";
        /**
         * Sent as QTSSEP only on the scan path.
         */
        public int nQtdLeitura = 1;
        /**
         * Remote rows of cancelled items, filled by doInBackground and consumed by onPostExecute.
         */
        ResultSet dsCance;
        /**
         * Row view of the tapped item; needed only on the tap path.
         */
        public View view;

        @Override
        protected void onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(cContext,false);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog !=null) progressDialog.dismiss();
            // Sums cancelled quantity across every cancelled item of the batch, not only the
            // selected product.
            double nQtdCan = 0;//cfiqtpipe
            String cCanc = "";
            String cProduto = "";
            String cDescri = "";
            String cEmbala = "";
            String cQueQtd = "";
            String cQueSta = "";

            if (MenuActivity.service.jdbcIsEmpty(dsCance) == false) {
                MenuActivity.service.jdbcTop(dsCance);
                do {
                    // Stops at end of data before reading, then advances with jdbcSkip.
                    if (MenuActivity.service.jdbcEof(dsCance)) break;
                    nQtdCan = nQtdCan + Double.valueOf(MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe"));
                    // Writes each cancelled quantity onto the local rows of the same product and
                    // order, which CarregaItens and AtualizaSta then read as cficansep.
                    MenuActivity.csmobile.executeSQL("update mxsepcfi set cficansep = " + MenuActivity.service.jdbcGetString(dsCance, "cfiqtpipe") + " where cfiprosep = '<pro>' and cfipetsep = ".replace("<pro>", sqlText(MenuActivity.service.jdbcGetString(dsCance, "cfiproipe"))) + MenuActivity.service.jdbcGetString(dsCance, "cfipetipe"));
                    // Keeps the last order code not yet listed in cCanceAux so the alert is raised
                    // once per order.
                    if (cCanceAux.contains(MenuActivity.service.jdbcGetString(dsCance,"cfipetipe")) == false)
                        cCanc = MenuActivity.service.jdbcGetString(dsCance,"cfipetipe");
                } while (MenuActivity.service.jdbcSkip(dsCance));
            }
            // Reloads the list so the cancelled quantities show before the product is opened.
            if (nQtdCan > 0)
            {
                /*recarrega a lista para mostrar o cancelamento*/
                CarregaItens();
            }
            // The tap path leaves codbar at its "" default, which selects this branch.
            if (codbar.trim()=="") {
                final TextView cDescricao = (TextView)view.findViewById(R.id.listDES);
                final TextView cProdutoaux = (TextView)view.findViewById(R.id.listPRO);
                final TextView cEmbalagemaux = (TextView)view.findViewById(R.id.listEMB);
                final TextView cQuantidadeaux = (TextView)view.findViewById(R.id.listQTD);
                final TextView cConferidaaux = (TextView)view.findViewById(R.id.listSEP);
                cDescri = cDescricao.getText().toString();
                cProduto = cProdutoaux.getText().toString();
                cEmbala = cEmbalagemaux.getText().toString();
                cQueQtd = cQuantidadeaux.getText().toString();
                cQueSta = cConferidaaux.getText().toString();
            }
            else
            {
                // Sums ordered and separated quantities over all rows matching the scanned code in
                // any of the three barcode columns.
                Cursor _dsSEP = MenuActivity.csmobile.executeQuery("select cfidessep, cfiprosep, cfiembsep, sum(cfiqtdsep) as cfiqtdsep, sum(cfiqtssep) as cfiqtssep from mxsepcfi where cfibarsep = '<bar>' or cfibpcsep = '<bar>' or cfibafsep = '<bar>'".replace("<bar>",sqlText(codbar)));
                cDescri = MenuActivity.csmobile.mxGetString(_dsSEP,"cfidessep");
                cProduto = MenuActivity.csmobile.mxGetString(_dsSEP,"cfiprosep");
                cEmbala = MenuActivity.csmobile.mxGetString(_dsSEP,"cfiembsep");
                cQueQtd = MenuActivity.csmobile.mxGetString(_dsSEP,"cfiqtdsep");
                cQueSta = MenuActivity.csmobile.mxGetString(_dsSEP,"cfiqtssep");
            }
            // Strips the row's "/ Conferido" suffix before parsing the ordered quantity.
            double nPedido = Double.valueOf(cQueQtd.replace("/ Conferido","").trim());
            // The separated text is shown as "3.50/", so the slash is removed; the text "New Text"
            // is treated as 0.
            double nSepara = Double.valueOf(cQueSta.replace("/","").replace("New Text","0"));
            boolean lFalta = true;
            // With cancellations, the product is still open only while (ordered - separated) >
            // cancelled, e.g. 10, 6 and 3 give 4 > 3 and QTDSEP "7.0", while 10, 8 and 3 give 2 >
            // 3 false. Without cancellations lFalta stays true and the item always opens.
            if (nQtdCan > 0)
            {
                    double nPedidoT = 0;
                    double nSepT = 0;
                    double nCanT = 0;
                    Cursor dsT1 = MenuActivity.csmobile.executeQuery("select sum(cficansep) as can, sum(cfiqtdsep) as qtd, sum(cfiqtssep) as sep from mxsepcfi where cfiprosep = '<pro>'".replace("<pro>",sqlText(cProduto)));
                    nPedidoT = MenuActivity.csmobile.mxGetDouble(dsT1, "qtd");
                    nSepT = MenuActivity.csmobile.mxGetDouble(dsT1, "sep");
                    nCanT = MenuActivity.csmobile.mxGetDouble(dsT1, "can");
                    lFalta = (nPedidoT - nSepT) > nCanT;
                    double nNovaQtd = (nPedidoT - nCanT);
                    cQueQtd = String.valueOf(nNovaQtd);
            }
            if (lFalta)
            {
                if (nQtdCan > 0) {
                    /*identificar item da entrega que foi cancelado*/
                    if (cCanc.equals("") == false) {
                        // Records the order as alerted before showing the message, then plays the
                        // error sound.
                        cCanceAux = cCanceAux + cCanc + "|";
                        new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.").Show();
                    }
                    MenuActivity.TocaSom(SeparacaoActivity.this, R.raw.error);
                }
                // Started without a result code; the return to this screen reloads the list
                // through onResume.
                Intent iSepItem = new Intent(cContext, SeparaItemActivity.class);
                iSepItem.putExtra("PROITE", cProduto);
                iSepItem.putExtra("DESITE",cDescri.toString());
                iSepItem.putExtra("EMBITE",cEmbala.toString());
                iSepItem.putExtra("QTDSEP",cQueQtd.toString());
                iSepItem.putExtra("CODPED",cCodPed.toString());
                iSepItem.putExtra("CODBAR",codbar.toString());
                if (codbar.trim()=="")
                {
                    iSepItem.putExtra("QTSSEP",cQueSta);
                }
                else
                {
                    // QTSSEP is a String taken from the row on taps but an int reading count on
                    // scans.
                    iSepItem.putExtra("QTSSEP",nQtdLeitura);
                }
                cContext.startActivity(iSepItem);
            } else {
                // Nothing left to pick: alert if a new cancellation was found, play the error
                // sound and stay on the list.
                if (cCanc.equals("") == false) {
                    cCanceAux = cCanceAux + cCanc + "|";
                    new mxAlert(cContext, "Um pedido de entrega deste item foi cancelado.").Show();
                }
                MenuActivity.TocaSom(SeparacaoActivity.this, R.raw.error);
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            // params[0] is the batch number as an Integer, unboxed by the cast.
            nCodBse = (int)params[0];
            Cursor dsPEDS = MenuActivity.csmobile.executeQuery("select distinct cfipetsep from mxsepcfi");
            dsPEDS.moveToFirst();
            String cPeds = "";
            // Builds a comma list of the local order codes, e.g. "101,102,"; the trailing "0"
            // keeps the IN list valid when mxsepcfi is empty.
            for (int nRbI = 0; nRbI <= (dsPEDS.getCount()-1); nRbI++) {
                if (cPeds == "") {
                    cPeds = MenuActivity.csmobile.mxGetString(dsPEDS, "cfipetsep") + ",";
                } else {
                    cPeds = cPeds + MenuActivity.csmobile.mxGetString(dsPEDS, "cfipetsep") + ",";
                }
                dsPEDS.moveToNext();
            }
            cPeds = cPeds + "0";
            // Returns the product and quantity of every item belonging to those orders whose
            // cfistapet is 'Cance'.
            dsCance = MenuActivity.service.jdbcExecQuery("select cfipetipe, cfiproipe, cfiqtpipe from mxipecfi where cfipetipe in (select cficodpet from mxpetcfi where cfistapet = 'Cance' and cficodpet in ("+cPeds+"))");
            return null;
        }
    }

    /**
     * Marks the whole batch as unavailable on the remote database in one script, then returns
     * RESULT_OK and closes, or shows the error text.
     */
    public class ItemIndisponivel extends AsyncTask<Void, Integer, Void>
    {
        private ProgressDialog progressDialog;
        String cErro = "";

        @Override
        protected void onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(SeparacaoActivity.this,false);
        }
        @Override
        protected Void doInBackground(Void... params) {
            Cursor dsPED = MenuActivity.csmobile.executeQuery("select distinct cfipetsep from mxsepcfi");
            // The script starts with status 'I' for the batch and then gets one status entry per
            // distinct local order appended.
            String cMPE = "update mxbsecfi set cfistabse = 'I' where cficodbse = <cod>;".replace("<cod>",ListaOS.cItemSel.trim());
            do {
                if (MenuActivity.csmobile.mxEof(dsPED)) break;
                // Each entry takes the next cficodmpe for its order, the store number from config
                // CFINLJCFG and the server date and time.
                cMPE = cMPE+"insert into mxmpecfi (cficodmpe,cficplmpe,cfipetmpe,cfinljmpe,cfistampe,cfidatmpe,cfihormpe) values ((select coalesce(max(cficodmpe),0)+1 from mxmpecfi where cfipetmpe = <pet>), 'Produto indisponível', <pet>, (select trim(cfivalcfg)::int from mxcfgcfi where cficmpcfg = 'CFINLJCFG'), 'Lote', current_date, substr(current_time::text,1,8));";
                cMPE = cMPE.replace("<pet>",MenuActivity.csmobile.mxGetString(dsPED,"cfipetsep"));
            } while (dsPED.moveToNext());
            // The whole script runs in a single call; only "<OK>" counts as success.
            cErro = MenuActivity.service.jdbcExecSQL(cMPE);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (cErro.equals("<OK>")) {
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
            }
            else
            {
                new mxAlert(SeparacaoActivity.this,cErro).Show();
            }
        }
    }

    /**
     * Posts the completion of the current batch: sets the batch status, stamps each non-cancelled
     * order with the reference and prism, adds a status entry, and, only when the server answers
     * "<OK>", puts back the config and mxsepcfi rows saved by DownloadItensOS.
     */
    public class ConcluirColeta extends AsyncTask<Void, Integer, Void>
    {
        ProgressDialog progressDialog;
        /**
         * Reference filled from the REFERENCIA extra before execute.
         */
        public String cRefere = "";
        String cErro = "";

        @Override
        protected void onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(SeparacaoActivity.this,false);
        }
        @Override
        protected Void doInBackground(Void... params) {
            String cUltPet = "";
            String cSQL = "";
            String cSta = "4 - Pedido em conferência";
            ResultSet dsVRF;
            // The batch number is read from the config value cfinoscfg that DownloadItensOS
            // published.
            cSQL = "select count(*) as qtd from mxpetcfi where cfistapet <> 'Cance' and cfibsepet = " + MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG,"cfinoscfg");
            dsVRF = MenuActivity.service.jdbcExecQuery(cSQL);
            if (dsVRF != null) {
                // With any non-cancelled order left the batch becomes 'C', otherwise 'I'; both
                // stamp the finish date and time.
                if ((dsVRF != null) && (Integer.valueOf(MenuActivity.service.jdbcGetString(dsVRF, "qtd")) > 0)) {
                    /*Conclui coleta*/
                    cSQL = "update mxbsecfi set cfidfibse = current_date, cfihfibse = substr(current_time::text,1,8), cfistabse = 'C' where cficodbse = " + MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG,"cfinoscfg") + ";";
                }
                else
                {
                    /*Conclui status para indisponível*/
                    cSQL = "update mxbsecfi set cfidfibse = current_date, cfihfibse = substr(current_time::text,1,8), cfistabse = 'I' where cficodbse = " + MenuActivity.csmobile.mxGetString(MenuActivity.dsCFG,"cfinoscfg") + ";";
                }
                // One row per order and order code; cfiprisep is not grouped, so SQLite takes it
                // from one row of the group, and the prism update in onActivityResult sets it on
                // every row of the order.
                Cursor dsIPE = MenuActivity.csmobile.executeQuery("select cfipedsep, cfipetsep, cfiprisep, sum(cfiqtdsep) as cfiqtdsep, sum(cfiqtssep) as cfiqtssep from mxsepcfi group by cfipedsep, cfipetsep");
                dsIPE.moveToFirst();
                for (int nRb = 0; nRb <= (dsIPE.getCount()-1); nRb++) {
                    cUltPet = MenuActivity.csmobile.mxGetString(dsIPE,"cfipetsep");
                    cPrisma = MenuActivity.csmobile.mxGetString(dsIPE,"cfiprisep");
                    // A blank prism leaves cfiprspet unchanged on the server and sends only the
                    // reference.
                    if (cPrisma.trim().equals(""))
                    {
                        cSQL = cSQL + "update mxpetcfi set cfirprpet = '"+sqlText(cRefere)+"' where cfistapet <> 'Cance' and cficodpet = "+String.valueOf(MenuActivity.csmobile.mxGetInteger(dsIPE,"cfipetsep"))+";";
                    }
                    else
                    {
                        cSQL = cSQL + "update mxpetcfi set cfirprpet = '"+sqlText(cRefere)+"', cfiprspet = '" + sqlText(cPrisma) + "' where cfistapet <> 'Cance' and cficodpet = "+String.valueOf(MenuActivity.csmobile.mxGetInteger(dsIPE,"cfipetsep"))+";";
                    }
                    dsIPE.moveToNext();
                }
                // Appends one status entry "4 - Pedido em conferência" for the last order code
                // read; with no local rows no entry is added.
                if (!cUltPet.equals("")) cSQL = cSQL + MenuActivity.GrvMpe(cSta,Integer.valueOf(cUltPet));
                /*Executar esta rotina limpar a base de dados apenas quando obter sucesso no envio para final*/
                cErro = MenuActivity.service.jdbcExecSQL(cSQL);
                if (cErro.equals("<OK>")) {
                    // Moves the saved batch number back to cfinoscfg and clears cfinoacfg,
                    // reversing the start of DownloadItensOS.
                    MenuActivity.csmobile.executeSQL("update mxcfgcfi set cfinoscfg = cfinoacfg");
                    MenuActivity.csmobile.executeSQL("update mxcfgcfi set cfinoacfg = 0");
                    // Replaces the working rows with the snapshot taken before the download and
                    // then empties the snapshot.
                    MenuActivity.csmobile.executeSQL("delete from mxsepcfi");
                    MenuActivity.csmobile.executeSQL("insert into mxsepcfi select * from mxsepcfi_bkp");
                    MenuActivity.csmobile.executeSQL("delete from mxsepcfi_bkp");
                    // Refreshes the shared config cursor after the rollback of the numbers.
                    MenuActivity.dsCFG = MenuActivity.csmobile.executeQuery("select * from mxcfgcfi");
                }
            } else {
                // A null count result skips the script entirely and reports the communication
                // error.
                cErro = "Falha na comunicação com o banco de dados.";
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                    progressDialog.dismiss();
            }
            // Success closes the screen with RESULT_OK; any other text, including a server error,
            // is shown and the screen stays.
            if (cErro.trim().equals("<OK>")) {
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
            }
            else
            {
                new mxAlert(SeparacaoActivity.this,cErro).Show();
            }
        }
    }

    /**
     * Ranks each product, description and packaging combination in column exibir and binds the
     * grouped rows to the list ordered by that rank. Rank 2 means separated quantity equals
     * ordered, rank 1 means some but not equal, and rank 0 means nothing separated yet. A product
     * with ordered 5 and separated 5 gets 2 and moves to the bottom, while one still at 0 stays on
     * top.
     */
    @SuppressWarnings({"MismatchedReadAndWriteOfArray", "UnnecessaryLocalVariable"})
    private void CarregaItens() {
        colorFundoLinha = Color.WHITE;
        // Resets every rank first so a product whose separated quantity dropped back to 0 does not
        // keep an old rank.
        csmobile.executeSQL("update mxsepcfi set exibir = 0");
        dsSEP = csmobile.executeQuery("select distinct cfiprosep, cfidessep, cfiembsep from mxsepcfi order by cfilocsep,cfiprosep,cfidessep,cfiembsep,exibir desc");
        for (int I = 0; I <= (dsSEP.getCount()-1); I++) {
            // The comparison uses the quantities read from this per-combination cursor; text
            // values are escaped with sqlText.
            Cursor ds = csmobile.executeQuery("select cfiqtdsep,cfiqtssep from mxsepcfi where cfiprosep = '" + sqlText(csmobile.mxGetString(dsSEP,"cfiprosep")) + "' and cfidessep = '" + sqlText(csmobile.mxGetString(dsSEP,"cfidessep")) + "' and cfiembsep = '" + sqlText(csmobile.mxGetString(dsSEP,"cfiembsep")) + "'");
            if (ds.getCount() > 0) {
                if ((csmobile.mxGetDouble(ds, "cfiqtssep") > 0) && (csmobile.mxGetDouble(ds, "cfiqtssep") == csmobile.mxGetDouble(ds, "cfiqtdsep"))) {
                    String cSQL = "update mxsepcfi set exibir = 2 where cfiprosep = '" + sqlText(csmobile.mxGetString(dsSEP,"cfiprosep")) + "' and cfidessep = '" + sqlText(csmobile.mxGetString(dsSEP,"cfidessep")) + "' and cfiembsep = '" + sqlText(csmobile.mxGetString(dsSEP,"cfiembsep")) + "'";
                    csmobile.executeSQL(cSQL);
                } else if ((csmobile.mxGetDouble(ds, "cfiqtssep") > 0) && (csmobile.mxGetDouble(ds, "cfiqtssep") != csmobile.mxGetDouble(ds, "cfiqtdsep"))) {
                    String cSQL = "update mxsepcfi set exibir = 1 where cfiprosep = '" + sqlText(csmobile.mxGetString(dsSEP,"cfiprosep")) + "' and cfidessep = '" + sqlText(csmobile.mxGetString(dsSEP,"cfidessep")) + "' and cfiembsep = '" + sqlText(csmobile.mxGetString(dsSEP,"cfiembsep")) + "'";
                    csmobile.executeSQL(cSQL);
                }
            }
            ds.close();
            dsSEP.moveToNext();
        }
        // CursorAdapter needs a column named _id, supplied here as the constant 0. Grouping
        // includes cfindqsep so each group has a single decimal count for formatting.
        String cSQL = "" +
                "select 0 as _id, " +
                "exibir," +
                "cfidatsep," +
                "cfilocsep," +
                "cfiprosep," +
                "cfidessep," +
                "cfiembsep," +
                "sum(cfiqtdsep) as cfiqtdsep," +
                "sum(cfiqtssep) as cfiqtssep," +
                "sum(cficansep) as cficansep," +
                "cfiestsep," +
                "cfiindsep," +
                "cfindqsep" +
                " from mxsepcfi group by _id,exibir,cfidatsep,cfilocsep,cfiprosep,cfidessep,cfiembsep,cfindqsep order by exibir";
        dsSEP = csmobile.executeQuery(cSQL);
        // Every call creates a new adapter on the new cursor.
        CursorAdapter cursorAdapter = new CursorAdapter(this, dsSEP) {
            @Override
            public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
                return LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.lista_separacao, parent, false);
            }
            // Resets visibility and icon on every bind because list rows are recycled.
            @SuppressLint("WrongConstant")
            @SuppressWarnings({"unused"})
            @Override
            public void bindView(final View view,final Context context, final Cursor cursor) {
                final TextView cProduto = (TextView)view.findViewById(R.id.listPRO);
                final TextView cDescricao = (TextView)view.findViewById(R.id.listDES);
                final TextView cEmbalagem = (TextView)view.findViewById(R.id.listEMB);
                final TextView cLocal = (TextView)view.findViewById(R.id.listLOC);
                final TextView cConferida = (TextView)view.findViewById(R.id.listSEP);
                final TextView cQuantidade = (TextView)view.findViewById(R.id.listQTD);
                final TextView cHConferida = (TextView)view.findViewById(R.id.listHSEP);
                final Button cStatus = (Button)view.findViewById(R.id.listSTA);
                final TextView cCampo = (TextView)view.findViewById(R.id.listEST);
                ImageView imgStatus= (ImageView) view.findViewById(R.id.listIMG);
                final TextView cCampo3 = (TextView)view.findViewById(R.id.listEST3);
                final TextView cCampo4 = (TextView)view.findViewById(R.id.textView4);
                final TextView cCanceladoaux = (TextView)view.findViewById(R.id.listQtdCan);
                final TextView cCanceladoaux2 = (TextView)view.findViewById(R.id.textViewCan);
                int nDec =  csmobile.mxGetInteger(cursor,"cfindqsep");
                double dQtd = csmobile.mxGetDouble(cursor,"cfiqtssep");
                // Formats with cfindqsep decimals, then turns a locale comma into a dot, e.g. 2
                // decimals and 3.5 give "3.50".
                String cQt = String.format("%."+String.valueOf(nDec)+"f",dQtd);
                cQt = cQt.replace(",",".");
                String cQuantidade_desc = String.format("%."+String.valueOf(csmobile.mxGetInteger(cursor,"cfindqsep"))+"f",csmobile.mxGetDouble(cursor,"cfiqtdsep")).replace(",",".");
                cProduto.setText(csmobile.mxGetString(cursor,"cfiprosep").trim());
                cDescricao.setText(csmobile.mxGetString(cursor,"cfidessep").trim());
                cEmbalagem.setText(csmobile.mxGetString(cursor,"cfiembsep").trim());
                cLocal.setText(csmobile.mxGetString(cursor,"cfilocsep").trim());
                cQuantidade.setText(cQuantidade_desc);
                // The trailing slash is stripped again by sepVerificaStatusEntrega when this text
                // is parsed.
                cConferida.setText(cQt+"/");
                double nCan = csmobile.mxGetDouble(cursor,"cficansep");
                String cCampo0 = String.format("%."+String.valueOf(csmobile.mxGetInteger(cursor,"cfindqsep"))+"f",csmobile.mxGetDouble(cursor,"cficansep")).replace(",",".");
                cCanceladoaux.setText(cCampo0);
                String cCampo2 = String.format("%."+String.valueOf(csmobile.mxGetInteger(cursor,"cfindqsep"))+"f",csmobile.mxGetDouble(cursor,"cfiestsep")).replace(",",".");
                cCampo.setText(cCampo2);
                String cQuem = cLocal.getText().toString().trim();
                // A blank location shows "Não definida".
                if (cQuem.trim().equals("")) { cLocal.setText("Não definida"); }
                // The cancelled-quantity fields appear only for groups with cficansep above zero.
                if (nCan > 0)
                {
                    cCanceladoaux.setVisibility(View.VISIBLE);
                    cCanceladoaux2.setVisibility(View.VISIBLE);
                }
                else
                {
                    cCanceladoaux.setVisibility(View.INVISIBLE);
                    cCanceladoaux2.setVisibility(View.INVISIBLE);
                }
                String cCorLinha = csmobile.mxGetString(cursor,"exibir").trim();
                String cData = csmobile.mxGetString(cursor,"cfidatsep").trim();
                // Default state before the checks: white row, grey icon, hidden status button.
                view.setBackgroundColor(Color.WHITE);
                cHConferida.setVisibility(View.GONE);
                cStatus.setVisibility(View.INVISIBLE);
                cConferida.setVisibility(View.VISIBLE);
                imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.grey_check));
                // Red for items marked 'S', grey when nothing is separated, green when separated
                // lies between ordered and ordered × MenuActivity.nMargemSep, orange for any other
                // non-zero difference. With ordered 10 and margin 1.1, separated 10 to 11 is
                // green, 12 or 4 is orange.
                if (csmobile.mxGetString(cursor,"cfiindsep").equals("S")) {
                    cConferida.setVisibility(View.VISIBLE);
                    imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.red_check));
                }
                else if ((csmobile.mxGetString(cursor,"cfiindsep").equals("S") == false) && (csmobile.mxGetDouble(cursor,"cfiqtssep") == 0))
                {
                    cConferida.setVisibility(View.VISIBLE);
                    imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.grey_check));
                }
                else if ((csmobile.mxGetDouble(cursor,"cfiqtssep") > 0) && (csmobile.mxGetDouble(cursor,"cfiqtssep") >= csmobile.mxGetDouble(cursor,"cfiqtdsep")) && (csmobile.mxGetDouble(cursor,"cfiqtssep") <= (csmobile.mxGetDouble(cursor,"cfiqtdsep")*MenuActivity.nMargemSep))) {
                    cConferida.setVisibility(View.VISIBLE);
                    imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.green_check));
                }
                /*Laranja*/
                else if ((csmobile.mxGetDouble(cursor,"cfiqtssep") > 0) && (csmobile.mxGetDouble(cursor,"cfiqtssep") != csmobile.mxGetDouble(cursor,"cfiqtdsep"))){
                    cConferida.setVisibility(View.VISIBLE);
                    imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.orange_check));
                }
                /*Imagem do Produto*/
                ImageView imgProd= (ImageView) view.findViewById(R.id.listImgPro);
                // Loads the product picture into the row through MenuActivity.MakeImg.
                MenuActivity.MakeImg(SeparacaoActivity.this,imgProd,csmobile.mxGetString(cursor,"cfiprosep"));
                /*alterar fonte de acordo com a densidade do dispositivo*/
                if (MenuActivity.density == 1){
                    cProduto.setTextSize(20);
                    cDescricao.setTextSize(20);
                    cEmbalagem.setTextSize(20);
                    cQuantidade.setTextSize(18);
                    cLocal.setTextSize(18);
                    cConferida.setTextSize(18);
                    cStatus.setTextSize(18);
                    cCampo.setTextSize(18);
                    cCampo3.setTextSize(18);
                    cCampo4.setTextSize(18);
                    cCanceladoaux.setTextSize(18);
                    cCanceladoaux2.setTextSize(18);
                } else if (MenuActivity.density == 1.5){
                    cProduto.setTextSize(12);
                    cDescricao.setTextSize(12);
                    cEmbalagem.setTextSize(12);
                    cQuantidade.setTextSize(12);
                    cLocal.setTextSize(12);
                    cConferida.setTextSize(12);
                    cStatus.setTextSize(12);
                    cCampo.setTextSize(12);
                    cCampo3.setTextSize(12);
                    cCampo4.setTextSize(12);
                    cCanceladoaux.setTextSize(12);
                    cCanceladoaux2.setTextSize(12);
                }
            }
        };
        // Replaces the previous adapter, so the list shows the ranking just written.
        grItens.setAdapter(cursorAdapter);
    }
}

/*
 * Shows the order list for one of two modes, separation ("Coletar") or conference, and lets the
 * user pick an order to work on. On every resume and on pull-to-refresh, CarregarOS checks the app
 * version against a server variable, then fetches the orders with getRsBSE. CarregaCursorOS copies
 * them into a local mxbsecfi table with readable status labels, and CarregaOS binds a list adapter
 * to that table. Tapping a row maps the shown number to its cficodbse and stores it in the static
 * cItemSel. VerificaOS then checks on the server that the order is free or already this user's,
 * and opens Confirma_Os_Coleta.
 */
package separacao.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.ResultSet;

public class ListaOS extends Activity {

    /**
     * Server result set filled in CarregarOS's background step and read in its onPostExecute; it
     * is only used when that run ended without an error.
     */
    ResultSet rsBSE;
    /**
     * Local cursor over mxbsecfi that the list adapter reads; CarregaCursorOS closes it and
     * replaces it on each reload.
     */
    Cursor cursorOS;
    /**
     * Local lookup done on a row tap, which maps the shown number to the order's cficodbse; kept
     * static and public.
     */
    public static Cursor dsBSE;
    int corFundo;
    public static boolean lExibirPedidos;
    /**
     * After a tap, holds the chosen order's cficodbse as text; VerificaOS puts it straight into
     * its queries.
     */
    public static String cItemSel;
    /**
     * Row view last tapped, kept static alongside cItemSel.
     */
    public static View vItemSel;
    public static int requestCode;
    /**
     * List position of the last tapped row.
     */
    int nItemSel;
    ListView grOS;
    DrawerLayout mDrawerLayout;
    SwipeRefreshLayout swipeContainer;

    /**
     * Runs on first display, since onResume follows onCreate, and again on returning from
     * Confirma_Os_Coleta, so the list always reflects the latest server state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        new CarregarOS().execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_lista_ordem_de_servico);

        // The screen stays on while this list is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Resets the shared static selection so an earlier visit's choice is not carried into this
        // one.
        requestCode = 0;
        nItemSel = 0;
        cItemSel = "";
        corFundo = getResources().getColor(R.color.grey);

        LinearLayout layoutOS = (LinearLayout) findViewById(R.id.frmOS);
        TextView txtLbOS = (TextView) findViewById(R.id.lbOS);
        ImageView btDownLoad = (ImageView) findViewById(R.id.btDownLoad);
        TextView txtLbUser = (TextView) findViewById(R.id.lbUser);

        txtLbUser.setText("Olá "+ MenuActivity.cNomRep);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Both overrides only call super; the toggle is registered as the drawer listener further
        // down.
        ActionBarDrawerToggle actToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.burger_menu, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }
        };

        ImageView btMenu    = (ImageView) findViewById(R.id.osMenu);

        // The drawer is opened from code through the menu icon, always from the left edge.
        btMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });


        mDrawerLayout.setDrawerListener(actToggle);
        MenuActivity.setNomeSistema(this);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        // Pull-to-refresh starts the same load as onResume; CarregarOS's onPostExecute clears the
        // spinner whether the load succeeded or not.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new CarregarOS().execute();
            }
        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        grOS = (ListView) findViewById(R.id.grOS);

        grOS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                // The code field holds the cfipetbse number that bindView wrote in bold.
                TextView txtCod = (TextView) v.findViewById(R.id.listaOS_COD);

                nItemSel = position;
                cItemSel = txtCod.getText().toString();
                vItemSel = v;

                // Any "Código" label text is removed and the rest trimmed, so only the number is
                // left for the lookup below.
                cItemSel = cItemSel.replace("Código","").trim();

                // Looks the number up in the local table and replaces cItemSel with that row's
                // cficodbse; for example, a row showing 512 whose local record has cficodbse 88
                // leaves cItemSel as "88". This query runs on the UI thread against the local
                // database.
                dsBSE = MenuActivity.csmobile.executeQuery("select cficodbse,cfipetbse from mxbsecfi where cfipetbse = " + cItemSel);
                cItemSel = String.valueOf(MenuActivity.csmobile.mxGetInteger(dsBSE, "cficodbse"));

                // Places the top of the tapped row at half the list's height, so it sits near the
                // middle.
                grOS.setSelectionFromTop(position, grOS.getHeight() / 2);

                new VerificaOS().execute();
            }
        });

        // The mode decides the header colour and title: dark blue "SEPARAÇÃO" for "Coletar", dark
        // red "CONFERÊNCIAS" otherwise. getRsBSE, VerificaOS and bindView branch on the same
        // value.
        if(MenuActivity.cAcao.equals("Coletar")) {
            layoutOS.setBackgroundColor(getResources().getColor(R.color.separacao_azul_escuro));
            txtLbOS.setText("SEPARAÇÃO");
        } else {
            layoutOS.setBackgroundColor(getResources().getColor(R.color.separacao_vermelho_escuro));
            txtLbOS.setText("CONFERÊNCIAS");
        }
    }

    /**
     * Loads the order list behind a progress dialog: the version check and the server query run in
     * the background, and the local table and list are rebuilt on the UI thread.
     */
    public class CarregarOS extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;
        private String cErro;

        protected void onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(ListaOS.this, false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // A new task starts with cErro null; setting it to empty lets onPostExecute call
            // trim() on it when nothing failed.
            cErro = "";

            try {
                // Reads the stored version row for this system, keyed by reference and variable
                // name.
                ResultSet rsVAR = MenuActivity.service.jdbcExecQuery("select * from mxvarcfi where cfirefvar='" + MenuActivity.cRefSistema +"' and cfinomvar='" + MenuActivity.cVarSistema +"'");

                if (MenuActivity.service.jdbcIsEmpty(rsVAR)) {
                    // When no row exists yet, the running version is stored as a character value
                    // of size 10 and the list loads normally.
                    MenuActivity.service.jdbcExecSQL("insert into mxvarcfi(cfirefvar,cfinomvar,cfivalvar,cfitipvar,cfitamvar) values ('" + MenuActivity.cRefSistema + "','" + MenuActivity.cVarSistema + "','" + MenuActivity.cVersaoSistema + "','C',10)");
                    rsBSE = getRsBSE();
                } else {
                    // Versions are compared part by part. If the server holds a newer one, the
                    // list is not loaded. For example, "1.10" is newer than "1.9".
                    if (ComparaVersao(MenuActivity.cVersaoSistema, MenuActivity.service.jdbcGetString(rsVAR, "cfivalvar")) < 0) {
                        cErro = "Nova versão do app disponível, atualize para continuar.";
                    } else {

                        // When the app is newer than the stored value, the stored value is raised
                        // to it, so the server keeps the highest version seen. Equal versions
                        // write nothing.
                        if (ComparaVersao(MenuActivity.cVersaoSistema, MenuActivity.service.jdbcGetString(rsVAR, "cfivalvar")) > 0) {
                            MenuActivity.service.jdbcExecSQL("update mxvarcfi set cfivalvar='" + MenuActivity.cVersaoSistema + "' where cfirefvar='" + MenuActivity.cRefSistema +"' and cfinomvar='" + MenuActivity.cVarSistema +"'");
                        }

                        rsBSE = getRsBSE();
                    }
                }
            } catch (Exception Ex){
                // Falls back to toString when the exception has no message, so cErro is not empty
                // and onPostExecute shows an alert instead of rebuilding the list.
                cErro = Ex.getMessage() != null ? Ex.getMessage() : Ex.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Both the dialog and the swipe spinner are cleared before the outcome is checked, so
            // neither stays on screen after an error.
            progressDialog.dismiss();

            swipeContainer.setRefreshing(false);

            // On error the alert is shown and the current list is left as it was. Otherwise
            // CarregaCursorOS must run first, because CarregaOS binds to the cursorOS it sets.
            if (!cErro.trim().equals("")) {
                new mxAlert(ListaOS.this, cErro).Show();
            } else {
                CarregaCursorOS(rsBSE);
                CarregaOS();
            }
        }
    }

    /**
     * Compares two dotted versions part by part, as whole numbers: below 0 when cVersaoA is older.
     */
    static int ComparaVersao(String cVersaoA, String cVersaoB) {
        // split takes a regex, so the dot is escaped to split on a literal dot.
        String[] aVersaoA = cVersaoA.trim().split("\\."), aVersaoB = cVersaoB.trim().split("\\.");
        // Runs to the longer version's length, and a missing part counts as 0, so "1.2" equals
        // "1.2.0".
        for (int i = 0; i < Math.max(aVersaoA.length, aVersaoB.length); i++) {
            // Each part is parsed as an integer: "2.3.1" against "2.10" gives 2 vs 2, then 3 vs
            // 10, so the result is negative. A non-numeric part makes valueOf throw, and
            // CarregarOS catches that and shows it as the error.
            int nDif = Integer.compare(i < aVersaoA.length ? Integer.valueOf(aVersaoA[i]) : 0, i < aVersaoB.length ? Integer.valueOf(aVersaoB[i]) : 0);
            if (nDif != 0) return nDif;
        }
        return 0;
    }

    /**
     * Builds the order query for the current mode. Collection takes orders with status D or E
     * assigned to this user through cfisepbse, ordered by cfiordbse then code, at most 99, with an
     * empty cfirprbse. Conference takes separated orders (status C) whose conference status is not
     * C, assigned to this user or to nobody (0), ordered by code. In both queries each subselect
     * uses limit 1 to take the store name, supervisor name and cfipet fields from the first
     * matching row.
     */
    private ResultSet getRsBSE() {
        String cSQL = "";
        if(MenuActivity.cAcao.equals("Coletar")) {
            cSQL = "(select *,(select cfinomloj from mxlojcfi where cficodloj = mxbsecfi.cfinljbse limit 1) as cfilojbse, (select cfinomrep from mxrepcfi where cficodrep = mxbsecfi.cfisupbse limit 1) as cfinsubse,(select cfifanpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfifanbse, (select cficodpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfipetbse, (select cfipedpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfipedbse, '' as cfirprbse from mxbsecfi where cfistabse in ('D','E') and cfisepbse = <codrep> order by cfiordbse, cficodbse limit 99)";
        } else {
            cSQL = "select *,(select cfinomloj from mxlojcfi where cficodloj = mxbsecfi.cfinljbse limit 1) as cfilojbse,(select cfinomrep from mxrepcfi where cficodrep = mxbsecfi.cfisupbse limit 1) as cfinsubse,(select cfifanpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfifanbse, (select cficodpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfipetbse, (select cfipedpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfipedbse, (select cfirprpet from mxpetcfi where cfibsepet = mxbsecfi.cficodbse limit 1) as cfirprbse from mxbsecfi where cfistabse = 'C' and cfistcbse <> 'C' and (cficonbse = <codrep> or cficonbse = 0) order by cficodbse";
        }

        // For example, nCodRep 15 turns the filter into "cfisepbse = 15" or "cficonbse = 15".
        cSQL = cSQL.replace("<codrep>",String.valueOf(MenuActivity.nCodRep));

        return MenuActivity.service.jdbcExecQuery(cSQL);
    }

    /**
     * Checks, and in conference mode claims, the order held in cItemSel before it opens.
     */
    public class VerificaOS extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;
        private String cErro = "";
        ResultSet rsConf;

        protected void onPreExecute() {
            progressDialog = MenuActivity.ShowProgress(ListaOS.this, false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            if(MenuActivity.cAcao.equals("Coletar")) {
                // Both queries alias the mode's assignee column to cfirepbse, so the read below is
                // the same for both modes.
                rsConf = MenuActivity.service.jdbcExecQuery("select cfisepbse as cfirepbse from mxbsecfi where cficodbse = " + cItemSel.trim());
            } else {
                rsConf = MenuActivity.service.jdbcExecQuery("select cficonbse as cfirepbse from mxbsecfi where cficodbse = " + cItemSel.trim());
            }

            int codRep = MenuActivity.nCodRep;
            int codRepBse = Integer.valueOf(MenuActivity.service.jdbcGetString(rsConf, "cfirepbse"));

            // The order may be opened when it has no assignee (0) or belongs to this user. With
            // nCodRep 15, a stored 0 or 15 passes and a stored 22 sets the error.
            if (codRepBse == 0 || codRep == codRepBse) {
                // Only conference mode writes to the server here, setting the conference status to
                // 'E'; collection mode just checks.
                if(!(MenuActivity.cAcao.equals("Coletar"))) {
                    if (cErro.trim().equals("")) {
                        MenuActivity.service.jdbcExecSQL("update mxbsecfi set cfistcbse = 'E' where cficodbse = " + cItemSel.trim());
                    }
                }
            } else {
                cErro = "Este pedido já foi selecionado por outro usuário.";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();

            // On success the adapter is rebuilt over the current cursor before Confirma_Os_Coleta
            // opens; the chosen order reaches it only through the static cItemSel.
            if(cErro.trim().equals("")){
                CarregaOS();
                startActivity(new Intent(ListaOS.this, Confirma_Os_Coleta.class));
            } else {
                // On failure the message is shown and the full list is reloaded, so it shows that
                // another user has taken the order.
                new mxAlert(ListaOS.this, cErro).Show();
                new CarregarOS().execute();
            }
        }
    }

    /**
     * Rebuilds the local mxbsecfi table from the server rows, then points cursorOS at it.
     */
    private void CarregaCursorOS(ResultSet rsOS) {

        // Dropping and recreating the table leaves only the latest server rows. It happens before
        // the null check, so a null result leaves the table empty and cursorOS unchanged.
        MenuActivity.csmobile.executeSQL("drop table if exists mxbsecfi");
        MenuActivity.csmobile.executeSQL("CREATE TABLE mxbsecfi (" +
                "    cficodbse integer," +
                "    cfinljbse text," +
                "    cfidatbse text," +
                "    cfihorbse text," +
                "    cfisupbse text," +
                "    sr_recno integer," +
                "    cfiqtpbse Double," +
                "    cfiqtdbse Double," +
                "    cfiqtcbse Double," +
                "    cfivolbse integer," +
                "    cfistabse text," +
                "    cfistcbse text," +
                "    cfifanbse text," +
                "    cfirprbse text," +
                "    cfipetbse integer," +
                "    cfipedbse integer)");

        if(rsOS == null) return;

        String cSql;
        String cStatus   = "";
        String cCofConf  = "";

        // jdbcTop moves to the first row, and the loop keeps going while jdbcSkip reports another
        // row.
        if (!MenuActivity.service.jdbcIsEmpty(rsOS)) {
            MenuActivity.service.jdbcTop(rsOS);
            do {
                cStatus  = MenuActivity.service.jdbcGetString(rsOS, "cfistabse");
                cCofConf = MenuActivity.service.jdbcGetString(rsOS, "cfistcbse");

                // Server status codes are stored as display labels, because bindView compares
                // against these labels. For example, 'N' becomes "Separado com erros". A code not
                // listed here is stored unchanged.
                if(cStatus.equals("D")) {
                    cStatus = "Digitado";
                } else if (cStatus.equals("E")) {
                    cStatus = "Em coleta";
                } else if (cStatus.equals("C")) {
                    cStatus = "Separado";
                } else if (cStatus.equals("F") || cStatus.equals("L") || cStatus.equals("N")) {
                    cStatus = "Separado com erros";
                }

                // Conference codes D, E and C get their own labels the same way; any other value
                // is kept as it is.
                if(cCofConf.equals("D")) {
                    cCofConf = "Digitado";
                } else if (cCofConf.equals("E")) {
                    cCofConf = "Em conferência";
                } else if (cCofConf.equals("C")) {
                    cCofConf = "Conferido";
                }

                // The local cfinljbse and cfisupbse columns receive the store and supervisor names
                // from the cfilojbse and cfinsubse aliases, not the codes.
                cSql = "insert into mxbsecfi (cficodbse,cfinljbse,cfidatbse,cfihorbse,cfisupbse,cfistabse,cfistcbse,sr_recno,cfiqtpbse,cfiqtdbse,cfiqtcbse,cfivolbse,cfifanbse,cfipetbse,cfirprbse,cfipedbse) values " +
                        "(<cod>,'<nlj>','<dat>','<hor>','<sup>','<sta>','<stc>',<rec>,<qtp>,<qtd>,<qtc>,<vol>,'<fan>',<pet>,'<rpr>',<ped>)";
                // Text values are quoted in SQL, so single quotes are doubled
                cSql = cSql.replace("<cod>", MenuActivity.service.jdbcGetString(rsOS, "cficodbse").replace(",", ".")).
                        replace("<nlj>", MenuActivity.service.jdbcGetString(rsOS, "cfilojbse").replace("'", "''")).
                        replace("<dat>", MenuActivity.service.jdbcGetString(rsOS, "cfidatbse").replace("'", "''")).
                        replace("<hor>", MenuActivity.service.jdbcGetString(rsOS, "cfihorbse").replace("'", "''")).
                        replace("<sup>", MenuActivity.service.jdbcGetString(rsOS, "cfinsubse").replace("'", "''")).
                        replace("<rec>", MenuActivity.service.jdbcGetString(rsOS, "sr_recno").replace(",", ".")).
                        replace("<qtp>", MenuActivity.service.jdbcGetString(rsOS, "cfiqtpbse").replace(",", ".")).
                        replace("<qtd>", MenuActivity.service.jdbcGetString(rsOS, "cfiqtdbse").replace(",", ".")).
                        replace("<qtc>", MenuActivity.service.jdbcGetString(rsOS, "cfiqtcbse").replace(",", ".")).
                        replace("<sta>", cStatus.replace("'", "''")).
                        replace("<stc>", cCofConf.replace("'", "''")).
                        replace("<vol>", MenuActivity.service.jdbcGetString(rsOS, "cfivolbse").replace(",", ".")).
                        replace("<fan>", MenuActivity.service.jdbcGetString(rsOS, "cfifanbse").trim().replace("'", "''")).
                        replace("<pet>", MenuActivity.service.jdbcGetString(rsOS, "cfipetbse").trim()).
                        replace("<rpr>", MenuActivity.service.jdbcGetString(rsOS, "cfirprbse").trim().replace("'", "''")).
                        replace("<ped>", MenuActivity.service.jdbcGetString(rsOS, "cfipedbse").trim());
                MenuActivity.csmobile.executeSQL(cSql);
            } while (MenuActivity.service.jdbcSkip(rsOS));
        }

        // The old cursor is closed before it is replaced. CursorAdapter needs an _id column, so
        // one is added as the constant 0 for every row.
        if (cursorOS != null) cursorOS.close();
        cursorOS = MenuActivity.csmobile.executeQuery("select 0 as _id, *  from mxbsecfi");
    }

    /**
     * Sets a new CursorAdapter over cursorOS as the list's adapter: newView inflates the row
     * layout, and bindView fills it from the current cursor row.
     */
    private void CarregaOS() {

        CursorAdapter adapterOS = new CursorAdapter(this, cursorOS) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(parent.getContext()).inflate(R.layout.lista_ordem_de_servico, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {

                // Rows are recycled, so every field and colour that varies is set again in each
                // bind.
                view.setBackgroundColor(Color.WHITE);

                TextView txtCod = (TextView) view.findViewById(R.id.listaOS_COD);
                TextView txtPed = (TextView) view.findViewById(R.id.listaOS_PED);
                TextView txtDat = (TextView) view.findViewById(R.id.listaOS_DAT);
                TextView txtHor = (TextView) view.findViewById(R.id.listaOS_HOR);
                TextView txtQtd = (TextView) view.findViewById(R.id.listaOS_QTD);
                TextView txtFan = (TextView) view.findViewById(R.id.listaOS_FAN);

                TextView txtPercent = (TextView) view.findViewById(R.id.progressPercent);
                TextView txtPercentConf = (TextView) view.findViewById(R.id.progressPercentConf);

                RelativeLayout painelConf  = (RelativeLayout) view.findViewById(R.id.painelConf);
                RelativeLayout painelColeta = (RelativeLayout) view.findViewById(R.id.painelColeta);

                // The conference panel is hidden in collection mode, which also changes the panel
                // size chosen further down.
                if (MenuActivity.cAcao.equals("Coletar")){
                    painelConf.setVisibility(View.GONE);
                }

                // lShowCliente shows or hides the customer name on every row.
                if(MenuActivity.lShowCliente){
                    txtFan.setVisibility(LinearLayout.VISIBLE);
                }else{
                    txtFan.setVisibility(LinearLayout.GONE);
                }

                txtQtd.setTextColor(getResources().getColor(R.color.separacao_cinza_escuro));
                txtCod.setTextColor(getResources().getColor(R.color.separacao_cinza_escuro));
                txtDat.setTextColor(getResources().getColor(R.color.separacao_cinza_medio));
                txtHor.setTextColor(getResources().getColor(R.color.separacao_cinza_medio));

                if (MenuActivity.cAcao.equals("Coletar")){
                    // Shows, for example, "12 itens"; conference mode adds cfirprbse in
                    // parentheses, as in "12 itens (X)".
                    txtQtd.setText(MenuActivity.csmobile.mxGetString(cursor, "cfiqtpbse").trim() + " itens");
                } else {
                    txtQtd.setText(MenuActivity.csmobile.mxGetString(cursor, "cfiqtpbse").trim() + " itens" + " (" + MenuActivity.csmobile.mxGetString(cursor, "cfirprbse").trim() + ")");
                }

                String cCodigo = MenuActivity.csmobile.mxGetString(cursor, "cfipetbse").trim();

                txtCod.setText(Html.fromHtml("<b>" + cCodigo + "</b>"));

                String cCodPed = MenuActivity.csmobile.mxGetString(cursor, "cfipedbse").trim();

                txtPed.setText(Html.fromHtml("<b>" + cCodPed + "</b>"));

                String cCliente  = MenuActivity.csmobile.mxGetString(cursor, "cfifanbse").trim();

                txtFan.setText(cCliente);

                String cData    = MenuActivity.FormataData(MenuActivity.csmobile.mxGetString(cursor, "cfidatbse").trim(),"-");
                String cHora    = MenuActivity.csmobile.mxGetString(cursor, "cfihorbse").trim();

                txtDat.setText(Html.fromHtml(cData));
                txtHor.setText(Html.fromHtml("as " + cHora));

                ProgressBar barra = (ProgressBar) view.findViewById(R.id.progressBar);
                ProgressBar barraConf = (ProgressBar) view.findViewById(R.id.progressBarConf);

                // The bars and percentages are reset first, so a status that matches no branch
                // below shows 0%.
                txtPercent.setText("0%");
                barra.setProgress(0);
                barra.setMax(100);

                txtPercentConf.setText("0%");
                barraConf.setProgress(0);
                barraConf.setMax(100);

                // The quantities are read as integers and held as doubles, so the percentages use
                // real division: qtd 7 of qtp 8 gives 87.5, which rounds to "88%".
                double valQtd = MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtdbse");
                double valQtp = MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtpbse");
                double valQtc = MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtcbse");
                Drawable dPB  = null;

                // The collection bar colour follows the stored label: red for errors, green for
                // separated, orange while collecting. "Digitado" keeps the default drawable.
                if (MenuActivity.csmobile.mxGetString(cursor, "cfistabse").equals("Separado com erros")) {
                    dPB = getResources().getDrawable(R.drawable.progress_vermelho);
                    txtPercent.setTextColor(getResources().getColor(R.color.separacao_vermelho_escuro));
                }

                if (MenuActivity.csmobile.mxGetString(cursor, "cfistabse").equals("Separado")) {
                    dPB = getResources().getDrawable(R.drawable.progress_verde);
                    txtPercent.setTextColor(getResources().getColor(R.color.separacao_verde));
                }

                if (MenuActivity.csmobile.mxGetString(cursor, "cfistabse").equals("Em coleta")) {
                    dPB = getResources().getDrawable(R.drawable.progress_laranja);
                    txtPercent.setTextColor(getResources().getColor(R.color.separacao__laranja_claro));
                }

                // The new drawable takes the old one's bounds so it draws in the same area.
                if(dPB != null){
                    dPB.setBounds(barra.getProgressDrawable().getBounds());
                    barra.setProgressDrawable(dPB);
                }

                // "Digitado" stays at 0% in light grey. The other statuses show qtd over qtp once
                // anything is counted; the bar's max and progress are set to those counts, so its
                // fill matches the text.
                if (MenuActivity.csmobile.mxGetString(cursor, "cfistabse").equals("Digitado")){
                    barra.setProgress(0);
                    txtPercent.setText("0%");
                    txtPercent.setTextColor(getResources().getColor(R.color.separacao_cinza_claro));
                } else if (MenuActivity.csmobile.mxGetString(cursor, "cfistabse").equals("Separado")){
                    if(valQtd <= 0){
                        barra.setProgress(0);
                        txtPercent.setText("0%");
                        txtPercent.setTextColor(getResources().getColor(R.color.separacao_cinza_claro));
                    } else {
                        txtPercent.setText(String.valueOf(Math.round((valQtd / valQtp) * 100)) + "%");
                        barra.setMax(MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtpbse"));
                        barra.setProgress(MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtdbse"));
                    }
                } else if (MenuActivity.csmobile.mxGetString(cursor, "cfistabse").equals("Em coleta")||MenuActivity.csmobile.mxGetString(cursor, "cfistabse").equals("Separado com erros")){
                    if(valQtd <= 0){
                        barra.setProgress(0);
                        txtPercent.setText("0%");
                        txtPercent.setTextColor(getResources().getColor(R.color.separacao_cinza_claro));
                    } else {
                        txtPercent.setText(String.valueOf(Math.round((valQtd / valQtp) * 100)) + "%");
                        barra.setMax(MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtpbse"));
                        barra.setProgress(MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtdbse"));
                    }
                }

                Drawable dPBConf = null;
                // The conference bar is green for "Conferido", light grey for "Digitado" and
                // orange for any other value.
                if (MenuActivity.csmobile.mxGetString(cursor, "cfistcbse").equals("Conferido")) {
                    dPBConf = getResources().getDrawable(R.drawable.progress_verde);
                    txtPercentConf.setTextColor(getResources().getColor(R.color.separacao_verde));
                } else if (MenuActivity.csmobile.mxGetString(cursor, "cfistcbse").equals("Digitado")) {
                    txtPercentConf.setTextColor(getResources().getColor(R.color.separacao_cinza_claro));
                } else {
                    dPBConf = getResources().getDrawable(R.drawable.progress_laranja);
                    txtPercentConf.setTextColor(getResources().getColor(R.color.separacao__laranja_claro));
                }

                if(dPBConf != null){
                    dPBConf.setBounds(barraConf.getProgressDrawable().getBounds());
                    barraConf.setProgressDrawable(dPBConf);
                }

                // "Conferido" is shown as a fixed 100%. Any other status except "Digitado" shows
                // qtc over qtd: qtc 3 with qtd 4 gives "75%".
                if (MenuActivity.csmobile.mxGetString(cursor, "cfistcbse").equals("Digitado")){
                    barraConf.setProgress(0);
                    txtPercentConf.setText("0%");
                } else if (MenuActivity.csmobile.mxGetString(cursor, "cfistcbse").equals("Conferido")){
                    barraConf.setProgress(100);
                    txtPercentConf.setText("100%");
                } else {
                    if(valQtd <= 0){
                        barraConf.setProgress(0);
                        txtPercentConf.setText("0%");
                    } else {
                        txtPercentConf.setText(String.valueOf(Math.round((valQtc / valQtd) * 100)) + "%");
                        barraConf.setMax(MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtdbse"));
                        barraConf.setProgress(MenuActivity.csmobile.mxGetInteger(cursor, "cfiqtcbse"));
                    }
                }

                // Text sizes are set only for density 1.0, 1.5, 2.0 and above 2.0; other densities
                // keep the sizes from the layout.
                if (MenuActivity.density == 1.0) {
                    txtDat.setTextSize(18);
                    txtHor.setTextSize(18);
                    txtPercentConf.setTextSize(22);
                    txtPercent.setTextSize(22);
                } else if(MenuActivity.density == 1.5) {
                    txtDat.setTextSize(12);
                    txtHor.setTextSize(12);
                    txtPercentConf.setTextSize(12);
                    txtPercent.setTextSize(12);
                } else if(MenuActivity.density == 2.0) {
                    txtDat.setTextSize(10);
                    txtHor.setTextSize(10);
                    txtPercentConf.setTextSize(16);
                    txtPercent.setTextSize(16);
                } else if(MenuActivity.density > 2.0) {
                    txtDat.setTextSize(10);
                    txtHor.setTextSize(10);
                    txtPercentConf.setTextSize(16);
                    txtPercent.setTextSize(16);
                }

                // The square size of the progress panels, in pixels, depends on the density bucket
                // and on whether the conference panel is shown. It stays 0 for densities outside
                // these buckets.
                int nAltura = 0;

                if (MenuActivity.density == 1.0) {
                    if(painelConf.getVisibility() == View.VISIBLE){
                        nAltura = 35;
                    }else{
                        nAltura = 70;
                    }
                }else if(MenuActivity.density == 1.5) {
                    if(painelConf.getVisibility() == View.VISIBLE){
                        nAltura = 90;
                    }else{
                        nAltura = 120;
                    }
                }else if(MenuActivity.density == 2.0) {
                    if(painelConf.getVisibility() == View.VISIBLE){
                        nAltura = 130;
                    }else{
                        nAltura = 150;
                    }
                }else if(MenuActivity.density > 2.0) {
                    if(painelConf.getVisibility() == View.VISIBLE){
                        nAltura = 180;
                    }else{
                        nAltura = 200;
                    }
                }

                // Both panels get the same square size, given as LinearLayout parameters.
                painelColeta.setLayoutParams(new LinearLayout.LayoutParams(nAltura, nAltura));
                painelConf.setLayoutParams(new LinearLayout.LayoutParams(nAltura, nAltura));
            }
        };

        // Each call replaces the adapter outright, so the list redraws from the first row.
        grOS.setAdapter(adapterOS);
    }

}

/*
 * Manages the app's local SQLite file separacao.db under a fixed path. If the file is missing, the
 * constructor creates it through SQLiteOpenHelper, whose onCreate drops and recreates four tables
 * from the CREATE_ strings. If the file exists, it instead tries to add the cfisqmcfg column to
 * mxcfgcfi. Statements and queries use a second handle, db, opened directly on the file on first
 * use, and queries return a Cursor already on its first row. The mxGet methods read a column by
 * name with NULL mapped to an empty string or zero.
 */
package separacao.main;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class mxBD extends SQLiteOpenHelper {
    private static final String DB_NAME = "separacao.db", //Nome do banco de dados
                                DB_PATH = "/data/data/Separacao.main/databases/" + DB_NAME; //Localização do Banco de dados no dispositivo Android
    private static final int DB_VERSION = 1; //Versão atual do banco de dados
    SQLiteDatabase db = null; //Conexão atual com o banco de dados
    Context context;
    /**
     * Same directory as DB_PATH, exposed publicly.
     */
    public static final String cPath = "/data/data/Separacao.main/databases/";

    mxBD(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;

        //Cria o banco de dados caso o mesmo não exista no diretório adequado
        if(!checkDB())
            criaDB();
        else {
            // Runs on every construction with an existing file. Once the column is present, SQLite
            // rejects the statement, executeSQL catches and prints the error, and construction
            // goes on.
            executeSQL("ALTER TABLE MXCFGCFI ADD COLUMN cfisqmcfg text");
        }
    }
    
    //**   Funções de gerência do banco de dados
    public void criaDB() {
        try {
            // The first call makes SQLiteOpenHelper create the file and run onCreate; its
            // exceptions are printed, not thrown.
            this.getWritableDatabase(); //getWritableDatabase instancia e escreve o banco de dados no dispositivo
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Função de checagem do banco de dados
    public boolean checkDB() {
        SQLiteDatabase checkDB = null;
        try {
            // Existence is tested by opening the file read-only; any SQLiteException, such as a
            // missing file, yields false.
            checkDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            checkDB.close();
            return true;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    //Envio de comando SQL para o banco de dados
    public void executeSQL(final String pcSQL) {
        // The handle is opened read-write with flags 0 on the fixed path and kept in db for later
        // calls, apart from the one SQLiteOpenHelper manages. Errors from execSQL are printed and
        // swallowed, so callers get no failure signal.
        if(db == null)
            db = SQLiteDatabase.openDatabase(DB_PATH, null, 0);
        try {
            db.execSQL(pcSQL);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    //Envio de comando SQL para o banco de dados
    public void executeSQL_Prep(final String pcSQL, Object[] poParam) {
        if(db == null)
            db = SQLiteDatabase.openDatabase(DB_PATH, null, 0);
        try {
            // poParam fills the ? placeholders of pcSQL in order.
            db.execSQL(pcSQL, poParam);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    //Função de consulta SQL. A função retorna um objeto do tipo Cursor, que contem os registros que resultaram da consulta.
    public Cursor executeQuery(String pcSQL) {
        if(db == null)
            db = SQLiteDatabase.openDatabase(DB_PATH, null, 0);
        // Unlike executeSQL, query errors are not caught and reach the caller. A cursor with rows
        // is moved to its first row, so callers read it before calling moveToNext.
        Cursor c = db.rawQuery(pcSQL, null);
        if (c.getCount() > 0)
            c.moveToFirst();
        return c;
    }

    public Cursor executeQuery2(String pcTable, String[] pcColumns, String pcOrderBy, String pcWhere) {
        if(db == null)
            db = SQLiteDatabase.openDatabase(DB_PATH, null, 0);
        // pcWhere is used without bound arguments and with no grouping; a null pcColumns returns
        // every column.
        Cursor c = db.query(pcTable, pcColumns, pcWhere, null, null, null, pcOrderBy);
        if (c.getCount() > 0)
            c.moveToFirst();
        return c;
    }

    //Verifica no result set, se está vazio
    public Boolean mxEof(Cursor pResult) {
        // An empty cursor counts as finished even before any move, so this is true both for no
        // rows and once moveToNext passes the last row.
        if(pResult.getCount() > 0 && !pResult.isAfterLast())
            return false;
        else
            return true;
    }

    //Função obrigatória em toda classe que herdar SQLiteOpenHelper; recria as tabelas locais
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Existing tables are dropped first so onCreate starts from an empty schema; CREATE_LIS,
        // CREATE_BSE and CREATE_IPE are not run here.
        db.execSQL("DROP TABLE IF EXISTS mxcfgcfi");
        db.execSQL("DROP TABLE IF EXISTS mxsepcfi");
        db.execSQL("DROP TABLE IF EXISTS mxcnfcfi");
        db.execSQL("DROP TABLE IF EXISTS mximacfi");
        db.execSQL(CREATE_CFG);
        db.execSQL(CREATE_SEP);
        db.execSQL(CREATE_CNF);
        db.execSQL(CREATE_IMA);
    }

    //Comandos de criação de tabela no banco de dados
    private static final String CREATE_CFG = "CREATE TABLE mxcfgcfi (" + 
            "cfirepcfg integer," + 
            "cfindbcfg text," + 
            "cfinipcfg text," + 
            "cficolcfg text," + 
            "cfinoscfg integer," + 
            "cfinoacfg integer," + 
            "cfitipcfg text," + 
            "cfinulcfg text," + 
            "cfisulcfg text," + 
            "cfimdscfg text," + 
            "cfiecscfg text," + 
            "cfisqmcfg text," + 
            "cficnfcfg text" + 
                              ")";

    
    private static final String CREATE_SEP = "CREATE TABLE mxsepcfi (" + 
            "cfipedsep integer," + //1
            "cfiprosep text," + 
            "cfidessep text," + 
            "cfiembsep text," + 
            "cfilocsep text," + 
            "cfibsepet integer," + //6
            "cfipctsep double," + 
            "cfiqpcsep double," + 
            "cfiestsep double," + 
            "cfibarsep text," + //10
            "cfibpcsep text," + 
            "cfibafsep text," + //12
            "cfidatsep text," + 
            "cfihorsep text," + //14
            "cfiindsep text," + 
            "cficorsep text," + 
            "cfiqtdsep Double," + //17
            "cfipetsep integer," + 
            "cfiqtssep Double," + 
            "cficnfsep Double," + //20
            "cficansep Double," + 
            "sr_recno  integer," + 
            "exibir    integer," + //Indica se o item vai ser exibido ou não com cor
            "cfiprisep text," + //Produto principal do KIT
            "cfiregsep text," +
            "cfindqsep integer" +
                              ")"; //Número de itens no pedido de separação

    private static final String CREATE_CNF = "CREATE TABLE mxcnfcfi (" + 
            "cfipedsep integer," + 
            "cfiprosep text," + 
            "cfiprisep text," + 
            "cfirprsep text," + 
            "cfidessep text," + 
            "cfiembsep text," + 
            "cfilocsep text," + 
            "cfibsepet integer," + 
            "cfipctsep double," + 
            "cfiqpcsep double," + 
            "cfiestsep double," + 
            "cfibarsep text," + 
            "cfibpcsep text," + 
            "cfibafsep text," + 
            "cfidatsep text," + 
            "cfihorsep text," + 
            "cficorsep text," + 
            "cfiindsep text," + 
            "cfiqtdsep Double," + 
            "cfipetsep integer," + 
            "cfiqtssep Double," + 
            "cficnfsep Double," + 
            "cficansep Double," + 
            "sr_recno  integer," + 
            "cfinsqsep integer," + 
            "exibir    integer," + 
            "diverge   text," + 
            "cfiregsep text" + 
                               ")";
    
    public static final String CREATE_LIS = "CREATE TABLE mxliscfi (" + 
            "    cficodlis text," + 
            "    cfideslis text," + 
            "    cfiemblis text" + 
                              ")";
    
    public static final String CREATE_BSE = "CREATE TABLE mxbsecfi (" + 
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
            "    cfipedbse integer" + 
                              ")";
    
    public static final String CREATE_IPE = "CREATE TABLE mxipecfi (" + 
            "    cfipetipe integer," + 
            "    cfiproipe text," + 
            "    cfidesipe text," + 
            "    cfiembipe text," + 
            "    cfiindipe text," + 
            "    cfiqtcipe Double," + 
            "    cfiqtdipe Double," + 
            "    cfiqtpipe Double," + 
            "    exibir    integer," + 
            "    cfindqipe integer" + 
                              ")";
    
    public static final String CREATE_IMA = "CREATE TABLE mximacfi (" + 
            "    cficodima text," + 
            "    cfidirima text," + 
            "    cfibinima blob" + 
                              ")";
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    
    }

    public String mxGetString(Cursor pcCursor, String pcCampo) {
        String lcRet = "";
        // The name is lowercased to match the lowercase column names declared in this class. It
        // must exist in the cursor, because getColumnIndex gives -1 for an unknown name.
        pcCampo = pcCampo.toLowerCase();
        if(!pcCursor.isNull(pcCursor.getColumnIndex(pcCampo)))
            lcRet = pcCursor.getString(pcCursor.getColumnIndex(pcCampo));

        if(lcRet == null)
            lcRet = "";

        return lcRet;
    }

    /**
     * SQL NULL reads as 0, the same as a stored zero.
     */
    public int mxGetInteger(Cursor pcCursor, String pcCampo) {
        int liRet = 0;
        pcCampo = pcCampo.toLowerCase();
        if(!pcCursor.isNull(pcCursor.getColumnIndex(pcCampo)))
            liRet = pcCursor.getInt(pcCursor.getColumnIndex(pcCampo));

        return liRet;
    }

    /**
     * As mxGetInteger, with NULL read as 0.0.
     */
    public double mxGetDouble(Cursor pcCursor, String pcCampo) {
        double ldRet = 0;
        pcCampo = pcCampo.toLowerCase();
        if(!pcCursor.isNull(pcCursor.getColumnIndex(pcCampo)))
            ldRet = pcCursor.getDouble(pcCursor.getColumnIndex(pcCampo));

        return ldRet;
    }

}

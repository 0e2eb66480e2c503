package separacao.main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Runs statements against PostgreSQL on port 1987 at host cNIP, making up to five attempts per
 * call.
 */
public class ConvertService {
	
    private static String NAMESPACE = "http://tempuri.org/";
    private static String URL = "http://<numero_ip>:8088/csdataservice.asmx";
    
    private static String SOAP_ACTION;
    private static String METHOD_NAME;
    
    /**
     * Keeps only the listed ASCII characters and maps ç/Ç to c/C, dropping all else: "Ação 1"
     * becomes "Aco 1". A null argument yields "null".
     */
    private Object TiraAcento(Object S){
		String S_VAR = "";
    	for(int i = 0; i <= String.valueOf(S).length()-1 ; i++) {
	    	if(" ABCDEFGHIJKLMNOPQRSTUVXWYZabcdefghijklmnopqrstuvxwyz0123456789.-/,+?><)(%$#@!".contains(String.valueOf(S).substring( i, i+1))){	
	    		S_VAR = S_VAR + String.valueOf(S).substring( i, i+1);
	    	} else {
	    		if(String.valueOf(S).substring( i, i+1).contains("ç")){
	    			S_VAR = S_VAR + "c";
	    		} else if (String.valueOf(S).substring( i, i+1).contains("Ç")){
	    			S_VAR = S_VAR + "C";
	    		}
	    	}
    	}
		return S_VAR;
    }
    
	public Connection conn;
	/**
	 * cDB defaults to "cs_loja". cNIP has no default and must be set before any call.
	 */
	public String cNIP, cDB = "cs_loja";

    /**
     * Returns null when all five attempts fail, and callers test for that.
     */
    public ResultSet jdbcExecQuery(String pSQL) {
		boolean lErro = false;
		ResultSet so = null;
		
		// A failed attempt sets lErro, which forces a new connection on the next pass.
		for (int i = 1; i <= 5; i++) {
		
			try {
		
			  // Register the JDBC driver for PostgreSQL.
			  Class.forName("org.postgresql.Driver");
			 
			  /*
			   *	Create a connection to the database with the JDBC PostgreSQL driver.
			   *	jdbc:postgresql:// is the protocol
			   *	cNIP is the host
			   *	cDB is the database
			   */
			  String url = "jdbc:postgresql://" + cNIP + ":" + "1987" + "/" + cDB;
			  
			  // The driver reads these timeouts in seconds, so an unreachable host fails within a
			  // few seconds and all five attempts stay short.
			  try {
				 
				  //Verifica se o objeto Connection está instanciado e se não houve erro
				  if (conn == null || lErro) {
					  //Se objeto Connection não está instanciado ou houve erro
					  
					  if (conn != null && lErro) {
					  
						  //Se o objeto Connection está instanciado e houve erro
						  //Encerra o objeto Connection
						  jdbcCloseConn();
					  }
					  
					  //Objeto que define os valores da conexão
					  Properties props = new Properties();
					  props.setProperty("user","postgres");
					  props.setProperty("password","<DB_PASSWORD>");
					  
					  //Tempo máximo que o driver aguarda a conexão
					  props.setProperty("connectTimeout","1");
					  
					  //Tempo máximo que o driver aguarda pela resposta
					  props.setProperty("socketTimeout","1"); 
					  
					  //Tempo máximo que o driver aguarda a autenticação
					  props.setProperty("loginTimeout","1");
					  
					  //Informa que a conexão durará até ser necessário encerrá-la
					  props.setProperty("tcpKeepAlive", "true");
					  
					  //Cria o objeto Connection
					  conn = DriverManager.getConnection(url, props);
				  }
				  
				  // Create a Statement class to execute the SQL statement
				  Statement stmt= conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				  
				  // Execute the SQL statement and get the results in a Resultset
				  so = stmt.executeQuery(pSQL);
				  // The cursor is moved to the first row so callers can read right away; on an
				  // empty result no row is current.
				  if (so != null) {
					  so.first();
				  }
			  
				  jdbcCloseConn();
				  // Each successful call leaves conn null, so the next call opens a new
				  // connection.
				  conn = null;
				  
				  lErro = false;
			  } catch (SQLException se) {
				  se.printStackTrace();
				  lErro = true;
			  }

			} catch (ClassNotFoundException e) {
			 e.printStackTrace();
			 lErro = true;
			}
			
			//Verifica se houve erro, encerra o devido objeto e tenta novamente. Máximo 5 tentativas
			if (!lErro) {break;}
			
		} //for
		
		return so;
	}

	/**
	 * Reports the outcome as "<OK>" or "<ERRO>" instead of throwing, after up to five attempts.
	 */
	public String jdbcExecSQL(String pSQL) {
		boolean lErro = false;

		for (int i = 1; i <= 5; i++) {
		
			try {
		
			  // Register the JDBC driver for PostgreSQL.
			  Class.forName("org.postgresql.Driver");
			 
			  /*
			   *	Create a connection to the database with the JDBC PostgreSQL driver.
			   *	jdbc:postgresql:// is the protocol
			   *	cNIP is the host
			   *	cDB is the database
			   */
			  String url = "jdbc:postgresql://" + cNIP + ":" + "1987" + "/" + cDB;
			  
			  try {
				 
				  //Verifica se o objeto Connection está instanciado e se não houve erro
				  if (conn == null || lErro) {
					  //Se objeto Connection não está instanciado ou houve erro
					  
					  if (conn != null && lErro) {
					  
						  //Se o objeto Connection está instanciado e houve erro
						  //Encerra o objeto Connection
						  jdbcCloseConn();
					  }
					  
					  //Objeto que define os valores da conexão
					  Properties props = new Properties();
					  props.setProperty("user","postgres");
					  props.setProperty("password","<DB_PASSWORD>");
					  
					  //Tempo máximo que o driver aguarda a conexão
					  props.setProperty("connectTimeout","1");
					  
					  //Tempo máximo que o driver aguarda pela resposta
					  props.setProperty("socketTimeout","1"); 
					  
					  //Tempo máximo que o driver aguarda a autenticação
					  props.setProperty("loginTimeout","1");
					  
					  //Informa que a conexão durará até ser necessário encerrá-la
					  props.setProperty("tcpKeepAlive", "true");
					  
					  //Cria o objeto Connection
					  conn = DriverManager.getConnection(url, props);
				  }
				  
				  // Create a Statement class to execute the SQL statement
				  Statement stmt= conn.createStatement();
						
				  stmt.executeUpdate(pSQL);
				  
				  jdbcCloseConn();
				  conn = null;
				  
				  lErro = false;
				  
			  } catch (SQLException se) {
				  se.printStackTrace();
				  lErro = true;
			  }

			} catch (ClassNotFoundException e) {
			 e.printStackTrace();
			 lErro = true;
			}
			
			//Verifica se houve erro, encerra o devido objeto e tenta novamente. Máximo 5 tentativas
			if (!lErro) {break;}
			
		} //for
		
		if (lErro) {
			return "<ERRO>";
		} else {
			return "<OK>";
		}
	}
	
	/**
	 * Same as jdbcExecSQL but leaves conn open, so back-to-back calls reuse it; closing is left to
	 * jdbcCloseConn.
	 */
	public String jdbcExecSqlAndNotCloseConn(String pSQL) {
		boolean lErro = false;

		for (int i = 1; i <= 5; i++) {
		
			try {
		
			  // Register the JDBC driver for PostgreSQL.
			  Class.forName("org.postgresql.Driver");
			 
			  /*
			   *	Create a connection to the database with the JDBC PostgreSQL driver.
			   *	jdbc:postgresql:// is the protocol
			   *	cNIP is the host
			   *	cDB is the database
			   */
			  String url = "jdbc:postgresql://" + cNIP + ":" + "1987" + "/" + cDB;
			  
			  try {
				 
				  //Verifica se o objeto Connection está instanciado e se não houve erro
				  if (conn == null || lErro) {
					  //Se objeto Connection não está instanciado ou houve erro
					  
					  if (conn != null && lErro) {
					  
						  //Se o objeto Connection está instanciado e houve erro
						  //Encerra o objeto Connection
						  jdbcCloseConn();
					  }
					  
					  //Objeto que define os valores da conexão
					  Properties props = new Properties();
					  props.setProperty("user","postgres");
					  props.setProperty("password","<DB_PASSWORD>");
					  
					  //Tempo máximo que o driver aguarda a conexão
					  props.setProperty("connectTimeout","1");
					  
					  //Tempo máximo que o driver aguarda pela resposta
					  props.setProperty("socketTimeout","1"); 
					  
					  //Tempo máximo que o driver aguarda a autenticação
					  props.setProperty("loginTimeout","1");
					  
					  //Informa que a conexão durará até ser necessário encerrá-la
					  props.setProperty("tcpKeepAlive", "true");
					  
					  //Cria o objeto Connection
					  conn = DriverManager.getConnection(url, props);
				  }
				  
				  // Create a Statement class to execute the SQL statement
				  Statement stmt= conn.createStatement();

				  stmt.executeUpdate(pSQL);
				  stmt.close();
				  
				  lErro = false;
				  
			  } catch (SQLException se) {
				  se.printStackTrace();
				  lErro = true;
			  }

			} catch (ClassNotFoundException e) {
			 e.printStackTrace();
			 lErro = true;
			}
			
			//Verifica se houve erro, encerra o devido objeto e tenta novamente. Máximo 5 tentativas
			if (!lErro) {break;}
			
		} //for
		
		if (lErro) {
			return "<ERRO>";
		} else {
			return "<OK>";
		}
	}
	
	/**
	 * Does nothing when conn is null or already closed. A close error is only printed.
	 */
	public void jdbcCloseConn() {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		  
		} catch (SQLException e) {
			e.printStackTrace();
			 
		}
	}
	
	/**
	 * True when there are no rows. It also moves the cursor to the first row, and on an
	 * SQLException it returns true, as if empty.
	 */
	public boolean jdbcIsEmpty(ResultSet pso) {
		boolean lOK = true;
		
		try {
			lOK = !pso.first();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return lOK;
	}
	
	/**
	 * Returns false on an SQLException, so a loop relying only on this would not stop.
	 */
	public boolean jdbcEof(ResultSet pso) {
		boolean lOK = false;
		
		try {
			lOK = pso.isAfterLast();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return lOK;
	}
	
	public boolean jdbcTop(ResultSet pso) {
		boolean lOK = false;
		
		try {
			lOK = pso.first();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return lOK;
	}
	
	/**
	 * False both at end of data and on error, so callers stop on either.
	 */
	public boolean jdbcSkip(ResultSet pso) {
		boolean lOK = false;
		
		try {
			lOK = pso.next();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return lOK;
	}
	
	/**
	 * A null column or a read error yields "", and the value is always trimmed.
	 */
	public String jdbcGetString(ResultSet pso, String pField) {
		String sValor = "";
		
		try {
			if (pso.getString(pField) != null) {
				sValor = pso.getString(pField);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return sValor.trim();
	}
}

/*
 * Runs SQL against a PostgreSQL server over JDBC, with ResultSet navigation and reads wrapped in
 * helpers that print exceptions and return defaults instead of throwing. Each execute method
 * builds its URL from cNIP, cPorta and cDB, and opens the shared conn field when it is null.
 * jdbcExecQuery and jdbcExecSQL close and null conn before returning. jdbcExecSqlAndNotCloseConn
 * keeps it open for later calls until jdbcCloseConn is run. jdbcGetSeqCodigo chains these calls to
 * hand out the next unused code for a field.
 */
package separacao.main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class jdbcMaxLib {
	/**
	 * cNIP is the host in the JDBC URL and has no default, so it must be set before any execute
	 * call.
	 */
	public String cNIP, cDB = "cs_loja", cPorta = "1987";
	public Connection conn;
    private static String
            NAMESPACE = "http://tempuri.org/";
    private static String
            URL = "http://<numero_ip>:8088/csdataservice.asmx", //endereço do Web Service para chamadas
            SOAP_ACTION, //identificar a ação que queremos executar
            METHOD_NAME;
	
	public jdbcMaxLib(){}
	
	/**
	 * Keeps each character found in the allow list, turns ç and Ç into c and C, and drops the
	 * rest, so "Ação" becomes "Aco". A null argument is read as the text "null".
	 */
	private Object TiraAcento(Object pcString) {
		String lcTmp = "", lcCarc = "";

		for(int i=0; i<=String.valueOf(pcString).length()-1; i++) {
			
			lcCarc = String.valueOf(pcString);
			lcCarc = lcCarc.substring(i, i + 1);
			
			if(" ABCDEFGHIJKLMNOPQRSTUVXWYZabcdefghijklmnopqrstuvxwyz0123456789.-/,+?><)(%$#@!".contains(lcCarc))
				lcTmp += String.valueOf(pcString).substring(i, i + 1);
			else if(String.valueOf(pcString).substring(i, i + 1).contains("ç"))
					lcTmp += "c";
			    else if(String.valueOf(pcString).substring(i, i + 1).contains("Ç"))
						lcTmp += "C";

		}		
		
		return lcTmp;
		
	}
	
	public ResultSet jdbcExecQuery(String pcSQL) {
		ResultSet rs = null;
		String lcURL = "";
		boolean llErro = false;

		for(int i=1; i<=1; i++) {
			try {
				Class.forName("org.postgresql.Driver");

				lcURL = "jdbc:postgresql://" + cNIP + ":" + cPorta + "/" + cDB;
				
				if(conn == null || llErro) {
					if(conn != null && llErro)
						jdbcCloseConn();

					Properties props = new Properties();
					// These settings are the same in all three execute methods; in the PostgreSQL
					// driver a timeout of 0 means no limit.
					props.setProperty("protocolVersion", "2");
					props.setProperty("user", "postgres");
					props.setProperty("password", "<db_password>");
					props.setProperty("connectTimeout", "0");
					props.setProperty("socketTimeout", "0");
					props.setProperty("loginTimeout", "0");
					props.setProperty("tcpKeepAlive", "false");
					props.setProperty("allowEncodingChange", "true");
					
					conn = DriverManager.getConnection(lcURL, props);
				}
				
				// A scrollable cursor lets first() be called here and again later by jdbcIsEmpty
				// or jdbcTop.
				rs = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE).executeQuery(pcSQL);

				if(rs != null) {
					rs.first();
				}

				jdbcCloseConn();
				conn = null;
			}
			catch(SQLException e1) {
                e1.printStackTrace();
                llErro = true;
            }
            catch(ClassNotFoundException e1) {
                e1.printStackTrace();
                llErro = true;
            }
            catch(Exception e1) {
                e1.printStackTrace();
                llErro = true;
            }
            finally {
                jdbcCloseConn();
                conn = null;
            }
		}
		return rs;
	}
	
	/**
	 * Returns "<OK>" on success, or "<ERRO> " followed by the exception message; the connection is
	 * closed either way.
	 */
	public String jdbcExecSQL(String pcSQL) {
		String lcURL = "", lcErro = "";
		boolean llErro = false;

		for(int i=1; i<=1; i++) {
			try {
				Class.forName("org.postgresql.Driver");

				lcURL = "jdbc:postgresql://" + cNIP + ":" + cPorta + "/" + cDB;
				
				if(conn == null || llErro) {
					if(conn != null && llErro)
						jdbcCloseConn();
					
					Properties props = new Properties();
					props.setProperty("protocolVersion", "2");
					props.setProperty("user", "postgres");
					props.setProperty("password", "<db_password>");
					props.setProperty("connectTimeout", "0");
					props.setProperty("socketTimeout", "0");
					props.setProperty("loginTimeout", "0");
					props.setProperty("tcpKeepAlive", "false");
					props.setProperty("allowEncodingChange", "true");
					
					conn = DriverManager.getConnection(lcURL, props);
				}
				
				conn.createStatement().executeUpdate(pcSQL);

				llErro = false;

				jdbcCloseConn();
				conn = null;
			}
			catch(SQLException e1) {
                lcErro = e1.getMessage();
                e1.printStackTrace();
                llErro = true;
            }
            catch(ClassNotFoundException e1) {
                lcErro = e1.getMessage();
                e1.printStackTrace();
                llErro = true;
            }
            catch(Exception e1) {
                lcErro = e1.getMessage();
                e1.printStackTrace();
                llErro = true;
            }
            finally {
                jdbcCloseConn();
                conn = null;
            }
		}
		
        if(llErro) {
        	return "<ERRO> " + lcErro;
        }
        else {
        	return "<OK>";
        }
		
	}
	
	/**
	 * Returns the same strings as jdbcExecSQL but reuses an open conn and leaves it open, so
	 * several statements share one connection and the caller ends it with jdbcCloseConn.
	 */
	public String jdbcExecSqlAndNotCloseConn(String pcSQL) {
		String lcURL = "", lcErro = "";
		boolean llErro = false;

		try {
				Class.forName("org.postgresql.Driver");

				lcURL = "jdbc:postgresql://" + cNIP + ":" + cPorta + "/" + cDB;
				
				if(conn == null) {
					Properties props = new Properties();
					props.setProperty("protocolVersion", "2");
					props.setProperty("user", "postgres");
					props.setProperty("password", "<db_password>");
					props.setProperty("connectTimeout", "0");
					props.setProperty("socketTimeout", "0");
					props.setProperty("loginTimeout", "0");
					props.setProperty("tcpKeepAlive", "false");
					props.setProperty("allowEncodingChange", "true");
					
					conn = DriverManager.getConnection(lcURL, props);
				}
				
				Statement stmt = conn.createStatement();
				stmt.executeUpdate(pcSQL);
				stmt.close();

				llErro = false;
			}
			catch(SQLException e1) {
                lcErro = e1.getMessage();
                e1.printStackTrace();
                llErro = true;
            }
            catch(ClassNotFoundException e1) {
                lcErro = e1.getMessage();
                e1.printStackTrace();
                llErro = true;
            }
            catch(Exception e1) {
				lcErro = e1.getMessage();
				e1.printStackTrace();
				llErro = true;
			}
		
        if(llErro) { 
        	return "<ERRO> " + lcErro;
        }
        else {
        	return "<OK>";
        }
		
	}
	
	/**
	 * Leaves conn set after closing it; the execute methods null it themselves.
	 */
	public void jdbcCloseConn() {
        try {
            if(conn != null && !conn.isClosed()) {
                conn.close();
            }
        }
        catch(SQLException e1) {
            e1.printStackTrace();
        }
	}
		
	/**
	 * Null or an SQLException counts as empty. Otherwise first() both tests for a row and moves
	 * the cursor onto it, so calling this resets any current position.
	 */
	public boolean jdbcIsEmpty(ResultSet pRs) {
		if(pRs == null) {
			return true;
		}
		else {
			try {
				return !pRs.first();
			}
			catch(SQLException e1) {
                e1.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * True only after next() has moved past the last row; an SQLException gives false.
	 */
	public boolean jdbcEof(ResultSet pRs) {
		try {
			return pRs.isAfterLast();
		}
		catch(SQLException e1) {
            e1.printStackTrace();
		}
		return false;
	}

	public boolean jdbcTop(ResultSet pRs) {
		try {
			return pRs.first();
		}
		catch(SQLException e1) {
            e1.printStackTrace();
		}
		return false;
		
	}
	
	public boolean jdbcSkip(ResultSet pRs) {
		try {
			return pRs.next();
		}
		catch(SQLException e1) {
            e1.printStackTrace();
		}
		return false;
		
	}
	
	/**
	 * SQL NULL or an SQLException gives an empty string, and any value read is trimmed.
	 */
	public String jdbcGetString(ResultSet pRs, String pcCampo) {
		String lcRetorno = "";
		try {
			if(pRs.getString(pcCampo) != null)
				lcRetorno = pRs.getString(pcCampo);
		}
		catch(SQLException e1) {
            e1.printStackTrace();
		}

		return lcRetorno.trim();
	}
	
	/**
	 * SQL NULL and an SQLException both come back as 0.
	 */
	public double jdbcGetDouble(ResultSet pRs, String pcCampo) {
		try {
			return pRs.getDouble(pcCampo);
		}
		catch(SQLException e1) {
            e1.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Reads the counter CFISEQCOD kept for pcCampo in MXCODCFI, adds one, stores it through
	 * codGrvSequence, and checks the field's own table for that value. If a row already uses it,
	 * the loop starts again from the stored counter; otherwise the value is returned.
	 */
	public int jdbcGetSeqCodigo(String pcCampo) {
		ResultSet lResult = null;
		int liSeq = 0;
		
		while (true) {
		
			lResult = jdbcExecQuery("SELECT * FROM MXCODCFI WHERE CFICMPCOD = '" + pcCampo + "' LIMIT 1");
			
			// A missing counter row gives an empty string, which Integer.valueOf rejects with
			// NumberFormatException.
			liSeq = Integer.valueOf(jdbcGetString(lResult, "CFISEQCOD")) + 1;

			if(liSeq > Integer.valueOf(jdbcGetString(lResult, "CFISEQCOD")))
				codGrvSequence(lResult, liSeq, pcCampo);
			
			// The table name takes pcCampo from its seventh character on, so "CFICODPRO" is
			// checked in MXPROCFI.
			lResult = jdbcExecQuery("SELECT " + pcCampo + " FROM MX" + pcCampo.substring(6) + "CFI WHERE " + pcCampo + " = " + String.valueOf(liSeq));
			
			if(jdbcIsEmpty(lResult))
				break;
		}
		
		return liSeq;
		
	}
	
	/**
	 * Updates and re-reads the counter, returning true only when the re-read value equals piValue.
	 * If it already equals piValue on entry, the loop is skipped and false is returned.
	 */
	private boolean codGrvSequence(ResultSet loResultSet, int piValue, String pcCampo) {
		boolean llFlagErro = true;
		
		while(Integer.valueOf(jdbcGetString(loResultSet, "CFISEQCOD")) != piValue) {
			jdbcExecSQL("UPDATE MXCODCFI SET CFISEQCOD = " + String.valueOf(piValue) + " WHERE CFICMPCOD = '" + pcCampo + "'");
			loResultSet = jdbcExecQuery("SELECT * FROM MXCODCFI WHERE CFICMPCOD = '" + pcCampo + "' LIMIT 1");
			if(Integer.valueOf(jdbcGetString(loResultSet, "CFISEQCOD")) == piValue)
				llFlagErro = false;
			else
				break;
		}
		
		if(llFlagErro)
			return false;
		else
			return true;
	}
}

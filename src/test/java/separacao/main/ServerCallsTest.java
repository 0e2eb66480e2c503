/*
 * Calls jdbcMaxLib and ConvertService directly against the server on 127.0.0.1. The tests walk
 * result sets with their cursor helpers and check the result strings of statements. They also keep
 * a connection open across statements for a transaction and take sequence codes. Each result is
 * then read back through server1.
 */
package separacao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import org.junit.Test;

/** The public server calls of jdbcMaxLib and ConvertService. */
public class ServerCallsTest extends Base {

	/**
	 * jdbcMaxLib is given host and port 1988; the ConvertService test sets only the host.
	 */
	static jdbcMaxLib lib() {
		jdbcMaxLib lib = new jdbcMaxLib();
		lib.cNIP = "127.0.0.1";
		lib.cPorta = "1988";
		return lib;
	}

	@Test
	public void queriesStatementsAndHelpers() throws Exception {
		jdbcMaxLib lib = lib();
		// Cursor walk over codes 10 and 20: the first row is ADMIN, skip moves to 20 and a second
		// skip returns false at the end, and top goes back to 10.
		ResultSet rs = lib.jdbcExecQuery("select cficodrep, cfinomrep from mxrepcfi where cficodrep in (10, 20) order by 1");
		assertFalse(lib.jdbcIsEmpty(rs));
		assertEquals("ADMIN", lib.jdbcGetString(rs, "cfinomrep"));
		assertTrue(lib.jdbcSkip(rs));
		assertEquals(20.0, lib.jdbcGetDouble(rs, "cficodrep"), 0);
		assertFalse(lib.jdbcSkip(rs));
		assertTrue(lib.jdbcEof(rs));
		assertTrue(lib.jdbcTop(rs));
		assertEquals("10", lib.jdbcGetString(rs, "cficodrep"));
		rs.close();
		// Once closed, a result set counts as empty; a query on a missing table returns null.
		assertTrue(lib.jdbcIsEmpty(rs));
		assertTrue(lib.jdbcIsEmpty(lib.jdbcExecQuery("select * from mxrepcfi where cficodrep = 0")));
		assertNull(lib.jdbcExecQuery("select * from tabela_inexistente"));

		assertEquals("<OK>", lib.jdbcExecSQL("update mxrepcfi set cfiuasrep = 'N' where cficodrep = 40"));
		assertTrue(lib.jdbcExecSQL("update mxrepcfi set coluna_inexistente = 1").startsWith("<ERRO> "));

		assertEquals("<OK>", lib.jdbcExecSqlAndNotCloseConn("begin transaction;update mxrepcfi set cfinomrep = 'X' where cficodrep = 40"));
		assertFalse(lib.conn.isClosed());
		assertEquals("<OK>", lib.jdbcExecSqlAndNotCloseConn("rollback"));
		lib.jdbcCloseConn();
		assertTrue(lib.conn.isClosed());
		assertEquals("MARIA SANTOS|N", server1("select cfinomrep || '|' || cfiuasrep from mxrepcfi where cficodrep = 40"));
	}

	@Test
	public void nextFreeCodeSkipsCodesInUse() throws Exception {
		// Worked number: with the sequence at 99, codes 100 to 103 are in use, so 104 is returned
		// and stored as the new sequence.
		server("update mxcodcfi set cfiseqcod = 99 where cficmpcod = 'CFICODBSE'");
		assertEquals(104, lib().jdbcGetSeqCodigo("CFICODBSE"));
		assertEquals("104", server1("select cfiseqcod from mxcodcfi where cficmpcod = 'CFICODBSE'"));
		assertEquals(5015, lib().jdbcGetSeqCodigo("CFICODPET"));
	}

	@Test
	public void convertServiceRetriesAndAnswers() throws Exception {
		ConvertService cs = new ConvertService();
		cs.cNIP = "127.0.0.1";
		ResultSet rs = cs.jdbcExecQuery("select cfivalcfg from mxcfgcfi where cficmpcfg = 'CFIUCACFG'");
		assertFalse(cs.jdbcIsEmpty(rs));
		assertEquals("S", cs.jdbcGetString(rs, "cfivalcfg"));
		assertTrue(cs.jdbcTop(rs));
		assertFalse(cs.jdbcSkip(rs));
		assertTrue(cs.jdbcEof(rs));
		rs.close();
		assertTrue(cs.jdbcIsEmpty(rs));
		assertNull(cs.jdbcExecQuery("select * from tabela_inexistente"));

		assertEquals("<OK>", cs.jdbcExecSQL("update mxcfgcfi set cfivalcfg = '2' where cficmpcfg = 'CFINLJCFG'"));
		// A refused insert gives the bare <ERRO>, while jdbcMaxLib adds a message after the
		// prefix.
		assertEquals("<ERRO>", cs.jdbcExecSQL("insert into mxcfgcfi values ('CFINLJCFG', '3')"));
		// The connection stays open between the two calls, so the commit keeps 3.
		assertEquals("<OK>", cs.jdbcExecSqlAndNotCloseConn("begin;update mxcfgcfi set cfivalcfg = '3' where cficmpcfg = 'CFINLJCFG'"));
		assertEquals("<OK>", cs.jdbcExecSqlAndNotCloseConn("commit"));
		cs.jdbcCloseConn();
		assertEquals("3", server1("select cfivalcfg from mxcfgcfi where cficmpcfg = 'CFINLJCFG'"));
	}
}

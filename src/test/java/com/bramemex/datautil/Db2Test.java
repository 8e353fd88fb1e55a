/*
 * Every test gets a new in-memory H2 database in DB2 mode, built by setUp. It holds an APP schema
 * with a commented DEPT table, two two-column indexes, a synonym and two rows, plus an EMP table
 * whose foreign key references DEPT. TableView is checked for catalog reads and DDL actions,
 * WqmlParser for writing parsed rows into a table, and WQML for importing a ResultSet. Results are
 * checked through the messages queued on the shared User, plus SQL queries flattened to text by
 * query and property lookups through byName.
 */
package com.bramemex.datautil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.db2.cwq.util.User;
import com.ibm.db2.cwq.util.UserConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * TableView, WqmlParser's DB2 import and WQML.importResultSet on H2 in DB2 mode, the DB2
 * stand-in, through the stub UserConnection.
 */
class Db2Test
{
  /**
   * Incremented before each setUp, so each test opens a newly named database instead of one that
   * already holds APP and its objects.
   */
  static int dbCount = 0;
  UserConnection uc;
  /**
   * JUnit's default lifecycle makes a new instance per test, so this message list starts empty for
   * each test; every TableView made by view appends to it.
   */
  User user = new User(Locale.US);

  @BeforeEach
  void setUp() throws SQLException
  {
    uc = new UserConnection("jdbc:h2:mem:db2test" + (++dbCount) + ";MODE=DB2", "SA", "");
    Statement s = uc.getCon().createStatement();
    s.execute("CREATE SCHEMA APP");
    s.execute("CREATE TABLE APP.DEPT (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(20), D DATE, T TIME,"
      + " TS TIMESTAMP, PAY DECIMAL(8,2), NOTES CLOB)");
    s.execute("COMMENT ON TABLE APP.DEPT IS 'Departments'");
    // Both indexes span two columns, so getIndexInfo has to merge the per-column catalog rows into
    // one entry per index.
    s.execute("CREATE INDEX APP.IX_ND ON APP.DEPT (NAME, D)");
    s.execute("CREATE INDEX APP.IX_PT ON APP.DEPT (PAY, TS)");
    s.execute("CREATE TABLE APP.EMP (EID INTEGER PRIMARY KEY, DEPTNO INTEGER REFERENCES APP.DEPT (ID))");
    s.execute("CREATE USER CLERK PASSWORD 'clerk'");
    s.execute("CREATE SYNONYM APP.DEPTSYN FOR APP.DEPT");
    // Only ID 1 fills every column; ID 2 sets just ID and NAME and leaves the rest null.
    s.execute("INSERT INTO APP.DEPT VALUES (1, 'Sales', DATE '2024-01-02', TIME '03:04:05',"
      + " TIMESTAMP '2024-01-02 03:04:05.123456', NULL, 'a long text')");
    s.execute("INSERT INTO APP.DEPT (ID, NAME) VALUES (2, 'Ops')");
    // The single EMP row references DEPT 1; empty later reports deleting exactly this one row.
    s.execute("INSERT INTO APP.EMP VALUES (7, 1)");
    s.close();
  }

  TableView view(String table)
  {
    return new TableView(user, uc, table, "table");
  }

  String lastMsg()
  {
    // Returns the text of the newest message; Vector.lastElement throws NoSuchElementException
    // when nothing has been queued.
    return ((Properties)user.getMsg().lastElement()).getProperty("msg");
  }

  String query(String sql) throws SQLException
  {
    // Columns are joined with | and each row ends with a newline, so an empty result gives an
    // empty string; a SQL NULL is appended as the text null by StringBuffer.
    ResultSet rs = uc.getCon().createStatement().executeQuery(sql);
    StringBuffer sb = new StringBuffer();
    while (rs.next()) {
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
        sb.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "|" : "\n");
    }
    return sb.toString();
  }

  /**
   * A DB2 output into table, each of its columns matched to the WQML column of the same name.
   */
  WqmlParser db2Parser(String table)
  {
    // Setting each column's colmatch to its own name maps every WQML column onto the table column
    // of the same name. The definitions are edited in place before being passed to setTableColDef.
    Vector tableColDef = view(table).getColDef();
    for (int i = 0; i < tableColDef.size(); i++)
      ((Properties)tableColDef.elementAt(i)).put("colmatch", ((Properties)tableColDef.elementAt(i)).get("name"));
    WqmlParser p = new WqmlParser(Locale.US);
    p.setOutputFormat(WqmlParser.OUTPUT_DB2);
    p.setUserConnection(uc);
    p.setTableName(table);
    p.setTableColDef(tableColDef);
    return p;
  }

  static Properties byName(Vector v, String key, String name)
  {
    // Linear search that returns the first Properties whose key entry equals name, or null when
    // none does; a null name throws NullPointerException.
    for (int i = 0; i < v.size(); i++)
      if (name.equals(((Properties)v.elementAt(i)).get(key)))
        return (Properties)v.elementAt(i);
    return null;
  }

  @Test
  void propertiesReadsRemarksAndGrantees() throws SQLException
  {
    // getPrivGrantees and getGrantOption return arrays of ;-joined lists whose positions line up.
    // The grantee's index in slot 6 therefore picks out its grant option. This SELECT grant fills
    // slot 6, while slot 7, the one an UPDATE grant fills in updatePropertiesGrantsAndRevokes,
    // stays empty.
    uc.getCon().createStatement().execute("GRANT SELECT ON APP.DEPT TO CLERK");
    TableView tv = view("APP.DEPT");
    tv.properties();
    assertEquals("Departments", tv.getTableDes());
    assertTrue(tv.getPrivGrantees()[6].contains("CLERK;"));
    assertEquals("", tv.getPrivGrantees()[7]);
    int at = java.util.Arrays.asList(tv.getPrivGrantees()[6].split(";")).indexOf("CLERK");
    assertEquals("NO", tv.getGrantOption()[6].split(";")[at]);
    // checkGrantee changes the held grant-option list: the same position reads NO before the call
    // and YES after it.
    assertTrue(tv.checkGrantee(6, "CLERK", "YES"));
    assertEquals("YES", tv.getGrantOption()[6].split(";")[at]);
  }

  @Test
  void getColDefReadsTypesNullableAndKeyFlags()
  {
    Vector cols = view("APP.DEPT").getColDef();
    // The count of seven matches the CREATE TABLE. NOT NULL leaves ID with no nullable entry at
    // all, while the nullable PAY carries "1".
    assertEquals(7, cols.size());
    Properties id = byName(cols, "name", "ID");
    assertEquals("INTEGER", id.get("type"));
    assertEquals(null, id.get("nullable"));
    assertEquals("YES", id.get("primarykey"));
    // ID counts as a foreign-key column because EMP.DEPTNO references it. For the same reason
    // getForeignKeys lists ID for DEPT but nothing for EMP, whose own reference does not count.
    assertEquals("YES", id.get("foreignkey"));
    Properties pay = byName(cols, "name", "PAY");
    assertEquals("1", pay.get("nullable"));
    assertEquals("NO", pay.get("primarykey"));
    assertEquals(2, pay.get("scale"));
    // For DECIMAL(8,2) the scale is 2 and the display size 11, not the precision 8.
    assertEquals(11, pay.get("displaysize"));
    assertEquals("DATE", byName(cols, "name", "D").get("type"));
  }

  @Test
  void getColDefSQLReadsNamesAndTypesFromAnEmptySelect()
  {
    Vector cols = view("APP.DEPT").getColDefSQL();
    // No message was queued, so reading the definitions from an empty select succeeded; LOB and
    // timestamp types still come through.
    assertEquals(0, user.getMsg().size());
    assertEquals(7, cols.size());
    assertEquals("TIMESTAMP", byName(cols, "name", "TS").get("type"));
    assertEquals("CLOB", byName(cols, "name", "NOTES").get("type"));
  }

  @Test
  void getPrimaryAndForeignKeysNameTheKeyColumns()
  {
    assertEquals("[ID]", view("APP.DEPT").getPrimaryKeys().toString());
    assertEquals("[ID]", view("APP.DEPT").getForeignKeys().toString());
    assertEquals("[]", view("APP.EMP").getForeignKeys().toString());
  }

  @Test
  void getIndexInfoListsEachIndexWithItsOwnColumns()
  {
    Vector idx = view("APP.DEPT").getIndexInfo();
    // The columns of one index and their positions are each joined with ; in position order, so
    // each index appears only once.
    assertEquals("NAME;D;", byName(idx, "INDEX_NAME", "IX_ND").get("COLUMN_NAME"));
    assertEquals("1;2;", byName(idx, "INDEX_NAME", "IX_ND").get("ORDINAL_POSITION"));
    assertEquals("PAY;TS;", byName(idx, "INDEX_NAME", "IX_PT").get("COLUMN_NAME"));
    assertEquals(2, byName(idx, "INDEX_NAME", "IX_PT").get("COLUMN_NUMBER"));
    assertEquals(Boolean.TRUE, byName(idx, "INDEX_NAME", "IX_PT").get("NON_UNIQUE"));
  }

  @Test
  void getSqlSelectWritesACommentedSelect()
  {
    String sql = view("APP.DEPT").getSqlSelect();
    // The header comments name the object and show the user and SQL id from the connection. The
    // select lists four columns per line under alias A and ends with a semicolon.
    assertTrue(sql.contains("-- CWQ9655I SELECT of every column of the TABLE APP.DEPT\n-- CWQ9654I User SA, SQL id PUBLIC\n"));
    assertTrue(sql.endsWith("SELECT\n     A.ID, A.NAME, A.D, A.T, \n     A.TS, A.PAY, A.NOTES\nFROM\n     APP.DEPT A;"));

    // For a synonym the script switches the current schema to the synonym's schema, selects by the
    // bare synonym name, then switches back to the SQL id PUBLIC.
    sql = new TableView(user, uc, "APP.DEPTSYN", "synonym").getSqlSelect();
    assertTrue(sql.contains("SET CURRENT schema = 'APP'; \n\nSELECT"));
    assertTrue(sql.endsWith("FROM\n     DEPTSYN A;\n\nSET CURRENT schema = 'PUBLIC'; \n"));
  }

  @Test
  void dropRemovesATableAndASynonym() throws SQLException
  {
    assertTrue(view("APP.EMP").drop());
    assertTrue(lastMsg().startsWith("CWQ3301I"));
    assertTrue(new TableView(user, uc, "APP.DEPTSYN", "synonym").drop());
    // After both drops only DEPT is left in APP, and the schema switch for the synonym was
    // reversed.
    ResultSet rs = uc.getCon().getMetaData().getTables(null, "APP", null, null);
    Vector names = new Vector();
    while (rs.next())
      names.addElement(rs.getString("TABLE_NAME"));
    assertEquals("[DEPT]", names.toString());
    assertEquals("PUBLIC", uc.getSqlId());
  }

  @Test
  void dropOfAMissingTableQueuesAnError() throws SQLException
  {
    assertFalse(view("APP.NOPE").drop());
    Properties m = (Properties)user.getMsg().lastElement();
    assertEquals("1", m.get("type"));
    assertTrue(m.getProperty("msg").startsWith("CWQ3302E"));

    // A failed synonym drop switches back to the SQL id; a failed switch drops nothing.
    assertFalse(new TableView(user, uc, "APP.NOSYN", "synonym").drop());
    assertEquals("PUBLIC", uc.getSqlId());
    uc.getCon().createStatement().execute("CREATE SYNONYM PUBLIC.DEPTSYN FOR APP.DEPT");
    // NOSCHEMA does not exist, so the schema switch fails; the count of one shows that the
    // same-named synonym in PUBLIC was not dropped in its place.
    assertFalse(new TableView(user, uc, "NOSCHEMA.DEPTSYN", "synonym").drop());
    assertEquals("1\n", query("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYNONYMS WHERE SYNONYM_SCHEMA = 'PUBLIC'"));

    // The update error is searched for among all queued messages instead of being taken as the
    // last one.
    assertFalse(view("APP.NOPE").updateComment("x"));
    assertTrue(user.getMsg().stream().anyMatch(o -> ((Properties)o).getProperty("msg").startsWith("CWQ3315E")));
  }

  @Test
  void emptyDeletesEveryRow() throws SQLException
  {
    assertTrue(view("APP.EMP").empty());
    // The count in the message is the one EMP row from setUp.
    assertTrue(lastMsg().startsWith("CWQ3305I 1 rows"));
    assertEquals("", query("SELECT * FROM APP.EMP"));

    // Emptying a missing synonym fails and still leaves the SQL id at PUBLIC.
    assertFalse(new TableView(user, uc, "APP.NOSYN", "synonym").empty());
    assertEquals("PUBLIC", uc.getSqlId());
  }

  @Test
  void renameGivesTheTableItsNewName() throws SQLException
  {
    assertTrue(view("APP.EMP").rename("STAFF"));
    assertTrue(lastMsg().startsWith("CWQ3312I"));
    // rename takes a bare name, and the row is found under it in the same APP schema.
    assertEquals("7|1\n", query("SELECT * FROM APP.STAFF"));
  }

  @Test
  void updateCommentKeepsAQuote()
  {
    TableView tv = view("APP.DEPT");
    // Reading the comment back through properties shows that the single quote survived the
    // statement intact.
    assertTrue(tv.updateComment("Sales' own"));
    assertTrue(lastMsg().startsWith("CWQ3314I"));
    tv.properties();
    assertEquals("Sales' own", tv.getTableDes());
  }

  @Test
  void updatePropertiesGrantsAndRevokes()
  {
    TableView tv = view("APP.DEPT");
    // The arrays hold the grantees and privileges to grant, then those to revoke. Slot 7 gains
    // CLERK after the UPDATE grant and is empty again after the revoke.
    tv.updateProperties(new String[] { "CLERK" }, new String[] { "UPDATE" }, new String[0], new String[0], null);
    assertTrue(lastMsg().startsWith("CWQ3317I"));
    tv.properties();
    assertTrue(tv.getPrivGrantees()[7].contains("CLERK;"));

    tv.updateProperties(new String[0], new String[0], new String[] { "CLERK" }, new String[] { "UPDATE" }, null);
    assertTrue(lastMsg().startsWith("CWQ3321I"));
    tv.properties();
    assertEquals("", tv.getPrivGrantees()[7]);
  }

  @Test
  void db2OutputInsertsAndUpdatesRows() throws SQLException
  {
    // The row cells carry no names, so each cell lines up with one of these definitions by
    // position.
    String coldef = "<COLDEF><COL name=\"ID\" type=\"INTEGER\"/><COL name=\"NAME\" type=\"VARCHAR\"/>"
      + "<COL name=\"D\" type=\"DATE\"/><COL name=\"T\" type=\"TIME\"/><COL name=\"TS\" type=\"TIMESTAMP\"/>"
      + "<COL name=\"PAY\" type=\"DECIMAL\"/></COLDEF>";
    // The first row gives TIME and TIMESTAMP in the dotted stored form and a name with an
    // apostrophe. The query shows them stored as ordinary SQL values, with PAY padded to scale 2.
    String doc = "<RESULTS>" + coldef
      + "<ROW><COL>10</COL><COL>O'Hara</COL><COL>2024-03-04</COL><COL>05.06.07</COL><COL>2024-03-04-05.06.07.123456</COL><COL>12.5</COL></ROW>"
      + "<ROW><COL>11</COL><COL>Lee</COL><COL null=\"1\"/><COL null=\"1\"/><COL null=\"1\"/><COL null=\"1\"/></ROW></RESULTS>";
    WqmlParser p = db2Parser("APP.DEPT");
    p.parse(doc);
    assertEquals(2, p.getUpdateCount());
    assertTrue(((Properties)p.getMessage().lastElement()).getProperty("msg").startsWith("CWQ8501I 2 rows"));
    assertEquals("10|O'Hara|2024-03-04|05:06:07|2024-03-04 05:06:07.123456|12.50\n11|Lee|null|null|null|null\n",
      query("SELECT ID, NAME, D, T, TS, PAY FROM APP.DEPT WHERE ID > 2 ORDER BY ID"));

    p = db2Parser("APP.DEPT");
    // With setUpdateData, the row with the existing ID 11 is changed rather than inserted, so the
    // update count is 1.
    p.setUpdateData(true);
    p.parse("<RESULTS>" + coldef + "<ROW><COL>11</COL><COL>Li</COL><COL>2025-01-01</COL><COL null=\"1\"/><COL null=\"1\"/><COL>3</COL></ROW></RESULTS>");
    assertEquals(1, p.getUpdateCount());
    assertEquals("11|Li|2025-01-01|3.00\n", query("SELECT ID, NAME, D, PAY FROM APP.DEPT WHERE ID = 11"));

    // A number is a value, not SQL; a date not in its stored form is refused, not left out.
    p = db2Parser("APP.DEPT");
    // 12+1 is refused rather than evaluated to 13, and the dotted day-first date is refused rather
    // than leaving D out. Neither row is written, so the count stays 0 and no ID above 11 exists.
    p.parse("<RESULTS>" + coldef + "<ROW><COL>12+1</COL><COL>Al</COL><COL null=\"1\"/><COL null=\"1\"/><COL null=\"1\"/><COL null=\"1\"/></ROW>"
      + "<ROW><COL>14</COL><COL>Bo</COL><COL>04.03.2024</COL><COL null=\"1\"/><COL null=\"1\"/><COL null=\"1\"/></ROW></RESULTS>");
    assertEquals(0, p.getUpdateCount());
    assertTrue(((Properties)p.getMessage().elementAt(1)).getProperty("msg").startsWith("CWQ8528E Row 2"));
    assertEquals("", query("SELECT ID FROM APP.DEPT WHERE ID > 11"));

    // With assumeTime, a DATE goes into a TIMESTAMP column at the current time.
    p = db2Parser("APP.DEPT");
    p.setAssumeTime(true);
    // Fractional seconds are dropped so that the comparison works at whole-second level; the
    // stored time must not come before this moment.
    java.time.LocalTime before = java.time.LocalTime.now().withNano(0);
    p.parse("<RESULTS><COLDEF><COL name=\"ID\" type=\"INTEGER\"/><COL name=\"TS\" type=\"DATE\"/></COLDEF>"
      + "<ROW><COL>15</COL><COL>2024-03-04</COL></ROW></RESULTS>");
    String ts = query("SELECT TS FROM APP.DEPT WHERE ID = 15");
    assertTrue(ts.startsWith("2024-03-04 "));
    // substring(11) skips the ten-character date and the space that follows it.
    assertFalse(java.time.LocalTime.parse(ts.substring(11).trim()).isBefore(before));
  }

  @Test
  void db2OutputStopsAtTheFirstFailingRowOnRequest() throws SQLException
  {
    WqmlParser p = db2Parser("APP.EMP");
    // EID 7 already exists, so row 2 breaks the primary key. With stopOnError the parse stops
    // there, leaving 8 inserted and 9 never tried.
    p.setStopOnError(true);
    p.parse("<RESULTS><COLDEF><COL name=\"EID\" type=\"INTEGER\"/></COLDEF>"
      + "<ROW><COL>8</COL></ROW><ROW><COL>7</COL></ROW><ROW><COL>9</COL></ROW></RESULTS>");
    assertEquals(1, p.getUpdateCount());
    assertTrue(((Properties)p.getMessage().elementAt(0)).getProperty("msg").startsWith("CWQ8528E Row 2"));
    assertEquals("7\n8\n", query("SELECT EID FROM APP.EMP ORDER BY EID"));
  }

  @Test
  void importResultSetStoresDb2FormsLobTextAndNulls() throws SQLException
  {
    String sql = "SELECT ID, D, T, TS, PAY, NOTES FROM APP.DEPT ORDER BY ID";
    WQML wq = new WQML(false, Locale.US);
    // With these arguments only the first row, ID 1, is imported; it is the row with every column
    // filled.
    WQMLData data = wq.importResultSet(sql, uc.getCon().createStatement().executeQuery(sql), 1, 0, "");
    assertEquals(sql, data.getSql());
    assertEquals(6, data.getColumnCount());
    assertEquals(1, data.getRowCount());
    Vector row = data.getRow(0);
    assertEquals("2024-01-02", ((Properties)row.elementAt(1)).get("value"));
    // DATE keeps its dashes, while TIME and TIMESTAMP come back in the dotted form. The null PAY
    // becomes a null flag rather than a value, and the CLOB is replaced by fixed text.
    assertEquals("03.04.05", ((Properties)row.elementAt(2)).get("value"));
    assertEquals("2024-01-02-03.04.05.123456", ((Properties)row.elementAt(3)).get("value"));
    assertEquals("1", ((Properties)row.elementAt(4)).get("null"));
    assertEquals("LOB value omitted", ((Properties)row.elementAt(5)).get("value"));
    assertTrue(((Properties)wq.getMessage().lastElement()).getProperty("msg").startsWith("CWQ8515I"));
  }
}

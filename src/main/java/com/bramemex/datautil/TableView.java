/*
 * Reads and changes one database table or synonym through the JDBC connection held by a
 * UserConnection, for a table properties display. The constructor splits the qualified name into
 * creator and name, and every other method works from those fields. Read methods query
 * DatabaseMetaData and return Vectors of Properties or strings, while drop, empty, rename,
 * updateComment and updateProperties run SQL statements. Every method commits when the connection
 * is not in auto-commit mode and rolls back on SQLException. Outcomes are appended to the user's
 * message Vector rather than thrown. properties must run before checkGrantee or the grantee
 * getters, because it fills the shared per-privilege arrays.
 */
package com.bramemex.datautil;

import com.ibm.db2.cwq.catalog.Manager;
import com.ibm.db2.cwq.msgs.Message;
import com.ibm.db2.cwq.util.User;
import com.ibm.db2.cwq.util.UserConnection;
import com.ibm.db2.cwq.util.WQUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * All of the attributes of a table object for table properties display.
 */
public class TableView {

  private String catalog;
  /**
   * Creator part of the qualified name. It is the schema pattern in metadata queries and the SQL
   * id switched to around synonym statements.
   */
  private String tcreator;
  /**
   * Unqualified object name. It is the table-name pattern in every metadata query and the only
   * name used in SQL for synonyms.
   */
  private String ttname;
  private User   user;
  private UserConnection uc;
  /**
   * Full qualified name as passed to the constructor. It is used in SQL for non-synonym objects
   * and in most user messages.
   */
  private String table;
  /**
   * Set by properties from the REMARKS column of the tables query. It stays null until then.
   */
  private String tableDes;
  /**
   * One slot per privilege, indexed as properties maps them: 0 ALTER, 1 CONTROL, 2 DELETE, 3
   * INDEX, 4 INSERT, 5 REFERENCES, 6 SELECT, 7 UPDATE. Each slot holds grantee names, each
   * followed by ';'. Slots are null until properties resets them to empty strings.
   */
  private String[] privGrantees = new String[8];
  /**
   * Parallel to privGrantees: the n-th ';'-terminated entry of a slot is the IS_GRANTABLE value
   * for the n-th grantee in the same slot.
   */
  private String[] grantoption = new String[8];
  /**
   * Lower-case default left by the no-argument constructor. Every branch compares with upper-case
   * "SYNONYM", so only that exact value selects the synonym paths.
   */
  private String objectType = "table";
  private boolean isDEBUGON = false;

  /**
   * Leaves user, uc and the name fields null, while every database method dereferences uc and
   * user.
   */
  public TableView () {}

  /**
   * Constructor for one selected table.
   */
  public TableView (User the_user, UserConnection the_uc, String the_table, String objType) {
    table = the_table;
    user = the_user;
    uc = the_uc;
    // Element 0 of the split becomes tcreator and element 1 becomes ttname, so the_table needs a
    // '.' separator. For example, "SYSADM.EMP" gives SYSADM and EMP.
    String[] tName = WQUtil.split (table, ".");
    tcreator = tName[0];
    ttname = tName[1];
    // Upper-cased so the comparisons with "SYNONYM" match whatever case the caller passed.
    objectType = objType.toUpperCase();

  }

  /**
   * checkGrantee method is used to check if the grantee is already listed for the
   * privilege; a grant option of YES upgrades the stored option.
   */
 
 public final boolean checkGrantee (int index_priv, String granteename, String gopt) {
        // Splits the ';'-joined slot strings into parallel arrays and searches for the grantee by
        // exact match. It returns true when the grantee is found, so properties does not append a
        // duplicate. It relies on properties having already turned the slot into a string.
        boolean cg = false;
        String[] pgrant = WQUtil.split (privGrantees[index_priv], ";");
        String[] grantopt = WQUtil.split (grantoption[index_priv], ";");
        int samegt = -1;
        int i = 0;
        while (i < pgrant.length) {
            if (granteename.equals (pgrant[i])) {
                samegt = i;
		 cg = true; 
                break;
            }
            i++;
        }

        // An existing entry changes only when the new option is YES and differs from the stored
        // one, so a NO row never downgrades a YES. Example: grantees "U1;U2;" with options
        // "NO;NO;" and a call for U2 with YES leaves options "NO;YES;" and returns true.
        if (samegt != -1) {
            if (gopt.equals (grantopt[samegt]) || gopt.equals ("NO")) {
                // do nothing
            } else if (gopt.equals ("YES")) {
                grantopt[samegt] = gopt;
                // Rebuilds the whole option string from the array, one entry per grantee in
                // pgrant, each followed by ';'.
                grantoption[index_priv] = "";
                for (int k = 0; k < pgrant.length; k ++)
                    grantoption[index_priv] += grantopt[k]+";";
            }
        }
        return cg;
    }

  /**
   * drop the table.
   */
  public final boolean drop () {
    Statement stmt = null;
    int rowseff = 0;
    boolean retval = false;

    try {
		stmt = uc.getCon().createStatement ();
        if (objectType.equals ("SYNONYM")) {
						//------------------------------------------------------------
						// Switch to the creator's SQL id so the unqualified name
						// resolves, then switch back.
						//------------------------------------------------------------
						String origsqlid = uc.getSqlId();
						// If setCurrentSqlId throws, the DROP is skipped and the outer catch
						// reports the failure and rolls back. The finally still tries to restore
						// the saved id.
						setCurrentSqlId (uc, tcreator);

            try {
                // Builds the DROP text by concatenation with the bare name, e.g. "DROP SYNONYM
                // EMP;".
                rowseff = stmt.executeUpdate ("DROP "+objectType+" "+ttname+";");
            } finally {
						setCurrentSqlId (uc, origsqlid);
            }
        } else {
            // Non-synonyms use the full qualified name, e.g. "DROP TABLE SYSADM.EMP;".
            rowseff = stmt.executeUpdate ("DROP "+objectType+" "+table+";");
        }

        // The success message is queued before the commit. If the commit then throws, the catch
        // adds an error message as well and the method returns false.
        user.getMsg().addElement (Message.cwq3301I (user.getLocale(), objectType, table));

        if (! uc.getCon().getAutoCommit())
				  uc.getCon().commit ();
        // Reached only after both the statement and, in manual-commit mode, the commit have
        // succeeded.
        retval = true;
    } catch (SQLException sex) {
        user.getMsg().addElement (Message.cwq3302E (user.getLocale(), objectType, table, sex.getMessage()));

        // Rollback is attempted only outside auto-commit. A failing rollback is itself reported
        // through cwq3304E instead of being thrown.
        try {
            if (! uc.getCon().getAutoCommit ()) {
                uc.getCon().rollback ();
                user.getMsg().addElement (Message.cwq3303I (user.getLocale()));
            }
        } catch (SQLException s) {
            user.getMsg().addElement (Message.cwq3304E (user.getLocale(), s.getMessage()));
        }
    } finally {
        // Close failures are ignored and do not change the returned result.
        if (stmt != null) {
            try {
                stmt.close ();
                stmt = null;
            } catch (SQLException sex) {
                stmt = null;
            }
        }
    }
    return retval;
  }

  /**
   * Empty the table.
   */
  public final boolean empty () {
		// Removes every row with an unqualified DELETE, following the same switch, commit and
		// rollback steps as drop.
		Statement stmt = null;
		int rowseff = 0;
		boolean retval = false;

		try {
			stmt = uc.getCon().createStatement ();

        if (objectType.equals ("SYNONYM")) {
						//------------------------------------------------------------
						// Switch to the creator's SQL id so the unqualified name
						// resolves, then switch back.
						//------------------------------------------------------------
						String origsqlid = uc.getSqlId();
						setCurrentSqlId (uc, tcreator);

            try {
                // executeUpdate returns the deleted row count, which the cwq3305I message reports.
                // For example, a table of 120 rows reports 120.
                rowseff = stmt.executeUpdate ("DELETE FROM "+ttname+";");
            } finally {
						setCurrentSqlId (uc, origsqlid);
            }
        } else {
            rowseff = stmt.executeUpdate ("DELETE FROM "+table+";");
        }

        user.getMsg().addElement (Message.cwq3305I (user.getLocale(), rowseff, objectType, table));

        if (! uc.getCon().getAutoCommit ())
				  uc.getCon().commit ();
        retval = true;
    } catch (SQLException sex) {
        // The error message names only the table, not the object type as drop's does.
        user.getMsg().addElement (Message.cwq3306E (user.getLocale(), table, sex.getMessage()));

        try {
            if (! uc.getCon().getAutoCommit ()) {
                uc.getCon().rollback ();
                user.getMsg().addElement (Message.cwq3303I (user.getLocale()));
            }
        } catch (SQLException s) {
            user.getMsg().addElement (Message.cwq3304E (user.getLocale(), s.getMessage()));
        }
    } finally {
            try {
                if (stmt != null) {
                    stmt.close ();
                    stmt = null;
                }
            } catch (SQLException sex) {
            }
    }

  	return retval;
  }

  /**
   * Get the table's column definition.
   */
  public final Vector getColDef () {
		ResultSet columns = null;
		String colname = null;
		String dataType = null;
		String nullable = null;
		Properties cDef;
		Vector data = new Vector();
    // Primary and foreign key names are fetched first, each with its own result set and commit, so
    // both lists are complete before columns are marked. If either lookup fails, its list is
    // partial or empty and the affected columns are marked NO.
    Vector pkeyV = getPrimaryKeys();
    Vector fkeyV = getForeignKeys();
		WQMLData wq = null;

		try {
        // Both branches issue the same getColumns call, with the creator as the schema pattern.
        if (objectType.equals ("SYNONYM"))
            columns = uc.getCon().getMetaData().getColumns (null,tcreator,ttname,null);
        else
            columns = uc.getCon().getMetaData().getColumns (null,tcreator,ttname,null);

		// Each result row gets a fresh Properties from newColDef, which is filled and then
		// appended to data in driver row order.
		wq = new WQMLData ();
		while (columns.next()) {
				cDef = wq.newColDef();
				colname = columns.getString ("COLUMN_NAME");
				// TYPE_NAME is upper-cased so the equality tests below match whatever case the
				// driver uses.
				dataType = columns.getString ("TYPE_NAME").toUpperCase();
        Integer size = new Integer (columns.getInt("COLUMN_SIZE"));
				nullable = columns.getString ("IS_NULLABLE");
				cDef.put ("name", colname);
        cDef.put ("order", new Integer (columns.getInt("ORDINAL_POSITION")));
				// Any nullable entry from the template is removed first. The key is present, as
				// "1", only when IS_NULLABLE is YES in any case.
				cDef.remove ("nullable");
				if (nullable.toUpperCase().equals ("YES"))
						cDef.put ("nullable", "1");
				//------------------------------------------------------------
				// Strip the FOR BIT DATA suffix and flag it separately.
				//------------------------------------------------------------
				if (dataType.indexOf (" FOR BIT DATA") != -1) {
				  // Example: "VARCHAR FOR BIT DATA" becomes "VARCHAR", and FOR_BIT_DATA is set to
				  // "1".
				  dataType = dataType.substring(0, dataType.indexOf (" FOR BIT DATA"));
					cDef.put ("FOR_BIT_DATA", "1");
        }
        // A " ()" suffix is cut as well, e.g. "VARCHAR ()" becomes "VARCHAR", so the name matches
        // the lists below.
        if (dataType.indexOf (" ()") != -1)
            dataType = dataType.substring(0, dataType.indexOf (" ()"));

				cDef.put ("type", dataType);
				if (dataType.equals ("CHARACTER") || dataType.equals ("CHAR")
						|| dataType.equals ("VARCHAR") || dataType.equals ("LONG VARCHAR")
						|| dataType.equals ("GRAPHIC") || dataType.equals ("VARGRAPHIC")
						|| dataType.equals ("LONG VARGRAPHIC") || dataType.equals ("DBCLOB")
						|| dataType.equals ("BLOB") || dataType.equals ("CLOB")
						|| dataType.equals ("TEXT")
						|| dataType.equals ("NCHAR") || dataType.equals ("NVARCHAR")
						|| dataType.equals ("CHARACTER VARYING")
						|| dataType.equals ("LVARCHAR")
						)  {

                    // For string and LOB types COLUMN_SIZE is the length, so it serves as both
                    // precision and display size. For example, VARCHAR(40) gives 40 for each.
                    cDef.put ("precision", size);
					cDef.put ("displaysize", size);
				}
				if (dataType.equals ("SMALLINT") || dataType.equals ("BIGINT")
						|| dataType.equals ("INTEGER") || dataType.equals ("INT")
						|| dataType.equals ("INT8") || dataType.equals ("DECIMAL")
						|| dataType.equals("DOUBLE PRECISION") || dataType.equals("DOUBLE")
						|| dataType.equals("NUMERICAL") || dataType.equals("NUMERIC")
						|| dataType.equals("FLOAT") || dataType.equals("REAL")
						|| dataType.equals("SMALLFLOAT") || dataType.equals("REAL")
						|| dataType.equals("DEC") || dataType.equals("MONEY"))
						{
                        // Scale defaults to 0 when DECIMAL_DIGITS is null or cannot be read. Any
                        // exception while reading it is swallowed.
                        Integer scale = new Integer(0);
  						try {
	                            if (columns.getString ("DECIMAL_DIGITS") != null) {
    	                            scale = new Integer (columns.getInt("DECIMAL_DIGITS"));
	                            }
						} catch (Exception e) {}
						cDef.put ("precision", size);

				  cDef.put ("scale", scale);
				  // Display size is 1 + scale + COLUMN_SIZE. For example, DECIMAL(7,2) gives
				  // precision 7, scale 2 and displaysize 10.
				  cDef.put ("displaysize", new Integer(1+scale.intValue()+size.intValue()));
				}

				String rem = columns.getString ("REMARKS");
				// remarks is always present, and is the empty string when the column has no
				// remarks.
				cDef.put ("remarks", "");
				if (rem != null)
						cDef.put ("remarks", rem);

        boolean isAdd = false;
        // Linear scan of the key list, needing an exact match including case. Types outside both
        // lists get neither precision nor displaysize.
        for (int i=0; i < pkeyV.size(); i++) {
            String pkey = (String) pkeyV.elementAt (i);
            if (colname.equals (pkey)) {
                cDef.put ("primarykey", "YES");isAdd = true;
                break;
            }
        }
        if (isAdd == false)
            cDef.put ("primarykey", "NO");

        isAdd = false;
        for (int i=0; i < fkeyV.size(); i++) {
            String fkey = (String) fkeyV.elementAt (i);
            if (colname.equals (fkey)) {
                cDef.put ("foreignkey", "YES");isAdd = true;
                break;
            }
        }
        if (isAdd == false)
            cDef.put ("foreignkey", "NO");

        data.addElement (cDef);
    }

        if (uc.getCon().getAutoCommit ())
			;
        else
            uc.getCon().commit ();
		} catch (SQLException se) {
				// Errors are queued as Properties with type "1" and the text under msg. The caller
				// still receives the columns collected before the failure.
				Properties m = new Properties(); 
						m.put ("type", "1");
				m.put ("msg", "getColDef: SQLException = " + 
						se.getMessage());
				user.getMsg().addElement (m);
            try {
                if (uc.getCon().getAutoCommit ())
                ;
                else
                    uc.getCon().rollback ();
            } catch (SQLException s) {
                    Properties m1 = new Properties();
                    m1.put ("type", "1");
                    m1.put ("msg", "rollback failed SQLException = " +
                    s.getMessage ());
                    user.getMsg().addElement (m1);
            }
		} finally {
				try {
						// Closing the column result set is the only cleanup; the key lookups
						// closed their own result sets.
						if (columns != null) {
								columns.close ();
								columns = null;
						}
				} catch (SQLException se) {
						Properties m2 = new Properties();
						m2.put ("type", "1");
						m2.put ("msg", "finally SQLException = " +
								se.getMessage ());
						user.getMsg().addElement (m2);
				}
		}
       	return data;
	} // end getColDef

	 /**
    * Get the column's basic info (name and type) with SQL.
    */
	public final Vector getColDefSQL () {
		// Describes the columns from the metadata of a SELECT * result rather than from the
		// catalog, so labels and types are as the driver reports them for a query.
		Vector retval = new Vector ();
		Statement stmt = null;
		ResultSet rs = null;

		Properties m;
		try {
				stmt = uc.getCon ().createStatement ();
				//------------------------------------------------------------
				// The WHERE clause returns no rows; only the metadata is used.
				//------------------------------------------------------------
				rs = stmt.executeQuery ("SELECT * FROM "+table+" WHERE 1 > 2 "
					+"OPTIMIZE FOR 1 ROWS;");
				// The column count is the initial capacity; an empty table definition yields an
				// empty Vector.
				retval = new Vector (rs.getMetaData().getColumnCount());
				retval.ensureCapacity (rs.getMetaData().getColumnCount());

				//------------------------------------------------------------
				// Result set properties.
				//------------------------------------------------------------
				for (int i=1; i<=rs.getMetaData().getColumnCount(); i++) {
						Properties p = new Properties();
						// JDBC column indexes start at 1, so order records the 1-based position,
						// e.g. 1 for the first column.
						p.put ("name", rs.getMetaData().getColumnLabel (i));
						p.put ("type", rs.getMetaData().getColumnTypeName (i).toUpperCase());
						// precision is stored as a String while scale and order are Integers, so
						// readers must cast each key accordingly.
						p.put ("precision", new Integer (rs.getMetaData().getPrecision (i)).toString());
						p.put ("scale", new Integer (rs.getMetaData().getScale (i)));
						p.put ("order", new Integer (i));
						// pkey is always "0" here, because no primary key lookup is done.
						p.put ("pkey", "0");
						retval.addElement (p);
						p = null;
				}
        if (uc.getCon().getAutoCommit ())
				    ;
        else
            uc.getCon().commit ();
		} catch (SQLException ex) {
				// On failure retval holds only the columns added before the exception, possibly
				// none.
				m = new Properties (); 
				m.put ("type", "1");
				m.put ("msg", "An SQLException occured during table "
						+"inspection with message "+ex.getMessage());
				user.getMsg().addElement (m);

				try {
					if (uc.getCon().getAutoCommit ())
					    ;
					else
						uc.getCon().rollback ();
					// The success notice follows the rollback step even when auto-commit mode
					// skipped the rollback.
					m = new Properties ();
					m.put ("type", "1");
					m.put ("msg", "Rollback successful.");
					user.getMsg().addElement (m);
				} catch (SQLException s) {
						m = new Properties ();
						m.put ("type", "1");
						m.put ("msg", "Rollback failed with message "
								+s.getMessage()+".");
						user.getMsg().addElement (m);
				}
		} finally {
				try {
						// The result set is closed before its statement. If closing rs throws, the
						// statement close in this block is skipped.
						if (rs != null) {
								rs.close ();
								rs = null;
						}
						if (stmt != null) {
								stmt.close ();
								stmt = null;
						}
				} catch (SQLException sex2) {
						Properties m2 = new Properties ();
						m2.put ("type", "1");
						m2.put ("msg", "finally SQLException = " + sex2.getMessage ());
						user.getMsg().addElement (m2);
				}
		}
		return retval;
	}

  /**
   * Get the names of this table's columns that are referenced by foreign keys.
   */
  public final Vector getForeignKeys () {
    // getExportedKeys lists foreign keys in other tables that reference this table's primary key.
    // PKCOLUMN_NAME therefore yields this table's referenced columns, once per referencing key
    // column, so a column referenced by two keys appears twice.
    Vector fk = new Vector();
    String fkname;
    ResultSet rs = null;

		try {
		  // For a synonym the schema argument is null, which JDBC treats as not narrowing by
		  // schema, so ttname is matched in every schema.
		  if (objectType.equals ("SYNONYM"))
        	rs = uc.getCon().getMetaData().getExportedKeys (null, null, ttname);
        else
            rs = uc.getCon().getMetaData().getExportedKeys (null, tcreator, ttname);

        while (rs.next ()) {
        	fkname = rs.getString ("PKCOLUMN_NAME");
        	// Null PKCOLUMN_NAME values are skipped, so getColDef's equality checks only ever see
        	// real names.
        	if (!rs.wasNull())
        		fk.addElement (fkname);
    	}

        if (uc.getCon().getAutoCommit ())
				  ;
        else
            uc.getCon().commit ();
		} catch (SQLException se) {
				Properties m = new Properties(); 
						m.put ("type", "1");
				m.put ("msg", "getForeignKeys: SQLException = " +
						se.getMessage());
				user.getMsg().addElement (m);
            try {
                if (uc.getCon().getAutoCommit ())
                ;
                else
                    uc.getCon().rollback ();
            } catch (SQLException s) {
                    Properties m1 = new Properties();
                    m1.put ("type", "1");
                    m1.put ("msg", "getForeignKeys: rollback failed SQLException = " +
                    s.getMessage ());
                    user.getMsg().addElement (m1);
            }
		} finally {
				try {
						if (rs != null) {
								rs.close ();
								rs = null;
						}
				} catch (SQLException se) {
						Properties m2 = new Properties();
						m2.put ("type", "1");
						m2.put ("msg", "getForeignKeys: finally SQLException = " +
								se.getMessage ());
						user.getMsg().addElement (m2);
				}
		}
        return fk;
	} // end getForeignKeys

  /**
   * Get the index information.
   */
  public final Vector getIndexInfo () {
		// Groups the index rows into one Properties per index, with the column names and positions
		// joined by ';' and a column count.
		Vector indexV = new Vector ();
		ResultSet rsIndex = null;
		String indexName = null;
		Properties p = new Properties ();
		String columnName = null;
		Integer columnPos = null;
		// Name of the index whose columns are being gathered. An empty string means no group has
		// started yet.
		String sameIndex = "";
		int colNum = 0;
		String colname = "";
		String colpos = "";
		//------------------------------------------------------------
		// Boolean to prevent adding a property more than once into the
		// vector.
		//------------------------------------------------------------
		boolean addProp = false;

		try {
        if (objectType.equals ("SYNONYM"))
            rsIndex = uc.getCon().getMetaData().getIndexInfo (null, null, ttname,
                    false, false);
        else
            rsIndex = uc.getCon().getMetaData().getIndexInfo (null, tcreator, ttname,
                    false, false);

		// JDBC orders getIndexInfo rows by NON_UNIQUE, TYPE, INDEX_NAME and ORDINAL_POSITION, so
		// all columns of one index arrive consecutively. That lets a change of INDEX_NAME mark a
		// group boundary.
		while (rsIndex.next()) {
				indexName = rsIndex.getString ("INDEX_NAME");
				columnName = rsIndex.getString ("COLUMN_NAME");
				columnPos = new Integer (rsIndex.getInt ("ORDINAL_POSITION"));
				//------------------------------------------------------------
				// Skip rows that carry no column.
				//------------------------------------------------------------
				if (columnName == null)
						continue;
				// Grouping example: rows (IX1,A,1), (IX1,B,2), (IX2,C,1) store IX1 with
				// COLUMN_NAME "A;B;", ORDINAL_POSITION "1;2;" and COLUMN_NUMBER 2 when IX2 begins.
				// IX2 is stored after the loop with "C;", "1;" and 1.
				if (! indexName.equals (sameIndex))
				{
						//------------------------------------------------------------
						// A new index starts: store the previous one.
						//------------------------------------------------------------
						if (! sameIndex.equals(""))
						{
								p.put ("COLUMN_NAME", colname);
								p.put ("ORDINAL_POSITION", colpos);
								//------------------------------------------------------------
								// Column number.
								//------------------------------------------------------------
								p.put ("COLUMN_NUMBER", new Integer (colNum));
								indexV.addElement (p);
								addProp = true;
						}
						colNum = 0;
						colname = "";
						colpos = "";
				}
				// colNum 0 marks the first column of a group. A new Properties is started, and
				// TYPE and NON_UNIQUE are taken from that first row only.
				if (colNum == 0)
				{
						p = new Properties ();
						p.put ("INDEX_NAME", indexName);
						int type = rsIndex.getShort("TYPE");
						// TYPE is compared with the DatabaseMetaData constants, and any other
						// value is labelled Unknown.
						if (type == uc.getCon().getMetaData().tableIndexClustered)
								p.put ("TYPE", "Clustered Index");
						else if (type == uc.getCon().getMetaData().tableIndexHashed)
								p.put ("TYPE", "Hashed Index");
						else if (type == uc.getCon().getMetaData().tableIndexOther)
								p.put ("TYPE", "Other");
						else if (type == uc.getCon().getMetaData().tableIndexStatistic)
								p.put ("TYPE", "Statistic Index");
						else
								p.put ("TYPE", "Unknown");
						p.put ("NON_UNIQUE", new Boolean (rsIndex.getBoolean ("NON_UNIQUE")));
						//------------------------------------------------------------
						// The indexName has been changed.
						//------------------------------------------------------------
						addProp = false;
				}
				//------------------------------------------------------------
				// Remember the current indexName to detect the next one.
				//------------------------------------------------------------
				colname = colname+columnName+";";
				colpos = colpos+columnPos+";";
				colNum++;
				// Recorded after the row is added, so the next row's INDEX_NAME can be compared
				// against it.
				sameIndex = indexName;
		} // end while
		//------------------------------------------------------------
		// The last index is now added to the index vector.
		//------------------------------------------------------------
		if (! addProp && ! (colname == null || colname.equals("")))
		{
				// Runs for the last pending group. When no rows with a column were seen, colname
				// is still empty and nothing is added.
				p.put ("COLUMN_NAME", colname);
				p.put ("ORDINAL_POSITION", colpos);
				//------------------------------------------------------------
				// Column number.
				//------------------------------------------------------------
				p.put ("COLUMN_NUMBER", new Integer (colNum));
				indexV.addElement (p);
		}

        if (uc.getCon().getAutoCommit ())
			;
        else
            uc.getCon().commit ();
		} catch (SQLException se) {
				Properties m = new Properties();
						m.put ("type", "1");
				m.put ("msg", "getIndexInfo: SQLException = " +
						se.getMessage());
				user.getMsg().addElement (m);
            try {
                if (uc.getCon().getAutoCommit ())
				;
                else
                    uc.getCon().rollback ();
            } catch (SQLException s) {
                    Properties m1 = new Properties();
                    m1.put ("type", "1");
                    m1.put ("msg", "getIndexInfo: rollback failed SQLException = " +
                    s.getMessage ());
                    user.getMsg().addElement (m1);
            }
		} finally {
				try {
						if (rsIndex != null) {
								rsIndex.close ();
								rsIndex = null;
						}
				} catch (SQLException se) {
						Properties m2 = new Properties();
						m2.put ("type", "1");
						m2.put ("msg", "getIndexInfo: SQLException = " +
								se.getMessage ());
						user.getMsg().addElement (m2);
				}
		}
		return indexV;
	} // end getIndexInfo

  /**
   * Get the name of columns that forms the primary key, foreign key is not
   * considered.
   */
  public final Vector getPrimaryKeys () {
    // Names are added in the order the driver returns them, which JDBC defines as by column name,
    // not by key sequence. A table without a primary key gives an empty Vector.
    Vector pk = new Vector();
    ResultSet rsPrimKey = null;

		try {
        // A synonym is looked up with a null schema, which matches ttname in any schema.
        if (objectType.equals ("SYNONYM"))
            rsPrimKey = uc.getCon().getMetaData().getPrimaryKeys (null, null, ttname);
        else
            rsPrimKey = uc.getCon().getMetaData().getPrimaryKeys (null, tcreator, ttname);

        while (rsPrimKey.next ()) {
            pk.addElement(rsPrimKey.getString("COLUMN_NAME"));
        }

        if (uc.getCon().getAutoCommit ())
				  ;
        else
            uc.getCon().commit ();
		} catch (SQLException se) {
				Properties m = new Properties(); 
						m.put ("type", "1");
				m.put ("msg", "getPrimaryKeys: SQLException = " +
						se.getMessage());
				user.getMsg().addElement (m);
            try {
                if (uc.getCon().getAutoCommit ())
				;
                else
                    uc.getCon().rollback ();
            } catch (SQLException s) {
                    Properties m1 = new Properties();
                    m1.put ("type", "1");
                    m1.put ("msg", "getPrimaryKeys: rollback failed SQLException = " +
                    s.getMessage ());
                    user.getMsg().addElement (m1);
            }
		} finally {
				try {
						if (rsPrimKey != null) {
								rsPrimKey.close ();
								rsPrimKey = null;
						}
				} catch (SQLException se) {
						Properties m2 = new Properties();
						m2.put ("type", "1");
						m2.put ("msg", "getPrimaryKeys: finally SQLException = " +
								se.getMessage ());
						user.getMsg().addElement (m2);
				}
		}
      	 	return pk;
  } // end getPrimaryKeys

  /**
   * getSqlSelect method is used to get the SQL SELECT statement for the selected table
   */
  public final String getSqlSelect () {
    // Builds a SELECT script with a commented header, not a statement to run. On failure it
    // returns whatever text was built before the exception, so a failing getColumns gives an empty
    // result.
    String sqlSelect = new String ();
		//------------------------------------------------------------
    // Resultset not declared in the try/catch block so that we can close it in
		// the finally block.
		//------------------------------------------------------------
		ResultSet rs = null;

		try {
      // Both branches read the columns with the creator and name from the getters.
      if (objectType.equals ("SYNONYM"))
           rs = uc.getCon().getMetaData().getColumns (null, getCreator(),
                   getName(), null);
      else
           rs = uc.getCon().getMetaData().getColumns (null, getCreator(),
                   getName(), null);

    // The header holds the object, the connection id and SQL id from cwq9654I, and the current
    // Date in its toString form.
    sqlSelect = "-- -----------------------------------------------\n";
    if (objectType.equals ("SYNONYM"))
      sqlSelect += "-- "+Message.cwq9655I (user.getLocale(), objectType, ttname) + "\n";
    else
      sqlSelect += "-- "+Message.cwq9655I (user.getLocale(), objectType, table) + "\n";
    sqlSelect += "-- "+Message.cwq9654I (user.getLocale(), uc.getId(), uc.getSqlId()) 
            +"\n";
    sqlSelect += "-- "+(new Date())+"\n";
    sqlSelect += "-- -----------------------------------------------\n";

    // For a synonym the script first sets the SQL id (version prefix 05 or a DB2 host product
    // name) or else the schema to the creator, and at the end resets it to the connection's own
    // SQL id. If the version cannot be read, that SET line and its blank lines are left out.
    if (objectType.equals ("SYNONYM")) {
        try {
						String ver = uc.getCon().getMetaData().getDatabaseProductVersion();
						if (ver.startsWith ("05")) {
								sqlSelect += "SET CURRENT sqlid = '"+tcreator+"'; ";
						} else if (uc.getProduct ().startsWith ("DSN")
								|| uc.getProduct ().equals("DB2") || uc.getProduct ().equals("DB2/390")
								|| uc.getProduct ().equals("DB2/MVS")) {
								sqlSelect += "SET CURRENT sqlid = '"+tcreator+"'; ";
						} else {
								//------------------------------------------------------------
								// Other databases use the current schema.
								//------------------------------------------------------------
								sqlSelect += "SET CURRENT schema = '"+tcreator+"'; ";
						}
            sqlSelect += "\n\n";
        } catch (SQLException e) {}
    }
    sqlSelect +="SELECT";
	  Vector v = new Vector ();
      // Each column is written as A.<name> to match the alias A given in the FROM clause.
      while (rs.next ()) {
        //these are the column names
        v.add ("A."+rs.getString("COLUMN_NAME"));
      }
    // Four columns per line: each index divisible by 4 starts a new line indented five spaces, and
    // every column but the last is followed by ", ". For example, five columns give A.C1 to A.C4
    // on one line and A.C5 on the next.
    for (int i=0; i < v.size (); i++) {
        if (i % 4 == 0)
    	    sqlSelect += "\n     ";
    	sqlSelect += v.elementAt (i);
    	if (i < v.size ()-1)
    		sqlSelect += ", ";
    }
    sqlSelect += "\n";
    sqlSelect += "FROM\n";
    if (objectType.equals ("SYNONYM"))
        sqlSelect += "     "+ttname+" A;";
    else
        sqlSelect += "     "+table+" A;";
    //--------------------------------------------------------------------
    // Restore the connection's own SQL id.
    //--------------------------------------------------------------------
    if (objectType.equals ("SYNONYM")) {
        sqlSelect += "\n\n";
        try {
						String ver = uc.getCon().getMetaData().getDatabaseProductVersion();
						if (ver.startsWith ("05")) {
								sqlSelect += "SET CURRENT sqlid = '"+uc.getSqlId()+"'; ";
						} else if (uc.getProduct ().startsWith ("DSN")
								|| uc.getProduct ().equals("DB2") || uc.getProduct ().equals("DB2/390")
								|| uc.getProduct ().equals("DB2/MVS")) {
								sqlSelect += "SET CURRENT sqlid = '"+uc.getSqlId()+"'; ";
						} else {
								//------------------------------------------------------------
								// Other databases use the current schema.
								//------------------------------------------------------------
								sqlSelect += "SET CURRENT schema = '"+uc.getSqlId()+"'; ";
						}
            sqlSelect += "\n";
        } catch (SQLException sex) {}
    }
		} catch (SQLException sex) {
			Properties m = new Properties();
			m.put ("type", "1");
			m.put ("msg", "getSqlSelect: SQLException = " + sex.getMessage());
			user.getMsg().addElement (m);
		} finally {
				try {
						if (rs != null) {
								rs.close ();
								rs = null;
						}
				} catch (SQLException sex) {
						Properties m = new Properties();
						m.put ("type", "1");
						m.put ("msg", "getSqlSelect: finally SQLException = " + sex.getMessage());
						user.getMsg().addElement (m);
				}
		}
    return sqlSelect;
  }

  /**
   * properties method is used to get table properties (remarks, grantees and
   * grant options per privilege)
   */
  public final void properties () {
    // Fills tableDes, privGrantees and grantoption from the tables and table-privileges metadata.
    // Errors are queued as messages rather than thrown.
    ResultSet rstables = null;
    ResultSet rstp = null;
		ResultSet rsTableColumns = null;

		try {
      // Resets all eight slots, so a repeated call starts fresh instead of appending to earlier
      // results. This also turns the initial nulls into strings that checkGrantee can split.
      for (int i = 0; i < 8; i ++) {
        privGrantees[i] = "";
        grantoption[i] = "";
      }

      if (objectType.equals ("SYNONYM")) {
          rstables = uc.getCon().getMetaData().getTables (null, tcreator, ttname, null);
          rstp = uc.getCon ().getMetaData().getTablePrivileges (null, tcreator, ttname);
		  rsTableColumns = uc.getCon ().getMetaData().getColumns (null, tcreator, ttname, null);
      } else {
          rstables = uc.getCon ().getMetaData().getTables (null, tcreator, ttname, null);
          rstp = uc.getCon ().getMetaData().getTablePrivileges (null, tcreator, ttname);
		  rsTableColumns = uc.getCon ().getMetaData().getColumns (null, tcreator, ttname, null);
      }

      // When several rows match, tableDes ends as the REMARKS of the last one. With no rows it
      // keeps its previous value.
      while (rstables.next ())
          tableDes = rstables.getString ("REMARKS");

      // Each row is routed to its slot by privilege name, and privileges outside the eight listed
      // are ignored. Example: SELECT rows (U1,NO) then (U1,YES) leave slot 6 as "U1;" with option
      // "YES;".
      while (rstp.next()) {
        String grantee = rstp.getString ("GRANTEE").trim();
        String gopt = rstp.getString( "IS_GRANTABLE").trim();
        String priv = rstp.getString ("PRIVILEGE").trim();
        if (priv.equals ("ALTER")) {
        	if (checkGrantee (0, grantee, gopt) == false) {
                privGrantees[0] += grantee+";";
                grantoption[0] += gopt+";";
            }
        } else if (priv.equals ("CONTROL")) {
        	if (checkGrantee (1, grantee, gopt) == false) {
                privGrantees[1] += grantee+";";
                grantoption[1] += gopt+";";
            }
        } else if (priv.equals ("DELETE")) {
        	if (checkGrantee (2, grantee, gopt) == false) {
                privGrantees[2] += grantee+";";
                grantoption[2] += gopt+";";
            }
        } else if (priv.equals ("INDEX")) {
        	if (checkGrantee (3, grantee, gopt) == false) {
                privGrantees[3] += grantee+";";
                grantoption[3] += gopt+";";
            }
        } else if (priv.equals ("INSERT")) {
        	if (checkGrantee (4, grantee, gopt) == false) {
                privGrantees[4] += grantee+";";
                grantoption[4] += gopt+";";
            }
        } else if (priv.equals ("REFERENCES")) {
        	if (checkGrantee (5, grantee, gopt) == false) {
                privGrantees[5] += grantee+";";
                grantoption[5] += gopt+";";
            }
        } else if (priv.equals ("SELECT")) {
        	if (checkGrantee (6, grantee, gopt)==false) {
                privGrantees[6] += grantee+";";
                grantoption[6] += gopt+";";
            }
        } else if (priv.equals ("UPDATE") ) {
        	if (checkGrantee (7, grantee, gopt) == false) {
                privGrantees[7] += grantee+";";
                grantoption[7] += gopt+";";
            }
        }

    }

        if (uc.getCon().getAutoCommit ())
				  ;
        else
            uc.getCon().commit ();
		} catch (SQLException se) {
				Properties m = new Properties(); 
						m.put ("type", "1");
				m.put ("msg", "properties: SQLException = " + 
						se.getMessage());
				user.getMsg().addElement (m);
            try {
                if (uc.getCon().getAutoCommit ())
				;
                else
                    uc.getCon().rollback ();
            } catch (SQLException s) {
                    Properties m1 = new Properties();
                    m1.put ("type", "1");
                    m1.put ("msg", "properties: rollback failed SQLException = " +
                    s.getMessage ());
                    user.getMsg().addElement (m1);
            }
		} finally {
				// The three result sets are closed in order. An exception on one skips the closes
				// after it in this block.
				try {
						if (rstables != null) {
								rstables.close ();
								rstables = null;
						}
						if (rstp != null) {
								rstp.close ();
								rstp = null;
						}
						if (rsTableColumns != null) {
								rsTableColumns.close ();
								rsTableColumns = null;
						}
				} catch (SQLException se) {
						Properties m = new Properties();
						m.put ("type", "1");
						m.put ("msg", "properties: finally SQLException = " +
								se.getMessage ());
						user.getMsg().addElement (m);
				}
		}
  } // end properties

  /**
   * rename a table
   */
  public final boolean rename (String newName) {
		Statement stmt = null;

		try {
        String sql = new String();
        // The synonym form uses the bare name without switching the SQL id, unlike drop and empty.
        // newName is inserted as given.
        if (objectType.equals ("SYNONYM"))
            sql = "RENAME "+objectType+" "+ttname+" TO "+newName;
        else
    	    sql = "RENAME "+objectType+" "+table+" TO "+newName;

        stmt = uc.getCon().createStatement ();
				stmt.executeUpdate (sql);

        // The message names the full table string even for synonyms.
        user.getMsg().addElement (Message.cwq3312I (user.getLocale(), table, newName));

        if (! uc.getCon().getAutoCommit ())
				  uc.getCon().commit ();
	} catch (SQLException sex) {
        user.getMsg().addElement (Message.cwq3313E (user.getLocale(), objectType,
                    table, newName, sex.getMessage()));

        try {
        	if (! uc.getCon().getAutoCommit ())
			uc.getCon().rollback ();
            // The rollback notice is queued once the rollback step completes, including in
            // auto-commit mode where no rollback ran.
            user.getMsg().addElement (Message.cwq3303I (user.getLocale()));
        } catch (SQLException s) {
            user.getMsg().addElement (Message.cwq3304E (user.getLocale(), s.getMessage()));
		}
	    // Returning from the catch still runs the finally that closes the statement. true is
	    // reached only when the statement and any commit succeeded.
	    return false;
	} finally {
        try {
            if (stmt != null) {
                stmt.close ();
                stmt = null;
            }
        } catch (SQLException sex) {
        }
	}
    return true;
  }

  /**
   * Update the comment of the table.
   */
  public final boolean updateComment (String newComment) {
    PreparedStatement pstmtcomment = null;

    // Double single quotes so the comment stays a single string literal.
    String quotedComment = newComment == null ? null : newComment.replace ("'", "''");
    String commentext = new String ();
    // Synonyms use the bare name. Other objects are qualified as creator.name, built from the
    // split fields rather than the stored table string.
    if (objectType.equals ("SYNONYM"))
        commentext = "COMMENT ON "+objectType+" "+ttname+" IS '"+quotedComment+"'";
    else
        commentext = "COMMENT ON "+objectType+" "+tcreator+"."+ttname+" IS '"+quotedComment+"'";

    try {
      // The prepared statement has no parameters, so the built text runs as it stands.
      pstmtcomment = uc.getCon().prepareStatement (commentext);
      pstmtcomment.executeUpdate ();

        if (! uc.getCon().getAutoCommit ())
			  uc.getCon().commit ();
        // Unlike drop, the success message is queued only after the commit has succeeded.
        user.getMsg().addElement (Message.cwq3314I (user.getLocale(), tcreator, ttname));
    } catch (SQLException e) {
        user.getMsg().addElement (Message.cwq3315E (user.getLocale(), tcreator, ttname,
         e.getMessage()));

        try {
        	if (! uc.getCon().getAutoCommit ())
				uc.getCon().rollback ();
            user.getMsg().addElement (Message.cwq3303I (user.getLocale()));
        } catch (SQLException ex) {
            user.getMsg().addElement (Message.cwq3304E (user.getLocale(), ex.getMessage()));
        }
        return false;
    } finally {
			try {
					if (pstmtcomment != null) {
							pstmtcomment.close ();
							pstmtcomment = null;
					}
			} catch (SQLException e) {
            // A close failure is reported but does not change the true result.
            user.getMsg().addElement (Message.cwq3316E (user.getLocale(), 
                tcreator, ttname, e.getMessage()));
			}
		}
    return true;
  }

  /**
   * grant or revoke table privileges
   */
  public final boolean updateProperties (String[] grantees, String[] grantPriv,
    String[] revokees, String[] revokePriv, Manager cm) {

        int rowseff = 0;
        PreparedStatement pstmt = null;
        boolean retval = true;

  	// grantees[i] is paired with grantPriv[i]. Each GRANT runs and commits on its own, so earlier
  	// grants stay in effect after a later one fails. For example, {U1,U2} with {SELECT,UPDATE}
  	// runs GRANT SELECT ... TO U1, then GRANT UPDATE ... TO U2.
  	for (int i = 0; i < grantees.length; i ++) {
        try {
            String grantext = new String();
            if (objectType.equals ("SYNONYM"))
                grantext = "GRANT "+grantPriv[i]+" ON "+ttname+" TO "+grantees[i];
            else
               	grantext = "GRANT "+grantPriv[i]+" ON "+tcreator+"."+ttname+" TO "+grantees[i];

            pstmt = uc.getCon().prepareStatement (grantext);
            rowseff = pstmt.executeUpdate ();

                if (! uc.getCon().getAutoCommit ())
					uc.getCon().commit ();
                user.getMsg().addElement (Message.cwq3317I (user.getLocale(), grantPriv[i],
                            grantees[i], tcreator, ttname));
        } catch (SQLException e) {
            user.getMsg().addElement (Message.cwq3318E (user.getLocale(), grantPriv[i],
                        grantees[i], tcreator, ttname, e.getMessage()));
            // A failed statement makes the overall result false, but the loop continues with the
            // next entry.
            retval = false;

            try {
                if (! uc.getCon().getAutoCommit ())
			        uc.getCon().rollback ();
                user.getMsg().addElement (Message.cwq3303I (user.getLocale()));
            } catch (SQLException roll) {
                user.getMsg().addElement (Message.cwq3304E (user.getLocale(), roll.getMessage()));
            }
        } finally {
				try {
						if (pstmt != null) {
								pstmt.close ();
								pstmt = null;
						}
				} catch (SQLException e) {
            user.getMsg().addElement (Message.cwq3319E (user.getLocale(), tcreator,
                        ttname, e.getMessage()));
				}
		}
    }

    // Revokes run after all grants, pairing revokePriv[i] with revokees[i]. A grant and a revoke
    // of the same privilege to one grantee therefore leave it revoked when both succeed.
    for (int i = 0; i < revokees.length; i ++) {
        String revoketext = new String();
        if (objectType.equals ("SYNONYM"))
            revoketext = "REVOKE "+revokePriv[i]+" ON "+ttname+" FROM "+revokees[i];
        else
            revoketext = "REVOKE "+revokePriv[i]+" ON "+tcreator+"."+ttname+" FROM "+revokees[i];
        try {
            pstmt = uc.getCon().prepareStatement (revoketext);
            rowseff = pstmt.executeUpdate ();

                if (! uc.getCon().getAutoCommit ())
					uc.getCon().commit ();
                user.getMsg().addElement (Message.cwq3321I (user.getLocale(),revokePriv[i],
                            revokees[i], tcreator, ttname));
        } catch (SQLException e) {
            user.getMsg().addElement (Message.cwq3320E (user.getLocale(), revokePriv[i],
                        revokees[i], tcreator, ttname, e.getMessage()));
            retval = false;

            try {
                if (! uc.getCon().getAutoCommit ())
              		uc.getCon().rollback ();
                user.getMsg().addElement (Message.cwq3303I (user.getLocale()));
            } catch (SQLException roll) {
                    user.getMsg().addElement (Message.cwq3304E (user.getLocale(), roll.getMessage()));
            }
        } finally {
				try {
						if (pstmt != null) {
								pstmt.close ();
								pstmt = null;
						}
				} catch (SQLException e) {
            user.getMsg().addElement (Message.cwq3322E (user.getLocale(), tcreator,
                        ttname, e.getMessage()));
				}
		}
    }
    return retval;
  }

  /**
   * set the objectType of table object
   */
  public final void setObjectType (String newObjectType) {
    // Stored as given, without the constructor's upper-casing, so a lower-case "synonym" takes the
    // table paths.
    objectType = newObjectType;
  }

  //--------------------------------------------------------------------------
  //  H e l p e r   F u n c t i o n s
  //--------------------------------------------------------------------------
  public final String getCreator () {
      return tcreator;
  }

  public final String getName () {
      return ttname;
  }

  public final String getObjectType () {
      return objectType;
  }

  public final String[] getGrantOption () {
      // Returns the internal array itself, so changes a caller makes are seen by later
      // checkGrantee and properties calls.
      return grantoption;
  }

  public final String[] getPrivGrantees () {
      // Same shared array that properties fills, with each slot ';'-joined and parallel to
      // getGrantOption.
      return privGrantees;
  }

  public final String getTableDes () {
      // Null until properties has read at least one tables row.
      return tableDes;
  }

  public final String getTableName () {
      return table;
  }

	//------------------------------------------------------------
	// Sets the current SQL id (or schema) of the connection.
	//------------------------------------------------------------
	private final boolean setCurrentSqlId (UserConnection uc, String newAlias)
		throws SQLException {
		String sql = new String();
		boolean retval = true;

        // Informix, Oracle and AS/400 connections return true at once without running any
        // statement.
        if (uc.getProduct().indexOf ("INFORMIX") != -1)
			return true;
        if (uc.getProduct().indexOf ("ORACLE") != -1)
			return true;
		//------------------------------------------------------------
		// For AS/400 databases.
		//------------------------------------------------------------
		if (uc.getProduct().equals("DB2 UDB FOR AS/400")
			|| uc.getProduct().equals ("DB2/400") || uc.getProduct().equals("AS"))
			return true;
		else {
			try {
				// A version prefix of 05, or a DSN or DB2 host product name, selects SET CURRENT
				// sqlid; anything else selects SET CURRENT schema. This matches the SET text that
				// getSqlSelect writes into its script.
				String ver = uc.getCon().getMetaData().getDatabaseProductVersion();
				if (ver.startsWith ("05")) {
						sql = "SET CURRENT sqlid = '"+newAlias+"' ";
				} else if (uc.getProduct ().startsWith ("DSN")
					|| uc.getProduct ().equals("DB2") || uc.getProduct ().equals("DB2/390")
					|| uc.getProduct ().equals("DB2/MVS")) {
					sql = "SET CURRENT sqlid = '"+newAlias+"' ";
				} else {
					//------------------------------------------------------------
					// Other databases use the current schema.
					//------------------------------------------------------------
					sql = "SET CURRENT schema = '"+newAlias+"' ";
				}
			} catch (SQLException e) {}
		}
		PreparedStatement stmt = null;
		try {
			// Errors from prepare or execute propagate to the caller; the finally only closes the
			// statement.
			stmt = uc.getCon().prepareStatement (sql);
			int rows = stmt.executeUpdate ();

			// retval is false when the update count is 0. Drop and empty ignore the returned
			// value.
			if (rows == 0)
				retval = false;

		} finally {
				try {
						if (stmt != null) {
								stmt.close ();
								stmt = null;
						}
				} catch (SQLException e) {
			   	}
		}
		return retval;
	}

} // end class TableView

/*
 * Stand-in for com.ibm.db2.cwq.util.UserConnection, which can't be had: one JDBC connection and
 * what its callers read of it. On an H2 URL (the DB2 stand-in) the connection is handed out
 * through H2Db2Proxy, which turns the DB2 forms that the callers send into H2's.
 */
package com.ibm.db2.cwq.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

public class UserConnection
{
  private Connection con;
  private String id;
  private String product;
  private Hashtable dataType = new Hashtable();

  public UserConnection(String url, String id, String password) throws SQLException
  {
    con = DriverManager.getConnection(url, id, password);
    this.id = id;
    product = con.getMetaData().getDatabaseProductName();
    ResultSet rs = con.getMetaData().getTypeInfo();
    while (rs.next()) {
      Properties p = new Properties();
      if (rs.getString("LITERAL_PREFIX") != null)
        p.put("LITERAL_PREFIX", rs.getString("LITERAL_PREFIX"));
      if (rs.getString("LITERAL_SUFFIX") != null)
        p.put("LITERAL_SUFFIX", rs.getString("LITERAL_SUFFIX"));
      dataType.put(rs.getString("TYPE_NAME"), p);
    }
    rs.close();
    if (url.startsWith("jdbc:h2:"))
      con = H2Db2Proxy.wrap(con);
  }

  public Connection getCon()
  {
    return con;
  }

  public String getId()
  {
    return id;
  }

  /**
   * The connection's current schema.
   */
  public String getSqlId() throws SQLException
  {
    return con.getSchema();
  }

  public String getProduct()
  {
    return product;
  }

  /**
   * Each TYPE_NAME of the database's type info, with its LITERAL_PREFIX and LITERAL_SUFFIX where
   * present.
   */
  public Hashtable getDataType()
  {
    return dataType;
  }
}

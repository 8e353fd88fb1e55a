/*
 * Stand-in for the DB2 server's part, on H2 in DB2 mode, which stands in for the DB2 server. It
 * hands out H2's connection, statements and result sets through java.lang.reflect.Proxy. The
 * statement text given to prepareStatement, execute, executeQuery and executeUpdate has the DB2
 * forms that H2 refuses turned into H2's: OPTIMIZE FOR n ROWS is dropped, RENAME TABLE becomes
 * ALTER TABLE ... RENAME TO, SET CURRENT schema = becomes SET SCHEMA, and DATE('x'), TIME('x')
 * and TIMESTAMP('x') become literals. Result sets report BLOB and CLOB as H2's LOB type names.
 * Nothing else is rewritten.
 */
package com.ibm.db2.cwq.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

class H2Db2Proxy implements InvocationHandler
{
  private static final List SQL_METHODS = Arrays.asList("prepareStatement", "execute", "executeQuery", "executeUpdate");
  private static final List WRAPPED = Arrays.asList(Statement.class, PreparedStatement.class, CallableStatement.class, ResultSet.class, ResultSetMetaData.class);
  private Object target;

  private H2Db2Proxy(Object target)
  {
    this.target = target;
  }

  static Connection wrap(Connection con)
  {
    return (Connection) wrap(con, Connection.class);
  }

  private static Object wrap(Object target, Class iface)
  {
    return Proxy.newProxyInstance(H2Db2Proxy.class.getClassLoader(), new Class[] { iface }, new H2Db2Proxy(target));
  }

  static String rewrite(String sql)
  {
    return sql.replaceAll("(?i)\\s*OPTIMIZE\\s+FOR\\s+\\d+\\s+ROWS?", "")
      .replaceAll("(?i)^\\s*RENAME\\s+TABLE\\s+(\\S+)\\s+TO\\s+", "ALTER TABLE $1 RENAME TO ")
      .replaceAll("(?i)SET\\s+CURRENT\\s+SCHEMA\\s*=\\s*", "SET SCHEMA ")
      .replaceAll("(?i)\\b(DATE|TIME|TIMESTAMP)\\('([^']*)'\\)", "$1 '$2'");
  }

  public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
  {
    if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(m.getName()))
      args[0] = rewrite((String) args[0]);
    Object r;
    try {
      r = m.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    if (m.getName().equals("getColumnTypeName")) {
      if (r.equals("BINARY LARGE OBJECT"))
        return "BLOB";
      if (r.equals("CHARACTER LARGE OBJECT"))
        return "CLOB";
    }
    if (r != null && WRAPPED.contains(m.getReturnType()))
      return wrap(r, m.getReturnType());
    return r;
  }
}

/*
 * Stand-in for com.ibm.db2.cwq.msgs.Message, which can't be had. Written from its callers: one
 * static member per message that they call. Each returns a Properties with "type" ("1" for an E
 * message, "0" for an I message) and "msg", the message id and a short English text holding each
 * argument, formatted with MessageFormat for the locale.
 */
package com.ibm.db2.cwq.msgs;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

public class Message
{
  private static Properties msg(Locale locale, String id, String text, Object... args)
  {
    MessageFormat mf = new MessageFormat(text, locale == null ? Locale.getDefault() : locale);
    Properties m = new Properties();
    m.put("type", id.endsWith("E") ? "1" : "0");
    m.put("msg", id + " " + mf.format(args));
    return m;
  }

  public static Properties cwq3301I(Locale l, String type, String table)
  {
    return msg(l, "CWQ3301I", "The {0} {1} was dropped.", type, table);
  }

  public static Properties cwq3302E(Locale l, String type, String table, String err)
  {
    return msg(l, "CWQ3302E", "The {0} {1} could not be dropped: {2}", type, table, err);
  }

  public static Properties cwq3303I(Locale l)
  {
    return msg(l, "CWQ3303I", "The transaction was rolled back.");
  }

  public static Properties cwq3304E(Locale l, String err)
  {
    return msg(l, "CWQ3304E", "The rollback failed: {0}", err);
  }

  public static Properties cwq3305I(Locale l, int rows, String type, String table)
  {
    return msg(l, "CWQ3305I", "{0} rows were deleted from the {1} {2}.", rows, type, table);
  }

  public static Properties cwq3306E(Locale l, String table, String err)
  {
    return msg(l, "CWQ3306E", "The table {0} could not be emptied: {1}", table, err);
  }

  public static Properties cwq3312I(Locale l, String table, String newName)
  {
    return msg(l, "CWQ3312I", "The table {0} was renamed to {1}.", table, newName);
  }

  public static Properties cwq3313E(Locale l, String type, String table, String newName, String err)
  {
    return msg(l, "CWQ3313E", "The {0} {1} could not be renamed to {2}: {3}", type, table, newName, err);
  }

  public static Properties cwq3314I(Locale l, String creator, String name)
  {
    return msg(l, "CWQ3314I", "The comment of {0}.{1} was updated.", creator, name);
  }

  public static Properties cwq3315E(Locale l, String creator, String name, String err)
  {
    return msg(l, "CWQ3315E", "The comment of {0}.{1} could not be updated: {2}", creator, name, err);
  }

  public static Properties cwq3316E(Locale l, String creator, String name, String err)
  {
    return msg(l, "CWQ3316E", "The comment statement of {0}.{1} could not be closed: {2}", creator, name, err);
  }

  public static Properties cwq3317I(Locale l, String priv, String grantee, String creator, String name)
  {
    return msg(l, "CWQ3317I", "{0} on {2}.{3} was granted to {1}.", priv, grantee, creator, name);
  }

  public static Properties cwq3318E(Locale l, String priv, String grantee, String creator, String name, String err)
  {
    return msg(l, "CWQ3318E", "{0} on {2}.{3} could not be granted to {1}: {4}", priv, grantee, creator, name, err);
  }

  public static Properties cwq3319E(Locale l, String creator, String name, String err)
  {
    return msg(l, "CWQ3319E", "The grant statement of {0}.{1} could not be closed: {2}", creator, name, err);
  }

  public static Properties cwq3320E(Locale l, String priv, String revokee, String creator, String name, String err)
  {
    return msg(l, "CWQ3320E", "{0} on {2}.{3} could not be revoked from {1}: {4}", priv, revokee, creator, name, err);
  }

  public static Properties cwq3321I(Locale l, String priv, String revokee, String creator, String name)
  {
    return msg(l, "CWQ3321I", "{0} on {2}.{3} was revoked from {1}.", priv, revokee, creator, name);
  }

  public static Properties cwq3322E(Locale l, String creator, String name, String err)
  {
    return msg(l, "CWQ3322E", "The revoke statement of {0}.{1} could not be closed: {2}", creator, name, err);
  }

  public static Properties cwq8500I(Locale l, int rows, int cols)
  {
    return msg(l, "CWQ8500I", "{0} rows of {1} columns were parsed.", rows, cols);
  }

  public static Properties cwq8501I(Locale l, int updates, int commits, int scope)
  {
    return msg(l, "CWQ8501I", "{0} rows were written in {1} commits of up to {2} rows.", updates, commits, scope);
  }

  public static Properties cwq8502E(Locale l, String err)
  {
    return msg(l, "CWQ8502E", "The XML parser could not be configured: {0}", err);
  }

  public static Properties cwq8503E(Locale l, String err)
  {
    return msg(l, "CWQ8503E", "The WQML document could not be parsed: {0}", err);
  }

  public static Properties cwq8504E(Locale l, String err)
  {
    return msg(l, "CWQ8504E", "Parsing the WQML document stopped: {0}", err);
  }

  public static Properties cwq8505E(Locale l, String err)
  {
    return msg(l, "CWQ8505E", "The WQML document could not be read: {0}", err);
  }

  public static Properties cwq8506E(Locale l, String err)
  {
    return msg(l, "CWQ8506E", "The XML document could not be parsed: {0}", err);
  }

  public static Properties cwq8507E(Locale l, String err)
  {
    return msg(l, "CWQ8507E", "Parsing the XML document stopped: {0}", err);
  }

  public static Properties cwq8508E(Locale l, String err)
  {
    return msg(l, "CWQ8508E", "The XML document could not be read: {0}", err);
  }

  public static Properties cwq8509E(Locale l, String err)
  {
    return msg(l, "CWQ8509E", "The XML import failed: {0}", err);
  }

  public static Properties cwq8510I(Locale l, int rows, int cols)
  {
    return msg(l, "CWQ8510I", "{0} rows of {1} columns were imported from XML.", rows, cols);
  }

  public static Properties cwq8511E(Locale l, String dir)
  {
    return msg(l, "CWQ8511E", "The log file could not be opened; the working directory is {0}", dir);
  }

  public static Properties cwq8512E(Locale l, int rows)
  {
    return msg(l, "CWQ8512E", "The time limit was reached after {0} rows.", rows);
  }

  public static Properties cwq8513E(Locale l, int row, int col)
  {
    return msg(l, "CWQ8513E", "Out of memory at row {0}, column {1}.", row, col);
  }

  public static Properties cwq8514E(Locale l, String err)
  {
    return msg(l, "CWQ8514E", "The result set could not be read: {0}", err);
  }

  public static Properties cwq8515I(Locale l, int rows, int cols)
  {
    return msg(l, "CWQ8515I", "{0} rows of {1} columns were imported from the result set.", rows, cols);
  }

  public static Properties cwq8516E(Locale l, int line, int pos)
  {
    return msg(l, "CWQ8516E", "Line {0}: the value delimiter at position {1} is not followed by a field delimiter.", line, pos);
  }

  public static Properties cwq8517E(Locale l, String err)
  {
    return msg(l, "CWQ8517E", "The file was not found: {0}", err);
  }

  public static Properties cwq8518E(Locale l, String err)
  {
    return msg(l, "CWQ8518E", "The text could not be read: {0}", err);
  }

  public static Properties cwq8519I(Locale l, int cols, int rows)
  {
    return msg(l, "CWQ8519I", "{0} columns and {1} rows were imported from delimited text.", cols, rows);
  }

  public static Properties cwq8520E(Locale l, String err, int row, int col)
  {
    return msg(l, "CWQ8520E", "Row {1}, column {2}: the value could not be converted: {0}", err, row, col);
  }

  public static Properties cwq8521E(Locale l, int col, String err)
  {
    return msg(l, "CWQ8521E", "Column {0}: the format is not valid: {1}", col, err);
  }

  public static Properties cwq8522E(Locale l, String err)
  {
    return msg(l, "CWQ8522E", "The WQML file could not be written: {0}", err);
  }

  public static Properties cwq8523E(Locale l)
  {
    return msg(l, "CWQ8523E", "The import was stopped.");
  }

  public static Properties cwq8524E(Locale l)
  {
    return msg(l, "CWQ8524E", "The header line holds fields that are not valid.");
  }

  public static Properties cwq8525E(Locale l, int line)
  {
    return msg(l, "CWQ8525E", "Line {0} holds fields that are not valid.", line);
  }

  public static Properties cwq8526E(Locale l)
  {
    return msg(l, "CWQ8526E", "The header line holds values that are not valid.");
  }

  public static Properties cwq8527E(Locale l, int line)
  {
    return msg(l, "CWQ8527E", "Line {0} holds values that are not valid.", line);
  }

  public static Properties cwq8528E(Locale l, int row, String err, String sql)
  {
    return msg(l, "CWQ8528E", "Row {0} could not be written: {1} SQL: {2}", row, err, sql);
  }

  public static Properties cwq8529E(Locale l, String err)
  {
    return msg(l, "CWQ8529E", "The WQML file was not found: {0}", err);
  }

  public static Properties cwq8530E(Locale l, String err)
  {
    return msg(l, "CWQ8530E", "The encoding is not supported: {0}", err);
  }

  public static String cwq9654I(Locale l, String id, String sqlId)
  {
    return msg(l, "CWQ9654I", "User {0}, SQL id {1}", id, sqlId).getProperty("msg");
  }

  public static String cwq9655I(Locale l, String type, String name)
  {
    return msg(l, "CWQ9655I", "SELECT of every column of the {0} {1}", type, name).getProperty("msg");
  }
}

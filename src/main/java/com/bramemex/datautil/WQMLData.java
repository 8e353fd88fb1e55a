/*
 * Holds one query result in memory: an ordered list of column definitions, the committed rows, and
 * one row under construction that is visible only through getCurRowSize until addRow moves it into
 * the committed list. Importers call addRowData once per cell and then addRow or resetRow;
 * exporters read definitions and rows by index. SQL text, a message and a list of problem rows
 * travel with the data as plain settable fields.
 */
package com.bramemex.datautil;

import java.util.Properties;
import java.util.Vector;

/**
 * A result table: column definitions (Properties) and committed rows, each a Vector of cell
 * Properties, with one current row being built. getColumnDef and getRow return the live objects,
 * so callers change them in place.
 */
public class WQMLData
{
  /**
   * Both constructors replace this null, so the list is never null once an object exists.
   */
  private Vector colDef = null;
  private Vector rows = new Vector();
  private Vector curRow = new Vector();
  private Vector problemRow = new Vector();
  private String sql = "";
  private String message = "";

  public WQMLData()
  {
    this.colDef = new Vector();
  }

  /**
   * columns only sets the Vector's initial capacity, so the column count still starts at zero; a
   * negative value makes Vector throw IllegalArgumentException.
   */
  public WQMLData(int columns)
  {
    this.colDef = new Vector(columns);
  }

  /**
   * A new definition, not yet added, holding every entry its callers read without setting. Its
   * name is COLUMN_n and its order n, n being the column count plus one.
   */
  public final Properties newColDef()
  {
    // n comes from the current count, so each definition must be added before the next is
    // requested, or two get the same default name; with two columns added, this yields COLUMN_3
    // with order 3.
    int n = this.colDef.size() + 1;
    Properties cd = new Properties();
    cd.put("name", new StringBuffer().append("COLUMN_").append(n).toString());
    cd.put("order", new Integer(n));
    cd.put("type", "VARCHAR");
    cd.put("displaysize", new Integer(0));
    cd.put("precision", new Integer(0));
    cd.put("scale", new Integer(0));
    cd.put("nullable", "1");
    return cd;
  }

  public final void addColDef(Properties cd)
  {
    this.colDef.addElement(cd);
  }

  public final int getColumnCount()
  {
    return this.colDef.size();
  }

  public final Properties getColumnDef(int col)
  {
    return (Properties)this.colDef.elementAt(col);
  }

  /**
   * Appends a cell to the current row.
   */
  public final void addRowData(Properties cell)
  {
    this.curRow.addElement(cell);
  }

  public final int getCurRowSize()
  {
    return this.curRow.size();
  }

  /**
   * Commits the current row and starts a new one.
   */
  public final void addRow()
  {
    // The committed row is the very Vector the cells went into. Replacing curRow, rather than
    // clearing it, keeps later cells from landing in that committed row.
    this.rows.addElement(this.curRow);
    this.curRow = new Vector();
  }

  /**
   * Drops the current row.
   */
  public final void resetRow()
  {
    // Cells added since the last addRow are discarded; committed rows stay as they are.
    this.curRow = new Vector();
  }

  public final int getRowCount()
  {
    return this.rows.size();
  }

  public final Vector getRow(int row)
  {
    // An index outside 0 to getRowCount()-1 makes elementAt throw ArrayIndexOutOfBoundsException.
    return (Vector)this.rows.elementAt(row);
  }

  public final String getSql()
  {
    return this.sql;
  }

  public final void setSql(String newSql)
  {
    this.sql = newSql;
  }

  public final String getMessage()
  {
    return this.message;
  }

  public final void setMessage(String newMessage)
  {
    this.message = newMessage;
  }

  /**
   * The rows that reformat could not convert: each a Properties with "row" and "cols".
   */
  public final Vector getProblemRow()
  {
    return this.problemRow;
  }

  public final void setProblemRow(Vector newProblemRow)
  {
    this.problemRow = newProblemRow;
  }
}

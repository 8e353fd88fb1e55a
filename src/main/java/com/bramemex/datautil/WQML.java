/*
 * Converts a table of query results between several forms. The table is a WQMLData made of column
 * definitions and rows of cells. It can be read from a JDBC ResultSet, from delimited text or from
 * WQML XML, and written as delimited text, fixed-width text, HTML, XML, an XSL stylesheet or a
 * WQML file. Each import replaces the shared data field with a fresh WQMLData, fills it and
 * returns it; the XML imports fill it through the SAX 1 callbacks startElement, characters and
 * endElement, which keep depth and current-element state in fields. Definitions and cells are
 * Properties keyed by strings such as "name", "type", "displaysize", "value" and "null", and every
 * export reads those keys, while exportDelimited and exportText first run callFormat, which adds
 * "tempValue" and "tempDispSize" entries to the data passed in. Status and error results pile up
 * as Message objects in the message vector, and reformat also raises the error flag.
 */
package com.bramemex.datautil;

import com.ibm.db2.cwq.msgs.Message;
import com.bramemex.util.MsgMgr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An instance hands itself to the SAX parser in parseXML, and the parse state lives in instance
 * fields, so two parses running on one instance at once would share that state.
 */
public class WQML
  implements DocumentHandler
{
  /**
   * Static, so the flag from the most recent constructor call applies to every instance; when on,
   * characters prints each text chunk and importResultSet writes per-row timings to a log file.
   */
  private static boolean isDEBUGON = false;
  private static final String quote = "\"";
  private static final String tick = "'";
  private static final String tab = "\t";
  private static final String newln = "\n";
  /**
   * The table that imports build and return; the SAX callbacks add definitions, cells and rows to
   * whatever object is here when parsing runs.
   */
  private WQMLData data = new WQMLData();
  /**
   * Set in startElement when a level-3 cell carries a "null" attribute and read when that cell
   * closes in endElement, where it adds the "null" marker to the stored cell.
   */
  private boolean xmlIsNull = false;
  /**
   * Element depth while parsing: 1 is the root, 2 a COLDEF, SQL, MESSAGE or row element, 3 a
   * column definition or cell. startElement raises it first and endElement lowers it last.
   */
  private int xmlLevel = 0;
  /**
   * Holds "" at the root, "ROW" for any level-2 element other than COLDEF, SQL or MESSAGE, or else
   * that element's name; level-3 callbacks use it to tell definition children from row cells.
   */
  private String xmlCurrentElement = new String();
  /**
   * Once a COLDEF element has been seen, level-3 elements in rows are read only as cells; without
   * one, the first row's elements also become the column definitions.
   */
  private boolean xmlHasColDef = false;
  /**
   * startElement replaces this buffer, so endElement sees only the text read since the most recent
   * start tag.
   */
  private StringBuffer xmlCurrentData = new StringBuffer();
  /**
   * characters appends only while this is true, and endElement clears it, so text between a
   * closing tag and the next opening tag is dropped.
   */
  private boolean xmlInsideElement = false;
  /**
   * Zero-based index of the next cell in the current row, used in endElement to find the column
   * whose displaysize a cell may widen.
   */
  private int xmlCol = 0;
  /**
   * When true, endElement throws a SAXException with message "quick" at the end of the first
   * level-2 COLDEF or row element, ending the parse early; parseXML drops that exception without a
   * message and then clears the flag.
   */
  private boolean xmlQuick = false;
  /**
   * Messages pile up in order across all calls on this instance; nothing here clears the vector,
   * and setMessage swaps it for another.
   */
  private Vector message = new Vector();
  /**
   * Raised only through setError, which reformat calls on each parse failure; nothing here lowers
   * it again.
   */
  public boolean error = false;
  /**
   * Passed to every Message and MsgMgr call and used by callFormat for export formatting; a null
   * value means the default locale inside exportFormatData.
   */
  private Locale locale = null;

  /**
   * debug updates the static flag shared by all instances; loc may be null.
   */
  public WQML(boolean debug, Locale loc)
  {
    isDEBUGON = debug;
    this.locale = loc;
  }

  /**
   * Prepares eData in place for exportDelimited and exportText and returns the same object. The
   * first loop sets each column's width to the largest of its displaysize, its name length and the
   * nullValue length, and copies that into "tempDispSize". The second loop stores each non-null
   * cell's formatted text as "tempValue" and widens "tempDispSize" to fit; null cells get
   * nullValue. Example: name "QTY", displaysize 2, nullValue "-" gives 3; a value formatted as
   * "1,234" then raises tempDispSize to 5.
   */
  private final WQMLData callFormat(WQMLData eData, int dateTimeFormat, String nullValue)
  {
    Properties def = new Properties();
    Properties defVal = new Properties();

    for(int col = 0; col < eData.getColumnCount(); col++)
    {
      def = eData.getColumnDef(col);
      // Every definition needs a String "name" and an Integer "displaysize", since both are cast
      // and dereferenced here.
      if(((String)def.get("name")).length() > ((Integer)def.get("displaysize")).intValue())
      {
        def.put("displaysize", new Integer(((String)def.get("name")).length()));
        def.put("tempDispSize", new Integer(((String)def.get("name")).length()));

      }
      else
      {
        def.put("tempDispSize", def.get("displaysize"));
      }
      // Checked after the name, so nullValue raises the width only when it is longer than the
      // already widened displaysize, and it resets tempDispSize to match.
      if(nullValue.length() > ((Integer)def.get("displaysize")).intValue())
      {
        def.put("displaysize", new Integer(nullValue.length()));
        def.put("tempDispSize", new Integer(nullValue.length()));
      }
    }
    Vector rowV = new Vector();
    for(int row = 0; row < eData.getRowCount(); row++)
    {
      rowV = eData.getRow(row);
      for(int col = 0; col < rowV.size(); col++)
      {
        defVal = (Properties)rowV.elementAt(col);
        def = eData.getColumnDef(col);
        if(defVal.get("null") == null)
        {
          // The formatted text goes under its own key so "value" is left as stored; the exports
          // pick one of the two keys based on doFormat.
          defVal.put("tempValue", exportFormatData(def, (String)defVal.get("value"), this.locale, dateTimeFormat));
          if(((String)defVal.get("tempValue")).length() > ((Integer)def.get("tempDispSize")).intValue())
          {
            def.put("tempDispSize", new Integer(((String)defVal.get("tempValue")).length()));
          }
        }
        else
        {
          defVal.put("tempValue", nullValue);
        }
      }
    }
    return eData;
  }
  public final void characters(char[] buf, int offset, int len)
    throws SAXException
  {
    // Text inside elements nested deeper than a cell is ignored.
    if (this.xmlLevel > 3) {
      return;
    }
    String datum = new String(buf, offset, len);

    // A parser may deliver one element's text over several calls, which is why it is appended
    // rather than assigned.
    if (this.xmlInsideElement) {
      this.xmlCurrentData.append(datum);
    }

    if (isDEBUGON) System.out.println("character is:" + datum);
  }

  /**
   * Returns true when str holds any of the five characters XML reserves: double quote, ampersand,
   * apostrophe, less-than or greater-than. An empty string gives false.
   */
  private final boolean checkChar(String str)
  {
    boolean invalid = false;
    for (int sp = 0; sp < str.length(); sp++) {
      if ((str.charAt(sp) == '"') || (str.charAt(sp) == '&') || 
        (str.charAt(sp) == '\'') || (str.charAt(sp) == '<') || 
        (str.charAt(sp) == '>')) {
        invalid = true;
      }
    }

    return invalid;
  }

  /**
   * True when every character is a space, newline, carriage return or tab; an empty string also
   * counts as empty, since zero such characters equals its length of zero.
   */
  private final boolean checkEmpty(String str)
  {
    boolean empty = false;
    int spaces = 0;

    for (int sp = 0; sp < str.length(); sp++) {
      if ((str.charAt(sp) == ' ') || (str.charAt(sp) == '\n') || 
        (str.charAt(sp) == '\r') || 
        (str.charAt(sp) == '\t')) {
        spaces++;
      }
    }
    if (spaces == str.length()) {
      empty = true;
    }
    return empty;
  }

  /**
   * Replaces each "&...;" run with its character. Decimal references such as &#65; become A, and
   * the named entities below are looked up. Matching uses the lowercased entity text. After a
   * replacement, scanning continues at the next character of the shortened string, so a produced
   * "&" is not expanded again: "&amp;lt;" gives "&lt;". An "&" with no later ";" is left as is.
   */
  private final String convertHtmlEntities(String str)
  {
    int pos = 0;
    String ent = new String();
    for (int i = 0; i < str.length(); i++) {
      if ((str.charAt(i) == '&') && (
        (pos = str.indexOf(";", i)) != -1)) {
        // The entity text runs from this "&" to the first ";" after it and is lowercased before
        // matching.
        ent = str.substring(i, pos + 1).toLowerCase();
        if (!ent.substring(1, 2).toLowerCase().equals("x")) {
          if (ent.substring(1,2).toLowerCase().equals("#")){
            ent = String.valueOf((char)new Integer(ent.substring(2, ent.length() - 1)).intValue());
          }
          else if (ent.equals("&amp;")) {
            ent = "&";
          } else if (ent.equals("&lt;")) {
            ent = "<";
          } else if (ent.equals("&gt;")) {
            ent = ">";
          } else if (ent.equals("&quot;")) {
            ent = "\"";
          }
          else if (ent.equals("&eth")) {
            ent = "Ð";
          } else if (ent.equals("&iexcl")) {
            ent = "¡";
          } else if (ent.equals("&ntilde")) {
            ent = "Ñ";
          } else 
            if (ent.equals("&cent")) {
            ent = "¢";
          } else if (ent.equals("&ograve")) {
            ent = "Ò";
          } else if (ent.equals("&pound")) {
            ent = "£";
          } else if (ent.equals("&oacute")) {
            ent = "Ó";
          } else if (ent.equals("&curren")) {
            ent = "¤";
          } else if (ent.equals("&ocirc")) {
            ent = "Ô";
          } else if (ent.equals("&yen")) {
            ent = "¥";
          } else if (ent.equals("&otilde")) {
            ent = "Õ";
          } else if (ent.equals("&brvbar")) {
            ent = "¦";
          } else if (ent.equals("&ouml")) {
            ent = "Ö";
          } else if (ent.equals("&sect")) {
            ent = "§";
          } else if (ent.equals("&times")) {
            ent = "×";
          } else if (ent.equals("&uml")) {
            ent = "¨";
          } else if (ent.equals("&oslash")) {
            ent = "Ø";
          } else if (ent.equals("&copy")) {
            ent = "©";
          } else if (ent.equals("&ugrave")) {
            ent = "Ù";
          } else if (ent.equals("&ordf")) {
            ent = "ª";
          } else if (ent.equals("&uacute")) {
            ent = "Ú";
          } else if (ent.equals("&laquo")) {
            ent = "«";
          } else if (ent.equals("&ucirc")) {
            ent = "Û";
          } else if (ent.equals("&not")) {
            ent = "¬";
          } else if (ent.equals("&uuml")) {
            ent = "Ü";
          } else if (ent.equals("&shy")) {
            ent = "\u00ad";
          } else if (ent.equals("&yacute")) {
            ent = "Ý";
          } else if (ent.equals("&reg")) {
            ent = "®";
          } else if (ent.equals("&thorn")) {
            ent = "Þ";
          } else if (ent.equals("&macr")) {
            ent = "¯";
          } else if (ent.equals("&szlig")) {
            ent = "ß";
          } else if (ent.equals("&deg")) {
            ent = "°";
          } else if (ent.equals("&agrave")) {
            ent = "à";
          } else if (ent.equals("&plusmn")) {
            ent = "±";
          } else if (ent.equals("&aacute")) {
            ent = "á";
          } else if (ent.equals("&sup2")) {
            ent = "²";
          } else if (ent.equals("&acirc")) {
            ent = "â";
          } else if (ent.equals("&sup3")) {
            ent = "³";
          } else if (ent.equals("&atilde")) {
            ent = "ã";
          } else if (ent.equals("&acute")) {
            ent = "´";
          } else if (ent.equals("&auml")) {
            ent = "ä";
          } else if (ent.equals("&micro;")) {
            ent = "µ";
          } else if (ent.equals("&aring;")) {
            ent = "å";
          } else if (ent.equals("&para;")) {
            ent = "¶";
          } else if (ent.equals("&aelig;")) {
            ent = "æ";
          } else if (ent.equals("&middot;")) {
            ent = "·";
          } else if (ent.equals("&ccedil;")) {
            ent = "ç";
          } else if (ent.equals("&cedil;")) {
            ent = "¸";
          } else if (ent.equals("&egrave;")) {
            ent = "è";
          } else if (ent.equals("&sup1;")) {
            ent = "¹";
          } else if (ent.equals("&eacute;")) {
            ent = "é";
          } else if (ent.equals("&ordm;")) {
            ent = "º";
          } else if (ent.equals("&ecirc;")) {
            ent = "ê";
          } else if (ent.equals("&raquo;")) {
            ent = "»";
          } else if (ent.equals("&euml;")) {
            ent = "ë";
          } else if (ent.equals("&frac14;")) {
            ent = "¼";
          } else if (ent.equals("&igrave;")) {
            ent = "ì";
          } else if (ent.equals("&frac12;")) {
            ent = "½";
          } else if (ent.equals("&iacute;")) {
            ent = "í";
          } else if (ent.equals("&frac34;")) {
            ent = "¾";
          } else if (ent.equals("&icirc;")) {
            ent = "î";
          } else if (ent.equals("&iquest;")) {
            ent = "¿";
          } else if (ent.equals("&iuml;")) {
            ent = "ï";
          } else if (ent.equals("&agrave;")) {
            ent = "À";
          } else if (ent.equals("&eth;")) {
            ent = "ð";
          } else if (ent.equals("&aacute;")) {
            ent = "Á";
          } else if (ent.equals("&ntilde;")) {
            ent = "ñ";
          } else if (ent.equals("&acirc;")) {
            ent = "Â";
          } else if (ent.equals("&ograve;")) {
            ent = "ò";
          } else if (ent.equals("&atilde;")) {
            ent = "Ã";
          } else if (ent.equals("&oacute;")) {
            ent = "ó";
          } else if (ent.equals("&auml;")) {
            ent = "Ä";
          } else if (ent.equals("&ocirc;")) {
            ent = "ô";
          } else if (ent.equals("&aring;")) {
            ent = "Å";
          } else if (ent.equals("&otilde;")) {
            ent = "õ";
          } else if (ent.equals("&aelig;")) {
            ent = "Æ";
          } else if (ent.equals("&ouml;")) {
            ent = "ö";
          } else if (ent.equals("&ccedil;")) {
            ent = "Ç";
          } else if (ent.equals("&divide;")) {
            ent = "÷";
          } else if (ent.equals("&egrave;")) {
            ent = "È";
          } else if (ent.equals("&oslash;")) {
            ent = "ø";
          } else if (ent.equals("&eacute;")) {
            ent = "É";
          } else if (ent.equals("&ugrave;")) {
            ent = "ù";
          } else if (ent.equals("&ecirc;")) {
            ent = "Ê";
          } else if (ent.equals("&uacute;")) {
            ent = "ú";
          } else if (ent.equals("&euml;")) {
            ent = "Ë";
          } else if (ent.equals("&ucirc;")) {
            ent = "û";
          } else if (ent.equals("&igrave;")) {
            ent = "Ì";
          } else if (ent.equals("&uuml;")) {
            ent = "ü";
          } else if (ent.equals("&iacute;")) {
            ent = "Í";
          } else if (ent.equals("&yacute;")) {
            ent = "ý";
          } else if (ent.equals("&icirc;")) {
            ent = "Î";
          } else if (ent.equals("&thorn;")) {
            ent = "þ";
          } else if (ent.equals("&iuml;")) {
            ent = "Ï";
          } else if (ent.equals("&yuml;")) {
            ent = "ÿ";
          } 
        }
        // The whole "&...;" run is replaced by ent; when nothing above matched, ent still holds
        // the lowercased entity text, so "&Foo;" comes back as "&foo;".
        str = str.substring(0, i) + ent + str.substring(pos + 1, str.length());
      }
    }

    return str;
  }

  // Collapses each doubled value delimiter into a single one.
  public static final StringBuffer delimDereference(String str, char valueDelimiter)
  {
    // On a delimiter, the index skips the character after it, and the delimiter itself is appended
    // once: with '"', the text a""b gives a"b. importTextDelimited uses this on quoted values.
    StringBuffer retval = new StringBuffer();
    char thisChar = ' ';
    for (int i = 0; i < str.length(); i++) {
      thisChar = str.charAt(i);
      if (thisChar == valueDelimiter) {
        i++;
      }
      retval.append(thisChar);
    }
    return retval;
  }

  public final void endDocument()
    throws SAXException
  {
    // Reached only when a parse runs to the end of the document, so a quick parse stopped by the
    // "quick" exception adds no such message.
    this.message.addElement(Message.cwq8510I(this.locale, this.data.getRowCount(), this.data
      .getColumnCount()));
  }

  public final void endElement(String name)
    throws SAXException
  {
    // Runs while xmlLevel still equals the closing element's depth; the depth is lowered only at
    // the end.
    this.xmlInsideElement = false;
    // SQL and MESSAGE are matched by name, whatever their depth.
    if (name.equals("SQL"))
    {
      this.data.setSql(this.xmlCurrentData.toString());
    }
    else if (name.equals("MESSAGE"))
    {
      this.data.setMessage(this.xmlCurrentData.toString());
    }
    else if ((this.xmlLevel == 2) && (this.xmlCurrentElement.equals("COLDEF")))
    {
      // In quick mode the parse stops as soon as the column definitions are complete; parseXML
      // treats this exception as the normal end.
      if (this.xmlQuick)
        throw new SAXException("quick");
    }
    else if ((this.xmlLevel == 2) && (this.xmlCurrentElement.equals("ROW")))
    {
      // Closing a row element commits the cells collected since its start tag and restarts the
      // column index.
      this.data.addRow();
      this.xmlCol = 0;
      // In quick mode the parse stops after the first row; when no COLDEF came before it, the
      // definitions built from that row are kept along with the row itself.
      if (this.xmlQuick)
        throw new SAXException("quick");
    }
    else if (this.xmlLevel == 3) {
      // Level-3 elements under COLDEF were already turned into definitions in startElement, so
      // only cells inside a row are stored here.
      if (this.xmlCurrentElement.equals("ROW")) {
        Properties cd = new Properties();
        cd.put("value", this.xmlCurrentData.toString());
        if (this.xmlIsNull) {
          cd.put("null", "1");
        }
        this.data.addRowData(cd);
        // A row with more cells than definitions still stores the extra cells; only the width
        // update is skipped for them.
        if (this.xmlCol <= this.data.getColumnCount() - 1)
        {
          Properties def = this.data.getColumnDef(this.xmlCol);

          if (this.xmlCurrentData.toString().length() > 
            ((Integer)def.get("displaysize")).intValue())
          {
            def.put("displaysize", new Integer(this.xmlCurrentData.toString().length()));
          }
        }
      }
      // Advanced at the end of every level-3 element, COLDEF children included; startElement sets
      // it back to zero at each new row.
      this.xmlCol += 1;
    }
    this.xmlLevel -= 1;
  }

  /**
   * Builds delimited text: an optional header line of column names, then one line per row, with
   * each value passed through generateDelimitedValue, separated by fieldDelim and ended by "\n".
   * Null cells are written as nullValue without wrapping. With fieldDelim ",", valueDelim "\"" and
   * delimitAlways false, the values A and b,c give A,"b,c".
   */
  public final StringBuffer exportDelimited(WQMLData eData, int dateTimeFormat, String fieldDelim, String valueDelim, String nullValue, boolean delimitAlways, boolean includeHeaders, boolean doFormat)
  {
    StringBuffer retval = new StringBuffer(10000);
    Properties p = new Properties();

    // Runs even when doFormat is false, so eData gains "tempValue" and "tempDispSize" entries
    // either way.
    callFormat(eData, dateTimeFormat, nullValue);

    if (includeHeaders) {
      for (int i = 0; i < eData.getColumnCount(); i++) {
        p = eData.getColumnDef(i);
        retval.append(generateDelimitedValue(delimitAlways, fieldDelim, valueDelim, (String)p.get("name")));

        if (i < eData.getColumnCount() - 1) {
          retval.append(fieldDelim);
        }
      }
      retval.append("\n");
    }

    for (int row = 0; row < eData.getRowCount(); row++) {
      Vector rowV = eData.getRow(row);
      for (int col = 0; col < rowV.size(); col++)
      {
        p = (Properties)rowV.elementAt(col);
        if (p.get("null") == null)
        {
          if(doFormat == true)
          {
            retval.append(generateDelimitedValue(delimitAlways, fieldDelim, valueDelim, (String)p.get("tempValue")));
          }
          else
          {
            retval.append(generateDelimitedValue(delimitAlways, fieldDelim, valueDelim, (String)p.get("value")));
          }
        }
        else {
          retval.append(nullValue);
        }
        // The last cell ends the line; a row with no cells writes nothing, not even a newline.
        if (col == rowV.size() - 1)
          retval.append("\n");
        else {
          retval.append(fieldDelim);
        }
      }
    }
    return retval;
  }

  /**
   * Reparses the stored text and formats it for the locale, using dateTimeFormat as the DateFormat
   * style, such as DateFormat.SHORT. Numeric types go through a BigDecimal and NumberFormat,
   * every digit kept, so "1234.5" prints as "1,234.5" in an English locale. A null locale means
   * the default locale. A parse failure, or any other type, returns the value unchanged. The type entry must be present.
   * An invalid style throws IllegalArgumentException, which is not caught here.
   */
  private final String exportFormatData(Properties colDef, String value, Locale locale, int dateTimeFormat)
  {
    String dataT = (String)colDef.get("type");
    try
    {
      if (dataT.equals("DATE"))
      {
        // Stored dates use the yyyy-MM-dd form that importResultSet and reformat write.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date d = sdf.parse(value);
        DateFormat df = null;
        if(locale == null)
        {
          df = DateFormat.getDateInstance(dateTimeFormat);
        }
        else
        {
          df = DateFormat.getDateInstance(dateTimeFormat, locale);
        }
        return df.format(d);
      }
      if (dataT.equals("TIME"))
      {
        // Stored times use dot separators, the HH.mm.ss form that importResultSet and reformat
        // write.
        SimpleDateFormat sdf = new SimpleDateFormat("HH.mm.ss");
        Date d = sdf.parse(value);
        DateFormat df = null;
        if(locale == null)
        {
          df = DateFormat.getTimeInstance(dateTimeFormat);
        }
        else
        {
          df = DateFormat.getTimeInstance(dateTimeFormat, locale);
        }
        return df.format(d);
      }
      if (dataT.equals("TIMESTAMP"))
      {
        // The fraction is left unread, since SimpleDateFormat would take its six digits as
        // milliseconds; the locale styles don't show it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
        Date d = sdf.parse(value);
        DateFormat df = null;
        if(locale == null)
        {
          df = DateFormat.getDateTimeInstance(dateTimeFormat, dateTimeFormat);
        }
        else
        {
          df = DateFormat.getDateTimeInstance(dateTimeFormat, dateTimeFormat, locale);
        }
        return df.format(d);
      }
      if ((dataT.equals("INTEGER")) || 
        (dataT.equals("SMALLINT")) || 
        (dataT.equals("BIGINT")) || 
        (dataT.equals("REAL")) || 
        (dataT.equals("FLOAT")) || 
        (dataT.equals("DOUBLE")) || 
        (dataT.equals("DECIMAL")) || 
        (dataT.equals("NUMERIC")))
      {
        NumberFormat nf = null;
        if(locale == null)
        {
          nf = NumberFormat.getInstance();
        }
        else
        {
          nf = NumberFormat.getInstance(locale);
        }
        // Every digit of the value is shown.
        BigDecimal n = new BigDecimal(value);
        // scale is negative for values such as 1E+3 (scale -3), so the max keeps the limit at zero
        // fraction digits.
        nf.setMaximumFractionDigits(Math.max(n.scale(), 0));
        return nf.format(n);
      }
    }
    catch (ParseException pex)
    {
      // Parse failures go only to standard output, not to the message vector, and fall through to
      // return the raw value.
      System.out.println("ParseException " + dataT + " " + pex.getMessage());
    }
    catch (NumberFormatException nex)
    {
      System.out.println("NumberFormatException: " + dataT + " " + nex.getMessage());
    }

    return value;
  }

  /**
   * Writes a full HTML page holding one table: an optional heading row, then one row per data row.
   * Row backgrounds alternate between rowColor1 and rowColor2. Cell text is escaped with
   * htmlEncode, while title, body attributes, colours, font settings and nullValue are inserted
   * exactly as given. Unlike exportDelimited and exportText, it formats each cell directly through
   * exportFormatData with the locale argument, not through callFormat, so eData is left unchanged.
   */
  public final StringBuffer exportHTML(WQMLData eData, Locale locale, int dateTimeFormat, String title, String body, boolean includeHeadings, String nullValue, String rowColor1, String rowColor2, String fontColor, String fontSize, String fontFace, boolean doFormat)
  {
    StringBuffer retval = new StringBuffer(10000);
    Properties p = new Properties();
    Properties colDef = new Properties();

    retval.append("<html>\n");
    retval.append("<head>\n");
    retval.append("\t<title>" + title + "</title>" + "\n");
    retval.append("</head>\n");
    retval.append("<body " + body + ">" + "\n");
    retval.append("<br><br>\n");
    retval.append("<br><br>\n");
    retval.append("<table cellspacing=\"1\" cellpadding=\"1\" border=\"1\" align=\"center\" width=\"80%\">\n");

    if (includeHeadings) {
      retval.append("<tr>\n");
      for (int i = 0; i < eData.getColumnCount(); i++) {
        p = eData.getColumnDef(i);
        retval.append("\t<TD bgcolor=\"#003366\">");
        retval.append("<font color=\"#FFFFFF\" face=sans-serif>" + htmlEncode((String)p.get("name")) + "</font>");
        retval.append("</TD>\n");
      }
      retval.append("</TR>\n");
    }

    String rowColor = "";
    for (int row = 0; row < eData.getRowCount(); row++) {
      p = new Properties();
      Vector rowV = eData.getRow(row);
      // rowColor starts empty, so the first row normally takes rowColor1; if rowColor1 is itself
      // empty, the first comparison matches and the first row takes rowColor2.
      if (rowColor.equals(rowColor1))
        rowColor = rowColor2;
      else {
        rowColor = rowColor1;
      }

      retval.append("<TR bgcolor=\"" + rowColor + "\"" + ">" + "\n");
      for (int col = 0; col < rowV.size(); col++)
      {
        retval.append("\t<TD>");
        retval.append("<font color=\"" + fontColor + "\"" + " size=" + "\"" + fontSize + "\"" + " face=" + "\"" + fontFace + "\"" + ">");
        p = (Properties)rowV.elementAt(col);
        colDef = eData.getColumnDef(col);
        if (p.get("null") == null)
        {
          // An empty but non-null value writes a non-breaking space entity so the cell keeps its
          // border; this check comes before formatting.
          if (((String)p.get("value")).length() == 0)
            retval.append("&nbsp");
          else if (doFormat == true)
            retval.append(htmlEncode(exportFormatData(colDef, (String)p.get("value"), locale, dateTimeFormat)));
          else {
            retval.append(htmlEncode((String)p.get("value")));
          }

        }
        else {
          retval.append(nullValue);
        }
        retval.append("</font></td>\n");
      }
      retval.append("</TR>\n");
    }
    retval.append("</table>\n");
    retval.append("</body>\n");
    retval.append("</html>\n");
    return retval;
  }

  /**
   * Escapes ampersand, less-than, greater-than, double quote and apostrophe, one input character
   * at a time, so output entities are never escaped again. Tom's <b> gives Tom&#39;s &lt;b&gt;,
   * and null gives an empty string.
   */
  private static String htmlEncode(String str)
  {
    if (str == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (c == '&') sb.append("&amp;");
      else if (c == '<') sb.append("&lt;");
      else if (c == '>') sb.append("&gt;");
      else if (c == '"') sb.append("&quot;");
      else if (c == '\'') sb.append("&#39;");
      else sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Builds fixed-width text with each value padded by stringPad to its column width:
   * "tempDispSize" when doFormat is true, otherwise "displaysize", both as set by callFormat. With
   * useFormatting false, every line starts with a five-space margin, columns are separated by it,
   * and the header gets a dashed underline of each width. With useFormatting true, padded values
   * run together with no margin or underline. Values longer than the width are not cut.
   */
  public final StringBuffer exportText(WQMLData eData, int dateTimeFormat, boolean columnHeaders, boolean useFormatting, String nullValue, boolean doFormat)
  {
    StringBuffer retval = new StringBuffer(10000);
    callFormat(eData, dateTimeFormat, nullValue);

    String margin = "     ";
    Properties p = new Properties();
    Properties cd = new Properties();

    int padValue = 0;

    if (columnHeaders) {
      if (!useFormatting) {
        retval.append("\n");
        retval.append(margin);
      }
      for (int i = 0; i < eData.getColumnCount(); i++) {
        p = eData.getColumnDef(i);
        if(doFormat == true)
        {
          padValue = ((Integer)p.get("tempDispSize")).intValue();
        }
        else
        {
          padValue = ((Integer)p.get("displaysize")).intValue();
        }
        retval.append(stringPad((String)p.get("name"), padValue));
        // Header names get no margin after the last column, but row lines below append one after
        // every cell, the last included.
        if ((i < eData.getColumnCount() - 1) && (!useFormatting)) {
          retval.append(margin);
        }
      }
      retval.append("\n");
      if (!useFormatting) {
        retval.append(margin);
        for (int i = 0; i < eData.getColumnCount(); i++) {
          p = eData.getColumnDef(i);
          if(doFormat == true)
          {
            padValue = ((Integer)p.get("tempDispSize")).intValue();
          }
          else
          {
            padValue = ((Integer)p.get("displaysize")).intValue();
          }
          // Each underline is exactly as wide as its column, so a column of width 5 gets "-----".
          retval.append(stringRepeat("-", padValue));
          if (i < eData.getColumnCount() - 1) {
            retval.append(margin);
          }
        }
        retval.append("\n");
      }
    }
    for (int row = 0; row < eData.getRowCount(); row++) {
      Vector rowV = eData.getRow(row);
      if (!useFormatting) {
        retval.append(margin);
      }
      for (int col = 0; col < rowV.size(); col++) {
        p = (Properties)rowV.elementAt(col);
        cd = eData.getColumnDef(col);
        if (p.get("null") == null) {
          if(doFormat == true)
          {
            padValue = ((Integer)cd.get("tempDispSize")).intValue();
            retval.append(stringPad((String)p.get("tempValue"), padValue));
          }
          else
          {
            padValue = ((Integer)cd.get("displaysize")).intValue();
            retval.append(stringPad((String)p.get("value"), padValue));
          }
        } else {
          if(doFormat == true)
          {
            padValue = ((Integer)cd.get("tempDispSize")).intValue();
          }
          else
          {
            padValue = ((Integer)cd.get("displaysize")).intValue();
          }
          // Null cells are padded to the same width as values, keeping the columns aligned.
          retval.append(stringPad(nullValue, padValue));
        }
        if (!useFormatting)
        {
          retval.append(margin);
        }
      }
      retval.append("\n");
    }
    return retval;
  }

  /**
   * Writes the results as XML: a declaration with the given version (or 1.0) and an optional
   * encoding, an optional xml-stylesheet instruction, then RESULTS holding COLDEF and one ROW per
   * data row with a zero-based num attribute. Each column definition becomes an element named
   * after the column, carrying its other definition entries as attributes. Cells are escaped with
   * xmlDereference, and null cells write nullValue as given. xmlEncode must not be null; an empty
   * string leaves out the encoding attribute.
   */
  public final StringBuffer exportXML(WQMLData eData, Locale locale, int dateTimeFormat, String xmlEncode, String xmlVersion, String xslPath, String nullValue, boolean doFormat)
  {
    StringBuffer retval = new StringBuffer(10000);
    String version = " version=\"1.0\"";
    if ((xmlVersion != null) && (!xmlVersion.equals("")))
    {
      version = " version=\"" + xmlVersion + "\"";
    }
    String encoding = " encoding=\"" + xmlEncode + "\"";
    if (xmlEncode.equals("")) {
      encoding = "";
    }

    retval.append("<?xml" + version + encoding + " standalone=" + "\"" + "yes" + "\"" + " ?>" + "\n");

    if ((xslPath != null) && (!xslPath.equals("")))
    {
      retval.append("\n<?xml-stylesheet type=\"text/xsl\" href=\"" + xslPath + "\"" + "?>" + "\n" + "\n");
    }

    Properties p = new Properties();
    Properties r = new Properties();
    retval.append("<RESULTS>\n");

    retval.append("\t<COLDEF>\n");
    for (int i = 0; i < eData.getColumnCount(); i++) {
      p = eData.getColumnDef(i);

      retval.append("\t\t<" + p.get("name") + " ");

      // Keys come from the Properties hashtable, so attribute order follows its hashing, not the
      // order the entries were added.
      Enumeration e = p.keys();
      while (e.hasMoreElements()) {
        String k = (String)e.nextElement();
        if (!k.equals("name"))
        {
          retval.append(k + "=\"" + p.get(k) + "\" ");
        }
      }
      retval.append("></" + p.get("name") + ">" + "\n");
    }
    retval.append("\t</COLDEF>\n");

    for (int row = 0; row < eData.getRowCount(); row++) {
      Vector rowV = eData.getRow(row);

      // num here starts at 0, while writeWQML numbers rows from 1.
      retval.append("\t<ROW num=\"" + row + "\"" + ">" + "\n");

      for (int col = 0; col < rowV.size(); col++)
      {
        r = (Properties)rowV.elementAt(col);
        p = eData.getColumnDef(col);
        retval.append("\t\t<COL name=\"" + p.get("name") + "\">");
        if (r.get("null") == null) {
          if(doFormat == true)
          {
            retval.append(xmlDereference(exportFormatData(p, (String)r.get("value"), locale, dateTimeFormat)));
          }
          else
          {
            retval.append(xmlDereference((String)r.get("value")));
          }
        }
        else
        {         
          retval.append(nullValue);
        }
        retval.append("</COL>\n");
      }

      retval.append("\t</ROW>");
      retval.append("\n");
    }
    retval.append("</RESULTS>\n");

    return retval;
  }

  /**
   * Writes a stylesheet for the older WD-xsl namespace that renders RESULTS/ROW as an HTML table:
   * one heading cell per column name, then for each ROW a value-of on each column name. Only the
   * column definitions are read, never the rows.
   */
  public final StringBuffer exportXSL(WQMLData eData, String xmlEncode, String xmlVersion)
  {
    StringBuffer retval = new StringBuffer(5000);

    String encoding = " encoding=\"" + xmlEncode + "\"";
    if (xmlEncode.equals("")) {
      encoding = "";
    }

    String version = " version=\"1.0\"";
    if ((xmlVersion != null) && (!xmlVersion.equals("")))
    {
      version = " version=\"" + xmlVersion + "\"";
    }

    retval.append("<?xml " + version + encoding + " standalone=" + "\"" + "yes" + "\"" + "?>" + "\n" + "\n");

    retval.append("<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/TR/WD-xsl\">\n");
    retval.append("\n");
    retval.append("<xsl:template match=\"/\">\n");
    retval.append("\n");
    retval.append("<html>\n");
    retval.append("<body>\n");
    retval.append("\n");
    retval.append("<table align=\"center\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\" bgcolor=\"#FFFFFF\">\n");

    retval.append("<tr>\n");
    Properties p = new Properties();

    for (int i = 0; i < eData.getColumnCount(); i++) {
      p = eData.getColumnDef(i);
      retval.append("\t<td bgcolor=\"#336699\">\n");
      retval.append("\t\t<font size=\"-1\" color=\"#FFFFFF\" face=\"sans-serif\"><b>" + p.get("name") + "</b></font>" + "\n");
      retval.append("\t</td>\n");
    }
    retval.append("</tr>\n");
    retval.append("\n");

    retval.append("<xsl:for-each select=\"RESULTS/ROW\">\n");
    retval.append("<tr bgcolor=\"#C0C0C0\">\n");

    for (int i = 0; i < eData.getColumnCount(); i++) {
      p = eData.getColumnDef(i);
      // The column name is written straight into the select expression, so it has to be usable as
      // an element name there.
      retval.append("\t<td>\n" + "\t\t<font size=\"-1\" face=\"sans-serif\">\n" + "\t\t<xsl:value-of select =\"" + p.get("name") + "\"" + "/>" + "\n" + "\t" + "\t" + "</font>" + "\n" + "\t" + "</td>" + "\n");
    }
    retval.append("</tr>\n");
    retval.append("</xsl:for-each>\n");
    retval.append("</table>\n");
    retval.append("</body>\n");
    retval.append("</html>\n");
    retval.append("</xsl:template>\n");
    retval.append("</xsl:stylesheet>\n");

    return retval;
  }

  /**
   * Wraps value in valueDelimiter when delimitAlways is set or the value holds fieldDelimiter,
   * doubling each valueDelimiter inside it. With fieldDelimiter ",", valueDelimiter "\"" and the
   * value say "hi", x the result is "say ""hi"", x". A value that needs no wrapping is returned
   * unchanged, even if it contains the value delimiter.
   */
  private final StringBuffer generateDelimitedValue(boolean delimitAlways, String fieldDelimiter, String valueDelimiter, String value)
  {
    StringBuffer retval = new StringBuffer();
    boolean useDelim = false;

    if ((delimitAlways) || (value.indexOf(fieldDelimiter) != -1)) {
      useDelim = true;
    }
    if (useDelim) {
      retval.append(valueDelimiter);
    }
    // Doubling happens only inside wrapped values, matching how importTextDelimited reads a
    // doubled delimiter back as one.
    if ((useDelim) && (value.indexOf(valueDelimiter) > -1)) {
      for (int i = 0; i < value.length(); i++) {
        // The comparison is one character at a time, so only a one-character valueDelimiter is
        // ever doubled.
        if (value.substring(i, i + 1).equals(valueDelimiter)) {
          retval.append(valueDelimiter);
        }
        retval.append(value.substring(i, i + 1));
      }
    } else {
      retval.append(value);
    }
    if (useDelim) {
      retval.append(valueDelimiter);
    }
    return retval;
  }

  /**
   * Returns the live vector, so callers see messages added later.
   */
  public final Vector getMessage() {
    return this.message;
  }

  /**
   * Whitespace the parser reports as ignorable is dropped; any other whitespace reaches
   * characters.
   */
  public final void ignorableWhitespace(char[] buf, int offset, int len)
    throws SAXException
  {
  }

  /**
   * Reads a JDBC ResultSet into a new WQMLData that replaces the data field. Column definitions
   * come from the metadata: name, upper-cased type name, JDBC type code, precision, scale and
   * display size. Cells are stored as trimmed text: TIME as HH.mm.ss, DATE as yyyy-MM-dd,
   * TIMESTAMP as yyyy-MM-dd-HH.mm.ss plus six fraction digits, BLOB and CLOB as the localized
   * "lobOmitted" text, and every other type through getString. A timeout in seconds or maxRows
   * ends reading early; zero or less turns either limit off.
   */
  public final WQMLData importResultSet(String sql, ResultSet rs, long maxRows, int timeout, String logDir)
  {
    MsgMgr msgMgr = new MsgMgr("com.ibm.db2.cwq.nls.SQLStatusPageJSP", this.locale);
    StringBuffer colVal = new StringBuffer();
    Properties colProp = null;
    boolean isNullValue = false;
    boolean writeLog = true;
    long coltime = 0L;
    long rowtime = 0L;
    long now = 0L;
    int col = 0;
    int row = 0;
    int i = 0;

    BufferedWriter bw = null;

    if (isDEBUGON) {
      try {
        // logDir is joined directly to the file name, so it needs its trailing separator.
        bw = new BufferedWriter(new FileWriter(logDir + "wqcmd.log"));
      } catch (IOException iex) {
        this.message.addElement(Message.cwq8511E(this.locale, System.getProperty("user.dir") + System.getProperty("file.separator")));
        writeLog = false;
      }
    }
    try
    {
      ResultSetMetaData rsmd = rs.getMetaData();
      col = rsmd.getColumnCount();
      // The data is replaced before any row is read, so an early failure still returns the new,
      // partly filled table.
      this.data = new WQMLData(col);
      this.data.setSql(sql);
      now = System.currentTimeMillis();
      for (i = 1; i <= col; i++) {
        colProp = this.data.newColDef();
        // An empty metadata name leaves "name" unset; a name that parses as an int, such as 1,
        // becomes COL1.
        if (!rsmd.getColumnName(i).equals("")) {
          colProp.put("name", rsmd.getColumnName(i));
          try {
            Integer.parseInt((String)colProp.get("name"));
            colProp
              .put("name", "COL" + colProp.get("name"));
          } catch (NumberFormatException e) {
          }
        }
        colProp.put("type", rsmd.getColumnTypeName(i).toUpperCase());
        colProp.put("typeint", new Integer(rsmd.getColumnType(i)));
        colProp.put("precision", new Integer(rsmd.getPrecision(i)));
        colProp.put("scale", new Integer(rsmd.getScale(i)));
        colProp.put("displaysize", new Integer(rsmd.getColumnDisplaySize(i)));
        this.data.addColDef(colProp);
      }
      rowtime = System.currentTimeMillis();
      // When debug is on and the log opened, each log line holds tab-separated elapsed
      // milliseconds for the steps of one row.
      while (rs.next()) {
        if ((writeLog) && (isDEBUGON)) {
          try {
            bw.write((System.currentTimeMillis() - rowtime) + "\t");
          } catch (IOException e) {
          }
        }
        isNullValue = false;
        row++;
        // Checked after rs.next() has already moved to a row, so the row fetched when the limit
        // trips is not stored. With timeout 30 reading stops once 30000 ms have passed since the
        // metadata was read.
        if ((timeout > 0) && (System.currentTimeMillis() > now + timeout * 1000))
        {
          this.message.addElement(Message.cwq8512E(this.locale, this.data.getRowCount()));
          break;
        }if ((maxRows > 0L) && (this.data.getRowCount() >= maxRows)) {
          break;
        }
        for (i = 1; i <= col; i++) {
          if ((writeLog) && (isDEBUGON)) {
            coltime = System.currentTimeMillis();
          }
          String colType = (String)this.data.getColumnDef(i - 1).get("type");
          if ((writeLog) && (isDEBUGON)) {
            try {
              bw.write((System.currentTimeMillis() - coltime) + "\t");
            } catch (IOException e) {
            }
            coltime = System.currentTimeMillis();
          }

          if (colType.equals("TIME"))
          {
            Time t = rs.getTime(i);
            if ((writeLog) && (isDEBUGON)) {
              try {
                bw.write((System.currentTimeMillis() - coltime) + "\t");
              } catch (IOException e) {
              }
            }
            if (rs.wasNull())
            {
              isNullValue = true;
            }
            else {
              colVal = new StringBuffer(8);
              colVal.append(new SimpleDateFormat("HH.mm.ss").format(t));
            }
          } else if (colType.equals("DATE"))
          {
            java.sql.Date d = rs.getDate(i);
            if ((writeLog) && (isDEBUGON)) {
              try {
                bw.write((System.currentTimeMillis() - coltime) + "\t");
              } catch (IOException e) {
              }
            }
            if (rs.wasNull())
            {
              isNullValue = true;
            }
            else {
              colVal = new StringBuffer(10);
              colVal.append(new SimpleDateFormat("yyyy-MM-dd").format(d));
            }
          } else if (colType.equals("TIMESTAMP"))
          {
            Timestamp ts = rs.getTimestamp(i);
            if ((writeLog) && (isDEBUGON)) {
              try {
                bw.write((System.currentTimeMillis() - coltime) + "\t");
              } catch (IOException e) {
              }
            }
            if (!rs.wasNull()) {
              colVal = new StringBuffer(26);
              // getNanos is cut to microseconds and left-padded to six digits: 123456789 ns gives
              // "123456", 5000 ns gives "5" and then "000005", and 999 ns or less gives "000000".
              String n = new Integer(ts.getNanos()).toString();
              if (n.length() > 3)
                n = n.substring(0, n.length() - 3);
              else {
                n = "0";
              }
              int nLen = 6 - n.length();
              for (int j = 0; j < nLen; j++) {
                n = "0" + n;
              }
              colVal.append(new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.").format(ts) + n);
            }
            else
            {
              isNullValue = true;
            }
          } else if ((colType.equals("BLOB")) || (colType.equals("CLOB")))
          {
            // The stream is fetched only so wasNull can report the column's null state; its
            // content is never read.
            rs.getBinaryStream(i);
            if ((writeLog) && (isDEBUGON)) {
              try {
                bw.write((System.currentTimeMillis() - coltime) + "\t");
              } catch (IOException e) {
              }
            }
            if (rs.wasNull())
            {
              isNullValue = true;
            }
            else {
              colVal = new StringBuffer(18);
              colVal.append(msgMgr.get("lobOmitted"));
            }
          }
          else {
            // If getString returns null the buffer holds the text "null", but wasNull then marks
            // the cell null and its stored value becomes empty.
            colVal = new StringBuffer(((Integer)this.data.getColumnDef(i - 1).get("displaysize")).intValue());
            colVal.append(rs.getString(i));
            if ((writeLog) && (isDEBUGON)) {
              try {
                bw.write((System.currentTimeMillis() - coltime) + "\t");
              } catch (IOException e) {
              }
            }
            if (rs.wasNull()) {
              isNullValue = true;
            }
          }
          if ((writeLog) && (isDEBUGON)) {
            coltime = System.currentTimeMillis();
          }
          colProp = new Properties();
          // Null cells keep an empty value plus the "null" marker that every export checks.
          if (isNullValue) {
            colProp.put("null", "1");
            colProp.put("value", "");
          }
          else {
            // trim strips leading and trailing whitespace, such as the padding of fixed-length
            // character columns.
            colProp.put("value", colVal.toString().trim());
          }
          if ((writeLog) && (isDEBUGON)) {
            try {
              bw.write((System.currentTimeMillis() - coltime) + "\t");
            } catch (IOException e) {
            }
            coltime = System.currentTimeMillis();
          }
          this.data.addRowData(colProp);
          if ((writeLog) && (isDEBUGON)) {
            try {
              bw.write((System.currentTimeMillis() - coltime) + "\t");
            } catch (IOException e) {
            }
          }
          isNullValue = false;
        }

        if ((writeLog) && (isDEBUGON)) {
          coltime = System.currentTimeMillis();
        }
        // Commits the cells added with addRowData as one row.
        this.data.addRow();
        if ((writeLog) && (isDEBUGON)) {
          try {
            bw.write((System.currentTimeMillis() - coltime) + "\t");
          } catch (IOException e) {
          }
        }
        if ((writeLog) && (isDEBUGON)) {
          try {
            bw.write((System.currentTimeMillis() - rowtime) + "\n");
          } catch (IOException e) {
          }
          rowtime = System.currentTimeMillis();
        }
      }
    }
    catch (OutOfMemoryError oex) {
      // row counts the rows fetched and i is the 1-based column being read when memory ran out;
      // the rows read so far are still returned, and finally still closes the log.
      this.message.addElement(Message.cwq8513E(this.locale, row, i));
      return this.data;
    } catch (SQLException ex) {
      // An SQL failure partway through also returns the rows read before it.
      this.message.addElement(Message.cwq8514E(this.locale, ex.getMessage()));
      return this.data;
    } finally {
      if ((writeLog) && (isDEBUGON)) {
        try {
          bw.close();
        }
        catch (IOException e) {
        }
      }
    }
    // Added only when the loop ends normally, after a timeout or after the maxRows limit.
    this.message.addElement(Message.cwq8515I(this.locale, this.data.getRowCount(), this.data.getColumnCount()));
    return this.data;
  }

  /**
   * Parses delimited text line by line; a quoted value may go on past a line break. Only the
   * first character of fieldDelim and valueDelim is used. fieldDelim must not be empty, and an
   * empty valueDelim turns quoting off. With includeHeader, the first line gives column names.
   * Otherwise its values create unnamed column definitions.
   */
  public final WQMLData importTextDelimited(String importData, boolean quick, String fieldDelim, String valueDelim, boolean includeHeader, int startRow, int endRow)
  {
    this.data = new WQMLData();
    try
    {
      StringReader sreader = new StringReader(importData);
      BufferedReader breader = new BufferedReader(sreader);
      String curLine = new String();
      Properties cd = new Properties();

      int startPos = 0;
      int rowCounter = 0;
      int colCounter = 0;

      char fieldD = fieldDelim.toCharArray()[0];
      boolean delimiter = true;
      char valueD = ' ';
      if (valueDelim.equals(""))
        delimiter = false;
      else {
        valueD = valueDelim.toCharArray()[0];
      }
      // These flags carry from line to line: beginValue marks that the next character starts a
      // value, and valueDelimited that the current value opened with valueD.
      boolean eof = false, beginValue = true, valueDelimited = true;
      while ((!eof) && ((curLine = breader.readLine()) != null)) {
        rowCounter++;

        int j = 0;
        // The loop goes on past the line end while a quoted value is open, so the join below can
        // pull in further lines.
        while ((j < curLine.length()) || ((!beginValue) && (valueDelimited))) {
          if (beginValue) {
            startPos = j;
            valueDelimited = false;
            if ((delimiter) && (curLine.charAt(j) == valueD)) {
              startPos++;
              j++;
              valueDelimited = true;
            }
            beginValue = false;
          }
          // A quoted value that goes on past the end of the line takes in the next line.
          if (j >= curLine.length()) {
            String nextLine = breader.readLine();
            // With no more input the unterminated quoted value is not stored; cells taken earlier
            // on the line remain.
            if (nextLine == null)
              break;
            // The joined text keeps the line break inside the value, and rowCounter is not
            // advanced for the added line.
            curLine = curLine + "\n" + nextLine;
          }
          if ((!valueDelimited) || (curLine.charAt(j) != valueD)) {
            // An unquoted value ends at a field delimiter or at the last character of the line.
            if ((!valueDelimited) && ((curLine.charAt(j) == fieldD) || (j == curLine.length() - 1)))
            {
              // At the last character, unless it is the delimiter, j steps past it so the
              // substring includes it: in "a,b" the second value runs from 2 to 3 and gives b. A
              // trailing delimiter, as in "a,", yields no empty last value.
              if ((j == curLine.length() - 1) && (curLine.charAt(j) != fieldD)) {
                j++;
              }
              // On the header line each value becomes a column name instead of a cell.
              if ((includeHeader) && (rowCounter == 1)) {
                cd = this.data.newColDef();
                cd.put("name", curLine.substring(startPos, j));
                this.data.addColDef(cd);
              } else {
                // Without a header, each unquoted value on the first line also adds an unnamed
                // definition, so that line sets the column count.
                if ((!includeHeader) && (rowCounter == 1)) {
                  cd = this.data.newColDef();
                  this.data.addColDef(cd);
                }
                cd = new Properties();
                cd.put("value", curLine.substring(startPos, j));
                this.data.addRowData(cd);

                // getCurRowSize() - 1 is the index of the cell just added; cells beyond the known
                // columns are not measured.
                if (this.data.getCurRowSize() - 1 < this.data.getColumnCount()) {
                  Properties def = this.data.getColumnDef(this.data.getCurRowSize() - 1);
                  if (((String)cd.get("value")).length() > 
                    ((Integer)def.get("displaysize")).intValue())
                  {
                    def.put("displaysize", new Integer(((String)cd.get("value")).length()));
                  }
                }
              }
              beginValue = true;
            }
            j++;
          } else if ((j + 1 < curLine.length()) && (curLine.charAt(j + 1) == valueD))
          {
            // A doubled valueD inside a quoted value is an escaped delimiter: both characters are
            // skipped here and delimDereference later collapses them into one.
            j++;
            j++;
          } else if ((j + 1 >= curLine.length()) || 
            (curLine.charAt(j + 1) == fieldD))
          {
            // valueD here closes the quoted value at the line end or just before a field
            // delimiter; the stored text runs from after the opening delimiter up to this one.
            if ((includeHeader) && (rowCounter == 1)) {
              cd = this.data.newColDef();
              cd.put("name", 
                delimDereference(curLine.substring(startPos, j), valueD).toString());
              this.data.addColDef(cd);
            } else {
              cd = new Properties();
              cd.put("value", delimDereference(curLine.substring(startPos, j), valueD).toString());
              this.data.addRowData(cd);

              if (this.data.getCurRowSize() - 1 < this.data.getColumnCount())
              {
                Properties def = this.data.getColumnDef(this.data.getCurRowSize() - 1);
                if (((String)cd.get("value")).length() > 
                  ((Integer)def.get("displaysize")).intValue()) {
                  def.put("displaysize", new Integer(((String)cd.get("value")).length()));
                }
              }
            }
            // The two increments step over the closing valueD and the field delimiter after it.
            j++;
            beginValue = true;
            j++;
          } else {
            // A closing value delimiter that is not followed by a field delimiter ends the line
            this.message.addElement(Message.cwq8516E(this.locale, rowCounter, j));
            beginValue = true;
            // resetRow is called before the rest of the line is abandoned, and the outer loop then
            // moves on to the next line.
            this.data.resetRow();
            break;
          }
        }

        // The first line's column count is the baseline that later lines are padded or extended
        // to.
        if (rowCounter == 1) {
          colCounter = this.data.getColumnCount();
        }

        if ((!includeHeader) || (rowCounter > 1))
        {
          // An empty line produces no cells and so adds no row.
          if (this.data.getCurRowSize() > 0) {
            if (this.data.getCurRowSize() == colCounter)
            {
              this.data.addRow();
            } else if (this.data.getCurRowSize() < colCounter) {
              // Short lines are padded with empty, non-null cells: with 3 columns, "a,b" gets one
              // empty third cell.
              int missing = colCounter - this.data.getCurRowSize();
              for (int f = 0; f < missing; f++) {
                cd = new Properties();
                cd.put("value", "");
                this.data.addRowData(cd);
              }
              this.data.addRow();
            } else if (this.data.getCurRowSize() > colCounter) {
              // Extra cells get new definitions named COLUMN_ plus their 1-based column number:
              // with 2 columns and 3 cells the new one is COLUMN_3 with displaysize 8 and order 3.
              // This also covers quoted first-line values when there is no header.
              int extra = this.data.getCurRowSize() - colCounter;
              int f = 1;
              while (f <= extra) {
                cd = this.data.newColDef();
                cd.put("name", 
                  "COLUMN_" + (colCounter + f));
                cd.put("displaysize", 
                  new Integer(((String)cd.get("name")).length()));
                cd.put("order", new Integer(colCounter + f));
                this.data.addColDef(cd);
                f++;
              }
              colCounter += extra;
              this.data.addRow();
            }
          }
        }
      }
      sreader.close();
    } catch (FileNotFoundException fnfex) {
      this.message.addElement(Message.cwq8517E(this.locale, fnfex.getMessage()));
    } catch (IOException iex) {
      this.message.addElement(Message.cwq8518E(this.locale, iex.getMessage()));
    }
    // Added even after an I/O failure, with the column count before the row count.
    this.message.addElement(Message.cwq8519I(this.locale, this.data.getColumnCount(), this.data.getRowCount()));

    return this.data;
  }

  /**
   * Parses a WQML file, read as UTF-8, into a fresh WQMLData. Failing to open the file prints to
   * standard output, while parse failures become messages inside parseXML.
   */
  public final WQMLData importXML(File fileWQML)
  {
    this.data = new WQMLData();
    try {
      InputSource input = new InputSource(new BufferedReader(new InputStreamReader(new FileInputStream(fileWQML), "UTF-8")));
      parseXML(input);
    } catch (Exception e) {
      System.out.println("importXML: Exception = " + e.getMessage());
    }

    return this.data;
  }

  /**
   * Parses WQML held in a string; characters are read directly, so any encoding named in the
   * declaration plays no part.
   */
  public final WQMLData importXML(String strWQML)
  {
    this.data = new WQMLData();
    StringReader strReader = new StringReader(strWQML);
    InputSource input = new InputSource(strReader);
    parseXML(input);

    return this.data;
  }

  /**
   * Parses from an InputSource that the caller has already set up, into a fresh WQMLData.
   */
  public final WQMLData importXML(InputSource input)
  {
    this.data = new WQMLData();
    parseXML(input);

    return this.data;
  }

  /**
   * Like importXML, but sets xmlQuick so parsing stops once the column definitions or the first
   * row closes, whichever comes first. If the file can't be opened the flag is never set.
   */
  public final WQMLData importXMLColDef(File fileWQML)
  {
    this.data = new WQMLData();
    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileWQML), "UTF-8"));
      InputSource input = new InputSource(br);
      this.xmlQuick = true;
      parseXML(input);
    } catch (Exception e) {
      System.out.println("importXMLColDef: Exception = " + e.getMessage());
    }

    return this.data;
  }

  public final WQMLData importXMLColDef(String strWQML)
  {
    this.data = new WQMLData();
    StringReader strReader = new StringReader(strWQML);
    InputSource input = new InputSource(strReader);
    // The flag must be set before parseXML, which reads it in endElement and clears it on return.
    this.xmlQuick = true;
    parseXML(input);

    return this.data;
  }

  public final WQMLData importXMLColDef(InputSource input)
  {
    this.data = new WQMLData();
    this.xmlQuick = true;
    parseXML(input);

    return this.data;
  }

  public final boolean isError()
  {
    return this.error;
  }

  /**
   * Returns the microsecond part of d as six digits, the same form importResultSet writes for
   * timestamps. A Date holds only milliseconds, so 250 ms becomes 250000000 ns and then "250000",
   * and 0 ms gives "000000".
   */
  private final String miliSec(Date d)
  {
    Timestamp t = new Timestamp(d.getTime());
    String n = new Integer(t.getNanos()).toString();
    if (n.length() > 3)
      n = n.substring(0, n.length() - 3);
    else {
      n = "0";
    }
    int nLen = 6 - n.length();
    for (int j = 0; j < nLen; j++) {
      n = "0" + n;
    }
    return n;
  }

  private final String msgImportAborted()
  {
    // Returns the text stored under "msg" in the message's properties.
    return Message.cwq8523E(this.locale).getProperty("msg");
  }

  private final String msgInvalidDelimitedFields(boolean notHeader, int rowCounter, int lineCounter)
  {
    // The header variant is picked only for row 0 when notHeader is false; every other case cites
    // lineCounter.
    if ((rowCounter == 0) && (!notHeader))
      return Message.cwq8524E(this.locale).getProperty("msg");
    return Message.cwq8525E(this.locale, lineCounter).getProperty("msg");
  }

  private final String msgInvalidDelimitedValues(boolean notHeader, int rowCounter, int lineCounter)
  {
    if ((rowCounter == 0) && (!notHeader))
      return Message.cwq8526E(this.locale).getProperty("msg");
    return Message.cwq8527E(this.locale, lineCounter).getProperty("msg");
  }

  /**
   * Runs a SAX 1 parse with this object as the DocumentHandler, so the callbacks fill data. Each
   * kind of failure adds its own message, and SAXParseException is caught before SAXException
   * because it extends it.
   */
  private final void parseXML(InputSource input)
  {
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // External entities are not needed for WQML documents
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser sp = spf.newSAXParser();
      // getParser gives the SAX 1 Parser interface, which takes a DocumentHandler rather than a
      // ContentHandler.
      Parser parser = sp.getParser();
      parser.setDocumentHandler(this);
      parser.parse(input);
    } catch (SAXParseException err) {
      this.message.addElement(Message.cwq8506E(this.locale, err.getMessage()));
    } catch (SAXException e) {
      // In quick mode every SAXException that isn't a parse error goes unreported, the expected
      // "quick" stop among them.
      if (!this.xmlQuick)
        this.message.addElement(Message.cwq8507E(this.locale, e.getMessage()));
    }
    catch (Exception ex)
    {
      this.message.addElement(Message.cwq8508E(this.locale, ex.getMessage()));
    }
    catch (Throwable t)
    {
      // Throwable also covers errors such as OutOfMemoryError raised while parsing.
      this.message.addElement(Message.cwq8509E(this.locale, t.getMessage()));
    }
    // Only importXMLColDef parses quick, and only for its own parse.
    this.xmlQuick = false;
  }

  /**
   * Processing instructions, xml-stylesheet included, are ignored.
   */
  public final void processingInstruction(String target, String data)
    throws SAXException
  {
  }

  /**
   * Turns text entered by users back into the stored forms that the export and write methods read:
   * yyyy-MM-dd dates, HH.mm.ss times, timestamps with six fraction digits, and plain-digit
   * numbers. Only columns with an "include" entry are touched, and each converted cell is marked
   * "reformated" so a later call skips it. A column's "format" entry, when present, is the parse
   * pattern; otherwise the locale's SHORT style or NumberFormat is used. Every row must hold a
   * cell for each column, and every definition a "type".
   */
  public final void reformat(WQMLData data, String nullValue, Locale locale)
  {
    Properties errorInRow = new Properties();
    Vector cols = new Vector();
    Vector problemInRow = new Vector();
    // The problem list is emptied at the start and replaced by the new list at the end.
    data.setProblemRow(new Vector());
    String type = new String();
    String format = new String();
    for (int rows = 0; rows < data.getRowCount(); rows++) {
      Vector aRow = data.getRow(rows);
      // Rows are recorded zero-based here, while the messages below cite them 1-based.
      errorInRow.put("row", new Integer(rows));
      for (int col = 0; col < data.getColumnCount(); col++) {
        Properties prop = (Properties)aRow.elementAt(col);
        Properties coldefprop = data.getColumnDef(col);

        type = ((String)coldefprop.get("type")).toLowerCase();
        format = (String)coldefprop.get("format");
        try
        {
          if ((prop.get("reformated") == null) && (coldefprop.get("include") != null)) {
            Date d;
            // A nullValue match only adds the null marker; the value stays and the cell is not
            // marked reformated, so a later call checks it again.
            if (((String)prop.get("value")).equals(nullValue))
              prop.put("null", "1");
            else if (type.equals("date"))
            {
              DateFormat df;
              if (format != null) {
                // With a format such as dd.MM.yyyy, the input is read by that pattern and then
                // rewritten as yyyy-MM-dd.
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                d = sdf.parse((String)prop.get("value"));
              } else {
                df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
                d = df.parse((String)prop.get("value"));
              }
              prop.put("value", (new SimpleDateFormat("yyyy-MM-dd")).format(d));
              prop.put("reformated", "true");
            } else if (type.equals("time"))
            {
              DateFormat df;
              if (format != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                d = sdf.parse((String)prop.get("value"));
              } else {
                df = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
                d = df.parse((String)prop.get("value"));
              }
              prop.put("value", (new SimpleDateFormat("HH.mm.ss")).format(d));
              prop.put("reformated", "true");
            } else if (type.equals("timestamp"))
            {
              DateFormat df;
              if (format != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                d = sdf.parse((String)prop.get("value"));
              } else {
                df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
                d = df.parse((String)prop.get("value"));
              }
              // The fraction comes from miliSec, so only millisecond precision survives the round
              // trip.
              prop.put("value", new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.").format(d) + miliSec(d));
              prop.put("reformated", "true");
            } else if ((type.equals("integer")) || 
              (type.equals("smallint")) || 
              (type.equals("bigint")) || 
              (type.equals("real")) || 
              (type.equals("float")) || 
              (type.equals("double")) || 
              (type.equals("decimal")) || 
              (type.equals("numeric")))
            {
              NumberFormat nf;
              if (format != null) {
                DecimalFormat df = new DecimalFormat(format);
                // The parsed Number is written in plain digits. In an English locale, "1,234"
                // becomes "1234" and "1,234.50" becomes "1234.5".
                prop.put("value", new BigDecimal(df.parse((String)prop.get("value")).toString()).toPlainString());
                prop.put("reformated", "true");
              } else {
                nf = NumberFormat.getInstance(locale);
                // NumberFormat.parse reads from the start and stops at the first character it
                // can't use, so trailing text is ignored; a value with no leading number throws
                // ParseException.
                prop.put("value", new BigDecimal(nf.parse((String)prop.get("value")).toString()).toPlainString());
                prop.put("reformated", "true");
              }
            }
          }
        } catch (ParseException ex) {
          // Row and column are cited 1-based; the column is recorded for this row's problem entry,
          // and the error flag is raised.
          this.message.addElement(Message.cwq8520E(locale, ex.getMessage(), rows + 1, col + 1));
          cols.addElement(new Integer(col));
          setError();
        }
        catch (IllegalArgumentException iaex) {
          // An invalid pattern in the column's "format" entry, given to SimpleDateFormat or
          // DecimalFormat, raises IllegalArgumentException.
          this.message.addElement(Message.cwq8521E(locale, col + 1, iaex.getMessage()));
          cols.addElement(new Integer(col));
          setError();
        }
      }
      if (cols.size() > 0) {
        errorInRow.put("cols", cols);
        problemInRow.addElement(errorInRow);
      }
      // New objects for each row keep every stored problem entry separate from the next row's.
      cols = new Vector();
      errorInRow = new Properties();
    }
    data.setProblemRow(problemInRow);
  }

  /**
   * Drops newlines, carriage returns and tabs and keeps only the first space of each run: "a  b\n
   * c" gives "a b c", since a removed newline doesn't end a run of spaces.
   */
  private final String removeSpace(String str)
  {
    StringBuffer sb = new StringBuffer(str.length());
    int addSpace = 0;

    for (int sp = 0; sp < str.length(); sp++) {
      if ((str.charAt(sp) != '\n') && (str.charAt(sp) != '\r') && (str.charAt(sp) != '\t')) {
        if (str.charAt(sp) == ' ')
          addSpace++;
        else {
          addSpace = 0;
        }
        if (addSpace < 2)
          sb.append(str.charAt(sp));
      }
    }
    return sb.toString();
  }

  /**
   * Strips one vdel from each end when present, so "\"x\"" gives x; str must not be empty.
   */
  private final String removeValDel(String str, char vdel)
  {
    int startPos = 0;
    if (str.charAt(startPos) == vdel) {
      startPos++;
    }
    int endPos = str.length() - 1;
    if (str.charAt(endPos) == vdel) {
      endPos--;
    }
    return str.substring(startPos, endPos + 1);
  }

  /**
   * Escapes the five XML special characters in a single pass, each input character giving at most
   * one entity, with the same mapping xmlDereference uses.
   */
  private final String replaceChar(String str)
  {
    StringBuffer cleanString = new StringBuffer(str.length());

    for (int sp = 0; sp < str.length(); sp++) {
      if (str.charAt(sp) == '"')
        cleanString.append("&quot;");
      else if (str.charAt(sp) == '&')
        cleanString.append("&amp;");
      else if (str.charAt(sp) == '\'')
        cleanString.append("&apos;");
      else if (str.charAt(sp) == '<')
        cleanString.append("&lt;");
      else if (str.charAt(sp) == '>')
        cleanString.append("&gt;");
      else {
        cleanString.append(str.charAt(sp));
      }
    }

    return cleanString.toString();
  }

  /**
   * Replaces the table the SAX callbacks add to; any import call replaces it again.
   */
  public void setData(WQMLData d) {
    this.data = d; }

  public final void setDocumentLocator(Locator locator)
  {
  }

  public final void setError()
  {
    this.error = true;
  }

  /**
   * Later messages go into the given vector.
   */
  public final void setMessage(Vector newMessage) {
    this.message = newMessage; }

  public final void startDocument()
    throws SAXException
  {
    if (isDEBUGON) System.out.println("WQML.StartDocument()"); 
    // Only depth and the COLDEF flag are reset here; the row index, current element and text
    // buffer are reset by startElement as elements open.
    this.xmlLevel = 0;
    this.xmlHasColDef = false;
  }

  public final void startElement(String name, AttributeList atts)
    throws SAXException
  {
    // Each start tag starts a fresh text buffer, so text from a parent element before this child
    // is lost.
    this.xmlInsideElement = true;
    this.xmlCurrentData = new StringBuffer();

    this.xmlLevel += 1;
    if (this.xmlLevel == 1)
    {
      this.xmlCurrentElement = "";
    } else if (this.xmlLevel == 2) {
      // Any level-2 element other than COLDEF, SQL or MESSAGE is taken as a row, whatever its
      // name, and starts a fresh row.
      if ((!name.equals("COLDEF")) && (!name.equals("SQL")) && 
        (!name.equals("MESSAGE"))) {
        this.xmlCurrentElement = "ROW";
        this.data.resetRow();
        this.xmlCol = 0;
      } else {
        if (name.equals("COLDEF")) {
          this.xmlHasColDef = true;
        }
        this.xmlCurrentElement = name;
      }
    }
    else if (this.xmlLevel == 3) {
      // A level-3 element becomes a column definition when it sits under COLDEF, or when no COLDEF
      // has been seen and no row has been committed yet; anything else is a cell.
      if ((((this.data.getRowCount() == 0) && (this.xmlCol <= this.data.getColumnCount()))) && 
        (!this.xmlHasColDef) || (this.xmlCurrentElement.equals("COLDEF")))
      {
        Properties cd = this.data.newColDef();

        // The element name is the default column name, and a name attribute overrides it;
        // writeWQML's COLDEF entries rely on that, written as COL elements with a name attribute.
        cd.put("name", name);

        for (int i = 0; (atts != null) && (i < atts.getLength()); i++) {
          String attsName = atts.getName(i);
          String attsValue = atts.getValue(i);

          if (attsName.equals("name")) {
            cd.put("name", attsValue);
          }
          else if ((!attsName.equals("order")) && 
            (!attsName.equals("precision")) && 
            (!attsName.equals("displaysize")) && 
            (!attsName.equals("scale")))
          {
            // Other attributes, such as type, are kept as strings.
            cd.put(attsName, attsValue);
          }
          else {
            try
            {
              // order, precision, displaysize and scale are kept as Integer because the exports
              // cast displaysize to Integer; a non-numeric value becomes 10.
              cd.put(attsName, new Integer(attsValue));
            } catch (Exception n) {
              cd.put(attsName, new Integer(10));
            }
          }
        }

        this.data.addColDef(cd);
      }
      else {
        // A cell's start clears the flag so it doesn't carry over from the previous cell; only an
        // attribute named null sets it.
        this.xmlIsNull = false;
        for (int i = 0; (atts != null) && (i < atts.getLength()); i++)
          if (atts.getName(i).equals("null"))
            this.xmlIsNull = true;
      }
    }
  }

  /**
   * Appends spaces up to length and never cuts: ("ab", 5) gives "ab   " and ("abcdef", 3) gives
   * "abcdef".
   */
  private final String stringPad(String str, int length)
  {
    StringBuffer retval = new StringBuffer(length);
    retval.append(str);

    for (int i = 0; i < length - str.length(); i++) {
      retval.append(" ");
    }
    return retval.toString();
  }

  /**
   * Repeats str length times; a length of zero gives an empty string.
   */
  private final String stringRepeat(String str, int length)
  {
    StringBuffer retval = new StringBuffer(length);

    for (int i = 0; i < length; i++)
      retval.append(str);
    return retval.toString();
  }

  /**
   * Strips spaces, newlines, carriage returns and tabs from both ends; str must contain at least
   * one other character.
   */
  private final String trimField(String str)
  {
    int startPos = 0;
    for (; (str.charAt(startPos) == ' ') || (str.charAt(startPos) == '\n') || 
      (str.charAt(startPos) == '\r') || 
      (str.charAt(startPos) == '\t'); 
      startPos++);
    int endPos = str.length() - 1;
    for (; (str.charAt(endPos) == ' ') || (str.charAt(endPos) == '\n') || 
      (str.charAt(endPos) == '\r') || 
      (str.charAt(endPos) == '\t'); 
      endPos--);
    return str.substring(startPos, endPos + 1);
  }

  /**
   * Writes the data as a UTF-8 WQML file that importXML can read back: MESSAGE and SQL text, a
   * COLDEF list, then ROW elements numbered from 1. Only columns with an "include" entry are
   * written, in both definitions and rows. startRow and endRow are 1-based and inclusive, and -1
   * for both writes every row. A column with a "match" entry keeps only rows whose value equals
   * it. The method returns null in every case; an I/O failure adds a message and closes the
   * stream.
   */
  public final StringBuffer writeWQML(WQMLData wqmlData, String filename, int startRow, int endRow)
  {
    StringBuffer retval = null;
    OutputStreamWriter bw = null;
    try
    {
      bw = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");
      bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
      bw.write("<!-- Sample Data Utility \n");
      bw.write("     Web Query Markup Language (WQML) \n");
      bw.write("     Copyright 1999-2002, All Rights Reserved. \n");
      bw.write("-->\n");
      bw.write("<RESULTS>\n");
      // getMessage and getSql must not return null, since xmlDereference calls methods on its
      // argument.
      bw.write("\t<MESSAGE>" + xmlDereference(wqmlData.getMessage()) + "</MESSAGE>\n");
      bw.write("\t<SQL>" + xmlDereference(wqmlData.getSql()) + "</SQL>\n");
      // Estimates one row's size from the display sizes, counting 18 for each LOB column; it only
      // sizes the row buffer.
      int capacity = 0;

      bw.write("\t<COLDEF>\n");

      for (int i = 0; i < wqmlData.getColumnCount(); i++) {
        Properties prop = wqmlData.getColumnDef(i);
        if ((((String)prop.get("type")).equals("BLOB")) || 
          (((String)prop.get("type")).equals("CLOB")) || 
          (((String)prop.get("type")).equals("DBCLOB")))
        {
          capacity += 18;
        }
        else {
          capacity += ((Integer)prop.get("displaysize")).intValue();
        }

        if (prop.get("include") != null) {
          bw.write(
            "\t\t<COL name=\"" + xmlColName((String)prop.get("name")) + "\"" + " type=\"" + prop.get("type") + "\"" + " order=\"" + prop.get("order") + "\"" + " scale=\"" + prop.get("scale") + "\"" + " displaysize=\"" + prop.get("displaysize") + "\"" + " precision=\"" + prop.get("precision") + "\"" + ">" + "</COL>" + "\n");
        }
      }

      bw.write("\t</COLDEF>\n");
      // After the shift, -1 becomes the -2 sentinel for all rows, and a range of 2 to 3 selects
      // indexes 1 and 2, written as num 2 and 3.
      startRow--;
      endRow--;
      StringBuffer thisRow = new StringBuffer();
      boolean matchedRow = true;
      for (int row = 0; row < wqmlData.getRowCount(); row++) {
        if (((startRow == -2) && (endRow == -2)) || ((row >= startRow) && (row <= endRow))) {
          Vector aRow = wqmlData.getRow(row);
          thisRow = new StringBuffer(capacity);
          thisRow.append("\t<ROW num=\"" + (row + 1) + "\">\n");

          matchedRow = true;
          // The loop stops at the first failed match, so a row is written only when every match
          // column agrees; a partly built row is dropped.
          for (int col = 0; (col < wqmlData.getColumnCount()) && (matchedRow); col++) {
            try {
              Properties prop = (Properties)aRow.elementAt(col);
              Properties coldefprop = wqmlData.getColumnDef(col);
              if ((coldefprop.get("match") != null) && 
                (!((String)coldefprop.get("match")).equals(prop.get("value"))))
              {
                matchedRow = false;
              }

              if (coldefprop.get("include") != null) {
                thisRow.append("\t\t<COL name=\"" + coldefprop.get("name") + "\"");
                if (prop.get("null") != null) {
                  thisRow.append(" null=\"1\">");
                }
                else {
                  thisRow.append(">" + xmlDereference((String)prop.get("value")));
                }
                thisRow.append("</COL>\n");
              }
            } catch (ArrayIndexOutOfBoundsException aex) {
              Properties coldefprop = wqmlData.getColumnDef(col);
              thisRow.append("\t\t<COL name=\"" + coldefprop.get("name") + "\"");
              thisRow.append(" null=\"1\">");
              thisRow.append("</COL>\n");
            }
          }

          thisRow.append("\t</ROW>\n");
          if (matchedRow) {
            bw.write(thisRow.toString());
          }
          matchedRow = true;
        }
      }

      bw.write("</RESULTS>\n");
      // Closing flushes the writer, so the file is complete only once this returns.
      bw.close();
      return retval;
    }
    catch (IOException ex) {
      this.message.addElement(Message.cwq8522E(this.locale, ex.getMessage()));
      try {
        if (bw != null)
          bw.close();
      } catch (IOException e) {
      }
    }
    return retval;
  }

  /**
   * Replaces spaces and slashes with underscores so the name can be written as an XML name: "unit
   * price/qty" gives "unit_price_qty"; other characters pass through unchanged.
   */
  public static final String xmlColName(String str)
  {
    StringBuffer retval = new StringBuffer(str.length());
    char thisChar = ' ';

    for (int i = 0; i < str.length(); i++) {
      thisChar = str.charAt(i);
      if ((thisChar == ' ') || (thisChar == '/')) {
        retval.append("_");
      }
      else
        retval.append(thisChar);
    }
    return retval.toString();
  }

  /**
   * Escapes the five XML special characters. Ampersands go first, and the search resumes after
   * each one, so entities added later are not escaped again. a<b & 'c' gives a&lt;b &amp;
   * &apos;c&apos;. str must not be null.
   */
  public static final String xmlDereference(String str)
  {
    int pos = 0;
    int spos = 0;
    String retval = str;
    boolean searching = true;
    while (searching) {
      if ((pos = retval.indexOf("&", spos)) != -1) {
        retval = retval.substring(0, pos) + "&amp;" + retval.substring(pos + 1, retval.length());
        spos = pos + 1;
      } else {
        searching = false;
      }
    }
    searching = true;
    while (searching) {
      // Each pass searches from the start, but the replaced character is gone and the entities
      // added hold none of the four characters, so the loop ends once none remain.
      if ((pos = retval.indexOf("<")) != -1) {
        retval = retval.substring(0, pos) + "&lt;" + retval.substring(pos + 1, retval.length());
      }
      else if ((pos = retval.indexOf(">")) != -1) {
        retval = retval.substring(0, pos) + "&gt;" + retval.substring(pos + 1, retval.length());
      }
      else if ((pos = retval.indexOf("'")) != -1) {
        retval = retval.substring(0, pos) + "&apos;" + retval.substring(pos + 1, retval.length());
      }
      else if ((pos = retval.indexOf("\"")) != -1) {
        retval = retval.substring(0, pos) + "&quot;" + retval.substring(pos + 1, retval.length());
      }
      else {
        searching = false;
      }
    }
    return retval;
  }
}

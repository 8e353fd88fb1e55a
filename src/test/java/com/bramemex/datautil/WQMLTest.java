/*
 * Checks WQML's importers and exporters through WQMLData. Imports cover XML from a string or file,
 * a read of only the definitions, and delimited text with quoting and ragged lines. Exports cover
 * delimited and padded text, HTML, XML and XSL, plus a filtered WQML file and reformat of
 * locale-formatted values into stored forms. Most tests import DOC afresh, a two-column, two-row
 * document whose second NAME is null, and edit cells or definitions in place before exporting.
 * value and lastMsg read a cell's value and the newest message.
 */
package com.bramemex.datautil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WQMLTest
{
  static final String DOC = "<?xml version=\"1.0\"?>\n<RESULTS>\n"
    + "\t<MESSAGE>ok</MESSAGE>\n\t<SQL>SELECT ID, NAME FROM T</SQL>\n"
    + "\t<COLDEF>\n\t\t<COL name=\"ID\" type=\"INTEGER\" order=\"1\" displaysize=\"2\"></COL>\n"
    + "\t\t<COL name=\"NAME\" type=\"VARCHAR\" order=\"2\" displaysize=\"3\"></COL>\n\t</COLDEF>\n"
    + "\t<ROW><COL name=\"ID\">1</COL><COL name=\"NAME\">Alice</COL></ROW>\n"
    + "\t<ROW><COL name=\"ID\">2</COL><COL name=\"NAME\" null=\"1\"></COL></ROW>\n"
    + "</RESULTS>\n";

  @TempDir
  Path dir;

  static String value(WQMLData data, int row, int col)
  {
    return ((Properties)data.getRow(row).elementAt(col)).getProperty("value");
  }

  static String lastMsg(Vector messages)
  {
    return ((Properties)messages.lastElement()).getProperty("msg");
  }

  @Test
  void importXMLReadsColDefRowsAndNullCells() throws Exception
  {
    WQML wq = new WQML(false, Locale.US);
    WQMLData data = wq.importXML(DOC);
    assertEquals("SELECT ID, NAME FROM T", data.getSql());
    assertEquals("ok", data.getMessage());
    assertEquals(2, data.getColumnCount());
    assertEquals("INTEGER", data.getColumnDef(0).get("type"));
    // The declared display size 3 is widened to 5, the length of the longest NAME value.
    assertEquals(5, data.getColumnDef(1).get("displaysize"));
    assertEquals(2, data.getRowCount());
    assertEquals("Alice", value(data, 0, 1));
    assertEquals("1", ((Properties)data.getRow(1).elementAt(1)).get("null"));
    assertTrue(lastMsg(wq.getMessage()).startsWith("CWQ8510I"));

    File f = dir.resolve("rows.xml").toFile();
    // This file has no COLDEF, so column names come from the child element tags and display sizes
    // from the widest values; ID gets 2 because of 22.
    Files.writeString(f.toPath(), "<RESULTS><ROW><ID>1</ID><NAME>Al</NAME></ROW><ROW><ID>22</ID><NAME>Bo</NAME></ROW></RESULTS>");
    data = wq.importXML(f);
    assertEquals("NAME", data.getColumnDef(1).get("name"));
    assertEquals(2, data.getColumnDef(0).get("displaysize"));
    assertEquals("Bo", value(data, 1, 1));
  }

  @Test
  void importXMLQueuesAnErrorForAMalformedDocument()
  {
    WQML wq = new WQML(false, Locale.US);
    // The unclosed document queues an error, and the later import of DOC shows that the same WQML
    // still imports fully afterwards.
    wq.importXML("<RESULTS><ROW>");
    Properties m = (Properties)wq.getMessage().lastElement();
    assertEquals("1", m.get("type"));
    assertTrue(m.getProperty("msg").startsWith("CWQ8506E"));

    WQMLData data = wq.importXML(DOC);
    assertEquals(2, data.getColumnCount());
    assertEquals(2, data.getRowCount());
  }

  @Test
  void importXMLColDefReadsOnlyTheDefinitions()
  {
    WQML wq = new WQML(false, Locale.US);
    // Only definitions are read, and a later full import on the same WQML is unaffected by this
    // call.
    WQMLData data = wq.importXMLColDef(DOC);
    assertEquals(2, data.getColumnCount());
    assertEquals("NAME", data.getColumnDef(1).get("name"));
    assertEquals(0, data.getRowCount());

    data = wq.importXML(DOC);
    assertEquals(2, data.getColumnCount());
    assertEquals(2, data.getRowCount());
  }

  @Test
  void importTextDelimitedReadsHeaderQuotesShortAndLongLines()
  {
    WQML wq = new WQML(false, Locale.US);
    WQMLData data = wq.importTextDelimited("ID,\"NAME, FULL\"\n1,\"say \"\"hi\"\", ok\"\n2\n3,Bo,x\n", false, ",", "\"", true, 0, 0);
    assertEquals("NAME, FULL", data.getColumnDef(1).get("name"));
    assertEquals("say \"hi\", ok", value(data, 0, 1));
    assertEquals(12, data.getColumnDef(1).get("displaysize"));
    assertEquals("", value(data, 1, 1));
    assertEquals(3, data.getColumnCount());
    assertEquals("COLUMN_3", data.getColumnDef(2).get("name"));
    assertEquals("x", value(data, 2, 2));
    assertTrue(lastMsg(wq.getMessage()).startsWith("CWQ8519I"));

    // A quote followed by more text before the delimiter is refused. The error sits at index 1
    // because messages from the earlier import stay in the list.
    wq.importTextDelimited("ID\n\"a\"b\n", false, ",", "\"", true, 0, 0);
    assertTrue(((Properties)wq.getMessage().elementAt(1)).getProperty("msg").startsWith("CWQ8516E"));

    // Quoted fields may span lines, so x\ny and a lone newline stay inside their values. A
    // trailing empty field gives an empty value, and three rows result.
    data = wq.importTextDelimited("A,B,C\n1,2,\n3,\"x\ny\",z\n4,\"\n\",\n", false, ",", "\"", true, 0, 0);
    assertEquals(3, data.getColumnCount());
    assertEquals(3, data.getRowCount());
    assertEquals("2", value(data, 0, 1));
    assertEquals("x\ny", value(data, 1, 1));
    assertEquals("z", value(data, 1, 2));
    assertEquals("\n", value(data, 2, 1));
    assertEquals("", value(data, 2, 2));
  }

  @Test
  void exportDelimitedQuotesWhenNeededOrAlways()
  {
    WQML wq = new WQML(false, Locale.US);
    WQMLData data = wq.importXML(DOC);
    ((Properties)data.getRow(0).elementAt(1)).put("value", "Lee, \"Al\"");
    // The edited value holds both the delimiter and quotes, so it is wrapped and its quotes are
    // doubled; the null NAME prints the null text -.
    assertEquals("ID,NAME\n1,\"Lee, \"\"Al\"\"\"\n2,-\n",
      wq.exportDelimited(data, DateFormat.SHORT, ",", "\"", "-", false, true, false).toString());
    // With these flags the header is dropped and every non-null value is quoted, while the null
    // text still prints bare.
    assertEquals("\"1\";\"Lee, \"\"Al\"\"\"\n\"2\";-\n",
      wq.exportDelimited(data, DateFormat.SHORT, ";", "\"", "-", true, false, false).toString());
  }

  @Test
  void exportTextPadsColumnsAndFormatsForTheLocale()
  {
    WQML wq = new WQML(false, Locale.US);
    WQMLData data = wq.importXML(DOC);
    // Widths come from the display sizes, ID 2 and NAME 5, so IDNAME plus a space fills the header
    // line and the null text - is padded to 5 as well.
    assertEquals("IDNAME \n1 Alice\n2 -    \n", wq.exportText(data, DateFormat.SHORT, true, true, "-", false).toString());

    data.getColumnDef(0).put("type", "DECIMAL");
    ((Properties)data.getRow(0).elementAt(0)).put("value", "1234.5");
    // As a DECIMAL, 1234.5 gets US grouping as 1,234.5. This variant indents each line, underlines
    // the headings and spaces out the columns.
    assertEquals("\n     ID          NAME \n     -------     -----\n     1,234.5     Alice     \n     2           -         \n",
      wq.exportText(data, DateFormat.SHORT, true, false, "-", true).toString());
  }

  @Test
  void exportHTMLEscapesFormatsAndAlternatesRowColours()
  {
    WQML wq = new WQML(false, Locale.US);
    WQMLData data = wq.importXML(DOC);
    ((Properties)data.getRow(0).elementAt(1)).put("value", "<b>&");
    data.getColumnDef(0).put("type", "TIMESTAMP");
    ((Properties)data.getRow(0).elementAt(0)).put("value", "2024-01-02-23.59.59.999999");
    ((Properties)data.getRow(1).elementAt(0)).put("value", "2024-01-03-00.00.00.000000");
    // The TIMESTAMP shows 23:59 on its own day, so the microseconds are dropped rather than
    // rounded up to midnight.
    String html = wq.exportHTML(data, Locale.US, DateFormat.SHORT, "T", "", true, "(none)", "#EEEEEE", "#DDDDDD", "red", "2", "serif", true).toString();
    String ts = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US).format(new GregorianCalendar(2024, 0, 2, 23, 59).getTime());
    assertTrue(html.contains("face=\"serif\">" + ts + "</font>"));
    assertTrue(html.contains("<title>T</title>"));
    assertTrue(html.contains(">NAME</font>"));
    assertTrue(html.contains("&lt;b&gt;&amp;</font>"));
    // Row colours alternate, and the first data row takes the first colour.
    assertTrue(html.indexOf("<TR bgcolor=\"#EEEEEE\">") < html.indexOf("<TR bgcolor=\"#DDDDDD\">"));
    assertTrue(html.contains("face=\"serif\">(none)</font>"));
    assertTrue(html.endsWith("</table>\n</body>\n</html>\n"));
  }

  @Test
  void exportXMLWritesColDefRowsAndStylesheet()
  {
    WQML wq = new WQML(false, Locale.US);
    WQMLData data = wq.importXML(DOC);
    // The declaration and the stylesheet reference lead the output, and importing it again
    // restores names and values.
    String xml = wq.exportXML(data, Locale.US, DateFormat.SHORT, "UTF-8", null, "r.xsl", "", false).toString();
    assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>"));
    assertTrue(xml.contains("<?xml-stylesheet type=\"text/xsl\" href=\"r.xsl\"?>"));
    assertTrue(xml.contains("type=\"INTEGER\""));
    assertTrue(xml.contains("<COL name=\"NAME\">Alice</COL>"));
    WQMLData back = new WQML(false, Locale.US).importXML(xml);
    assertEquals("NAME", back.getColumnDef(1).get("name"));
    assertEquals("Alice", value(back, 0, 1));
  }

  @Test
  void exportXSLSelectsEachColumn()
  {
    WQML wq = new WQML(false, Locale.US);
    // Each column becomes an xsl:value-of that selects the element of its name.
    String xsl = wq.exportXSL(wq.importXML(DOC), "", null).toString();
    assertTrue(xsl.startsWith("<?xml  version=\"1.0\" standalone=\"yes\"?>"));
    assertTrue(xsl.contains("<xsl:value-of select =\"ID\"/>"));
    assertTrue(xsl.contains("<xsl:value-of select =\"NAME\"/>"));
  }

  @Test
  void writeWQMLWritesIncludedColumnsMatchedRowsInRange() throws Exception
  {
    WQML wq = new WQML(false, Locale.US);
    // No quote character is given, so the & in row 3 is plain data.
    WQMLData data = wq.importTextDelimited("ID,NAME,DEPT\n1,Al,A\n2,Bo,B\n3,Cy & Co,A\n4,Di,A\n", false, ",", "", true, 0, 0);
    data.setSql("SELECT * FROM T WHERE A < 'B'");
    // Only ID and NAME are written, and only rows whose DEPT matches A, which are IDs 1, 3 and 4.
    data.getColumnDef(0).put("include", "1");
    data.getColumnDef(1).put("include", "1");
    data.getColumnDef(2).put("match", "A");
    String file = dir.resolve("out.wqml").toString();
    // Together with the DEPT match, the range 2 to 4 leaves the rows with IDs 3 and 4; writeWQML
    // returns null for this write.
    assertNull(wq.writeWQML(data, file, 2, 4));

    WQMLData back = new WQML(false, Locale.US).importXML(new File(file));
    assertEquals("SELECT * FROM T WHERE A < 'B'", back.getSql());
    assertEquals(2, back.getColumnCount());
    assertEquals(2, back.getRowCount());
    // Reading the ampersand back shows it was written as well-formed XML.
    assertEquals("Cy & Co", value(back, 0, 1));
    assertEquals("4", value(back, 1, 0));
  }

  @Test
  void reformatTurnsLocaleValuesIntoStoredForms() throws Exception
  {
    // Date and time texts are made with the US SHORT styles when the test runs, so the document
    // matches whatever those styles produce.
    java.util.Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-01-02 15:04");
    String date = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).format(d);
    String time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US).format(d);
    // F carries its own pattern. In row 2 the word soon is the one unreadable DATE cell, and its -
    // in N equals the null text.
    String doc = "<RESULTS><COLDEF>"
      + "<COL name=\"D\" type=\"DATE\" include=\"1\"/><COL name=\"T\" type=\"TIME\" include=\"1\"/>"
      + "<COL name=\"N\" type=\"DECIMAL\" include=\"1\"/><COL name=\"F\" type=\"DATE\" format=\"dd.MM.yyyy\" include=\"1\"/>"
      + "</COLDEF><ROW><COL>" + date + "</COL><COL>" + time + "</COL><COL>1,234.5</COL><COL>02.01.2024</COL></ROW>"
      + "<ROW><COL>soon</COL><COL>" + time + "</COL><COL>-</COL><COL>03.01.2024</COL></ROW></RESULTS>";
    WQML wq = new WQML(false, Locale.US);
    WQMLData data = wq.importXML(doc);
    // Values are replaced in place by their stored forms: dashed dates, dotted times with seconds,
    // and decimals without grouping. F's pattern reads the day-first text.
    wq.reformat(data, "-", Locale.US);
    assertEquals("2024-01-02", value(data, 0, 0));
    assertEquals("15.04.00", value(data, 0, 1));
    assertEquals("1234.5", value(data, 0, 2));
    assertEquals("2024-01-02", value(data, 0, 3));
    assertEquals("1", ((Properties)data.getRow(1).elementAt(2)).get("null"));

    assertTrue(wq.isError());
    assertTrue(lastMsg(wq.getMessage()).startsWith("CWQ8520E"));
    // The one problem entry records the zero-based row 1 and column 0, the unreadable date; the -
    // became a null flag, not a problem.
    Properties problem = (Properties)data.getProblemRow().elementAt(0);
    assertEquals(1, data.getProblemRow().size());
    assertEquals(1, problem.get("row"));
    assertEquals(0, ((Vector)problem.get("cols")).elementAt(0));
  }
}

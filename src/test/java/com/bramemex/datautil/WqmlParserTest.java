/*
 * Checks WqmlParser's output formats on DOC, a five-column, three-row document with an escaped
 * ampersand, a null date and a decimal. The formats are HTML and Excel, padded and delimited text,
 * XML, WQML that parses back to itself, and XSL stylesheets applied by the JDK transformer to the
 * parser's own XML output. It also covers quick parsing, which stops at the column definitions.
 * Every parse overload must write the same text whether it reads a string, a file or an
 * InputSource.
 */
package com.bramemex.datautil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class WqmlParserTest
{
  static final String DOC = "<?xml version=\"1.0\"?>\n<RESULTS>\n<COLDEF>\n"
    + "<COL name=\"ID\" type=\"INTEGER\" order=\"1\" scale=\"0\" displaysize=\"2\" precision=\"4\"/>\n"
    + "<COL name=\"NAME\" type=\"VARCHAR\" order=\"2\" scale=\"0\" displaysize=\"4\" precision=\"8\"/>\n"
    + "<COL name=\"DEPT\" type=\"CHAR\" order=\"3\" scale=\"0\" displaysize=\"1\" precision=\"1\"/>\n"
    + "<COL name=\"HIRED\" type=\"DATE\" order=\"4\" scale=\"0\" displaysize=\"10\" precision=\"10\"/>\n"
    + "<COL name=\"PAY\" type=\"DECIMAL\" order=\"5\" scale=\"1\" displaysize=\"7\" precision=\"6\"/>\n"
    + "</COLDEF>\n"
    + "<ROW><COL>1</COL><COL>Ann</COL><COL>A</COL><COL>2024-01-02</COL><COL>1234.5</COL></ROW>\n"
    + "<ROW><COL>2</COL><COL>B&amp;C, D</COL><COL>B</COL><COL null=\"1\"/><COL>10</COL></ROW>\n"
    + "<ROW><COL>3</COL><COL>Cy</COL><COL>A</COL><COL>2023-05-06</COL><COL>7</COL></ROW>\n"
    + "</RESULTS>\n";

  @TempDir
  Path dir;

  static WqmlParser parser(int format)
  {
    WqmlParser p = new WqmlParser(Locale.US);
    p.setOutputFormat(format);
    return p;
  }

  /**
   * A positive order also marks the column included; order 0 leaves it out of the stylesheet's
   * output unless include is set later.
   */
  static Properties xslCol(String name, int order, String sort, String filter)
  {
    Properties p = new Properties();
    p.put("name", name);
    p.put("order", order);
    p.put("sort", sort);
    p.put("filter", filter);
    if (order > 0)
      p.put("include", "1");
    return p;
  }

  static String transform(String xsl, String xml) throws Exception
  {
    StringWriter out = new StringWriter();
    // Applies the stylesheet to the XML with the default TransformerFactory and returns the result
    // as text.
    TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(xsl)))
      .transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
    return out.toString();
  }

  @Test
  void htmlHasTitleHeadingsRowNumbersColoursNullsAndLocaleValues()
  {
    WqmlParser p = parser(WqmlParser.OUTPUT_HTML);
    p.setHtmlTitle("Staff");
    p.setHtmlRowColor1("#EEEEEE");
    p.setHtmlRowColor2("#DDDDDD");
    p.setNullValue("n/a");
    p.setLocaleReformat(true);
    String html = p.parse(DOC).toString();
    assertTrue(html.contains("<title>Staff</title>"));
    // The heading row takes colour 1 and has a leading Row column. Data rows then alternate
    // starting with colour 2, so row 1 is #DDDDDD and row 2 #EEEEEE.
    assertTrue(html.contains("<TD bgcolor=\"#EEEEEE\"><b>Row</b></TD>\n\t<TD bgcolor=\"#EEEEEE\"><b>ID</b></TD>"));
    assertTrue(html.contains("<TR bgcolor=\"#DDDDDD\">\n\t<TD><b>1</b></TD>"));
    assertTrue(html.contains("<TR bgcolor=\"#EEEEEE\">\n\t<TD><b>2</b></TD>"));
    // setLocaleReformat shows the stored date in US short form and 1234.5 as 1,234.5.
    assertTrue(html.contains("<TD>1/2/24</td>\n\t<TD>1,234.5</td>"));
    assertTrue(html.contains("<TD>n/a</td>"));
    // XML parsing unescapes the ampersand, and the HTML writer escapes it again.
    assertTrue(html.contains("<TD>B&amp;C, D</td>"));
    assertTrue(html.endsWith("</table>\n</body>\n</html>\n"));
    assertEquals(3, p.getRowCount());
    assertTrue(((Properties)p.getMessage().lastElement()).getProperty("msg").startsWith("CWQ8500I"));

    p = parser(WqmlParser.OUTPUT_HTML);
    p.setLocaleReformat(true);
    // The TIMESTAMP keeps its minute without rounding up the microseconds, and the dotted TIME is
    // read and shown in US short form.
    html = p.parse("<RESULTS><COLDEF><COL name=\"TS\" type=\"TIMESTAMP\"/><COL name=\"T\" type=\"TIME\"/></COLDEF>"
      + "<ROW><COL>2024-01-02-23.59.59.999999</COL><COL>13.05.00</COL></ROW></RESULTS>").toString();
    assertTrue(html.contains("<TD>" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US)
      .format(new GregorianCalendar(2024, 0, 2, 23, 59).getTime()) + "</td>"));
    assertTrue(html.contains("<TD>" + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US)
      .format(new GregorianCalendar(2024, 0, 2, 13, 5).getTime()) + "</td>"));

    // Excel output ends with the same HTML closing tags.
    assertTrue(parser(WqmlParser.OUTPUT_EXCEL).parse(DOC).toString().endsWith("</table>\n</body>\n</html>\n"));
  }

  @Test
  void formattedTextPadsEachColumn()
  {
    WqmlParser p = parser(WqmlParser.OUTPUT_TEXTFORMATTED);
    p.setIncludeRowNumbers(false);
    // Every line starts with five spaces and the columns are separated by five more; the
    // underlines match each column's width, and no Row column appears.
    String text = p.parse(DOC).toString();
    // ID is widened to the length of the null text, DEPT to its name.
    assertTrue(text.startsWith("\n     ID       NAME     DEPT     HIRED          PAY    \n"
      + "     ----     ----     ----     ----------     -------\n"
      + "     1        Ann      A        2024-01-02     1234.5      \n"));
  }

  @Test
  void delimitedTextQuotesAValueHoldingTheFieldDelimiter()
  {
    WqmlParser p = parser(WqmlParser.OUTPUT_TEXTDELIMITED);
    // With a quote set, only the NAME value holding the comma is quoted. The null date prints as
    // null, and the Row column comes first.
    p.setDelimitValue("\"");
    String text = p.parse(DOC).toString();
    assertTrue(text.startsWith("Row,ID,NAME,DEPT,HIRED,PAY\n1,1,Ann,A,2024-01-02,1234.5\n2,2,\"B&C, D\",B,null,10\n"));
  }

  @Test
  void xmlEscapesValuesAndMarksNullCells()
  {
    String xml = parser(WqmlParser.OUTPUT_XML).parse(DOC).toString();
    assertTrue(xml.contains("<COL name=\"NAME\">B&amp;C, D</COL>"));
    // A null cell keeps the text null but also carries null="1", so it can be told apart from the
    // string.
    assertTrue(xml.contains("<COL name=\"HIRED\" null=\"1\">null</COL>"));
    assertTrue(xml.endsWith("</RESULTS>\n"));
  }

  @Test
  void wqmlOutputParsesAgainToTheSameColumnsAndRows()
  {
    String wqml = parser(WqmlParser.OUTPUT_WQML).parse(DOC).toString();
    WqmlParser again = parser(WqmlParser.OUTPUT_WQML);
    // Reparsing gives identical text, five columns and three rows, and the column types survive.
    assertEquals(wqml, again.parse(wqml).toString());
    assertEquals(5, again.getColCount());
    assertEquals(3, again.getRowCount());
    assertEquals("DECIMAL", ((Properties)again.getColDef().elementAt(4)).get("type"));
  }

  @Test
  void xslStylesheetsSortFilterAndGroupTheXmlOutput() throws Exception
  {
    String xml = parser(WqmlParser.OUTPUT_XML).parse(DOC).toString();
    Vector cols = new Vector();
    // ID is filtered to values above 1 and NAME is sorted descending; the other three have order 0
    // and are left out of the table.
    cols.addElement(xslCol("ID", 1, "", ">1"));
    cols.addElement(xslCol("NAME", 2, "d", ""));
    cols.addElement(xslCol("DEPT", 0, "", ""));
    cols.addElement(xslCol("HIRED", 0, "", ""));
    cols.addElement(xslCol("PAY", 0, "", ""));
    WqmlParser p = parser(WqmlParser.OUTPUT_XSL);
    p.setXslColDef(cols);
    String table = transform(p.parse(DOC).toString(), xml);
    // Descending NAME puts Cy before B&C, and row 1 is filtered out.
    assertTrue(table.indexOf("Cy") < table.indexOf("B&amp;C, D"));
    assertTrue(table.indexOf("B&amp;C, D") > 0);
    assertTrue(!table.contains("Ann"));
    // A successful stylesheet build queues no message at all.
    assertTrue(p.getMessage().isEmpty());

    ((Properties)cols.elementAt(0)).put("filter", "<3");
    ((Properties)cols.elementAt(4)).put("filter", "<=1000");
    ((Properties)cols.elementAt(4)).put("include", "1");
    // The filters combine: ID <3 and PAY <=1000 leave only row 2, whose PAY is 10.
    p = parser(WqmlParser.OUTPUT_XSL);
    p.setXslColDef(cols);
    table = transform(p.parse(DOC).toString(), xml);
    assertTrue(table.contains("B&amp;C, D") && !table.contains("Ann") && !table.contains("Cy"));
    ((Properties)cols.elementAt(4)).remove("include");

    p = parser(WqmlParser.OUTPUT_XSL);
    p.setXslColDef(cols);
    // An unclosed document makes the stylesheet build queue an error.
    p.parse("<RESULTS><COLDEF>");
    assertTrue(((Properties)p.getMessage().lastElement()).getProperty("msg").startsWith("CWQ8503E"));

    ((Properties)cols.elementAt(0)).put("filter", "");
    ((Properties)cols.elementAt(2)).put("group", "1");
    p = parser(WqmlParser.OUTPUT_XSL);
    // Type 1 groups by DEPT, which now has group set. Within group A the rows follow NAME
    // descending, then group B follows.
    p.setXslType(1);
    p.setXslColDef(cols);
    String list = transform(p.parse(DOC).toString(), xml);
    int a = list.indexOf("DEPT: A");
    int b = list.indexOf("DEPT: B");
    assertTrue(a < list.indexOf("Cy") && list.indexOf("Cy") < list.indexOf("Ann") && list.indexOf("Ann") < b && b < list.indexOf("B&amp;C"));

    p = parser(WqmlParser.OUTPUT_XSL);
    // Type 2 binds fields by datafld, and only for included columns.
    p.setXslType(2);
    p.setXslColDef(cols);
    String browse = p.parse(DOC).toString();
    assertTrue(browse.contains("datafld=\"ID\"") && browse.contains("datafld=\"NAME\"") && !browse.contains("datafld=\"PAY\""));
  }

  @Test
  void quickParseReadsTheColumnDefinitionsOnly()
  {
    WqmlParser p = parser(WqmlParser.OUTPUT_TEXTDELIMITED);
    // Quick parse writes nothing and stops after COLDEF, so definitions are available but no rows
    // are counted.
    p.setQuickParse(true);
    assertEquals("", p.parse(DOC).toString());
    assertEquals(5, p.getColCount());
    assertEquals("HIRED", ((Properties)p.getColDef().elementAt(3)).get("name"));
    assertEquals(0, p.getRowCount());
  }

  @Test
  void everyInputAndOutputFormWritesTheSameText() throws Exception
  {
    // The HTML from parse(String) is the reference that every other input and writer form must
    // match.
    String expected = parser(WqmlParser.OUTPUT_HTML).parse(DOC).toString();
    File f = dir.resolve("doc.wqml").toFile();
    Files.writeString(f.toPath(), DOC);

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    parser(WqmlParser.OUTPUT_HTML).parse(f, pw);
    pw.flush();
    assertEquals(expected, sw.toString());

    sw = new StringWriter();
    BufferedWriter bw = new BufferedWriter(sw);
    parser(WqmlParser.OUTPUT_HTML).parse(DOC, bw);
    bw.flush();
    assertEquals(expected, sw.toString());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    OutputStreamWriter os = new OutputStreamWriter(bytes, "UTF-8");
    // The output goes through a UTF-8 stream and is decoded again for the comparison.
    parser(WqmlParser.OUTPUT_HTML).parse(new InputSource(new StringReader(DOC)), os);
    os.flush();
    assertEquals(expected, bytes.toString("UTF-8"));

    WqmlParser p = parser(WqmlParser.OUTPUT_HTML);
    // A missing file queues an error instead of throwing.
    p.parse(dir.resolve("missing.wqml").toFile());
    assertTrue(((Properties)p.getMessage().lastElement()).getProperty("msg").startsWith("CWQ8529E"));
  }
}

/*
 * Builds one in-memory WQML document with a column definition block and three rows, then renders
 * it twice along two independent paths. WqmlParser turns the string straight into formatted text.
 * WQML first imports the same string into a WQMLData and then exports that as comma-delimited
 * text, so each path reads the document from scratch.
 */
import com.bramemex.datautil.WQML;
import com.bramemex.datautil.WQMLData;
import com.bramemex.datautil.WqmlParser;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Prints a small WQML document as formatted text (WqmlParser) and as delimited text (WQML).
 * Run after mvn -B verify: java -cp target/classes examples/Example.java
 */
public class Example
{
  public static void main(String[] args)
  {
    // The second row's HIRED cell has null="1" and no text, so both outputs show their null
    // rendering there; the first row's NAME holds a comma, the case where delimited quoting
    // matters.
    String wqml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
      + "<RESULTS>\n"
      + "\t<SQL>SELECT ID, NAME, HIRED FROM APP.STAFF</SQL>\n"
      + "\t<COLDEF>\n"
      + "\t\t<COL name=\"ID\" type=\"INTEGER\" order=\"1\" displaysize=\"4\"></COL>\n"
      + "\t\t<COL name=\"NAME\" type=\"VARCHAR\" order=\"2\" displaysize=\"12\"></COL>\n"
      + "\t\t<COL name=\"HIRED\" type=\"DATE\" order=\"3\" displaysize=\"10\"></COL>\n"
      + "\t</COLDEF>\n"
      + "\t<ROW num=\"1\"><COL name=\"ID\">10</COL><COL name=\"NAME\">Sanders, Ann</COL><COL name=\"HIRED\">2001-03-15</COL></ROW>\n"
      + "\t<ROW num=\"2\"><COL name=\"ID\">20</COL><COL name=\"NAME\">Pernal</COL><COL name=\"HIRED\" null=\"1\"></COL></ROW>\n"
      + "\t<ROW num=\"3\"><COL name=\"ID\">30</COL><COL name=\"NAME\">Marenghi</COL><COL name=\"HIRED\">1998-11-02</COL></ROW>\n"
      + "</RESULTS>\n";

    WqmlParser parser = new WqmlParser(Locale.US);
    parser.setOutputFormat(WqmlParser.OUTPUT_TEXTFORMATTED);
    System.out.println(parser.parse(wqml));

    WQML wq = new WQML(false, Locale.US);
    WQMLData data = wq.importXML(wqml);
    // Fields are separated by a comma, values are wrapped in a double quote when needed, and the
    // empty string is the null text. With these flag values the output starts with a header line
    // of column names and quotes only values that need it, as the matching WQMLTest case shows.
    System.out.println(wq.exportDelimited(data, DateFormat.SHORT, ",", "\"", "", false, true, false));
  }
}

/*
 * Turns an XML query result (a root element holding a COLDEF block of column definitions and one
 * element per row, each with one element per column) into one of several outputs: HTML, formatted
 * or delimited text, XML, an XSL stylesheet, or INSERT and UPDATE statements run over a database
 * connection. A parse overload sets one output target and calls parseWQML, which runs a SAX1
 * parser with this object as the document handler. startElement and characters collect column
 * definitions into colDef and the current row's values into rowData. endElement writes the
 * headings once COLDEF closes and one output row as each row element closes, choosing the writer
 * by outputFormat; endDocument then writes any closing text or makes the final commit. All writers
 * send text through output to the target the parse chose, options are set through the setters
 * before a parse, and messages collect in the static message Vector.
 */
package com.bramemex.datautil;

import com.ibm.db2.cwq.msgs.Message;
import com.ibm.db2.cwq.util.UserConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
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
 * The parse state lives in instance fields that the SAX callbacks update in document order, so an
 * instance serves one parse at a time. startDocument resets the counters and column data for each
 * document, while options set through the setters carry over from one parse to the next.
 */
public class WqmlParser implements DocumentHandler {

    //-----------------------------------------------------------

	private static boolean	isDEBUGON	= false;
	/**
	 * Also static: the last constructor or setLocale call decides the locale that every instance
	 * uses for messages and reformatting. A null locale makes isoReformat fall back to the JVM's
	 * default formats.
	 */
	private static Locale	locale		= null;

	/**
	 * Internal error messages
	 */
	private static Vector	message		= new Vector();

	/**
	 * Column definition
	 */
	private int				colCount	= 0;
	/**
	 * Incremented in endElement as each row element closes and before the row is written, so the
	 * writers see the 1-based number of the row they are writing.
	 */
	private int				rowCount	= 0;
	/**
	 * Holds one Properties per column in document order, keyed name, type and any other COLDEF
	 * attributes, with order, precision, displaysize and scale stored as Integer. Writers pair it
	 * with rowData by index, so the nth column value belongs to the nth definition.
	 */
	private Vector			colDef		= new Vector();
	/**
	 * Holds the current row only: one Properties per column with key value, plus key null when the
	 * column element carried a null attribute. endElement replaces it with a new Vector once the
	 * row is written.
	 */
	private Vector			rowData		= new Vector();

	/**
	 * HTML parameters
	 */
	private boolean			includeColumnHeadings	= true;
	/**
	 * Besides the data rows, this flag also controls the Row heading cell in HTML and text output
	 * and the rownumber variable written into the XSL stylesheets.
	 */
	private boolean			includeRowNumbers		= true;				// include row numbers in output

	/**
	 * When this is on, values whose column type is DATE, TIME, TIMESTAMP or a numeric type pass
	 * through isoReformat before output; other types pass through unchanged.
	 */
	private boolean			localeReformat			= false;			// false=disable re-format, true=enable

	/**
	 * A DateFormat style constant that isoReformat uses for dates, for times and for both parts of
	 * a timestamp.
	 */
	private int				localeDateTimeFormat	= DateFormat.SHORT;	// DATE,TIME
																		// SHORT,MEDIUM
																		// LONG,FULL

	private String			htmlTitle				= new String();		// default
																		// html
																		// title
	private String			htmlBgColor				= "#FFFFFF";		// white
	private String			htmlTextColor			= "#000000";		// black
	/**
	 * Heading cells and XSL data cells use color 1. HTML data rows alternate between the two
	 * colors only when both are non-empty (see htmlData).
	 */
	private String			htmlRowColor1			= "";				// use
																		// current
																		// default
	private String			htmlRowColor2			= "";				// use
																		// current
																		// default
	private String			htmlFontColor			= "";				// use
																		// current
																		// default
	private String			htmlFontSize			= "";				// use
																		// current
																		// default
	private String			htmlFontFace			= "";				// use
																		// current
																		// default
	private String			nullValue				= "null";

	/**
	 * Text formatted parameters
	 */
	private boolean			textFormatted			= true;				// true=pretty
																		// formatted

	/**
	 * XML parameters
	 */
	private String			xmlVersion				= "1.0";
	private String			xmlEncoding				= "";				// omitted
																		// if
																		// blank
	private String			xmlXslPath				= "";				// xsl file
																		// path
																		// and
																		// file
																		// name,
																		// set
																		// if
																		// not
																		// blank
	private Vector			xslColDef				= new Vector();

	/**
	 * XSL parameters
	 */
	private int				xslType					= 0;

	/**
	 * TEXT DELIMED parameters
	 */
	private boolean			delimitAlways	= false;				// true=always
																	// delimit
																	// values
	private String			delimitValue	= "";					// value
																	// delimiter
	private String			delimitField	= ",";					// field
																	// delimiter

	/**
	 * DB2 parameters
	 */
	private String			tableName		= "";
	/**
	 * Target table columns for the DB2 import, one Properties each with name, type, an optional
	 * colmatch naming the source column, and primarykey set to YES for the columns that form the
	 * WHERE clause in update mode.
	 */
	private Vector			tableColDef		= new Vector();
	/**
	 * Sets the number of rows per commit in the DB2 import. importData commits whenever rowCount
	 * is a multiple of this value, and endDocument commits whatever remains.
	 */
	private int				commitScope		= 50;
	/**
	 * Supplies the JDBC connection and the type table whose LITERAL_PREFIX and LITERAL_SUFFIX
	 * entries importData uses; it must be set before a DB2 import runs.
	 */
	private UserConnection	uc				= null;

	/**
	 * DB2 Parameters
	 */
	private boolean			assumeTime				= false;	// use current
																// time on the
																// conversion
																// from date to
																// timestamp

	// constants
	private static final String	quote					= "\"";
	/**
	 * The single quote that wraps SQL literals and XPath string values; detick doubles it inside
	 * date and time values.
	 */
	private static final String	tick					= "'";
	private static final String	tab						= "\t";
	private static final String	newln					= "\n";
	/**
	 * Five spaces placed before, between and after columns in formatted text output.
	 */
	private static final String	margin					= "     ";		// spaces

	//-----------------------------------------------------------
	// Output Types
	//-----------------------------------------------------------

	public static final int	OUTPUT_HTML				= 0;
	public static final int	OUTPUT_TEXTFORMATTED	= 1;
	public static final int	OUTPUT_TEXTDELIMITED	= 2;
	/**
	 * Excel output shares the HTML code path in startDocument, endElement and endDocument.
	 */
	public static final int	OUTPUT_EXCEL			= 3;
	public static final int	OUTPUT_XML				= 4;
	public static final int	OUTPUT_XSL				= 5;
	public static final int	OUTPUT_DB2				= 6;
	public static final int	OUTPUT_WQML				= 7;

	/**
	 * Internal parameters
	 */
	private int				outputFormat			= WqmlParser.OUTPUT_HTML;
	/**
	 * Set by startElement when a column element inside a row has a null attribute, whatever its
	 * value, and copied into the column's Properties by endElement.
	 */
	private boolean			xmlIsNull				= false;
	/**
	 * Element depth: 1 is the root, 2 is a COLDEF, SQL, MESSAGE or row element, and 3 is a column.
	 * startElement increments it before deciding what the element is, and endElement decrements it
	 * last.
	 */
	private int				xmlLevel				= 0;
	/**
	 * Names the level-2 element being read: COLDEF, SQL or MESSAGE by name, ROW for any other
	 * name, or empty at the root.
	 */
	private String			xmlCurrentElement		= new String();
	private boolean			xmlHasColDef			= false;
	/**
	 * Text of the current element. It restarts at every startElement, so at the end of a column
	 * element it holds just that column's text.
	 */
	private StringBuffer	xmlCurrentData			= new StringBuffer();
	/**
	 * True between an element's start and its end. endElement clears it so that whitespace between
	 * column elements is not appended to a value.
	 */
	private boolean			xmlInsideElement		= false;
	/**
	 * Position of the column within the current row; it is reset when a row starts and when it
	 * ends.
	 */
	private int				xmlCol					= 0;
	/**
	 * When set, endElement throws a SAXException with message quick to end the parse early, and
	 * parseWQML then records no error message for it.
	 */
	private boolean			quickParse				= false;

	/**
	 * Output targets; the first one that is set receives the output
	 */
	private OutputStreamWriter	outOs		= null;
	/**
	 * output tests the four target fields in this order: outOs, outPw, outSb, then outBw.
	 * parseWQML clears all four after each parse.
	 */
	private StringBuffer		outSb		= null;
	private BufferedWriter		outBw		= null;
	private PrintWriter			outPw		= null;

	/**
	 * Checked only in importData, where a failed statement then ends the parse.
	 */
	private boolean				stopOnError	= false;
	private boolean				trimFields	= false;
	private boolean				updateData	= false;
	/**
	 * Counts the commits made in importData and endDocument. startDocument does not reset it, so
	 * it grows across parses on the same instance.
	 */
	private int					commitCount	= 0;
	/**
	 * Counts statements that changed at least one row, one per statement whatever number of rows
	 * it changed; startDocument does not reset it.
	 */
	private int					updateCount	= 0;

	//-----------------------------------------------------------

	public WqmlParser(Locale slocale) {
		super();
		// Resets the shared debug flag and message list. Both are static, so this also affects
		// every other instance.
		isDEBUGON = false;
		message = new Vector();
		locale = slocale;

		return;
	}

	//-----------------------------------------------------------

	public WqmlParser(boolean debugon, Locale slocale) {
		super();
		// Unlike the other constructor, this one leaves the shared message list as it is;
		// parseWQML replaces the list at the start of each parse anyway.
		isDEBUGON = debugon;
		locale = slocale;

		return;
	}

	/**
	 Receive notification of character data.
	 Large SQL text may be split into several chunks
	 @param ch[] - an array of char
	 @param start - starting offset within the array
	 @param length - the number of characters
	 */
	public final void characters(char ch[], int start, int length)
			throws SAXException {
		// Text inside elements nested below a column is dropped; only the root, level-2 and column
		// elements collect text.
		if (xmlLevel > 3) {
			return;
		}

		String datum = new String(ch, start, length);


		// The parser may split one text node across several calls, so the chunks are appended
		// rather than assigned.
		if (xmlInsideElement) {
			xmlCurrentData.append(datum);
		}

		if (isDEBUGON) {
			System.out.println("character is:" + datum);
		}
	}

	/**
	 * Delimitted file needs additional special characters dealing
	 * This method add delimitation based on the parameters
	 * 
	 * @param boolean _delimit_always - delimit the used value disregard whether the value contains the fields delimitters 
	 * @param String _delimit_field -deliminator used between 2 value
	 * @param String _delimit_value -deliminator used to around the value for example "
	 * @param String str - string before delimitted.
	 * @return delimitted string
	 */

	private final StringBuffer delimitedValue(boolean _delimit_always,
			String _delimit_field, String _delimit_value, String str) {
		// Wraps str in _delimit_value when _delimit_always is set or when str contains the field
		// delimiter, and doubles each value delimiter inside a wrapped value. With a comma field
		// delimiter and a double-quote value delimiter, a,"b" becomes "a,""b""" while abc stays
		// abc. The extra capacity of 2 fits the two wrapping characters.
		StringBuffer retval = new StringBuffer(str.length() + 2);

		boolean delimit = false;

		if (_delimit_always || str.indexOf(_delimit_field) != -1) {
			delimit = true;
		}

		if (delimit)
			retval.append(_delimit_value);

		// Doubling happens only for wrapped values; an unwrapped value keeps any value delimiters
		// it contains as they are.
		if (delimit && str.indexOf(_delimit_value) > -1) {

			// double up the delimiter in case there are randon delimiters in
			// the value

			for (int i = 0; i < str.length(); i++) {
				// Compares one character at a time, so only a one-character value delimiter is
				// ever matched and doubled.
				if (str.substring(i, i + 1).equals(_delimit_value)) {
					retval.append(_delimit_value);
				}
				retval.append(str.substring(i, i + 1));
			}

		} else
			retval.append(str);

		if (delimit)
			retval.append(_delimit_value);

		return retval;

	}

	/**
	 * Doubles every occurrence of tick_char in the string.
	 * 
	 */

	private final String detick(String tick_char, String str) {
		// Doubles each one-character occurrence of tick_char, the SQL rule for a quote inside a
		// literal: with a single quote, it's becomes it''s. importData also calls it with the
		// literal suffix from the type table.
		String thisString = new String();

		for (int i = 0; i < str.length(); i++) {
			if (str.substring(i, i + 1).equals(tick_char)) {
				thisString += tick_char;
			}
			thisString += str.substring(i, i + 1);
		}

		return thisString;

	}

	/**
	 * 
	 *  We have reached the end of the document, so close out any open resources.
	 */
	public final void endDocument() {
		if (isDEBUGON)
			System.out.println("endDocument()");

		// Confirm number of rows will be output in the message
		message.addElement(Message.cwq8500I(locale, rowCount, colCount));

		// Only HTML, Excel, XML and WQML need closing text; the text formats have nothing to
		// close, and XSL output is complete by the end of COLDEF. endDocument runs only when the
		// parse reaches the end of the document, so a quick exit or a stop on error skips these
		// closing tags and the final commit.
		switch (outputFormat) {
		case OUTPUT_EXCEL:
		case OUTPUT_HTML:
			htmlEnd();
			break;
		case OUTPUT_TEXTDELIMITED:
			break;
		case OUTPUT_TEXTFORMATTED:
			break;
		// Commits the rows since the last multiple of commitScope. With 120 rows and commitScope
		// 50, importData committed after rows 50 and 100, and this call commits rows 101 to 120.
		case OUTPUT_DB2:
			try {
				// Commit last batch
				if (!uc.getCon().getAutoCommit()) {
					uc.getCon().commit(); // Commit last statement.
				}
				// Counted even when the connection auto-commits and no commit call was made.
				commitCount++;
			} // end of try

			catch (SQLException e) {
				message.addElement(Message.cwq8528E(locale, rowCount, e
						.getMessage(), "COMMIT"));
				try {
					if (!uc.getCon().getAutoCommit())
						uc.getCon().rollback(); // Rollback to beginning of
												// last statement.
				} // end of try

				catch (SQLException secondaryExc) {
				} // end of catch
			}

			// Reports the totals after the final commit, including when that commit failed and was
			// rolled back.
			message.addElement(Message.cwq8501I(locale, updateCount,
					commitCount, commitScope));

			break;
		case OUTPUT_XML:
		case OUTPUT_WQML:
			xmlEnd();
			break;
		case OUTPUT_XSL:
			break;
		}

		return;
	}

	/**
	 * Receive notification of the end of an element.
	 * @param name The element type name.
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *                wrapping another exception.
	 */
	public final void endElement(String name) throws SAXException {
		if (isDEBUGON)
			System.out.println("endElement( " + name + ")");

		// Cleared first so that text arriving after this end tag, such as whitespace before the
		// next sibling, is not added to the buffer. An element named SQL or MESSAGE, at any level,
		// is passed over by the first test below, and only the level is adjusted.
		xmlInsideElement = false;

		/**
		 * SQL and MESSAGE - no processing
		 */
		if (name.equals("SQL") || name.equals("MESSAGE")) {

		}
		/**
		 * END OF COLDEF ELEMENT - OUTPUT HEADINGS
		 */
		else if (xmlLevel == 2 && xmlCurrentElement.equals("COLDEF")) {
			// process any quick parse requests to avoid unneccessary parsing
			if (quickParse) {
				// Quick parse stops as soon as the column definitions are known, before any
				// heading is written or any row is read.
				throw new SAXException("quick"); // Exit parser quickly
			}

			// process the heading info for the row set
			switch (outputFormat) {
			// colDef is complete at this point, so every header writer can name and size all the
			// columns.
			case OUTPUT_EXCEL:
			case OUTPUT_HTML:
				htmlHeader();
				break;
			case OUTPUT_TEXTDELIMITED:
				textDelimHeader();
				break;
			case OUTPUT_TEXTFORMATTED:
				textHeader();
				break;
			case OUTPUT_XML:
				xmlHeader();
				break;
			case OUTPUT_XSL:
				// xslType 0 writes a table stylesheet, 1 a list and 2 a browse page. Any other
				// value writes nothing, and the parse still ends below.
				switch (xslType) {
				case 0:
					xslTable();
					break;
				case 1:
					xslList();
					break;
				case 2:
					xslBrowse();
					break;
				}
				// The XSL outputs need only the column definitions, so the parse ends here;
				// parseWQML records no error message for OUTPUT_XSL.
				throw new SAXException("quick"); // Exit parser quickly
			case OUTPUT_WQML:
				wqmlHeader();
				break;
			case OUTPUT_DB2:
				// no headers required for DB2 import
				break;
			}

		} // end of RESULT/COLDEF
		/**
		 * END OF ROW ELEMENT - OUTPUT DATA LINE
		 */
		else if (xmlLevel == 2 && xmlCurrentElement.equals("ROW")) {
			// A row element is any level-2 element other than COLDEF, SQL or MESSAGE, as
			// startElement decided.
			xmlCol = 0; // reset column number
			// Counted before the data writers run, so the first row is written as row 1 and
			// importData's commit check sees a count that includes this row.
			rowCount++; // increment row count counter

			// process the data for the row.
			switch (outputFormat) {
			case OUTPUT_EXCEL:
			case OUTPUT_HTML:
				htmlData();
				break;
			case OUTPUT_TEXTDELIMITED:
				textDelimData();
				break;
			case OUTPUT_TEXTFORMATTED:
				textData();
				break;
			case OUTPUT_XML:
			case OUTPUT_WQML:
				xmlData();
				break;
			case OUTPUT_XSL:
				break;
			case OUTPUT_DB2:
				importData();
				break;
			}

			// A fresh Vector for the next row; the writers have already consumed this one.
			rowData = new Vector(); // delete the old row

			// process any quick parse requests to avoid unneccessary parsing
			if (quickParse) {
				// Reached only when no COLDEF came before the row, since quick parse otherwise
				// ends at the end of COLDEF. The one row read has been written and rowCount is 1.
				throw new SAXException("quick"); // Exit parser quickly
			}

		}
		/**
		 * END OF COLUMN DATA ELEMENT - NOTHING TO DO UNLESS IN COLDEF
		 */
		else if (xmlLevel == 3) {
			// add the column to rowData if outside the coldef
			if (xmlCurrentElement.equals("ROW")) {
				// Values are kept as the raw strings read, untrimmed; any type conversion happens
				// in the writers.
				Properties cd = new Properties();
				cd.put("value", xmlCurrentData.toString());

				if (xmlIsNull) {
					cd.put("null", "1");
				}
				rowData.addElement(cd);
			}

			// Counted for every level-3 end tag, including the column definitions inside COLDEF.
			xmlCol++; // increment column counter
		}

		// Decremented last, so every level test above sees the level of the element that is
		// closing.
		xmlLevel--;

		return;
	}

	/**
	 * The number of columns in the result set.
	 */

	public int getColCount() {
		return colCount;
	}

	/**
	 * The column definition for the result set.
	 */
	public final Vector getColDef() {
		// Returns the Vector the parser fills, not a copy. textHeader may have widened the
		// displaysize values in it.
		return colDef;
	}

	//-----------------------------------------------------------

	int getCommitCount() {
		// Package-private; the count includes the final commit made in endDocument.
		return commitCount;

	}

	//-----------------------------------------------------------

	public Vector getMessage() {
		// parseWQML replaces this Vector at the start of each call, so it holds the messages of
		// the latest parse. Because it is static, every instance shares it.
		return message;
	}

	/**
	 * The number of rows in the result set.
	 */
	public int getRowCount() {
		return rowCount;
	}

	//-----------------------------------------------------------

	/**
	 * The number of row records imported into the DB2 database
	 */
	public int getUpdateCount() {
		// Not reset between parses, so it keeps growing across parses on the same instance unless
		// setUpdateCount resets it.
		return updateCount;
	}

	//-----------------------------------------------------------

	/**
	 * Generates the HTML header for a tool
	 */
	private final void htmlBegin() {
		// Opens html, body and the table that htmlHeader and htmlData fill; htmlEnd closes them
		// from endDocument. The centered title line includes the font face and color attributes
		// even when they are empty.
		output("<html>" + newln);
		output("<head>" + newln);
		output(tab + "<title>" + htmlTitle + "</title>" + newln);
		output("</head>" + newln);
		output("<body");
		if (htmlBgColor.length() > 0) {
			output(" bgColor=" + htmlBgColor);
		}
		if (htmlTextColor.length() > 0) {
			output(" text=" + htmlTextColor);
		}
		output(">" + newln);
		output("<br><br>" + newln);
		output("<center><font size=+1 face=" + htmlFontFace + " color="
				+ htmlFontColor + " >" + htmlTitle + "</font></center>"
				+ newln);
		output("<br><br>" + newln);
		output("<table cellspacing=\"1\" cellpadding=\"1\" border=\"1\" align=\"center\" width=\"80%\">"
				+ newln);

		return;
	}

	//-----------------------------------------------------------

	/**
	 * Generates one row of HTML data
	 */
	private final void htmlData() {
		Properties c = null;
		Properties d = null;
		// Picks the row color. If either color is empty, the other one is used for every row. If
		// both are set, odd rows get color 2 and even rows get color 1, so with colors A and B,
		// rows 1, 2 and 3 get B, A and B.
		String rowColor = htmlRowColor1;

		// determine the row color
		if (htmlRowColor1.length() == 0 || htmlRowColor2.length() == 0) {
			if (htmlRowColor1.length() == 0) {
				rowColor = htmlRowColor2;
			} else {
				rowColor = htmlRowColor1;
			}
		} else {
			if ((rowCount % 2) == 1) {
				rowColor = htmlRowColor2;
			}
		}

		// output the row start characters
		output("<TR");
		// An empty color leaves out the bgcolor attribute, so the table's default shows through.
		if (rowColor.length() > 0) {
			output(" bgcolor=\"" + rowColor + "\"");
		}
		output(">" + newln);

		// output the row number
		if (includeRowNumbers) {
			output(tab + "<TD>");

			// The font tag is opened only when at least one font option is set and is closed by
			// the same test below, so the tags always pair up.
			if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
					|| htmlFontFace.length() > 0) {
				output("<font");
				if (htmlFontColor.length() > 0) {
					output(" color=\"" + htmlFontColor + "\"");
				}
				if (htmlFontSize.length() > 0) {
					output(" size=\"" + htmlFontSize + "\"");
				}
				if (htmlFontFace.length() > 0) {
					output(" face=\"" + htmlFontFace + "\"");
				}
				output(">");
			}

			output("<b>");
			output("" + rowCount);
			output("</b>");

			if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
					|| htmlFontFace.length() > 0) {
				output("</font>");
			}

			output("</TD>" + newln);
		}

		// output each column data
		for (int col = 0; col < rowData.size(); col++) {
			output(tab + "<TD>");

			if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
					|| htmlFontFace.length() > 0) {
				output("<font");
				if (htmlFontColor.length() > 0) {
					output(" color=\"" + htmlFontColor + "\"");
				}
				if (htmlFontSize.length() > 0) {
					output(" size=\"" + htmlFontSize + "\"");
				}
				if (htmlFontFace.length() > 0) {
					output(" face=\"" + htmlFontFace + "\"");
				}
				output(">");
			}

			// Values and definitions are paired by position: the nth column element of the row
			// uses the nth COLDEF entry.
			d = (Properties) rowData.elementAt(col);
			c = (Properties) colDef.elementAt(col);

			// A null column prints nullValue and an empty one prints a non-breaking space so the
			// cell keeps its border. Anything else is escaped by xmlDereference, after locale
			// reformatting when that option is on.
			if (d.get("null") == null) {
				if (((String) d.get("value")).length() == 0) {
					output("&nbsp");
				} else {
					if (localeReformat) {
						output(xmlDereference(isoReformat(c, (String) d
								.get("value"), locale, localeDateTimeFormat)));
					} else {
						output(xmlDereference((String) d.get("value")));
					}
				}
			} else {
				// nullValue is written without passing through xmlDereference, unlike the data
				// values.
				output(nullValue);
			}

			// close column characters
			if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
					|| htmlFontFace.length() > 0) {
				output("</font>");
			}
			output("</td>" + newln);
		} // end of for loop

		output("</TR>" + newln);

		return;
	}

	//-----------------------------------------------------------

	/**
	 * Generates the HTML end for a tool
	 */
	private final void htmlEnd() {
		// Closes the table, body and html that htmlBegin opened; endDocument calls it for both
		// HTML and Excel.
		output("</table>" + newln);
		output("</body>" + newln);
		output("</html>" + newln);

		return;
	}

	//-----------------------------------------------------------

	/**
	 * Generates the HTML column headings for a tool
	 */
	private final void htmlHeader() {

		// Writes nothing when headings are off, so the table then starts directly with the data
		// rows.
		if (includeColumnHeadings) {
			Properties p = null;

			// heading start characters
			output("<tr>" + newln);

			// output the row number
			if (includeRowNumbers) {
				// The Row heading cell matches the row-number cell that htmlData writes, which
				// keeps the heading and data columns aligned.
				output(tab + "<TD");
				if (htmlRowColor1.length() > 0) {
					output(" bgcolor=\"" + htmlRowColor1 + "\"");
				}
				output(">");

				if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
						|| htmlFontFace.length() > 0) {
					output("<font");

					if (htmlFontColor.length() > 0) {
						output(" color=\"" + htmlFontColor + "\"");
					}
					if (htmlFontSize.length() > 0) {
						output(" size=\"" + htmlFontSize + "\"");
					}
					if (htmlFontFace.length() > 0) {
						output(" face=\"" + htmlFontFace + "\"");
					}

					output(">");
				}

				output("<b>");
				output("Row");
				output("</b>");

				if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
						|| htmlFontFace.length() > 0) {
					output("</font>");
				}
				output("</TD>" + newln);

			}

			// output each column headings
			for (int i = 0; i < colDef.size(); i++) {
				// The heading text is the column name from COLDEF, written without escaping.
				p = (Properties) colDef.elementAt(i);

				output(tab + "<TD");
				if (htmlRowColor1.length() > 0) // use heading row color
				{
					output(" bgcolor=\"" + htmlRowColor1 + "\"");
				}
				output(">");

				if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
						|| htmlFontFace.length() > 0) {
					output("<font");

					if (htmlFontColor.length() > 0) {
						output(" color=\"" + htmlFontColor + "\"");
					}
					if (htmlFontSize.length() > 0) {
						output(" size=\"" + htmlFontSize + "\"");
					}
					if (htmlFontFace.length() > 0) {
						output(" face=\"" + htmlFontFace + "\"");
					}

					output(">");
				}

				output("<b>");
				output((String) p.get("name"));
				output("</b>");

				if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
						|| htmlFontFace.length() > 0) {
					output("</font>");
				}
				output("</TD>" + newln);
			}

			output("</TR>" + newln);
		}

		return;
	}

	/**
	 * Receive notification of ignorable whitespace.
	 */
	public final void ignorableWhitespace(char buf[], int offset, int len) {
		// Whitespace reported here never reaches characters, so it is never added to a value.
		if (isDEBUGON)
			System.out.println("ignorableWhitespace buf=" + buf.toString()
					+ " offset=" + offset + " len=" + len);

		return;
	}

	/**
	 * After the SQL is parsed into internal arrays, this method will blend
	 * values in with the columns. On batch updates, commit every [commitScope]
	 * records.
	 */
	public final void importData() throws SAXException {
		// Builds one INSERT for the current row, or one UPDATE when updateData is set, and runs
		// it. For each tableColDef entry with a colmatch, it finds the source column of that name
		// in colDef and converts the value at the same index in rowData. The value becomes a
		// literal for the target type, or a ? marker whose value is bound later. Entries with no
		// colmatch, or whose colmatch names no source column, are left out of the statement.
		StringBuffer sql = new StringBuffer(300);
		StringBuffer cols = new StringBuffer(300);
		StringBuffer vals = new StringBuffer(300);

		boolean found = false;

		Properties t = new Properties();
		Properties r = new Properties();
		Properties v = new Properties();
		Vector colParms = new Vector(); // parameters of the SET list
		Vector valParms = new Vector(); // parameters of the VALUES or WHERE list

		// Statement columns follow the order of tableColDef, not the order of the source columns.
		for (int i = 0; i < tableColDef.size(); i++) {
			t = (Properties) tableColDef.elementAt(i);
			String tMatch = (String) t.get("colmatch");

			// get the column match data
			if (tMatch != null) {

				found = false;
				// The search stops at the first source column whose name equals colmatch, so a
				// duplicated name resolves to the earlier column.
				for (int j = 0; j < colDef.size() && !found; j++) {
					r = (Properties) colDef.elementAt(j);
					String rMatch = (String) r.get("name");

					// give the table col.colmatch value to the corresponding
					// row data
					if (tMatch.equals(rMatch)) {
						found = true; // match found - no need to keep
										// searching
						v = (Properties) rowData.elementAt(j);

						// convert the row data to the corresponding table
						// column's date type
						String convertme = (String) v.get("value");
						// parm stays null unless the value goes in as a parameter marker. type is
						// the source column's type from COLDEF, and tType is the target column's
						// type.
						String parm = null;
						String type = (String) r.get("type");
						String tType = (String) t.get("type");

						// A null source value becomes the SQL keyword NULL whatever the target
						// type. In update mode a null key column becomes an is NULL test below
						// instead.
						if (v.get("null") != null) {
							convertme = "NULL"; // handle NULL values, if
												// allowed
						} else if (tType.equals("DATE")) {
							Date d = null; // date value
							if (type.equals("DATE")) {
								try {
									// A DATE source is read as yyyy-MM-dd. On a ParseException, d
									// stays null and the text is later sent unconverted.
									d = (new SimpleDateFormat("yyyy-MM-dd"))
											.parse(convertme);
								} catch (ParseException pex) {
								}
							} else if (type.equals("TIME")) {
								// A TIME source has no date part. With assumeTime the current date
								// and time stand in; without it, d stays null and the time text
								// goes into DATE() as given.
								if (assumeTime) {
									d = new Date();
								}
							} else if (type.equals("TIMESTAMP")) {
								try {
									// DateFormat.parse reads from the start of the string and
									// ignores what follows the pattern. The fraction after the
									// seconds is therefore left unread, and only the date part is
									// kept below.
									d = (new SimpleDateFormat(
											"yyyy-MM-dd-HH.mm.ss"))
											.parse(convertme);
								} catch (ParseException pex) {
								}
							}

							// A converted value is written as DATE('yyyy-MM-dd'). Without a
							// conversion, the original text is quoted with its single quotes
							// doubled by detick.
							if (d != null) {
								SimpleDateFormat df = new SimpleDateFormat(
										"yyyy-MM-dd");
								convertme = "DATE(" + tick + df.format(d)
										+ tick + ")";
							} else {
								// not converted: sent as given, for the
								// database to take or refuse
								convertme = "DATE(" + tick
										+ detick(tick, convertme) + tick + ")";
							}
						} else if (tType.equals("TIME")) {
							Date d = null; // date value
							if (type.equals("DATE")) {
								// A DATE source has no time part. With assumeTime the current time
								// is used; otherwise the date text is sent as given.
								if (assumeTime) {
									d = new Date();
								}
							} else if (type.equals("TIME")) {
								try {
									d = (new SimpleDateFormat("HH.mm.ss"))
											.parse(convertme);
								} catch (ParseException pex) {
								}
							} else if (type.equals("TIMESTAMP")) {
								try {
									d = (new SimpleDateFormat(
											"yyyy-MM-dd-HH.mm.ss"))
											.parse(convertme);
								} catch (ParseException pex) {
								}
							}

							// The output uses colons (HH:mm:ss), while the input pattern uses dots
							// (HH.mm.ss).
							if (d != null) {
								SimpleDateFormat df = new SimpleDateFormat(
										"HH:mm:ss");
								convertme = "TIME(" + tick + df.format(d)
										+ tick + ")";
							} else {
								// not converted: sent as given
								convertme = "TIME(" + tick
										+ detick(tick, convertme) + tick + ")";
							}

						} else if (tType.equals("TIMESTAMP")) {
							Date d = null; // date value
							if (type.equals("DATE")) {
								if (assumeTime) {
									// With assumeTime, the parsed date takes the current hour,
									// minute, second and millisecond, giving a full timestamp.
									// Without it, the date text goes into TIMESTAMP() unchanged.
									try {
										d = (new SimpleDateFormat("yyyy-MM-dd"))
												.parse(convertme);
										Calendar c1 = Calendar.getInstance();
										Calendar c2 = Calendar.getInstance();
										c2.setTime(d);
										c2.set(Calendar.HOUR_OF_DAY, c1
												.get(Calendar.HOUR_OF_DAY));
										c2.set(Calendar.MINUTE, c1
												.get(Calendar.MINUTE));
										c2.set(Calendar.SECOND, c1
												.get(Calendar.SECOND));
										c2.set(Calendar.MILLISECOND, c1
												.get(Calendar.MILLISECOND));
										d = c2.getTime();
									} catch (ParseException pex) {
									}
								}
							} else if (type.equals("TIME")) {
								if (assumeTime) {
									try {
										d = (new SimpleDateFormat("HH.mm.ss"))
												.parse(convertme);
										// The reverse case: the parsed time keeps its hour, minute
										// and second and takes the current year, month and day.
										Calendar c1 = Calendar.getInstance();
										Calendar c2 = Calendar.getInstance();
										c2.setTime(d);
										c2.set(Calendar.MONTH, c1
												.get(Calendar.MONTH));
										c2.set(Calendar.DATE, c1
												.get(Calendar.DATE));
										c2.set(Calendar.YEAR, c1
												.get(Calendar.YEAR));
										d = c2.getTime();
									} catch (ParseException pex) {
									}
								}
							} else if (type.equals("TIMESTAMP")) {
								// SimpleDateFormat reads a six-digit fraction as
								// milliseconds, so a TIMESTAMP is sent as given.
							}

							// Writes three fraction digits after the seconds, in the same dotted
							// form the TIMESTAMP source values use; every branch then quotes the
							// result the same way.
							if (d != null) {
								convertme = (new SimpleDateFormat(
										"yyyy-MM-dd-HH.mm.ss.SSS")).format(d);
							} // else a TIMESTAMP, or a value not converted, goes as given
							convertme = "TIMESTAMP(" + tick
									+ detick(tick, convertme) + tick + ")";
						} else if (tType.equals("BLOB")) {
							convertme = "NULL"; // handle LOB values -
												// temporarey set to null
						} else {
							// Standard values - wrap in the type's literal prefix/suffix
							Properties dt = (Properties) uc.getDataType().get(
									t.get("type"));
							// The type table is looked up by the target type name. When it gives a
							// literal prefix, the value is wrapped in the prefix and suffix, with
							// suffix characters inside the value doubled. If both are a single
							// quote, it's becomes 'it''s'.
							if (dt != null && dt.get("LITERAL_PREFIX") != null) {
								convertme = ((String) dt
										.get("LITERAL_PREFIX"))
										+ detick((String) dt
												.get("LITERAL_SUFFIX"),
												convertme)
										+ (String) dt.get("LITERAL_SUFFIX");
							} else if (convertme.length() > 0) {
								// no literal form, such as a number: sent as a
								// parameter
								parm = convertme;
								// A value that is empty and has no literal form stays empty; in
								// insert mode and in the SET list, the length checks below then
								// leave the column out.
								convertme = "?";
							}
						}

						// write out the column NAME=VALUE string or set-pair
						if (updateData
								&& t.get("primarykey") != null
								&& ((String) t.get("primarykey"))
										.equals("YES")) {
							// Key columns build the WHERE clause as name=value tests joined by
							// AND, or name is NULL for a null value; their values are never placed
							// in the SET list.
							if (v.get("null") != null) {
								vals.append(t.get("name")).append(" is NULL AND ");
							} else {
								vals.append(t.get("name")).append("=").append(
										convertme).append(" AND ");
								if (parm != null)
									valParms.addElement(parm);
							}
						} else {
							// In update mode, non-key columns become name=value pairs in the SET
							// list. In insert mode, names and values go into two parallel lists,
							// so they stay in the same order.
							if (convertme.length() > 0) {
								if (updateData) {
									cols.append(t.get("name")).append("=").append(
											convertme).append(", ");
									if (parm != null)
										colParms.addElement(parm);
								} else {
									cols.append(t.get("name")).append(", ");
									vals.append(convertme).append(", ");
									if (parm != null)
										valParms.addElement(parm);
								}
							}
						}
					}
				}
			}
		}

		//
		//	Generate the SQL statement
		//
		if (updateData) {
			// Trims the trailing separators: 2 characters after the last SET pair and 5 after the
			// last WHERE test.
			cols.setLength(cols.length() - 2); // remove last ", "
			vals.setLength(vals.length() - 5); // remove last " AND "

			sql.append("UPDATE ").append(tableName)
					.append(" SET ").append(cols).append(" WHERE ")
					.append(vals).append(";");

		} else {
			cols.setLength(cols.length() - 2); // remove last ", "
			vals.setLength(vals.length() - 2); // remove last ", "

			sql.append("INSERT INTO ").append(tableName).append(" (")
					.append(cols).append(") VALUES (").append(vals)
					.append(");");
		}

		if (isDEBUGON) {
			System.out.println(sql.toString());
		}

		//
		//		Execute the SQL statement 
		//
		PreparedStatement pstmt = null;
		boolean retval = true;

		try {
			pstmt = uc.getCon().prepareStatement(sql.toString());
			// Markers are bound in the order they appear in the text. An UPDATE has its SET values
			// before its WHERE values, and an INSERT has only VALUES markers, so colParms is bound
			// first starting at index 1. With two SET markers and one key marker, the key value is
			// bound at index 3.
			for (int p = 0; p < colParms.size(); p++) {
				// Every parameter is bound with setString, numeric ones included.
				pstmt.setString(p + 1, (String) colParms.elementAt(p));
			}
			for (int p = 0; p < valParms.size(); p++) {
				pstmt.setString(colParms.size() + p + 1,
						(String) valParms.elementAt(p));
			}
			int rowsaffected = pstmt.executeUpdate();

			// updateCount grows by one for each statement that touched any row. An UPDATE whose
			// WHERE clause matches nothing is not counted and adds no message.
			if (rowsaffected > 0) {
				updateCount++;
			} // end of if ()

			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			} // end of if ()
		} // end of try
		catch (SQLException e) {
			// The message carries the row number and the failing SQL text. The row is skipped, and
			// the parse goes on unless stopOnError is set.
			message.addElement(Message.cwq8528E(locale, rowCount, e
					.getMessage(), sql.toString()));
			retval = false;
		} // end of catch

		finally {
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				} // end of if ()
			} // end of try
			catch (SQLException e) {
				System.out.println("WqmlParser.importData() SQLException="
						+ e);
			} // end of catch
		}

		//
		//		Stop on Error Request
		//
		if (stopOnError && !retval) {
			// The SAXException ends the parse and parseWQML reports it; endDocument, with its
			// final commit, does not run.
			throw new SAXException("quick"); // Exit parser quickly - error
												// encountered
		}

		//
		//		Commitment Control
		//
		if (((rowCount) % commitScope) == 0) {
			// Checked after every row, failed or not, unless stopOnError has already ended the
			// parse. With commitScope 50, rows 50, 100 and so on each end a batch. A failed commit
			// is rolled back and reported, and the parse continues.
			try {
				// Commit last batch
				if (!uc.getCon().getAutoCommit()) {
					uc.getCon().commit(); // Commit last statement.
				}
				commitCount++;

				retval = true;

			} // end of try

			catch (SQLException e) {
				System.out
						.println("WqmlParser.importData() commit failed SQLException="
								+ e);
				message.addElement(Message.cwq8528E(locale, rowCount, e
						.getMessage(), "COMMIT"));

				try {
					if (!uc.getCon().getAutoCommit())
						uc.getCon().rollback(); // Rollback to beginning of
												// last statement.
				} // end of try

				catch (SQLException secondaryExc) {
					System.out
							.println("WqmlParser.importData() rollback failed SQLException="
									+ secondaryExc);
				} // end of catch

				retval = false;
			}

		}

		return;
	}

	/**
	 * Reformats ISO dates, times, timestamps and numbers for the locale
	 *
	 * @param colDef Properties defining the column
	 * @param value String value to be formatted
	 * @return String - formatted date, time or number
	 */
	private final String isoReformat(Properties colDef, String value,
			Locale locale, int dateTimeFormat) {
		// Converts a value from the ISO form the input uses to the locale's display form, choosing
		// by the column's type name. Types not handled here, and values that fail to parse, come
		// back unchanged, and the failure is only printed to standard output.
		String dataT = (String) colDef.get("type");

		try {
			// DATETIME
			if (dataT.equals("DATE")) {
				// Read as yyyy-MM-dd and rewritten in the chosen DateFormat style; a null locale
				// uses the JVM's default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date d = sdf.parse(value);
				DateFormat df = null;

				if (locale == null)
					df = DateFormat.getDateInstance(dateTimeFormat);
				else
					df = DateFormat.getDateInstance(dateTimeFormat, locale);

				return df.format(d);
			} // end of else

			else if (dataT.equals("TIME")) {
				// Times use dots between their fields (HH.mm.ss), as in the input data.
				SimpleDateFormat sdf = new SimpleDateFormat("HH.mm.ss");
				Date d = sdf.parse(value);
				DateFormat df = null;

				if (locale == null) {
					df = DateFormat.getTimeInstance(dateTimeFormat);
				} else {
					df = DateFormat.getTimeInstance(dateTimeFormat, locale);
				}

				return df.format(d);
			} // end of else

			else if (dataT.equals("TIMESTAMP")) {
				// The fraction is left unread, since SimpleDateFormat would take its six digits as
				// milliseconds; the locale styles don't show it.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd-HH.mm.ss");
				Date d = sdf.parse(value);
				DateFormat df = null;

				if (locale == null) {
					// The same style constant is used for both the date part and the time part.
					df = DateFormat.getDateTimeInstance(dateTimeFormat,
							dateTimeFormat);
				} else {
					df = DateFormat.getDateTimeInstance(dateTimeFormat,
							dateTimeFormat, locale);
				}

				return df.format(d);

			}

			// NUMERIC
			else if (dataT.equals("INTEGER") || dataT.equals("SMALLINT")
					|| dataT.equals("BIGINT") || dataT.equals("REAL")
					|| dataT.equals("FLOAT") || dataT.equals("DOUBLE")
					|| dataT.equals("DECIMAL") || dataT.equals("NUMERIC")) {
				// BigDecimal rejects text that is not a plain decimal number, such as text with
				// grouping separators; the NumberFormatException then returns the value unchanged.
				NumberFormat nf = null;

				if (locale == null)
					nf = NumberFormat.getInstance();
				else
					nf = NumberFormat.getInstance(locale);

				// every digit of the value is shown
				BigDecimal n = new BigDecimal(value);
				// The scale sets the maximum number of fraction digits. 0.12345 (scale 5) keeps
				// all five digits, where the default maximum of three would print 0.123, and a
				// negative scale, as in 1E+3, counts as 0. The minimum stays at its default, so
				// trailing zeros are dropped and 2.50 prints as 2.5.
				nf.setMaximumFractionDigits(Math.max(n.scale(), 0));
				return nf.format(n);
			}

		} // end of try
		catch (ParseException pex) {
			System.out.println("ParseException " + dataT + " "
					+ pex.getMessage());
		} // end of catch
		catch (NumberFormatException nex) {
			System.out.println("NumberFormatException: " + dataT + " "
					+ nex.getMessage());
		} // end of catch

		return value;
	}

	/**
	 * Output a string to the stream. The stream may be the output stream
	 * writer, a print writer, the internal string buffer, or the buffered
	 * writer.
	 *
	 * @param value The string to be output
	 */
	private final void output(String value) {
		// Each string goes to exactly one target: the first non-null of outOs, outPw, outSb and
		// outBw. An IOException from a writer is caught and ignored.
		if (outOs != null) {
			try {
				outOs.write(value);
				return;
			} catch (IOException ie) {
				return;
			}
		}

		if (outPw != null) {
			outPw.write(value);
			return;
		}

		if (outSb != null) {
			outSb.append(value);
			return;
		}

		// Reached only when no other target is set; the overloads that take a BufferedWriter set
		// outBw.
		try {
			outBw.write(value);
		} catch (IOException ie) {
		}
	}

	//-----------------------------------------------------------

	/**
	 * Parse the wqml file on the given file and return the converted output
	 * 
	 * @param fileWQML File containing the XML document
	 * @return stream of the tranformed out
	 */

	public final StringBuffer parse(File fileWQML) {
		// The file is read as UTF-8 through a Reader, so the encoding named in the XML declaration
		// does not change how it is decoded.
		StringBuffer retval = new StringBuffer(10000);

		try {
			FileInputStream fis = new FileInputStream(fileWQML);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader bfr = new BufferedReader(isr);

			InputSource input = new InputSource(bfr);
			// Set only after the file has opened, so a missing file returns an empty buffer and
			// adds a message.
			outSb = retval;
			parseWQML(input);
			// Parse errors are caught inside parseWQML, so this close is reached after a failed
			// parse as well.
			bfr.close();

		} catch (FileNotFoundException fex) {
			message.addElement(Message.cwq8529E(locale, fex.getMessage()));
		} catch (UnsupportedEncodingException uex) {
			message.addElement(Message.cwq8530E(locale, uex.getMessage()));
		} catch (IOException ie) {
			message.addElement(Message.cwq8505E(locale, ie.getMessage()));
		}

		return retval;
	}

	//-----------------------------------------------------------

	public final void parse(File fileWQML, OutputStreamWriter os) {
		try {
			FileInputStream fis = new FileInputStream(fileWQML);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader bfr = new BufferedReader(isr);

			InputSource input = new InputSource(bfr);
			outOs = os;
			parseWQML(input);
			bfr.close();

		} catch (FileNotFoundException fex) {
			message.addElement(Message.cwq8529E(locale, fex.getMessage()));
		} catch (UnsupportedEncodingException uex) {
			message.addElement(Message.cwq8530E(locale, uex.getMessage()));
		} catch (IOException ie) {
			message.addElement(Message.cwq8505E(locale, ie.getMessage()));
		}

		return;
	}

	//-----------------------------------------------------------

	/**
	 * Parse the wqml file on the given file and print the converted output
	 * 
	 * @param fileWQML File containing the XML document
	 */

	public final void parse(File fileWQML, PrintWriter pw) {
		try {
			FileInputStream fis = new FileInputStream(fileWQML);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader bfr = new BufferedReader(isr);

			InputSource input = new InputSource(bfr);
			outPw = pw;
			parseWQML(input);
			bfr.close();

		} catch (FileNotFoundException fex) {
			message.addElement(Message.cwq8529E(locale, fex.getMessage()));
		} catch (UnsupportedEncodingException uex) {
			message.addElement(Message.cwq8530E(locale, uex.getMessage()));
		} catch (IOException ie) {
			message.addElement(Message.cwq8505E(locale, ie.getMessage()));
		}

		return;
	}

	//-----------------------------------------------------------

	/**
	 * Parse the wqml file on the given file and print the converted output
	 * 
	 * @param fileWQML File containing the XML document
	 * @param bw BufferedWriter of the output stream
	 */

	public final void parse(File fileWQML, BufferedWriter bw) {
		try {
			FileInputStream fis = new FileInputStream(fileWQML);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader bfr = new BufferedReader(isr);

			InputSource input = new InputSource(bfr);
			outBw = bw;
			parseWQML(input);
			bfr.close();

		} catch (FileNotFoundException fex) {
			// This overload records file errors as Properties with type 1 and a msg text, rather
			// than through Message as the other File overloads do.
			Properties m = new Properties();
			m.put("type", "1"); // Error message
			m.put("msg", "parse: FileNotFoundException: "
					+ fex.getMessage());
			message.addElement(m);
		} catch (UnsupportedEncodingException uex) {
			Properties m = new Properties();
			m.put("type", "1"); // Error message
			m.put("msg", "parse: UnsupportedEncodingException: "
					+ uex.getMessage());
			message.addElement(m);
		} catch (IOException ie) {
			message.addElement(Message.cwq8505E(locale, ie.getMessage()));
		}

		return;
	}

	//-------------------------------------------------

	/**
	 * Parse the wqml given as a string and return the converted output string.
	 * 
	 * @param strWQML - WQML string to be translated
	 */
	public final StringBuffer parse(String strWQML) {

		// retval keeps the buffer after parseWQML clears outSb, so the caller still receives the
		// output.
		StringBuffer retval = outSb = new StringBuffer(10000);

		// A string input needs no decoding step; its characters go to the parser as they are.
		InputSource input = new InputSource(new StringReader(strWQML));
		parseWQML(input);

		return retval;
	}

	//-----------------------------------------------------------

	/**
	 * Parse the wqml given as a string and write the converted output to the stream.
	 * 
	 * @param strWQML - WQML string to be translated
	 * @param os stream of the tranformed out
	 */

	public final void parse(String strWQML, OutputStreamWriter os) {

		// The target is set before the parse, and parseWQML clears it when it returns.
		outOs = os;

		StringReader strReader = new StringReader(strWQML);
		InputSource input = new InputSource(strReader);
		parseWQML(input);

	}

	//-----------------------------------------------------------

	/**
	 * Parse the wqml given as a string and print the converted output string.
	 * 
	 * @param strWQML - WQML string to be translated
	 */
	
	public final void parse(String strWQML, PrintWriter pw) {
		outPw = pw;

		StringReader strReader = new StringReader(strWQML);
		InputSource input = new InputSource(strReader);

		parseWQML(input);

	}

	//-----------------------------------------------------------

	/**
	 * Parse the wqml given as a string and write the converted output to the writer
	 * 
	 * @param strWQML - WQML string to be translated 
	 */
	public final void parse(String strWQML, BufferedWriter bw) {

		outBw = bw;

		StringReader strReader = new StringReader(strWQML);
		InputSource input = new InputSource(strReader);
		parseWQML(input);

	}

	//-----------------------------------------------------------

	/**
	 * Parse the XML inputsource and return the converted output stream
	 * 
	 * @param input The inputsource containing the XML document
	 * @return stream of the tranformed out
	 */

	public final StringBuffer parse(InputSource input) {
		StringBuffer retval = outSb = new StringBuffer(10000);
		parseWQML(input);

		return retval;
	}

	//-----------------------------------------------------------

	/**
	 * Parse the XML inputsource and write the converted output to the stream
	 * @param input The inputsource containing the XML document
	 * @param os stream of the tranformed out
	 */

	public final void parse(InputSource input, OutputStreamWriter os) {
		outOs = os;
		parseWQML(input);

		return;
	}

	//-----------------------------------------------------------

	/**
	 * Parse the XML inputsource and write the converted output to the writer
	 * @param input The inputsource containing the XML document
	 * @param bw - BufferedWriter of the output stream
	 */
	public final void parse(InputSource input, BufferedWriter bw) {
		outBw = bw;
		parseWQML(input);

		return;
	}

	//-----------------------------------------------------------

	/**
	 * Internal XML parse of WQML file.
	 * 
	 * @param input The input of the XML to parse.
	 */
	private final void parseWQML(InputSource input) {
		// Each parse starts a new message list, for every instance, so messages from an earlier
		// parse are dropped.
		message = new Vector();

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// do not resolve external entities from the input document
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// keep entity expansion within the processing limits
			spf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			SAXParser sp = spf.newSAXParser();
			Parser parser = sp.getParser();
			// getParser returns the SAX1 Parser, whose setDocumentHandler accepts this class's
			// DocumentHandler callbacks.
			parser.setDocumentHandler(this);
			parser.parse(input);
		} catch (ParserConfigurationException pcex) {
			message.addElement(Message.cwq8502E(locale, pcex.getMessage()));
		} catch (SAXParseException err) {
			message
					.addElement(Message.cwq8503E(locale, err.getMessage()));
		} catch (SAXException e) {
			// The handlers throw a SAXException with message quick to stop early. With quickParse
			// set or with XSL output, that stop is expected and not reported. A stop on error
			// during a DB2 import is reported, unless quickParse is also set.
			if (!quickParse && outputFormat != OUTPUT_XSL) {
				message.addElement(Message
						.cwq8504E(locale, e.getMessage()));
			}
		} catch (java.io.IOException ie) {
			message.addElement(Message.cwq8505E(locale, ie.getMessage()));
		}
		// the next parse writes to the target of its own call
		outOs = null;
		outSb = null;
		outBw = null;
		outPw = null;
	}


	/**
	 * Receive notification of a processing instruction. Ignored in this program
	 */
	public final void processingInstruction(String target, String data) {
		// Processing instructions in the input, such as a stylesheet line, are ignored; only
		// debugging prints them.
		if (isDEBUGON)
			System.out.println("processingInstruction target=" + target
					+ " data=" + data);

		return;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to set the DB2 assume time - using date value, assume
	 * current time
	 * 
	 * @param assumetime boolean 
	 */
	public void setAssumeTime(boolean assumetime) {
		assumeTime = assumetime;
	}

	//-----------------------------------------------------------

	/**
	 * Set the DB2 limits commitments to a max number of records
	 * 
	 * @param commitscope 
	 */
	public void setCommitScope(int commitscope) {
		// importData reads this value on every row, so it must be set before the parse starts.
		commitScope = commitscope;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method for the TEXT DELIMITED option. When delimit always, apply
	 * "" to field, else determine at row level if ""s are needed.
	 * 
	 * @param delimitalways 
	 */
	public void setDelimitAlways(boolean delimitalways) {
		delimitAlways = delimitalways;
	}

	//-----------------------------------------------------------

	/**
	 * Sets the field delimiter for delimited text output
	 * 
	 * @param delimitfield
	 */

	public void setDelimitField(String delimitfield) {
		// May be longer than one character, since delimitedValue looks for it with indexOf.
		delimitField = delimitfield;
	}

	//-----------------------------------------------------------

	/**
	 * Sets the value delimiter for delimited text output
	 * 
	 * @param delimitvalue value
	 */
	public void setDelimitValue(String delimitvalue) {
		delimitValue = delimitvalue;
	}

	//-----------------------------------------------------------

	/**
	 *  Receive an object for locating the origin of SAX document events.
	 */
	public final void setDocumentLocator(Locator locator) {
		if (isDEBUGON)
			System.out.println("setDocumentLocator=" + locator.toString());

		return;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to set the HTML background color
	 * 
	 * @param htmlbgcolor background color
	 */
	public void setHtmlBgColor(String htmlbgcolor) {
		htmlBgColor = htmlbgcolor;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to set the HTML font color. This is used for both the
	 * headings and the rows. For best results, use dark colors (black, blue,
	 * brown).
	 *
	 * @param htmlfontcolor font color
	 */
	public void setHtmlFontColor(String htmlfontcolor) {
		htmlFontColor = htmlfontcolor;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to set the HTML font face. This is used for both the
	 * headings and the rows.
	 *
	 * @param htmlfontface The font name
	 */
	public void setHtmlFontFace(String htmlfontface) {
		htmlFontFace = htmlfontface;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to set the HTML font size. This is used for both the
	 * headings and the rows.
	 *
	 * @param htmlfontsize The font size
	 */
	public void setHtmlFontSize(String htmlfontsize) {
		htmlFontSize = htmlfontsize;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to set the HTML alternate (first) row color. This is used
	 * if using alternating colors. If not set, the second color is used for
	 * every row.
	 *
	 * @param htmlrowcolor1 - for the row color
	 */
	public void setHtmlRowColor1(String htmlrowcolor1) {
		htmlRowColor1 = htmlrowcolor1;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to set the HTML alternate (second) row color. This is
	 * used if using alternating colors. If not set, the first color is used
	 * for every row.
	 *
	 * @param htmlrowcolor2 - for the second row color
	 */
	public void setHtmlRowColor2(String htmlrowcolor2) {
		htmlRowColor2 = htmlrowcolor2;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to set the HTML text color for the tool. This is not used
	 * for the rows. The default is black.
	 *
	 * @param htmltextcolor - text color
	 */
	public void setHtmlTextColor(String htmltextcolor) {
		htmlTextColor = htmltextcolor;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to set the HTML title for the tool. The default is
	 * blank.
	 *
	 * @param htmltitle - title
	 */
	public void setHtmlTitle(String htmltitle) {
		htmlTitle = htmltitle;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to include column headings in output. Default is true.
	 *
	 * @param includecolumnheadings:  true=column headsing included
	 */
	public void setIncludeColumnHeadings(boolean includecolumnheadings) {
		includeColumnHeadings = includecolumnheadings;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to include row numbers in output. Default is true.
	 *
	 * @param includerownumbers - true=row numbers included
	 */
	public void setIncludeRowNumbers(boolean includerownumbers) {
		includeRowNumbers = includerownumbers;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to set the locale This is used for re-formating dates and
	 * numbers
	 * 
	 * @param slocale
	 */
	public void setLocale(Locale slocale) {
		locale = slocale;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to set the locale This is used for re-formating dates and
	 * numbers
	 * 
	 * @param slocale
	 */
	public void setLocale(String slocale) {
		// Splits at the first underscore into language and country: en_US gives language en and
		// country US, while fr gives language fr and an empty country.
		int pos = slocale.indexOf("_");
		if (pos == -1) {
			locale = new Locale(slocale, "");
		} else {
			locale = new Locale(slocale.substring(0, pos), slocale
					.substring(pos + 1, slocale.length()));
		}
	}

	//-----------------------------------------------------------

	/**
	 * Sets the local date display format
	 *
	 * @param localeFormat - DateFormat.FULL,LONG,MEDIUM,SHORT
	 */

	public void setLocaleDateTimeFormat(int localeFormat) {
		localeDateTimeFormat = localeFormat;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to re-format the displayed date times and numbers base on
	 * the locale setting. The default is false.
	 *
	 * @param localereformat:  false=disable re-format, true=enable re-format
	 */
	public void setLocaleReformat(boolean localereformat) {
		localeReformat = localereformat;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to set the text output for null values. The default is
	 * "null"
	 *
	 * @param nullvalue - text used for null values
	 */
	public void setNullValue(String nullvalue) {
		nullValue = nullvalue;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to set the output format (HTML, TEXTFORMATTED,
	 * TEXTDELIMITED, EXCEL, XML, XSL, DB2, WQML)
	 *
	 * @param outputformat - The output format of the data
	 */

	public void setOutputFormat(int outputformat) {
		// Takes one of the OUTPUT_ constants. With any other value, every switch skips, so the
		// parse writes nothing but still counts rows and columns.
		outputFormat = outputformat;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to change the parsing, enabling a quick parse. This will
	 * parse only one row and rowcount is updated to 1 if a row exists.
	 *
	 * @param quickparse - true=quick parse requested
	 */
	public void setQuickParse(boolean quickparse) {
		// With this set, endElement stops at the end of COLDEF. A document with column definitions
		// therefore ends with colDef filled and no row read; the one-row stop applies only to
		// documents without a COLDEF.
		quickParse = quickparse;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to stop processing on errors. This is used primarily for
	 * database import error trapping. Nornal parsing (siimply generation of
	 * output) is ignored.
	 *
	 * @param stoponerror
	 */
	public void setStopOnError(boolean stoponerror) {
		stopOnError = stoponerror;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to allow the tableColDef records to be defined
	 * individually rather than generate from a database table.
	 *
	 * @param newTableColDef The tableColDef to set
	 */
	public void setTableColDef(Vector newTableColDef) {
		// Each entry needs name and type; colmatch and primarykey are optional, as described in
		// importData.
		tableColDef = newTableColDef;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method for the DB2 database table name
	 * 
	 * @param newTableName The tableName to set
	 */
	public void setTableName(String newTableName) {
		tableName = newTableName;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to set the text format option. True is the default.
	 * Only used for text formatted output.
	 *
	 * @param textformatted - false=compact format, true=formatted
	 */
	public void setTextFormatted(boolean textformatted) {
		textFormatted = textformatted;
	}

	//-----------------------------------------------------------

	/**
	 * Sets the trim fields option
	 * 
	 * @param trimfields
	 */
	
	public void setTrimFields(boolean trimfields) {
		trimFields = trimfields;
	}

	//-----------------------------------------------------------

	/**
	 * Sets the update count number of rows successfully imported into DB2
	 * 
	 * @param updatecount 
	 */
	
	public void setUpdateCount(int updatecount) {
		updateCount = updatecount;
	}

	//-----------------------------------------------------------

	/**
	 * Makes the DB2 import UPDATE the database instead of INSERTing records.
	 * 
	 * @param updatedata
	 */
	
	public void setUpdateData(boolean updatedata) {
		updateData = updatedata;
	}

	//-----------------------------------------------------------

	/**
	 * Set the UserConnection class to use for DB2 requests
	 * 
	 * @param newConnection
	 */
	public void setUserConnection(UserConnection newConnection) {
		uc = newConnection;
	}

	//-----------------------------------------------------------

	/**
	 * Sets the encoding for the XML output (i.e. UTF-8, iso-8859-1,
	 * etc)
	 * 
	 * @param xmlencoding - The output encoding
	 */
	public void setXmlEncoding(String xmlencoding) {
		xmlEncoding = xmlencoding;
	}

	//-----------------------------------------------------------

	/**
	 * Sets the XML version
	 *
	 * @param xmlversion - The XML version
	 */
	public void setXmlVersion(String xmlversion) {
		xmlVersion = xmlversion;
	}

	//-----------------------------------------------------------

	/**
	 * Sets the XSL stylesheet referenced from the XML output. The default is
	 * "" (Blank), which omits the reference.
	 *
	 * @param xslpath XSL path
	 */
	public void setXmlXslPath(String xslpath) {
		xmlXslPath = xslpath;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to the XSL column definitions. The length of the
	 * Vector xslcoldef should match the colDef Vector.
	 *
	 * @param xslcoldef The xslColDef to set
	 */
	public void setXslColDef(Vector xslcoldef) {
		// Each entry needs include (any value), order as an Integer, name, and sort and filter
		// strings, plus an optional group key.
		xslColDef = xslcoldef;
	}

	//-----------------------------------------------------------

	/**
	 * Accessor method to set the tools XSL type
	 *
	 * @param xsltype The xslType to set
	 */
	public void setXslType(int xsltype) {
		xslType = xsltype;
	}

	//-----------------------------------------------------------

	/**
	 * The document processing is just beginning, so output the beginning
	 * of the document if the output type needs one.
	 */
	public final void startDocument() {
		if (isDEBUGON)
			System.out.println("startDocument()");

		// each document is counted on its own, from its root element
		colCount = 0;
		// Counters and column data are reset here rather than in the parse methods, so getRowCount
		// and getColDef describe the latest document.
		rowCount = 0;
		colDef = new Vector();
		rowData = new Vector();
		xmlLevel = 0;

		/**
		 * Generate begining heading depending on the ouput type
		 */
		switch (outputFormat) {
		// Only HTML and Excel write anything at the start. XML and WQML write their prolog in
		// endElement, once the column definitions are known.
		case OUTPUT_EXCEL:
		case OUTPUT_HTML:
			htmlBegin();
			break;
		case OUTPUT_TEXTDELIMITED:
			break;
		case OUTPUT_TEXTFORMATTED:
			break;
		case OUTPUT_DB2:
			break;
		case OUTPUT_XML:
		case OUTPUT_WQML:
			break;
		case OUTPUT_XSL:
			break;
		}

		return;
	}

	/**
	 * Receive notification of the start of an element.
	 * 
	 * @param name The element type name.
	 * @param atts The specified or defaulted attributes.
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *                wrapping another exception.
	 * @see org.xml.sax.AttributeList
	 */
	public final void startElement(String name, AttributeList atts)
			throws SAXException {
		if (isDEBUGON) {
			String l = new String();

			l = "startElement( " + name + ", ";
			for (int i = 0; atts != null && i < atts.getLength(); i++) {
				l += (atts.getName(i)) + "=" + atts.getValue(i) + ",";

				try {
					l += (new String(atts.getName(i).getBytes(), "UTF-8")
							+ "=" + new String(atts.getValue(i).getBytes(),
							"UTF-8") + ",");
				} catch (UnsupportedEncodingException e) {
				}
			}
			l += ")";

			System.out.println(l);
		}

		// Every element start clears the text buffer, so text collected for an enclosing element
		// is discarded once a child element begins.
		xmlInsideElement = true;
		xmlCurrentData = new StringBuffer();

		// Incremented before the tests below, so the root element is seen at level 1.
		xmlLevel++;

		if (xmlLevel == 1) {
			/**
			 * ROOT LEVEL - NO PROCESSING
			 */
			xmlCurrentElement = "";

		}
		/**
		 * RESULT LEVEL - COLDEF, SQL, MESSAGE OR ROW ELEMENT
		 */
		else if (xmlLevel == 2) {
			// Note: If a nested element exists, the level becomes greater than 2
			if (name.equals("COLDEF") || name.equals("SQL")
					|| name.equals("MESSAGE")) {
				if (name.equals("COLDEF")) {
					xmlHasColDef = true;

				}

				// Children of SQL and MESSAGE are read at level 3 but stored nowhere, since
				// level-3 end handling keeps values only under ROW.
				xmlCurrentElement = name; // Save the element name

			} else {
				// Any other level-2 name counts as a row, so the row element's tag can be named
				// anything.
				xmlCurrentElement = "ROW"; // Add the row
				xmlCol = 0; // initial column count number
			}
		}
		/**
		 * COLUMN LEVEL - SAVE COLUMN ATTRIBUTES
		 */
		else if (xmlLevel == 3) {
			/**
			 *  COLUMN DEFINITION ELEMENT
			 */
			if (xmlCurrentElement.equals("COLDEF")) {
				// Each child of COLDEF defines one column, and its tag name becomes the column
				// name.
				Properties cd = new Properties();

				// name attribute
				if (name != null) {
					cd.put("name", name);
				}

				// add attributes that exist
				for (int i = 0; atts != null && i < atts.getLength(); i++) {
					// Attributes are stored after the name, so a name attribute replaces the tag
					// name; this is how the COL elements that wqmlHeader writes get their column
					// names.
					String attrName = atts.getName(i);

					// These four are stored as Integer because the text writers read displaysize
					// as a number.
					if (attrName.equals("order") || attrName.equals("precision")
							|| attrName.equals("displaysize")
							|| attrName.equals("scale")) {
						try {
							cd
									.put(attrName, new Integer(atts
											.getValue(i)));
						} catch (Exception ex) {
							// A value that cannot be read as an integer, such as abc, becomes 10.
							cd
									.put(attrName, new Integer(
											10));
						}
					} else {
						// All other attributes, type among them, are kept as strings; isoReformat
						// and importData compare type against names such as DATE or INTEGER.
						cd.put(attrName, atts.getValue(i));
					}
				}

				// record the column definition
				colCount++;
				// colCount and colDef grow together, so colCount always equals colDef.size().
				colDef.addElement(cd);

			}
			/**
			 * COLUMN DATA ELEMENT
			 */
			else {
				// Reset for every column, so a null marker never carries over to the next column.
				xmlIsNull = false;

				// look for the null attribute and set the for the column data
				for (int i = 0; atts != null && i < atts.getLength(); i++) {
					if (atts.getName(i).equals("null")) {
						xmlIsNull = true;
					}
				}
			}
		}
	}

	//-----------------------------------------------------------

	/**
	 * Returns a string right padded to length
	 */
	private final String stringPad(String str, int length) {
		StringBuffer retval = new StringBuffer(length);

		retval.append(str);
		// Pads with spaces up to length and never truncates. Padding 42 to 6 gives 42 followed by
		// four spaces, and a longer string comes back whole.
		for (int i = 0; i < length - str.length(); i++) {
			retval.append(" ");
		}

		return retval.toString();
	}

	//-----------------------------------------------------------

	/**
	 * Returns the string repeated length times
	 */
	private final String stringRepeat(String str, int length) {
		// Used with a dash to draw the underline beneath text headings, one dash per character of
		// column width.
		StringBuffer retval = new StringBuffer(length);

		for (int i = 0; i < length; i++) {
			retval.append(str);
		}

		return retval.toString();
	}

	//-----------------------------------------------------------

	/**
	 * Text generate of one row of data
	 */
	private final void textData() {
		Properties c = null;
		Properties d = null;
		String v = null;

		// left margin
		if (textFormatted) {
			// In formatted mode each row starts with the five-space margin and every field is
			// followed by one. Compact mode writes padded fields side by side.
			output(margin);
		}

		if (includeRowNumbers) {
			// Row numbers are padded to 6, the width of the Row heading and of its dashed
			// underline.
			output(stringPad("" + rowCount, 6));
			if (textFormatted) {
				output(margin);
			}
		}

		for (int i = 0; i < rowData.size(); i++) {
			d = (Properties) rowData.elementAt(i);
			c = (Properties) colDef.elementAt(i);

			// Values are padded to displaysize, which textHeader may have widened to fit the
			// column name and nullValue. When headings are off, the width comes from the COLDEF
			// attribute alone.
			if (d.get("null") == null) {
				if (localeReformat) {
					v = stringPad(isoReformat(c, (String) d.get("value"),
							locale, localeDateTimeFormat), (Integer) c
							.get("displaysize"));
				} else {
					v = stringPad((String) d.get("value"), (Integer) c
							.get("displaysize"));
				}
			} else {
				v = stringPad(nullValue, (Integer) c.get("displaysize"));
			}

			output(v);

			// white space seperator
			if (textFormatted) {
				output(margin);
			}
		}

		output(newln);

		return;
	}

	//-----------------------------------------------------------

	/**
	 * delimited text generate of one row of data
	 */
	private final void textDelimData() {
		Properties c = null;
		Properties d = null;
		String v = null;

		// The row number goes through the same delimiting as the data, and a field delimiter
		// separates it from the first column.
		if (includeRowNumbers) {
			v = delimitedValue(delimitAlways, delimitField, delimitValue, ""
					+ rowCount).toString();
			output(v);
			output(delimitField);
		}

		// create the column/value pair
		for (int i = 0; i < rowData.size(); i++) {
			d = (Properties) rowData.elementAt(i);
			c = (Properties) colDef.elementAt(i);

			// A null column outputs nullValue, which is delimited like any other value.
			if (d.get("null") == null) {
				if (localeReformat) {
					v = delimitedValue(
							delimitAlways,
							delimitField,
							delimitValue,
							isoReformat(c, (String) d.get("value"), locale,
									localeDateTimeFormat)).toString();
				} else {
					v = delimitedValue(delimitAlways, delimitField,
							delimitValue, (String) d.get("value")).toString();
				}

			} else {
				v = delimitedValue(delimitAlways, delimitField, delimitValue,
						nullValue).toString();
			}

			output(v);

			// The separator is written after every column except the last one counted in colDef,
			// so no trailing delimiter ends the line.
			if (i < (colDef.size() - 1)) {
				output(delimitField);
			}

		}

		output(newln);

		return;
	}


	/**
	 * Generates the column headings for delimited text output
	 */
	private final void textDelimHeader() {

		// Writes one heading line, with the names delimited by the same rules as the data.
		if (includeColumnHeadings) {
			Properties p = null;
			String c = null;

			// INCLUDE ROW NUMBERS (IF REQUESTED)
			if (includeRowNumbers) {
				c = (delimitedValue(delimitAlways, delimitField, delimitValue,
						"Row")).toString();
				output(c);
				output(delimitField);
			}

			for (int i = 0; i < colDef.size(); i++) {
				p = (Properties) colDef.elementAt(i);

				// prefix a leading "ID" column name with a space for Excel
				if (i == 0 && ((String) p.get("name")).equals("ID")
						&& (outputFormat == OUTPUT_EXCEL)) {
					p.put("name", " ID");
				}

				c = (delimitedValue(delimitAlways, delimitField, delimitValue,
						(String) p.get("name"))).toString();
				output(c);

				if (i < (colDef.size() - 1)) {
					output(delimitField);
				}
			}
			output(newln);
		}

		return;
	}

	//-----------------------------------------------------------

	/**
	 * Generates the column headings for formatted text output
	 */
	private final void textHeader() {
		// Writes the heading line and, in formatted mode, a dashed underline. Before writing each
		// name, it widens the column's displaysize so both the name and nullValue fit.
		if (includeColumnHeadings) {
			Properties p = null;

			if (textFormatted) {
				output(newln);
				output(margin); // left margin
			}

			if (includeRowNumbers) {
				output(stringPad("Row", 6));
				if (textFormatted) {
					output(margin);
				}
			}

			for (int i = 0; i < colDef.size(); i++) {
				p = (Properties) colDef.elementAt(i);

				// For example, a column named CUSTOMER_NAME (13 characters) with displaysize 10 is
				// widened to 13. The new width is stored in colDef, so textData pads every value
				// of that column to 13.
				if (((String) p.get("name")).length() > ((Integer) p
						.get("displaysize")).intValue()) {
					p.put("displaysize", new Integer(((String) p
							.get("name")).length()));
				}

				// The same rule applies to the null text: with nullValue set to null (4
				// characters) and displaysize 2, the width becomes 4.
				if (nullValue.length() > ((Integer) p.get("displaysize"))
						.intValue()) {
					p.put("displaysize", new Integer(nullValue.length()));
				}

				output(stringPad((String) p.get("name"), (Integer) p
						.get("displaysize")));

				// Compact mode writes no separator between headings, and the last heading never
				// gets a trailing margin.
				if (i < (colDef.size() - 1) && textFormatted) {
					output(margin); // white space seperator
				}

			}

			output(newln);

			if (textFormatted) {
				output(margin);
				if (includeRowNumbers) {
					output(stringRepeat("-", 6));
					if (textFormatted) {
						output(margin);
					}
				}

				for (int i = 0; i < colDef.size(); i++) {
					p = (Properties) colDef.elementAt(i);

					// Writes one dash per character of the final width, so the underline matches
					// the padded heading.
					output(stringRepeat("-", (Integer) p
							.get("displaysize")));

					if (i < (colDef.size() - 1)) // white space seperator
					{
						output(margin);
					}

				}

				output(newln);
			}

		}

		return;
	}

	//-----------------------------------------------------------

	/**
	 * Returns a string with all the ' ' and / characters replaces with a _
	 * character. Is used for creating XML-compliant column headers.
	 * 
	 * xmlColName()
	 * 
	 * @param a String.
	 * @return a String the converted String. E.g. if string contains
	 * ("Cost/Amount") the returned string will contain	"Cost_Amount"
	 */
	public static final String xmlColName(String str) {
		// The result serves as the name attribute in XML rows and in the XSL select paths for data
		// cells, so both refer to a column by the same converted name.
		StringBuffer retval = new StringBuffer(str.length());
		char thisChar = ' ';

		for (int i = 0; i < str.length(); i++) {
			thisChar = str.charAt(i);

			if (thisChar == ' ' || thisChar == '/') {
				retval.append("_");
			} else {
				retval.append(thisChar);
			}
		}
		return retval.toString();
	}

	//-----------------------------------------------------------

	/**
	 * Generates one row of XML data
	 * 
	 * xmlData()
	 */
	private final void xmlData() {
		Properties c = null;
		Properties d = null;

		// Each row becomes a ROW element numbered by rowCount, with one COL element per column,
		// the shape that startElement reads back at levels 2 and 3.
		output("\t<ROW num=\"" + rowCount + "\"" + ">" + newln);

		for (int col = 0; col < rowData.size(); col++) {
			d = (Properties) rowData.elementAt(col);
			c = (Properties) colDef.elementAt(col);

			// Non-null values are escaped after any locale reformatting, so it is the reformatted
			// text that gets escaped.
			if (d.get("null") == null) {
				output("\t\t<COL name=\""
						+ WqmlParser.xmlColName((String) c.get("name"))
						+ "\">");
				if (localeReformat) {
					output(xmlDereference(isoReformat(c, (String) d
							.get("value"), locale, localeDateTimeFormat)));
				} else {
					output(xmlDereference((String) d.get("value")));
				}
				output("</COL>" + newln);
			} else {
				// A null column keeps a null="1" marker, which startElement turns back into a null
				// value on a later parse, and carries nullValue as its text.
				output("\t\t<COL name=\""
						+ WqmlParser.xmlColName((String) c.get("name"))
						+ "\" null=\"1\">");
				output(xmlDereference(nullValue));
				output("</COL>" + newln);
			}

		} // end of for loop

		output("\t</ROW>" + newln);
		return;
	}

	//-----------------------------------------------------------

	/**
	 * Replaces xml reserved characters (&,<,>) with their xml equivalents
	 * (&amp;,&lt;,&gt;,)"&quot;, and '&apos;
	 * 
	 * xmlDereference();
	 *
	 * @param str - The string to be recoded
	 */
	public static final String xmlDereference(String str) {
		// Ampersands are escaped first so the entities added afterwards are not escaped a second
		// time. For a<b & "c" the result is a&lt;b &amp; &quot;c&quot;.
		int spos = 0; // starting position
		String retval = str;
		int pos = 0;
		boolean searching = true;

		while (searching) // ampersands
		{
			if ((pos = retval.indexOf("&", spos)) != -1) {
				retval = (retval.substring(0, pos) + "&amp;" + retval
						.substring(pos + 1, retval.length()));
				// The search resumes one past the ampersand just written. Starting at that
				// ampersand instead would find it again and loop forever.
				spos = pos + 1;
			} else {
				searching = false;
			}
		}

		searching = true;
		// Each pass replaces the first remaining <, >, ' or " it finds. None of the inserted
		// entities contains these characters, so the loop ends once all of them are replaced.
		while (searching) {
			if ((pos = retval.indexOf("<")) != -1) {
				retval = (retval.substring(0, pos) + "&lt;" + retval
						.substring(pos + 1, retval.length()));
			} else if ((pos = retval.indexOf(">")) != -1) {
				retval = (retval.substring(0, pos) + "&gt;" + retval
						.substring(pos + 1, retval.length()));
			} else if ((pos = retval.indexOf("'")) != -1) {
				retval = (retval.substring(0, pos) + "&apos;" + retval
						.substring(pos + 1, retval.length()));
			} else if ((pos = retval.indexOf("\"")) != -1) {
				retval = (retval.substring(0, pos) + "&quot;" + retval
						.substring(pos + 1, retval.length()));
			} else {
				searching = false;
			}
		}

		return retval;
	}

	//-----------------------------------------------------------

	/**
	 * Generates the XML footer for a tool
	 */
	private final void xmlEnd() {
		// Closes the RESULTS element opened by xmlHeader or wqmlHeader; only endDocument calls it.
		output("</RESULTS>" + newln);
	}

	//-----------------------------------------------------------

	/**
	 * Generates the XML heading for a tool
	 *
	 * xmlHeader()
	 */
	private final void xmlHeader() {
		// The encoding attribute is left out when xmlEncoding is blank, and the version falls back
		// to 1.0 when xmlVersion is blank.
		String encoding = (" encoding=" + quote + xmlEncoding + quote);
		
		if (xmlEncoding.equals("")) {
			encoding = "";
		}

		String version = (" version=" + quote + "1.0" + quote);
		
		if (!xmlVersion.equals("")) {
			version = (" version=" + quote + xmlVersion + quote);
		}

		// standalone is always yes; the stylesheet instruction follows only when xmlXslPath is
		// set.
		output("<?xml " + version + encoding + " standalone=" + quote
				+ "yes" + quote + "?>" + newln + newln);

		if (!xmlXslPath.equals("")) {
			output("\n<?xml-stylesheet type=" + quote + "text/xsl" + quote
					+ " href=" + quote + xmlXslPath + quote + " ?>" + newln
					+ newln);

		}

		output("<RESULTS>" + newln);

	}

	/**
	 * Generates the WQML heading, including the column definitions, for a tool
	 * 
	 * wqmlHeader()
	 */

	private final void wqmlHeader() {
		// Writes the same prolog as xmlHeader, then a COLDEF block rebuilt from colDef, so this
		// class can parse WQML output again.
		String encoding = (" encoding=" + quote + xmlEncoding + quote);
		
		if (xmlEncoding.equals("")) {
			encoding = "";
		}

		String version = (" version=" + quote + "1.0" + quote);
		
		if (!xmlVersion.equals("")) {
			version = (" version=" + quote + xmlVersion + quote);
		}

		output("<?xml " + version + encoding + " standalone=" + quote
				+ "yes" + quote + "?>" + newln + newln);

		if (!xmlXslPath.equals("")) {
			output("\n<?xml-stylesheet type=" + quote + "text/xsl" + quote
					+ " href=" + quote + xmlXslPath + quote + " ?>" + newln
					+ newln);

		}

		output("<RESULTS>" + newln);
		output("\t<COLDEF>" + newln);

		for (int i = 0; i < colDef.size(); i++) {
			Properties col = (Properties) colDef.elementAt(i);

			// Only these six attributes are written back, and any other COLDEF attributes are
			// dropped. A missing one is written as the text null, which startElement reads back as
			// 10 for the four numeric attributes.
			output("\t\t<COL name=\""
					+ col.get("name")
					+ "\" type=\""
					+ col.get("type")
					+ "\" order=\""
					+ col.get("order")
					+ "\" scale=\""
					+ col.get("scale")
					+ "\" displaysize=\""
					+ col.get("displaysize")
					+ "\" precision=\""
					+ col.get("precision")
					+ "\""
					+ "></COL> "
					+ newln);
		}
		output("\t</COLDEF>" + newln);
	}

	//-----------------------------------------------------------

	/**
	 * Generates the HTML for a xsl = 2 (XSL Browse) for a tool
	 */
	private final void xslBrowse() {
		// Writes an HTML page whose script functions move through the record set of the element
		// with id xmldso. The page has one table row per included column, holding its heading and
		// a span bound to that column.
		Properties p = null;

		output("<html>" + newln);
		output("<head>" + newln);
		output("<script language=\"JavaScript\">" + newln);

		// home
		output("function home()" + newln);
		output("{" + newln);
		output("\txmldso.recordset.moveFirst();" + newln);

		if (includeRowNumbers) {
			output("\tdocument.forms[0].row.value = xmldso.recordset.AbsolutePosition;"
					+ newln);
		}

		output("}" + newln);
		output("function end()" + newln);
		output("{" + newln);
		output("\txmldso.recordset.moveLast();" + newln);
		if (includeRowNumbers) {
			output("\tdocument.forms[0].row.value = xmldso.recordset.AbsolutePosition;"
					+ newln);
		}
		output("}" + newln);

		// next
		output("function next()" + newln);
		output("{" + newln);
		output("\tif (xmldso.recordset.AbsolutePosition < xmldso.recordset.RecordCount)"
				+ newln);
		output("\t\txmldso.recordset.moveNext();" + newln);
		output("\telse" + newln);
		output("\t\talert(\"End of records.\");" + newln);

		if (includeRowNumbers) {
			output("\tdocument.forms[0].row.value = xmldso.recordset.AbsolutePosition;"
					+ newln);
		}
		output("}" + newln);

		// previous
		output("function prev()" + newln);
		output("{" + newln);
		output("\tif (xmldso.recordset.AbsolutePosition > 1)" + newln);
		output("\t\txmldso.recordset.movePrevious();" + newln);
		output("\telse" + newln);
		output("\t\talert(\"Begining of records.\");" + newln);

		if (includeRowNumbers) {
			output("\tdocument.forms[0].row.value = xmldso.recordset.AbsolutePosition;"
					+ newln);
		}
		output("}" + newln);
		output("</script>" + newln);
		output(tab + "<title>" + htmlTitle + "</title>" + newln);
		output("</head>" + newln);
		output("<body");
		if (htmlBgColor.length() > 0) {
			output(" bgColor=" + quote + htmlBgColor + quote);
		}

		if (htmlTextColor.length() > 0) {
			output(" text=" + quote + htmlTextColor + quote);
		}
		output(">" + newln);

		output("\t<xml src=\"department.xml\" id=\"xmldso\"> </xml>"
				+ newln);

		output("<form>" + newln);

		output("<br><br>" + newln);
		output("<table cellspacing=\"1\" cellpadding=\"1\" border=\"1\" align=\"center\" width=\"80%\">"
				+ newln);

		// Included columns are taken in ascending order values 1, 2, 3 and so on; each step uses
		// the first xslColDef entry with include set and the wanted order. Orders must run without
		// a gap: with orders 1, 2 and 4, nothing matches 3 and the column with order 4 never
		// appears.
		int curOrder = 1;
		boolean goodColumn = false;
		for (int i = 0; i < colDef.size(); i++) {
			goodColumn = false;

			// Indexes xslColDef up to colDef.size(), so xslColDef needs at least as many entries
			// as there are columns.
			for (int j = 0; j < colDef.size(); j++) {
				p = (Properties) xslColDef.elementAt(j);

				if (p.get("include") != null
						&& ((Integer) p.get("order")).intValue() == curOrder) {
					curOrder++;
					goodColumn = true;
					break;
				}
			}

			// p still points at the entry the inner loop matched.
			if (goodColumn) {
				output("\t<tr>");

				// heading
				output("<TD width=\"10\">" + newln);

				if (includeColumnHeadings) {
					if (htmlFontColor.length() > 0
							|| htmlFontSize.length() > 0
							|| htmlFontFace.length() > 0) {
						output("<font");

						if (htmlFontColor.length() > 0) {
							output(" color=" + quote + htmlFontColor + quote);
						}

						if (htmlFontSize.length() > 0) {
							output(" size=" + quote + htmlFontSize + quote);
						}

						if (htmlFontFace.length() > 0) {
							output(" face=" + quote + htmlFontFace + quote);
						}

						output(">");
					}
					output("<b>");
					output((String) p.get("name"));
					output("</b>");
					if (htmlFontColor.length() > 0
							|| htmlFontSize.length() > 0
							|| htmlFontFace.length() > 0) {
						output("</font>");
					}
				}
				output("</TD>" + newln);

				// data
				output("<TD width=\"*\">" + newln);
				// curOrder was advanced at the match, so the span id is one more than the column's
				// order. The datafld uses the raw column name, not the xmlColName form.
				output("\t<span ID=\"id" + curOrder + "\" datasrc=\"#xmldso\" datafld=\""
						+ p.get("name") + "\"></span>" + newln);
				output("</TD>" + newln);

				output("</tr>" + newln);
			}
		}

		output("<tr align=left>" + newln);
		output("\t<td width=10>" + newln);

		// row
		if (includeRowNumbers) {
			output("<nobr>");
			if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
					|| htmlFontFace.length() > 0) {
				output("<font");

				if (htmlFontColor.length() > 0) {
					output(" color=" + quote + htmlFontColor + quote);
				}

				if (htmlFontSize.length() > 0) {
					output(" size=" + quote + htmlFontSize + quote);
				}

				if (htmlFontFace.length() > 0) {
					output(" face=" + quote + htmlFontFace + quote);
				}

				output(">");
			}

			output("Row: <INPUT TYPE=text name=row size=4 value=1>" + newln);
			if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
					|| htmlFontFace.length() > 0) {
				output("</font>");
			}

			output("</nobr>");
		}
		output("\t</td>" + newln);
		output("\t<td width=*>" + newln);
		output("\t\t<a href=\"javascript:home()\">[<<]</a>" + newln);
		output("\t\t<a href=\"javascript:prev()\">[<]</a>" + newln);
		output("\t\t<a href=\"javascript:next()\">[>]</a>" + newln);
		output("\t\t<a href=\"javascript:end()\">[>>]</a>" + newln);
		output("\t</td>" + newln);
		output("</tr>" + newln);

		output("</table>" + newln);
		output("</form>" + newln);
		output("</body>" + newln);
		output("</html>" + newln);

	}

	//-----------------------------------------------------------

	/**
	 * Generates the HTML for a xsl filter for a tool
	 */

	private final String xslGenFilter() {
		// Builds an XPath predicate from the filter text of each included column, in xslColDef
		// order. Every comparison operator in the text gets the column path put in front of it. A
		// < is written as &lt; because the predicate ends up inside an attribute value.
		String filter = new String();
		Properties p = null;
		filter += "[";

		for (int i = 0; i < colDef.size(); i++) {
			p = (Properties) xslColDef.elementAt(i);

			if (p.get("include") != null) {
				String f = (String) p.get("filter");
				for (int j = 0; j < f.length(); j++) {
					// A filter of >=10 on column QTY gives (COL[@name='QTY']>=10). Two filtered
					// columns are joined by and, as in [(COL[@name='A']=1) and
					// (COL[@name='B']&lt;5)].
					if (j == 0) {
						filter += "(";
					}

					// The two-character operators !=, >= and <= are handled first, and j is
					// advanced past their second character.
					if ((f.charAt(j) == '!' && f.charAt(j + 1) == '=')
							|| (f.charAt(j) == '>' && f.charAt(j + 1) == '=')
							|| (f.charAt(j) == '<' && f.charAt(j + 1) == '=')) {
						filter += "COL[@name=" + tick + p.get("name") + tick
								+ "]"
								+ (f.charAt(j) == '<' ? "&lt;" : "" + f.charAt(j))
								+ f.charAt(j + 1);
						j++;
					} else {
						// Single-character operators: every occurrence gets the column path, so =1
						// or =2 on column X becomes COL[@name='X']=1 or COL[@name='X']=2.
						if (f.charAt(j) == '>' || f.charAt(j) == '<'
								|| f.charAt(j) == '=') {
							filter += "COL[@name=" + tick + p.get("name")
									+ tick + "]"
									+ (f.charAt(j) == '<' ? "&lt;" : "" + f.charAt(j));
						} else {
							filter += f.charAt(j);
						}
					}

					// The closing parenthesis follows the last character of each filter; an empty
					// filter adds nothing, not even the parentheses.
					if (j == (f.length() - 1)) {
						filter += ") and ";
					}
				}
			}
		}

		// cleanup the filter
		if (filter.length() == 1) {
			// With no filter at all the predicate becomes [.], which selects every row.
			filter += ".";
		}

		// Drops the and left after the last filter.
		if (filter.endsWith(" and ")) {
			filter = filter.substring(0, filter.length() - 5);
		}

		filter += "]";

		return filter;
	}

	//-----------------------------------------------------------

	/**
	 * Generates the HTML for a xsl sort for a tool
	 */

	private final String xslGenSort() {
		String sort = new String();
		Properties p = null;
		// Walks the included columns in order, as the output loops do, and adds an xsl:sort for
		// each column whose sort value is a or d, so the first such column is the primary sort
		// key. Any other sort value adds no key, but the order still advances.
		int curOrder = 1;

		for (int i = 0; i < colDef.size(); i++) {
			for (int j = 0; j < colDef.size(); j++) {
				p = (Properties) xslColDef.elementAt(j);

				if (p.get("include") != null
						&& ((Integer) p.get("order")).intValue() == curOrder) {
					if (((String) p.get("sort")).equals("a")) {
						sort += "<xsl:sort select=" + quote + "COL[@name="
								+ tick + p.get("name") + tick + "]" + quote;
						sort += " order=" + quote + "ascending" + quote + "/>";
						sort += newln;

					} else {
						if (((String) p.get("sort")).equals("d")) {
							sort += "<xsl:sort select=" + quote + "COL[@name="
									+ tick + p.get("name") + tick + "]"
									+ quote;
							sort += " order=" + quote + "descending" + quote
									+ "/>";
							sort += newln;
						}
					}
					curOrder++;
					break;
				}
			}
		}

		return sort;
	}

	//-----------------------------------------------------------

	/**
	 * Generates the HTML for a xsl = 1 (XSL List) for a tool
	 *
	 * xslList()
	 */
	private final void xslList() {
		// The version text has no leading space here, unlike in xmlHeader, because it is also
		// reused inside the xsl:stylesheet tag.
		String encoding = (" encoding=" + quote + xmlEncoding + quote);
		
		if (xmlEncoding.equals("")) {
			encoding = "";
		}

		String version = ("version=" + quote + "1.0" + quote);
		
		if (!xmlVersion.equals("")) {
			version = ("version=" + quote + xmlVersion + quote);
		}

		output("<?xml " + version + encoding + " standalone=" + quote
				+ "yes" + quote + "?>");
		output(newln + newln);
		output("<xsl:stylesheet " + version + " xmlns:xsl=" + quote
				+ "http://www.w3.org/1999/XSL/Transform" + quote + ">");
		output(newln + newln);

		boolean foundGroup = false;
		Properties g = null;
		// The first xslColDef entry with a group key selects the grouped layout, and only that one
		// column is grouped on.
		for (int i = 0; i < xslColDef.size() && !foundGroup; i++) {
			g = (Properties) xslColDef.elementAt(i);
			if (g.get("group") != null) {
				foundGroup = true;
				break;
			}
		}

		if (foundGroup) {
			xslListGroup(g);
		} else {
			xslListNotGroup();
		}

		// Closes what the list helpers opened. They end with their for-each loops and leave the
		// table, body, html and template open for these lines.
		output("</table>" + newln);
		output("</body>" + newln);
		output("</html>");
		output(newln + newln);
		output("</xsl:template>");
		output(newln + newln);
		output("</xsl:stylesheet>" + newln);
	}

	//-----------------------------------------------------------

	/**
	 * Generates the HTML for a xsl = 1 (XSL List) with a defined group for a
	 * tool
	 * 
	 * xslListGroup()
	 */

	private final void xslListGroup(Properties groupCol) {
		Properties p = null;

		// The colheader variable lets the generated stylesheet decide at transform time whether to
		// show the column labels.
		output("\t<xsl:variable name=" + quote + "colheader" + quote + ">");
		if (includeColumnHeadings) {
			output("y");
		} else {
			output("n");
		}
		output("</xsl:variable>" + newln);

		output(newln);

		// The key indexes rows by the group column's value. It is used below both to pick one row
		// per distinct value and to fetch all the rows that share that value.
		output("<xsl:key name=" + quote + groupCol.get("name") + "key" + quote
				+ " match=" + quote + "/RESULTS/ROW" + quote + " use=" + quote
				+ "COL[@name='" + groupCol.get("name") + "']" + quote + " />");
		output(newln);
		output("<xsl:template match=" + quote + "/" + quote + ">" + newln);
		output(newln);
		output("<html>" + newln);
		output("<head>" + newln);
		output(tab + "<title>" + htmlTitle + "</title>" + newln);
		output("</head>" + newln);

		output("<body");
		if (htmlBgColor.length() > 0) {
			output(" bgColor=" + quote + htmlBgColor + quote);
		}
		if (htmlTextColor.length() > 0) {
			output(" text=" + quote + htmlTextColor + quote);
		}
		output(">");
		output(newln);

		output("<table width=" + quote + "90%" + quote
				+ " align=" + quote + "center" + quote
				+ " border=" + quote + "0" + quote
				+ " cellspacing=" + quote + "1" + quote
				+ " cellpadding=" + quote + "1" + quote
				+ " bgcolor=" + quote + "#FFFFFF" + quote + ">" + newln);
		
		output(newln);
		// A row whose union with the first row of its key group has one member is that first row,
		// so this for-each visits exactly one row per distinct group value.
		output("<xsl:for-each select=" + quote + "RESULTS/ROW[count(.|key('"
				+ groupCol.get("name") + "key', COL[@name='"
				+ groupCol.get("name") + "'])[1]) = 1]");

		output(quote + ">" + newln);
		output("<TR bgcolor=" + quote + "#FFFF00" + quote + ">" + newln);
		output("\t<TD");
		output(">" + newln + "\t");

		// group column
		output("\t" + groupCol.get("name") + ": <xsl:value-of select=" + quote
				+ "COL[@name=" + tick + groupCol.get("name") + tick + "]" + quote
				+ "/> <br/> " + newln);

		output("\t</TD>" + newln);
		output("</TR>" + newln);
		output(newln);
		// The inner loop visits every row of the current group, and the sort and filter apply
		// within that group.
		output("<xsl:for-each select=" + quote + "key('" + groupCol.get("name")
				+ "key', COL[@name=" + tick + groupCol.get("name") + tick + "])"
				+ quote + ">" + newln);

		// SORT
		output(xslGenSort());
		output(newln);

		// FILTERLIST
		String f = xslGenFilter();
		// The filter predicate's brackets are stripped so it can serve as an xsl:if test; with no
		// filters the test is the dot and always holds.
		output("<xsl:if test=" + quote + f.substring(1, f.length() - 1) + quote
				+ ">" + newln);

		// rows
		output("<TR bgcolor=" + quote + "#C0C0C0" + quote + ">" + newln);

		output("\t\t<TD");
		if (htmlRowColor1.length() > 0) {
			output(" bgcolor=" + quote + htmlRowColor1 + quote);
		}
		output(">" + newln);
		if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
				|| htmlFontFace.length() > 0) {
			output("\t\t<font");

			if (htmlFontColor.length() > 0) {
				output(" color=" + quote + htmlFontColor + quote);
			}

			if (htmlFontSize.length() > 0) {
				output(" size=" + quote + htmlFontSize + quote);
			}

			if (htmlFontFace.length() > 0) {
				output(" face=" + quote + htmlFontFace + quote);
			}

			output(">");
			output(newln);
		}

		// Each included column produces a label, shown only when colheader is y, followed by its
		// value, one per line within a single cell.
		int curOrder = 1;
		boolean goodColumn = false;
		for (int i = 0; i < colDef.size(); i++) {
			goodColumn = false;

			for (int j = 0; j < colDef.size(); j++) {
				p = (Properties) xslColDef.elementAt(j);

				if (p.get("include") != null
						&& ((Integer) p.get("order")).intValue() == curOrder) {
					curOrder++;
					goodColumn = true;
					break;
				}
			}

			if (goodColumn) {
				output("\t\t<xsl:if test=" + quote + "$colheader='y'" + quote
						+ ">" + newln);
				output("\t\t<b>" + p.get("name") + ":</b>" + newln);
				output("\t\t</xsl:if>" + newln);
				output("\t\t<xsl:value-of select=" + quote + "COL[@name="
						+ tick + xmlColName((String) p.get("name")) + tick + "]"
						+ quote + "/>" + "<br/>" + newln);
			}
		}

		if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
				|| htmlFontFace.length() > 0) {
			output("\t\t</font>" + newln);
		}

		output("\t</TD>" + newln);
		output("</TR>" + newln);
		output("</xsl:if>" + newln);

		output("\t\t</xsl:for-each>" + newln);
		output("\t</xsl:for-each>" + newln);

	}

	//-----------------------------------------------------------

	/**
	 * Generates the HTML for a xsl = 1 (XSL List) not group for a tool
	 *
	 * xslListNotGroup()
	 */
	private final void xslListNotGroup() {
		Properties p = null;

		// Both variables are fixed from the options when the stylesheet is generated, so its
		// xsl:if tests just read them.
		output("<xsl:variable name=" + quote + "colheader" + quote + ">");
		if (includeColumnHeadings) {
			output("y");
		} else {
			output("n");
		}
		output("</xsl:variable>" + newln);

		output("<xsl:variable name=" + quote + "rownumber" + quote + ">");
		if (includeRowNumbers) {
			output("y");
		} else {
			output("n");
		}
		output("</xsl:variable>" + newln);

		output(newln);

		output("<xsl:template match=" + quote + "/" + quote
				+ ">" + newln + newln);

		output("<html>" + newln);
		output("<head>" + newln);
		output(tab + "<title>" + htmlTitle + "</title>" + newln);
		output("</head>" + newln);

		output("<body");
		if (htmlBgColor.length() > 0) {
			output(" bgColor=" + quote + htmlBgColor + quote);
		}
		if (htmlTextColor.length() > 0) {
			output(" text=" + quote + htmlTextColor + quote);
		}
		output(">" + newln);

		output("<table width=" + quote + "90%" + quote
				+ " align=" + quote + "center" + quote
				+ " border=" + quote + "0" + quote
				+ " cellspacing=" + quote + "1" + quote
				+ " cellpadding=" + quote + "1" + quote
				+ " bgcolor=" + quote + "#FFFFFF" + quote + ">" + newln);

		output(newln);
		// The filter predicate, brackets included, is appended directly to the RESULTS/ROW path,
		// so rows that fail it are never visited.
		output("<xsl:for-each select=" + quote + "RESULTS/ROW");

		// FILTERLIST
		output(xslGenFilter());
		output(quote + ">" + newln);

		// SORT
		output(xslGenSort());
		output(newln);

		// rows
		output("<TR bgcolor=" + quote + "#C0C0C0" + quote + ">" + newln);

		// row numbers
		output("\t<xsl:if test=" + quote + "$rownumber='y'" + quote + ">"
				+ newln);
		output("\t<TD valign=" + quote + "center" + quote + " align="
				+ quote + "center" + quote + ">" + newln);

		if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
				|| htmlFontFace.length() > 0) {
			output("\t\t<font");

			if (htmlFontColor.length() > 0) {
				output(" color=" + quote + htmlFontColor + quote);
			}

			if (htmlFontSize.length() > 0) {
				output(" size=" + quote + htmlFontSize + quote);
			}

			if (htmlFontFace.length() > 0) {
				output(" face=" + quote + htmlFontFace + quote);
			}

			output(">" + newln);
		}

		// position() counts within the filtered and sorted rows, so the row numbers follow the
		// displayed order.
		output("\t\t<xsl:value-of select=" + quote + "position()" + quote
				+ "/>" + newln);
		if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
				|| htmlFontFace.length() > 0) {
			output("\t\t</font>" + newln);
		}
		output("\t</TD>" + newln);
		output("\t</xsl:if>" + newln);
		output(newln);

		output("\t<TD");
		if (htmlRowColor1.length() > 0) {
			output(" bgcolor=" + quote + htmlRowColor1 + quote);
		}
		output(">" + newln + "\t");
		if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
				|| htmlFontFace.length() > 0) {
			output("\t\t<font");

			if (htmlFontColor.length() > 0) {
				output(" color=" + quote + htmlFontColor + quote);
			}

			if (htmlFontSize.length() > 0) {
				output(" size=" + quote + htmlFontSize + quote);
			}

			if (htmlFontFace.length() > 0) {
				output(" face=" + quote + htmlFontFace + quote);
			}

			output(">" + newln);
		}

		int curOrder = 1;
		boolean goodColumn = false;
		for (int i = 0; i < colDef.size(); i++) {
			goodColumn = false;

			for (int j = 0; j < colDef.size(); j++) {
				p = (Properties) xslColDef.elementAt(j);

				if (p.get("include") != null
						&& ((Integer) p.get("order")).intValue() == curOrder) {
					curOrder++;
					goodColumn = true;
					break;
				}
			}

			if (goodColumn) {
				output("\t\t<xsl:if test=" + quote + "$colheader='y'" + quote
						+ ">" + newln);
				output("\t\t<b>" + p.get("name") + ":</b>" + newln);
				output("\t\t</xsl:if>" + newln);
				output("\t\t<xsl:value-of select=" + quote + "COL[@name="
						+ tick + xmlColName((String) p.get("name")) + tick + "]"
						+ quote + "/>" + newln);
				output("<br/>" + newln);
			}
		}

		if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
				|| htmlFontFace.length() > 0) {
			output("</font>");
		}
		output(newln);

		output("\t</TD>" + newln);
		output("</TR>" + newln);
		output("</xsl:for-each>" + newln);
	}

	//-----------------------------------------------------------

	/**
	 * Generates the HTML for a xsl = 0 (XSL Table) for a tool
	 */

	private final void xslTable() {
		String encoding = (" encoding=" + quote + xmlEncoding + quote);
		
		if (xmlEncoding.equals("")) {
			encoding = "";
		}

		String version = ("version=" + quote + "1.0" + quote);
		
		if (!xmlVersion.equals("")) {
			version = ("version=" + quote + xmlVersion + quote);
		}

		output("<?xml " + version + encoding + " standalone=" + quote
				+ "yes" + quote + "?>");
		output(newln + newln);
		output("<xsl:stylesheet " + version + " xmlns:xsl=" + quote
				+ "http://www.w3.org/1999/XSL/Transform" + quote + ">");
		output(newln + newln);

		////////////////////////////////////////////////
		// DETERMINE IF GROUPING
		////////////////////////////////////////////////
		boolean foundGroup = false;
		Properties g = null;
		// Chooses between the grouped and the flat table by the same first-group rule that xslList
		// uses.
		for (int i = 0; i < xslColDef.size() && !foundGroup; i++) {
			g = (Properties) xslColDef.elementAt(i);
			if (g.get("group") != null) {
				foundGroup = true;
				break;
			}
		}

		if (foundGroup) {
			xslTableGroup(g);
		} else {
			xslTableNotGroup();
		}

		// The table variants close their own table, so only body, html, template and stylesheet
		// are closed here.
		output("</body>" + newln);
		output("</html>");
		output(newln + newln);
		output("</xsl:template>");
		output(newln + newln);
		output("</xsl:stylesheet>");
	}

	//-----------------------------------------------------------

	/**
	 * Generates the HTML for a xsl = 0 (XSL Table) with a defined group
	 * 
	 * @param groupCol
	 */

	private final void xslTableGroup(Properties groupCol) {
		Properties p = null;

		///////////////////////////////////////////
		// calculate cols
		///////////////////////////////////////////
		int curOrder = 1;
		// A first pass counts the included columns, using the same order walk as the output loops,
		// so that the group heading cell can span the whole table.
		boolean goodColumn = false;
		int colspan = 0;
		for (int i = 0; i < colDef.size(); i++) {
			goodColumn = false;

			for (int j = 0; j < colDef.size(); j++) {
				p = (Properties) xslColDef.elementAt(j);

				if (p.get("include") != null
						&& ((Integer) p.get("order")).intValue() == curOrder) {
					curOrder++;
					goodColumn = true;
					break;
				}
			}

			if (goodColumn) {
				colspan++;
			}
		}

		output("<xsl:variable name=" + quote + "colheader" + quote + ">");
		if (includeColumnHeadings) {
			output("y");
		} else {
			output("n");
		}
		output("</xsl:variable>" + newln);

		output(newln);

		// colspan is written out as a variable and is also used directly in the group heading
		// cell.
		output("<xsl:variable name=" + quote + "colspan" + quote + ">");
		output("" + colspan);
		output("</xsl:variable>" + newln);

		output(newln);

		output("<xsl:key name=" + quote + groupCol.get("name") + "key" + quote
				+ " match=" + quote + "/RESULTS/ROW" + quote + " use=" + quote
				+ "COL[@name='" + groupCol.get("name") + "']" + quote + " />");
		output(newln + newln);
		output("<xsl:template match=" + quote + "/" + quote + ">" + newln
				+ newln);

		output(newln);
		output("<html>" + newln);
		output("<head>" + newln);
		output(tab + "<title>" + htmlTitle + "</title>" + newln);
		output("</head>" + newln);

		output("<body");
		if (htmlBgColor.length() > 0) {
			output(" bgColor=" + quote + htmlBgColor + quote);
		}
		if (htmlTextColor.length() > 0) {
			output(" text=" + quote + htmlTextColor + quote);
		}
		output(">" + newln);

		output("<table width=" + quote + "90%" + quote + " align=" + quote
				+ "center" + quote + " border=" + quote + "0" + quote
				+ " cellspacing=" + quote + "1" + quote + " cellpadding="
				+ quote + "1" + quote + " bgcolor=" + quote + "#FFFFFF" + quote
				+ ">" + newln);

		output(newln);
		// The heading row sits outside the group loop, so it appears once above all the groups.
		output("<xsl:if test=" + quote + "$colheader='y'" + quote + ">"
				+ newln);
		output("<TR");
		if (htmlRowColor1.length() > 0) {
			output(" bgcolor=" + quote + htmlRowColor1 + quote);
		}
		output(">" + newln);

		////////////////////////////////////////////
		// output header row
		////////////////////////////////////////////
		curOrder = 1;
		goodColumn = false;
		for (int i = 0; i < colDef.size(); i++) {
			goodColumn = false;

			for (int j = 0; j < colDef.size(); j++) {
				p = (Properties) xslColDef.elementAt(j);

				if (p.get("include") != null
						&& ((Integer) p.get("order")).intValue() == curOrder) {
					curOrder++;
					goodColumn = true;
					break;
				}
			}

			if (goodColumn) {
				// heading
				output("\t<TD>");
				if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
						|| htmlFontFace.length() > 0) {
					output("\t\t<font");

					if (htmlFontColor.length() > 0) {
						output(" color=" + quote + htmlFontColor + quote);
					}

					if (htmlFontSize.length() > 0) {
						output(" size=" + quote + htmlFontSize + quote);
					}

					if (htmlFontFace.length() > 0) {
						output(" face=" + quote + htmlFontFace + quote);
					}

					output(">" + newln);
				}
				output("\t\t<b>");
				output((String) p.get("name"));
				output("</b>" + newln);
				if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
						|| htmlFontFace.length() > 0) {
					output("\t\t</font>" + newln);
				}
				output("\t</TD>" + newln);
			}
		}

		output("</TR>" + newln);
		output("</xsl:if>");
		output(newln + newln);

		output("<xsl:for-each select=" + quote + "RESULTS/ROW[count(.|key('"
				+ groupCol.get("name") + "key', COL[@name='"
				+ groupCol.get("name") + "'])[1]) = 1]");
		output(quote + ">" + newln);

		////////////////////////////////////////////////
		// output group name row
		////////////////////////////////////////////////
		output("<TR bgcolor=" + quote + "#FFFF00" + quote + ">" + newln);
		// With three included columns the group heading cell gets colspan="3", the width of one
		// data row.
		output("\t<TD colspan=" + quote + colspan + quote);
		output(">" + newln + "\t");

		// group column
		output("\t" + groupCol.get("name") + ": <xsl:value-of select=" + quote
				+ "COL[@name=" + tick + groupCol.get("name") + tick + "]" + quote
				+ "/> <br/> " + newln);

		output("\t</TD>" + newln);
		output("</TR>" + newln);
		output(newln);
		output("<xsl:for-each select=" + quote + "key('" + groupCol.get("name")
				+ "key', COL[@name=" + tick + groupCol.get("name") + tick + "])"
				+ quote + ">" + newln);

		////////////////////////////////////////////////
		// SORT
		////////////////////////////////////////////////
		output(xslGenSort());
		output(newln);

		////////////////////////////////////////////////
		// FILTERLIST
		////////////////////////////////////////////////
		String f = xslGenFilter();
		// The same bracket stripping as in the grouped list applies, so each group row is shown
		// only when it passes every column filter.
		output("<xsl:if test=" + quote + f.substring(1, f.length() - 1) + quote
				+ ">" + newln);

		////////////////////////////////////////////////
		// output data row
		////////////////////////////////////////////////
		output("<TR bgcolor=" + quote + "#C0C0C0" + quote + ">" + newln);

		////////////////////////////////////////////////
		// output data columns
		////////////////////////////////////////////////
		curOrder = 1;
		goodColumn = false;
		for (int i = 0; i < colDef.size(); i++) {
			goodColumn = false;

			for (int j = 0; j < colDef.size(); j++) {
				p = (Properties) xslColDef.elementAt(j);

				if (p.get("include") != null
						&& ((Integer) p.get("order")).intValue() == curOrder) {
					curOrder++;
					goodColumn = true;
					break;
				}
			}

			if (goodColumn) {
				// data
				output("\t\t<TD");
				if (htmlRowColor1.length() > 0) {
					output(" bgcolor=" + quote + htmlRowColor1 + quote);
				}
				output(">" + newln);
				if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
						|| htmlFontFace.length() > 0) {
					output("\t\t<font");

					if (htmlFontColor.length() > 0) {
						output(" color=" + quote + htmlFontColor + quote);
					}

					if (htmlFontSize.length() > 0) {
						output(" size=" + quote + htmlFontSize + quote);
					}

					if (htmlFontFace.length() > 0) {
						output(" face=" + quote + htmlFontFace + quote);
					}

					output(">" + newln);
				}
				output("\t\t<xsl:value-of select=" + quote + "COL[@name="
						+ tick + xmlColName((String) p.get("name")) + tick + "]"
						+ quote + "/>" + newln);
				if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
						|| htmlFontFace.length() > 0) {
					output("\t\t</font>" + newln);
				}
				output("\t</TD>" + newln);
			}
		}

		output("</TR>" + newln);
		output("</xsl:if>" + newln);
		output("</xsl:for-each>" + newln);
		output("</xsl:for-each>" + newln);
		output("</table>" + newln);
	}

	//-----------------------------------------------------------

	/**
	 * Generates the HTML for a xsl = 0 (XSL Table) with not grouping
	 * 
	 * xslTableNotGroup() ;
	 */
	private final void xslTableNotGroup() {
		Properties p = null;

		// Flat table layout: one heading row, then one row for each filtered and sorted ROW, with
		// an optional leading row-number column controlled by the rownumber variable.
		output("<xsl:variable name=" + quote + "colheader" + quote + ">");
		if (includeColumnHeadings) {
			output("y");
		} else {
			output("n");
		}
		output("</xsl:variable>" + newln);

		output("<xsl:variable name=" + quote + "rownumber" + quote + ">");
		if (includeRowNumbers) {
			output("y");
		} else {
			output("n");
		}
		output("</xsl:variable>" + newln);

		output(newln);

		output("<xsl:template match=" + quote + "/" + quote + ">" + newln
				+ newln);

		output("<html>" + newln);
		output("<head>" + newln);
		output(tab + "<title>" + htmlTitle + "</title>" + newln);
		output("</head>" + newln);
		output(newln + newln);
		output("<body");
		if (htmlBgColor.length() > 0) {
			output(" bgColor=" + quote + htmlBgColor + quote);
		}
		if (htmlTextColor.length() > 0) {
			output(" text=" + quote + htmlTextColor + quote);
		}
		output(">" + newln);
		output(newln + newln);

		output("<table align=" + quote + "center" + quote
				+ " border=" + quote + "0" + quote
				+ " cellspacing=" + quote + "1" + quote
				+ " cellpadding=" + quote + "1" + quote
				+ " bgcolor=" + quote + "#FFFFFF" + quote + ">" + newln);

		output("<xsl:if test=" + quote + "$colheader='y'" + quote + ">"
				+ newln);
		output("<TR");
		if (htmlRowColor1.length() > 0) {
			output(" bgcolor=" + quote + htmlRowColor1 + quote);
		}
		output(">" + newln);

		int curOrder = 1;
		boolean goodColumn = false;

		// The Row heading cell is always generated but shown only when rownumber is y, the same
		// test that guards the row-number data cell.
		output("\t<xsl:if test=" + quote + "$rownumber='y'" + quote + ">"
				+ newln);
		output("\t<TD>" + newln);
		if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
				|| htmlFontFace.length() > 0) {
			output("\t\t<font");

			if (htmlFontColor.length() > 0) {
				output(" color=" + quote + htmlFontColor + quote);
			}

			if (htmlFontSize.length() > 0) {
				output(" size=" + quote + htmlFontSize + quote);
			}

			if (htmlFontFace.length() > 0) {
				output(" face=" + quote + htmlFontFace + quote);
			}

			output(">" + newln);
		}
		output("\t\t<b>");
		output("Row");
		output("</b>" + newln);
		if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
				|| htmlFontFace.length() > 0) {
			output("\t\t</font>" + newln);
		}
		output("\t</TD>" + newln);
		output("\t</xsl:if>" + newln);

		for (int i = 0; i < colDef.size(); i++) {
			goodColumn = false;

			for (int j = 0; j < colDef.size(); j++) {
				p = (Properties) xslColDef.elementAt(j);

				if (p.get("include") != null
						&& ((Integer) p.get("order")).intValue() == curOrder) {
					curOrder++;
					goodColumn = true;
					break;
				}
			}

			if (goodColumn) {
				// heading
				output("\t<TD>" + newln);
				if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
						|| htmlFontFace.length() > 0) {
					output("\t\t<font");

					if (htmlFontColor.length() > 0) {
						output(" color=" + quote + htmlFontColor + quote);
					}

					if (htmlFontSize.length() > 0) {
						output(" size=" + quote + htmlFontSize + quote);
					}

					if (htmlFontFace.length() > 0) {
						output(" face=" + quote + htmlFontFace + quote);
					}

					output(">" + newln);
				}
				output("\t\t<b>" + p.get("name") + "</b>" + newln);
				if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
						|| htmlFontFace.length() > 0) {
					output("\t\t</font>" + newln);
				}
				output("\t</TD>" + newln);
			}
		}

		output("</TR>" + newln);
		output("</xsl:if>" + newln);

		output(newln + newln);
		output("<xsl:for-each select=" + quote + "RESULTS/ROW");

		// FILTERLIST
		output(xslGenFilter());
		output(quote + ">" + newln);

		// SORT
		output(xslGenSort());
		// rows
		output("<TR bgcolor=" + quote + "#C0C0C0" + quote + ">" + newln);

		// row numbers
		curOrder = 1;
		goodColumn = false;

		// curOrder was reset just before this, so the data columns repeat the same order walk and
		// line up with the headings.
		output("\t<xsl:if test=" + quote + "$rownumber='y'" + quote + ">"
				+ newln);
		output("\t<TD");
		if (htmlRowColor1.length() > 0) {
			output(" bgcolor=" + quote + htmlRowColor1 + quote);
		}
		output(">" + newln);

		if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
				|| htmlFontFace.length() > 0) {
			output("\t\t<font");

			if (htmlFontColor.length() > 0) {
				output(" color=" + quote + htmlFontColor + quote);
			}

			if (htmlFontSize.length() > 0) {
				output(" size=" + quote + htmlFontSize + quote);
			}

			if (htmlFontFace.length() > 0) {
				output(" face=" + quote + htmlFontFace + quote);
			}

			output(">" + newln);
		}

		output("\t\t<xsl:value-of select=" + quote + "position()" + quote
				+ "/>" + newln);
		if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
				|| htmlFontFace.length() > 0) {
			output("\t\t</font>" + newln);
		}

		output("\t</TD>" + newln);
		output("\t</xsl:if>" + newln);

		for (int i = 0; i < colDef.size(); i++) {
			goodColumn = false;

			for (int j = 0; j < colDef.size(); j++) {
				p = (Properties) xslColDef.elementAt(j);

				if (p.get("include") != null
						&& ((Integer) p.get("order")).intValue() == curOrder) {
					curOrder++;
					goodColumn = true;
					break;
				}
			}

			if (goodColumn) {
				// data
				output("\t<TD");
				if (htmlRowColor1.length() > 0) {
					output(" bgcolor=" + quote + htmlRowColor1 + quote);
				}
				output(">" + newln);
				if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
						|| htmlFontFace.length() > 0) {
					output("\t\t<font");

					if (htmlFontColor.length() > 0) {
						output(" color=" + quote + htmlFontColor + quote);
					}

					if (htmlFontSize.length() > 0) {
						output(" size=" + quote + htmlFontSize + quote);
					}

					if (htmlFontFace.length() > 0) {
						output(" face=" + quote + htmlFontFace + quote);
					}

					output(">" + newln);
				}
				output("\t\t<xsl:value-of select=" + quote + "COL[@name="
						+ tick + xmlColName((String) p.get("name")) + tick + "]"
						+ quote + "/>" + newln);

				if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0
						|| htmlFontFace.length() > 0) {
					output("\t\t</font>" + newln);
				}

				output("\t</TD>" + newln);
			}
		}

		output("</TR>" + newln);
		output("</xsl:for-each>" + newln);
		output("</table>" + newln);
	}
}

/*
 * Stand-in for com.ibm.db2.cwq.util.WQUtil, which can't be had: only split, as TableView calls it.
 */
package com.ibm.db2.cwq.util;

import java.util.StringTokenizer;

public class WQUtil
{
  /**
   * The tokens between any of the delimiter characters, empty ones dropped: "A;B;" gives A and B.
   */
  public static String[] split(String text, String delimiters)
  {
    StringTokenizer st = new StringTokenizer(text, delimiters);
    String[] tokens = new String[st.countTokens()];
    for (int i = 0; i < tokens.length; i++)
      tokens[i] = st.nextToken();
    return tokens;
  }
}

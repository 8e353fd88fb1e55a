/*
 * Stand-in for com.ibm.db2.cwq.util.User, which can't be had: the user's locale and the Vector
 * that TableView queues its messages on.
 */
package com.ibm.db2.cwq.util;

import java.util.Locale;
import java.util.Vector;

public class User
{
  private Locale locale;
  private Vector msg = new Vector();

  public User(Locale locale)
  {
    this.locale = locale;
  }

  public Locale getLocale()
  {
    return locale;
  }

  public Vector getMsg()
  {
    return msg;
  }
}

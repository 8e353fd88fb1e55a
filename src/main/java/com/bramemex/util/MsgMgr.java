/*
 * Loads one resource bundle when constructed and afterwards looks up texts in it by key.
 */
package com.bramemex.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Texts of one resource bundle, in the given locale or, when it is null, the default locale.
 */
public class MsgMgr
{
  private ResourceBundle bundle = null;

  public MsgMgr(String bundleName, Locale locale)
  {
    if (locale == null) {
      this.bundle = ResourceBundle.getBundle(bundleName);
    } else {
      this.bundle = ResourceBundle.getBundle(bundleName, locale);
    }
  }

  public final String get(String key)
  {
    // getString throws MissingResourceException for an unknown key; it never returns null.
    return this.bundle.getString(key);
  }
}

/*
 * Holds one data-binding constant, _all, whose value is zero.
 */
package com.misalia;

public class BR {
  public static final int _all = 0;
}

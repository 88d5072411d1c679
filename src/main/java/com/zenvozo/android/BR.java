/*
 * Holds one integer binding constant, _all, set to zero.
 */
package com.zenvozo.android;

public class BR {
  public static final int _all = 0;
}

/*
 * Holds the name string of the C2D_MESSAGE permission as a constant.
 */
package com.caltato.drivingtrls;

public final class Manifest { 
  public static final class permission { 
    public static final java.lang.String C2D_MESSAGE="com.caltato.drivingtrls.permission.C2D_MESSAGE";
  }
}

package com.caltato.drivingtrls;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}

package com.velvera.threesixtyus;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}

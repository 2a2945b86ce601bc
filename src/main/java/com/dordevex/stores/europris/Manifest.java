package com.dordevex.stores.europris;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * The permission name carries this app's package name and must match it.
     */
    public static final String C2D_MESSAGE="com.dordevex.stores.europris.permission.C2D_MESSAGE";
  }
}

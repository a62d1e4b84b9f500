/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.rensazo.cloud.cam;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE="com.rensazo.cloud.cam.permission.C2D_MESSAGE";
  }
}

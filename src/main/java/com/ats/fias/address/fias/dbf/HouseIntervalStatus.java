/*
 * Declares a plain enum of four constants with no fields or behaviour.
 */
package com.ats.fias.address.fias.dbf;

public enum HouseIntervalStatus {
  NONE,
  COMMON,
  EVEN,
  ODD
}

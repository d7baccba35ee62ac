/*
 * Exposes one permission name as a string constant for other code.
 */
package com.cysaza.swisslotto3.crosswalk;

public final class Manifest {
  public final static class permission {
    /**
     * A compile-time constant, so referencing classes inline its value.
     */
    public static final java.lang.String C2D_MESSAGE="com.cysaza.swisslotto3.crosswalk.permission.C2D_MESSAGE";
  }
}

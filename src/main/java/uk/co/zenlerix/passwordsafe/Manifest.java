/*
 * Holds one permission name as a constant for use in code.
 */
package uk.co.zenlerix.passwordsafe;

public final class Manifest {
  public static final class permission {
    public static final String PROVIDER = "uk.co.example.lockr.PROVIDER";
  }
}

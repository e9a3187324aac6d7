/*
 * Implemented by the host of a login screen to check an entered password and report whether it
 * matched.
 */
package uk.co.zenlerix.kps.login;

public interface ILoginHost {
    boolean CheckPassword(String Password);
}

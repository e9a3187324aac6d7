package uk.co.zenlerix.kps.helpers;

public class Flags
{
	// Shake event
	public static int SHAKE_ON = 5;
	public static int SHAKE_OFF = 0;
	
	// Faves crumbs
	public static int FAVES = -5;
	public static int ICE = -6;
}

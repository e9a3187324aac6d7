/*
 * Ways a setting's value is protected before it is stored.
 */
package uk.co.zenlerix.kps.helpers.enums;

public enum eEncryptMode {
	None,
	Password,
	BuiltIn
}

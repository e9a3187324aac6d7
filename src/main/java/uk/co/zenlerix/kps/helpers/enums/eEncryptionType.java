/*
 * Encryption strengths, each pairing a key bit length with a fixed key string.
 */
package uk.co.zenlerix.kps.helpers.enums;

public enum eEncryptionType {
	E128(128, "A456F!5=="), E256(256, "JGSHJG86768==");

	private int _bitLength;
	private String _keyValue;

	eEncryptionType(int bitLenght, String KeyValue) {
		_bitLength = bitLenght;
		_keyValue = KeyValue;
	}

	public int getBitLength() {
		return _bitLength;
	}

	public String getKeyValue() {
		return _keyValue;
	}
}

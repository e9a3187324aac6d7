/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding under a password-derived
 * key. setPassword runs the inner PBKDF2-HMAC-SHA1 derivation over the password bytes, the salt
 * and the iteration count, keeps KeySize/8 bytes as keyBytes, and builds one encrypting and one
 * decrypting cipher with the IV. encrypt and decrypt reuse those ciphers and convert the
 * ciphertext through the package's Base64 helper. setPassword must therefore be called before
 * either of them.
 */
package uk.co.zenlerix.kps.helpers;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
	/**
	 * A static slot for a shared instance; nothing in this class assigns it.
	 */
	public static Encryption Current = null;
	
    private String _Password;
    private String _IV = "FF0102030405060708090A0B0C0D0E0F";
    private String _Salt = "33010203040506070809";
    private Integer _Iterations = 1000;
    /**
     * Key size in bits, replaced by the constructor argument. For example, 128 yields a 16-byte
     * key.
     */
    private Integer _KeySize = 128;
    /**
     * Requests the cipher from the provider registered under the name "BC".
     */
    private String _providerName = "BC";
   
    private Cipher _encryptor;
    private Cipher _decryptor;
    
    public Encryption(int tempKeySize){
    	_KeySize = tempKeySize;
    }

    /**
     * Reads keyBytes, so it must run after setPassword has derived them. Any exception is printed,
     * and null is returned in place of the cipher.
     */
    private Cipher setupAesCipher(int encryptMode) {
        Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", _providerName);
	        
			SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
	        byte[] IV = HexStringToByteArray(_IV);
	        IvParameterSpec ivSpec = new IvParameterSpec(IV);
	        cipher.init(encryptMode, key, ivSpec);
	        
	        return cipher;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
    }

	/**
	 * Each pair of hex digits becomes one byte, so "0A1B" gives {0x0A, 0x1B}.
	 */
	private byte[] HexStringToByteArray(String hexString) {
        byte[] b = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
                b[i / 2] = (byte) Integer.parseInt(hexString.substring(i, i + 2), 16);
        }
        return b;
    }

    public String encrypt(String plainText) {
    	// Null and empty input both give "" without touching the cipher.
    	if(plainText == null) 
    		return "";
    	
    	if(plainText.equals(""))
    		return "";

    	// Uses the platform default charset, matching the String construction in decrypt.
    	byte[] plainTextBytes = plainText.getBytes();        
        byte[] result;
		try {
			// doFinal returns the cipher to its initialised state, so the same cipher, key and IV
			// serve every call. Any failure yields null.
			result = _encryptor.doFinal(plainTextBytes);
	        
			return Base64.encode(result);
		} catch (Exception e) {
			return null;
		}
    }
    
    public String decrypt(String EncryptedText) {
    	// Empty input returns "". Base64 or padding errors print a stack trace and return null.
    	if (EncryptedText.equals(""))
    		return "";
    	
		try {
			byte[] cipherText = Base64.decode(EncryptedText);
			
	        byte[] decryptedTextBytes = _decryptor.doFinal(cipherText);
	        
			return new String(decryptedTextBytes);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
    }
    
    public String getEncryptedPassword() {
    	return encrypt(_Password);
    }
    
    public String getPassword() {
    	return _Password;
    }
    
    public int getKeysize() {
    	return _KeySize;
    }
    
    byte[] keyBytes;
    /**
     * Returns false when key derivation throws InvalidKeyException, for example when the salt is
     * under 8 bytes, or NoSuchAlgorithmException.
     */
    public Boolean setPassword(String tempPassword) {
    	_Password = tempPassword;
    	
    	try {
	        // The password goes in as getBytes() bytes in the default charset through the byte[]
	        // constructor, not through the UTF-8 String constructor.
	        Rfc2898DeriveBytes kb = new Rfc2898DeriveBytes(_Password.getBytes(), HexStringToByteArray(_Salt), _Iterations);
	        keyBytes = kb.getBytes(_KeySize / 8);
	
	        // The key must be derived first, since both cipher setups read keyBytes.
	        _encryptor = setupAesCipher(Cipher.ENCRYPT_MODE);
	        _decryptor = setupAesCipher(Cipher.DECRYPT_MODE);
	        
	        return true;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
    	
    	return false;
    	
    }

    /**
     * PBKDF2 with HMAC-SHA1. Output comes in 20-byte blocks, and unused bytes of the last block
     * are kept for the next getBytes call.
     */
    public class Rfc2898DeriveBytes {
        private byte[] _buffer = new byte[20];
        private int _bufferStartIndex = 0;
        private int _bufferEndIndex = 0;
        private byte[] _salt;
        private int _iterationCount;
        /**
         * The block index starts at 1, as the PBKDF2 block function requires.
         */
        private int _block = 1;
        private Mac _hmacSha1;

        public Rfc2898DeriveBytes(byte[] input, byte[] salt, int iterations)
                        throws NoSuchAlgorithmException, InvalidKeyException {
            if (salt == null || salt.length < 8) {
                throw new InvalidKeyException("Salt must be 8 bytes or more.");
            }
            if (input == null) {
                throw new InvalidKeyException("Password cannot be null.");
            }

            _salt = salt;
            _iterationCount = iterations;

            this._hmacSha1 = Mac.getInstance("HmacSHA1");
            this._hmacSha1.init(new SecretKeySpec(input, "HmacSHA1"));
        }

        public Rfc2898DeriveBytes(String password, byte[] salt, int iterations)
                        throws InvalidKeyException, NoSuchAlgorithmException,
                        UnsupportedEncodingException {
            this(password.getBytes("UTF8"), salt, iterations);
        }

        public Rfc2898DeriveBytes(String password, byte[] salt)
                        throws NoSuchAlgorithmException, InvalidKeyException,
                        UnsupportedEncodingException {
            this(password, salt, 1000);
        }

        /**
         * Serves leftover buffered bytes first, then computes whole blocks. Example: count 16
         * copies 16 bytes of block 1 and keeps 4 buffered. Count 32 copies 20 bytes from block 1
         * and 12 from block 2, and keeps 8 buffered.
         */
        public byte[] getBytes(int count) {
            int resultOffset;
            byte[] result = new byte[count];

            resultOffset = 0;
            int bufferCount = _bufferEndIndex - _bufferStartIndex;
            if (bufferCount > 0) { // if there is some data in buffer
                if (count < bufferCount) {
                    System.arraycopy(_buffer, _bufferStartIndex, result, 0, count);
                    _bufferStartIndex += count;
                    return result;
                }

                System.arraycopy(_buffer, _bufferStartIndex, result, 0, bufferCount);
                _bufferStartIndex = _bufferEndIndex = 0;
                resultOffset += bufferCount;
            }

            while (resultOffset < count) {
                int needCount = count - resultOffset;
                _buffer = computeBlock();
                if (needCount > 20) {
                    System.arraycopy(_buffer, 0, result, resultOffset, 20);
                    resultOffset += 20;
                } else {
                    System.arraycopy(_buffer, 0, result, resultOffset, needCount);
                    // The leftover bytes are those from needCount up to 20 of the current block.
                    _bufferStartIndex = needCount;
                    _bufferEndIndex = 20;
                    break;
                }
            }
            
            return result;
        }

        /**
         * Block value is U1 = HMAC(salt followed by the big-endian block index), then each further
         * U is the HMAC of the previous one, XORed into the result for iterationCount rounds in
         * total.
         */
        private byte[] computeBlock() {
            _hmacSha1.update(_salt, 0, _salt.length);
            byte[] tempHash = _hmacSha1.doFinal(getBytesFromInt(_block));
            _hmacSha1.reset();

            byte[] finalHash = tempHash;
            for (int i = 2; i <= _iterationCount; i++) {
                tempHash = _hmacSha1.doFinal(tempHash);
                for (int j = 0; j < 20; j++) {
                    finalHash[j] = (byte) (finalHash[j] ^ tempHash[j]);
                }
            }

            // Wraps to MIN_VALUE after MAX_VALUE, the same result int overflow gives.
            if (_block == Integer.MAX_VALUE) {
                _block = Integer.MIN_VALUE;
            } else {
                _block++;
            }
            return finalHash;
        }

        private byte[] getBytesFromInt(int i) {
            return new byte[] { (byte) (i >>> 24), (byte) (i >>> 16),
                            (byte) (i >>> 8), (byte) i };
        }
    }
}

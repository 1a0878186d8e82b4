package com.brarolix.mt.commons.util;

import com.brarolix.mt.commons.util.encodings.Base32;
import com.brarolix.mt.commons.util.encodings.Base32LicenseKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamConstants;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.UnhandledException;

/**
 * This is a utility for encrypting and decrypting strings. The algorithm and key must be the same on both sides. If
 * there is a mismatch between the encryption/decryption phase, the decryption will result in an
 * encryption exception.
 *
 */
public class EncryptionUtils {

    public enum Charset { Base32, Base32LicenseKey };

    /* This is just a random byte array of random bytes. */
    private static final IvParameterSpec IV =
      new IvParameterSpec(new byte[] { 12, 47, 53, 111, 99, -2, 66, 8, 17, -101, 0, -14, -55,
                                       123, 71, 3 });

    private static final String KEY_ALG = "AES";
    private static final String CIPHER_ARGS = KEY_ALG + "/CBC/PKCS5Padding";
    /* Placeholder key bytes. */
    private static final byte[] KEY =
      new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private static final SecretKeySpec SECRET_KEY_SPEC = new SecretKeySpec(KEY, KEY_ALG);

    private static Random saltRandom = new Random( System.currentTimeMillis() );

    /**
     * CTOR
     */
    private EncryptionUtils() {
        // utility class should not be instantiated
    }

    private static byte[] encryptOrDecrypt( final byte[] src, final boolean encrypt, final IvParameterSpec iv )
      throws IOException {
        try {
            final Cipher cipher = Cipher.getInstance( CIPHER_ARGS );
            cipher.init( encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, SECRET_KEY_SPEC, iv );
            return cipher.doFinal( src );

        } catch ( final GeneralSecurityException  e) {
            throw new IOException( "Unexpected encryption failure", e );
        }
    }

    /**
     * A method that accepts an input
     * and returns a IV Parameter specification of that by adjusting
     * its length to support the CBC standards
     * @param input
     * @return IV paramater specification
     */
    private static IvParameterSpec getIv(String input) {
    	byte[] bytes = new byte[16];
    	if(input == null){
    		return IV;
    	}
    	byte[] inputBytes = input.getBytes();
    	/*In case the input is of exact length*/
    	if(16 == inputBytes.length) { 
    		bytes = inputBytes;
    	} else if(16 > inputBytes.length){
    		/*Copying the input to bytes*/
    		System.arraycopy(inputBytes, 0, bytes, 0, inputBytes.length);
    	} else {
    		/*If length is greater than 16, s we truncate 
    		 * what is not required*/
    		System.arraycopy(inputBytes, 0, bytes, 0, 16);
    	}
    	return new IvParameterSpec(bytes);
    }

    public static String encrypt( final String data, final String key,
    		final boolean addSalt, Charset charset ) throws Exception {
        IvParameterSpec iv = getIv(key);

        byte[] saltBytes = new byte[8];
        saltRandom.nextBytes(saltBytes);

        byte[] result = encrypt( data.getBytes(), iv, addSalt, saltBytes);
        return encodeObject(charset, result);
    }

    /**
     * Encrypt the string using Base32 from passed string And salt.
     * @param str
     * 		Passed string to be encoded with Base32.
     * @param saltParam
     * 		Passed salt to be used to encrypt the string.
     * @return
     * 		Encoded string.
     */
    public static String encryptString(final String str, final String saltParam) throws Exception {
    	IvParameterSpec iv = getIv(null);

        byte[] result = encrypt( str.getBytes(), iv, true, saltParam.getBytes());
        return encodeObject(Charset.Base32, result);
	}
    /**
     * Decrypt the string using Base32 from passed string which
     * is in Base32 format.
     * @param encryptedStr
     * 		String to be decrypted.
     * @param saltData
     * 		Salt to be used.
     * @return
     * 		Decrypted string.
     */
    public static String decryptString(final String encryptedStr, final String saltData) throws Exception{
    	byte[] decodedData = decodeObject(encryptedStr, Charset.Base32);
    	byte[] result = decrypt (decodedData, IV, true, saltData.getBytes());
    	return new String (result);
	}

	/**
	 * This method returns encoded string of object passed.
	 * @param charset
	 * 		Encoding for the given object.
	 * @param result
	 * 		Object to be encoded.
	 * @return
	 * 		Encoded String.
	 */
	private static String encodeObject(Charset charset, byte[] result) {
		String encodedResult;
		switch ( charset ) {
            case Base32:
                encodedResult = Base32.encode( result );
                break;
            case Base32LicenseKey:
                encodedResult = Base32LicenseKey.encode( result );
                break;
            default:
                throw new IllegalArgumentException( "Unsupported charset: " + charset );
        }
		return encodedResult;
	}

    /**
     * Encrypts a string using the supplied private key
     *
     * @param data          the string to encrypt
     * @param key           the private key
     * @param addSalt       should salt be added
     * @return the encrypted string
     * @throws Exception    on failure
     */
    public static String encrypt(
            final String data,
            final String key,
            final boolean addSalt ) throws Exception {
        return encrypt( data, key, addSalt, Charset.Base32 );
    }

    /**
     * Encrypts a string using the supplied private key
     *
     * @param data          the string to encrypt
     * @param key           the private key
     * @return
     *      the encrypted string
     * @throws Exception
     *      on failure
     */
    public static String encrypt(
            final String data,
            final String key ) throws Exception {
        return encrypt( data, key, true, Charset.Base32 );
    }

    /**
     * Encrypts a string using the a hardcoded private key
     *
     * @param data          the string to encrypt
     * @param addSalt       should salt be added
     * @return
     *      the encrypted string
     * @throws Exception
     *      on failure
     */
    public static String encrypt(
            final String data,
            final boolean addSalt ) throws Exception {
        return encrypt( data, null, addSalt );
    }

    /**
     * Encrypts a string using the a hardcoded private key
     *
     * @param data  the string to encrypt
     * @return
     *      the encrypted string
     * @throws Exception
     *      on failure
     */
    public static String encrypt( final String data ) throws Exception {
        return encrypt( data, true );
    }


    /**
     * Decrypt's a string
     *
     * @param data          the string to decrypt
     * @param key           the private key
     * @param saltWasAdded  did we encrypt with salt
     * @return              the decrypted string
     * @throws Exception    on failure
     */
    public static String decrypt(
            final String data,
            final String key,
            final boolean saltWasAdded, final Charset charset ) throws Exception {
        IvParameterSpec iv = getIv(key);

        byte[] decodedData = decodeObject(data, charset);
        byte[] saltBytes = new byte[8];
        saltRandom.nextBytes(saltBytes);

        byte[] result = decrypt( decodedData, iv, saltWasAdded, saltBytes );
        return new String( result);
    }

    /**
     * A method that decodes the strng
     * @param data
     * @param charset
     * @return byte array
     */
    protected static byte[] decodeObject(final String data, final Charset charset) {
    	byte[] decodedData;
    	switch(charset) {
	    	case Base32: 
	    		decodedData = Base32.decode(data);
	    		break;
	    	case Base32LicenseKey:
	    		decodedData = Base32LicenseKey.decode(data);
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Unsupported charset: " + charset);
    	}
    	return decodedData;
    }

    /**
     * Decrypt's a string
     *
     * @param data          the string to decrypt
     * @param key           the private key
     * @param saltWasAdded  did we encrypt with salt
     * @return              the decrypted string
     * @throws Exception    on failure
     */
    public static String decrypt(
            final String data,
            final String key,
            final boolean saltWasAdded ) throws Exception {
        return decrypt( data, key, saltWasAdded, Charset.Base32 );
    }

    /**
     * Decrypt's a string
     *
     * @param data          the string to decrypt
     * @param key           the private key
     * @return              the decrypted string
     * @throws Exception    on failure
     */
    public static String decrypt(
            final String data,
            final String key ) throws Exception {
        return decrypt( data, key, true, Charset.Base32 );
    }

    /**
     * Decrypt's a string
     *
     * @param data          the string to decrypt
     * @param saltWasAdded  did we encrypt with salt
     * @return              the decrypted string
     * @throws Exception    on failure
     */
    public static String decrypt(
            final String data,
            final boolean saltWasAdded ) throws Exception {
        return decrypt( data, null, saltWasAdded );
    }

    /**
     * Decrypt's a string
     *
     * @param data          the string to decrypt
     * @return              the decrypted string
     * @throws Exception    on failure
     */
    public static String decrypt( final String data ) throws Exception {
        return decrypt( data, true );
    }

    /**
     * Encrypts a byte array
     *
     * @param data          an array of bytes
     * @param ivSpec        the IV to use, or null for the default IV
     * @param addSalt       should salt be added
     * @param saltParam     the salt bytes appended to the data
     * @return              the encrypted bytes
     * @throws Exception    on failure
     */
    public static byte[] encrypt( final byte[] data,
    					final IvParameterSpec ivSpec,
    					final boolean addSalt,
    					final byte[] saltParam) throws Exception {
    	IvParameterSpec iv = ivSpec;
        if ( null == iv ) {
            iv = IV;
        }
        byte saltedData[];
        if ( addSalt ) {
            saltedData = new byte[ data.length + saltParam.length ];
            System.arraycopy( data, 0, saltedData, 0, data.length );
            System.arraycopy( saltParam, 0, saltedData, data.length, saltParam.length);

        } else {
            saltedData = data;
        }

        return encryptOrDecrypt( saltedData, true, iv );
    }

    /**
     * Decrypts a byte array
     *
     * @param data          an array of bytes
     * @param ivSpec        the IV to use, or null for the default IV
     * @param saltWasAdded  did we encrypt with salt
     * @param saltData      salt whose length is stripped from the end of the result
     * @return              the decrypted bytes
     * @throws Exception    on failure
     */
    public static byte[] decrypt(
            final byte[] data,
            final IvParameterSpec ivSpec,
            final boolean saltWasAdded,
            final byte[] saltData) throws Exception {
    	IvParameterSpec iv = ivSpec;
        if ( null == iv ) {
            iv = IV;
        }

        byte[] result = encryptOrDecrypt( data, false, iv );

        byte[] unsaltedData;
        if ( saltWasAdded ) {
            unsaltedData = new byte[ result.length - saltData.length ];
            System.arraycopy( result, 0, unsaltedData, 0, unsaltedData.length );
        } else {
            unsaltedData = result;
        }

        return unsaltedData;
    }


    /**
     * Shorthand method for encrypting a long entity ID to a string that is safe to use do or data and view.
     * Use {@link #decryptId(String)} to reverse the encryption.
     * <p>
     * Note the algorithm, encoding and key must match those used elsewhere in MT. If there is a mismatch
     * between the encryption/decryption phase the decryption will result in an encryption exception.
     *
     * @param id the id to be encrypted
     * @return the encrypted ID.
     */
    public static String encryptId(long id) {
        try{
            return encrypt(String.valueOf(id),null,false,Charset.Base32LicenseKey);
        }catch(Exception e){
            throw new UnhandledException("Unable to encrypt id: " + id,e);
        }
    }

    /**
     * Shorthand method for decrypting an entity ID encrypted with the {@link #encryptId(long)}
     * method.
     * <p>
     * Note the algorithm, encoding and key must match those used elsewhere in MT. If there is a mismatch
     * between the encryption/decryption phase the decryption will result in an encryption exception.
     * @param encryptedId the string to be decrypted
     * @return the decrypted entity ID, or null if the encrypted ID was blank
     * @throws IllegalArgumentException on decryption failures
     */
    public static Long decryptId(final String encryptedId) throws IllegalArgumentException {
        if ( StringUtils.isBlank(encryptedId) ) {
            return null;
        }
        try {
            return Long.parseLong( decrypt(encryptedId,null,false,Charset.Base32LicenseKey) );
        }
        catch(Exception e) {
            throw new IllegalArgumentException("Unable to decrypt id: " + encryptedId,e);
        }
    }

    /**
     * Shorthand method for encrypting string to a string.
     *
     * @param str the String to be encrypted
     * @return the encrypted String
     */
    public static String encryptString(String str) {
        try{
            return encrypt(str,null,false,Charset.Base32LicenseKey);
        }catch(Exception e){
            throw new UnhandledException("Unable to encrypt str: " + str,e);
        }
    }

    /**
     * Shorthand method for decrypting an string encrypted with the {@link #encryptString(String)}
     * method.
     * <p>
     * @param encryptedString the string to be decrypted
     * @return the decrypted entity String, or null if the String was blank
     * @throws IllegalArgumentException on decryption failures
     */
    public static String decryptString(final String encryptedString) throws IllegalArgumentException {
        if ( StringUtils.isBlank(encryptedString) ) {
            return null;
        }
        try {
            return decrypt(encryptedString,null,false,Charset.Base32LicenseKey);
        }
        catch(Exception e) {
            throw new IllegalArgumentException("Unable to decrypt String: " + encryptedString,e);
        }
    }


    /**
     * Encrypt will take an object or a String and encrypt and return a string
     * [In this case an object could be anything which needs to be encrypted that is seriliazable]
     * @param toEncrypt
     * 		object to encrypt
     * @param salt
     * 		salt with which the object is to be encrypted
     * @return
     * 		the encrypted string
     * @throws Exception
     * 		For any exception
     */
    public static String encryptObject (Object toEncrypt, String salt) throws Exception {
    	byte[] byteArrayObj = convertObjtoByteArray(toEncrypt);
    	byte[] encryptedObj = encrypt(byteArrayObj, IV, true, salt.getBytes());
    	return encodeObject(Charset.Base32LicenseKey, encryptedObj);
    }

    /**
     * A helper function that converts Object to a Byte array.
     * If the object is Serializable, an array of serialized object bytes is returned,
     * otherwise the bytes of its string form are returned.
     * @param toConvert
     * 		the object to convert
     * @return
     * 		the byte array of the object, or null for a null object
     * @throws Exception
     */
    private static byte[] convertObjtoByteArray(Object toConvert) throws Exception {
    	if(null != toConvert){
    		if(toConvert instanceof Serializable){
    			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream(1024);
        		ObjectOutputStream objectOutputStream = new ObjectOutputStream(arrayOutputStream);
        		objectOutputStream.writeObject(toConvert);
        		objectOutputStream.flush();
        		objectOutputStream.close();
        		arrayOutputStream.close();
        		return arrayOutputStream.toByteArray();
    		}else {
	    		return toConvert.toString().getBytes();
    		}
    	}
    	return null;
    }

    /**
     * A helpser function to decrypt the passed encrypted String
     * @param encryptedStr
     * 		The String to decrypt
     * @param salt
     * 		The Salt to use for decryption
     * @return
     * 		The decrypted object
     * @throws Exception
     */
    public static Object decryptObject(String encryptedStr, String salt) throws Exception {
    	if(null == encryptedStr || null == salt){
    		return null;
    	}
    	byte[] decodedObj = decodeObject(encryptedStr, Charset.Base32LicenseKey);
    	byte[] decryptedObj = decrypt(decodedObj, IV, true, salt.getBytes());
    	if(null != decryptedObj){
    		return getObjectFrmByteArray(decryptedObj);
    	}
    	return null;
    }

    /**
     * A helper function to retrieve an object when byte array is passed
     * @param byteArray
     * 		the byte array of the original object to be rertrieved
     * @return the original object, or the string form of an object that was not Serializable
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private static Object getObjectFrmByteArray(byte[] byteArray) throws IOException, ClassNotFoundException {
    	if(null != byteArray){
    		/*Bytes that do not open a serialization stream are the string form convertObjtoByteArray wrote*/
    		if(byteArray.length < 2 || (short) ((byteArray[0] << 8) | (byteArray[1] & 0xff)) != ObjectStreamConstants.STREAM_MAGIC){
    			return new String(byteArray);
    		}
    		ByteArrayInputStream byteArrayInStream = new ByteArrayInputStream(byteArray);
    		ObjectInputStream objInStream = new ObjectInputStream(byteArrayInStream);
    		Object obj = objInStream.readObject();
    		byteArrayInStream.close();
    		objInStream.close();
    		return obj;
    	}
    	return null;
    }
}

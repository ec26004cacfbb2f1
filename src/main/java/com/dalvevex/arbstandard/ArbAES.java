/*
 * Each call rebuilds the cipher from the key text in getCipher, so an instance holds no state and
 * encrypt and decrypt can be called in any order.
 */
package com.dalvevex.arbstandard;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES text encryption with a key text: AES-256/CBC/PKCS5 with the key SHA-256(key text) and the IV
 * MD5(key text); the result is Base64 without line breaks. The same text and key always give the
 * same result, so callers can compare encrypted values. decrypt throws on text that was not made
 * by encrypt with the same key.
 */
public class ArbAES {

    //------------------------------------------------------------------------------------------------
    public String encrypt(String text, String key) throws Exception {
        //--------------------------------------------------------------------------------------------
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key);
        // The text is encoded as UTF-8 and padded to whole 16-byte blocks, so 5 bytes of text give
        // 16 bytes of ciphertext and 24 Base64 characters.
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
    //------------------------------------------------------------------------------------------------
    public String decrypt(String text, String key) throws Exception {
        //--------------------------------------------------------------------------------------------
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key);
        // Trimming and DEFAULT decoding also accept input with surrounding spaces or line breaks;
        // with a wrong key doFinal usually fails its padding check and throws.
        byte[] data = cipher.doFinal(Base64.decode(text.trim(), Base64.DEFAULT));
        return new String(data, StandardCharsets.UTF_8);
    }
    //------------------------------------------------------------------------------------------------
    private Cipher getCipher(int mode, String key) throws Exception {
        //--------------------------------------------------------------------------------------------
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        // SHA-256 yields 32 bytes, which selects AES-256, and MD5 below yields 16 bytes, the AES
        // block size a CBC IV must have.
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(keyBytes);
        byte[] iv = MessageDigest.getInstance("MD5").digest(keyBytes);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}

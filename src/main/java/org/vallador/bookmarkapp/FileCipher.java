/*
 * Wraps files and streams in AES encryption and decryption so data can be stored encrypted and
 * read back. Every public method builds its key through makeKey(128), gets an AES Cipher,
 * initialises it in the needed mode, and then wraps a file, a stream or a byte array. makeKey
 * yields equal bytes on every call with the same size, so what encode or encodeAsByteArray
 * produces can be read back by decode or decodeStream. Failures never throw out of these methods:
 * each returns null instead, so callers must check the result.
 */
package org.vallador.bookmarkapp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * ファイルを暗号化して保存する
 *
 */
public class FileCipher {
    //暗号化アルゴリズム
    private static final String CRYPTO_ALGORITHM = "AES";

    /**
     * ファイルを復号する
     * @param path 復号するファイル名
     * @return 復号したInputStream
     */
    public static InputStream decode(String path) {
        // All four entry points build the key the same way, and decoding only works with the key
        // size used when encoding, here 128 bits, which is 128/8 = 16 bytes.
        SecretKeySpec sksSpec = makeKey(128);
        Cipher cipher;
        try {
            // A missing algorithm or padding yields null rather than an exception, as do the other
            // failures below.
            cipher = Cipher.getInstance(CRYPTO_ALGORITHM);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            return null;
        }

        try {
            // No IV or other parameters are passed, so the cipher setup depends only on the key.
            cipher.init(Cipher.DECRYPT_MODE, sksSpec);
        } catch (InvalidKeyException e) {
            return null;
        }

        //復号
        CipherInputStream decrypted;
        try {
            // Decryption happens lazily as the caller reads. The caller owns the returned stream,
            // and closing it also closes the FileInputStream. A missing file yields null.
            decrypted = new CipherInputStream(new FileInputStream(path), cipher);
        } catch (FileNotFoundException e) {
            return null;
        }
        return decrypted;
    }
    /**
     * ストリームを復号する
     * @param in 復号するストリーム
     * @return 復号したInputStream
     */
    public static InputStream decodeStream(InputStream in) {
        SecretKeySpec sksSpec = makeKey(128);
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(CRYPTO_ALGORITHM);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            return null;
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, sksSpec);
        } catch (InvalidKeyException e) {
            return null;
        }

        //復号
        CipherInputStream decrypted;
        try {
            // The caller's stream becomes the source, so reading and closing should go through the
            // returned wrapper.
            decrypted = new CipherInputStream(in, cipher);
        } catch (Exception e) {
            return null;
        }
        return decrypted;
    }
    /**
     * ファイルを暗号化し保存する
     * @param path 暗号化するファイル名
     * @return 暗号化するファイルのOutputStream
     */
    public static OutputStream encode(String path) {
        SecretKeySpec sksSpec = makeKey(128);

        Cipher cipher;
        try {
            cipher = Cipher.getInstance(CRYPTO_ALGORITHM);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            return null;
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
        } catch (InvalidKeyException e) {
            return null;
        }

        CipherOutputStream enc;
        try {
            // Bytes written to the result are encrypted into the file, and an existing file at
            // path is replaced. The final padded block is only written when the caller closes the
            // returned stream, so a stream left open leaves the file short.
            enc = new CipherOutputStream(new FileOutputStream(path), cipher);
        } catch (FileNotFoundException e) {
            return null;
        }
        return enc;
    }
    /**
     * InputStreamを暗号化しByte配列を返す
     * @param input 暗号化するInputStream
     * @return 暗号化したByte配列
     */
    public static byte[] encodeAsByteArray(InputStream input) {
        SecretKeySpec sksSpec = makeKey(128);

        Cipher cipher;
        try {
            cipher = Cipher.getInstance(CRYPTO_ALGORITHM);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            return null;
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
        } catch (InvalidKeyException e) {
            return null;
        }

        byte[] plainBytes;
        try {
            plainBytes = new byte[input.available()];
            input.read(plainBytes);
        } catch (IOException e1) {
            return null;
        }
        byte[] encrypted = null;
        try {
            // The whole input is encrypted in one doFinal call, giving a single padded ciphertext.
            // On a block size or padding failure the trace is printed and null is returned.
            encrypted = cipher.doFinal(plainBytes);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return encrypted;
    }
    /**
     * 暗号と復号に使用する鍵を生成する
     * @param key_bits 鍵のbit数
     * @return 復号と暗号に使う鍵
     */
    public static SecretKeySpec makeKey(int key_bits) {
        //鍵の長さはkey_bits/8 byte(AESでは16byteの鍵)
        byte[] key = new byte[key_bits/8];
        // Each byte depends only on its index, so every call with the same key_bits gives an equal
        // key. For 128 bits the array has 16 bytes.
        for (int i = 0; i < key.length; i++) {
            //鍵のバイト配列内容の生成
            key[i] = (byte) (i + 3);
        }
        return new SecretKeySpec(key, CRYPTO_ALGORITHM);
    }
}

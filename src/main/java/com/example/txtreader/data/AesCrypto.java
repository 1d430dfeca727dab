/*
 * Encrypts a whole file into a backup on external storage and decrypts such a file back to disk,
 * using AES in CBC mode with PKCS5 padding. Both directions build the key and the IV from the same
 * password bytes, so a file decrypts only with the password that encrypted it. Failures are logged
 * and reported as null or false instead of being thrown.
 */
package com.example.txtreader.data;

import android.os.Environment;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//文件的 AES 加密与解密
public class AesCrypto {

    //加密算法
    public static String algorithm = "AES";

    /**
     * Reads the whole file, decrypts it and writes the plain bytes into out under the file's name
     * plus .db, returning that path: for file book and out /data the result is /data/book.db. The
     * password must encode to exactly 16 bytes, because it serves as both key and IV. Any other
     * length, or a wrong password that breaks the padding, is caught and gives null.
     */
    public static String decryptFile(File file, String out, String password) {
        //文件二进制数据
        byte[] encrypted = FileNameUtil.readBytes(file);

        SecretKeySpec skeySpec = new SecretKeySpec(password.getBytes(), algorithm);
        String re = null;
        try {

            IvParameterSpec iv = new IvParameterSpec(password.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); //"算法/模式/补码方式"
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);//使用CBC模式，需要一个向量iv，可增加加密算法的强度
            byte[] original = cipher.doFinal(encrypted);
            FileNameUtil.writeBytes(original, out, file.getName() + ".db");
            re = out + "/" + file.getName() + ".db";
        } catch (Exception e) {
            Logger.d("AES \u89e3\u5bc6\u5931\u8d25",e.getMessage());
            re = null;
        }
        return re;
    }

    // 获取加密密钥的方法
    public static SecretKey generateKey(final String keyType, final String secretKeyFixed) {
        KeyGenerator gen = null;
        SecretKey key = null;
        try {
            gen = KeyGenerator.getInstance(keyType);
            // The generator is seeded from secretKeyFixed before the 128-bit init; an unavailable
            // algorithm is caught, logged and yields null.
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.setSeed(secretKeyFixed.getBytes());
            gen.init(128, secureRandom);
            key = gen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            Logger.d("getKey \u83b7\u53d6\u52a0\u5bc6\u5bc6\u94a5\u5931\u8d25 ",e.getMessage());
            e.printStackTrace();
            key = null;
        }
        return key;
    }

    /**
     * Encrypts with the same password-derived key and IV that decryptFile expects. The result goes
     * to txtReader/backup on external storage, named by the current time in the pattern yyyy-MM-dd
     * HH:mm:ss, so two backups within one second share a name. Any exception inside the try gives
     * false.
     */
    public static boolean encryptToBackup(File file, String password) {

        boolean re = true;
        byte[] input = FileNameUtil.readBytes(file);
        generateKey(algorithm, password).getEncoded();
        SecretKeySpec skeySpec = new SecretKeySpec(password.getBytes(), algorithm);
        try {
            IvParameterSpec iv = new IvParameterSpec(password.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); //"算法/模式/补码方式"
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] encrypted = cipher.doFinal(input);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String fileName = simpleDateFormat.format(System.currentTimeMillis());
            FileNameUtil.writeBytes(encrypted, Environment.getExternalStorageDirectory() + "/txtReader/backup", fileName);

        } catch (Exception e) {
            Logger.d("AES \u52a0\u5bc6\u5931\u8d25",e.getMessage());
            re = false;
        }
        return re;
    }
}

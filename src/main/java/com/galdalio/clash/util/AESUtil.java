/*
 * Static helpers for hashing, HMAC, AES encryption and hex conversion, plus package-signature
 * fingerprints and a reflective subscriber-id lookup. Fingerprints flow from getSignatures through
 * getSignatureString into getSingInfo. encrypt and decrypt share one key and IV read from
 * MainApplication.Companion, while the Register variants take the key and IV as arguments.
 * Encryption returns raw bytes but decryption expects hex text, so callers bridge the two with
 * byteArrayToHexStr. Most failures are printed and become null, an empty value or the marker
 * "error!" rather than being thrown.
 */
package com.galdalio.clash.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;

import com.galdalio.clash.app.MainApplication;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    /**
     * These names go straight to MessageDigest.getInstance, and getSingInfo also compares its type
     * argument against them.
     */
    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA1";
    public static final String SHA256 = "SHA256";


    /**
     * 获取应用签名信息
     * @param context
     * @param paramString 应用包名
     * @param type  MD5 SHA1 SHA256
     * @return 签名信息字符串
     */

    public static ArrayList<String> getSingInfo(Context context,String paramString, String type) {
        /** 通过包管理器获得指定包名包含签名的包信息 **/
        ArrayList<String> stringArrayList = new ArrayList<>();
        try {
            // If the package is unknown, getSignatures returns null, the loop over it throws, and
            // the catch leaves the list empty.
            Signature[] sig = getSignatures(context, paramString);
            for (Signature each : sig) {
                // Each signature adds one entry, and a type other than the three constants leaves
                // this marker for every signature.
                String s = "error!";
                if (MD5.equals(type)) {
                    s = getSignatureString(each, MD5);
                } else if (SHA1.equals(type)) {
                    s = getSignatureString(each, SHA1);
                } else if (SHA256.equals(type)) {
                    s = getSignatureString(each, SHA256);
                }
                stringArrayList.add(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringArrayList;
    }

    /**
     * 获取应用的签名
     *
     * @param context
     * @param paramString 应用的包名
     * @return
     */
    public static Signature[] getSignatures(Context context, String paramString) {
        Signature[] arrayOfSignature = null;
        try {
            // GET_SIGNATURES asks the package manager to fill the signatures field. A
            // NameNotFoundException leaves the result null.
            PackageInfo pis = context.getPackageManager().getPackageInfo(paramString, PackageManager.GET_SIGNATURES);
            arrayOfSignature = pis.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return arrayOfSignature;
    }

    /**
     * 将签名字符串转换成需要的字符串名称
     *
     * @param sig
     * @param type 加密类型   MD5  SHA1
     * @return
     */
    public static String getSignatureString(Signature sig, String type) {
        byte[] hexBytes = sig.toByteArray();
        String fingerprint = "error!";
        try {
            MessageDigest digest = MessageDigest.getInstance(type);
            if (digest != null) {
                byte[] digestBytes = digest.digest(hexBytes);
                StringBuilder sb = new StringBuilder();
                for (byte digestByte : digestBytes) {
                    // ORing with 0x100 forces three hex digits, so substring(1, 3) keeps a
                    // zero-padded pair: byte 0x0A becomes 10a, then 0a. The result is lowercase
                    // with no separators. If the provider does not know the algorithm name, the
                    // method returns "error!".
                    sb.append(Integer.toHexString((digestByte & 0xFF) | 0x100).substring(1, 3));
                }
                fingerprint = sb.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return fingerprint;
    }

    /**
     * 签名算法
     *
     * @param input 待加密字符串
     * @return 32位加密字符串
     */
    public static String MD5(String input) {
        try {
            // Any exception, including one from a null input, is rethrown unchecked. The 16-byte
            // digest becomes 32 lowercase hex characters.
            byte[] source = MessageDigest.getInstance("MD5").digest(input.getBytes("utf-8"));
            return byteArrayToHexString(source);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }



    /*
     * @param content : 要加密的内容
     * @param secret: secret
     * @Description: 利用java原生的类实现HmacSHA256加密
     */
    public static String sha256_HMAC_ToString(String content, String secret) {
        String sha256_hmac = "";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key and the content both use the platform default charset through getBytes().
            // Any failure, such as a null secret, is printed and leaves the empty result.
            SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
            mac.init(secret_key);
            byte[] bytes = mac.doFinal(content.getBytes());
            sha256_hmac = byteArrayToHexString(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sha256_hmac;
    }

    /**
     * Performs the same HMAC-SHA256 computation as sha256_HMAC_ToString, but returns the raw 32
     * bytes, or null when anything throws.
     */
    private static byte[] sha256_HMAC_ToBytes(String content, String secret) {
        byte[] bytes = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
            mac.init(secret_key);
            bytes = mac.doFinal(content.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }


    private static String byteArrayToHexString(byte[] b) {
        StringBuilder hs = new StringBuilder();
        String stmp;
        // The b != null guard makes a null array produce an empty string. toHexString drops
        // leading zeros, so 0x05 gives 5, which the branch below pads to 05.
        for (int n = 0; b != null && n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0XFF);
            if (stmp.length() == 1) {
                hs.append('0');
            }
            hs.append(stmp);
        }
        return hs.toString().toLowerCase();
    }

    /**
     * 除去数组中的空值和签名参数
     *
     * @param sArray 签名参数组
     * @return 去掉空值与签名参数后的新签名参数组
     */
    private static Map<String, String> paraFilter(Map<String, String> sArray, String[] ignores) {
        // Builds a new map and leaves the input unchanged. A null or empty input yields an empty
        // map.
        Map<String, String> result = new HashMap<>();

        if (sArray == null || sArray.size() <= 0) {
            return result;
        }

        for (String key : sArray.keySet()) {
            String value = sArray.get(key);
            // Entries with null or empty values are dropped before any ignore check.
            if (value == null || value.equals("")) {
                continue;
            }
            if (ignores == null) {
                result.put(key, value);
                continue;
            }
            boolean iStop = false;
            for (String ignore : ignores) {
                // Keys match ignores without regard to case. With ignores {SIGN}, the input
                // {sign=x, a=1, b=} filters down to {a=1}.
                if (key.equalsIgnoreCase(ignore)) {
                    iStop = true;
                    break;
                }
            }
            if (iStop) {
                continue;
            }
            result.put(key, value);
        }

        return result;
    }

    /**
     * 把请求参数打包成  key=value&key=value   形式的字符串
     *
     * @param params 需要排序并参与字符拼接的参数组
     * @return 拼接后字符串
     */
    private static String createLinkString(Map<String, String> params) {

        // Keys are sorted in natural String order, which is case-sensitive, so uppercase keys come
        // before lowercase ones. Values are joined as they are, with no URL encoding. For {b=2,
        // a=1} the result is a=1&b=2.
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);

        String prestr = "";
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = params.get(key);
            if (i == keys.size() - 1) {
                prestr = prestr + key + "=" + value;
            } else {
                prestr = prestr + key + "=" + value + "&";
            }
        }
        return (prestr);
    }

    /**
     * 加密方法 key
     * @param content   明文
     * @return 返回加密后的字节数组
     */
    public static byte[] encrypt(String content) {
        // Uses AES/CBC/PKCS5Padding with the UTF-8 bytes of the application-wide key and IV. The
        // key must encode to 16, 24 or 32 bytes and the IV to 16, otherwise init throws and null
        // is returned. Padding always adds at least one byte, so 5 bytes of text give 16 bytes of
        // output and 16 bytes give 32.
        try {
            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
            SecretKeySpec keySpec = new SecretKeySpec(((MainApplication.Companion).getKEY2()).getBytes(StandardCharsets.UTF_8), KEY_ALGORITHM);
            IvParameterSpec iv = new IvParameterSpec(((MainApplication.Companion).getIV2()).getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
            return cipher.doFinal(content.getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * These are compile-time constants, so declaring them after encrypt does not affect
     * initialization order.
     */
    private static final String DEFAULT_CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";//默认的加密算法
    private static final String KEY_ALGORITHM = "AES";        //AES密钥算法


    /**
     * 加密方法
     * @param content   明文
     * @return 返回加密后的字节数组
     */
    public static byte[] RegisterEncrypt(String content, String RegisterKEY2 ,String RegisterIV2) {
        // Applies the same AES/CBC scheme as encrypt, but with a key and IV supplied by the
        // caller. Registerdecrypt reverses it when given the same pair and the hex form of the
        // output.
        try {
            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
            SecretKeySpec keySpec = new SecretKeySpec(RegisterKEY2.getBytes(StandardCharsets.UTF_8), KEY_ALGORITHM);
            IvParameterSpec iv = new IvParameterSpec(RegisterIV2.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
            return cipher.doFinal(content.getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 字节数组 转成   16进制字符串
     * @param byteArray
     * @return
     */
    public static String byteArrayToHexStr(byte[] byteArray) {
        // Produces uppercase hex, two characters per byte. A null input returns null.
        if (byteArray == null) {
            return null;
        }
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[byteArray.length * 2];
        for (int j = 0; j < byteArray.length; j++) {
            int v = byteArray[j] & 0xFF;
            // The high nibble picks the first character and the low nibble the second: 0xAB is
            // 171, 171 >>> 4 is 10, giving A, and 171 & 0x0F is 11, giving B.
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * 16进制字符串 转成 字节数组
     * @param hexStr
     * @return
     */
    public static byte[] hexStringToBytes(String hexStr) {
        if (hexStr == null || hexStr.equals("")) {
            return null;
        }
        // Upper-casing lets both the lowercase and the uppercase hex produced in this class be
        // parsed here.
        hexStr = hexStr.toUpperCase();
        // Integer division pairs up the characters, so a string of odd length drops its last
        // character.
        int length = hexStr.length() / 2;
        char[] hexChars = hexStr.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // Each pair becomes one byte: 0A gives 0 << 4 | 10 = 10, and FF gives 240 | 15 = 255,
            // stored as -1. A non-hex character becomes -1 in charToByte, its sign bits carry into
            // the byte, and no error is raised.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    private static byte charToByte(char c) {
        // Returns the digit's value from 0 to 15, or -1 for any character not in the table,
        // including lowercase letters.
        return (byte) "0123456789ABCDEF".indexOf(c);

    }


    /**
     * 解密
     * @param content   密文
     * @return
     */
    public static String decrypt(String content) {
        // Expects the ciphertext as hex text, such as byteArrayToHexStr makes from encrypt's
        // output, and decodes the plaintext as UTF-8. Any exception, such as a padding failure, is
        // printed and null is returned.
        try {
            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
            SecretKeySpec keySpec = new SecretKeySpec(((MainApplication.Companion).getKEY2()).getBytes("utf-8"), KEY_ALGORITHM);
            IvParameterSpec iv = new IvParameterSpec(((MainApplication.Companion).getIV2()).getBytes("utf-8"));
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);//使用解密模式初始化 密钥
            byte[] result = cipher.doFinal(hexStringToBytes(content));
            return new String(result, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解密
     *
     * @param content 密文
     * @return
     */
    public static String Registerdecrypt(String content, String RegisterKEY2, String RegisterIV2) {
        // Works like decrypt, but takes the key and IV as arguments, with the same hex input and
        // null on failure.
        try {
            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
            SecretKeySpec keySpec = new SecretKeySpec(RegisterKEY2.getBytes("utf-8"), KEY_ALGORITHM);
            IvParameterSpec iv = new IvParameterSpec(RegisterIV2.getBytes("utf-8"));
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);//使用解密模式初始化 密钥
            byte[] result = cipher.doFinal(hexStringToBytes(content));
            return new String(result, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }




    /**
     * 获取SIM卡的IMSI码
     * SIM卡唯一标识：IMSI 国际移动用户识别码（IMSI：International Mobile Subscriber Identification Number）是区别移动用户的标志，已储存在SIM卡中，
     * 可用于区别移动用户的有效信息。其总长度不超过15位，同样使用0～9的数字。其中MCC是移动用户所属国家代号，占3位数字，中国的MCC规定为460；
     * MNC是移动网号码，最多由两位数字组成，用于识别移动用户所归属的移动通信网；MSIN是移动用户识别码，用以识别某一移动通信网中的移动用户。
     *
     * @param context
     * @return
     */
    public static String getSubscriberId(Context context) {
        // Calls a getSubscriberId overload by reflection, passing 0. Above SDK 21 it uses an int
        // parameter, at exactly 21 a long one, and below 21 it calls nothing and returns null. A
        // missing method or any exception from the call is printed and also gives null.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String IMSI = null;
        try {
            Class c = Class.forName("android.telephony.TelephonyManager");
            if(android.os.Build.VERSION.SDK_INT > 21){
                Method m = c.getMethod("getSubscriberId",int.class);
                    Object invoke = m.invoke(tm,0);
                    IMSI = (String)invoke;
            }else {
                if(android.os.Build.VERSION.SDK_INT == 21){
                    Method m = c.getMethod("getSubscriberId",long.class);
                    Object invoke = m.invoke(tm,0L);
                    IMSI = (String)invoke;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return IMSI;
    }



}

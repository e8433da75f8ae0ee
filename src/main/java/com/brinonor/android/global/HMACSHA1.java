package com.brinonor.android.global;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 数字签名算法
 */

public class HMACSHA1 {

    private static final String ENCODING ="UTF-8";

    private static final String MAC_NAME ="HmacSHA1";

    /**
     * 使用 HMAC-SHA1 签名方法对encryptText进行签名
     * @param encryptText 被签名的字符串
     * @param encryptKey  密钥
     * @return 签名结果
     * @throws Exception 算法不可用或编码不受支持时
     */
    public static byte[] HmacSHA1Encrypt(String encryptText,String encryptKey)throws Exception {
        // The key and the text are both encoded as UTF-8, so the same strings give the same
        // signature on any platform; a null key or text throws a NullPointerException.
        byte[] data = encryptKey.getBytes(ENCODING);
        //根据给定的字节数组构建一个密钥
        SecretKey secretKey = new SecretKeySpec(data,MAC_NAME);
        //生成一个指定 Mac算法 的 Mac对象
        Mac mac = Mac.getInstance(MAC_NAME);
        //用给定密钥初始化 Mac对象
        mac.init(secretKey);

        // HMAC-SHA1 output is always 20 bytes, whatever the input length.
        byte[] text = encryptText.getBytes(ENCODING);
        //完成 Mac操作
        return mac.doFinal(text);
    }

}

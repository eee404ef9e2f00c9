/*
 * Reads the signing certificates of package com.ralvirix.review through the PackageManager. It
 * reduces the first one to an MD5 hex string. getSignature fetches the package info, takes
 * signature zero and hashes it in getSignValidString. toHexString then formats the 16 digest bytes
 * as 32 lowercase hex characters.
 */
package com.ralvirix.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureUtil {

    private Context context;

    public SignatureUtil(Context context) {
        this.context = context;
    }

    /**
     * MD5 hex of the first signing certificate of com.ralvirix.review, or "---" if the package is not
     * found or any step fails.
     */
    public String getSignature() {
        try {
            /** 通过包管理器获得指定包名包含签名的包信息 **/
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.ralvirix.review",
                    PackageManager.GET_SIGNATURES);
            /******* 通过返回的包信息获得签名数组 *******/
            Signature[] signatures = packageInfo.signatures;
            /******* 取第一个签名计算其MD5值 *******/
            return getSignValidString(signatures[0].toByteArray());
        } catch(Exception e) {
            return "---";
        }
    }

    /**
     * 将签名字符串转换成需要的32位签名
     */
    private String getSignValidString(byte[] paramArrayOfByte) throws NoSuchAlgorithmException {
        MessageDigest localMessageDigest = MessageDigest.getInstance("MD5");
        localMessageDigest.update(paramArrayOfByte);
        return toHexString(localMessageDigest.digest());
    }

    public String toHexString(byte[] paramArrayOfByte) {
        if(paramArrayOfByte == null) {
            return null;
        }

        StringBuilder localStringBuilder = new StringBuilder(2 * paramArrayOfByte.length);
        for(int i = 0; i < paramArrayOfByte.length; i++) {
            // Masking with 0xFF maps the signed byte to 0..255, e.g. byte -1 becomes 255 and
            // prints ff rather than -1.
            String str = Integer.toString(0xFF & paramArrayOfByte[i], 16);
            // Single-digit results get a leading zero so each byte takes two characters, e.g. 10
            // prints a and becomes 0a.
            if(str.length() == 1) {
                str = "0" + str;
            }
            localStringBuilder = localStringBuilder.append(str);
        }

        return localStringBuilder.toString();
    }
}

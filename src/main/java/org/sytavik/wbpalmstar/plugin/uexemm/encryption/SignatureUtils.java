/*
 * Checks this app's signing certificate against a fixed MD5 hex string, and derives an app
 * identifier by hashing that certificate digest together with the package name. Both paths read
 * the first signature from PackageManager and turn bytes into MD5 hex through getMD5Code.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

public class SignatureUtils {

	private static final String DEFAULT_SIGN_MD5 = "D382D671C6672CBA4B87980992CD9D77";
	
	/**
	 * 验证签名是否正确
	 */
	public static boolean isSignatureCorrect(Context context){
	    boolean isCorrect = false;
		// The constant is the receiver, so a null digest from a failed lookup simply gives false
		// instead of throwing.
		if (DEFAULT_SIGN_MD5.equalsIgnoreCase(getCurrentAppSignMD5(context))) {
			isCorrect = true;
		}
		return isCorrect;
	}
	
	/**
	 * 读取本程序的Sign的MD5值
	 */
	private static String getCurrentAppSignMD5(Context context) {
		String md5 = null;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] sign = packageInfo.signatures;
			// Only the first certificate counts. Any failure here, including an empty signature
			// array, is caught below and leaves md5 null.
			byte[] signBytes = sign[0].toByteArray();
			md5 = getMD5Code(signBytes);
			md5 = md5.toUpperCase();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5;
	}
	
	/**
	 * 将Sign的MD5值 和 包名 结合，通过MD5计算出的值
	 */
	public static String getCurrentAppIdentifier(Context context){
		String result = getCurrentAppSignMD5(context);
		String pkg = context.getPackageName();
		LogUtils.o("Cur Sign MD5:" + result);
		LogUtils.o("Cur Pkg:" + pkg);
		result += pkg;
		// This digest stays lowercase hex, unlike the uppercased signature digest used for the
		// check.
		result = getMD5Code(result.getBytes());
		return result;
	}
	
	private static String getMD5Code(byte[] value) {
		String result = null;
		// Null or empty input skips hashing and returns null.
		if (value != null && value.length != 0) {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.reset();
				messageDigest.update(value);

				byte[] resultByte = messageDigest.digest();

				StringBuffer hexValue = new StringBuffer();
				for (int i = 0; i < resultByte.length; i++) {

					// Masking gives 0..255, so negative bytes don't sign-extend, and values under
					// 16 get a leading zero. For example, 0x0a becomes "0a", so 16 bytes always
					// yield 32 characters.
					int val = resultByte[i] & 0xff;
					if (val < 16) {
						hexValue.append("0");
					}
					hexValue.append(Integer.toHexString(val));
				}
				result = hexValue.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}

/*
 * Mutable holder for the settings of a CA login: an on/off flag plus the certificate password, CA
 * URL, check code, user name and certificate path, stored as given with no checks, so the strings
 * stay null until set.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.struct;

/**
 * The certificate info a CA login carries.
 */
public class AppCanCertInfo {
	/**
	 * Starts false, so a fresh instance reports no CA login until setIsCaAuth(true) is called.
	 */
	private boolean isCaAuth = false;
	private String certPwd;
	private String caUrl;
	private String checkCode;
	private String userName;
	private String certPath;

	public boolean getIsCaAuth() {
		return isCaAuth;
	}

	public void setIsCaAuth(boolean isCaAuth) {
		this.isCaAuth = isCaAuth;
	}

	public String getCertPwd() {
		return certPwd;
	}

	public void setCertPwd(String certPwd) {
		this.certPwd = certPwd;
	}

	public String getCaUrl() {
		return caUrl;
	}

	public void setCaUrl(String caUrl) {
		this.caUrl = caUrl;
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCertPath() {
		return certPath;
	}

	public void setCertPath(String certPath) {
		this.certPath = certPath;
	}
}

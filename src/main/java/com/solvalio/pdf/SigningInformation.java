package com.solvalio.pdf;

/**
 * What a signature is made with and how it looks.
 */
public class SigningInformation {
	public static final int FORMAT_PKCS7 = 0;
	public static final int FORMAT_PADES = 1;
}

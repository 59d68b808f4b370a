package com.solvalio.pdf;

/**
 * Supplies the password of an encrypted document. It is asked once when the document opens;
 * its password is tried as the owner and as the user password.
 */
public interface IPassword {
	/**
	 * @return the password, or null when there is none
	 */
	String getPassword();
}

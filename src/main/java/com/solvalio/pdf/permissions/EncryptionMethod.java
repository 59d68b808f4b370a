package com.solvalio.pdf.permissions;

/**
 * The permissions an encrypted document grants.
 */
public class EncryptionMethod {
}

package com.solvalio.pdf;

/**
 * Supplies the password of an encrypted document.
 */
public interface IPassword {
}

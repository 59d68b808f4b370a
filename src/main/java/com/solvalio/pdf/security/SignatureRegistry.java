/*
 * Holds the cryptography setup that signature checks share: a one-time registration of the Bouncy
 * Castle provider, a lazily loaded list of root certificates from the runtime's default trust
 * manager, and chain building and trust checks over X.509 certificates. buildChain orders a
 * signer's certificates by issuer. isTrusted walks such a chain, checking dates and signatures,
 * before it matches the chain's end against the roots. findIssuer serves both: a certificate
 * counts as the issuer only when its subject matches and its key verifies the signature.
 */
package com.solvalio.pdf.security;

import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The cryptography that signatures are checked with: the Bouncy Castle provider, and the
 * certificates trusted as roots of a signer's chain, which are those the Java runtime trusts.
 */
public class SignatureRegistry {
	/**
	 * Loaded once on first use and shared by all threads; an empty array means none could be
	 * loaded.
	 */
	private static X509Certificate[] trusted;

	/**
	 * Adds the Bouncy Castle provider for the algorithms the runtime lacks.
	 */
	public static synchronized void initialize() {
		// Checked first, so repeated calls add the provider only once.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	private static synchronized X509Certificate[] getTrustedCertificates() {
		if (trusted == null) {
			// Set before loading, so a failure leaves an empty list that later calls keep, with no
			// retry.
			trusted = new X509Certificate[0];
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null key store makes the factory use the runtime's default trusted
				// certificates.
				factory.init((KeyStore) null);
				TrustManager[] managers = factory.getTrustManagers();
				for (int i = 0; i < managers.length; i++) {
					// When there are several X.509 trust managers, the issuers of the last one
					// win.
					if (managers[i] instanceof X509TrustManager)
						trusted = ((X509TrustManager) managers[i]).getAcceptedIssuers();
				}
			} catch (Exception e) {
				// no trusted certificates
			}
		}
		return trusted;
	}

	/**
	 * Orders the certificates that issued the given one after it, as far as the pool has them.
	 */
	public static X509Certificate[] buildChain(X509Certificate cert, List<X509Certificate> pool) {
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		chain.add(cert);
		// Stops at a self-issued certificate, when no issuer is found, or when an issuer already
		// in the chain would start a loop.
		while (!isSelfIssued(cert)) {
			X509Certificate issuer = findIssuer(cert, pool.toArray(new X509Certificate[pool.size()]));
			if (issuer == null || chain.contains(issuer))
				break;
			chain.add(issuer);
			cert = issuer;
		}
		return chain.toArray(new X509Certificate[chain.size()]);
	}

	/**
	 * Whether every certificate of the chain was valid at the given time (now if null) and issued
	 * the one before it, and the last is trusted or issued by a trusted certificate.
	 */
	public static boolean isTrusted(Certificate[] chain, Date at) {
		if (chain == null || chain.length == 0)
			return false;
		try {
			for (int i = 0; i < chain.length; i++) {
				X509Certificate cert = (X509Certificate) chain[i];
				cert.checkValidity(at == null ? new Date() : at);
				// Each certificate must be signed by the key of the one after it, so the chain
				// runs from signer to root.
				if (i > 0)
					((X509Certificate) chain[i - 1]).verify(cert.getPublicKey());
			}
			X509Certificate last = (X509Certificate) chain[chain.length - 1];
			X509Certificate[] roots = getTrustedCertificates();
			for (int i = 0; i < roots.length; i++) {
				if (roots[i].equals(last))
					return true;
			}
			X509Certificate root = findIssuer(last, roots);
			return root != null;
		} catch (Exception e) {
			// A certificate that is not X.509, one outside its validity period, or a failed
			// signature check all give false.
			return false;
		}
	}

	private static boolean isSelfIssued(X509Certificate cert) {
		return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
	}

	private static X509Certificate findIssuer(X509Certificate cert, X509Certificate[] pool) {
		for (int i = 0; i < pool.length; i++) {
			if (pool[i].getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
				try {
					cert.verify(pool[i].getPublicKey());
					return pool[i];
				} catch (Exception e) {
					// not signed with this key
				}
			}
		}
		return null;
	}
}

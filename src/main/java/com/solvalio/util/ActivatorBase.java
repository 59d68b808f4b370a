/*
 * Command-line check of a licence key: with no key it prints the product line and usage, otherwise
 * it passes the trimmed key and the product code to Diagnostics.verify and prints whether the
 * product was activated.
 */
package com.solvalio.util;

/**
 * The command that activates a product with a licence key: it takes the key as its argument and
 * checks it. The key format is not part of this library, so every key is refused and the product
 * stays in demo mode.
 */
public class ActivatorBase {
	/**
	 * @return true when the key was accepted
	 */
	public boolean run(String[] args, String product, String version, String build, byte productCode,
			String keyRequestFile, String jarName) {
		// Only the last argument is the key, so earlier ones are ignored; a blank last argument
		// counts as no key.
		if (args == null || args.length == 0 || args[args.length - 1].trim().length() == 0) {
			System.out.println(product + " " + version + " (build " + build + ")");
			System.out.println("Usage: java -cp " + jarName + " <activator class> <licence key>");
			return false;
		}
		String key = args[args.length - 1].trim();
		if (Diagnostics.verify(key, productCode)) {
			System.out.println("The key activates " + product + " " + version + ".");
			return true;
		}
		System.out.println("The key is not valid for " + product + " " + version + ". " + product + " runs in demo mode.");
		return false;
	}
}

package com.solvalio.stubs;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

/**
 * Stand-in for the machine's printers: makes the PNG printer stand-in known to javax.print
 * lookups (registered in META-INF/services).
 */
public class PngPrintServiceLookup extends PrintServiceLookup {
	private static final PngPrintService PRINTER = new PngPrintService();

	@Override
	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		// The attributes are never checked, where the platform lookup filters printers by them.
		return flavor == null || PRINTER.isDocFlavorSupported(flavor) ? getPrintServices() : new PrintService[0];
	}

	@Override
	public PrintService[] getPrintServices() {
		return new PrintService[] { PRINTER };
	}

	@Override
	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	@Override
	public PrintService getDefaultPrintService() {
		return PRINTER;
	}
}

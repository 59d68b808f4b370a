/*
 * Picks, among all print services the JVM can find, the one whose name matches the given printer
 * name ignoring case, and assigns it to the job.
 */
package com.solvalio.pdf.support;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Chooses the printer of a print job by name.
 */
public class PrintServiceUtil {
	public static void setPrinter(PrinterJob job, String printerName) throws PrinterException {
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		for (int i = 0; i < services.length; i++) {
			// The first matching service wins; a null name matches none and ends in the not-found
			// exception.
			if (services[i].getName().equalsIgnoreCase(printerName)) {
				job.setPrintService(services[i]);
				return;
			}
		}
		throw new PrinterException("Printer not found: " + printerName);
	}
}

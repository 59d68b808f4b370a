/*
 * A job here draws every page the document gives and ignores the request attributes, so copies,
 * page ranges or media chosen by the caller have no effect, where a platform print service applies
 * them; registered job and service listeners are dropped and never receive events.
 */
package com.solvalio.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Stand-in for a printer, named "PNG Printer": each page it is given is drawn at 72 dpi and
 * written as page-N.png (N from 1, counting on over jobs) into the folder the system property
 * stubs.printer.dir names, or the temporary folder.
 */
public class PngPrintService implements PrintService {
	public static final String NAME = "PNG Printer";
	private static int pagesPrinted;

	public static File getOutputDir() {
		return new File(System.getProperty("stubs.printer.dir", System.getProperty("java.io.tmpdir")));
	}

	public static synchronized int getPagesPrinted() {
		return pagesPrinted;
	}

	static synchronized File nextPage() {
		return new File(getOutputDir(), "page-" + (++pagesPrinted) + ".png");
	}

	public String getName() {
		return NAME;
	}

	public DocPrintJob createPrintJob() {
		final PrintService service = this;
		return new DocPrintJob() {
			public PrintService getPrintService() {
				return service;
			}

			public PrintJobAttributeSet getAttributes() {
				return new HashPrintJobAttributeSet();
			}

			public void addPrintJobListener(PrintJobListener listener) {
			}

			public void removePrintJobListener(PrintJobListener listener) {
			}

			public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
			}

			public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
			}

			public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
				try {
					Pageable pageable = (Pageable) doc.getPrintData();
					// a job made from a Printable does not know its page count: it ends at NO_SUCH_PAGE
					int count = pageable.getNumberOfPages();
					for (int i = 0; count == Pageable.UNKNOWN_NUMBER_OF_PAGES || i < count; i++) {
						PageFormat format = pageable.getPageFormat(i);
						BufferedImage image = new BufferedImage((int) Math.ceil(format.getWidth()), (int) Math.ceil(format.getHeight()),
								BufferedImage.TYPE_INT_RGB);
						Graphics2D g = image.createGraphics();
						g.setColor(Color.WHITE);
						g.fillRect(0, 0, image.getWidth(), image.getHeight());
						int result = pageable.getPrintable(i).print(g, format, i);
						g.dispose();
						if (result == Printable.NO_SUCH_PAGE)
							break;
						ImageIO.write(image, "png", nextPage());
					}
				} catch (IOException e) {
					throw new PrintException(e);
				} catch (PrinterException e) {
					throw new PrintException(e);
				}
			}
		};
	}

	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	public PrintServiceAttributeSet getAttributes() {
		PrintServiceAttributeSet set = new HashPrintServiceAttributeSet();
		set.add(new PrinterName(NAME, null));
		return set;
	}

	@SuppressWarnings("unchecked")
	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
		return category == PrinterName.class ? (T) new PrinterName(NAME, null) : null;
	}

	public DocFlavor[] getSupportedDocFlavors() {
		return new DocFlavor[] { DocFlavor.SERVICE_FORMATTED.PAGEABLE };
	}

	public boolean isDocFlavorSupported(DocFlavor flavor) {
		return DocFlavor.SERVICE_FORMATTED.PAGEABLE.equals(flavor) || DocFlavor.SERVICE_FORMATTED.PRINTABLE.equals(flavor);
	}

	/**
	 * No attribute category is reported as supported, and the methods below answer null or false
	 * for every category, where a platform service lists the categories its printer accepts.
	 */
	public Class<?>[] getSupportedAttributeCategories() {
		return new Class<?>[0];
	}

	public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
		return false;
	}

	public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
		return null;
	}

	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
		return null;
	}

	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
		return false;
	}

	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		return null;
	}

	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}
}

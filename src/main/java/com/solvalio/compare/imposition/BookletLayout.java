/*
 * Imposes the pages of a source document onto larger output sheets for booklet, cut-stack,
 * sequential and step-and-repeat printing. Settings held in the fields choose a SheetLayout in
 * createLayout, which reports for each sheet which source page fills each grid slot and how it is
 * turned. renderSheets adds one output page per sheet, sized by getSheetBounds. It then builds an
 * affine transform per slot that places and scales the page inside the margins, and can overlay
 * registration marks, a page info line, bleed outlines and crop marks. Optional content met while
 * drawing is gathered in one table shared by all sheets and copied into the output at the end.
 */
package com.solvalio.compare.imposition;

import com.solvalio.compare.Document;
import com.solvalio.compare.DocumentOps;
import com.solvalio.compare.PageOps;
import com.solvalio.compare.RenderContext;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfValue;
import com.solvalio.pdf.structure.catalog.PdfCatalog;
import com.solvalio.pdf.util.Messages;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.util.Units;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Holds the imposition settings as mutable fields; lengths are stored in the unit named by unit
 * and are converted with Units.getConversionFactor wherever they are used.
 */
public class BookletLayout {
	/**
	 * Layout names compared with PdfUtils.isEqual in createLayout; a value matching none of these
	 * makes createLayout return null.
	 */
	public static final String TWO_UP_BOOKLET = "TwoUpBooklet"; //$NON-NLS-1$
	public static final String FOUR_UP_BOOKLET = "FourUpBooklet"; //$NON-NLS-1$
	public static final String EIGHT_UP_BOOKLET = "EightUpBooklet"; //$NON-NLS-1$
	public static final String CUT_STACKS = "CutStacks"; //$NON-NLS-1$
	public static final String SEQUENTIAL = "Sequential"; //$NON-NLS-1$
	public static final String STEP_REPEAT = "StepRepeat"; //$NON-NLS-1$

	/**
	 * Any binding other than SADDLE_STITCHING selects the perfect-binding layout classes.
	 */
	public static final String SADDLE_STITCHING = "SaddleStitching"; //$NON-NLS-1$
	public static final String PERFECT_BINDING = "PerfectBinding"; //$NON-NLS-1$

	public static final String LANDSCAPE = "Landscape"; //$NON-NLS-1$
	public static final String PORTRAIT = "Portrait"; //$NON-NLS-1$

	/**
	 * Only read for two-up booklets; any value other than BOOKLET_LEFT gives the right side.
	 */
	public static final String BOOKLET_LEFT = "BookletLeft"; //$NON-NLS-1$
	public static final String BOOKLET_RIGHT = "BookletRight"; //$NON-NLS-1$

	/**
	 * With AUTO_SIZE_MEDIA the sheet is sized from the pages; any other value sizes it from
	 * paperSize, orientation or the custom dimensions.
	 */
	public static final String AUTO_SIZE_MEDIA = "AutoSizeMedia"; //$NON-NLS-1$
	public static final String FIT_TO_MEDIA = "FitToMedia"; //$NON-NLS-1$

	private String layout = TWO_UP_BOOKLET;
	private int columns = 1;
	private int rows = 1;
	private String binding = SADDLE_STITCHING;
	private int stackSize = 1;

	private String bookletSide = BOOKLET_LEFT;

	/**
	 * Unit for the spacing, fold gap, stack offset, margin and custom paper fields below.
	 */
	private String unit = "Inches"; //$NON-NLS-1$
	private double horizontalSpacing = 0.0;
	private double verticalSpacing = 0.0;
	private double foldGap = 0.0;
	/**
	 * Converted and passed to FoldedLayout to get per-slot and per-index binding shifts.
	 */
	private double stackOffset = 0.0;

	/**
	 * Selects the stacked variants of the cut-stacks and sequential layouts.
	 */
	private boolean stacked = false;

	private String sizingMode = AUTO_SIZE_MEDIA;
	private String paperSize = "Custom"; //$NON-NLS-1$
	private String orientation = LANDSCAPE;
	/**
	 * Custom paper dimensions, used only when sizing is not automatic and paperSize is "Custom".
	 */
	private double paperHeight = 11;
	private double paperWidth = 8.5;
	/**
	 * Lets computeTransform turn a page a quarter turn when its orientation differs from its grid
	 * cell.
	 */
	private boolean autoRotate = false;
	/**
	 * When false, pages keep their natural size and are only positioned, not fitted to their
	 * cells.
	 */
	private boolean scaleContent = true;

	private double leftMargin = 0.0;
	private double rightMargin = 0.0;
	private double topMargin = 0.0;
	private double bottomMargin = 0.0;

	private boolean cropMarks = false;
	private boolean bleedBox = false;
	private boolean registrationMarks = false;
	private boolean showBorder = false;
	/**
	 * Adds a line with the file name, sheet number and current time in the top margin of each
	 * sheet.
	 */
	private boolean pageInfo = false;

	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public String getBinding() {
		return binding;
	}

	public void setBinding(String binding) {
		this.binding = binding;
	}

	public int getStackSize() {
		return stackSize;
	}

	public void setStackSize(int stackSize) {
		this.stackSize = stackSize;
	}

	public String getBookletSide() {
		return bookletSide;
	}

	public void setBookletSide(String bookletSide) {
		this.bookletSide = bookletSide;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public double getHorizontalSpacing() {
		return horizontalSpacing;
	}

	public void setHorizontalSpacing(double horizontalSpacing) {
		this.horizontalSpacing = horizontalSpacing;
	}

	public double getVerticalSpacing() {
		return verticalSpacing;
	}

	public void setVerticalSpacing(double verticalSpacing) {
		this.verticalSpacing = verticalSpacing;
	}

	public double getFoldGap() {
		return foldGap;
	}

	public void setFoldGap(double foldGap) {
		this.foldGap = foldGap;
	}

	public double getStackOffset() {
		return stackOffset;
	}

	public void setStackOffset(double stackOffset) {
		this.stackOffset = stackOffset;
	}

	public boolean isStacked() {
		return stacked;
	}

	public void setStacked(boolean stacked) {
		this.stacked = stacked;
	}

	public String getSizingMode() {
		return sizingMode;
	}

	public void setSizingMode(String sizingMode) {
		this.sizingMode = sizingMode;
	}

	public String getPaperSize() {
		return paperSize;
	}

	public void setPaperSize(String paperSize) {
		this.paperSize = paperSize;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public double getPaperHeight() {
		return paperHeight;
	}

	public void setPaperHeight(double paperHeight) {
		this.paperHeight = paperHeight;
	}

	public double getPaperWidth() {
		return paperWidth;
	}

	public void setPaperWidth(double paperWidth) {
		this.paperWidth = paperWidth;
	}

	public boolean isAutoRotate() {
		return autoRotate;
	}

	public void setAutoRotate(boolean autoRotate) {
		this.autoRotate = autoRotate;
	}

	public boolean isScaleContent() {
		return scaleContent;
	}

	public void setScaleContent(boolean scaleContent) {
		this.scaleContent = scaleContent;
	}

	public double getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(double leftMargin) {
		this.leftMargin = leftMargin;
	}

	public double getRightMargin() {
		return rightMargin;
	}

	public void setRightMargin(double rightMargin) {
		this.rightMargin = rightMargin;
	}

	public double getTopMargin() {
		return topMargin;
	}

	public void setTopMargin(double topMargin) {
		this.topMargin = topMargin;
	}

	public double getBottomMargin() {
		return bottomMargin;
	}

	public void setBottomMargin(double bottomMargin) {
		this.bottomMargin = bottomMargin;
	}

	public boolean isCropMarks() {
		return cropMarks;
	}

	public void setCropMarks(boolean cropMarks) {
		this.cropMarks = cropMarks;
	}

	public boolean isBleedBox() {
		return bleedBox;
	}

	public void setBleedBox(boolean bleedBox) {
		this.bleedBox = bleedBox;
	}

	public boolean isRegistrationMarks() {
		return registrationMarks;
	}

	public void setRegistrationMarks(boolean registrationMarks) {
		this.registrationMarks = registrationMarks;
	}

	public boolean isShowBorder() {
		return showBorder;
	}

	public void setShowBorder(boolean showBorder) {
		this.showBorder = showBorder;
	}

	public boolean isPageInfo() {
		return pageInfo;
	}

	public void setPageInfo(boolean pageInfo) {
		this.pageInfo = pageInfo;
	}

	/**
	 * Maps the layout, binding, side and stacked settings to a SheetLayout; columns and rows are
	 * passed only to cut-stacks, sequential and step-repeat, as the booklet layouts get no grid
	 * size from here. Returns null when the layout name matches none of the constants.
	 */
	public SheetLayout createLayout(int pageCount) {
		SheetLayout layout = null;
		int columns = getColumns();
		int rows = getRows();

		if (PdfUtils.isEqual(getLayout(), TWO_UP_BOOKLET)) {
			FoldedLayout.Side fit = PdfUtils.isEqual(getBookletSide(), BOOKLET_LEFT) ? FoldedLayout.Side.LEFT
					: FoldedLayout.Side.RIGHT;
			if (PdfUtils.isEqual(getBinding(), SADDLE_STITCHING)) {
				layout = new SaddleTwoUpLayout(pageCount);
				((FoldedLayout) layout).setSide(fit);
			} else {
				// Only perfect-binding layouts receive the stack size.
				layout = new PerfectTwoUpLayout(pageCount, getStackSize());
				((FoldedLayout) layout).setSide(fit);
			}
		} else if (PdfUtils.isEqual(getLayout(), FOUR_UP_BOOKLET)) {
			if (PdfUtils.isEqual(getBinding(), SADDLE_STITCHING))
				layout = new SaddleFourUpLayout(pageCount);
			else
				layout = new PerfectFourUpLayout(pageCount, getStackSize());
		} else if (PdfUtils.isEqual(getLayout(), EIGHT_UP_BOOKLET)) {
			if (PdfUtils.isEqual(getBinding(), SADDLE_STITCHING))
				layout = new SaddleEightUpLayout(pageCount);
			else
				layout = new PerfectEightUpLayout(pageCount, getStackSize());
		} else if (PdfUtils.isEqual(getLayout(), CUT_STACKS)) {
			if (isStacked())
				layout = new StackedCutStacksLayout(pageCount, columns, rows);
			else
				layout = new CutStacksLayout(pageCount, columns, rows);
		} else if (PdfUtils.isEqual(getLayout(), SEQUENTIAL)) {
			if (isStacked())
				layout = new StackedSequentialLayout(pageCount, columns, rows);
			else
				layout = new SequentialLayout(pageCount, columns, rows);
		} else if (PdfUtils.isEqual(getLayout(), STEP_REPEAT)) {
			layout = new StepRepeatLayout(pageCount, columns, rows);
		}
		return layout;
	}

	/**
	 * Renders every sheet the chosen layout produces, from index 0 up to its sheet count.
	 */
	public Document imposeDocument(Document original) throws PDFException {
		SheetLayout sheetLayout = createLayout(original.getPageCount());
		return renderSheets(original, sheetLayout, 0, sheetLayout.getSheetCount());
	}

	/**
	 * Render the sheets in range [start, end)
	 */
	public Document renderSheets(Document original, SheetLayout sheetLayout, int start, int end) throws PDFException {
		// Sheet indexes run from start inclusive to end exclusive, so a caller can render a subset
		// of sheets into a separate document.
		Document output = new Document();

		Rectangle2D sheetBounds = getSheetBounds(sheetLayout, original);
		// Shared by every sheet: PageOps.drawPage records optional content here, and
		// copyOCProperties reads it after the loop.
		Hashtable ochash = new Hashtable();
		for (int i = start; i < end; i++) {
			// Get list of PageSlots to determine the layout on the current sheet.
			PageSlot[] slots = sheetLayout.getSlots(i);
			// Every output page gets the same size from getSheetBounds.
			RenderContext context = output.addPage(sheetBounds.getWidth(), sheetBounds.getHeight());

			if (isRegistrationMarks()) {
				Graphics2D g2d = context.getGraphics();
				// Marks are drawn before the pages, so pages drawn later paint over them where
				// they overlap.
				drawRegistrationMarks(getInnerBounds(sheetBounds), sheetBounds, g2d);
			}

			if (isPageInfo()) {
				// The number shown is the one-based sheet index, not a source page number.
				drawPageInfo(context.getGraphics(), getInnerBounds(context.getCropBounds()), original, i + 1);
			}

			// Union of the placed media boxes of this sheet; used after the loop to keep crop
			// marks off the pages.
			Area bounds = new Area();
			GeneralPath cropMarks = new GeneralPath();
			GeneralPath bleedArea = new GeneralPath();

			Dimension stackSize = sheetLayout.getGridSize();

			// Slots are stored row by row: in a 4 by 2 grid, row 1 column 2 reads slot 2 + 1 * 4 =
			// 6. A null slot leaves that cell blank.
			for (int row = 0; row < stackSize.getHeight(); row++) {
				for (int col = 0; col < stackSize.getWidth(); col++) {
					PageSlot slot = slots[col + row * (int) stackSize.getWidth()];
					if (slot == null)
						continue;
					// Slot page numbers are one-based, so 1 is subtracted to index the source
					// document.
					RenderContext backdrop = (RenderContext) original
							.getPage(slot.getPageNumber() - 1);

					AffineTransform transform;
					// Eight-up layouts place each page inside one of four stacks instead of a
					// plain grid.
					if (sheetLayout instanceof PerfectEightUpLayout
							|| sheetLayout instanceof SaddleEightUpLayout) {
						transform = computeStackTransform(original, backdrop,
								col, row, sheetLayout, slot);
					} else {
						transform = computePageTransform(original, backdrop,
								col, row, sheetLayout, slot);
					}

					// A copy keeps the placement transform passed to drawPage unchanged; shifting
					// by the crop origin maps media-box coordinates into the same space before
					// adding them to the union.
					AffineTransform rtransform = new AffineTransform(transform);
					rtransform.translate(-backdrop.getCropBounds().getX(),
							-backdrop.getCropBounds().getY());
					bounds.add(new Area(rtransform.createTransformedShape(
							backdrop.getMediaBounds()).getBounds2D()));
					PageOps.drawPage(context, backdrop, backdrop.getCropBounds(),
							transform, ochash);

					// A bleed outline is added only when the bleed box differs from the crop box
					// and lies inside it.
					if (isBleedBox()
							&& !backdrop.getBleedBounds().equals(backdrop.getCropBounds())
							&& backdrop.getCropBounds().contains(backdrop.getBleedBounds())) {
						// getRotatedBounds swaps width and height for quarter-turned pages so the
						// outline matches the turned page.
						bleedArea.append(
								transform.createTransformedShape(
										getRotatedBounds(backdrop,
												backdrop.getBleedBounds())).getBounds(),
								false);
					}

					if (isCropMarks()) {
						// getCropMarks recomputes the same transform for this slot and builds
						// marks around its placed media box.
						GeneralPath path = getCropMarks(original, col, row,
								sheetLayout, slot);
						cropMarks.append(path, false);
					}
				}
			}

			// Bleed outlines are stroked in red once all pages of the sheet are drawn.
			if (isBleedBox()) {
				Graphics2D g2d = context.getGraphics();
				// Draw bleed area
				g2d.setColor(Color.red);
				g2d.draw(bleedArea);
			}

			if (isCropMarks()) {
				Graphics2D g2d = context.getGraphics();
				// Clip crop marks so that they don't cover the printable area
				Rectangle2D sheetBounds2 = getSheetBounds(sheetLayout,
						original);
				// The clip is the sheet minus the placed pages grown by 5 units on each side; with
				// pages spanning (36, 36) to (576, 756), the hole runs from (31, 31) to (581,
				// 761), so marks show only in margins and gaps.
				Area exclusion = new Area(sheetBounds2);
				Rectangle2D bounds2D = bounds.getBounds2D();

				exclusion.subtract(new Area(inflate(bounds2D, 5.0)));
				g2d.clip(exclusion);

				g2d.setColor(Color.black);
				g2d.draw(cropMarks);
			}
		}

		// Runs once after all sheets so the optional content table is complete.
		copyOCProperties(original, output, ochash);
		return output;
	}

	/**
	 * Returns the sheet rectangle at the origin. In automatic mode it is the first page's size
	 * times the grid plus margins, gaps and fold space: a 612 by 792 page on a 2 by 1 grid with no
	 * margins or spacing gives 1224 by 792. Otherwise it uses the converted custom dimensions or
	 * MediaSizes for a named paper size.
	 */
	public Rectangle2D getSheetBounds(SheetLayout layout, Document original) {
		double width, height;

		if (PdfUtils.isEqual(getSizingMode(), AUTO_SIZE_MEDIA)) {
			Dimension stackSize = layout.getGridSize();
			Rectangle2D pageSize = getPageBounds(original);

			// The grid size is truncated to whole units before margins and gaps are added.
			int pw = (int) (pageSize.getWidth() * stackSize.getWidth());
			int ph = (int) (pageSize.getHeight() * stackSize.getHeight());

			double ratio = Units.getConversionFactor(getUnit());

			double lm = getLeftMargin() * ratio;
			double rm = getRightMargin() * ratio;
			double tm = getTopMargin() * ratio;
			double bm = getBottomMargin() * ratio;

			// Spacing is counted once per gap between cells, that is one fewer than the cell count
			// in each direction.
			double hs = getScaledHorizontalSpacing()
					* (layout.getGridSize().getWidth() - 1);
			double vs = getScaledVerticalSpacing()
					* (layout.getGridSize().getHeight() - 1);
			double foldgap = 0.0;
			if (layout instanceof FoldedLayout) {
				// Folded layouts replace the column-gap count: spacing is counted once per fold,
				// and twice the index-0 binding shift is added per fold.
				foldgap = getIndexBindingShift(0, layout)
						* ((FoldedLayout) layout).getFoldCount() * 2.0;
				hs = getScaledHorizontalSpacing()
						* ((FoldedLayout) layout).getFoldCount();
			}

			width = pw + lm + rm + hs + foldgap + getSpineOffset(layout);
			height = ph + tm + bm + vs;
		} else if (PdfUtils.isEqual(getPaperSize(), "Custom")) { //$NON-NLS-1$
			double unit = Units.getConversionFactor(getUnit());
			width = getPaperWidth() * unit;
			height = getPaperHeight() * unit;
		} else {
			// MediaSizes.getSize is passed 1 for landscape and 0 for any other orientation.
			int landscape = PdfUtils.isEqual(getOrientation(), LANDSCAPE) ? 1 : 0;
			Dimension sizeMM = MediaSizes.getSize(getPaperSize(), landscape);
			width = sizeMM.getWidth();
			height = sizeMM.getHeight();
		}

		return new Rectangle2D.Double(0, 0, width, height);
	}

	/**
	 * Plain grids are placed inside the sheet minus its margins, using the layout's own grid size.
	 */
	private AffineTransform computePageTransform(Document original,
			RenderContext page, int col, int row, SheetLayout layout,
			PageSlot slot) {
		Dimension size = layout.getGridSize();
		return computeTransform(original, page, col, row, layout, slot,
				getInnerBounds(getSheetBounds(layout, original)), size);
	}

	/**
	 * Places one page in its cell. Pages are scaled by the smaller of the width and height fits
	 * after gaps, the whole grid is centred in the container, the origin steps by cell size, and
	 * spacing then pushes cells outward from the grid centre. The page is finally turned if
	 * needed, scaled to its cell and offset for its rotation.
	 */
	private AffineTransform computeTransform(Document original,
			RenderContext page, int col, int row, SheetLayout layout,
			PageSlot slot, Rectangle2D containerBounds, Dimension size) {
		Rectangle2D pageSize = getPageBounds(original);

		// The imposed size of all pages in the grid
		double w = pageSize.getWidth() * size.getWidth();
		double h = pageSize.getHeight() * size.getHeight();

		// This slot's binding shift is added on both sides of the spacing, so it can differ from
		// slot to slot.
		double horizontalSpacing = getScaledHorizontalSpacing()
				+ getBindingShift(slot, layout) * 2;
		double verticalSpacing = getScaledVerticalSpacing();
		// The index-0 shift is used for the scale so that all slots share one scale factor.
		double gapBetweenPages = getScaledHorizontalSpacing()
				+ getIndexBindingShift(0, layout) * 2;

		// Example: a 1224 by 792 container holding two 612 by 792 pages with no gap gives min(1224
		// / 1224, 792 / 792) = 1.
		double scale = Math.min(
				(containerBounds.getWidth() - gapBetweenPages
						* (size.getWidth() - 1))
						/ (pageSize.getWidth() * size.getWidth()),
				(containerBounds.getHeight() - verticalSpacing
						* (size.getHeight() - 1))
						/ (pageSize.getHeight() * size.getHeight()));

		// Without content scaling the grid keeps its natural size and may overhang the container,
		// making px or py negative.
		if (isScaleContent()) {
			w *= scale;
			h *= scale;
		}

		double px = (containerBounds.getWidth() - w) / 2.0;
		double py = (containerBounds.getHeight() - h) / 2.0;

		double xStep = w / size.getWidth();
		double yStep = h / size.getHeight();

		double tx = containerBounds.getX() + px + xStep * col;
		double ty = containerBounds.getY() + py + yStep * row;

		// The factor (n + 1) / 2 - (col + 1) centres the spacing on the grid: with 3 columns,
		// column 0 moves by minus the spacing, column 1 stays and column 2 moves by plus the
		// spacing; with 2 columns each moves half the spacing apart.
		tx += horizontalSpacing * -1
				* ((size.getWidth() + 1.0) / 2.0 - (col + 1));
		ty += verticalSpacing * -1
				* ((size.getHeight() + 1.0) / 2.0 - (row + 1));

		double pageWidth = getRotatedWidth(page);
		double pageHeight = getRotatedHeight(page);

		AffineTransform transform = new AffineTransform();
		transform.translate(tx, ty);

		// After a half turn about the cell origin, translating by minus one cell in the turned
		// frame brings the page back into its own cell, upside down.
		if (slot.getRotation() == 180) {
			transform.rotate(Math.toRadians(180));
			transform.translate(-xStep, -yStep);
		}

		// Turns only when both the cell and the page are non-square and exactly one of them is
		// taller than wide; the translate by minus yStep keeps the turned page inside the cell.
		if (isAutoRotate() && xStep != yStep && pageWidth != pageHeight) {
			// Rotate when the slot and the page differ in orientation
			boolean p1 = yStep > xStep;
			boolean p2 = pageHeight > pageWidth;
			if (p1 ^ p2) {
				transform.rotate(-Math.PI / 2);
				transform.translate(-yStep, 0);

				// After turning, scaling uses the sizes from PdfUtils.getPageWidth and
				// getPageHeight instead of the rotation-adjusted sizes.
				pageWidth = PdfUtils.getPageWidth(page);
				pageHeight = PdfUtils.getPageHeight(page);
			}
		}

		if (isScaleContent()) {
			// Uniform fit into the cell: a 306 by 396 cell and a 612 by 792 page give 0.5.
			// Negative results, as from a cell shrunk below zero, are clamped to 0.
			double sx = Math.min(xStep / pageWidth, yStep / pageHeight);
			sx = Math.max(sx, 0.0);
			transform.scale(sx, sx);
		}

		Point2D offset = getRotationOffset(page);
		transform.translate(-offset.getX(), -offset.getY());
		return transform;
	}

	/**
	 * Measures how far the media box edges sit inside the crop box on the sides chosen by the page
	 * rotation, clamping negative distances to 0. Rotation 270 is tested before 180 and 90, so the
	 * order of these tests decides which branch a rotation falls into; rotations not a multiple of
	 * 90 give zero offset.
	 */
	private Point2D getRotationOffset(RenderContext page) {
		Rectangle2D bbox = page.getMediaBounds();
		Rectangle2D bounds = page.getCropBounds();
		double w = 0.0;
		double h = 0.0;
		if (page.getRotation() == 0) {
			w = bbox.getX() - bounds.getX();
			h = bounds.getY() + bounds.getHeight()
					- (bbox.getY() + bbox.getHeight());
		} else if (page.getRotation() % 270 == 0) {
			w = bounds.getY() + bounds.getHeight()
					- (bbox.getY() + bbox.getHeight());
			h = bounds.getX() + bounds.getWidth()
					- (bbox.getX() + bbox.getWidth());
		} else if (page.getRotation() % 180 == 0) {
			w = bounds.getX() + bounds.getWidth()
					- (bbox.getX() + bbox.getWidth());
			h = bbox.getY() - bounds.getY();
		} else if (page.getRotation() % 90 == 0) {
			w = bbox.getY() - bounds.getY();
			h = bbox.getX() - bounds.getX();
		}

		return new Point2D.Double(Math.max(w, 0), Math.max(h, 0));
	}

	/**
	 * Converts the stack offset to output units and lets the folded layout decide this slot's
	 * shift; non-folded layouts give 0.
	 */
	private double getBindingShift(PageSlot slot, SheetLayout layout) {
		if (layout instanceof FoldedLayout) {
			double unit = Units.getConversionFactor(getUnit());
			double offset = getStackOffset() * unit;
			return ((FoldedLayout) layout).getShiftForSlot(slot, offset);
		}
		return 0.0;
	}

	// By index is used to calculate the spacing between pages placed on a
	// stack.
	private double getIndexBindingShift(int index, SheetLayout layout) {
		// Index 0 gives one value for the whole sheet, used for sheet size, scale and the eight-up
		// stack gaps.
		if (layout instanceof FoldedLayout) {
			double unit = Units.getConversionFactor(getUnit());
			double offset = getStackOffset() * unit;
			return ((FoldedLayout) layout).getShiftForIndex(index, offset);
		}
		return 0.0;
	}

	/**
	 * A fold gap between stacks is only used by eight-up layouts.
	 */
	private double getSpineOffset(SheetLayout layout) {
		if (layout instanceof PerfectEightUpLayout
				|| layout instanceof SaddleEightUpLayout) {
			double unit = Units.getConversionFactor(getUnit());
			return getFoldGap() * unit;
		}
		return 0.0;
	}

	private double getScaledHorizontalSpacing() {
		double ratio = Units.getConversionFactor(getUnit());
		return getHorizontalSpacing() * ratio;
	}

	private double getScaledVerticalSpacing() {
		double ratio = Units.getConversionFactor(getUnit());
		return getVerticalSpacing() * ratio;
	}

	/**
	 * Only the first page is measured, so every cell is sized from it whatever the sizes of later
	 * pages.
	 */
	private Rectangle2D getPageBounds(Document original) {
		RenderContext context = (RenderContext) original.getPage(0);
		return new Rectangle2D.Double(0, 0, getRotatedWidth(context),
				getRotatedHeight(context));
	}

	/**
	 * Shrinks the sheet by the converted margins; margins of 36 on a 612 by 792 sheet give (36,
	 * 36, 540, 720). Margins wider than the sheet produce a negative width or height.
	 */
	private Rectangle2D getInnerBounds(Rectangle2D sheet) {
		double unit = Units.getConversionFactor(getUnit());

		double lm = getLeftMargin() * unit;
		double rm = getRightMargin() * unit;
		double tm = getTopMargin() * unit;
		double bm = getBottomMargin() * unit;

		double x = sheet.getX() + lm;
		double y = sheet.getY() + tm;
		double w = sheet.getWidth() - rm - lm;
		double h = sheet.getHeight() - bm - tm;

		return new Rectangle2D.Double(x, y, w, h);
	}

	/**
	 * Keeps the origin and swaps width and height for pages turned by an odd number of quarter
	 * turns.
	 */
	private Rectangle2D getRotatedBounds(RenderContext page, Rectangle2D r) {
		if (page.getRotation() % 180 == 0)
			return r;
		else
			return new Rectangle2D.Double(r.getX(), r.getY(), r.getHeight(),
					r.getWidth());
	}

	/**
	 * For eight-up layouts each page sits in a two-cell row inside its stack's quadrant; col % 2
	 * picks the left or right cell and the row is always 0 within the quadrant.
	 */
	private AffineTransform computeStackTransform(Document original,
			RenderContext page, int col, int row, SheetLayout layout,
			PageSlot slot) {
		Rectangle2D bounds = computeStackBounds(original, page, col, row,
				layout, slot);
		return computeTransform(original, page, col % 2, 0, layout, slot,
				bounds, new Dimension(2, 1));
	}

	/**
	 * Splits the inner sheet into a 2 by 2 set of stacks, each two pages wide. The scale fits four
	 * page widths plus two page gaps and the spine gap across, and two page heights plus the stack
	 * gap down. The block is centred, then row above 0 picks the lower stacks and col above 1 the
	 * right stacks, so col 3 row 1 lands bottom right; the quadrant is half the block size.
	 */
	private Rectangle2D computeStackBounds(Document original,
			RenderContext page, int col, int row, SheetLayout layout,
			PageSlot slot) {
		Rectangle2D pageSize = getPageBounds(original);
		Rectangle2D containerBounds = getInnerBounds(getSheetBounds(layout,
				original));
		double gapBetweenPagesV = getScaledHorizontalSpacing()
				+ getIndexBindingShift(0, layout) * 2;
		double gapBetweenStacksV = getSpineOffset(layout);
		double gapBetweenStacksH = getScaledVerticalSpacing();
		double scale = 1.0;

		double sw = (containerBounds.getWidth() - gapBetweenPagesV * 2.0 - gapBetweenStacksV)
				/ (pageSize.getWidth() * 4.0);
		double sh = (containerBounds.getHeight() - gapBetweenStacksH)
				/ (pageSize.getHeight() * 2.0);

		if (isScaleContent())
			scale = Math.min(sw, sh);

		double w = pageSize.getWidth() * 4.0 * scale + gapBetweenPagesV * 2.0;
		double h = pageSize.getHeight() * 2.0 * scale;

		double x = containerBounds.getX();
		double y = containerBounds.getY();

		double dx = x + (containerBounds.getWidth() - w) / 2.0;
		double dy = y + (containerBounds.getHeight() - h) / 2.0;

		// The upper row moves up by half the stack gap and the lower row down by half the block
		// plus half the gap, which opens the full gap between them.
		if (row > 0)
			dy += h / 2.0 + gapBetweenStacksH / 2.0;
		else
			dy -= gapBetweenStacksH / 2.0;

		if (col > 1)
			dx += w / 2.0 + gapBetweenStacksV / 2.0;
		else
			dx -= gapBetweenStacksV / 2.0;

		return new Rectangle2D.Double(dx, dy, w / 2.0, h / 2.0);
	}

	/**
	 * Builds the crop marks around the placed page of the given slot.
	 */
	private GeneralPath getCropMarks(Document original, int col, int row,
			SheetLayout layout, PageSlot slot) {
		// Repeats the placement used in renderSheets so the marks surround exactly the drawn page.
		RenderContext context = original.getPageContext(slot.getPageNumber() - 1);
		AffineTransform transform;

		if (layout instanceof PerfectEightUpLayout
				|| layout instanceof SaddleEightUpLayout) {
			transform = computeStackTransform(original, context, col, row, layout, slot);
		} else {
			transform = computePageTransform(original, context, col, row, layout, slot);
		}

		transform.translate(-context.getCropBounds().getX(), -context.getCropBounds().getY());
		Rectangle2D bounds = context.getMediaBounds();

		int angle = context.getRotation();
		// The page's own rotation is added only when it is not a whole turn.
		if ((angle % 360) != 0) {
			transform.concatenate(PdfUtils.getRotationTransform(Math.toRadians(angle),
					context.getWidth(), context.getHeight()).transform);
		}

		// The axis-aligned box of the transformed media box is what the marks frame.
		bounds = transform.createTransformedShape(bounds).getBounds2D();
		return buildCropMarks(bounds);
	}

	/**
	 * Adds two lines at each corner extending the box edges outward, each starting 9 units and
	 * ending 36 units from the corner; a corner at (100, 100) gets a horizontal line from x 91 to
	 * x 64. Here h and w hold the bottom and right edges, truncated to integers.
	 */
	private GeneralPath buildCropMarks(Rectangle2D bounds) {
		GeneralPath sheetPath = new GeneralPath();

		int cropMarkLength = 9;
		int gap = cropMarkLength + 27; // Distance from the corner to the far end of each mark

		int x = (int) bounds.getX();
		int y = (int) bounds.getY();
		int h = (int) (bounds.getY() + bounds.getHeight());
		int w = (int) (bounds.getX() + bounds.getWidth());

		// Top left corner, next to x and y coords
		sheetPath.append(new Line2D.Double(x - cropMarkLength, y, x - gap, y), false);
		sheetPath.append(new Line2D.Double(x, y - cropMarkLength, x, y - gap), false);

		// Bottom left corner, next to x and y coords
		sheetPath.append(new Line2D.Double(x - cropMarkLength, h, x - gap, h), false);
		sheetPath.append(new Line2D.Double(x, h + cropMarkLength, x, h + gap), false);

		// Top right corner
		sheetPath.append(new Line2D.Double(w + cropMarkLength, y, w + gap, y), false);
		sheetPath.append(new Line2D.Double(w, y - cropMarkLength, w, y - gap), false);

		// Bottom right corner
		sheetPath.append(new Line2D.Double(w + cropMarkLength, h, w + gap, h), false);
		sheetPath.append(new Line2D.Double(w, h + cropMarkLength, w, h + gap), false);

		return sheetPath;
	}

	/**
	 * Draws on a copy of the graphics so the caller's stroke and colour are untouched. Four
	 * 20-unit marks are centred on the edges of parent; the top and left marks sit at or beyond
	 * the sheet origin, and the bottom and right ones at the sheet edge or past the inner bounds,
	 * whichever is further out.
	 */
	private void drawRegistrationMarks(Rectangle2D boundsBox, Rectangle2D parent, Graphics2D g2d) {
		g2d = (Graphics2D) g2d.create();

		g2d.setStroke(new BasicStroke(1f));
		g2d.setColor(Color.black);

		// Saved transform, restored before each mark so every translate starts from the sheet's
		// coordinates.
		AffineTransform G = g2d.getTransform();

		double boxSize = 20;
		double dx = parent.getX() + parent.getWidth() / 2.0 - (boxSize / 2.0);
		// Top mark
		g2d.translate(dx, Math.min(0, (int) boundsBox.getY() - boxSize));
		drawRegistrationMark(g2d, boxSize);

		// Bottom mark
		g2d.setTransform(G);
		g2d.translate(dx, Math.max(parent.getMaxY() - boxSize,
				boundsBox.getMaxY()));
		drawRegistrationMark(g2d, boxSize);

		// Left mark
		g2d.setTransform(G);
		double dy = parent.getY() + parent.getHeight() / 2.0 - boxSize / 2.0;
		g2d.translate(Math.min(0, (int) boundsBox.getX() - boxSize), dy);
		drawRegistrationMark(g2d, boxSize);

		// Right mark
		g2d.setTransform(G);
		g2d.translate(Math.max(parent.getMaxX() - boxSize,
				boundsBox.getMaxX()), dy);
		drawRegistrationMark(g2d, boxSize);

		// Undo the transformations made
		g2d.setTransform(G);
	}

	/**
	 * Draws a registration mark filling the square from (0, 0) to (size, size).
	 * Note that g is already in the correct coordinate system.
	 */
	private void drawRegistrationMark(Graphics2D g, double size) {
		// A crosshair through the square's centre plus two circles of radius size / 6 and size /
		// 3; for size 20 the radii are about 3.3 and 6.7.
		GeneralPath registrationMark = new GeneralPath();
		registrationMark.moveTo(0, size / 2.0);
		registrationMark.lineTo(size, size / 2.0);

		registrationMark.moveTo(size / 2.0, 0);
		registrationMark.lineTo(size / 2.0, size);

		registrationMark.append(makeCircle(size / 2.0, size / 2.0, size / 6.0), false);
		registrationMark.append(makeCircle(size / 2.0, size / 2.0, size / 3.0), false);

		g.draw(registrationMark);
	}

	/**
	 * Converts a centre and radius to the bounding box Ellipse2D expects.
	 */
	private Ellipse2D makeCircle(double x, double y, double r) {
		return new Ellipse2D.Double(x - r, y - r, r * 2, r * 2);
	}

	/**
	 * Writes the file name, the localized word for page with the sheet number, and the current
	 * date, time and zone on a graphics copy. The baseline is at x 5 and at the lower of the font
	 * height and the inner top edge minus the font's maximum descent, keeping the text above the
	 * inner area.
	 */
	private void drawPageInfo(Graphics2D g2d, Rectangle2D bounds, Document original, int page) {
		g2d = (Graphics2D) g2d.create();
		g2d.setColor(Color.black);
		g2d.setFont(new Font("Helvetica", Font.PLAIN, 10)); //$NON-NLS-1$

		String filename = original.getFile().getName();

		String text = filename + ", ";
		text += Messages.instance.getString("Page") + " " + page + ", ";

		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"M/d/yyyy h:mm:ss a zzz"); //$NON-NLS-1$
		text += dateFormat.format(new Date());

		g2d.drawString(text, 5, Math.min(g2d.getFontMetrics().getHeight(),
				(int) bounds.getY() - g2d.getFontMetrics().getMaxDescent()));
	}

	/**
	 * Grows the rectangle by h on every side, so width and height each increase by 2h.
	 */
	private Rectangle2D inflate(Rectangle2D r, double h) {
		double x = r.getX() - h;
		double y = r.getY() - h;
		double w = r.getWidth() + h * 2.0;
		double he = r.getHeight() + h * 2.0;
		return new Rectangle2D.Double(x, y, w, he);
	}

	/**
	 * Width as seen after the page's rotation: width and height swap for odd quarter turns.
	 */
	private double getRotatedWidth(RenderContext page) {
		if (page.getRotation() % 180 == 0)
			return page.getMediaBounds().getWidth();
		else
			return page.getMediaBounds().getHeight();
	}

	private double getRotatedHeight(RenderContext page) {
		if (page.getRotation() % 180 == 0)
			return page.getMediaBounds().getHeight();
		else
			return page.getMediaBounds().getWidth();
	}


	/**
	 * Runs only when the source catalog has optional content properties; it copies them using the
	 * table filled while drawing, then reloads the output catalog's optional content. Any
	 * Throwable is logged and the output is kept without optional content.
	 */
	private void copyOCProperties(Document original, Document output, Hashtable<PdfObject, PdfValue> ochash) {
		try {
			if (DocumentOps.getRoot(original).get("OCProperties") != null) { //$NON-NLS-1$
				DocumentOps.copyOptionalContent(output, original, ochash);
				((PdfCatalog) output.getCatalog()).getOptionalContent().load(DocumentOps.getRoot(output));
			}
		} catch (Throwable e) {
			// Log and continue without the optional content
			Log.error(e);
		}
	}


	/**
	 * Field-by-field copy of every setting, including showBorder, so later setter calls on either
	 * instance do not affect the other.
	 */
	public BookletLayout copy() {
		BookletLayout layout = new BookletLayout();

		layout.layout = this.layout;
		layout.columns = columns;
		layout.rows = rows;
		layout.binding = binding;
		layout.stackSize = stackSize;

		layout.bookletSide = bookletSide;

		layout.unit = unit;
		layout.horizontalSpacing = horizontalSpacing;
		layout.verticalSpacing = verticalSpacing;
		layout.foldGap = foldGap;
		layout.stackOffset = stackOffset;

		layout.stacked = stacked;

		layout.sizingMode = sizingMode;
		layout.paperSize = paperSize;
		layout.orientation = orientation;
		layout.paperHeight = paperHeight;
		layout.paperWidth = paperWidth;
		layout.autoRotate = autoRotate;
		layout.scaleContent = scaleContent;

		layout.leftMargin = leftMargin;
		layout.rightMargin = rightMargin;
		layout.topMargin = topMargin;
		layout.bottomMargin = bottomMargin;

		layout.cropMarks = cropMarks;
		layout.bleedBox = bleedBox;
		layout.registrationMarks = registrationMarks;
		layout.showBorder = showBorder;
		layout.pageInfo = pageInfo;

		return layout;
	}
}

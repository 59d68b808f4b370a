package com.solvalio.pdf.annotation;

import com.solvalio.catalog.NamedDestinations;
import com.solvalio.catalog.OptionalContentMembership;
import com.solvalio.catalog.PageInfo;
import com.solvalio.core.form.CatalogForm;
import com.solvalio.xml.RenderState;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.LayerListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.FieldActions;
import com.solvalio.pdf.actions.JavaScriptAction;
import com.solvalio.pdf.annotation.AnnotationComponent;
import com.solvalio.pdf.annotation.AnnotationPaintable;
import com.solvalio.pdf.annotation.MarkedInfo;
import com.solvalio.pdf.annotation.ReviewInfo;
import com.solvalio.pdf.actions.ActionUtil;
import com.solvalio.pdf.annotation.common.Appearance;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.ContentOperator;
import com.solvalio.pdf.content.operators.FormXObject;
import com.solvalio.pdf.content.operators.RestoreState;
import com.solvalio.pdf.content.operators.SaveState;
import com.solvalio.pdf.content.operators.ConcatMatrix;
import com.solvalio.pdf.document.PdfDocument;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.font.cache.LayerManager;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.pdf.support.AnnotDefaults;
import com.solvalio.pdf.support.AppearanceStreamBuilder;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.PdfLayer;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.pdf.support.Permissions;
import com.solvalio.pdf.support.TransformedPoint;
import com.solvalio.pdf.viewer.ViewContext;
import com.solvalio.util.Diagnostics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Base of all annotation types. Each instance keeps its Java fields and the PDF dictionary
 * annotDict in step: setters write both, while readFrom fills only the fields and fromDictionary
 * then swaps in the source dictionary. Subclasses supply the subtype, the XML form, the appearance
 * and their own dictionary entries.
 */
public abstract class PdfAnnotation implements AnnotationPaintable, LayerListener, AnnotationProperties
{
	// The PageInfo containing this annotation
	protected PageInfo pageInfo;
	public static final double zeroValue = 0.0;
	// The current page height of the page containing this annotation
	protected double pageHeight;
	// The bounds of the annotation, as determined by the Rect entry
	protected Rectangle2D.Double bounds;
	// The date format for dates
	public static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	// The list of actions for this annotation
	protected ActionList actions;
	// The list of additional actions for this annotation
	protected FieldActions additionalActions;
	// The width of this annotation - default 1 point
	protected double borderWidth = 1.0;
	// The style of this annotation - 'S' for solid
	protected char borderStyle = 'S'; //$NON-NLS-1$
	// The horizontal corner radius of the border
	protected double horizontalCornerRadius = 0.0;
	// The vertical corner radius of the border
	protected double verticalCornerRadius = 0.0;
	// The intensity of the border effect
	protected double intensity;
	// The flags for this annotation
	private int flags;
	// The opacity of this annotation
	protected float opacity;
	// The color for this annotation
	protected Color color;
	// The component associated with this annotation 
	protected JComponent component;
	// The unique name/ID for this annnotation
	private String uniqueName;
	// The popup annotation for this annotation (if applicable)
	private PopupAnnotation popup = null;
	// The title associated with this annotation
	private String title;
	// The modification date associated with this annotation
	private Date modificationDate;
	// The subject associated with this annotation
	private String subject;
	// The rendering information for this component
	protected Appearance appearance;
	// The name of the appearance for this annotation
	private String appearanceState;
	// Whether this annotation needs an appearance
	protected boolean needsAppearance = true;
	// The PDF dictionary associated with this annotation
	protected PdfDictionary annotDict;
	// The optional content associated with this annotation 
	protected OptionalContentMembership optionalContent;
	// The annotation this annotation is a reply to
	protected PdfAnnotation inReplyTo;
	// The replies to this annotation, grouped by key
	private Map<String, Vector<PdfAnnotation>> replyGroups;
	// The children of this annotation
	protected Vector<PdfAnnotation> children;
	// The related annotations of this annotation
	private Vector<PdfAnnotation> relatedAnnots;
	// Whether this annotation is a reply
	private boolean hasReplyTo;
	// Whether this annotationis a group reply
	private boolean isGroupReply;
	// Whether this annotation is renderable
	private boolean isRenderable2 = true;
	// The document containing this annotation
	protected FontLoader document;
    // Whether this annotation has a JavaScript action
    protected boolean hasAction=false;
 	protected int pendingCount = 0;  
	// The property types for this annotation
	private final static Vector<AnnotationProperties.Type> transferables;

	static
	{
		// This vector is shared by every annotation through getPropertyTypes and is never filled
		// here, so adding to it changes the property types of all annotation types at once.
		transferables = new Vector<AnnotationProperties.Type>();

	}

	/**
	 * Creates a new PDF Annotation object with the passed height
	 * @param pageHeight  the height of the page containing this annotation
	 * @param doc the document containing this annotation
	 */
	public PdfAnnotation(double pageHeight, FontLoader doc)
	{
		// bounds must exist before any setter runs, because setBounds and setRect update this
		// object in place instead of replacing it.
		bounds = new Rectangle2D.Double();
		color = Color.black;
		opacity = 1.0f;
		flags = 0;

		borderWidth = 1.0;
		borderStyle = 'S';
		horizontalCornerRadius = 0.0;
		verticalCornerRadius = 0.0;
		document = doc;
		this.pageHeight = pageHeight;
		// The dictionary is created before the setters below, because each of them writes its
		// entry only when annotDict is non-null.
		annotDict = new PdfDictionary();
		annotDict.put("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
		// The black the appearance is drawn with is written too: read back, a missing C means no
		// color.
		annotDict.put("C", AnnotationCodec.encodeColor(color)); //$NON-NLS-1$
		// getSubtypeName and getAnnotType are called before the subclass constructor body has run,
		// so their overrides must not read subclass instance fields, which are still null or zero
		// here.
		setSubtype(getSubtypeName());
		// New annotations start with the print bit (4) set, while readFrom sets a missing F to 0.
		setFlags(4); // Default to printable
		setName(CharUtils.formatId(CharUtils.newId()));
		setTitle(AnnotDefaults.getDefaultAuthor());
		setSubject(getAnnotType());
		// Milliseconds are dropped so the field and the M entry hold the same value;
		// setModificationDate truncates again anyway.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		setModificationDate(cal.getTime());
	}

	public PageInfo getPageInfo()
	{
		return pageInfo;
	}

	public void setPageInfo(PageInfo pageInfo)
	{
		this.pageInfo = pageInfo;
	}

	@Override 
	public int getPageIndex()
	{
		if(pageInfo != null)
		{
			return pageInfo.getIndex();
		}
		
		// -1 means the annotation is not attached to a page yet.
		return -1;
	}

	/**
	 * Returns the type name for this annotation
	 * 
	 * @return The type name for this annotation
	 */
	public abstract String getAnnotType();

	public PdfAnnotation getParentAnnot()
	{
		return null;
	}

	/**
	 * Make an unlocated copy of this annotation
	 * @return a duplicate annotation
	 */
	public PdfAnnotation duplicate()
	{
		// The first matching instanceof wins, so a type that extends another listed type has to be
		// tested before it. Types not listed here give null, and nothing is copied.
		PdfAnnotation dup = null;
		if (this instanceof SquareAnnotation)
		{
			dup = new SquareAnnotation(pageHeight, document);
		}
		else if (this instanceof CircleAnnotation)
		{
			dup = new CircleAnnotation(pageHeight, document);
		}
		else if (this instanceof PolyLineAnnotation)
		{
			dup = new PolyLineAnnotation(pageHeight, null, document);
		}
		else if (this instanceof InkAnnotation)
		{
			dup = new InkAnnotation(pageHeight, document);
		}
		else if (this instanceof PolygonMeasure)
		{
			dup = new PolygonMeasure(pageHeight, null, document);
		}
		else if (this instanceof LineAnnotation)
		{
			dup = new LineAnnotation(getContentsText(), ((LineAnnotation) this).getStartX(), ((LineAnnotation) this).getStartY(), ((LineAnnotation) this).getEndX(), ((LineAnnotation) this).getEndY(), ((LineAnnotation) this).getIntent(), ((LineAnnotation) this).getPageHeightValue(), document);
		}
		else if (this instanceof PolygonCloud)
		{
			dup = new PolygonCloud(pageHeight, document);
		}
		else if (this instanceof FreeTextAnnotation)
		{
			// The FreeText copy is built from this annotation's own dictionary rather than from a
			// blank one.
			dup = FreeTextAnnotation.create(pageHeight, annotDict, document);
		}
		else if (this instanceof TextAnnotation)
		{
			dup = new TextAnnotation(pageHeight, document);
		}
		else if (this instanceof SoundAnnotation)
		{
			dup = new SoundAnnotation(pageHeight, document);
		}
		else if (this instanceof StampAnnotation)
		{
			dup = new StampAnnotation(pageHeight, document);
		}
		else if (this instanceof LinkAnnotation)
		{
			dup = new LinkAnnotation(pageHeight, document);
		}
		else if (this instanceof CaretAnnotation)
		{
			dup = new CaretAnnotation(pageHeight, ((CaretAnnotation) this).getIntent(), ((CaretAnnotation) this).caretStyle, document);
		}

		if (dup == null)
			return dup;
		copyInto(dup);

		return dup;
	}

	/**
	 * Copies the properties of this annotation into the passed annotation
	 * @param dup the duplicated annotation
	 */
	protected void copyInto(PdfAnnotation dup)
	{
		copyAppearanceTo(dup);
		dup.setActions(actions);
		dup.setFlags(flags);
		// The membership object is shared with the source. dup registers as a listener so that
		// layer changes reach both annotations.
		dup.optionalContent = optionalContent;
		if (optionalContent != null)
		{
			dup.optionalContent.addLayerListener2(dup);
		}
		// A fresh NM replaces the one the constructor made, so the two annotations never share a
		// name.
		dup.setName(CharUtils.formatId(CharUtils.newId()));
		if (bounds != null)
		{
			dup.setBounds((Rectangle2D) bounds.clone());
		}
		else
		{
			dup.setBounds(bounds);
		}
		// The title is not copied here; the copy keeps the default author its constructor set.
		// copyRelationsTo is the method that copies the title.
		dup.setSubject(subject);
		// This is the same FieldActions object, not a copy, so edits made through either
		// annotation show in both.
		dup.setAdditionalActions(additionalActions);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		dup.setModificationDate(cal.getTime());
		// dup now shares this annotation's Appearance object. The call has to stay after every
		// setter above, because setColor, setOpacity, setBorderWidth and a resizing setBounds all
		// reset dup's appearance to null.
		dup.setAppearance(appearance);

	}

	/**
	 * Copies the title and the appearance properties to the passed duplicated annotation
	 * @param dup the duplic ated annotation
	 */
	protected void copyRelationsTo(PdfAnnotation dup)
	{
		dup.setTitle(getTitle());
		copyAppearanceTo(dup);
	}

	/**
	 * Copies the appearance from this annotation to the passed duplicated annotation
	 * @param dup  the duplicate annotation
	 */
	protected void copyAppearanceTo(PdfAnnotation dup)
	{
		dup.setBorderStyle(getBorderStyle());
		dup.setBorderWidth(getBorderWidth());
		dup.setBorderVisible(hasBorderEffect());
		dup.setIntensity(getIntensity());
		dup.setDashStroke(getDashStroke());
		dup.setColor(getColor());
		dup.setOpacity(getOpacity());
		dup.setInteriorColor(getInteriorColor());
	}

	/**
	 * Creates a component for this annotation
	 * @param pageSize the size of the page containing this annotation
	 * @param vc the view context for this document
	 * 
	 * @return The component for this annotation
	 */
	public abstract JComponent createComponent(Point2D pageSize, ViewContext vc);

	/**
	 * Paints the content of this annotation
	 * @param g2d the graphics for the page
	 */
	public abstract void paintContent(Graphics2D g2d);

	/**
	 * Paints this annotation if it is visible according to its flags and optional content
	 * @param g the graphics for the page
	 */
	@Override
	public final void paintIfVisible(Graphics g)
	{
		
		// Hidden or locked annotations, and those whose optional content is off, are not painted
		// at all.
		if (!isPaintable())
			return;
		
		paintContent((Graphics2D) g);
	}
	
	public boolean isPaintable(){
		// Unlike printIfAllowed, the locked bit also blocks on-screen painting here.
		boolean ret = !isHidden() && !isLocked();
		
		if(ret && optionalContent != null){
			ret &= optionalContent.isVisible();
		}
		
		return ret;
	}

	/**
	 * Paints this annotation if its print flag is set
	 * and it is enabled for printing according to its optional content
	 * @param g the graphics for the page
	 */
	@Override
	public final void printIfAllowed(Graphics g)
	{
		// Printing needs the print bit and no hidden bit. The locked bit is not consulted, and
		// optional content is asked about its "Print" usage instead of plain visibility.
		boolean shouldPrint = !isHidden() && isPrintableFlag();
		if (shouldPrint && optionalContent != null)
			shouldPrint &= optionalContent.isEnabledFor("Print"); //$NON-NLS-1$

		if (shouldPrint)
			paintContent((Graphics2D) g);
	}

	/**
	 * Update the appearance of this annotation
	 */
	@Override
	public abstract void updateAppearance();

	/**
	 * Returns the PDF subtype for this annotation
	 * 
	 * @return The PDF subtype for the annotation
	 */
	@Override
	public abstract String getSubtypeName();

	public void setSubtype(String subtype)
	{
		if (annotDict != null)
		{
			annotDict.put("Subtype", new PdfName(subtype)); //$NON-NLS-1$
		}
	}

	/**
	 * Gets the width of this shape's border
	 * 
	 * @return The width of this shape's border
	 */
	@Override
	public double getBorderWidth()
	{
		return borderWidth;
	}

	/**
	 * Sets the width of this shape's border
	 * 
	 * @param borderWidth
	 *            set the width of this shape's border
	 */
	@Override
	public void setBorderWidth(double borderWidth)
	{
		this.borderWidth = borderWidth;
		invalidateAppearance();
	}

	/**
	 * Returns the border style for this shape
	 * 
	 * @return The border style for this shape
	 */
	@Override
	public char getBorderStyle()
	{
		return borderStyle;
	}

	/**
	 * Sets the border style for this shape
	 * @param borderStyle the border style to set for this shape
	 */
	@Override
	public void setBorderStyle(char borderStyle)
	{
		this.borderStyle = borderStyle;
		// The cloudy style needs a nonzero intensity for setIntensity to write a BE entry, so 1.0
		// is used when none was set. Style 'D' installs a 2-on, 2-off dash at the current border
		// width.
		if (this.borderStyle == 'C' && intensity == 0.0)
			setIntensity(1.0);
		else if (this.borderStyle == 'D')
			setDashStroke(new BasicStroke((float) getBorderWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 2.0f, 2.0f }, 0.0f));
		// updateAppearance runs first and invalidateAppearance after it, so on return appearance
		// is null and needsAppearance is true, whatever updateAppearance built.
		updateAppearance();
		invalidateAppearance();
	}

	/**
	 * @return the actions for this annotation
	 */
	@Override
	public List<Action> getActions()
	{
		return actions;
	}

	/**
	 * Sets the annotation actions to use
	 * @param inactions the actions to use for this annotation
	 */
	@Override
	public void setActions(List<? extends Action> inactions)
	{
		// null clears the list. Any other list, even an empty one, is wrapped in a new ActionList,
		// and writeActions treats an empty list like null.
		if (inactions == null)
		{
			actions = null;
		}
		else
		{
			actions = new ActionList(inactions, true);
		}
	}

	/**
	 * Writes the actions for this annotation into the annotation dictionary
	 * @param doc The dictionary passed on when the action dictionaries are created
	 * @throws PDFException  if an action dictionary cannot be created
	 */
	public void writeActions(PdfDictionary doc) throws PDFException
	{
		// Actions are written as a chain: the first goes into A and each later one into the
		// previous action's Next. For actions a, b, c: A -> a, a.Next -> b, b.Next -> c.
		if (actions != null && actions.size() > 0)
		{
			// The chain is rebuilt only when the list reports changes. Lists read by readFrom
			// start unmodified, so their A entry is kept as loaded.
			if(actions.isModified())
			{
				PdfDictionary last = null;
				for (int i = 0; i < actions.size(); i++)
				{
					PdfDictionary actionDict = ActionUtil.createActionDict(actions.get(i), doc);
					if (last == null)
					{
						annotDict.addIndirect("A", actionDict); //$NON-NLS-1$
					}
					else
					{
						last.addIndirect("Next", actionDict); //$NON-NLS-1$
					}
					last = actionDict;
				}
			}
			// The flag is cleared even when nothing was written.
			actions.setModified(false);
		}
		else if (annotDict.getRaw("A") != null) { //$NON-NLS-1$
			annotDict.removeIgnoreCase("A"); //$NON-NLS-1$
		}

		if(additionalActions != null && !additionalActions.isEmpty()){
			
			if(additionalActions.isModified()){

				// An existing AA dictionary is reused, so trigger keys this method does not handle
				// stay as they are.
				PdfDictionary aaDict = (PdfDictionary) annotDict.getResolved("AA"); //$NON-NLS-1$
				if (aaDict == null){
					aaDict = new PdfDictionary();
					annotDict.put("AA", aaDict); //$NON-NLS-1$
				}


				// Each of the five triggers below follows the same rule: a non-empty list is
				// chained into its key as for A above, and an empty or absent list removes that
				// key.
				if(additionalActions.getEnterActions() != null && additionalActions.getEnterActions().size() > 0)
				{
					PdfDictionary last = null;
					for (int i = 0; i < additionalActions.getEnterActions().size(); i++)
					{
						PdfDictionary actionDict = ActionUtil.createActionDict((Action) additionalActions.getEnterActions().get(i), doc);
						if (last == null)
						{
							aaDict.addIndirect(FieldActions.ENTER, actionDict);
						}
						else
						{
							last.addIndirect("Next", actionDict); //$NON-NLS-1$
						}
						last = actionDict;
					}
				} else if(aaDict.getRaw(FieldActions.ENTER) != null){
					aaDict.removeIgnoreCase(FieldActions.ENTER);
				}

				if(additionalActions.getExitActions() != null && additionalActions.getExitActions().size() > 0)
				{
					PdfDictionary last = null;
					for (int i = 0; i < additionalActions.getExitActions().size(); i++)
					{
						PdfDictionary actionDict = ActionUtil.createActionDict((Action) additionalActions.getExitActions().get(i), doc);
						if (last == null)
						{
							aaDict.addIndirect(FieldActions.EXIT, actionDict);
						}
						else
						{
							last.addIndirect("Next", actionDict); //$NON-NLS-1$
						}
						last = actionDict;
					}
				} else if(aaDict.getRaw(FieldActions.EXIT) != null){
					aaDict.removeIgnoreCase(FieldActions.EXIT);
				}
				if(additionalActions.getDownActions() != null && additionalActions.getDownActions().size() > 0)
				{
					PdfDictionary last = null;
					for (int i = 0; i < additionalActions.getDownActions().size(); i++)
					{
						PdfDictionary actionDict = ActionUtil.createActionDict((Action) additionalActions.getDownActions().get(i), doc);
						if (last == null)
						{
							aaDict.addIndirect(FieldActions.DOWN, actionDict);
						}
						else
						{
							last.addIndirect("Next", actionDict); //$NON-NLS-1$
						}
						last = actionDict;
					}
				} else if(aaDict.getRaw(FieldActions.DOWN) != null){
					aaDict.removeIgnoreCase(FieldActions.DOWN);
				}
				if(additionalActions.getUpActions() != null && additionalActions.getUpActions().size() > 0)
				{
					PdfDictionary last = null;
					for (int i = 0; i < additionalActions.getUpActions().size(); i++)
					{
						PdfDictionary actionDict = ActionUtil.createActionDict((Action) additionalActions.getUpActions().get(i), doc);
						if (last == null)
						{
							aaDict.addIndirect(FieldActions.UP, actionDict);
						}
						else
						{
							last.addIndirect("Next", actionDict); //$NON-NLS-1$
						}
						last = actionDict;
					}
				} else if(aaDict.getRaw(FieldActions.UP) != null){
					aaDict.removeIgnoreCase(FieldActions.UP);
				}
				if(additionalActions.getFocusActions() != null && additionalActions.getFocusActions().size() > 0)
				{
					PdfDictionary last = null;
					for (int i = 0; i < additionalActions.getFocusActions().size(); i++)
					{
						PdfDictionary actionDict = ActionUtil.createActionDict((Action) additionalActions.getFocusActions().get(i), doc);
						if (last == null)
						{
							aaDict.addIndirect(FieldActions.FOCUS, actionDict);
						}
						else
						{
							last.addIndirect("Next", actionDict); //$NON-NLS-1$
						}
						last = actionDict;
					}
				} else if(aaDict.getRaw(FieldActions.FOCUS) != null){
					aaDict.removeIgnoreCase(FieldActions.FOCUS);
				}

				additionalActions.setModified(false); 
			}
		} else if(annotDict.getRaw("AA") != null && this.supportsAdditionalActions()){ //$NON-NLS-1$
			annotDict.removeIgnoreCase("AA"); //$NON-NLS-1$
		}

}
	
	/**
	 * Returns true by default, unless overridden in the sub-class
	 * @return Whether this field supports additional actions
	 */
	protected boolean supportsAdditionalActions() {
		// Subclasses that return false keep an existing AA entry when they have no additional
		// actions of their own.
		return true;
	}

	@Override
	public void setVisible2(boolean bVisible)
	{
		// Only the Swing component changes; the flags and the F entry are left alone.
		if (getComponent() != null)
			getComponent().setVisible(bVisible);
	}

	/**
	 * Sets the flags for this annotation
	 * 
	 * @param flags
	 *            the flags for this annotation
	 */
	@Override
	public void setFlags(int flags)
	{
		// Every flag setter below changes flags and then calls this, so F mirrors the field after
		// any of them.
		this.flags = flags;
		if(annotDict != null)
			annotDict.put("F", new PdfInteger(getFlags())); //$NON-NLS-1$
	}

	/**
	 * Returns the flags for this annotation
	 * 
	 * @return The flags for this annotation
	 */
	@Override
	public int getFlags()
	{
		return flags;
	}

	/**
	 * Returns true if this annotation is invisible
	 * 
	 * @return True if this annotation is invisible
	 */
	@Override
	public boolean isInvisible()
	{
		if ((flags & 0x1) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets whether this annotation is invisible or not
	 * 
	 * @param inv
	 *            whether this annotation is invisible or not
	 */
	@Override
	public void setInvisible(boolean inv)
	{
		if (inv)
		{
			flags |= 1;
		}
		else
		{
			flags &= ~1;
		}
		setFlags(flags);
	}

	/**
	 * Returns true if this annotation is hidden
	 * 
	 * @return True if this annotation is hidden
	 */
	@Override
	public boolean isHidden()
	{
		if ((flags & 2) != 0)
		{
			return true;
		}
		return false;
	}

	protected abstract void loadProperties(PdfDictionary annotDict2, PdfResources shared, NamedDestinations nameTree, double pageHeight2) throws PDFException;

	/**
	 * Sets whether this annotation is hidden
	 * 
	 * @param hidden
	 *            whether this annotation is hidden
	 */
	@Override
	public void setHidden(boolean hidden)
	{
		// Each flag setter changes only its own bit and keeps all the others. Example: with flags
		// 4, setHidden(true) gives 6 and setHidden(false) gives 4 again.
		if (hidden)
		{
			flags |= 2;
		}
		else
		{
			flags &= ~2;
		}
		setFlags(flags);
		// Hidden and locked are the only bits whose setters also update the Swing component right
		// away; the other flag setters leave the component as it is.
		updateVisibility(true);
	}

	/**
	 * Returns true if this annotation's printable flag is set
	 * 
	 * @return True if this annotation's printable flag is set
	 */
	@Override
	public boolean isPrintableFlag()
	{
		if ((flags & 4) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets whether this annotation's printable flag should be set
	 * 
	 * @param print
	 *            whether this annotation's printable flag should be set
	 */
	@Override
	public void setPrintableFlag(boolean print)
	{
		if (print)
		{
			flags |= 4;
		}
		else
		{
			flags &= ~4;
		}
		setFlags(flags);
	}

	/**
	 * Returns true if this annotation's noView flag is set
	 * 
	 * @return True if this annotation's noView flag is set
	 */
	@Override
	public boolean isNoView()
	{
		if ((flags & 8) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets whether this annotation's noView flag is to be set
	 * 
	 * @param noview
	 *            whether this annotation's noView flag is to be set
	 */
	@Override
	public void setNoView(boolean noview)
	{
		if (noview)
		{
			flags |= 8;
		}
		else
		{
			flags &= ~8;
		}
		setFlags(flags);
	}

	/**
	 * Returns true if this annotation's readOnly flag is set
	 * 
	 * @return True if this annotation's readOnly flag is set
	 */
	@Override
	public boolean isReadOnly()
	{
		if ((flags & 0x10) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets whether this annotation's readOnly flag is to be set
	 * 
	 * @param read
	 *            whether this annotation's readOnly flag is to be set
	 */
	@Override
	public void setReadOnly(boolean read)
	{
		if (read)
		{
			flags |= 0x10;
		}
		else
		{
			flags &= ~0x10;
		}
		setFlags(flags);
	}

	/**
	 * Returns true if this annotation's locked flag is set
	 * 
	 * @return True if this annotation's locked flag is set
	 */
	@Override
	public boolean isLocked()
	{
		if ((flags & 0x20) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets whether this annotation's locked flag is to be set
	 * 
	 * @param locked
	 *            whether this annotation's locked flag is to be set
	 */
	@Override
	public void setLocked(boolean locked)
	{
		if (locked)
		{
			flags |= 0x20;
		}
		else
		{
			flags &= ~0x20;
		}
		setFlags(flags);
		updateVisibility(true);
	}

	/**
	 * Returns true if this annotation's noZoom flag is set
	 * 
	 * @return True if this annotation's noZoom flag is set
	 */
	@Override
	public boolean isNoZoom()
	{
		if ((flags & 0x40) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets whether this annotation's noZoom flag is to be set
	 * 
	 * @param zoom
	 *            whether this annotation's noZoom flag is to be set
	 */
	@Override
	public void setNoZoom(boolean zoom)
	{
		if (zoom)
		{
			flags |= 0x40;
		}
		else
		{
			flags &= ~0x40;
		}
		setFlags(flags);
	}

	/**
	 * Returns true if this annotation's noRotate flag is set
	 * 
	 * @return True if this annotation's noRotate flag is set
	 */
	@Override
	public boolean isNoRotate()
	{
		if ((flags & 0x80) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets whether this annotation's noRotate flag is to be set
	 * 
	 * @param noRotate
	 *            whether this annotation's noRotate flag is to be set
	 */
	@Override
	public void setNoRotate(boolean noRotate)
	{
		if (noRotate)
		{
			flags |= 0x80;
		}
		else
		{
			flags &= ~0x80;
		}
		setFlags(flags);
	}

	/**
	 * Returns true if this annotation's lockedContents flag is set
	 * 
	 * @return True if this annotation's lockedContents flag is set
	 */
	@Override
	public boolean isLockedContents()
	{
		if ((flags & 0x200) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets whether this annotation's lockedContents flag is to be set
	 * 
	 * @param lockedContent
	 *            whether this annotation's lockedContents flag is to be set
	 */
	@Override
	public void setLockedContents(boolean lockedContent)
	{
		if (lockedContent)
		{
			flags |= 0x200;
		}
		else
		{
			flags &= ~0x200;
		}
		setFlags(flags);
	}

	/**
	 * Returns the color of this annotation
	 * 
	 * @return The color of this annotation
	 */
	@Override
	public Color getColor()
	{
		return color;
	}

	/**
	 * Sets the color for this annotation
	 * @param c the color to set for this annotation
	 */
	@Override
	public void setColor(Color c)
	{
		this.color = c;
		// The cached appearance is dropped so it is rebuilt with the new color. A null color
		// removes the C entry instead of writing one.
		invalidateAppearance();
		if (this.annotDict != null)
		{
			if (c != null)
			{
				annotDict.put("C", AnnotationCodec.encodeColor(c)); //$NON-NLS-1$
			}
			else
			{
				annotDict.removeIgnoreCase("C"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Paints the appearance for this annotation
	 * @param g2d the graphics for the page containing this annotation
	 */
	void paintAppearance(Graphics2D g2d)
	{
		CatalogForm comp = getAppearanceComponent();
		if (comp != null)
		{
			// The appearance component may change the transform while painting. Restoring it keeps
			// later painting on the page unaffected.
			AffineTransform oldTrans = g2d.getTransform();
			comp.paint(new RenderContext(g2d), bounds);
			g2d.setTransform(oldTrans);
		}
	}

	public Appearance getAppearance()
	{
		return appearance;
	}

	public void setAppearance(Appearance appearance)
	{
		this.appearance = appearance;
	}

	/**
	 * Invalidates the appearance so it will get rebuilt next time it will be rendered
	 */
	public void invalidateAppearance()
	{
		appearance = null;
		needsAppearance = true;
	}

	/**
	 * Returns the appearance state
	 * 
	 * @return The appearance state
	 */
	public String getAppearanceState()
	{
		return appearanceState;
	}

	/**
	 * Sets the appearance state
	 * @param astate the appearance state for this annotation
	 */
	public void setAppearanceState(String astate)
	{
		appearanceState = astate;
		if (annotDict != null)
			annotDict.put("AS", new PdfName(astate)); //$NON-NLS-1$
	}

	/**
	 * Returns the PDF Component associated with this annotation
	 * 
	 * @return The PDF Component associated with this annotation
	 */
	@Override
	public AnnotationComponent getPdfComponent()
	{
		return (AnnotationComponent) component;
	}

	/**
	 * Returns the component associated with this annotation
	 * 
	 * @return component associated with this annotation
	 */
	@Override
	public JComponent getComponent()
	{
		return component;
	}

	/**
	 * Sets the component associated with this annotation
	 * @param jComponent the component associated with this annotation
	 */
	@Override
	public void setComponent(JComponent jComponent)
	{
		component = jComponent;
	}

	/**
	 * Returns the additional actions for this annotation
	 * 
	 * @return The additional actions for this annotation
	 */
	@Override
	public FieldActions getAdditionalActions()
	{
		return additionalActions;
	}


	/**
	 * Sets the additional actions for this annotation
	 * @param additionalActions the additional actions for this annotation
	 */
	@Override
	public void setAdditionalActions(FieldActions additionalActions)
	{
		this.additionalActions = additionalActions;
	}

	/**
	 * Returns the bounds of this annotation
	 * 
	 * @return The bounds of this annotation
	 */
	@Override
	public Rectangle2D getBounds()
	{
		return bounds;
	}

	/**
	 * Sets the bounds for this annotation
	 * @param bounds the bounds for this annotation
	 */
	@Override
	public void setBounds(Rectangle2D bounds)
	{
		// bounds is in page space, flipped by pageHeight, while Rect is in PDF space, so Rect is
		// converted with the same page height before the two are compared.
		this.bounds.setFrame(bounds);
		if (annotDict != null)
		{
			try
			{
				Rectangle2D dictRect = PdfUtils.toRectangle((PdfArray) annotDict.getResolved("Rect"), pageHeight); //$NON-NLS-1$
				if (dictRect != null)
				{
					// Rect is rewritten only when it differs, so a loaded dictionary whose Rect
					// already matches stays untouched.
					if (!(this.bounds.equals(dictRect)))
					{
						PdfArray rectArr = (PdfArray) annotDict.getResolved("Rect"); //$NON-NLS-1$
						// Only a change of size invalidates the appearance; a pure move keeps it.
						// Example: an old Rect [10 20 110 70] and new bounds 100 wide and 50 high
						// give 10+100 = 110 and 70-50 = 20, so the size is unchanged and the
						// appearance stays.
						if((rectArr.get(0).doubleValue()+this.bounds.width != rectArr.get(2).doubleValue()) || (rectArr.get(3).doubleValue() -this.bounds.height != rectArr.get(1).doubleValue()))
							invalidateAppearance();
						annotDict.put("Rect", PdfUtils.toPdfArray(this.bounds, pageHeight)); //$NON-NLS-1$
					}
				}
				else
				{
					// When there is no parseable Rect yet, one is written.
					annotDict.put("Rect", PdfUtils.toPdfArray(this.bounds, pageHeight)); //$NON-NLS-1$
				}
			}
			catch (PDFException ex)
			{
				// The bounds field is already updated at this point, so after a failure only the
				// Rect entry can be out of step.
				if(Diagnostics.isDebug())
					ex.printStackTrace();
			}
		}

	}

	public void setRect(double x, double y, double w, double h)
	{
		if (x != bounds.x || y != bounds.y || w != bounds.width || h != bounds.height)
		{
			// As in setBounds, a move keeps the appearance and only a new width or height
			// invalidates it.
			if (bounds.width != w || bounds.height != h)
				invalidateAppearance();
			bounds.setFrame(x, y, w, h);
			if (annotDict != null)
			{
				annotDict.put("Rect", PdfUtils.toPdfArray(bounds, pageHeight)); //$NON-NLS-1$
			}
		}
	}

	@Override
	public String getContentsText()
	{
		return null;
	}

	public String getLabel()
	{
		return null;
	}

	/**
	 * Returns the unique name for this annotation
	 * 
	 * @return The unique name for this annotation
	 */
	@Override
	public String getName()
	{
		return uniqueName;
	}

	/**
	 * Sets the unique name for this annotation
	 * @param n the unique name to set for this annotation.
	 */
	@Override
	public void setName(String n)
	{
		uniqueName = n;
		if (annotDict != null)
			annotDict.put("NM", new PdfByteString(n)); //$NON-NLS-1$
	}

	/**
	 * Returns the popup annotation for this annotation
	 * 
	 * @return The popup annotation for this annotation
	 */
	public PopupAnnotation getPopup()
	{
		return popup;
	}

	/**
	 * Sets the popup annotation for this annotation
	 * @param popup the popup annotation for this annotation
	 */
	public void setPopup(PopupAnnotation popup)
	{
		this.popup = popup;
	}

	/**
	 * Returns the opacity of this annotation
	 * 
	 * @return The opacity of this annotation
	 */
	@Override
	public float getOpacity()
	{
		return opacity;
	}

	/**
	 * Sets the opacity for this annotation
	 * @param opacity the opacity for this annotation
	 */
	@Override
	public void setOpacity(float opacity)
	{
		this.opacity = opacity;
		invalidateAppearance();
		if (annotDict != null)
			annotDict.put("CA", new RealNumber(opacity)); //$NON-NLS-1$
	}

	/**
	 * Moves this annotation by the passed deltas
	 * @param dx the delta x to move by
	 * @param dy the delta y to move by
	 */
	@Override
	public void moveBy(double dx, double dy)
	{
		// Only the bounds field moves. The Rect entry and the appearance are left unchanged.
		bounds.x += dx;
		bounds.y += dy;
	}

	/**
	 * Returns the modification date
	 * 
	 * @return The modification date
	 */
	@Override
	public Date getModificationDate()
	{
		return modificationDate;
	}

	/**
	 * Returns the title for this annotation
	 * 
	 * @return The title for this annotation
	 */
	@Override
	public String getTitle()
	{
		return title;
	}

	/**
	 * Returns the subject for this annotation
	 * 
	 * @return The subject for this annotation
	 */
	@Override
	public String getSubject()
	{
		return subject;
	}

	@Override
	public void setModificationDate(Date date)
	{
		// A null date removes the M entry rather than writing an empty date.
		if (date == null)
		{
			modificationDate = null;
			if (annotDict != null)
				annotDict.removeIgnoreCase("M");		 //$NON-NLS-1$
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// PDF dates carry whole seconds, so a date written to M and read back compares equal
			// to this field only when milliseconds are dropped.
			cal.set(Calendar.MILLISECOND, 0);
			modificationDate = cal.getTime();
			if (annotDict != null)
				annotDict.put("M", PdfUtils.toPdfDate(modificationDate)); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the title for this annotation
	 * @param title the title to set for this annotation
	 */
	@Override
	public void setTitle(String title)
	{
		this.title = title;
		if (annotDict != null)
		{
			if (title != null)
			{
				annotDict.put("T", new PdfByteString(title)); //$NON-NLS-1$
			}
			else
			{
				annotDict.removeIgnoreCase("T"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Sets the string subject for this annotation
	 * @param subject set the string subject for this annotation
	 */
	@Override
	public void setSubject(String subject)
	{
		this.subject = subject;
		if (annotDict != null)
		{
			if (subject != null)
				annotDict.put("Subj", new PdfByteString(subject)); //$NON-NLS-1$
			else
				annotDict.removeIgnoreCase("Subj"); //$NON-NLS-1$

		}

	}
	
	/**
	 * Reads the properties of this annotation from the passed annotation dictionary
	 * @param annotDict2 the annotation dictionary to read
	 * @param shared the resources for this annotation
	 * @param nameTree the named destinations used when reading actions
	 * @param pageHeight2 the height of the page containing this annotation
	 * @throws PDFException if there is an issue using the dictionary
	 */
	void readFrom(PdfDictionary annotDict2, PdfResources shared, NamedDestinations nameTree, double pageHeight2) throws PDFException
	{
		// Fields are assigned directly below, not through setters, so nothing is written to a
		// dictionary while reading.
		if (annotDict2.getDirectResolved("NM") != null) //$NON-NLS-1$
			uniqueName = annotDict2.getDirectResolved("NM").asString(); //$NON-NLS-1$
		if (annotDict2.getDirectResolved("Border") != null) //$NON-NLS-1$
		{
			PdfObject borderValue = annotDict2.getDirectResolved("Border"); //$NON-NLS-1$
			if (borderValue instanceof PdfArray)
			{
				PdfArray borderArray = (PdfArray) borderValue;
				if (borderArray.size() == 0)
				{
					// An empty array means no border is drawn
					borderWidth = 0.0;
				}
				else if (borderArray.size() <= 2)
				{
					// With one or two entries, the first is taken as the width. With three or
					// more, the order is horizontal radius, vertical radius, width.
					borderWidth = CharUtils.toDouble(borderArray.get(0));
				}
				else
				{
					horizontalCornerRadius = CharUtils.toDouble(borderArray.get(0));
					verticalCornerRadius = CharUtils.toDouble(borderArray.get(1));
					borderWidth = CharUtils.toDouble(borderArray.get(2));
				}

				// The fourth entry is a dash array. If the array is missing, empty or not an
				// array, or if its last value is 0, the width becomes 0. Otherwise the style
				// becomes 'D' with a dash stroke.
				if (borderArray.size() >= 4)
				{
					PdfObject dashValue = borderArray.get(3);
					if (dashValue instanceof PdfArray && ((PdfArray) dashValue).size() > 0)
					{
						PdfArray dashArray = (PdfArray) dashValue;
						// decided by the last dash value
						boolean allZero = true;

						float[] array = new float[dashArray.size()];
						for (int i = 0; i < dashArray.size(); i++)
						{
							array[i] = CharUtils.toFloat(dashArray.get(i));
							allZero = array[i] == 0.0f;
						}
						if (!allZero)
						{
							borderStyle = 'D';
							applyStroke(new BasicStroke((float) borderWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, array, 0.0f));
						}
						else
						{
							borderWidth = 0.0;
						}
					}
					else
					{
						borderWidth = 0.0;
					}
				}
			}
		}
		// Opacity is clamped to 0..1. An entry that is neither a real nor an integer leaves the
		// opacity of 1.0 set by the constructor.
		PdfObject opac = annotDict2.getDirectResolved("CA"); //$NON-NLS-1$
		if (opac != null && (opac instanceof RealNumber || opac instanceof PdfInteger))
		{
			float oValue = CharUtils.toFloat(opac);
			if (oValue > 1.0)
			{
				oValue = 1.0f;
			}
			else if (oValue < 0.0f)
			{
				oValue = 0.0f;
			}
			opacity = oValue;
		}
		// BS is read after Border, so its style and width replace those from Border when both are
		// present.
		PdfDictionary borderStyle = (PdfDictionary) annotDict2.getDirectResolved("BS"); //$NON-NLS-1$
		if (borderStyle != null)
		{
			if (borderStyle.getDirectResolved("S") != null) //$NON-NLS-1$
			{
				String sString = borderStyle.getDirectResolved("S").asString(); //$NON-NLS-1$
				if (sString.length() > 0)
				{
					this.borderStyle = sString.charAt(0);
				}
			}
			if (borderStyle.getDirectResolved("W") != null) //$NON-NLS-1$
			{
				borderWidth = CharUtils.toDouble(borderStyle.getDirectResolved("W")); //$NON-NLS-1$
			}
			applyStroke(AnnotationCodec.decodeBorderStyle(borderStyle));
		}

		// BE changes the style only when it has an S name and an intensity above 0. The first
		// character of that name then becomes the border style.
		if (annotDict2.getResolved("BE") != null) { //$NON-NLS-1$
			PdfDictionary dict = (PdfDictionary) annotDict2.getResolved("BE"); //$NON-NLS-1$
			PdfName style = (PdfName) dict.getResolved("S"); //$NON-NLS-1$
			
			double intensity_value = CharUtils.toDouble(dict.getResolved("I")); //$NON-NLS-1$
			
			if(style != null && intensity_value > 0.0)
			{
				intensity = intensity_value;
				this.borderStyle = style.getValue().charAt(0);
			}
		}
		
		// These annotations take the Rect without flipping it by the page height
		if (this instanceof PageSpaceAnnotation)
		{
			Rectangle2D.Double newBounds = PdfUtils.toRectangle((PdfArray) annotDict2.getResolved("Rect")); //$NON-NLS-1$

			if (newBounds != null)
			{
				bounds.setRect(newBounds);
			}
		}
		else
		{
			// Rect is flipped with the passed page height, not the field. A missing Rect gives an
			// empty rectangle at the origin here, while the page-space branch above leaves the
			// bounds unchanged.
			Rectangle2D newBounds = PdfUtils.toRectangle((PdfArray) annotDict2.getResolved("Rect"), pageHeight2); //$NON-NLS-1$
			if (newBounds == null)
			{
				newBounds = new Rectangle2D.Float();
			}
			bounds.setRect(newBounds);
		}
		
		PdfObject a = annotDict2.getDirectResolved("A"); //$NON-NLS-1$
		if (a != null && a instanceof PdfDictionary)
		{
			Vector<Action> actions = new Vector<Action>();
			readActions((PdfDictionary) a, actions, nameTree, document.getLayerManager());
			// The list is marked unmodified, so writeActions keeps the loaded A entry unless the
			// list changes later.
			this.actions = new ActionList(actions, false);
		}

		PdfDictionary aa = (PdfDictionary) annotDict2.getDirectResolved("AA"); //$NON-NLS-1$
		if (aa != null)
		{
			FieldActions additional = new FieldActions();

			for (Enumeration<?> en = aa.keys(); en.hasMoreElements();)
			{
				
				String key = (String) en.nextElement();

				// These four trigger keys are skipped, so they are neither kept in
				// additionalActions nor touched by writeActions.
				if (CharUtils.equalsName(key, FieldActions.KEYSTROKE) || CharUtils.equalsName(key, FieldActions.FORMAT) || CharUtils.equalsName(key, FieldActions.VALIDATE) || CharUtils.equalsName(key, FieldActions.CALCULATE))
				{
					continue;
				}
				PdfDictionary dict = (PdfDictionary) aa.getResolved(key);
				Vector<Action> actions = new Vector<Action>();
				if ((dict != null))
				{
					readActions(dict, actions, nameTree, document.getLayerManager());
				}
				// A key that resolves to null still gets an entry, with an empty list.
				additional.put(key, actions);
			}
			
			// The actions are marked unmodified for the same reason as A above.
			this.additionalActions = additional;
			additionalActions.setModified(false);
		}

		Color color = null;
		PdfObject cObj = annotDict2.getDirectResolved("C"); //$NON-NLS-1$
		if (cObj instanceof PdfArray)
			color = AnnotationCodec.decodeColor((PdfArray) annotDict2.getDirectResolved("C")); //$NON-NLS-1$
		if (color != null)
		{
			this.color = color;
		}
		else
		{
			// When there is no usable C entry, the subclass default is used; it is null in this
			// class.
			this.color = getDefaultColor();
		}
		if (annotDict2.getResolved("F") != null) //$NON-NLS-1$
		{
			this.flags = CharUtils.toInt(annotDict2.getResolved("F")); //$NON-NLS-1$
		}
		else
		{
			this.flags = 0; // default value is zero.
		}
		// The date and the title are reset first, so a missing M or T entry leaves null rather
		// than the values the constructor set.
		modificationDate = null;

		if (annotDict2.getResolved("M") != null) //$NON-NLS-1$
		{
			modificationDate = PdfUtils.parseDate(((PdfByteString) annotDict2.getResolved("M")).asString()); //$NON-NLS-1$
		}

		this.title = null;

		if (annotDict2.getResolved("T") != null) //$NON-NLS-1$
		{
			this.title = ((PdfByteString) annotDict2.getResolved("T")).asString(); //$NON-NLS-1$
		}
		
		PdfObject oc = annotDict2.getDirectResolved("OC"); //$NON-NLS-1$
		if (oc != null && oc instanceof PdfDictionary) {
			optionalContent = new OptionalContentMembership((PdfDictionary) oc, document.getLayerManager());
			optionalContent.addLayerListener2(this);
		}
		
		
		// This step depends on bounds having been read above. Any N, R or D stream without a BBox
		// gets [0 0 width height] from the current bounds before the appearance is parsed, and the
		// source streams themselves are changed.
		PdfDictionary ap = (PdfDictionary) annotDict2.getResolved("AP"); //$NON-NLS-1$
		if (ap != null)
		{
			try {
				// A failure here only loses the appearance; the rest of the annotation is still
				// read.
				writeAppearanceDictionary(ap);
				appearance = AnnotationCodec.readAppearance(ap, document, shared);
			} catch (PDFException e1) {
				if(Diagnostics.isDebug()){
					e1.printStackTrace();
				}
			}

		}

		PdfObject as = annotDict2.getResolved("AS"); //$NON-NLS-1$
		if (as != null)
		{
			appearanceState = as.asString();
		}
		// This step only records that the annotation is a reply and whether RT is Group. inReplyTo
		// itself is not set here.
		if (annotDict2.getResolved("IRT") != null) //$NON-NLS-1$
		{
			hasReplyTo = true;
			if (annotDict2.getResolved("RT") != null) //$NON-NLS-1$
			{
				isGroupReply = annotDict2.getResolved("RT").asString().equals("Group"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
				isGroupReply = false;
			}

		}

		if (annotDict2.getResolved("Subj") != null) //$NON-NLS-1$
		{
			subject = annotDict2.getResolved("Subj").asString(); //$NON-NLS-1$
		}

		// Subclasses read their own entries here
		loadProperties(annotDict2, shared, nameTree, pageHeight2);
	}

	/**
	 * Reads the actions in the passed dictionary into the passed list
	 * 
	 * @param actionsDict the dictionary of actions for this annotation
	 * @param listOfActions the list that receives the actions
	 * @param nameTree the named destinations to resolve against
	 * @param layerManager the layer manager of the document
	 * @throws PDFException
	 */
	protected void readActions(PdfDictionary actionsDict, Vector<? super Action> listOfActions, NamedDestinations nameTree, LayerManager layerManager) throws PDFException {
		// hasAction is only ever set to true here, never cleared. scanForActions recomputes it
		// from the action lists.
		if(ActionUtil.collectActions(actionsDict, listOfActions, nameTree, layerManager)) {
			hasAction = true;
		}
	}
	
	/**
	 * Gives every appearance stream without a BBox entry a default box of the annotation's size
	 * @param ap the appearance dictionary to write entries for
	 * @throws PDFException
	 */
	private void writeAppearanceDictionary(PdfDictionary ap) throws PDFException {
		// The same BBox rule applies to the normal (N), rollover (R) and down (D) appearances.
		// Each may be one stream or a dictionary of streams keyed by appearance state.
		PdfObject np = ap.getResolved("N"); //$NON-NLS-1$
		if (np instanceof PdfStream && ((PdfStream)np).getResolved("BBox") == null) { //$NON-NLS-1$
			((PdfStream)np).put("BBox", createDefaultBBox()); //$NON-NLS-1$
		} else if (np instanceof PdfDictionary) {
			for (Enumeration<?> e = ((PdfDictionary)np).keys(); e.hasMoreElements();) {
				String key = (String)e.nextElement();

				PdfObject npObj = ((PdfDictionary)np).getResolved(key);
				if (npObj instanceof PdfStream && ((PdfStream)npObj).getResolved("BBox") == null) { //$NON-NLS-1$
					((PdfStream)npObj).put("BBox", createDefaultBBox()); //$NON-NLS-1$
				}
			}
		}
		
		np = ap.getResolved("R"); //$NON-NLS-1$
		if (np instanceof PdfStream && ((PdfStream)np).getResolved("BBox") == null) { //$NON-NLS-1$
			((PdfStream)np).put("BBox", createDefaultBBox()); //$NON-NLS-1$
		} else if (np instanceof PdfDictionary) {
			for (Enumeration<?> e = ((PdfDictionary)np).keys(); e.hasMoreElements();) {
				String key = (String)e.nextElement();

				PdfObject npObj = ((PdfDictionary)np).getResolved(key);
				if (npObj instanceof PdfStream && ((PdfStream)npObj).getResolved("BBox") == null) { //$NON-NLS-1$
					((PdfStream)npObj).put("BBox", createDefaultBBox()); //$NON-NLS-1$
				}
			}
		}
		
		np = ap.getResolved("D"); //$NON-NLS-1$
		if (np instanceof PdfStream && ((PdfStream)np).getResolved("BBox") == null) { //$NON-NLS-1$
			((PdfStream)np).put("BBox", createDefaultBBox()); //$NON-NLS-1$
		} else if(np instanceof PdfDictionary){			
			
			for (Enumeration<?> e = ((PdfDictionary)np).keys() ; e.hasMoreElements() ;) {
				String key = (String)e.nextElement();

				PdfObject npObj = ((PdfDictionary)np).getResolved(key);
				if (npObj instanceof PdfStream && ((PdfStream)npObj).getResolved("BBox") == null) { //$NON-NLS-1$
					((PdfStream)npObj).put("BBox", createDefaultBBox()); //$NON-NLS-1$
				}
			}
		}
		
	}

	/**
	 * The box is sized from the current bounds, so it is only meaningful once bounds is set.
	 * Example: bounds 120 by 40 gives [0 0 120 40].
	 */
	private PdfArray createDefaultBBox() {
		PdfArray a = new PdfArray();
		a.add(new RealNumber(0.0));
		a.add(new RealNumber(0.0));
		a.add(new RealNumber(getBounds().getWidth()));
		a.add(new RealNumber(getBounds().getHeight()));
		
		return a;
	}

	/**
	 * Creates an XML node for this annotation
	 * @return The xml node for this annotation
	 * @throws PDFException 
	 */
	protected abstract RenderState buildXml() throws PDFException;

	/**
	 * Writes the xml structure to the passed parent
	 * @param parent the node to write the XML structure to
	 * @param page the page containing this annotation
	 * @param toplevel that this annotation is root-level annotation
	 * @throws PDFException 
	 */
	private void writeXml(RenderState parent, Integer page, boolean toplevel) throws PDFException
	{

		// A popup below the top level is written by its parent through getPopup below, so it is
		// not written twice.
		if (this instanceof PopupAnnotation && !toplevel)
			return; // handled by parent
		if (annotDict == null)
			return;

		RenderState node = buildXml();
		if (node == null)
			return;
		parent.addChild(node);

		if (annotDict.getResolved("Rotate") != null) { //$NON-NLS-1$
			node.setAttribute("rotation", new Double(CharUtils.toDouble(annotDict.getResolved("Rotate")))); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (annotDict.getResolved("CA") != null) { //$NON-NLS-1$
			node.setAttribute("opacity", new Double(CharUtils.toDouble(annotDict.getResolved("CA")))); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The popup goes through the public writeXml, so it takes the top-level path and nests
		// inside this node.
		if (getPopup() != null)
		{
			getPopup().writeXml(node, page);
		}

		// RC
		// <!ELEMENT contents-richtext (body)>
		//
		// Contents
		// <!ELEMENT contents (#PCDATA)>
		PdfObject rcObj = annotDict.getResolved("RC"); //$NON-NLS-1$
		// RC takes precedence: when it is present, Contents is not written at all.
		if (rcObj != null)
		{
			String text = null;
			if (rcObj instanceof PdfByteString)
				text = ((PdfByteString) rcObj).getText();
			else if (rcObj instanceof PdfStream)
				text = new String(((PdfStream) rcObj).getDecodedData());
			if (!CharUtils.isEmpty((Object) text))
			{
				RenderState body = new RenderState();
				body.setText(text);

				RenderState rtxt = new RenderState("contents-richtext"); //$NON-NLS-1$
				rtxt.addChild(body);
				node.addChild(rtxt);
			}
		}
		else if (annotDict.getResolved("Contents") != null) //$NON-NLS-1$
		{
			// XML 1.0 text cannot hold the other control characters, which is why the filter below
			// is needed.
			String contentStr = ((PdfByteString) annotDict.getResolved("Contents")).asString(); //$NON-NLS-1$
			// remove control characters other than tab, line feed and carriage return
			contentStr = contentStr.replaceAll("[\\p{Cntrl}&&[^\\x09\\x0A\\x0D]]", ""); //$NON-NLS-1$ //$NON-NLS-2$
			 
			RenderState contents = new RenderState("contents"); //$NON-NLS-1$
			contents.appendText(contentStr);
			node.addChild(contents);
		}

		PdfByteString ds = (PdfByteString) annotDict.getResolved("DS"); //$NON-NLS-1$
		if (ds != null)
			AnnotationCodec.writeProperty(node, "defaultstyle", ds.getText()); //$NON-NLS-1$

		PdfByteString da = (PdfByteString) annotDict.getResolved("DA"); //$NON-NLS-1$
		if (da != null)
			AnnotationCodec.writeProperty(node, "defaultappearance", da.getText()); //$NON-NLS-1$

		// Annotation attributes
		node.setAttribute("page", page.toString()); //$NON-NLS-1$
		PdfByteString t = (PdfByteString) annotDict.getResolved("T"); //$NON-NLS-1$
		if (t != null)
			node.setAttribute("title", t.getText()); //$NON-NLS-1$
		node.setAttribute("flags", AnnotationCodec.formatFlags(this)); //$NON-NLS-1$

		PdfByteString d = (PdfByteString) annotDict.getResolved("M"); //$NON-NLS-1$
		if (d != null)
			node.setAttribute("date", d.getText()); //$NON-NLS-1$
		
		PdfByteString creationDate = (PdfByteString) annotDict.getResolved("CreationDate"); //$NON-NLS-1$
		if (creationDate != null)
			node.setAttribute("creationdate", creationDate.getText()); //$NON-NLS-1$

		AnnotationCodec.writeProperty(node, "color", getColor()); //$NON-NLS-1$

		// Corner radii are written only when the horizontal one is nonzero. A width from BS
		// further down replaces this one.
		if (annotDict.getDirectResolved("Border") != null) //$NON-NLS-1$
		{
			PdfArray border = (PdfArray) annotDict.getDirectResolved("Border"); //$NON-NLS-1$
			// 0 hcr
			// 1 vcr
			// 2 width
			// 3 dash pattern
			node.setAttribute("width", AnnotationCodec.NUMBER_FORMAT.format(CharUtils.toFloat(border.get(2)))); //$NON-NLS-1$
			if (CharUtils.toFloat(border.get(0)) != 0.0f)
			{
				node.setAttribute("HCornerRadius", AnnotationCodec.NUMBER_FORMAT.format(CharUtils.toFloat(border.get(0)))); //$NON-NLS-1$
				node.setAttribute("VCornerRadius", AnnotationCodec.NUMBER_FORMAT.format(CharUtils.toFloat(border.get(1)))); //$NON-NLS-1$
			}

		}
		// "style" is set to "cloudy" before BS is handled, so the BS style cannot replace it.
		PdfDictionary border = (PdfDictionary) annotDict.getResolved("BE"); //$NON-NLS-1$
		if (border != null)
		{
			node.setAttribute("intensity", AnnotationCodec.NUMBER_FORMAT.format(getIntensity())); //$NON-NLS-1$
			node.setAttribute("style", "cloudy"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		PdfDictionary bs = (PdfDictionary) annotDict.getResolved("BS"); //$NON-NLS-1$
		if (bs != null)
		{
			double width = 1.0;

			PdfObject w = bs.getResolved("W"); //$NON-NLS-1$
			if (w != null)
			{
				width = w.doubleValue();
			}

			node.setAttribute("width", AnnotationCodec.NUMBER_FORMAT.format(width)); //$NON-NLS-1$

			// The style is only filled in when BE has not already set it to cloudy.
			if (node.getAttribute("style") == null) //$NON-NLS-1$
				node.setAttribute("style", AnnotationCodec.styleName(bs)); //$NON-NLS-1$

			PdfArray dArr = (PdfArray) bs.getResolved("D"); //$NON-NLS-1$
			if (dArr != null)
			{
				// Dash values are joined with commas; a D array [3 2] becomes "3,2".
				String dashesStr = ""; //$NON-NLS-1$
				for (int i = 0; i < dArr.size(); i++)
				{
					if (i == (dArr.size() - 1))
						dashesStr += dArr.get(i);
					else
						dashesStr += dArr.get(i) + ","; //$NON-NLS-1$
				}

				node.setAttribute("dashes", dashesStr); //$NON-NLS-1$
			}
		}

		if (annotDict.getResolved("Name") != null) //$NON-NLS-1$
		{
			node.setAttribute("icon", annotDict.getResolved("Name").asString()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// NM from the dictionary is preferred, with the in-memory name as the fallback.
		if (annotDict.getResolved("NM") != null) //$NON-NLS-1$
		{
			node.setAttribute("name", annotDict.getResolved("NM").asString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if (uniqueName != null)
		{
			node.setAttribute("name", uniqueName); //$NON-NLS-1$
		}

		if (annotDict.getResolved("IT") != null) //$NON-NLS-1$
		{
			node.setAttribute("IT", annotDict.getResolved("IT").asString()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Reply info
		if (isReply() && getInReplyTo() != null)
		{
			PdfAnnotation irt = getInReplyTo();
			if (irt.annotDict.getResolved("NM") != null) //$NON-NLS-1$
			{
				node.setAttribute("inreplyto", irt.annotDict.getResolved("NM").asString()); //$NON-NLS-1$ //$NON-NLS-2$

				if (isGroupReplyFlag())
				{
					node.setAttribute("replyType", "group"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				else if (annotDict.getResolved("StateModel") != null && annotDict.getResolved("State") != null) //$NON-NLS-1$ //$NON-NLS-2$
				{
					node.setAttribute("statemodel", annotDict.getResolved("StateModel").asString()); //$NON-NLS-1$ //$NON-NLS-2$
					node.setAttribute("state", annotDict.getResolved("State").asString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		
		if (annotDict.getResolved("Subj") != null) { //$NON-NLS-1$
			node.setAttribute("subject", ((PdfByteString)annotDict.getResolved("Subj")).getText()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (annotDict.getResolved("IT") != null) { //$NON-NLS-1$
			node.setAttribute("IT", ((PdfName)annotDict.getResolved("IT")).getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		}
 
		// Rect is written as stored, in PDF space, not as the flipped bounds.
		PdfArray rectP = (PdfArray) annotDict.getResolved("Rect"); //$NON-NLS-1$
		String x1 = AnnotationCodec.NUMBER_FORMAT.format(rectP.get(0).doubleValue());
		String y1 = AnnotationCodec.NUMBER_FORMAT.format(rectP.get(1).doubleValue());
		String x2 = AnnotationCodec.NUMBER_FORMAT.format(rectP.get(2).doubleValue());
		String y2 = AnnotationCodec.NUMBER_FORMAT.format(rectP.get(3).doubleValue());
		node.setAttribute("rect", x1 + "," + y1 + "," + x2 + "," + y2); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public void writeXml(RenderState parent, Integer page) throws PDFException
	{
		writeXml(parent, page, true);
	}

	/**
	 * Creates an annotation from the passed dictionary
	 * 
	 * @param dict
	 *            the passed dictionary
	 * @param document
	 *            the encapsulating document to use
	 * @param nameTree
	 *            the named destinations used when reading actions
	 * @param heightPage
	 *            the height of the page containing this annotation
	 * @param decodePopup
	 *            whether to decode popup annotations
	 * @return The annotation object created from the dictionary
	 * @throws PDFException
	 *             if any of the references within the dictionary can't be resolved
	 */
	private static PdfAnnotation fromDictionary(PdfDictionary dict, FontLoader document, NamedDestinations nameTree, double heightPage, boolean decodePopup) throws PDFException
	{
		PdfAnnotation annot = null;

		// The subtype picks the concrete class. readFrom then fills the shared entries, and
		// loadProperties fills the subtype-specific ones.
		PdfName subtype = (PdfName) dict.getDirectResolved("Subtype"); //$NON-NLS-1$

		// Without a subtype, an annotation that has an appearance becomes a stamp so it can still
		// be drawn. One without an appearance gives null.
		if (subtype == null)
		{
			annot = createFallback(dict, heightPage, subtype, document);
		}
		else if (subtype.equalsString("Link")) //$NON-NLS-1$
		{
			annot = new LinkAnnotation(heightPage, document);
		}
		else if (subtype.equalsString("Text")) //$NON-NLS-1$
		{
			annot = new TextAnnotation(heightPage, document);
		}
		else if (subtype.equalsString("FreeText")) //$NON-NLS-1$
		{
			annot = FreeTextAnnotation.create(heightPage, dict, document);
			
		}
		else if (subtype.equalsString("Sound")) //$NON-NLS-1$
		{
			annot = new SoundAnnotation(heightPage, document);
		}
		else if (subtype.equalsString("Line")) //$NON-NLS-1$
		{
			String contents = null;
			if (dict.getResolved("Contents") != null) //$NON-NLS-1$
				contents =  ((PdfByteString) dict.getResolved("Contents")).getText(); //$NON-NLS-1$

			// A Line without L is dropped. L is in PDF space, and its y values are flipped into
			// page space: with heightPage 792, a y of 100 becomes 692.
			PdfArray pos = (PdfArray) dict.getResolved("L"); //$NON-NLS-1$
			if(pos == null) return null;
			double x1 = CharUtils.toDouble(pos.get(0));
			double y1 = heightPage - CharUtils.toDouble(pos.get(1)); // flip
			double x2 = CharUtils.toDouble(pos.get(2));
			double y2 = heightPage - CharUtils.toDouble(pos.get(3)); // flip

			PdfObject it = dict.getResolved("IT"); //$NON-NLS-1$
			String intent = null;
			if (it != null && it instanceof PdfName)
				intent = ((PdfName) it).toString();
			annot = new LineAnnotation(contents, x1, y1, x2, y2, intent, heightPage, document);
		}
		else if (subtype.equalsString("Square")) //$NON-NLS-1$
		{
			annot = new SquareAnnotation(heightPage, document);
		}
		else if (subtype.equalsString("Circle")) //$NON-NLS-1$
		{
			annot = new CircleAnnotation(heightPage, document);
		}
		else if (subtype.equalsString("Ink")) //$NON-NLS-1$
		{
			annot = new InkAnnotation(heightPage, document);
		}
		else if (subtype.equalsString("Polygon")) //$NON-NLS-1$
		{
			PdfObject it = dict.getResolved("IT"); //$NON-NLS-1$
			String intent = null;
			if (it != null && it instanceof PdfName)
				intent = ((PdfName) it).toString();
			// Polygons whose intent is PolygonCloud get their own class. Every other intent,
			// including none, gives a PolygonMeasure.
			if (intent != null && intent.equals("PolygonCloud")) //$NON-NLS-1$
			{
				annot = new PolygonCloud(heightPage, document);
			}
			else
			{
				annot = new PolygonMeasure(heightPage, intent, document);
			}
		}
		else if (subtype.equalsString("PolyLine")) //$NON-NLS-1$
		{
			PdfObject it = dict.getResolved("IT"); //$NON-NLS-1$
			String intent = null;
			if (it != null && it instanceof PdfName)
				intent = ((PdfName) it).toString();
			annot = new PolyLineAnnotation(heightPage, intent, document);
		}
		else if (subtype.equalsString("Highlight") || subtype.equalsString("Underline") || subtype.equalsString("StrikeOut") || subtype.equalsString("Squiggly") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				|| subtype.equalsString("StrikeOutTextEdit")) //$NON-NLS-1$
		{
			PdfObject it = dict.getResolved("IT"); //$NON-NLS-1$
			String intent = null;
			if (it != null && it instanceof PdfName)
				intent = ((PdfName) it).toString();
			annot = new HighlightAnnotation(heightPage, intent, document);
		}
		else if (subtype.equalsString("Redact")) { //$NON-NLS-1$
			annot = new RedactAnnotation(heightPage, document);
		}
		else if (subtype.equalsString("FileAttachment")) //$NON-NLS-1$
		{
			annot = new FileAttachmentAnnotation(heightPage, document);
		}
		else if (subtype.equalsString("Stamp")) //$NON-NLS-1$
		{
			annot = new StampAnnotation(heightPage, document);
		}
		else if (subtype.equalsString("Caret")) //$NON-NLS-1$
		{
			PdfObject it = dict.getResolved("IT"); //$NON-NLS-1$
			String intent = null;
			if (it != null && it instanceof PdfName)
				intent = ((PdfName) it).toString();

			annot = new CaretAnnotation(heightPage, intent, 10, document);
		}
		else if (subtype.equalsString("Popup")) //$NON-NLS-1$
		{
			// Top-level popups are skipped because each parent reads its own popup through the
			// Popup entry below.
			if (!decodePopup)
				return null; // decoded as part of the parent

			annot = new PopupAnnotation(heightPage, document);
		}
		else if (subtype.equalsString("Widget")) { //$NON-NLS-1$
			// Widgets are never turned into annotations here.
			return null;
		}
		else if (subtype.equalsString("3D")) //$NON-NLS-1$
		{
			annot = new Annotation3D(heightPage, document);
		}
		else if (subtype.equalsString("RichMedia")) { //$NON-NLS-1$
			annot = new RichMediaAnnotation(heightPage, document);
		}
		else if (subtype.equalsString("Watermark")) //$NON-NLS-1$
		{
			annot = new WatermarkAnnotation(heightPage, document);
		}
		else
		{
			// Any other subtype is kept as a generic annotation instead of being dropped.
			annot = new GenericAnnotation(heightPage, document, subtype.asString());
		}

		if (annot == null)
			return null;

		// Read the properties of the base Annot object
		annot.readFrom(dict, null, nameTree, heightPage);

		// The recursive call sets decodePopup, so the popup is built even though top-level popups
		// are skipped.
		if (dict.getResolved("Popup") != null) //$NON-NLS-1$
		{
			PdfDictionary popDict = (PdfDictionary) dict.getResolved("Popup"); //$NON-NLS-1$
			if(popDict != null)annot.setPopup((PopupAnnotation) fromDictionary(popDict, document, nameTree, heightPage, true));
		}

		// The dictionary already carries its appearance. buildAppearance therefore leaves AP alone
		// until a later edit calls invalidateAppearance.
		annot.needsAppearance = false;
		// This must come after readFrom. From here on, setters edit the source dictionary, and the
		// one the constructor built is discarded.
		annot.annotDict = dict;

		return annot;
	}

	/**
	 * Creates a stamp annotation as a fallback for an annotation without a subtype, if it has an appearance dictionary.
	 * @param dict The dictionary of the annotation received
	 * @param heightPage The current page height
	 * @param subtype The subtype of the annotation, reported when debugging
	 * @param document The document to be used by the annotation (if created).
	 * @return the fallback annotation, or null if the dictionary has no appearance.
	 */
	private static PdfAnnotation createFallback(PdfDictionary dict, double heightPage, PdfName subtype, FontLoader document) throws PDFException
	{
		PdfAnnotation annot = null;				
	    PdfDictionary ap = (PdfDictionary)dict.getResolved("AP");
	    // The debug message is printed whether or not a fallback was made.
	    if(ap != null) {
	    	annot = new StampAnnotation(heightPage, document);            
	    }
	    
		if (Diagnostics.isDebug()) {
			String type = null;
			if(subtype != null)
				type = subtype.getValue();
			System.out.println("Unsupported annotation type: " +type);
		}
	    
		return annot;
	}

	/**
	 * Creates an annotation from the passed dictionary, skipping popup annotations
	 * 
	 * @param dict
	 *            the passed dictionary
	 * @param document
	 *            the encapsulating document to use
	 * @param nameTree
	 *            the named destinations used when reading actions
	 * @param heightPage
	 *            the height of the page containing this annotation
	 * @return The annotation object created from the dictionary
	 * @throws PDFException
	 *             if any of the references within the dictionary can't be resolved
	 */
	public static PdfAnnotation fromDictionaryPublic(PdfDictionary dict, FontLoader document, NamedDestinations nameTree, double heightPage) throws PDFException
	{
		return fromDictionary(dict, document, nameTree, heightPage, false);
	}

	/**
	 * Returns whether this annotation is a reply
	 * 
	 * @return true if this annotation is a reply
	 */
	public boolean isReply()
	{
		return hasReplyTo;
	}

	/**
	 * Returns whether this annotation is a group-level reply
	 * 
	 * @return true if this annotation is a group-level reply
	 */
	@Override
	public boolean isGroupReplyFlag()
	{
		return isGroupReply;
	}

	/**
	 * Sets whether this annotation is a group-level reply
	 * @param pb sets whether this annotation is a group-level reply
	 */
	public void setGroupReply(boolean pb)
	{
		isGroupReply = pb;
	}

	/**
	 * Adds a reply annotation to the passed key
	 * @param key the key for the reply annotation
	 * @param ra the reply annotation
	 */
	public void addRelatedReply(String key, PdfAnnotation ra)
	{
		// Groups are created lazily. A reply already in its group is not added twice, since
		// Vector.contains uses equals.
		if (replyGroups == null)
		{
			replyGroups = new HashMap<String, Vector<PdfAnnotation>>();
		}
		if (!replyGroups.containsKey(key))
		{
			replyGroups.put(key, new Vector<PdfAnnotation>());
		}
		if (!replyGroups.get(key).contains(ra))
		{
			replyGroups.get(key).add(ra);
		}
	}

	/**
	 * Removes the reply annotation from the passed key
	 * @param removed the key for the reply annotation to remove
	 * @param ra the reply annotation
	 */
	public void removeReply(String removed, PdfAnnotation ra)
	{
		if (replyGroups == null || !replyGroups.containsKey(removed))
			return;

		replyGroups.get(removed).remove(ra);
		// Empty groups are removed, so every group in the map holds at least one reply;
		// getLastReply depends on this.
		if (replyGroups.get(removed).size() == 0)
		{
			replyGroups.remove(removed);
		}
	}

	/**
	 * Adds the passed annotation to this annotation's children
	 * @param ra the annotation to add as a child of this annotation
	 */
	public void addChild(PdfAnnotation ra)
	{
		getChildren().add(ra);
	}

	/**
	 * Returns the children of this annotation
	 * @return the children of this annotation
	 */
	public Vector<PdfAnnotation> getChildren()
	{
		if (children == null)
		{
			children = new Vector<PdfAnnotation>();
		}

		return children;
	}

	/**
	 * Returns a sorted map of replies by key
	 * @return a sorted map of replies by key
	 */
	public Map<String, Vector<PdfAnnotation>> getRepliesByKey()
	{
		// The map is a sorted copy, but the vectors in it are the live group lists.
		if (replyGroups != null)
			return new TreeMap<String, Vector<PdfAnnotation>>(replyGroups);

		return null;
	}

	/**
	 * Returns the replies for the passed key
	 * 
	 * @param key
	 *            the key for the replies to return
	 * @return The replies for the passed key
	 */
	public Vector<PdfAnnotation> getReplies(String key)
	{
		if (replyGroups == null || !replyGroups.containsKey(key))
			return null;
		return replyGroups.get(key);
	}

	/**
	 * Returns the last reply for the passed key
	 * 
	 * @param key
	 *            the key for the last reply to return
	 * @return The last reply for the passed key, or this annotation if there is none
	 */
	public PdfAnnotation getLastReply(String key)
	{
		if (replyGroups == null || !replyGroups.containsKey(key))
			return this;
		Vector<PdfAnnotation> allGroupReplies = replyGroups.get(key);
		// The group is never empty here, because removeReply deletes groups once they empty.
		return allGroupReplies.get(allGroupReplies.size() - 1);
	}

	/**
	 * Sets the passed annotations as the annotation this annotation is replying to
	 * @param irt the annotation to set as the annotation this annotation is replying to
	 * @param plainReply true for a plain reply, false for a group reply
	 * @throws PDFException 
	 */
	public void setInReplyTo(PdfAnnotation irt, boolean plainReply) throws PDFException
	{
		if (irt == null)
		{
			inReplyTo = null;
			hasReplyTo = false;
			if (annotDict != null)
			{
				annotDict.removeIgnoreCase("IRT"); //$NON-NLS-1$
			}
		}
		else
		{
			inReplyTo = irt;
			hasReplyTo = true;
			if (annotDict != null)
			{
				// IRT is stored as an indirect reference to the parent's dictionary.
				annotDict.addIndirect("IRT", irt.getDictionary()); //$NON-NLS-1$

				// RT is /R for a plain reply and /Group for a group reply. readFrom treats any RT
				// other than Group as plain.
				if (plainReply)
				{
					annotDict.put("RT", new PdfName("R")); //Replies //$NON-NLS-1$ //$NON-NLS-2$
					isGroupReply = false;
				}
				else
				{
					annotDict.put("RT", new PdfName("Group")); //$NON-NLS-1$ //$NON-NLS-2$
					isGroupReply = true;
				}
			}
		}
	}

	/**
	 * Sets the passed annotation as the in-reply to annotation without changing the dictionary
	 * @param irt the annotation to set as the in reply to annotation
	 * @param plainReply true for a plain reply, false for a group reply
	 */
	public void setInReplyToQuiet(PdfAnnotation irt, boolean plainReply)
	{
		// This sets the same fields as setInReplyTo, but the dictionary keeps whatever IRT and RT
		// it has.
		if (irt == null)
		{
			inReplyTo = null;
			hasReplyTo = false;
		}
		else
		{
			inReplyTo = irt;
			hasReplyTo = true;
			if (plainReply)
			{
				isGroupReply = false;
			}
			else
			{
				isGroupReply = true;
			}
		}
	}

	/**
	 * Removes the reply-to data for this annotation
	 */
	public void clearInReplyTo()
	{
		// Nothing happens when inReplyTo was never set, even if readFrom marked this annotation as
		// a reply.
		if (inReplyTo != null)
		{
			inReplyTo = null;
			hasReplyTo = false;
			if (annotDict != null)
			{
				annotDict.removeIgnoreCase("IRT"); //$NON-NLS-1$
				annotDict.removeIgnoreCase("RT"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Adds the passed annotation to this annotation's related annotations
	 * @param ra the annotation to add as a related annotation for this annotation
	 */
	public void addRelated(PdfAnnotation ra)
	{
		getRelated().add(ra);
	}

	/**
	 * Returns the related annotations for this annotation
	 * @return the related annotations for this annotation
	 */
	public Vector<PdfAnnotation> getRelated()
	{
		if (relatedAnnots == null)
		{
			relatedAnnots = new Vector<PdfAnnotation>();
		}
		return relatedAnnots;
	}

	/**
	 * Sets the passed page height for this annotation
	 * @param newPageHeight sets the passed page height for this annotation
	 */
	public void setPageHeight(double newPageHeight)
	{
		// bounds stays the same in page space; only the PDF-space Rect is recomputed for the new
		// height. annotDict must be non-null.
		if (newPageHeight == pageHeight)
			return;

		pageHeight = newPageHeight;
		annotDict.put("Rect", PdfUtils.toPdfArray(bounds, newPageHeight)); //$NON-NLS-1$
	}

	/**
	 * Creates an annotation dictionary from the passed XML node
	 * @param annot the XML node for this annotation
	 * @return the dictionary for this annotation, or null if the type is not handled
	 * @throws PDFException 
	 */
	public static PdfDictionary toDictionary(RenderState annot) throws PDFException
	{
		PdfDictionary s = new PdfDictionary();
		s.put("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$

		// Each subtype writer fills its own entries. An unknown node name gives null and no
		// dictionary.
		String name = annot.getName();
		if (CharUtils.sameValue((Object) name, (Object) "text")) { //$NON-NLS-1$
			TextAnnotation.writeProperties(annot, s);
		}
		else if (CharUtils.sameValue((Object) name, (Object) "freetext")) { //$NON-NLS-1$
			FreeTextAnnotation.writeProperties(annot, s);			
		}
		else if (CharUtils.sameValue((Object) name, (Object) "sound")) { //$NON-NLS-1$
			SoundAnnotation.writeProperties(annot, s);			
		} else if (CharUtils.sameValue((Object) name, (Object) "fileattachment")) { //$NON-NLS-1$
			FileAttachmentAnnotation.writeProperties(annot, s);			
		}
		else if (CharUtils.sameValue((Object) name, (Object) "line")) { //$NON-NLS-1$
			LineAnnotation.writeProperties(annot, s);
		}
		else if (CharUtils.sameValue((Object) name, (Object) "square")) { //$NON-NLS-1$
			SquareAnnotation.writeProperties(annot, s);
		} 
		else if(CharUtils.sameValue((Object) name, (Object) "circle")) { //$NON-NLS-1$
			CircleAnnotation.writeProperties(annot, s);
		} 
		else if (CharUtils.sameValue((Object) name, (Object) "ink")) { //$NON-NLS-1$
			InkAnnotation.writeProperties(annot, s);
		}
		else if (CharUtils.sameValue((Object) name, (Object) "stamp")) { //$NON-NLS-1$
			StampAnnotation.writeProperties(annot, s);
		}
		else if (CharUtils.sameValue((Object) name, (Object) "highlight") || CharUtils.sameValue((Object) name, (Object) "underline") || CharUtils.sameValue((Object) name, (Object) "squiggly") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				|| CharUtils.sameValue((Object) name, (Object) "strikeout")) { //$NON-NLS-1$
			HighlightAnnotation.writeProperties(annot, s);
		}
		else if (CharUtils.sameValue((Object) name, (Object) "polygon")) { //$NON-NLS-1$
			PolygonMeasure.writeProperties(annot, s);
		}
		else if (CharUtils.sameValue((Object) name, (Object) "polyline")) { //$NON-NLS-1$
			PolyLineAnnotation.writeProperties(annot, s);
		}
		else if (CharUtils.sameValue((Object) name, (Object) "popup")) { //$NON-NLS-1$
			PopupAnnotation.writeProperties(annot, s);
		}
		else if (CharUtils.sameValue((Object) name, (Object) "caret")) { //$NON-NLS-1$
			CaretAnnotation.applyCaretSubtype(annot, s);
		}
		else if(CharUtils.sameValue((Object) name, (Object) "redact")){ //$NON-NLS-1$
			 RedactAnnotation.writeProperties(annot, s);
		}
		else
		{
			if (Diagnostics.isDebug())
				System.out.println("Type of annotations not handled " + name); //$NON-NLS-1$
			return null;
		}

		RenderState ds = annot.getChild("defaultstyle"); //$NON-NLS-1$
		if (ds != null)
		{
			s.put("DS", new PdfByteString(ds.getText())); //$NON-NLS-1$
		}

		RenderState content = annot.getChild("contents"); //$NON-NLS-1$
		if (content != null)
		{
			s.put("Contents", new PdfByteString(content.getText())); //$NON-NLS-1$
		}

		RenderState da = annot.getChild("defaultappearance"); //$NON-NLS-1$
		if (da != null)
		{
			s.put("DA", new PdfByteString(da.getText())); //$NON-NLS-1$
		}

		if (annot.getAttribute("title") != null) //$NON-NLS-1$
			s.put("T", new PdfByteString(annot.getAttribute("title"))); //$NON-NLS-1$ //$NON-NLS-2$

		if (annot.getAttribute("flags") != null) //$NON-NLS-1$
		{
			s.put("F", AnnotationCodec.parseFlags(annot.getAttribute("flags"))); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (annot.getAttribute("date") != null) //$NON-NLS-1$
			s.put("M", new PdfByteString(annot.getAttribute("date"))); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (annot.getAttribute("creationdate") != null) //$NON-NLS-1$
			s.put("CreationDate", new PdfByteString(annot.getAttribute("creationdate"))); //$NON-NLS-1$ //$NON-NLS-2$

		if (annot.getAttribute("color") != null) //$NON-NLS-1$
		{
			s.put("C", AnnotationCodec.parseColor(annot.getAttribute("color"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A cloudy style without an intensity gets 2.0.
		if (annot.getAttribute("style") != null && annot.getAttribute("style").equals("cloudy")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		{
			PdfDictionary intensityRS = new PdfDictionary();
			intensityRS.put("S", new PdfName("C")); //$NON-NLS-1$ //$NON-NLS-2$
			String intensity = annot.getAttribute("intensity"); //$NON-NLS-1$
			if (intensity != null)
			{
				intensityRS.put("I", new RealNumber(CharUtils.toDouble(intensity))); //$NON-NLS-1$
			}
			else {
				intensityRS.put("I", new RealNumber(2.0)); //$NON-NLS-1$
			}

			s.put("BE", intensityRS); //$NON-NLS-1$

		}

		PdfDictionary bs = AnnotationCodec.buildBorderStyle(annot.getAttributeValue("style"), annot.getAttributeValue("width"), annot.getAttributeValue("dashes")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (bs != null)
			s.put("BS", bs); //$NON-NLS-1$

		// Border is only written when corner radii are given. VCornerRadius defaults to the
		// horizontal radius and the width to 1.0, so HCornerRadius 4 alone gives [4 4 1].
		if (annot.getAttributeValue("HCornerRadius") != null) { //$NON-NLS-1$
			
			PdfArray border = new PdfArray();
			
			border.add(new RealNumber(CharUtils.toDouble(annot.getAttributeValue("HCornerRadius")))); //$NON-NLS-1$
			border.add(new RealNumber(CharUtils.toDoubleOrDefault(annot.getAttributeValue("VCornerRadius"), CharUtils.toDouble(annot.getAttributeValue("HCornerRadius"))))); //$NON-NLS-1$ //$NON-NLS-2$
			
			border.add(new RealNumber(CharUtils.toDoubleOrDefault(annot.getAttributeValue("width"), 1.0))); //$NON-NLS-1$
			
			s.put("Border", border); //$NON-NLS-1$
		} 
		
		if (annot.getAttribute("icon") != null) //$NON-NLS-1$
			s.put("Name", new PdfName(annot.getAttribute("icon"))); //$NON-NLS-1$ //$NON-NLS-2$

		if (annot.getAttribute("name") != null) //$NON-NLS-1$
			s.put("NM", new PdfByteString(annot.getAttribute("name"))); //$NON-NLS-1$ //$NON-NLS-2$

		if (annot.getAttribute("icon") != null) //$NON-NLS-1$
		{
			s.put("Name", new PdfName(annot.getAttribute("icon"))); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (annot.getAttributeValue("opacity") != null) //$NON-NLS-1$
		{
			s.put("CA", new RealNumber(annot.getAttributeDouble("opacity"))); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (annot.getAttribute("intent") != null) //$NON-NLS-1$
		{
			String intent = annot.getAttribute("intent"); //$NON-NLS-1$
			s.put("IT", new PdfName(intent)); //$NON-NLS-1$
		}

		if (annot.getAttribute("IT") != null) //$NON-NLS-1$
		{
			String intent = annot.getAttribute("IT"); //$NON-NLS-1$
			s.put("IT", new PdfName(intent)); //$NON-NLS-1$
		}

		RenderState rc = annot.getChild("contents-richtext"); //$NON-NLS-1$
		if (rc != null)
		{
			// Rich text replaces any Contents written from a "contents" child above with the plain
			// text of the body.
			String textStr = encodeText(rc);
			String bodyStr = encodeBody(rc);

			s.put("RC", new PdfByteString(textStr)); //$NON-NLS-1$
			s.put("Contents", new PdfByteString(bodyStr)); //$NON-NLS-1$
		}

		if (annot.getAttribute("subject") != null) //$NON-NLS-1$
		{
			String subject = annot.getAttribute("subject"); //$NON-NLS-1$
			s.put("Subj", new PdfByteString(subject)); //$NON-NLS-1$
		}

		// Rect is always written, from the "rect" attribute in PDF space.
		s.put("Rect", AnnotationCodec.parseRect(annot.getAttribute("rect"))); //$NON-NLS-1$ //$NON-NLS-2$
 

		RenderState popup = annot.getChild("popup"); //$NON-NLS-1$
		if (popup != null)
		{
			// The popup dictionary is built recursively and stored as an indirect object.
			PdfDictionary popDict = toDictionary(popup);
			s.addIndirect("Popup", popDict); //$NON-NLS-1$
		}

		if (annot.getAttribute("state") != null) //$NON-NLS-1$
		{
			String state = annot.getAttribute("state"); //$NON-NLS-1$
			s.put("State", new PdfByteString(state)); //$NON-NLS-1$
		}

		if (annot.getAttribute("statemodel") != null) //$NON-NLS-1$
		{
			String stateModel = annot.getAttribute("statemodel"); //$NON-NLS-1$
			s.put("StateModel", new PdfByteString(stateModel)); //$NON-NLS-1$
		}

		if (annot.getAttribute("rotation") != null) { //$NON-NLS-1$
			double rotation = annot.getAttributeDouble("rotation"); //$NON-NLS-1$
			s.put("Rotate", new RealNumber(rotation)); //$NON-NLS-1$
		}

		return s;
	}

	/**
	 * Returns the text of the children of the passed node, with characters outside 32-255 written as numeric character references
	 * 
	 * @param rc the rich text node of this annotation
	 * @return The encoded text
	 */
	private static String encodeText(RenderState rc)
	{
		// Each char outside 32..255 becomes a decimal character reference. A line feed (10)
		// becomes "&#10;" and the euro sign (8364) becomes "&#8364;", while "é" (233) stays as it
		// is.
		String res = "";
		if (rc != null)
		{
			for (int i = 0; i < rc.childCount(); i++)
			{
				RenderState rs = rc.getChildAt(i);
				String c = rs.toString();
				for (char cs : c.toCharArray())
				{
					if (cs >= 32 && cs <= 255)
					{
						res += cs;
					}
					else
					{
						res += "&#" + String.format("%d", (int) cs) + ";"; //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}

		}
		return res;
	}

	/**
	 * Returns the plain text of the body of the passed node
	 * 
	 * @param rc the rich text node of this annotation
	 * @return The text of the body entries
	 */
	private static String encodeBody(RenderState rc)
	{
		String res = "";
		RenderState body = rc.getChild("body"); //$NON-NLS-1$
		if (body != null)
		{
			// The text of each paragraph's children, or the paragraph's own text when it has no
			// children, is appended with no separator between paragraphs.
			for (int j = 0; j < body.getChildren().size(); j++)
			{
				RenderState p = body.getChildAt(j);
				if(p != null){
					if (p.getChildren().size() != 0)
					{
						for (int i = 0; i < p.getChildren().size(); i++)
						{
							res += p.getChildAt(i).getText();
						}
					}
					else
					{
						if (!CharUtils.isEmpty((Object) p.getText()))
						{
							res += p.getText();
						}
					}
				}
			}

		}
		return res;
	}

	/**
	 * Returns whether the appearance of this annotation still needs to be written
	 */
	public boolean hasPopupFlag()
	{
		return needsAppearance;
	}

	/**
	 * Sets whether the appearance of this annotation still needs to be written
	 * 
	 * @param needed whether the appearance still needs to be written
	 */
	public void setNeedsAppearance(boolean needed)
	{
		needsAppearance = needed;
	}

	/**
	 * Returns the annotation dictionary
	 * 
	 * @return The annotation dictionary
	 */
	public PdfDictionary getDictionary()
	{
		return annotDict;
	}

	/**
	 * Returns the annotation this annotation is replying to
	 * @return the annotation this annotation is replying to
	 */
	@Override
	public PdfAnnotation getInReplyTo()
	{
		return inReplyTo;
	}

	/**
	 * Returns the dictionary of the in reply to annotation
	 * @return the dictionary of the in reply to annotation
	 */
	public PdfDictionary getIrtDictionary()
	{
		PdfDictionary irtDict = null;
		try
		{
			if (annotDict != null)
			{
				// The result is null when there is no IRT, when IRT is not a dictionary, or when
				// resolving it fails.
				PdfObject irt = annotDict.getResolved("IRT"); //$NON-NLS-1$
				if (irt instanceof PdfDictionary)
				{
					irtDict = (PdfDictionary) irt;
				}
			}
		}
		catch (PDFException e)
		{
			if(Diagnostics.isDebug())
				e.printStackTrace();
		}

		return irtDict;
	}

	/**
	 * Returns the page height for this annotation
	 * @return the page height for this annotation
	 */
	public double getPageHeightValue()
	{
		return pageHeight;
	}

	/**
	 * Updates the visibility of this annotation
	 * @param visible whether this annotation is visible or not
	 */
	public void updateVisibility(boolean visible)
	{
		if (component != null)
		{
			boolean shouldBeVisible = visible;
			// The hidden or locked bits force the component hidden whatever visible says. Optional
			// content can only hide it further.
			if (isHidden() || isLocked())
				shouldBeVisible = false;

			if (optionalContent != null)
				shouldBeVisible &= optionalContent.isVisible();
			component.setVisible(shouldBeVisible);
		}
	}

	/**
	 * Sets the layer for this annotation
	 * @param l the layer to set for this annotation
	 */
	@Override
	public void setLayer(Layer l)
	{
		// The old membership is detached first so its layer stops notifying this annotation.
		// annotDict must be non-null, and l must be a PdfLayer.
		if (optionalContent != null)
		{
			optionalContent.removeLayerListener2(this);
			annotDict.removeIgnoreCase("OC"); //$NON-NLS-1$
		}
		if (l != null)
		{
			optionalContent = new OptionalContentMembership(l);
			optionalContent.addLayerListener2(this);
			annotDict.put("OC", ((PdfLayer) l).getDictionary());  //$NON-NLS-1$
		}
		else
		{
			optionalContent = null;
		}
		// With no layer, the component keeps its current visibility.
		if (component != null && optionalContent != null)
		{
			component.setVisible(optionalContent.isVisible());
		}
	}

	/**
	 * Updates the visibility of the component when a layer changes state
	 * @param changedLayer the layer that changed
	 * @param layerName the new state of the layer
	 */
	@Override
	public void stateChanged(Layer changedLayer, boolean layerName)
	{
		// Layer changes also honor the global render-comments hint, which isPaintable and
		// updateVisibility do not consult.
		if (component != null && optionalContent != null)
			component.setVisible(optionalContent.isVisible() && PDFRenderHints.isRenderComments());
	}

	@Override
	public void propertyChanged(Layer changedLayer)
	{
	}

	@Override
	public Color getInteriorColor()
	{
		return null;
	}

	@Override
	public void setInteriorColor(Color iColor)
	{
	}

	@Override
	public int getAlignment()
	{
		return 0;
	}

	@Override
	public void setRotation(int alignment)
	{
	}

	@Override
	public int getHighlightMode()
	{
		return 0;
	}

	/**
	 * Sets the highlighting mode for this annotation; does nothing by default
	 * @param mode the highlighting mode to use for this annotation
	 */
	@Override
	public void setHighlightMode(int mode)
	{
	}

	@Override
	public double getLineWidth()
	{
		return getBorderWidth();
	}

	@Override
	public void setLineWidth(double w)
	{
		setBorderWidth(w);
	}

	@Override
	public Color getBorderColor()
	{
		return getColor();
	}

	@Override
	public void setBorderColor(Color c)
	{
		setColor(c);
	}

	@Override
	public Color getTextColor()
	{

		return null;
	}

	@Override
	public void setTextColor(Color textColor)
	{
	}

	@Override
	public int getTextAlignment()
	{
		return 0;
	}

	@Override
	public void setAlignment(int new_align)
	{
	}

	@Override
	public int getFontWeight()
	{
		return 0;
	}

	@Override
	public void setFontWeight(int weight)
	{
	}

	@Override
	public Font getFont()
	{
		return null;
	}

	@Override
	public void setFont(Font new_font)
	{
	}

	@Override
	public Vector<AnnotationProperties.Type> getPropertyTypes()
	{
		// Every annotation returns the same static vector.
		return transferables;
	}

	public PdfAnnotation getPopupAnnot() throws PDFException
	{
		// No name tree is passed. decodePopup is false, so a dictionary whose subtype is Popup
		// gives null.
		return fromDictionaryPublic(getPopupDictionary(), document,	 null, getPageHeightValue());
	}

	/**
	 * Returns a copy of this annotation's dictionary without page, reply and action entries
	 * @return the popup dictionary for this annotation
	 * @throws PDFException
	 */
	public PdfDictionary getPopupDictionary() throws PDFException
	{
		Hashtable<PdfObject, PdfRef> transTable = new Hashtable<PdfObject, PdfRef>();
		// The page, reply and action entries are dropped so the copy is not tied to this
		// annotation's page, thread or actions.
		PdfDictionary popupDict = (PdfDictionary) annotDict.duplicate();
		popupDict.removeIgnoreCase("P"); //$NON-NLS-1$
		popupDict.removeIgnoreCase("IRT"); //$NON-NLS-1$
		popupDict.removeIgnoreCase("RT"); //$NON-NLS-1$
		popupDict.removeIgnoreCase("A"); //$NON-NLS-1$
		popupDict.removeIgnoreCase("AA"); //$NON-NLS-1$
		popupDict.removeIgnoreCase("Dest"); //$NON-NLS-1$
		popupDict.replaceRefsWithKey(transTable, "P"); //$NON-NLS-1$
		
		return popupDict;
	}
	
	/**
	 * Copies this annotation for another page.
	 * @param translateTable the table of translated references.
	 * @param xform how to transform the annotation.
	 * @param rotationangle the rotation to apply to the appearance and to free text annotations.
	 * @param _pageHeight The destination page height.
	 * @return an annotation created from a transformed copy of this annotation's dictionary.
	 * @throws PDFException if the annotation is unparseable.
	 */
	public PdfAnnotation copyForPage(Hashtable<PdfObject, PdfRef> translateTable, AffineTransform xform, int rotationangle, double _pageHeight) throws PDFException {
		// This is the same stripping as getPopupDictionary, except that IRT and RT are kept.
		PdfDictionary ndict = (PdfDictionary) annotDict.duplicate();
		ndict.removeIgnoreCase("P");  //$NON-NLS-1$
		ndict.removeIgnoreCase("A");  //$NON-NLS-1$
		ndict.removeIgnoreCase("AA");  //$NON-NLS-1$
		ndict.removeIgnoreCase("Dest");  //$NON-NLS-1$
		
		ndict.replaceRefsWithKey(translateTable, "P"); //$NON-NLS-1$
		
		// Rect and the point entries are transformed in PDF space, before the copy is parsed with
		// the destination page height.
		transformDict(ndict, xform, rotationangle);
		
		return fromDictionaryPublic(ndict, document,	 null, _pageHeight);
	}

	public static void transformDict(PdfDictionary ndict, AffineTransform xform, int rotationangle) throws PDFException {
		PdfObject ao = ndict.getResolved("Rect");  //$NON-NLS-1$
		Rectangle2D rect = PdfUtils.toRectangle((PdfArray)ao);

		// The new Rect is the bounding box of the transformed rectangle. If xform is a quarter
		// turn, a 100 by 50 Rect becomes 50 by 100.
		rect = xform.createTransformedShape(rect).getBounds2D();

		ndict.put("Rect", PdfUtils.toPdfArray(rect)); //$NON-NLS-1$

		ao = ndict.getResolved("AP");  //$NON-NLS-1$
		// Only the normal appearance is rotated, and only when it is a single stream. State
		// dictionaries, R and D are left as they are.
		if((rotationangle != 0) && (ao instanceof PdfDictionary)) {
			
			// rotate the normal appearance stream through its matrix
			ao = ((PdfDictionary)ao).getResolved("N"); //$NON-NLS-1$
			if(ao instanceof PdfStream) {
				TransformedPoint p = CharUtils.rotateRect(Math.toRadians(rotationangle), rect);
				PdfObject matrixObj = ((PdfStream) ao).getResolved("Matrix");  //$NON-NLS-1$
				PdfArray transformMatrix;
				
				if(matrixObj instanceof PdfArray){
					transformMatrix = (PdfArray)matrixObj;
					AffineTransform trans = new AffineTransform(CharUtils.toDouble(transformMatrix.get(0)), CharUtils.toDouble(transformMatrix.get(1)), CharUtils.toDouble(transformMatrix.get(2)), CharUtils.toDouble(transformMatrix.get(3)), CharUtils.toDouble(transformMatrix.get(4)), CharUtils.toDouble(transformMatrix.get(5)));
					// concatenate applies the rotation first and the existing Matrix after it. The
					// array order a b c d e f matches scaleX, shearY, shearX, scaleY, translateX,
					// translateY.
					trans.concatenate(p.transform);
					transformMatrix.set(0, new RealNumber(trans.getScaleX()));
					transformMatrix.set(1, new RealNumber(trans.getShearY()));
					transformMatrix.set(2, new RealNumber(trans.getShearX()));
					transformMatrix.set(3, new RealNumber(trans.getScaleY()));
					transformMatrix.set(4, new RealNumber(trans.getTranslateX()));
					transformMatrix.set(5, new RealNumber(trans.getTranslateY()));
					
				} else {
					transformMatrix = new PdfArray();
					transformMatrix.add(new RealNumber(p.transform.getScaleX()));
					transformMatrix.add(new RealNumber(p.transform.getShearY()));
					transformMatrix.add(new RealNumber(p.transform.getShearX()));
					transformMatrix.add(new RealNumber(p.transform.getScaleY()));
					transformMatrix.add(new RealNumber(p.transform.getTranslateX()));
					transformMatrix.add(new RealNumber(p.transform.getTranslateY()));					
					((PdfStream)ao).put("Matrix", transformMatrix); //$NON-NLS-1$
				}
			}
		}
		
		PdfName st = (PdfName) ndict.getDirectResolved("Subtype");	 //$NON-NLS-1$
		if (st == null) 
			return;
		
		if(st.equalsString("Text")) { //$NON-NLS-1$
			// nothing else to transform

		} else if(st.equalsString("FreeText")) { //$NON-NLS-1$
			PdfObject rotateval = ndict.getResolved("Rotate"); //$NON-NLS-1$
			if (rotateval != null) {
				// The angle is added without wrapping, so Rotate 270 plus 180 gives 450.
				ndict.put("Rotate", new PdfInteger(CharUtils.toInt(rotateval)+rotationangle)); //$NON-NLS-1$
			} else {
				ndict.put("Rotate", new PdfInteger(rotationangle)); //$NON-NLS-1$
			}
			
			PdfObject rd = ndict.getResolved("RD");  //$NON-NLS-1$
			if(rd instanceof PdfArray){
				PdfArray rde = (PdfArray)rd;
				double v[] = new double[rde.size()];
				// A negative angle gets 360 added once. Each started 90-degree step then shifts
				// the four RD values one place, [a b c d] becoming [d a b c]. An angle that is not
				// a multiple of 90 rounds up, so 45 shifts once. RD needs at least four entries.
				if (rotationangle < 0) {
					rotationangle += 360;
				}
				
				// shift the four RD values by one place per quarter turn
				for (;rotationangle > 0; rotationangle-=90) {
					v[0] = CharUtils.toDouble(rde.get(3));
					v[1] = CharUtils.toDouble(rde.get(0));
					v[2] = CharUtils.toDouble(rde.get(1));
					v[3] = CharUtils.toDouble(rde.get(2));
					rde.set(0, new RealNumber(v[0]));
					rde.set(1, new RealNumber(v[1]));
					rde.set(2, new RealNumber(v[2]));
					rde.set(3, new RealNumber(v[3]));
				}
			}
			ao = ndict.getResolved("CL"); //$NON-NLS-1$
			
			if (ao instanceof PdfArray) { // simply transform the points
				transformPoints((PdfArray) ao, xform);
			}
			
		} else if(st.equalsString("Line")) { //$NON-NLS-1$
			ao = ndict.getResolved("L");  //$NON-NLS-1$
			
			if (ao instanceof PdfArray) { // simply transform the points
				transformPoints((PdfArray) ao, xform);
			}

		} else if(st.equalsString("Ink")) { //$NON-NLS-1$
			// Each InkList entry is its own point array.
			PdfArray pa = (PdfArray) ndict.getResolved("InkList");  //$NON-NLS-1$
			
			if (pa != null) {
				for (int i=0; i < pa.size(); i++) {
					ao =  pa.get(i);
					transformPoints((PdfArray) ao, xform);
				}
			}

		} else if(st.equalsString("Polygon") || st.equalsString("PolyLine")) {  //$NON-NLS-1$ //$NON-NLS-2$
			PdfArray pa = (PdfArray) ndict.getResolved("Vertices");  //$NON-NLS-1$
			
			if (pa != null) {
				transformPoints(pa, xform);
			}

		} else if(st.equalsString("Highlight") || st.equalsString("Underline") || st.equalsString("StrikeOut") || st.equalsString("Squiggly") || st.equalsString("StrikeOutTextEdit") || st.equalsString("Redact")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			PdfArray pa = (PdfArray) ndict.getResolved("QuadPoints");  //$NON-NLS-1$
			
			if (pa != null) {
				transformPoints(pa, xform);
			}

		}
	}
	
	private static void transformPoints(PdfArray pa, AffineTransform xform) throws PDFException {
		java.awt.geom.Point2D.Double pt = new java.awt.geom.Point2D.Double();
		// The array is read as x, y pairs.
		for (int i=0; i < pa.size(); i+= 2) { // simply transform the points
			pt.setLocation(CharUtils.toDouble(pa.get(i)), CharUtils.toDouble(pa.get(i+1)));
			xform.transform(pt, pt);
			pa.set(i, new RealNumber(pt.getX()));
			pa.set(i+1, new RealNumber(pt.getY()));
		}
	}
	
	/**
	 * @return Whether this annotation is renderable
	 */
	public boolean isRenderable() {
		return isRenderable2;
	}

	/**
	 * Sets whether this annotation is renderable
	 * @param renderable Whether this annotation is renderable
	 */
	public void setRenderable(boolean renderable) {
		this.isRenderable2 = renderable;
	}
	
	public boolean hasPopupFlagValue() {
		return false;
	}

	/**
	 * Returns whether this annotation replies to another or has children
	 */
	public boolean isInThread() {
		return inReplyTo != null || children != null && children.size() != 0;
	}

	public FontLoader getDocument() {
		return document;
	}

	public void setDocument(FontLoader doc) {
		document = doc;
	}

	/**
	 * Makes sure the appearance is loaded and the normal appearance stream is usable as a form
	 * @return the appearance component, or null if there is no normal appearance stream
	 * @throws PDFException
	 */
	public CatalogForm prepareAppearanceComponent(PdfDocument pdfDoc, PdfResources resources) throws PDFException {
		// The appearance is loaded from AP on first use.
		if (getAppearance() == null && getAppearanceDictionary() != null) {
			setAppearance(AnnotationCodec.readAppearance(getAppearanceDictionary(), getDocument(), resources));
		}
		PdfDictionary normal = getNormalAppearanceStream();
		if (normal == null) {
			return null;
		}
		// The annotation's OC is copied onto the stream so the form stays bound to the same layer
		// when drawn as page content; redactions are exempt. oc.load() resolves it before it is
		// shared.
		if (!(this instanceof RedactAnnotation)) {
			PdfObject oc = getDictionary().getRaw("OC"); //$NON-NLS-1$
			if (oc != null) {
				oc.load();
				normal.put("OC", oc); //$NON-NLS-1$
			}
		}
		// A form XObject needs Subtype Form to be drawn, so streams missing it get one.
		if (CharUtils.isEmpty(normal.getResolved("Subtype"))) { //$NON-NLS-1$
			normal.put("Subtype", new PdfName("Form")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return getAppearanceComponent();
	}

	public Rectangle2D getDictionaryRect() throws PDFException {
		return PdfUtils.toRectangle((PdfArray) getDictionary().getResolved("Rect")); //$NON-NLS-1$
	}

	/**
	 * Adds the operators that draw the normal appearance into the Rect of this annotation
	 * @return the transform and the resource name of the appearance, or null if it cannot be drawn
	 * @throws PDFPermissionException if the document does not permit this
	 */
	public Object[] appendAppearanceOperators(PdfDocument pdfDoc, PdfDictionary pageDict, PdfResources resources, List<ContentOperator> operators) throws PDFPermissionException {
		// The permission check runs outside the try, so a permission failure reaches the caller
		// while every other failure gives null.
		Permissions.checkAnnotate(pdfDoc);
		try {
			if (getAppearance() == null && getAppearanceDictionary() != null) {
				setAppearance(AnnotationCodec.readAppearance(getAppearanceDictionary(), getDocument(), resources));
			}
			PdfDictionary stream = getNormalAppearanceStream();
			if (stream == null) {
				return null;
			}
			if (!(this instanceof RedactAnnotation)) {
				PdfObject oc = getDictionary().getRaw("OC"); //$NON-NLS-1$
				if (oc != null) {
					oc.load();
					stream.put("OC", oc); //$NON-NLS-1$
				}
			}
			AffineTransform matrix = new AffineTransform();
			PdfArray matrixArr = (PdfArray) stream.getResolved("Matrix"); //$NON-NLS-1$
			if (matrixArr != null) {
				matrix = new AffineTransform(CharUtils.toDouble(matrixArr.get(0)), CharUtils.toDouble(matrixArr.get(1)), CharUtils.toDouble(matrixArr.get(2)), CharUtils.toDouble(matrixArr.get(3)), CharUtils.toDouble(matrixArr.get(4)), CharUtils.toDouble(matrixArr.get(5)));
			}
			// BBox is taken through the stream's Matrix, as the form will be drawn. A zero,
			// negative or NaN size gives null, which also rules out a division by zero in the
			// scale below.
			Rectangle2D bbox = matrix.createTransformedShape(PdfUtils.toRectangle((PdfArray) stream.getResolved("BBox"))).getBounds2D(); //$NON-NLS-1$
			if (!(bbox.getWidth() > 0.0) || !(bbox.getHeight() > 0.0)) {
				return null;
			}
			Rectangle2D rect = PdfUtils.toRectangle((PdfArray) getDictionary().getResolved("Rect")); //$NON-NLS-1$
			// The form's box is mapped onto Rect. With BBox [0 0 50 20] and Rect [100 200 200
			// 240], the scale is 2 and 2 and the shift 100 and 200, so corner (50, 20) lands on
			// (200, 240).
			float scaleX = (float) (rect.getWidth() / bbox.getWidth());
			float scaleY = (float) (rect.getHeight() / bbox.getHeight());
			float dx = (float) (rect.getX() - scaleX * bbox.getX());
			float dy = (float) (rect.getY() - scaleY * bbox.getY());
			AffineTransform placement = new AffineTransform();
			placement.translate(dx, dy);
			placement.scale(scaleX, scaleY);
			// A NaN determinant falls back to identity rather than writing NaN into the content
			// stream.
			if (Double.isNaN(placement.getDeterminant())) {
				placement = new AffineTransform();
			}
			if (CharUtils.isEmpty(stream.getResolved("Subtype"))) { //$NON-NLS-1$
				stream.put("Subtype", new PdfName("Form")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String name = resources.getFormName(stream.getRef());
			// Save and restore keep the placement transform from leaking into later operators. The
			// method returns the placement and the XObject resource name.
			operators.add(new SaveState());
			operators.add(new ConcatMatrix(placement));
			List layers = new Vector();
			layers.add(optionalContent);
			CatalogForm comp = getAppearanceComponent();
			if (comp == null) {
				Diagnostics.logException(new RuntimeException("Appearance FormX is null, but appearance dictionary was not. May be programmer error.")); //$NON-NLS-1$
			}
			operators.add(new FormXObject(comp, name, layers));
			operators.add(new RestoreState());
			return new Object[] { placement, name };
		} catch (Exception e) {
			Diagnostics.logException(e);
			return null;
		}
	}

	/**
	 * Returns the normal appearance stream, chosen by the appearance state if there are several
	 * @throws PDFException
	 */
	public PdfStream getNormalAppearanceStream() throws PDFException {
		PdfDictionary ap = getAppearanceDictionary();
		if (ap == null) {
			return null;
		}
		PdfObject normal = ap.getResolved("N"); //$NON-NLS-1$
		if (normal instanceof PdfStream) {
			return (PdfStream) normal;
		}
		if (normal instanceof PdfDictionary) {
			// With a state dictionary, the stream is chosen by the AS name in the dictionary.
			// Without AS, or with no stream for that name, the result is null.
			String state = getAppearanceStateName();
			if (state != null) {
				PdfObject entry = ((PdfDictionary) normal).getDirectResolved(state);
				if (entry instanceof PdfStream) {
					return (PdfStream) entry;
				}
			}
		}
		return null;
	}

	private String getAppearanceStateName() throws PDFException {
		PdfDictionary dict = getDictionary();
		if (dict != null) {
			PdfObject as = dict.getResolved("AS"); //$NON-NLS-1$
			if (as instanceof PdfName) {
				return ((PdfName) as).getValue();
			}
		}
		return null;
	}

	/**
	 * Returns the normal appearance component, chosen by the appearance state if there are several
	 */
	public CatalogForm getAppearanceComponent() {
		CatalogForm comp = null;
		if (getAppearance() != null) {
			Object normal = getAppearance().getNormal();
			if (normal instanceof CatalogForm) {
				comp = (CatalogForm) normal;
			} else if (normal instanceof Hashtable && getAppearanceState() != null) {
				comp = (CatalogForm) ((Hashtable<?, ?>) normal).get(getAppearanceState());
			}
		}
		return comp;
	}

	/**
	 * Returns all the components of the normal, rollover and down appearances
	 */
	public List<Object> getAppearanceComponents() {
		// A component used by more than one appearance appears once, and the order is not defined.
		Set<CatalogForm> set = new HashSet<CatalogForm>();
		if (getAppearance() != null) {
			collectComponents(set, getAppearance().getNormal());
			collectComponents(set, getAppearance().getRollover());
			collectComponents(set, getAppearance().getDown());
		}
		return new ArrayList<Object>(set);
	}

	@SuppressWarnings("unchecked")
	private void collectComponents(Set<CatalogForm> set, Object o) {
		if (o instanceof CatalogForm) {
			set.add((CatalogForm) o);
		} else if (o instanceof Hashtable) {
			set.addAll(((Hashtable<?, ? extends CatalogForm>) o).values());
		}
	}

	public PdfDictionary getAppearanceDictionary() throws PDFException {
		PdfDictionary dict = getDictionary();
		if (dict != null) {
			return (PdfDictionary) dict.getResolved("AP"); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Returns the bounds of this annotation placed at the origin
	 */
	public Shape getLocalBounds() {
		Rectangle2D rect = getBounds();
		if (rect != null) {
			return new Rectangle2D.Double(0.0, 0.0, rect.getWidth(), rect.getHeight());
		}
		return new Rectangle2D.Double();
	}

	/**
	 * Returns the bounds of this annotation placed at the origin, grown by one unit on each side
	 */
	public Shape getPaddedLocalBounds() {
		Rectangle2D rect = getBounds();
		if (rect != null) {
			// Example: bounds 100 by 50 gives (-1, -1, 102, 52).
			return new Rectangle2D.Double(-1.0, -1.0, rect.getWidth() + 2.0, rect.getHeight() + 2.0);
		}
		return new Rectangle2D.Double();
	}

	/**
	 * Returns true if the last "Marked" reply has the state "Marked"
	 */
	public boolean isMarked() {
		List<PdfAnnotation> marked = getReplies("Marked"); //$NON-NLS-1$
		if (marked != null && marked.size() > 0) {
			// Only the last reply in the Marked group counts, and it must be a TextAnnotation or
			// the cast fails.
			return "Marked".equals(((TextAnnotation) marked.get(marked.size() - 1)).getState()); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Transferable that carries annotations together with their points
	 */
	public static class AnnotArrayTransfer implements Transferable 
	{
		final static public DataFlavor FLAVOR = new DataFlavor(PdfAnnotation.class, "AnnotArray"); //$NON-NLS-1$

		// Properties
		private PdfAnnotation[] annots;
		private java.awt.geom.Point2D.Double[] points;

		/** 
		 * Creates a new PDF Annotation transfer for the passed annotations and points
		 * @param a the annotations to transfer
		 * @param p the points to transfer
		 */
		public AnnotArrayTransfer(PdfAnnotation[] a, java.awt.geom.Point2D.Double[] p) 
		{
			annots  = a;
			points  = p;
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor fl) 
		{ 
			if(FLAVOR.equals(fl))return true;
			return false;
		}

		@Override
		public Object getTransferData(DataFlavor flavor)
		{
			// The flavor is compared by identity with FLAVOR. Any other flavor gives null rather
			// than an exception.
			if (flavor == FLAVOR) return new Object[]{annots, points};
			return null;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors()
		{
			return (new DataFlavor[] { FLAVOR });
		}
	}

	/**
	 * Determines whether this annotation has a JavaScript action
	 * @return  whether this annotation has a JavaScript action
	 */
	public boolean hasActionFlag() {
		return hasAction;
	}
	
	/**
	 * Scans the actions of this annotation for JavaScript actions
	 */
	public void scanForActions() {
		// The flag is recomputed from scratch: it becomes true at the first JavaScript action in A
		// or in the blur, enter, exit, down, focus or up lists.
		hasAction = false;
		
		if(actions != null && actions.size() > 0) {		
			for(int i = 0; i < actions.size(); ++i) {
				if (actions.get(i) instanceof JavaScriptAction) {
					hasAction = true;
					
					return;
				}
			}
		} 
		
		if (additionalActions != null && !additionalActions.isEmpty()) {
			if (additionalActions.getBlurActions() != null && additionalActions.getBlurActions().size() > 0) 
			{
				Vector<Action> vec = additionalActions.getBlurActions();
				for (int i = 0; i < vec.size(); ++i) {
					if (vec.get(i) instanceof JavaScriptAction) {
						hasAction = true;
						
						return;
					}
				}
			}
			
			if(additionalActions.getEnterActions() != null && additionalActions.getEnterActions().size() > 0) {
				Vector<Action> vec = additionalActions.getEnterActions();
				for (int i = 0; i < vec.size(); ++i) {
					if (vec.get(i) instanceof JavaScriptAction) {
						hasAction = true;
						
						return;
					}
				}
			}
			
			if(additionalActions.getExitActions() != null && additionalActions.getExitActions().size() > 0) {
				Vector<Action> vec = additionalActions.getExitActions();
				for (int i = 0; i < vec.size(); ++i) {
					if (vec.get(i) instanceof JavaScriptAction) {
						hasAction = true;
						
						return;
					}
				}
			}
			
			if(additionalActions.getDownActions() != null && additionalActions.getDownActions().size() > 0) {
				Vector<Action> vec = additionalActions.getDownActions();
				for (int i = 0; i < vec.size(); ++i) {
					if (vec.get(i) instanceof JavaScriptAction) {
						hasAction = true;
						
						return;
					}
				}
			}
			
			if(additionalActions.getFocusActions() != null && additionalActions.getFocusActions().size() > 0) {
				Vector<Action> vec = additionalActions.getFocusActions();
				for (int i = 0; i < vec.size(); ++i) {
					if (vec.get(i) instanceof JavaScriptAction) {
						hasAction = true;
						
						return;
					}
				}
			}
			
			if(additionalActions.getUpActions() != null && additionalActions.getUpActions().size() > 0) {
				Vector<Action> vec = additionalActions.getUpActions();
				for (int i = 0; i < vec.size(); ++i) {
					if (vec.get(i) instanceof JavaScriptAction) {
						hasAction = true;
						
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Applies the stroke to this annotation
	 * @param s the stroke to apply to this annotation
	 */
	protected void applyStroke(BasicStroke s) {};
	
	/**
	 * True if the border of this annotation has non-zero corner radii
	 * @return true if the border of this annotation has non-zero corner radii
	 */
	public boolean hasBorderEffect() {
		return (!(horizontalCornerRadius == 0 && verticalCornerRadius == 0));
	}
	
	
	/**
	 * Shows or hides the border for this annotation
	 * @param bVisible whether the border for this annotation should be shown or not
	 */
	@Override
	public void setBorderVisible(boolean bVisible) {
		// A visible border means corner radii of 8, and the Border entry becomes [8 8 width].
		// Hiding removes Border entirely, after which hasBorderEffect reports false.
		horizontalCornerRadius = verticalCornerRadius = bVisible? 8 : 0;
		
		if(annotDict != null) {
			if(bVisible) {
				PdfArray borderArray = new PdfArray();
				borderArray.add(new RealNumber(horizontalCornerRadius));
				borderArray.add(new RealNumber(verticalCornerRadius));
				borderArray.add(new RealNumber(borderWidth));
				annotDict.put("Border", borderArray);				 //$NON-NLS-1$
			} else {
				annotDict.removeIgnoreCase("Border");		 //$NON-NLS-1$
			}
		}
		
		invalidateAppearance();
	}

	/**
	 * Returns the intensity for this annotation
	 * @return the intensity for this annotation
	 */
	public double getIntensity()
	{
		return intensity;
	}

	/**
	 * Sets the intensity for this annotation
	 * @param i the intensity for this annotation
	 */
	@Override
	public void setIntensity(double i)
	{
		this.intensity = i;
		
		if(annotDict != null) {
			// Zero intensity removes BE. Any other value writes BE with style C.
			if(i == 0) {
				annotDict.removeIgnoreCase("BE");		 //$NON-NLS-1$
			} else {
				PdfDictionary borderStyleDict = new PdfDictionary();
				borderStyleDict.put("S", new PdfName("C"));						//$NON-NLS-1$ //$NON-NLS-2$ 
				borderStyleDict.put("I", new RealNumber(intensity)); //$NON-NLS-1$
				annotDict.put("BE", borderStyleDict);								 //$NON-NLS-1$
			}
		}
		invalidateAppearance();
	}
	
	/**
	 * Returns the dash pattern for this annotation
	 */
	@Override
	public BasicStroke getDashStroke(){ return null; };
	
	/**
	 * Sets the dash pattern to use for this annotation
	 * @param dash_pattern the dash pattern to use for this annotation
	 */
	@Override
	public void setDashStroke(BasicStroke dash_pattern){};

	/**
	 * Returns the optional content for this annotation
	 * @return the optional content for this annotation
	 */
	public OptionalContentMembership getOptionalContent()
	{
		return optionalContent;
	}

	/**
	 * Sets the passed optional content for this annotation
	 * @param oc the optional content to set
	 */
	public void setOptionalContent(OptionalContentMembership oc)
	{
		this.optionalContent = oc;
		// annotDict must be non-null. The OC entry is the reference given by the membership.
		if (optionalContent != null)
		{
			optionalContent.addLayerListener2(this);
			if (component != null)
				component.setVisible(optionalContent.isVisible());
			annotDict.put("OC", optionalContent.getOCGReference()); //$NON-NLS-1$
		} else
			annotDict.removeIgnoreCase("OC"); //$NON-NLS-1$

	}

	/**
	 * Returns true if this optional content exists in the passed layer
	 * @param layer the layer to check for optional content in
	 * @return true if this optional content exists in the passed layer
	 * @throws PDFException if there is an issue checking the layer for optional content
	 */
	public boolean isInLayer(PdfLayer layer) throws PDFException
	{
		if (optionalContent != null)
			return optionalContent.containsLayer(layer);
		else
			return false;
	}

	@Override
	public Vector<ReviewInfo> getReviews()
	{
		Vector<ReviewInfo> r = new Vector<ReviewInfo>();
		if (replyGroups == null)
			return r;

		Vector<PdfAnnotation> reviews = replyGroups.get("Review");  //$NON-NLS-1$
		if (reviews == null)
			return r;

		for (int i = 0; i < reviews.size(); i++)
		{
			// Every reply in the Review group must be a TextAnnotation.
			TextAnnotation ra = (TextAnnotation) reviews.get(i);
			r.add(new ReviewInfo(ra.getModificationDate(), ra.getTitle(), ra.getState()));
		}

		return r;
	}

	@Override
	public MarkedInfo getMarkedInfo()
	{
		MarkedInfo marked = null;
		if (replyGroups == null)
			return marked;
		Vector<PdfAnnotation> markedReplies = replyGroups.get("Marked");  //$NON-NLS-1$

		if (markedReplies == null || markedReplies.size() == 0)
			return marked;

		// The entry is built from the first reply in the Marked group.
		TextAnnotation mra = (TextAnnotation) markedReplies.get(0);
		boolean isMarkedEntry = mra.getState().equals("Marked");  //$NON-NLS-1$
		marked = new MarkedInfo(mra.getModificationDate(), mra.getTitle(), isMarkedEntry);

		return marked;
	}

	/**
	 * Builds the appearance stream for this annotation and, if needed, writes it as the normal appearance
	 * @throws PDFException
	 */
	public void buildAppearance() throws PDFException
	{
		// The appearance object is always rebuilt in memory. It is written into AP only while
		// needsAppearance is true; fromDictionary clears that flag for loaded annotations, and
		// invalidateAppearance sets it again.
		Rectangle2D bbox = getDefaultBounds();
		AppearanceStreamBuilder builder = new AppearanceStreamBuilder(bbox, getDocument());
		applyAppearanceStream(builder);			
		CatalogForm compo = new CatalogForm(builder.getStream(), null, document);
		applyComponent(compo);
		setAppearance(new Appearance(compo));
	
		if (needsAppearance)
		{

			PdfDictionary apDict = (PdfDictionary) getDictionary().getResolved("AP"); //$NON-NLS-1$
			// update the (N)ormal appearance
			if (apDict == null) {
				apDict = new PdfDictionary();
				getDictionary().put("AP", apDict); //$NON-NLS-1$
			}
			writeAppearanceEntry("N", apDict, builder); //$NON-NLS-1$	
		}
	}

	/**
	 * Returns the bounds of this annotation placed at the origin
	 */
	Rectangle2D getDefaultBounds() {
		return new Rectangle2D.Double(0, 0, getBounds().getWidth(), getBounds().getHeight());
	}

	/**
	 * Notifies the annotation of the component so the annotation can react to it.
	 * @param compo
	 */
	void applyComponent(CatalogForm compo) {}

	protected void applyAppearanceStream(AppearanceStreamBuilder builder)  throws PDFException {}

	/**
	 * Writes the entry to the appearance dictionary. Re-uses the existing reference if possible.
	 * @param entry
	 * @param apDict
	 * @param builder
	 * @throws PDFException 
	 */
	void writeAppearanceEntry(String entry, PdfDictionary apDict, AppearanceStreamBuilder builder) throws PDFException {
		PdfObject v = apDict.getRaw(entry);	
		// An indirect reference is replaced in place, so everything pointing at it sees the new
		// stream. A direct state dictionary is left untouched. Otherwise the stream is added as a
		// new indirect object.
		if(v instanceof PdfRef && v.getDocument() != null) {
			v.getDocument().setObject((PdfRef)v, (PdfObject) builder.getStream());
			builder.getStream().setReference((PdfRef)v);
		} else if (v == null || !(v instanceof PdfDictionary)){
			apDict.addIndirect(entry, builder.getStream());
		}
	}

	/**
	 * Returns the passed shape flipped within the bounds of this annotation
	 * @param shape the raw shape for this annotation
	 * @return the flipped shape
	 */
	Shape getOutline(Shape shape)
	{
		return transformShape(shape, bounds);
	}

	/**
	 * Flips a shape vertically within the height of the passed box
	 * @param shape
	 * @return
	 */
	Shape transformShape(Shape shape, Rectangle2D bbox) {
		
		// y is flipped within the box height, becoming height - y. With height 50, y = 10 becomes
		// 40.
		AffineTransform at = new AffineTransform(1, 0.f, 0.f, -1, 0, bbox.getHeight());
		return at.createTransformedShape(shape);		
	}
	
	/**
	 * @return the annotation type
	 */
	public String getTypeName(){
		return getSubtypeName();
	}
	
	public boolean isPrintableValue()
	{
		return false;
	}

	/**
	 * Whether a viewer may resize this annotation by its handles.
	 */
	public boolean isResizable()
	{
		return true;
	}
	
	public Date getCreationDate() {
		return null;
	}
	
	public void setCreationDate(Date date) {	
	}
	
	public boolean isVisibleByDefault(){
		return true;
	}
	
	/**
	 * Applies the passed transform to this annotation
	 * @param at the transform to use for this annotation
	 * @param pageSize the new height of the page containing this annotation
	 */
	public void applyTransform(AffineTransform at, double pageSize)
	{				
		// The new bounds are computed with the old page height, before setPageHeight changes it.
		// setBounds then writes Rect for the new height.
		Rectangle2D newBounds = transformAroundAxis(at, getBounds(), pageSize).getBounds2D();
		setPageHeight(pageSize);
		this.setBounds(newBounds);
	}

	/**
	 * Transforms the passed shape for the passed page height
	 * @param at the transform to use
	 * @param s the shape to transform
	 * @param newPageHeight the new page height to use
	 * @return the transformed shape
	 */
	Shape transformAroundAxis(AffineTransform at, Shape s, double newPageHeight) {

		// shift the shape by the change in page height
		Shape newShape = AffineTransform.getTranslateInstance(0, newPageHeight-pageHeight - newPageHeight).createTransformedShape(s);

		// The first translate is by -pageHeight, since the newPageHeight terms cancel. With an
		// identity transform the net effect is y - old height + new height: going from 792 to 612,
		// y = 700 becomes 520.
		newShape = at.createTransformedShape(newShape);

		return AffineTransform.getTranslateInstance(0, newPageHeight).createTransformedShape(newShape);
	}
	
	/**
	 * Transform a point for the passed page height.
	 * @param at The AffineTransform to apply to this point.
	 * @param point The point to be transformed, in place.
	 * @param newPageHeight The page height to apply this transformation on.
	 */
	protected void transformPoint(AffineTransform at, Point2D point, double newPageHeight) {
		// shift the point by the change in page height
		AffineTransform.getTranslateInstance(0, newPageHeight-pageHeight - newPageHeight).transform(point, point);
		
		// These are the same three steps as transformAroundAxis, applied to one point in place.
		at.transform(point, point);
		AffineTransform.getTranslateInstance(0, newPageHeight).transform(point, point);
	}
	
	/**
	 * Returns the default color for this annotation
	 * @return the default color for this annotation
	 */
	protected Color getDefaultColor() {
		return null;
	}

	/**
	 * Loads the optional content for this annotation 
	 */
	public void loadOptionalContent() throws PDFException {
		PdfObject oc = annotDict.getResolved("OC"); //$NON-NLS-1$
		if (oc instanceof PdfDictionary) {
			optionalContent = new OptionalContentMembership((PdfDictionary) oc, document.getLayerManager());
			optionalContent.addLayerListener2(this);
		}
	}
	
	public int getRotationAngle() {
		return 0;
	}

	/**
	 * Sets the rotation value for this annotation (default does nothing).
	 * @param rotationAngle the rotation angle for this annotation
	 */
	public void setRotationValue(int rotationAngle) {
		
	}
	
	public AffineTransform getTransform() {
		return new AffineTransform();
	}

	public Rectangle2D getDefaultRect() {
		return null;
	}

	/**
	 * Returns the form drawn under the name "MWFOForm" in the appearance, or the appearance itself
	 * @return the visible content of this annotation
	 */
	public CatalogForm getVisibleContent() {
		CatalogForm mwfo = getAppearanceComponent();
		if (mwfo != null) {
			
			List<?> ch = mwfo.getOperators();
			
			// Only direct children are searched, and when several match, the last one wins.
			for (int j = 0; j < ch.size(); j++) {
				if (ch.get(j) instanceof FormXObject
						&& CharUtils.equalsName(((FormXObject)ch.get(j)).getResourceName(), "MWFOForm")) { //$NON-NLS-1$
					mwfo = ((FormXObject)ch.get(j)).getContent();
				}
			}			
			return mwfo;
		}
		return mwfo;
	}
}

package com.solvalio.pdf.font.cache;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.DetachedRef;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;

/**
 * Utility that bundles together the font dictionary
 * and reference to the font object (if one exists).
 */
public class FontObjectRef {
	/**
	 * Current font loading context.
	 */
	protected FontLoader context;
	
	/**
	 * Indicates this object refers to a direct PdfRef.
	 */
	protected boolean direct;
	
	/**
	 * Font object ref.
	 */
	protected PdfRef directObject;
	
	/**
	 * Font dictionary directly obtained via an object ref.
	 */
	protected PdfDictionary dictionary;

	/**
	 * Constructor
	 * @param context, font loader context.
	 * @param directObject, font object ref, must not be null.
	 */
	public FontObjectRef(FontLoader context, PdfRef directObject) {
		// Exactly one of directObject and dictionary is set, and direct records which one.
		this.context = context;
		this.direct = true;
		this.directObject = directObject;
		this.dictionary = null;
	}
	
	/**
	 * Constructor
	 * @param context, font loader context.
	 * @param dictionary, font dictionary, must not be null.
	 */
	public FontObjectRef(FontLoader context, PdfDictionary dictionary) {
		this.context = context;
		this.direct = false;
		this.dictionary = dictionary;
		this.directObject = null;
	}

	/**
	 * Obtain this font's dictionary.
	 * 
	 * @return - PdfDictionary
	 * @throws PDFException - if the object ref cannot be resolved.
	 */
	public PdfDictionary getDictionary() throws PDFException {
		if (directObject != null) {
			// The reference is resolved on every call. A target that is not a dictionary fails the
			// cast.
			return (PdfDictionary)directObject.resolve();
		}
		return dictionary;
	}
	
	/**
	 * Indicate if this ref is a direct object or not.
	 * 
	 * @return boolean, true if direct, false otherwise.
	 */
	public boolean isDirect() {
		return direct;
	}
	
	/**
	 * If this ref is a direct object, the object ref.  Otherwise
	 * a DetachedRef wrapping the dictionary.
	 * 
	 * @return - PdfRef, a direct object ref. 
	 */
	public PdfRef getObject() {
		if (direct) {
			return directObject;
		}
		// A new DetachedRef wraps the dictionary on each call, so callers always get a PdfRef.
		return new DetachedRef(dictionary);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		
		if (direct) {
			result = prime * result + (directObject == null ? 0 : directObject.hashCode());
			
		} else {
			result = prime * result + (dictionary == null ? 0 : dictionary.hashCode());
		}
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		FontObjectRef other = (FontObjectRef)obj;
		
		// Dictionaries are compared by value, and a PDFException counts as not equal. A
		// dictionary-backed ref never equals a ref-backed one.
		if (dictionary != null) {	
			if (other.dictionary != null) {
				boolean result = false;

				try {
					result = dictionary.equalsValue((PdfObject)other.dictionary);
				
				} catch (PDFException e) {
				}
				return result;
			}
			return false;
		}

		// Two refs with neither field set are equal.
		if (directObject == null) {
			if (other.directObject == null) {
				return true;
			}
			return false;
		}
		
		return directObject.equals(other.directObject);
	}

}

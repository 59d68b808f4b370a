package com.solvalio.pdf.font.cache;

import com.solvalio.text.font.CMapFactory;
import com.solvalio.font.CMapOptions;
import com.solvalio.font.CMapParser;
import com.solvalio.core.fonts.StandardFont;
import com.solvalio.text.font.encoding.BuiltInEncoding;
import com.solvalio.text.font.encoding.Encoding;
import com.solvalio.text.font.encoding.GlyphNames;
import com.solvalio.text.font.program.FontProgram;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.render.fonts.AppFontMetrics;
import com.solvalio.pdf.render.fonts.AwtFontMetrics;
import com.solvalio.pdf.font.program.TrueTypeFont;
import com.solvalio.pdf.text.chars.CharSet;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.FontNameUtils;
import com.solvalio.util.Diagnostics;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.geom.AffineTransform;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FontSource {
	/**
	 * Identifies a font embedded in a document.
	 */
	private PDFFont docFont = null;
	
	/**
	 * Identifies font from the standard 14 collection.
	 */
	private StandardFont standardFont = null;
	
	/**
	 * Identifies a font from the local system.
	 */
	private TrueTypeFont localFont = null;
	
	/**
	 * Identifies a font from the JRes collection.
	 */
	private String appName = null;
	private int appIndex = -1;
	
	/**
	 * Source name strings.
	 */
	public final static String SOURCE_DOC = "DOC";
	public final static String SOURCE_STD14 = "Std14";
	public final static String SOURCE_LOCAL = "Local";
	public final static String SOURCE_JRES = "JRes";
	
	/**
	 * Lazily populated Unicode map for this resource's font.
	 */
	private CharSet unicodeMap = null;
	
	/**
	 * Create FontSource instance for an embedded font.
	 * 
	 * @param docFont
	 */
	public FontSource(PDFFont docFont) {
		this.docFont = docFont;
	}
	
	/**
	 * Create a FontSource that identifies one of the standard 14 fonts.
	 * 
	 */
	public FontSource(StandardFont font) {
		standardFont = font;
	}
	
	/**
	 * Create a FontSource for a local font.
	 * 
	 * @param local - font from local system.
	 */
	public FontSource(TrueTypeFont local) {
		localFont = local;
	}
	
	/**
	 * Identify a font from the JRes collection.
	 * 
	 * @param fontName - name of the font
	 * @param index - index of style variant
	 */
	public FontSource(String fontName, int index) {
		appName = fontName;
		appIndex = index;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		
		if (!(obj instanceof FontSource)) {
			return false;
		}
		
		// Each constructor sets exactly one identifying field. Only fields set on this instance
		// are compared, so a field set only on obj is not checked.
		FontSource rhs = (FontSource)obj;
		
		if (docFont != null && !docFont.equals(rhs.docFont)) {
			return false;
		}
		
		if (localFont != null && !localFont.equals(rhs.localFont)) {
			return false;
		}
		
		if (standardFont != null && !standardFont.equals(rhs.standardFont)) {
			return false;
		}
		
		if (appName != null && (!appName.equals(rhs.appName) || appIndex != rhs.appIndex)) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode() {
		// A single branch contributes to the hash. For a document font with object 12 and
		// generation 0, the hash is 14 + 120 + 0 = 134. An app font at index 0 hashes to 0.
		int hash = 0;
		
		if (standardFont != null) {
			hash = FontRegistry.hashName(standardFont.getFullName());
			
		} else if (docFont != null) {
			PdfRef ref = docFont.getObject();
			hash = 14 + ref.getObjectNumber()*10 + ref.getGeneration();
			
		} else if (localFont != null) {
			hash = -1 * localFont.getFilePath().hashCode();
			
		} else if (appName != null) {
			hash = appIndex * appName.hashCode();
		}
		
		return hash; 
	}
	
	/**
	 * Debugging method.  Print info about a FontSource.
	 * 
	 * @param prefix
	 */
	public void printDebug(String prefix) {
		if (standardFont != null) {
			System.out.printf("%s - %30s, hash=0x%08X\n", prefix, "(std) " + standardFont.getFontName(), hashCode());
			
		} else if (docFont != null) {
			try {
				System.out.printf("%s - %30s, hash=0x%08X\n", prefix, "(doc) " + docFont.getPostScriptName(), hashCode());
				
			} catch (PDFException e) {
			}
			
		} else if (localFont != null) {
			System.out.printf("%s - %30s, hash=0x%08X\n", prefix, "(loc) " + localFont.getFilePath(), hashCode());
			
		} else if (appName != null) {
			System.out.printf("%s - %30s (%d), hash=0x%08X\n", prefix, "(app) " + appName, appIndex, hashCode());
		}
	}
	
	/**
	 * Get name of this font's origin.
	 * 
	 * @return String naming font source, one of:  Doc|Std14|JRes|Local
	 */
	public String getSourceName() {
		if (docFont != null) {
			return SOURCE_DOC;
			
		} else if (standardFont != null) {
			return SOURCE_STD14;
			
		} else if (localFont != null) {
			return SOURCE_LOCAL;
			
		} else if (appName != null) {
			return SOURCE_JRES;
		}
		return "*Unknown*";
	}
	
	/**
	 * Indicate if FontSource represents a font found on the local
	 * system.
	 * 
	 * @return boolean, true if on local system false otherwise.
	 */
	public boolean isLocal() {
		if (localFont != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Indicate if FontSource represents a font embedded in the
	 * document.
	 * 
	 * @return boolean, true if embedded false otherwise.
	 */
	public boolean isDocument() {
		if (docFont != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Indicate if FontSource represents one of the standard 14
	 * fonts.
	 * 
	 * @return boolean, true if standard font false otherwise.
	 */
	public boolean isStandard() {
		if (standardFont != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Indicate if FontSource represents a bundled resource.
	 * 
	 * @return boolean, true if bundled resource false otherwise.
	 */
	public boolean isAppSource() {
		if (appName != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return the locally installed font connection.
	 * 
	 * @return TrueTypeFont
	 */
	public TrueTypeFont getLocalFont() {
		return localFont;
	}
	
	/**
	 * Return document embedded font object
	 * 
	 * @return PDFFont
	 */
	public PDFFont getDocumentFont() {
		return docFont;
	}
	
	/**
	 * Return info about a font from the standard 14
	 * 
	 * @return StandardFont
	 */
	public StandardFont getStandardFont() {
		return standardFont;
	}
	
	/**
	 * Return app's resource name.
	 * 
	 * @return String
	 */
	public String getAppName() {
		return appName;
	}
	
	/**
	 * If a quality font, return index of the applicable JRes font.
	 * 
	 * @return JRes index
	 */
	public int getAppIndex() {
		return appIndex;
	}
	
	/**
	 * Return name of the font.  If it is an embedded font, return the
	 * post script name.
	 * 
	 * @return String, font's name
	 */
	public String getFontName() {
		if (docFont != null) {
			try {
				return docFont.getPostScriptName();
			} catch (PDFException e1) {
			}
			
		} else if (standardFont != null) {
			return standardFont.getFontName();
			
		} else if (localFont != null) {
			return localFont.getFullName();
		}
		return null;
	}
	
	@Override
	public String toString() {
		return getUniqueName();
	}
	
	/**
	 * Return name unique to this font.  If font is a doc font, return
	 * the Base Font name of the PDF font.
	 * If font is a standard font, return the full name of the font.
	 * If font is a local font, return the local font's full name.
	 * 
	 * @return String, unique name for this font
	 */
	public String getUniqueName() {
		if (docFont != null) {
			try {
				return docFont.getBaseFontName();
			} catch (PDFException e) {
			}
		} else if (standardFont != null) {
			return standardFont.getFullName();
		} else if (localFont != null) {
			return localFont.getFullName();
		}
		return null;
	}
	
	/**
	 * Return font's family name
	 * 
	 * @return String, this font's family name
	 */
	public String getFamilyName() {
		if (docFont != null) {
			try {
				return docFont.getFamilyName();
			} catch (PDFException e) {
			}
		}
		if (standardFont != null) {
			return standardFont.getFamilyName();
		}
		if (localFont != null) {
			return localFont.getFamilyName();
		}
		return null;	
	}
	
	/**
	 * Return set of name variants that may be useful in rendering a font source.
	 * 
	 * @return Set<String> of names.
	 */
	public Set<String> getNameAliases() {
		Set<String> names = new HashSet<String>();
		
		if (docFont != null) {
			try {
				names.add(docFont.getPostScriptName());
				names.add(docFont.getFamilyName());
				
				names.add(FontNameUtils.normalize(docFont.getPostScriptName()));
				
				PdfDictionary dict = docFont.getDictionary();
				PdfDictionary descriptor = null;
				PdfObject subtype = dict.getResolved("Subtype");
				// The descriptor of a Type0 font is in its first descendant font.
				if (subtype != null && subtype.equalsString("Type0")) {
					/**
					 * Type0 fonts are embedded in the 1st descendent font.
					 */
					PdfArray descendants = (PdfArray)dict.getResolved("DescendantFonts");
					PdfDictionary descFont = (PdfDictionary)descendants.getResolved(0);
					descriptor = (PdfDictionary)descFont.getResolved("FontDescriptor");
					
				} else {
					descriptor = (PdfDictionary)dict.getResolved("FontDescriptor");
				}
				
				if (descriptor != null) {
					CMapOptions opts = new CMapOptions(descriptor);
					names.add(opts.getBaseFontName());
					names.add(opts.getFamilyName());
				}
			} catch (PDFException e) {
			}
		}
		if (standardFont != null) {
			names.add(standardFont.getFontName());
			names.add(standardFont.getFullName());
			names.add(standardFont.getFamilyName());
		}
		if (localFont != null) {
			// A local font answers with a copy of its own name list, so the null removal below
			// does not apply to it.
			return new HashSet<String>(localFont.getNames());
		}
		// Name getters can return null, so the one null entry a HashSet allows is dropped here.
		names.remove(null);
		
		return names;
	}
	
	/**
	 * Check if font name indicates a bold font.
	 * 
	 * @return boolean, true if font is a bold variant.
	 */
	public boolean isBold() {
		if (docFont != null) {
			// If reading the flags throws, the standard and local checks that follow are null for
			// a document source, so the result is false.
			try {
				if ((docFont.getFlags() & 1) == 1) {
					return true;
				}
				return false;
			} catch (PDFException e) {
			}
		}
		if (standardFont != null) {
			// The match ignores case and needs "bold" in the full name.
			return standardFont.getFullName().toLowerCase().contains("bold");
		}
		if (localFont != null) {
			return localFont.isBold();
		}
		return false;
	}
	
	/**
	 * Indicate if font is italic, either italic or oblique.
	 * 
	 * @return boolean, true if font is italic or oblique.
	 */
	public boolean isItalic() {
		if (docFont != null) {
			try {
				if ((docFont.getFlags() & 2) == 2) {
					return true;
				}
				return false;
			} catch (PDFException e) {
			}
		}
		if (standardFont != null) {
			if (standardFont.getFullName().toLowerCase().contains("italic") || standardFont.getFullName().toLowerCase().contains("oblique")) {
				return true;
			}
			return false;
		}
		if (localFont != null) {
			return localFont.isItalic();
		}
		return false;
	}
	
	/**
	 * Indicate if font source is using fallback charset.  Fallback character set
	 * is used when specific font and encoding character sets are unknown.
	 * 
	 * @return boolean, true if font source is using fallback character set.
	 */
	public boolean isFallbackCharset() {
		if (localFont != null) {
			return localFont.isFallbackCharset();
		} else if (standardFont != null) {
			return false;
		} else if (docFont != null) {
			CharSet uniMap = getUnicodeMap();
			// A one-byte map that still contains U+FFFD is treated as a document font with no
			// usable charset.
			if (uniMap.getByteCount() == 1 && uniMap.containsChar('\ufffd')) {
				return true;
			}
			return false;
		} else if (appName != null) {
			return true;
		}
		return false;
	}
	
	/** 
	 * Update Unicode map to only include codes present in embedded font's Widths array.
	 * 
	 * @param unicodeMap, CharSet of embedded font.
	 * @param fontDict, font's PdfDictionary.
	 * @return restricted CharSet.
	 * @throws PDFException 
	 */
	private CharSet restrictEncoding(CharSet unicodeMap, PdfDictionary fontDict) throws PDFException {
		/**
		 * Populate a set of all the char codes in unicode map.
		 */
		Set<Integer> unicodeCodes = new HashSet<Integer>();
		
		for (int rangeIdx = 0; rangeIdx < unicodeMap.getRangeCount(); ++rangeIdx) {
			char[] range = unicodeMap.getRange(rangeIdx);
			// Ranges are inclusive at both ends, so a range of 0x41..0x43 adds three codes.
			for (int c = range[0]; c <= range[1]; ++c) {
				unicodeCodes.add(new Integer(c));
			}
		}
		
		/**
		 * Obtain the font's encoding.
		 */
		PdfObject encodingObj = fontDict.getResolved("Encoding");
		Encoding charTable = null;
		
		if (encodingObj == null) {
			/**
			 * No Encoding entry.  Use PDFDocEncoding.
			 */
			charTable = Encoding.forName("PDFDocEncoding");
			
		} else if (encodingObj instanceof PdfName) {
			// A name entry picks the encoding by its name, for example WinAnsiEncoding.
			charTable = Encoding.forName(encodingObj.asString());
			
		} else if (encodingObj instanceof PdfDictionary) {
			// A dictionary encoding is resolved from the BaseFont name and the font program's own
			// encoding. That encoding stays null when the document font has no program.
			String psName = fontDict.getResolved("BaseFont").asString();
			FontProgram fp = docFont.getGlyphSet();
			Encoding gsEncoding = null;
			if (fp != null) {
				gsEncoding = fp.getEncoding();
			}
			charTable = FontBase.selectEncoding(psName, fontDict, gsEncoding, fp);
		}
		
		/**
		 * Process the Widths array, keep only codes with width > 0.
		 */
		PdfArray widths = (PdfArray)fontDict.getResolved("Widths");
		PdfInteger first = (PdfInteger)fontDict.getResolved("FirstChar");
		int firstChar = first != null ? first.intValue() : 0;
		
		PdfInteger last = (PdfInteger)fontDict.getResolved("LastChar");
		int lastChar = last != null ? last.intValue() : 255;
		
		Set<Integer> widthCharCodes = new HashSet<Integer>();
		Integer encoding;
		int w;
		Integer iCode;
		
		// A code is kept only if the encoding maps it, the Unicode map contains it, and its width
		// is non-zero. Widths is indexed from FirstChar, so with FirstChar 32, code 65 reads entry
		// 33. Missing FirstChar and LastChar default to 0 and 255.
		for (w = firstChar; w <= lastChar; ++w) {
			iCode = new Integer(w);
			encoding = charTable.indexOf((char)w);
			
			if (-1 != encoding && unicodeCodes.contains(iCode)) {
				if (0 != widths.getResolved(w - firstChar).intValue()) {
					widthCharCodes.add(iCode);
				}
			}
		}
		
		/**
		 * Build an array for CharSet.
		 */
		int[] codes = new int[widthCharCodes.size()];
		w = 0;
		
		Iterator<Integer> it = widthCharCodes.iterator();
		while (it.hasNext()) {
			codes[w] = it.next().intValue();
			w++;
		}
		
		return new CharSet(codes);
	}
	
	/**
	 * Return a CharSet for this font source.
	 * 
	 * @return CharSet mapping raw char codes to Unicode.
	 */
	public CharSet getUnicodeMap() {
		// The computed map is cached; later calls return it without recomputing.
		if (unicodeMap != null) {
			return unicodeMap;
		}
		
		if (docFont != null) {
			try {
				CharSet uMap;
				
				// These start as empty strings so the Adobe/ordering tests below can run when
				// CIDSystemInfo is absent.
				String registry = "";
				String ordering = "";
				boolean isAdobeCJK = false;
				
				PdfDictionary fontDict = docFont.getDictionary();
				PdfDictionary descriptor;
				CMapOptions opts;
				
				// Simple fonts carry their FontDescriptor directly. Composite fonts carry it in
				// the first DescendantFonts entry.
				if (docFont.isSimpleFont()) {
					descriptor = (PdfDictionary)fontDict.getResolved("FontDescriptor");
					// A simple font without a descriptor borrows the standard 14 font matching its
					// family, bold and italic traits. If there is no match, it gets an empty map.
					if (descriptor == null) {
						/**
						 * Without a FontDescriptor, look for the font among the
						 * standard 14 fonts.
						 */
						FontSet std14 = FontSet.forSource(SOURCE_STD14);
						FontSource source = std14.findFont(getFamilyName(), isBold(), isItalic(), null, true);
						if (source != null) {
							unicodeMap = source.getUnicodeMap();
							return unicodeMap;
							
						} else {
							uMap = new CharSet((int[])null);
							unicodeMap = uMap;
							return unicodeMap;
						}
					}
					opts = FontBase.parseDescriptor(descriptor);
					
				} else {
					/**
					* The FontDescriptor for a composite font is in the descendent font.
					*/
					PdfArray descendants = (PdfArray)fontDict.getResolved("DescendantFonts");
					PdfObject descFont = descendants.getResolved(0);
		
					PdfDictionary ddict = (PdfDictionary)descFont;
					descriptor = (PdfDictionary)ddict.getResolved("FontDescriptor");
					opts = FontBase.parseDescriptor(descriptor);
					if (opts == null) {
						System.out.println("ISSUE - Composite font without FontDescriptor");
						uMap = new CharSet((int[])null);
						unicodeMap = uMap;
						return unicodeMap;
					}
					/**
					 * Check for CIDSystemInfo in descendant font.
					 */
					PdfDictionary cidSysInfo = (PdfDictionary)ddict.getResolved("CIDSystemInfo");
					
					if (cidSysInfo != null) {
						registry = cidSysInfo.getString("Registry");
						ordering = cidSysInfo.getString("Ordering");
					}
					
					if (registry.equals("Adobe")) {
						if (ordering.equals("Japan1") || ordering.equals("GB1")
						|| ordering.equals("CNS1") || ordering.equals("Korea1")) {
							isAdobeCJK = true;
						}
					}
				}
		
				FontFileInfo ffi = FontFileInfo.fromDescriptor(opts);
				
				// For a font that is not embedded, the local system's map is used. Simple fonts
				// then narrow it to the codes in their own Widths and Encoding, since
				// restrictEncoding reads Widths, FirstChar and LastChar from the font dictionary.
				if (!ffi.isEmbedded()) {
					/**
					 * Font not embedded.  Check if font is available locally.
					 */
					FontSet localLookup = FontSet.forSource(SOURCE_LOCAL);
					FontSource source = localLookup.findFont(getFamilyName(), isBold(), isItalic(), null, true);
					if (source != null) {
						uMap = source.getUnicodeMap();
						if (docFont.isSimpleFont() && uMap.getRangeCount() > 0) {
							unicodeMap = restrictEncoding(uMap, fontDict);
							return unicodeMap;
							
						} else {
							unicodeMap = uMap;
							return unicodeMap;
						}
						
					} else {
						uMap = new CharSet((int[])null);
						unicodeMap = uMap;
						return unicodeMap;
					}
				}	
				PdfStream cidSet = (PdfStream)descriptor.getResolved("CIDSet");
				String charSet = descriptor.getString("CharSet");
				PdfStream toUnicodeStream = (PdfStream)fontDict.getResolved("ToUnicode");
				char[] rawChars = new char[1];
				
				// Sources are tried in order: CIDSet (only for Adobe CJK orderings), CharSet, the
				// glyph set for kind 0, then ToUnicode. A step that yields no codes falls through
				// to the next one, and the last fallback is an empty map.
				if (cidSet != null && isAdobeCJK) {
					if (Diagnostics.isTraceEnabled()) {
						System.out.println("TRACE - Unicodes from Adobe CIDSet");
					}
					
					CMapParser cmap = CMapFactory.forOrdering(registry, ordering);
					int cid = 0;
					byte[] bits = cidSet.getRawData();
					Set<Integer> uniCodes = new HashSet<Integer>();
					Iterator<Integer> it;
					// The CIDSet stream is a bitmap read high bit first: bit 7 of byte 0 is CID 0
					// and bit 0 of byte 1 is CID 15. For example, a first byte of 0xA0 marks CIDs
					// 0 and 2.
					for (int b, m, i = 0; i < bits.length; ++i) {
						// Masking gives the byte's unsigned value 0..255, so each bit test reads
						// the byte as stored.
						b = bits[i] & 0xff;
						
						for (m = 7; m >= 0; --m) {
							if ((1 << m & b) > 0) {
								/**
								 * Convert this CID to matching Unicode.
								 */
								rawChars[0] = (char)cid;
								String u = cmap.decodeChars(rawChars, true);
								if (u != null && u.length() > 0) {
									uniCodes.add(new Integer(u.charAt(0)));
								}
							}
							// The CID advances for every bit, set or not, so it always equals byte
							// index * 8 + (7 - m).
							cid++;
						}
					}
					if (uniCodes.size() > 0) {
						/**
						 * Build an int array of unicode codes.
						 */
						int[] intCodes = new int[uniCodes.size()];
						
						int b = 0;
						it = uniCodes.iterator();
						while (it.hasNext()) {
							intCodes[b] = ((Integer)it.next()).intValue();
							b++;
						}
						
						uMap = new CharSet(intCodes);
						unicodeMap = uMap;
						return unicodeMap;
					}
				}
				
				if (charSet != null) {
					/**
					 * Process CharSet to generate Unicode map.
					 */
					boolean name = false;
					String gName = "";
					char ch;
					int c;
					Integer gCode;
					Set<Integer> uniCodes = new HashSet<Integer>();
					
					// CharSet is a run of '/'-prefixed glyph names such as "/A/B/space".
					// Characters before the first '/' are skipped, and every other non-'/'
					// character is appended to the current name. Names unknown to GlyphNames add
					// nothing.
					for (c = 0; c < charSet.length(); ++c) {
						ch = charSet.charAt(c);
						if (name) {
							if (ch == '/') {
								/**
								 * Process current glyph name.
								 */
								gCode = GlyphNames.lookupCode(gName);
								if (gCode != null) {
									uniCodes.add(gCode);
								}
								gName = "";
							
							} else {
								/**
								 * Add chars to current glyph name.
								 */
								gName += ch;
							}
							
						} else {
							if (ch == '/') {
								/**
								 * Start of a new glyph name.
								 */
								name = true;
								gName = "";
							}
						}
					}
					// The last name has no closing '/', so it is looked up here after the loop.
					if (!gName.isEmpty()) {
						if (GlyphNames.lookupCode(gName) != null) {
							uniCodes.add(GlyphNames.lookupCode(gName));
						}
					}
					
					if (uniCodes.size() > 0) {
						/**
						 * Build an int array of unicode codes.
						 */
						int[] intCodes = new int[uniCodes.size()];
						
						c = 0;
						Iterator<Integer> it = uniCodes.iterator();
						while (it.hasNext()) {
							intCodes[c] = ((Integer)it.next()).intValue();
							c++;
						}
						uMap = new CharSet(intCodes);
						unicodeMap = uMap;
						return unicodeMap;
					}
				}
				
				// Only kind 0 takes the glyph set's map, and only simple fonts with a non-empty
				// map return here after restriction. Other cases go on to ToUnicode.
				if (ffi.getKind() == 0) {
					/**
					 * Use the Unicode map of the font's glyph set.
					 */
					unicodeMap = docFont.getGlyphSet().getUnicodeMap();
					/**
					 * Is it a simple font that requires a Unicode map restricted to the
					 * codes described by the Widths array?
					 */
					if (docFont.isSimpleFont() && unicodeMap.getRangeCount() > 0) {
						unicodeMap = restrictEncoding(unicodeMap, fontDict);
						return unicodeMap;
					}
				}
				if (toUnicodeStream != null) {
					// A null mapping from the ToUnicode stream falls through to the empty map
					// below.
					unicodeMap = new CMapParser(toUnicodeStream, false).getMapping();
					if (unicodeMap != null) {
						return unicodeMap;
					}
				} 
				
				if (Diagnostics.isTraceEnabled()) {
					System.out.printf("WARNING - Couldn't find Unicode info for font:  %s\n", fontDict.getString("BaseFont"));
				}
				unicodeMap = new CharSet((int[])null);
					
			} catch (Exception e) {
				System.out.printf("\t%s:  msg = %s\n", e.getClass().getSimpleName(), e.getMessage());
				e.printStackTrace();
				unicodeMap = new CharSet((int[])null);
			}
		}
		if (standardFont != null) {
			/**
			 * Create CharSet based on builtin/winansi, symbol or dingbats encoding.
			 */
			Set<Integer> iSet = new HashSet<Integer>();
			// Symbol and ZapfDingbats use their own 256-entry tables. Every other standard font
			// gets the union of the Standard and WinAnsi tables, and the set drops Unicode values
			// that appear in both.
			if (standardFont.getFullName().contains("Symbol")) {
				char[] builtin = BuiltInEncoding.forName("Symbol").getCharTable();
				for (int c = 0; c <= 0x00ff; ++c) {
					iSet.add(new Integer(builtin[c]));
				}
			} else if (standardFont.getFullName().contains("Zapf")) {
				char[] builtin = BuiltInEncoding.forName("ZapfDingbats").getCharTable();
				for (int c = 0; c <= 0x00ff; ++c) {
					iSet.add(new Integer(builtin[c]));
				}
			} else {
				char[] builtin = BuiltInEncoding.forName("StandardEncoding").getCharTable();
				for (int c = 0; c <= 0x00ff; ++c) {
					iSet.add(new Integer(builtin[c]));
				}
				char[] winAnsi = BuiltInEncoding.forName("WinAnsiEncoding").getCharTable();
				for (int c = 0; c <= 0x00ff; ++c) {
					iSet.add(new Integer(winAnsi[c]));
				}
			}
			int[] codes = new int[iSet.size()];
			int i = 0;
			Iterator<Integer> it = iSet.iterator();
			while (it.hasNext()) {
				codes[i] = it.next().intValue();
				i++;
			}
			CharSet uMap = new CharSet(codes);
			unicodeMap = uMap;
		}
		if (localFont != null) {
			unicodeMap = localFont.getUnicodeMap();
		}
		if (appName != null) {
			/**
			 * JRes font maps only the replacement character.
			 */
			int[] unknown = new int[1];
			unknown[0] = 0xfffd;
			CharSet uMap = new CharSet(unknown);
			unicodeMap = uMap;
		}
		
		return unicodeMap;
	}
	
	/**
	 * Create a AWT Font for this font source.  For a font embedded
	 * in a document return a docFont's awtFont.  Otherwise create
	 * a DescriptorFont.
	 * 
	 * @param size, desired point size of the font.
	 * @return Font
	 */
	public Font createAwtFont(float size) {
		if (docFont != null) {
			try {
				// A PDFException gives null rather than an exception.
				return docFont.createRun(size);
			} catch (PDFException e) {
				return null;
			}
		}
		return new DescriptorFont(this, size);
	}
	
	/**
	 * Obtain AWT font metrics for this font.
	 * 
	 * @param fontSize
	 * @param txForm, transform matrix to apply to glyph outlines.
	 * @param awtFont, AWT font.
	 * @return AWT FontMetrics
	 */
	public FontMetrics getFontMetrics(float fontSize, AffineTransform txForm, Font awtFont) {
		
		if (docFont != null) {
			// Standard Latin document fonts take registry metrics keyed by their BaseFont name,
			// which is what getUniqueName returns here.
			if (docFont.isStandardLatinFont()) {
				/**
				 * If possible, use a Std14 font.
				 */
				return FontRegistry.getMetrics(getUniqueName(), fontSize);
			}
			if (awtFont == null) {
				awtFont = createAwtFont(fontSize);
			}
			return new PdfFontMetrics(docFont, fontSize, txForm, awtFont);
				
		} else if (standardFont != null) {
			/**
			 * Create metrics based on Std14 font.
			 */
			return FontRegistry.getMetrics(getUniqueName(), fontSize);
			
		} else if (localFont != null) {
			/**
			 * Create AWT font and build up metrics from glyphs.
			 */
			Font awtFont2d = createAwtFont(fontSize);
			return new AwtFontMetrics(awtFont2d);
			
		} else if (appName != null) {
			return new AppFontMetrics(this, fontSize);
		}
		return null;
	}
	
	/**
	 * Load the font described by a font source.
	 * 
	 * @param loader
	 * @param mode
	 * @param chars
	 * @param incomplete
	 * @return FontSource for the loaded document font
	 * @throws PDFException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static FontSource loadFontSource(FontLoader loader, FontLoadMode mode, 
		Set<Character> chars, FontSource incomplete) 
		throws PDFException, FileNotFoundException, IOException {
		
		// A document source is already loaded, so it is rewrapped without any registry call.
		if (incomplete.docFont != null) {
			return new FontSource(incomplete.docFont);
		}

		FontRegistry registry = loader.getFontRegistry();
		String typeString = FontRegistry.joinChars(chars);

		PDFFont font = null;
		
		if (incomplete.standardFont != null) {
			int hash = FontRegistry.hashName(incomplete.standardFont.getFullName());
			// NAME_ONLY loads by name with the requested characters joined into one string. Other
			// modes pass the mode, and local files also pass the character set.
			if (mode.getMode() == FontLoadMode.NAME_ONLY) {
				font = registry.loadStandardFont(hash, typeString);
				
			} else {
				font = registry.loadStandardFont(hash, mode, null);
			}
		
		} else if (incomplete.localFont != null) {
			if (mode.getMode() == FontLoadMode.NAME_ONLY) {
				font = registry.loadNamedFont(incomplete.localFont.getFullName(), typeString);
				
			} else {
				font = registry.loadFileFont(incomplete.localFont.getFilePath(), 
					incomplete.localFont.getFaceIndex(), mode, chars);
			}
			
		} else if (incomplete.appName != null) {
			font = registry.loadAppFont(incomplete.appName, incomplete.appIndex, mode, null);
		}
		
		// If incomplete has no identifying field set, font stays null. The result then has no
		// source and reports "*Unknown*".
		return new FontSource(font);
	}

}

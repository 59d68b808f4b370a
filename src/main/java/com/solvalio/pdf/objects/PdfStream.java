package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.filters.ASCII85InputStream;
import com.solvalio.pdf.filters.ASCIIHexInputStream;
import com.solvalio.pdf.filters.CCITTFilter;
import com.solvalio.pdf.filters.FlateFilter;
import com.solvalio.pdf.filters.LZWDecoder;
import com.solvalio.pdf.filters.LZWFilter;
import com.solvalio.pdf.filters.RunLengthInputStream;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.xml.RenderState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;

/**
 * A PDF stream object
 */
public class PdfStream extends PdfDictionary {
	/**
	 * the filter key
	 */
	private static final String FILTER_KEY = "filter"; //$NON-NLS-1$
	
	/**
	 * The filter name for Flate decode filter
	 */
	public static final String FLATE_DECODE = "FlateDecode"; //$NON-NLS-1$
	
	/**
	 * The abbreviated filter name for Flate decode filter
	 */
	public static final String FLATE_DECODE_ABBR = "Fl"; //$NON-NLS-1$
	
	/**
	 * The filter name for ascii 85 filter
	 */
	public static final String ASCII85_DECODE = "ASCII85Decode"; //$NON-NLS-1$
	
	/**
	 * The abbreviated filter name for ascii 85 filter
	 */
	public static final String ASCII85_ABBR = "A85"; //$NON-NLS-1$
	
	/**
	 * The filter name for ascii hex decode filter
	 */
	public static final String ASCII_HEX_DECODE = "ASCIIHexDecode"; //$NON-NLS-1$
	
	/**
	 * The abbreviated filter name for ascii hex decode filter
	 */
	public static final String ASCII_HEX_ABBR = "AHx"; //$NON-NLS-1$
	
	/**
	 * The filter name for LZW filter
	 */
	public static final String LZW_DECODE_KEY = "lzwdecode"; //$NON-NLS-1$
	
	/**
	 * The abbreviated filter name for LZW filter
	 */
	public static final String LZW_ABBR = "LZW"; //$NON-NLS-1$
	
	/**
	 * The filter name for CCITT filter
	 */
	public static final String CCITT_FAX_DECODE = "ccittfaxdecode"; //$NON-NLS-1$
	
	/**
	 * The abbreviated filter name for CCITT filter
	 */
	public static final String CCITT_ABBR = "CCF"; //$NON-NLS-1$
	
	/**
	 * The filter name for RunLengthDecode filter
	 */
	public static final String RUN_LENGTH_DECODE = "RunLengthDecode"; //$NON-NLS-1$
	
	/**
	 * The abbreviated filter name for RunLengthDecode filter
	 */
	public static final String RUN_LENGTH_ABBR = "RL"; //$NON-NLS-1$
	
	/**
	 * The filter name for Crypt filter
	 */
	public static final String CRYPT = "Crypt"; //$NON-NLS-1$
	
	/**
	 * The filter name for DCT filter
	 */
	public static final String DCT_DECODE = "DCTDecode"; //$NON-NLS-1$
	
	/**
	 * The abbreviated filter name for DCT filter
	 */
	public static final String DCT_ABBR = "DCT"; //$NON-NLS-1$
	
	/**
	 * The filter name for JPX decode filter
	 */
	public static final String JPX_DECODE = "JPXDecode"; //$NON-NLS-1$
	
	/**
	 * The filter name for JBIG2 decode filter
	 */
	public static final String JBIG2_DECODE = "JBIG2Decode"; //$NON-NLS-1$
	
	/**
	 * The key for filter params
	 */
	public static final String DECODE_PARMS = "decodeparms"; //$NON-NLS-1$
	
	/**
	 * the way to locate the stream data
	 */
	protected StreamSource source;
	
	/**
	 * CR-LF marker to be written before end stream
	 */
	private static final byte[] LINE_END = new byte[] {13, 10};
	
	/**
	 * Creates an empty PDF stream object
	 */
	public PdfStream() {
	}
	
	/**
	 * Promotes the given dictionary object to a stream without a
	 * stream source.
	 * @param dict the dictionary to be promoted to a stream object
	 */
	public PdfStream(PdfDictionary dict) {
		// The maps are shared with the given dictionary rather than copied, so later changes
		// through either object are seen by both.
		this.objects = dict.objects;
		this.lowerCaseIndex = dict.lowerCaseIndex;
		// Runs after the maps are shared so that each DirectValue entry is handed this stream, not
		// the original dictionary.
		resolveReferences();
	}
	
	/**
	 * Promotes the given dictionary into a stream object using the given
	 * stream source to locate the data.
	 * @param dict the dictionary object
	 * @param source the source of the stream
	 */
	public PdfStream(PdfDictionary dict, StreamSource source) {
		this.objects = dict.objects;
		this.lowerCaseIndex = dict.lowerCaseIndex;
		this.source = source;
		resolveReferences();
	}
	
	/**
	 * Resolves values which are instanceof DirectValue.
	 */
	private void resolveReferences() {
		Enumeration<PdfObject> values = objects.elements();
		while (values.hasMoreElements()) {
			PdfObject obj = values.nextElement();
			if (obj instanceof DirectValue)
				((DirectValue) obj).resolve(this);
		}
	}
	
	/**
	 * Sets the raw stream data.
	 * @param buf the raw stream data
	 */
	public void setRawData(byte buf[]) {
		// Only Length is updated; any existing Filter entry is kept, so the bytes must already
		// match the filters the dictionary names.
		source = new ByteArraySource(buf);
		put("Length", new PdfInteger(buf.length)); //$NON-NLS-1$
		updateState();
	}

	/**
	 * Sets the raw stream data and indicates what filter this buffer has been
	 * encoded with.
	 * @param buf the raw stream data
	 * @param filterName the name of the filter that's used to encode this data
	 */
	public void setEncodedData(byte buf[], String filterName) {
		// The previous filter chain is replaced by this single filter. Its DecodeParms belonged to
		// the old chain and would be misapplied, so they are removed.
		source = new ByteArraySource(buf);
		put("Length", new PdfInteger(buf.length)); //$NON-NLS-1$
		put("Filter", new PdfName(filterName)); //$NON-NLS-1$
		removeIgnoreCase("DecodeParms"); //$NON-NLS-1$
		updateState();
	}

	/**
	 * Deflates the given byte array.
	 * @param buf the byte data to be deflated
	 * @return the deflated data
	 * @throws PDFException if an error occurs while deflating.
	 */
	private byte[] deflate(byte buf[]) throws PDFException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// A default DeflaterOutputStream writes zlib-wrapped data. finish() flushes the
			// remaining compressed bytes into baos without closing it; without that call the
			// output would be truncated.
			DeflaterOutputStream output = new DeflaterOutputStream(baos);
			output.write(buf);
			output.finish();
			return baos.toByteArray();
		} catch (IOException ex) {
			throw new PDFException("Error deflating stream."); //$NON-NLS-1$
		}
	}

	/**
	 * Deflates the given byte array and sets it as the Flate encoded raw data.
	 * @param buf the data to be deflated and set
	 * @throws PDFException if an error occurs while deflating.
	 */
	public void setFlateData(byte buf[]) throws PDFException {
		setEncodedData(deflate(buf), PdfStream.FLATE_DECODE);
	}
	
	//@inheritDoc
	public void encryptValues(CryptContext cryptContext, int objectNumber, int generation) throws PDFException {
		PdfObject o = getResolved("Type"); //$NON-NLS-1$
		if (o != null && o.equalsString("XRef")) // do not encrypt xref descriptor values //$NON-NLS-1$
			return;
		if (!cryptContext.encrypts(this)) // metadata kept plain by EncryptMetadata false
			return;
		// The dictionary values are still encrypted when a Crypt filter is present; only the
		// stream data is left to that filter.
		super.encryptValues(cryptContext, objectNumber, generation);
		o = getResolved(FILTER_KEY);
		if (o != null) {
			if (o instanceof PdfArray) {
				PdfArray array = (PdfArray) o;
				// When a Crypt filter appears anywhere in the chain, the source is given no
				// decryptor and its bytes are read unchanged.
				for (int i = 0; i < array.size(); i++) { // search for Crypt filter
					if (array.getResolved(i).equalsString(PdfStream.CRYPT))
						return;
				}
			} else if (o instanceof PdfName){
				if (o.equalsString(PdfStream.CRYPT))
					return;
			}
		}
		// Later reads from the source go through this algorithm, keyed by this object's number and
		// generation.
		source.setDecryptor(cryptContext.getAlgorithm(), objectNumber, generation);
	}
	
	/**
	 * Opens the stream up to the given filter.
	 * @param filterKey the filter key indicating where to stop
	 * @return the input stream
	 * @throws PDFException if the given stream doesn't have the given filter
	 */
	public InputStream openUntilFilter(String filterKey) throws PDFException {
		PdfObject filter = getResolved(FILTER_KEY);
		if (filter == null)
			throw new PDFException("Stream does not contain filter: " + filterKey); //$NON-NLS-1$
		// A single matching filter name means no decoding is needed. For Filter [/ASCII85Decode
		// /DCTDecode], asking for "DCTDecode" returns the data with only ASCII85 removed.
		if (filter.equalsString(filterKey)) {
			return source.openStream(CharUtils.toInt(getResolved("Length"))); //$NON-NLS-1$
		} else if (filter instanceof PdfArray) {
			InputStream in = source.openStream(CharUtils.toInt(getResolved("Length"))); //$NON-NLS-1$
			PdfArray array = (PdfArray) filter;
			for (int i = 0; i < array.size(); i++) {
				// Every array entry must be a name; any other entry raises a ClassCastException.
				PdfName name = (PdfName) array.getResolved(i);
				if (name.equalsString(filterKey))
					return in;
				in = applyFilter(name.getValue(), in, getDecodeParams(i));
			}
			throw new PDFException("Stream does not contain filter: " + filterKey); //$NON-NLS-1$
		}
		// This is also reached when the filter is a single name that differs from filterKey.
		throw new PDFException("Stream does not contain filter: " + filterKey); //$NON-NLS-1$
	}
	
	/**
	 * Gets the raw data of this stream.
	 * @return the raw data
	 * @throws PDFException if an exception occurs while reading the data.
	 */
	public byte[] getRawData() throws PDFException {
		// The bytes are still encoded by every filter in the chain; only source-level decryption
		// has been applied.
		return source.readBytes(CharUtils.toInt(getResolved("Length"))); //$NON-NLS-1$
	}
	
	/**
	 * Gets the byte array until the given filter is applied.
	 * @param filterKey the key name of the filter
	 * @return the byte array up the the given filter.
	 * @throws PDFException if the given filter in not used on this stream.
	 */
	public byte[] getDataUntilFilter(String filterKey) throws PDFException {
		PdfObject filter = getResolved(FILTER_KEY);
		if (filter == null)
			throw new PDFException("Stream does not contain filter: " + filterKey); //$NON-NLS-1$
		if (filter.equalsString(filterKey)) {
			return source.readBytes(CharUtils.toInt(getResolved("Length"))); //$NON-NLS-1$
		} else if (filter instanceof PdfArray) {
			PdfArray array = (PdfArray) filter;
			byte[] data = source.readBytes(CharUtils.toInt(getResolved("Length"))); //$NON-NLS-1$
			for (int i = 0; i < array.size(); i++) {
				PdfName name = (PdfName) array.getResolved(i);
				if (name.equalsString(filterKey) )
					return data;
				data = applyFilterToBytes(name.getValue(), data, getDecodeParams(i));
			}
			throw new PDFException("Stream does not contain filter: " + filterKey); //$NON-NLS-1$
		}
		throw new PDFException("Stream does not contain filter: " + filterKey); //$NON-NLS-1$
	}
	
	/**
	 * Checks to see if the given filter is the last filter in the list of filters.
	 * @param filterKey the key name of the filter
	 * @return true if this filter is the last filter in the list. False otherwise
	 * @throws PDFException if an exception occurs while comparing the filters
	 */
	public boolean isLastFilter(String filterKey) throws PDFException {
		// A stream with no filter, or with an empty filter array, is never reported as ending with
		// the given filter.
		PdfObject filter = getResolved(FILTER_KEY);
		if (filter == null)
			return false;
		
		if (filter instanceof PdfArray) {
			PdfArray array = (PdfArray) filter;
			if (array.size() == 0)
				return false;
			PdfObject o = array.getResolved(array.size() - 1);
			return o.equalsString(filterKey);
		} else if (filter instanceof PdfName) {
			return filter.equalsString(filterKey);
		}
		throw new PDFException("Invalid stream filter."); //$NON-NLS-1$
	}
	
	/**
	 * The decoded data as text (PDFDocEncoding, or UTF-16 with a byte order mark).
	 */
	public String getDecodedText() throws PDFException {
		return new PdfByteString(getDecodedData()).getText();
	}

	/**
	 * True if the filter chain names the filter (case ignored).
	 */
	public boolean hasFilter(String filterKey) throws PDFException {
		PdfObject filter = getResolved(FILTER_KEY);
		if (filter instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) filter).size(); i++) {
				if (CharUtils.isEqual(((PdfArray) filter).getResolved(i).asString(), filterKey))
					return true;
			}
			return false;
		}
		return filter != null && CharUtils.isEqual(filter.asString(), filterKey);
	}
	
	/**
	 * Returns the filtered stream data
	 * @return the filtered data
	 * @throws PDFException if an error occurs while retrieving the stream data
	 */
	public byte[] getDecodedData() throws PDFException {
		// A stream without a source returns null, not an empty array.
		if (source == null)
			return null;
		byte[] data = source.readBytes(CharUtils.toInt(getResolved("Length"))); //$NON-NLS-1$
		
		PdfObject filter = getResolved(FILTER_KEY);
		if (filter != null) {
			if (filter instanceof PdfArray) {
				PdfArray array = (PdfArray) filter;
				// Filters run in array order, and filter i is given DecodeParms entry i.
				for (int i = 0; i < array.size(); i++) {
					data = applyFilterToBytes(((PdfName) array.getResolved(i)).getValue(), data, getDecodeParams(i));
				}
			} else if (filter instanceof PdfName) {
				// Index 0 is used so that a lone DecodeParms dictionary is picked up for a single
				// filter.
				data = applyFilterToBytes(((PdfName) filter).getValue(), data, getDecodeParams(0));
			} else {
				throw new PDFException("Invalid stream filter."); //$NON-NLS-1$
			}
		}
		return data;
	}
	
	/**
	 * Returns the filtered stream data
	 * @return the filtered data
	 * @throws PDFException if an error occurs while retrieving the stream data
	 */
	public InputStream getDecodedStream() throws PDFException {
		if (source == null)
			return null;
		InputStream input = source.openStream(CharUtils.toInt(getResolved("Length"))); //$NON-NLS-1$
		
		PdfObject filter = getResolved(FILTER_KEY);
		if (filter != null) {
			if (filter instanceof PdfArray) {
				PdfArray array = (PdfArray) filter;
				for (int i = 0; i < array.size(); i++) {
					input = applyFilter(((PdfName) array.getResolved(i)).getValue(), input, getDecodeParams(i));
				}
			} else if (filter instanceof PdfName) {
				input = applyFilter(((PdfName) filter).getValue(), input, getDecodeParams(0));
			} else {
				throw new PDFException("Invalid stream filter."); //$NON-NLS-1$
			}
		}
		return input;
	}
	
	/**
	 * Gets the decode params for the given index.
	 * @param index the index
	 * @return the PDF dictionary that contains the decode params for the given index.
	 * @throws PDFException
	 */
	private PdfDictionary getDecodeParams(int index) throws PDFException {
		// DecodeParms may be one dictionary, which applies only to index 0, or an array aligned
		// with the filters. A missing, short or non-dictionary entry yields null params.
		PdfObject params = getResolved(DECODE_PARMS);
		if (params != null) {
			if (params instanceof PdfDictionary) {
				if (index == 0)
					return (PdfDictionary) params;
			} else if (params instanceof PdfArray) {
				PdfArray paramArray = (PdfArray) params;
				if (paramArray.size() > index && paramArray.getResolved(index) instanceof PdfDictionary) {
					return (PdfDictionary) paramArray.getResolved(index);
				}
			}
		}
		return null;
	}
	
	/**
	 * Applies the given filter to the input stream.
	 * @param filterName the name of the filter to be used
	 * @param input the input stream
	 * @param params the filter params
	 * @return the filtered input stream
	 * @throws PDFException is the filter is not supported
	 */
	private InputStream applyFilter(String filterName, InputStream input, PdfDictionary params) throws PDFException {
		// Both the full and the abbreviated names are accepted; the abbreviations are the ones
		// used by inline images.
		if (CharUtils.isEqual((Object) filterName, (Object) FLATE_DECODE) || CharUtils.isEqual((Object) filterName, (Object) FLATE_DECODE_ABBR))
			return FlateFilter.decode(input, params);
		else if (CharUtils.isEqual((Object) filterName, (Object) ASCII85_DECODE) || CharUtils.isEqual((Object) filterName, (Object) ASCII85_ABBR))
			return new ASCII85InputStream(input);
		else if (CharUtils.isEqual((Object) filterName, (Object) ASCII_HEX_DECODE) || CharUtils.isEqual((Object) filterName, (Object) ASCII_HEX_ABBR))
			return new ASCIIHexInputStream (input);
		else if (CharUtils.isEqual((Object) filterName, (Object) LZW_DECODE_KEY) || CharUtils.isEqual((Object) filterName, (Object) LZW_ABBR))
			return LZWFilter.decode(input, params);
		else if (CharUtils.isEqual((Object) filterName, (Object) CCITT_FAX_DECODE) || CharUtils.isEqual((Object) filterName, (Object) CCITT_ABBR))
			return CCITTFilter.decode(input, params, CharUtils.toInt(getResolved("Width")), CharUtils.toInt(getResolved("Height"))); //$NON-NLS-1$ //$NON-NLS-2$
		else if (CharUtils.isEqual((Object) filterName, (Object) RUN_LENGTH_DECODE) || CharUtils.isEqual((Object) filterName, (Object) RUN_LENGTH_ABBR))
			return new RunLengthInputStream(input, false);
		else if (CharUtils.isEqual((Object) filterName, (Object) CRYPT))
			return input; // do nothing for Crypt filter
		// DCTDecode, JPXDecode and JBIG2Decode end up here. Data using them has to be read with
		// getDataUntilFilter or openUntilFilter and decoded elsewhere.
		throw new PDFException("Unsupported filter: " + filterName); //$NON-NLS-1$
	}
	
	/**
	 * Applies the given filter to the byte array
	 * @param filterName the name of the filter to be used
	 * @param buf the byte array to be filtered
	 * @param params the decode params
	 * @return the filtered data
	 * @throws PDFException if the filter is not supported
	 */
	private byte[] applyFilterToBytes(String filterName, byte buf[], PdfDictionary params) throws PDFException {
		if (CharUtils.isEqual((Object) filterName, (Object) FLATE_DECODE) || CharUtils.isEqual((Object) filterName, (Object) FLATE_DECODE_ABBR))
			return FlateFilter.decode(buf, params);
		else if (CharUtils.isEqual((Object) filterName, (Object) ASCII85_DECODE) || CharUtils.isEqual((Object) filterName, (Object) ASCII85_ABBR)) {
			try {
				// The stream is only a vehicle for decode(buf), so it is given no input of its
				// own.
				ASCII85InputStream am = new ASCII85InputStream(null);
				byte[] decoded = am.decode(buf);
				am.close();
				return decoded;
			} catch (IOException e) {
				throw new PDFException("IOException during decode", e); //$NON-NLS-1$
			}
		} else if (CharUtils.isEqual((Object) filterName, (Object) ASCII_HEX_DECODE) || CharUtils.isEqual((Object) filterName, (Object) ASCII_HEX_ABBR))
			return ASCIIHexInputStream.decode(buf);
		else if (CharUtils.isEqual((Object) filterName, (Object) LZW_DECODE_KEY) || CharUtils.isEqual((Object) filterName, (Object) LZW_ABBR))
			return decodeLzw(buf, params);
		else if (CharUtils.isEqual((Object) filterName, (Object) CCITT_FAX_DECODE) || CharUtils.isEqual((Object) filterName, (Object) CCITT_ABBR))
			return decodeCcitt(buf, params);
		else if (CharUtils.isEqual((Object) filterName, (Object) RUN_LENGTH_DECODE) || CharUtils.isEqual((Object) filterName, (Object) RUN_LENGTH_ABBR))
			return RunLengthInputStream.decode(buf);
		else if (CharUtils.isEqual((Object) filterName, (Object) CRYPT))
			return passThrough(buf, params); // do nothing for Crypt filter
		throw new PDFException("Unsupported filter: " + filterName); //$NON-NLS-1$
	}
	
	/**
	 * Simply returns the byte array. Used for Crypt filter.
	 * @param buf the data
	 * @param params the decode params
	 * @return the data passed in.
	 */
	private byte[] passThrough(byte buf[], PdfDictionary params) {
		// Crypt handling is done by the source's decryptor, which encryptValues skips for such
		// streams, so the bytes are not altered here.
		return buf;
	}
	
	/**
	 * Decodes the data using the CCITT decoder.
	 * @param buf the data to be decoded
	 * @param params the decode params
	 * @return the decoded data
	 */
	private byte[] decodeCcitt(byte buf[], PdfDictionary params) throws PDFException {
		// Width and Height are taken from this stream's dictionary, not from the decode params.
		return CCITTFilter.decode(buf, params, CharUtils.toInt(getResolved("Width")), CharUtils.toInt(getResolved("Height"))); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Decodes the data using LZW algorithm. 
	 * @param buf the buffer
	 * @param params the decode params
	 * @return the decoded data
	 * @throws PDFException if an error occurs while decoding
	 */
	private byte[] decodeLzw(byte buf[], PdfDictionary params) throws PDFException {
		LZWDecoder lzw = new LZWDecoder();
		return lzw.decode(buf, params);
	}
	
	//@inheritDoc
	public void writeTo(PdfOutputStream output, CryptContext cryptContext, int objectNumber, int generation) throws IOException, PDFException {
		if (cryptContext != null && !cryptContext.encrypts(this))
			cryptContext = null;
		byte[] buf = source.readBytes(CharUtils.toInt(getResolved("Length"))); //$NON-NLS-1$
		
		// re-encrypt data
		int len = buf.length;
		if (cryptContext != null) {
			// The encrypted size can differ from the plain size. Length must count the bytes
			// actually written between "stream" and the line end.
			len = cryptContext.getAlgorithm().getEncryptedLength(buf);
		} 
		if (len != getLength() || getResolved("Length") == null)
			put("Length", new PdfInteger(len)); //$NON-NLS-1$
		
		// Length has to be updated before this call, because the dictionary, including Length, is
		// written here, ahead of the data.
		super.writeTo(output, cryptContext, objectNumber, generation);
		output.writeString("\nstream\n"); //$NON-NLS-1$
		if (cryptContext != null) {
			cryptContext.getAlgorithm().encrypt(objectNumber, generation, buf, output);
		} else {
			output.write(buf);
		}
		// The CR-LF before "endstream" is not counted in Length.
		output.write(LINE_END);
		output.writeString("endstream"); //$NON-NLS-1$
	}
	
	//@inheritDoc
	public PdfObject duplicate() {
		PdfStream newDict = new PdfStream();
		// The tables are new, so adding or removing keys does not affect the original. The values
		// and the source, however, are shared with it.
		newDict.setDocument(null);
		newDict.objects = new Hashtable<String, PdfObject>(objects);
		newDict.lowerCaseIndex = new Hashtable<String, PdfObject>(lowerCaseIndex);
		newDict.source = source;
		return newDict;
	}

	//@inheritDoc
	public boolean deepEquals(PdfObject o, Set<PdfObject> alreadyCompared) throws PDFException {
		if (this == o)
			return true;
		if (o instanceof PdfStream && super.deepEquals(o, alreadyCompared)) {
			if (source != null) {
				if (((PdfStream) o).source != null) {
					// Raw, still-encoded bytes are compared, so the same content encoded
					// differently is unequal.
					return Arrays.equals(source.readBytes(CharUtils.toInt(getResolved("Length"))),  //$NON-NLS-1$
							((PdfStream) o).source.readBytes(CharUtils.toInt(((PdfStream) o).getResolved("Length")))); //$NON-NLS-1$
				}
				return false;
			}
			// Two streams that both lack a source are equal when their dictionaries are.
			if (((PdfStream) o).source != null)
				return false;
			return true;
		}
		return false;
	}
	
	//@inheritDoc
	public boolean isEqualTo(PdfObject o) throws PDFException {
		if (this == o)
			return true;
		if (o instanceof PdfStream && super.isEqualTo(o)) {
			if (source != null) {
				if (((PdfStream) o).source != null) {
					return Arrays.equals(source.readBytes(CharUtils.toInt(getResolved("Length"))),  //$NON-NLS-1$
							((PdfStream) o).source.readBytes(CharUtils.toInt(((PdfStream) o).getResolved("Length")))); //$NON-NLS-1$
				}
				return false;
			}
			if (((PdfStream) o).source != null)
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Gets the raw data length
	 * @return the length
	 * @throws PDFException if an exception is encountered while retrieving the length value
	 */
	public int getLength() throws PDFException {
		return CharUtils.toInt(getResolved("Length")); //$NON-NLS-1$
	}
	
	//@inheritDoc
	public RenderState toTreeNode(String nodeLabel) throws PDFException {
		RenderState np = super.toTreeNode(nodeLabel);
		if (source != null) {
			RenderState dp = new RenderState("DATA"); //$NON-NLS-1$
			dp.setAttribute("MODE", "RAW"); //$NON-NLS-1$ //$NON-NLS-2$
			dp.setAttribute("ENCODING", "HEX"); //$NON-NLS-1$ //$NON-NLS-2$
			// The hex text is twice the raw size; 3 bytes become 6 characters.
			dp.setText(CharUtils.toHex(getRawData()));
			np.addChild(dp);
		}
		return np;
	}

	@Override
	protected RenderState createNode() {
		return new RenderState("STREAM"); //$NON-NLS-1$
	}
}

/*
 * Tokenizer and recursive reader for PDF object syntax. readToken and readSimpleToken classify the
 * first character through TokenTypes.readType and dispatch to readers for numbers, literal and hex
 * strings, names and bare keywords; the two differ only in how a hex string is packed.
 * readObjectWithRefs builds references, arrays, dictionaries and stream headers from these tokens,
 * sharing one put-back list with readArray and readDictionary so that tokens read ahead while
 * testing for "n g R" are not lost. readIndirectObject consumes the "n g obj" header before
 * reading the body, and verifyObjectHeader compares a header's numbers against a PdfRef.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfEndToken;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfKeyword;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.NullObject;
import com.solvalio.pdf.objects.RealNumber;
import com.solvalio.pdf.objects.StreamLocation;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.PeekableInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;
import java.util.zip.ZipException;

public class PdfObjectParser {
	/**
	 * Returns null when any of the three header tokens has the wrong type; the header numbers
	 * themselves are not checked here.
	 */
	public static PdfObject readIndirectObject(PeekableInputStream psIn, XrefParser xpMasterXRef) throws PDFException{
		
		PdfObject poNext = readToken(psIn);
		if (!(poNext instanceof PdfInteger))
			return null;
		
		poNext = readToken(psIn);
		if (!(poNext instanceof PdfInteger)){
			return null;
		}
		
		poNext = readToken(psIn);
		if (!poNext.isKeyword("obj")){
			return null;
		}
		// A fresh put-back list is used, so any token pushed back after the object's last value is
		// dropped with it.
		return readObjectWithRefs(psIn, new LinkedList<PdfObject>(), xpMasterXRef, 0);
	}
	
	public static PdfObject readObject(PeekableInputStream psIn, XrefParser xpMasterXRef) throws PDFException {
		return readObjectWithRefs(psIn, new LinkedList<PdfObject>(), xpMasterXRef, 0);
	}
	
	/**
	 * Throws on the first mismatch; reading stops after the generation number and the "obj"
	 * keyword is left unread.
	 */
	public static void verifyObjectHeader(PeekableInputStream psIn, PdfRef rfRef) throws PDFException {
		LinkedList<PdfObject> listPutBack = new LinkedList<PdfObject>();
		PdfObject poNext = nextToken(psIn, listPutBack);
		if (!(poNext instanceof PdfInteger)){
			throw new PDFException("Object Header: Invalid");
		}
		
		if (((PdfInteger)poNext).intValue() != rfRef.getObjectNumber()){
			throw new PDFException("Object Header: Object Number Mismatch");
		}
		
		poNext = nextToken(psIn, listPutBack);
		if (!(poNext instanceof PdfInteger)){
			throw new PDFException("Object Header: Invalid");
		}
		
		if (((PdfInteger)poNext).intValue() != rfRef.getGeneration()){
			throw new PDFException("Object Header: Generation Number Mismatch");
		}
	
	}
	
	
	/**
	 * A leading integer is ambiguous: "12 0 R" is a reference, while "12 0" is two integers. Up to
	 * two more tokens are read ahead, and they are pushed back when no "R" follows. Depth counts
	 * the arrays and dictionaries around the object; past 500 the object is refused.
	 */
	private static PdfObject readObjectWithRefs(PeekableInputStream psIn, LinkedList<PdfObject> listPutBack, XrefParser xpMasterXRef,
			int depth) throws PDFException {
		if (depth > 500)
			throw new PDFException("Objects nested too deeply.");
		PdfObject poNext = nextToken(psIn, listPutBack);
		if (poNext instanceof PdfInteger){
			PdfObject poGeneration = nextToken(psIn, listPutBack);
			if (poGeneration instanceof PdfInteger) {
				PdfObject poRef = nextToken(psIn, listPutBack);
				// "12 0 R" becomes a reference to object 12, generation 0.
				if (poRef.isKeyword("R")){
					return new PdfRef( xpMasterXRef, poNext.intValue(), poGeneration.intValue());
				} else {
					// Tokens are added in read order and taken back with removeFirst, so the next
					// reads see them exactly as they appeared in the input.
					listPutBack.add(poGeneration);
					listPutBack.add(poRef);
					return poNext;
				}
			} else {
				listPutBack.add(poGeneration);
				return poNext;
			}
		} else if (poNext.isKeyword("<<")){
			poNext = readDictionary(psIn, listPutBack, xpMasterXRef, depth);
			
			// A dictionary followed by "stream" is a stream header; any other token is pushed back
			// for the caller.
			PdfObject pbStreamToken = nextToken(psIn, listPutBack);
			if (pbStreamToken.isKeyword("stream")){
				// Only the position just after the "stream" keyword is recorded; the stream data
				// itself is not read here.
				StreamLocation slLocation = new StreamLocation( xpMasterXRef.getContent(), psIn.getPosition());
				poNext = new PdfStream((PdfDictionary)poNext, slLocation);
			} else {
				listPutBack.add(pbStreamToken);
			}
		} else if (poNext.isKeyword("[")){
			poNext = readArray(psIn, listPutBack, xpMasterXRef, depth);
		}
		// Other tokens, including keywords such as "]" and ">>", come back unchanged; readArray
		// and readDictionary rely on receiving such a keyword to end their loops.
		return poNext;
	}
	
	private static PdfObject nextToken(PeekableInputStream psIn, LinkedList<PdfObject> listPutBack) throws PDFException{
		// Put-back tokens are always served first, oldest first, before anything new is read from
		// the stream.
		if (listPutBack != null && listPutBack.size() > 0){
			return listPutBack.removeFirst();
		} else {
			return readToken(psIn);
		}
	}
	
	/**
	 *  Read the next token in the specified stream and interpret
	 *  it as a Pdf token.
	 */  
	public static PdfObject readToken(PeekableInputStream psIn) throws PDFException{
		try{
			int iTokenType = TokenTypes.readType(psIn);
			
			// Both -1 and -2 from readType become end tokens, told apart only by the flag passed
			// in.
			if (iTokenType == -1){
				return new PdfEndToken(false);
			} else if (iTokenType == -2){
				return new PdfEndToken(true);
			} else if ((iTokenType >= '0' && iTokenType <= '9') || iTokenType== '-' || iTokenType == '.' || iTokenType=='+'){
				return readNumber(iTokenType, psIn);
			} else if (iTokenType=='('){
				return readLiteralString(iTokenType, psIn);
			} else if (iTokenType == '/') {
				return readName(psIn);
			} else if (iTokenType =='['){
				return new PdfKeyword("[");
			} else if (iTokenType == ']'){
				return new PdfKeyword("]");
			} else if (iTokenType == '<'){
				// One more character decides between "<<" and a hex string; when it is not '<' it
				// is handed on as the first hex digit.
				int ch = psIn.read();
				if (ch == '<'){
					return new PdfKeyword("<<");
				} else {
					return readHexString(ch, psIn);
				}
			} else if (iTokenType == '>'){
				int ch = psIn.read();
				if (ch == '>'){
					return new PdfKeyword(">>");
				} else {
					throw new PDFException("Illegal character '>'");
				}
			} else if (iTokenType == ')'){
				// A ')' outside a literal string is rejected, and the message shows its numeric
				// character code.
				throw new PDFException("Illegal character '" + iTokenType + "'");
			}
			
			// Any other character starts a bare keyword, such as obj, R, stream or true.
			return readKeyword(iTokenType, psIn);	
		} catch (ZipException ze) {
			throw new ZipDataException(ze);
		} catch (IOException ioe){
			ioe.printStackTrace();
			throw new PDFException("Error reading file.");
		}
	}
	
	/**
	 *  Read the next token in the specified stream and interpret
	 *  it as a Pdf token.
	 */
	public static PdfObject readSimpleToken(PeekableInputStream psIn) throws PDFException{
		try{
			// The same dispatch as readToken, except that hex strings are packed through
			// readPackedHexString.
			int iTokenType = TokenTypes.readType(psIn);
			
			if (iTokenType == -1){
				return new PdfEndToken(false);
			} else if (iTokenType == -2){
				return new PdfEndToken(true);
			} else if ((iTokenType >= '0' && iTokenType <= '9') || iTokenType== '-' || iTokenType == '.' || iTokenType=='+'){
				return readNumber(iTokenType, psIn);
			} else if (iTokenType=='('){
				return readLiteralString(iTokenType, psIn);
			} else if (iTokenType == '/') {
				return readName(psIn);
			} else if (iTokenType =='['){
				return new PdfKeyword("[");
			} else if (iTokenType == ']'){
				return new PdfKeyword("]");
			} else if (iTokenType == '<'){
				int ch = psIn.read();
				if (ch == '<'){
					return new PdfKeyword("<<");
				} else {
					return readPackedHexString(ch, psIn);
				}
			} else if (iTokenType == '>'){
				int ch = psIn.read();
				if (ch == '>'){
					return new PdfKeyword(">>");
				} else {
					throw new PDFException("Illegal character '>'");
				}
			} else if (iTokenType == ')'){
				throw new PDFException("Illegal character '" + iTokenType + "'");
			}
			
			return readKeyword(iTokenType, psIn);	
			
		} catch (ZipException ze) {
			throw new ZipDataException(ze);
		} catch (IOException ioe){
			ioe.printStackTrace();
			throw new PDFException("Error reading file.");
		}
	}
	
	//Read a number containing digits, sign, and decimal point.
	public static PdfObject readNumber(int iTokenType, PeekableInputStream psIn) throws IOException{
		boolean bNegative = false;
		int iValue = 0;
		
		// '+' leaves the value at zero, '-' sets the sign, and a leading '.' goes straight to the
		// fraction: ".5" gives 0.5.
		if (iTokenType == '-'){
			bNegative = true;
		} else if (iTokenType == '.'){
			//Return a real.
			return readReal(psIn, 0, bNegative);
		} else if (iTokenType != '+') {
			iValue = iTokenType - '0';
		}
		
		// For "-12.5", the value reaches 12 before the '.', and readReal then gives 12.5, negated
		// to -12.5.
		while (true){
			//Read digits until eof or decimal point.
			int ch = psIn.peek();
			if (CharUtils.isDigit(ch)){
				psIn.read();
				iValue = iValue*10 + (ch-'0');
			} else if (ch == '.'){
				psIn.read();
				return readReal(psIn, iValue, bNegative);
			} else if (ch == '-'){
				// A '-' after the first character is consumed and ignored, so "1-2" reads as 12.
				psIn.read();
			} else {
				break;
			}
		}
		
		if (bNegative){
			iValue = -iValue;
		}
		
		return new PdfInteger(iValue);
	}
	
	/**
	 * Any keyword ends the array and is consumed, not only "]"; an end of input raises an
	 * exception.
	 */
	private static PdfArray readArray(PeekableInputStream psIn, LinkedList<PdfObject> listPutBack, XrefParser xpMasterXRef, int depth) throws PDFException{
		PdfArray paArray = new PdfArray();
		while (true){
			PdfObject poNext = readObjectWithRefs(psIn, listPutBack, xpMasterXRef, depth + 1);
			if (poNext instanceof PdfEndToken){
				throw new PDFException("Unexpected end of file reading dictionary.");
			} else if (poNext instanceof PdfKeyword){
				return paArray;
			} else {
				paArray.add(poNext);
			}
		}
	}
	
	/**
	 * Values are collected until a keyword arrives and are then paired as key and value. A key
	 * that is not a name stops the pairing and returns the entries made so far, and an unpaired
	 * trailing element is dropped: "/A 1 /B >>" gives a dictionary holding only A.
	 */
	private static PdfDictionary readDictionary(PeekableInputStream psIn, LinkedList<PdfObject> listPutBack, XrefParser xpMasterXRef, int depth) throws PDFException{
		Vector<PdfObject> vtObjects = new Vector<PdfObject>();
		while (true){
			PdfObject poNext = readObjectWithRefs(psIn, listPutBack, xpMasterXRef, depth + 1);
			if (poNext instanceof PdfEndToken){
				throw new PDFException("Unexpected end of file reading dictionary.");
			} else if (poNext instanceof PdfKeyword){
				PdfDictionary pdDict = new PdfDictionary();
				if (vtObjects.size() > 0){
					int iIndex = 0;
					while (iIndex+1 < vtObjects.size()){
						PdfObject poKey = vtObjects.get(iIndex++);
						if (!(poKey instanceof PdfName)){
							return pdDict;	//Malformed dictionary.
						}
						PdfObject poValue = vtObjects.get(iIndex++);
						pdDict.put(poKey.toString(), poValue);
					}
				}
				return pdDict;
			} else {
				vtObjects.add(poNext);
			}
		}
	}
	
	/**
	 * Each fraction digit is scaled by a power of ten that shrinks by one step per digit: for 12
	 * followed by "25", the value becomes 12 + 0.2 + 0.05 = 12.25. Hyphens are skipped, and the
	 * sign is applied only once the number ends.
	 */
	private static RealNumber readReal(PeekableInputStream psIn, int iWholeNumber, boolean bNegative) throws IOException{
		
		double dbValue = iWholeNumber;
		double dbMultiplier = 0.1;
		
		while (true){
			int ch = psIn.peek();
			if (ch >= '0' && ch <= '9'){
				dbValue += dbMultiplier * (ch - '0');
				dbMultiplier *= 0.1;
				psIn.read();
			} else if (ch == '-'){
				psIn.read();
			} else {
				if (bNegative){
					dbValue = -dbValue;
				}
				return new RealNumber(dbValue);
			}
		}
	}
	
	/**
	 * Reads characters while TokenTypes marks them as regular (type 0). A '#' and two hex digits
	 * become one character: "#20" gives (2 << 4) + 0 = 32, a space. '#' with one hex digit keeps
	 * both characters as written, and '#' with no hex digit keeps the '#' alone.
	 */
	private static PdfName readName(PeekableInputStream psIn) throws IOException, PDFException{
		StringBuffer strName = new StringBuffer();
		int ch = psIn.peek();
		
		//Keep reading until non-regular char.
		while (ch != -1 && TokenTypes.charTypes[ch] == 0){
			psIn.read();
			if (ch == '#'){
				int ch1 = psIn.peek();
				if (CharUtils.isHexDigit(ch1)){
					psIn.read();
					int ch2 = psIn.peek();
					if (CharUtils.isHexDigit(ch2)){
						psIn.read();
						strName.append((char)((CharUtils.hexValue(ch1) << 4) + CharUtils.hexValue(ch2)));
					} else {
						strName.append('#');
						strName.append((char)ch1);
					}
				} else {
					strName.append('#');
				}
			} else {
				strName.append((char)ch);
			}
			ch = psIn.peek();
		}
		return new PdfName(strName.toString());
	}

	
	/**
	 * Nested parentheses are kept in the string and only the ')' that brings the nesting back to
	 * zero ends it. An escaped line break writes nothing, and an unknown escape writes the
	 * character without its backslash.
	 */
	private static PdfByteString readLiteralString(int iFirstChar, PeekableInputStream psIn) throws IOException, PDFException{
		ByteArrayOutputStream bosString = new ByteArrayOutputStream();
		int iParenNesting = 1;
		boolean bDone = false;
		while (!bDone){
			int iChar = -1;
			int ch = psIn.read();
			switch (ch) {
			case -1:
				throw new PDFException("Unterminated string");
			case '(':
				iChar = ch;
				iParenNesting++;
				break;

			case ')':
				iParenNesting--;
				if (iParenNesting == 0){
					bDone = true;
				} else {
					iChar = ch;
				}
				break;
				
			case '\\':
				switch (ch = psIn.read()) {
				case -1:
					throw new PDFException("Unterminated string");
				case 'n':
					iChar = '\n';
					break;
				case 'r':
					iChar = '\r';
					break;
				case 't':
					iChar = '\t';
					break;
				case 'b':
					iChar = '\b';
					break;
				case 'f':
					iChar = '\f';
					break;
				case '\n': //Continuation character.
					iChar = -1;
					break;
				case '\r':
					//Continuation character followed by possible newline
					if (psIn.peek() == '\n'){
						psIn.read();
					}
					iChar = -1;
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				// Up to three octal digits are taken: "\101" gives (1 << 3) + 0 = 8, then (8 << 3)
				// + 1 = 65. ByteArrayOutputStream.write keeps only the low 8 bits, so "\777",
				// which is 511, is stored as 255.
				case '7':{
					//Character code in octal.
					int iOctalValue = ch - '0';
					ch = psIn.peek();
					if (ch >= '0' && ch <= '7'){
						ch = psIn.read();
						iOctalValue = (iOctalValue << 3) + (ch-'0');
						ch = psIn.peek();
						if (ch >= '0' && ch <= '7'){
							ch = psIn.read();
							iOctalValue = (iOctalValue << 3) + (ch-'0');
						}
					}
					iChar = (char)iOctalValue;
					break;
					}
				case ')':
				case '(':
				case '\\':
				default:
					iChar = ch;
				}
				break;
				
			default:
				iChar = ch;
			}
			
			if (iChar != -1){
				bosString.write(iChar);
			}
		}
		return new PdfByteString(bosString.toByteArray());
	}

	/**
	 * Whitespace (type 1) is skipped, and each pair of hex digits becomes one byte. A lone final
	 * digit is padded on the right with zero, so "<ABC>" gives the bytes AB and C0.
	 */
	private static PdfByteString readHexString(int iFirstChar, PeekableInputStream psIn) throws IOException, PDFException{
		ByteArrayOutputStream bosString = new ByteArrayOutputStream();
		int ch = iFirstChar;
		int iDigitCount = 0;
		int iPartialByte = 0;
		
		while (ch != '>'){
			if (ch == -1){
				throw new PDFException("Unterminated hex string");
			} else if (TokenTypes.charTypes[ch] != 1){
				iPartialByte = iPartialByte << 4;
				if (!CharUtils.isHexDigit(ch)){
					throw new PDFException("Illegal character " + ch + " in hex string.");
				}
				else{
					iPartialByte += CharUtils.hexValue(ch);
				}

				iDigitCount++;
				if (iDigitCount == 2){
					bosString.write(iPartialByte);
					iPartialByte = 0;
					iDigitCount = 0;
				}
			}
			ch = psIn.read();
		}
		
		if (iDigitCount == 1){
			bosString.write(iPartialByte << 4);
		}
		return new PdfByteString(bosString.toByteArray(), 1);
	}
	
	/**
	 * Unlike readHexString, an odd digit count puts the lone digit in the first byte,
	 * right-aligned: "<ABC>" gives 0A and BC.
	 */
	private static PdfByteString readPackedHexString(int iFirstChar, PeekableInputStream psIn) throws IOException, PDFException {
		//Read the hex string into memory.
		ByteArrayOutputStream bosString = new ByteArrayOutputStream();
		int ch = iFirstChar;
		
		while (ch != '>'){
			if (ch == -1){
				throw new PDFException("Unterminated hex string");
			} else if (TokenTypes.charTypes[ch] != 1){
				if (!CharUtils.isHexDigit(ch)){
					throw new PDFException("Illegal character " + ch + " in hex string.");
				}
				else{
					bosString.write(ch);
				}
			}
			ch = psIn.read();
		}
		
		//Now pack it into bytes.
		byte[] data = bosString.toByteArray();
		// An empty hex string returns an empty byte string without the extra constructor argument
		// used below.
		if (data.length == 0){
			return new PdfByteString(new byte[0]);
		}
		
		int iReadPos = 0, iWritePos = 0;
		// One byte for every two digits, rounded up: 3 digits need 2 bytes.
		byte[] packedData = new byte[data.length/2 + data .length%2];
		
		if (data.length % 2 == 0){
			//Even number of nibbles.  Read two at a time.
			packedData[iWritePos++] = (byte)((CharUtils.hexValue(data[iReadPos++] & 0xff) << 4) + (CharUtils.hexValue(data[iReadPos++] & 0xff)));
		} else {
			//Odd number of nibbles.  Read leading nibble, then read two at a time.
			packedData[iWritePos++] = (byte)(CharUtils.hexValue(data[iReadPos++] & 0xff));
		}
		while (iWritePos < packedData.length){
			packedData[iWritePos++] = (byte)((CharUtils.hexValue(data[iReadPos++] & 0xff) << 4) + (CharUtils.hexValue(data[iReadPos++] & 0xff)));
		}
		
		return new PdfByteString(packedData, 1);
	}
	
	private static PdfObject readKeyword(int iFirstChar, PeekableInputStream psIn) throws IOException, PDFException{
		StringBuffer strKeyword = new StringBuffer();
		strKeyword.append((char)iFirstChar);
		int ch = psIn.peek();
		// Gathers regular characters (type 0) after the first one, so a keyword ends at whitespace
		// or a delimiter.
		while (ch != -1 && TokenTypes.charTypes[ch]==0){
			psIn.read();
			strKeyword.append((char)ch);
			ch = psIn.peek();
		}
		String strKey = strKeyword.toString();
		
		// The checks are prefix matches, so a word such as "trueX" also reads as the boolean true.
		if (strKey.startsWith("true"))
			return new PdfBoolean(true);
		if (strKey.startsWith("false"))
			return new PdfBoolean(false);
		if (strKey.startsWith("null"))
			return new NullObject();
		
		return new PdfKeyword(strKey);
	}
	
}

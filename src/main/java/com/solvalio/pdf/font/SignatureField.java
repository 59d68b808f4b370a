/*
 * Models a PDF signature form field. It reads the lock dictionary and the signature value
 * dictionary (/V) from the field dictionary, then builds a signature handler, chosen by the
 * SubFilter, that supplies validity, signer certificates and timestamp data. initFromDescriptor
 * sets the filters and byte ranges before calling parseSignatureValue, because the handler
 * constructors need them. applySignature attaches a new value dictionary and appearance,
 * clearSignature removes them and resets the cached state, and writeBody writes the current state
 * back as an inline /V dictionary. Rendering, XFA and script value hooks inherited from FormField
 * are left empty.
 */
package com.solvalio.pdf.font;

import com.solvalio.catalog.BaseDocument;
import com.solvalio.core.document.DocumentUtil;
import com.solvalio.catalog.NamedDestinations;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.actions.FieldComponent;
import com.solvalio.pdf.actions.FieldComponentEditor;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.form.SignatureInterface;
import com.solvalio.pdf.font.cache.PdfResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.DirectValue;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.security.ByteRange;
import com.solvalio.pdf.security.CAdESSignatureValidity;
import com.solvalio.pdf.security.CMSSignatureValidity;
import com.solvalio.pdf.security.FailedSignatureHandler;
import com.solvalio.pdf.security.FailedSignatureValidity;
import com.solvalio.pdf.security.GenericSignatureHandler;
import com.solvalio.pdf.security.PKCS7SignatureHandler;
import com.solvalio.pdf.security.SignatureHandler;
import com.solvalio.pdf.security.SignatureRegistry;
import com.solvalio.pdf.security.X509SignatureHandler;
import com.solvalio.pdf.support.CharUtils;
import com.solvalio.pdf.support.ObjectTypeException;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.support.PdfUtils;
import com.solvalio.xml.RenderState;
import com.solvalio.util.Diagnostics;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JComponent;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class SignatureField extends FormField implements SignatureInterface, com.solvalio.document.sign.SignatureHandler.SignedField {
	private String filter;
	private String subFilter;
	/**
	 * Signed byte ranges, one entry per offset/length pair of /ByteRange. The handlers receive
	 * this list, so it must be filled before parseSignatureValue runs.
	 */
	private Vector<ByteRange> byteRanges;
	/**
	 * Raw /Contents of the signature. isSigned needs this non-null together with a handler, and
	 * clearSignature resets it to null.
	 */
	private PdfByteString contents;
	private Date signDate;
	private String location;
	private String signerName;
	private String reason;
	private String contactInfo;
	private boolean certified;
	/**
	 * Cache for computeSignerName. It is filled on the first successful lookup and reset only by
	 * clearSignature.
	 */
	private String computedSignerName;

	/**
	 * Lock state mirrored from the /Lock dictionary. lockFields stays null when the action is All
	 * or when no lock was read.
	 */
	private String lockAction;
	private Vector<String> lockFields;
	private Integer lockPermissions;

	/**
	 * Null until parseSignatureValue runs, and set back to null by clearSignature. A failed parse
	 * leaves a failure handler here rather than null.
	 */
	private SignatureHandler signatureHandler;

	public static final String SIG_TYPE = "Sig";
	public static final String SIGNATURE_TYPE = "Signature";
	public static final String FILTER_KEY = "filter";
	public static final String SUB_FILTER_KEY = "subFilter";
	public static final String SIGN_NAME_KEY = "signName";
	public static final String SIGN_DATE_KEY = "signDate";
	public static final String SIGN_LOCATION_KEY = "signLocation";
	public static final String SIGN_REASON_KEY = "signReason";
	public static final String CERT_KEY = "cert";
	public static final String CONTENTS_KEY = "contents";
	public static final String PKCS7_DETACHED = "adbe.pkcs7.detached";
	public static final String PKCS7_SHA1 = "adbe.pkcs7.sha1";
	public static final String X509_RSA_SHA1 = "adbe.x509.rsa_sha1";
	public static final String CADES_DETACHED = "ETSI.CAdES.detached";

	static {
		// Runs once when the class is loaded, so the registry is initialized before any field
		// builds a handler.
		SignatureRegistry.initialize();
	}

	protected SignatureField(AcroForm form, FormField parent, PdfDictionary dict, PdfResources pdfResources, int pageNum, int pageIndex, NamedDestinations namedDests) throws PDFException {
		super(form, parent, dict, pdfResources, pageNum, pageIndex, namedDests);
	}

	/**
	 * Creates a signature field. When no field dictionary is given, a new one is built
	 * for a widget at the given rectangle and rotation.
	 */
	public static SignatureField create(AcroForm form, FormField parent, PdfDictionary fieldDict, String fieldName, Rectangle2D rect, double pageHeight, int rotation) throws PDFException {
		// A dictionary passed in is used unchanged. Only a missing one is built here, as a merged
		// field and widget annotation dictionary.
		if (fieldDict == null) {
			fieldDict = new PdfDictionary();

			// Set the partial field name
			fieldDict.put("T", new PdfByteString(fieldName));

			// Set the field type
			fieldDict.put("FT", new PdfName("Sig"));

			// Set the subtype
			fieldDict.put("Subtype", new PdfName("Widget"));

			// Type Annot and Subtype Widget sit in the same dictionary as T and FT, so a single
			// object serves as both field and widget.
			fieldDict.put("Type", new PdfName("Annot"));
			// An all-zero rectangle is stored as is. Any other rectangle is converted with the
			// page height, and only then is a rotation recorded.
			if (rect.getX() == 0 && rect.getY() == 0 && rect.getWidth() == 0 && rect.getHeight() == 0) {
				fieldDict.put("Rect", PdfUtils.toPdfArray(rect));
			} else {
				fieldDict.put("Rect", PdfUtils.toPdfArray(rect, pageHeight));
				// Rotations that are multiples of 360 write no /MK. For example 90 writes /MK <<
				// /R 90 >>, while -90 stays -90 because Java's % keeps the sign.
				if (rotation % 360 != 0) {
					PdfDictionary dict = new PdfDictionary();
					dict.put("R", new PdfInteger(rotation));
					fieldDict.put("MK", dict);
				}
			}

			// Annotation flag value 4 is the Print bit in the PDF annotation flags.
			fieldDict.put("F", new PdfInteger(4));

			// default appearance string: Helvetica, text size 0 (auto), gray 0
			fieldDict.put("DA", new PdfByteString("/Helvetica 0 Tf 0 g"));
		}
		// No resources, page number 0 and page index 0 are passed; the context comes from the
		// form.
		return new SignatureField(form, parent, fieldDict, null, 0, 0, form.getContext());
	}

	@Override
	public String getFieldType() {
		return SIG_TYPE;
	}

	public String getFilter() {
		if (filter != null) {
			return filter;
		}

		// A kid without its own filter inherits it from a parent signature field, walking up until
		// one is set or a non-signature parent is reached.
		if (getParent() != null && getParent() instanceof SignatureField) {
			return ((SignatureField) getParent()).getFilter();
		}

		return null;
	}

	public String getSubFilter() {
		if (subFilter != null) {
			return subFilter;
		}

		// Inherits the subfilter from parent signature fields in the same way getFilter does.
		if (getParent() != null && getParent() instanceof SignatureField) {
			return ((SignatureField) getParent()).getSubFilter();
		}

		return null;
	}

	@Override
	public Date getSignDate() {
		return signDate;
	}

	/**
	 * Returns the signature value dictionary (/V) of the given field dictionary.
	 */
	public PdfDictionary getSignatureValue(PdfDictionary fieldDict) throws PDFException {
		// The cast means a /V of any other type throws ClassCastException.
		return (PdfDictionary) fieldDict.getResolved("V");
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public String getContactInfo() {
		return contactInfo;
	}

	@Override
	public String getSignerName() {
		return signerName;
	}

	@Override
	public boolean isCertified() {
		return certified;
	}

	@Override
	public String getReason() {
		return reason;
	}

	public String getHandlerName() {
		SignatureHandler signatureHandler = getSignatureHandler();
		// Only handlers that are CMSSignatureValidity instances report a name; every other
		// handler, and a missing one, yields null.
		if (signatureHandler instanceof CMSSignatureValidity) {
			return ((CMSSignatureValidity) signatureHandler).getHandlerName();
		}
		return null;
	}

	/**
	 * Write the signature value dictionary of this field to the output stream.
	 */
	@Override
	protected void writeBody(PdfOutputStream stream) throws PDFException, IOException {
		// Nothing is written when there is no field dictionary. The values come from the parsed
		// fields and getters, so the filters may be inherited from a parent.
		if (dict != null) {
			stream.write("/V <<");

			// Always write out the type
			stream.write("\n/Type /Sig");

			// Sign Date
			if (getSignDate() != null) {
				stream.write("\n/M (" + PdfUtils.toPdfDate(getSignDate()).getText() + ")");
			}

			// filter name
			if (getFilter() != null) {
				stream.write("\n/Filter /" + getFilter());
			}

			// sub filter name
			if (getSubFilter() != null) {
				stream.write("\n/SubFilter /" + getSubFilter());
			}

			// Name of the individual who signed the document
			if (getSignerName() != null) {
				stream.write("\n/Name " + new PdfByteString(getSignerName()).toPdfString(false));
			}

			// Location of the individual who signed the document
			if (getLocation() != null) {
				stream.write("\n/Location " + new PdfByteString(getLocation()).toPdfString(false));
			}

			// reason why the document was being signed
			if (getReason() != null) {
				stream.write("\n/Reason " + new PdfByteString(getReason()).toPdfString(false));
			}

			// The certificate chain used for signing
			PdfObject sigValueObject = dict.getResolved("V");
			PdfObject certObject = sigValueObject instanceof PdfDictionary ? ((PdfDictionary) sigValueObject).getResolved("Cert") : null;
			// The certificate read from the signature value dictionary must be a byte string or an
			// array of them; any other form stops the export with an exception.
			if (certObject != null) {
				if (certObject instanceof PdfByteString) {
					stream.write("\n/Cert ");
					stream.write(((PdfByteString) certObject).toPdfString(true));
				} else if (certObject instanceof PdfArray) {
					stream.write("\n/Cert ");
					certObject.writeTo(stream, null, 0, 0);
				} else {
					throw new PDFException("Unable to export certificate chain.");
				}
			}

			// signature contents
			if (contents != null) {
				stream.write("\n/Contents ");
				stream.write(contents.toPdfString(true));
			}

			// Write the byte ranges
			if (byteRanges != null && byteRanges.size() >= 2) {
				ByteRange byteRange0 = byteRanges.get(0);
				ByteRange byteRange1 = byteRanges.get(1);
				stream.write("\n/ByteRange [" + byteRange0.getOffset() + " " + byteRange0.getLength() + " " + byteRange1.getOffset() + " " + byteRange1.getLength() + "]");
			}

			stream.write("\n>>\n");
		}
	}

	@Override
	protected void fillNode(RenderState rs) {
	}

	@Override
	protected void writeNode(RenderState rs) throws PDFException {
	}

	@Override
	protected void appendValue(StringBuffer sb, boolean isUnicode) throws UnsupportedEncodingException {
	}

	@Override
	protected void applyRenderFlags(RenderState rs, boolean bForceHidden) {
	}

	public static byte[] hexToBytes(String hexString) {
		// Each pair of hex digits becomes one byte. For example "0aFF" gives {0x0A, (byte)0xFF},
		// and with an odd length the last character is dropped.
		int count = hexString.length() / 2;
		byte[] data = new byte[count];
		for (int i = 0; i < count; i++) {
			data[i] = (byte) (Character.digit(hexString.charAt(i * 2), 16) << 4 | Character.digit(hexString.charAt(i * 2 + 1), 16));
		}
		return data;
	}

	@Override
	protected boolean isDisplayable() {
		// True while the field holds no signature contents.
		return CharUtils.isEmpty(contents);
	}

	@Override
	protected String getExportValue() {
		// Joins the display name and the sign date, formatted as a medium date with a long time. A
		// space separates them only when a date exists, and with neither value the result is "".
		return (CharUtils.isEmpty((Object) getSignerDisplayName()) ? "" : getSignerDisplayName()) + (getSignDate() == null ? "" : " " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG).format(getSignDate()));
	}

	public Vector<ByteRange> getByteRanges() {
		return byteRanges;
	}

	public String getLockAction() {
		return lockAction;
	}

	public Vector<String> getLockFields() {
		// A missing list is reported as a fresh empty vector that is not stored, so adding to it
		// changes nothing.
		return lockFields == null ? new Vector<String>() : lockFields;
	}

	public Integer getLockPermissions() {
		return lockPermissions;
	}

	/**
	 * Updates the in-memory lock first, then mirrors it into /Lock. When the action is not All,
	 * fields must be non-null because every entry is written to /Fields.
	 */
	public void setLock(String action, Vector<String> fields, Integer permissions) {
		lockAction = action;
		lockFields = fields;
		lockPermissions = permissions;

		// A null action removes the whole lock dictionary and ignores fields and permissions.
		if (action == null) {
			dict.removeIgnoreCase("Lock");
		} else {
			try {
				PdfDictionary lockDict = (PdfDictionary) dict.getResolved("Lock");
				if (lockDict == null) {
					lockDict = new PdfDictionary();
					// A newly created lock dictionary is added as an indirect object; an existing
					// one is edited in place.
					dict.addIndirect("Lock", lockDict);
				}

				lockDict.put("Action", new PdfName(action));

				// All locks every field, so any stale /Fields list is removed instead of written.
				if (!CharUtils.stringsEqual(action, "All")) {
					PdfArray lockFields = new PdfArray();
					for (int i = 0; i < fields.size(); i++) {
						lockFields.add(new PdfByteString(fields.get(i).toString()));
					}
					lockDict.put("Fields", lockFields);
				} else {
					lockDict.removeExact("Fields");
				}

				if (permissions == null) {
					lockDict.removeIgnoreCase("P");
				} else {
					lockDict.put("P", new PdfInteger(permissions.intValue()));
				}
			} catch (Exception x) {
				// Failures are only reported. The in-memory lock values set above stay in place
				// even if the dictionary was not updated.
				Diagnostics.report(x);
			}
		}
	}

	@Override
	protected void initFromDescriptor(FormField field, PdfDictionary fieldDict) throws PDFException {
		if (fieldDict != null) {
			// The lock is read only when /Lock resolves to a dictionary.
			if (fieldDict.getResolved("Lock") instanceof PdfDictionary) {
				PdfDictionary lockDict = (PdfDictionary) fieldDict.getResolved("Lock");

				lockAction = (lockDict.getResolved("Action")).toString();

				PdfObject obj = lockDict.getResolved("P");
				if (obj instanceof PdfInteger) {
					lockPermissions = ((PdfInteger) obj).intValue();
				}

				// Field names are collected only for actions other than All. Array entries that
				// are not byte strings are skipped.
				if (lockAction != null && !CharUtils.stringsEqual(lockAction, "All")) {
					lockFields = new Vector<String>();
					if (lockDict.getResolved("Fields") instanceof PdfArray) {
						PdfArray array = (PdfArray) lockDict.getResolved("Fields");
						for (int i = 0; i < array.size(); i++) {
							if (array.getResolved(i) instanceof PdfByteString) {
								lockFields.add(((PdfByteString) array.getResolved(i)).getText());
							}
						}
					}
				}
			}

			PdfDictionary sigDict = null;

			try {
				// A broken /V is reported and leaves sigDict null, so none of the signature values
				// below are read.
				if (fieldDict.getObject("V") instanceof PdfDictionary) {
					sigDict = (PdfDictionary) fieldDict.getObject("V");
				}
			} catch (PDFException x) {
				Diagnostics.report(new RuntimeException("Invalid Signature Value dictionary in Signature Field", x));
			}

			if (sigDict != null) {

				// Filter and SubFilter must be names if present, because of these casts.
				PdfName filterObj = (PdfName) sigDict.getResolved("Filter");
				if (filterObj != null) {
					filter = filterObj.getValue();
				}

				PdfName subFilterObj = (PdfName) sigDict.getResolved("SubFilter");
				if (subFilterObj != null) {
					subFilter = subFilterObj.getValue();
				}

				// extract the byte range
				PdfArray byteRangeArray = (PdfArray) sigDict.getResolved("ByteRange");
				Vector<ByteRange> byteRanges = new Vector<ByteRange>();
				if (byteRangeArray != null) {
					// Entries are read in pairs. For example [0 840 960 240] gives ranges (0,840)
					// and (960,240).
					for (int k = 0; k < byteRangeArray.size(); k += 2) {
						PdfInteger byteRangeStartObj = (PdfInteger) byteRangeArray.getResolved(k);
						PdfInteger byteRangeLengthObj = (PdfInteger) byteRangeArray.getResolved(k + 1);
						byteRanges.add(new ByteRange(byteRangeStartObj.getValue(), byteRangeLengthObj.getValue()));
					}
				}
				// Stored before parseSignatureValue, since the handlers are built with this list
				// and the subfilter read above.
				this.byteRanges = byteRanges;

				parseSignatureValue(sigDict);

				PdfByteString pdfDate = (PdfByteString) sigDict.getResolved("M");
				if (pdfDate != null) {
					signDate = PdfUtils.parseDate(pdfDate.getText());
				}

				location = sigDict.getString("Location");

				// reason why the document is being signed
				reason = sigDict.getString("Reason");

				// name of the person who performed the signature
				signerName = sigDict.getString("Name");

				// contact info of signer
				contactInfo = sigDict.getString("ContactInfo");

				// the document is certified when a signature reference uses
				// the DocMDP transform method
				certified = false;
				// certified becomes true as soon as any reference dictionary has TransformMethod
				// DocMDP; otherwise it stays false.
				PdfArray references = (PdfArray) sigDict.getResolved("Reference");
				if (references != null) {
					for (int i = 0; i < references.size(); i++) {
						PdfDictionary refDict = (PdfDictionary) references.getResolved(i);

						if (refDict != null) {
							PdfObject refObj = refDict.getResolved("TransformMethod");

							if (refObj != null && refObj.matches("DocMDP")) {
								certified = true;
								break;
							}
						}
					}
				}
			}
		}
	}

	private String computeSignerName() throws PDFException {
		// The lookup runs only while nothing is cached and a handler exists. A failed lookup
		// leaves the cache null, so it is retried on the next call.
		if (computedSignerName == null && signatureHandler != null) {
			Certificate[] chain = signatureHandler.getSignerCertificates();
			if (chain != null && chain.length > 0 && chain[0] instanceof X509Certificate) {
				X509Certificate cert = (X509Certificate) chain[0];
				try {
					JcaX509CertificateHolder cHolder = new JcaX509CertificateHolder(cert);
					X500Name name = cHolder.getSubject();

					// Subject attributes are tried in order CN, then OU, then O. The first value
					// of the first one present wins; for a subject with only OU and O, the OU
					// value is returned.
					ASN1ObjectIdentifier[] objectIDs = new ASN1ObjectIdentifier[] { BCStyle.CN, BCStyle.OU, BCStyle.O };

					for (int i = 0; i < objectIDs.length; i++) {
						RDN rdn[] = name.getRDNs(objectIDs[i]);
						if (rdn != null && rdn.length > 0) {
							computedSignerName = rdn[0].getFirst().getValue().toString();
							break;
						}
					}

				} catch (CertificateEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return computedSignerName;
	}

	/**
	 * Returns the signer's name to display in the UI: the first CN, OU or O found in the
	 * subject of the signing certificate, failing that the name stored in the signature.
	 */
	public String getSignerDisplayName() {
		String ret = null;
		try {
			ret = computeSignerName();
		} catch (PDFException e) {
			e.printStackTrace();
		}

		if (ret == null) {
			ret = getSignerName();
		}
		return ret;
	}

	private void parseSignatureValue(PdfDictionary sigDict) throws PDFException {
		// create signature handler based on subfilter
		try {
			// getAs throws ObjectTypeException when /Contents is not a byte string. In that case
			// contents keeps its earlier value, and the failure handler stays unless contents is
			// non-null.
			contents = sigDict.getAs("Contents", PdfByteString.class);
		} catch (ObjectTypeException x) {
			Diagnostics.report(x);
			signatureHandler = new FailedSignatureValidity(x);
		}

		// Without contents no handler is created here, so isSigned stays false.
		if (contents != null) {
			// Both PKCS#7 subfilters share one handler, which also gets the signing time and the
			// document security store.
			if (CharUtils.objectsEqual((Object) subFilter, (Object) PKCS7_DETACHED) || CharUtils.objectsEqual((Object) subFilter, (Object) PKCS7_SHA1)) {
				try {
					signatureHandler = new PKCS7SignatureHandler(contents.getBytes(), byteRanges, sigDict.getResolved("M"), getDocumentSecurityStore());
				} catch (java.lang.Error e) {
					signatureHandler = new FailedSignatureHandler();
				} catch (Throwable x) {
					Diagnostics.report(x);
					signatureHandler = new FailedSignatureValidity(x);
				}
			} else if (CharUtils.objectsEqual((Object) subFilter, (Object) X509_RSA_SHA1)) {
				try {
					// The X.509 handler takes the certificate from /Cert, because this subfilter
					// carries it outside /Contents.
					signatureHandler = new X509SignatureHandler(sigDict.getResolved("Cert"), sigDict.getResolved("M"), contents.getBytes(), byteRanges);
				} catch (java.lang.Error e) {
					signatureHandler = new FailedSignatureHandler();
				} catch (Throwable x) {
					Diagnostics.report(x);
					signatureHandler = new FailedSignatureValidity(x);
				}
			} else if (CharUtils.objectsEqual((Object) subFilter, (Object) CADES_DETACHED)) {
				try {
					signatureHandler = new CAdESSignatureValidity(contents.getBytes(), byteRanges, sigDict.getResolved("M"), getDocumentSecurityStore());
				} catch (java.lang.Error e) {
					signatureHandler = new FailedSignatureHandler();
				} catch (Throwable x) {
					Diagnostics.report(x);
					signatureHandler = new FailedSignatureValidity(x);
				}
			} else {
				// Unrecognized subfilters, including null, get a generic handler that keeps only
				// the filter names.
				signatureHandler = new GenericSignatureHandler(filter, subFilter);
			}
		}
	}

	private PdfDictionary getDocumentSecurityStore() {
		try {
			// Follows trailer /Root to the catalog's /DSS entry. A read failure is reported and
			// yields null, which is passed on to the handlers as is.
			return (PdfDictionary) ((PdfDictionary) DocumentUtil.getXrefParser((BaseDocument) getForm().getDocument()).getTrailer().getResolved("Root")).getResolved("DSS");
		} catch (PDFException e) {
			Diagnostics.report(e);
		}
		return null;
	}

	@Override
	public void removeSignature() throws PDFException {
		clearSignature();
	}

	@Override
	protected void readNodeValue(RenderState rs, RenderState showRs) throws PDFException {
	}

	@Override
	protected void readXfaValue(RenderState rs, RenderState showRs, String text) throws PDFException {
	}

	@Override
	protected void writeValueAttribute(RenderState rs, String text) {
	}

	@Override
	protected void clearBinding() throws PDFException {
	}

	@Override
	public String getTypeName() {
		return SIGNATURE_TYPE;
	}

	public SignatureHandler getSignatureHandler() {
		return signatureHandler;
	}

	@Override
	public SignatureValidity getValidity() {
		if (signatureHandler != null) {
			return signatureHandler.getValidity();
		}
		return null;
	}

	@Override
	public boolean isSigned() {
		if (contents != null && signatureHandler != null) {
			return true;
		}
		return false;
	}

	public void applySignature(PdfRef signatureDictionary, PdfRef signatureApperance) throws PDFException {
		dict.put("V", signatureDictionary);
		// Filter and SubFilter must both be present, since their toString values are taken
		// directly and the handler is chosen from them.
		PdfDictionary sigDict = (PdfDictionary) signatureDictionary.resolve();
		// The handler is chosen by the filters of the new signature.
		filter = sigDict.getResolved("Filter").toString();
		subFilter = sigDict.getResolved("SubFilter").toString();
		parseSignatureValue(sigDict);

		// This will cause the field to be updated when it is rendered.
		JComponent fieldComponent = ((WidgetAnnotation) getWidgets().get(0)).getComponent();
		if (fieldComponent != null && fieldComponent instanceof FieldComponent) {
			((FieldComponent) fieldComponent).refresh();
		}

		// Append and update the new appearance stream
		if (signatureApperance != null) {
			PdfDictionary apDict = (PdfDictionary) dict.getResolved("AP");
			if (apDict == null) {
				apDict = new PdfDictionary();
				dict.put("AP", apDict);
			}
			apDict.put("N", signatureApperance);
		} else {
			dict.removeIgnoreCase("AP");
		}
	}

	@Override
	public boolean clearSignature() {
		// Nothing is cleared, and false is returned, unless the field is signed.
		if (contents != null && signatureHandler != null) {
			try {
				// The DocMDP check reads /V from the field dictionary, so it must run before /V is
				// removed below.
				if (hasDocMdpReference()) {
					((BaseDocument) getForm().getDocument()).clearCertPermissions();
				}
			} catch (PDFException e) {
				Diagnostics.report(e);
			}
			// Resets every parsed value, including the cached signer name, so later getters report
			// an unsigned field.
			contents = null;
			signatureHandler = null;
			computedSignerName = null;
			signDate = null;
			location = null;
			signerName = null;
			reason = null;
			contactInfo = null;
			certified = false;

			if (dict != null) {
				dict.removeIgnoreCase("AP");
				dict.removeIgnoreCase("V");
			}

			// The field is hidden and the form's signature flags are recomputed after /V is gone.
			getForm().setFieldVisibility(this, false);
			getForm().updateSignatureFlags();

			// A lock with action All and permission 1 is dropped together with the signature.
			releaseLockIfAll();

			try {
				refreshWidgets();

				// After the widgets refresh, an editor component is told that its document
				// changed, using this event code, and is then refreshed.
				FieldComponent field = (FieldComponent) ((WidgetAnnotation) getWidgets().get(0)).getComponent();
				if (field != null && field instanceof FieldComponentEditor) {
					((FieldComponentEditor) field).getDocumentListener().documentChanged(
							new DocumentEvent(((FieldComponentEditor) field).getDocument(), 12, -1,
									getWidgets().get(0)));
					if (field instanceof FieldComponent) {
						((FieldComponent) field).refresh();
					}
				}
			} catch (PDFException e) {
				Diagnostics.report(e);
			}
			return true;
		}
		return false;
	}

	public void releaseLockIfAll() {
		// Runs only for action All with permission value 1; any other lock stays in place.
		if (lockPermissions != null && lockPermissions == 1 && lockAction.equals("All")) {
			setLock((String) null, (Vector) null, (Integer) null);
		}
	}

	private boolean hasDocMdpReference() throws PDFException {
		// Works from the stored /V rather than from the certified flag, and returns false when /V
		// or /Reference is missing.
		if (dict == null || dict.getResolved("V") == null) {
			return false;
		}

		PdfArray refs = (PdfArray) ((PdfDictionary) dict.getResolved("V")).getResolved("Reference");
		if (refs == null) {
			return false;
		}

		for (DirectValue.PdfCollectionIterator iterator = refs.iterator(); iterator.hasNext();) {
			PdfObject ref = iterator.next();
			// Non-dictionary entries in /Reference are skipped rather than failing.
			if (!(ref instanceof PdfDictionary)) {
				continue;
			}

			PdfObject transformMethod = ((PdfDictionary) ref).getResolved("TransformMethod");
			if (transformMethod != null && transformMethod.getStringValue().equals("DocMDP")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setStringEntry(String key, String stringVal) throws PDFException {
		// Writes into the field dictionary itself, not into /V; getStringValue reads from /V
		// instead.
		if (dict != null) {
			dict.put(key, new PdfByteString(stringVal));
		}
	}

	@Override
	public String getStringEntry(String key) throws PDFException {
		if (dict != null) {
			// Reads from the field dictionary. It returns null when the entry or the dictionary is
			// missing.
			PdfObject obj = dict.getDirectResolved(key);
			if (obj != null) {
				return obj.getStringValue();
			}
		}

		return null;
	}

	public boolean hasUntrustedChain() {
		// True only for a signed field whose validity reports that its chain is not trusted; a
		// null validity gives false.
		if (isSigned() && (getValidity() != null) && !getValidity().isTrustedChain()) {
			return true;
		}
		return false;
	}

	public boolean hasUntrustedTimestamp() {
		// Also requires a timestamp, so only PKCS#7 signatures carrying a timestamp token can
		// report an untrusted timestamp.
		if (isSigned() && (getValidity() != null) && hasTimestamp() && !getValidity().isTSTrustedChain()) {
			return true;
		}
		return false;
	}

	private boolean hasTimestamp() {
		// Only PKCS#7 handlers are checked for a timestamp token; every other handler type counts
		// as having none.
		if (getSignatureHandler() instanceof PKCS7SignatureHandler) {
			if (((PKCS7SignatureHandler) getSignatureHandler()).getTimestampToken() != null) {
				return true;
			}
		} else {
			return false;
		}

		return false;
	}

	@Override
	public boolean isEmpty() {
		// Empty means the same as displayable here, that is, holding no signature contents.
		return isDisplayable();
	}

	@Override
	protected void setValueFromScript(Object sender) throws PDFException {
	}

	/**
	 * Return a string value entry from the field's signature value dictionary.
	 */
	@Override
	public String getStringValue(String key) throws PDFException {
		// The lookup goes through getSignatureValue, so a /V that is not a dictionary throws
		// ClassCastException, and a missing key yields null.
		PdfDictionary dict = getSignatureValue(this.getDict());
		if (dict != null) {
			PdfObject obj = dict.getResolved(key);
			return obj == null ? null : obj.getStringValue();
		}

		return null;
	}
}

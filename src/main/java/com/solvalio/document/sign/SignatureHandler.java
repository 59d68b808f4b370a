/*
 * Builds a PDF signature dictionary that reserves a zero-filled Contents of a fixed size and a
 * placeholder ByteRange, then patches the saved file in place. The constructor fills the fixed
 * entries. createSignatureDict adds lock and build references and may make an appearance stream,
 * so it belongs before the save. After the document is written with this dictionary, sign searches
 * the written bytes for both placeholders. It overwrites ByteRange with real offsets, signs every
 * byte outside the Contents hex string with a detached CMS signature and writes that signature
 * into the reserved room. The size field links the constructor to sign, so the room kept and the
 * room filled always match.
 */
package com.solvalio.document.sign;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfByteString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfLong;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.security.CryptContext;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.support.PdfOutputStream;
import com.solvalio.pdf.support.PdfUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * The signature dictionary of a signature that is being made. It is written with room for the
 * signature in Contents, which is never encrypted, and a ByteRange to be filled in; sign then
 * finds it in the saved bytes, fills in both and signs the bytes around Contents.
 */
public class SignatureHandler extends PdfDictionary {
	/**
	 * This is how the Contents entry starts when its zero bytes are written as hex. Its '<' sits
	 * at index 10, which sign adds to find where the hex string begins.
	 */
	private static final String CONTENTS_MARK = "/Contents <0000000000";
	/**
	 * The value is ten digits wide, so the placeholder range takes as many bytes as a real range
	 * padded with spaces; sign searches for this exact placeholder text.
	 */
	private static final int PLACEHOLDER = 1000000000;

	private SigningInformation info;
	private String version;
	/** The bytes kept for the signature in Contents. */
	private int size;

	/**
	 * @param version
	 *            the version written to the build properties of the signature
	 */
	public SignatureHandler(SigningInformation info, String version) throws PDFException {
		this.info = info;
		this.version = version;
		Certificate[] chain = info.getCertificateChain();
		put("Type", new PdfName("Sig"));
		put("Filter", new PdfName("Adobe.PPKLite"));
		put("SubFilter", new PdfName(info.getFormat() == SigningInformation.FORMAT_PADES ? "ETSI.CAdES.detached" : "adbe.pkcs7.detached"));
		put("M", PdfUtils.toPdfDate(new Date()));
		putText("Name", getSignerName());
		putText("Reason", info.getReason());
		putText("Location", info.getLocation());
		putText("ContactInfo", info.getContactInfo());
		// The room is 8192 bytes plus the encoded length of every certificate in the chain,
		// because createSignature embeds the whole chain; certificates of 1200 and 900 bytes give
		// 10292.
		size = 8192;
		try {
			for (int i = 0; i < chain.length; i++)
				size += chain[i].getEncoded().length;
		} catch (Exception e) {
			throw new PDFException("Invalid certificate: " + e.getMessage(), e);
		}
		// Zero bytes produce the run of hex zeros that CONTENTS_MARK finds; written as hex, the
		// entry takes 2 * size + 2 bytes with its brackets.
		put("Contents", new PlainString(new byte[size]));
		// The first element stays 0 because the signed range starts at the beginning of the file.
		put("ByteRange", byteRange(0, PLACEHOLDER, PLACEHOLDER, PLACEHOLDER));
		// A certifying signature adds a DocMDP reference that carries the permission level P.
		if (info.isCertifyingSignature()) {
			PdfDictionary params = new PdfDictionary();
			params.put("P", new PdfInteger(info.getCertificationPermissions()));
			addReference("DocMDP", params);
		}
	}

	private void putText(String key, String text) {
		if (text != null)
			put(key, new PdfByteString(text));
	}

	private void addReference(String method, PdfDictionary params) throws PDFException {
		params.put("Type", new PdfName("TransformParams"));
		params.put("V", new PdfName("1.2"));
		PdfDictionary ref = new PdfDictionary();
		ref.put("Type", new PdfName("SigRef"));
		ref.put("TransformMethod", new PdfName(method));
		ref.put("TransformParams", params);
		// An existing Reference array is reused, so the DocMDP entry from the constructor and the
		// FieldMDP entry from createSignatureDict end up in the same array.
		PdfArray refs = (PdfArray) getResolved("Reference");
		if (refs == null) {
			refs = new PdfArray();
			put("Reference", refs);
		}
		refs.add(ref);
	}

	private static PdfArray byteRange(long a, long b, long c, long d) {
		PdfArray array = new PdfArray();
		array.add(new PdfLong(a));
		array.add(new PdfLong(b));
		array.add(new PdfLong(c));
		array.add(new PdfLong(d));
		return array;
	}

	/**
	 * The common name of the signer certificate, or its whole subject.
	 */
	private String getSignerName() throws PDFException {
		try {
			// The first certificate of the chain is taken as the signer's; any failure, such as a
			// non-X.509 certificate, becomes a PDFException.
			X509Certificate cert = (X509Certificate) info.getCertificateChain()[0];
			RDN[] cn = new JcaX509CertificateHolder(cert).getSubject().getRDNs(BCStyle.CN);
			// Takes the first CN value; without one, it falls back to the RFC 2253 form of the
			// whole subject.
			return cn.length > 0 ? cn[0].getFirst().getValue().toString() : cert.getSubjectX500Principal().getName();
		} catch (Exception e) {
			throw new PDFException("Invalid certificate: " + e.getMessage(), e);
		}
	}

	/**
	 * Completes the signature dictionary for the field (its lock and the build properties) and
	 * makes the appearance of the field: the given stream, or else the text in the rectangle of
	 * the field. Returns null for a field without an area.
	 * 
	 * @param document
	 *            the document signed; only the field is read
	 * @param text
	 *            the text to show; null shows the signer, the date, the reason and the location
	 */
	public PdfDictionary createSignatureDict(Object document, SignedField field, String text, PdfStream appearance) throws PDFException {
		if (field.getLockAction() != null) {
			PdfDictionary params = new PdfDictionary();
			params.put("Action", new PdfName(field.getLockAction()));
			// For any action other than All, the names from getLockFields are listed; All locks
			// every field without a list.
			if (!"All".equals(field.getLockAction())) {
				PdfArray fields = new PdfArray();
				Vector<String> names = field.getLockFields();
				for (int i = 0; i < names.size(); i++)
					fields.add(new PdfByteString(names.get(i)));
				params.put("Fields", fields);
			}
			addReference("FieldMDP", params);
		}
		// Prop_Build/App/REx records the version given to the constructor.
		PdfDictionary app = new PdfDictionary();
		app.put("REx", new PdfByteString(version));
		PdfDictionary build = new PdfDictionary();
		build.put("App", app);
		put("Prop_Build", build);

		// A given appearance is returned as is, without any check of the field rectangle.
		if (appearance != null)
			return appearance;
		PdfArray rect = (PdfArray) field.getDict().getResolved("Rect");
		if (rect == null)
			return null;
		// Width and height come from opposite corners in either order; a side under one unit
		// leaves the field with no appearance.
		float w = Math.abs(rect.getResolved(2).floatValue() - rect.getResolved(0).floatValue());
		float h = Math.abs(rect.getResolved(3).floatValue() - rect.getResolved(1).floatValue());
		if (w < 1 || h < 1)
			return null;
		if (text == null) {
			text = "Digitally signed by " + getSignerName() + "\nDate: " + DateFormat.getDateTimeInstance().format(new Date());
			if (info.getReason() != null)
				text += "\nReason: " + info.getReason();
			if (info.getLocation() != null)
				text += "\nLocation: " + info.getLocation();
		}
		String[] lines = text.split("\n");
		int longest = 1;
		for (int i = 0; i < lines.length; i++)
			longest = Math.max(longest, lines[i].length());
		// The font size fits both height and width and is held between 1 and 12: for a 200 by 60
		// field with 4 lines, the longest being 40 characters, the height gives 56 / 4.8 = 11.67
		// and the width gives 196 / 20 = 9.8, so 9.8 is used.
		float fontSize = Math.max(1, Math.min(12, Math.min((h - 4) / (lines.length * 1.2f), (w - 4) / (longest * 0.5f))));
		// The graphics state is saved and restored around the text. The first baseline sits 2
		// units from the left and fontSize + 2 below the top, and TL sets the leading that T* uses
		// for each later line.
		StringBuffer content = new StringBuffer("q BT 0 g /Helv " + fontSize + " Tf " + fontSize * 1.2f + " TL 2 " + (h - 2 - fontSize) + " Td");
		for (int i = 0; i < lines.length; i++)
			content.append(i == 0 ? " " : " T* ").append(new String(PdfByteString.encode(lines[i].getBytes(StandardCharsets.ISO_8859_1), true, false), StandardCharsets.ISO_8859_1)).append(" Tj");
		content.append(" ET Q");

		PdfDictionary font = new PdfDictionary();
		font.put("Type", new PdfName("Font"));
		font.put("Subtype", new PdfName("Type1"));
		font.put("BaseFont", new PdfName("Helvetica"));
		font.put("Encoding", new PdfName("WinAnsiEncoding"));
		PdfDictionary fonts = new PdfDictionary();
		fonts.put("Helv", font);
		PdfDictionary resources = new PdfDictionary();
		resources.put("Font", fonts);
		PdfArray bbox = new PdfArray();
		bbox.add(new PdfInteger(0));
		bbox.add(new PdfInteger(0));
		// The bounding box is rounded up to whole units, so a 199.5 by 59.2 field gets 0 0 200 60.
		bbox.add(new PdfLong((long) Math.ceil(w)));
		bbox.add(new PdfLong((long) Math.ceil(h)));
		PdfStream stream = new PdfStream();
		stream.put("Type", new PdfName("XObject"));
		stream.put("Subtype", new PdfName("Form"));
		stream.put("BBox", bbox);
		stream.put("Resources", resources);
		stream.setRawData(content.toString().getBytes(StandardCharsets.ISO_8859_1));
		return stream;
	}

	/**
	 * Signs the document: finds this dictionary in the content written from the offset on,
	 * writes its byte range, signs the bytes outside Contents and writes the signature into
	 * Contents.
	 * 
	 * @param format
	 *            SigningInformation.FORMAT_PKCS7 or FORMAT_PADES
	 */
	public void sign(long offset, PDFContent content, int format) throws PDFException {
		try {
			long length = content.length();
			// written holds only the bytes from offset to the end, so the indexes found are
			// relative and offset is added back before content is touched.
			byte[] written = read(content, offset, length);
			String rangeMark = "/ByteRange ";
			String placeholder = "[0 " + PLACEHOLDER + " " + PLACEHOLDER + " " + PLACEHOLDER + "]";
			// Searching for the whole placeholder, not just the key, passes over any earlier
			// ByteRange that already holds real values; the first match wins.
			int rangeAt = indexOf(written, (rangeMark + placeholder).getBytes(StandardCharsets.ISO_8859_1));
			int contentsAt = indexOf(written, CONTENTS_MARK.getBytes(StandardCharsets.ISO_8859_1));
			if (rangeAt < 0 || contentsAt < 0)
				throw new PDFException("The signature dictionary is not in the saved document.");
			// start is the absolute offset of '<', and end is one past '>': with size 8192, end =
			// start + 16386.
			long start = offset + contentsAt + CONTENTS_MARK.indexOf('<');
			long end = start + 2 * size + 2;

			// The range is padded with spaces to the placeholder's 36 characters so that no later
			// byte moves; with start 5000 and length 30000, [0 5000 21386 8614] gets 17 spaces.
			StringBuffer padded = new StringBuffer("[0 " + start + " " + end + " " + (length - end) + "]");
			while (padded.length() < placeholder.length())
				padded.append(' ');
			content.setBytes(padded.toString().getBytes(StandardCharsets.ISO_8859_1), offset + rangeAt + rangeMark.length());

			// ByteRange is patched before the bytes are read back, so the signed data already
			// contains the final range; it is everything before '<' plus everything from end on.
			ByteArrayOutputStream signed = new ByteArrayOutputStream();
			signed.write(read(content, 0, start));
			signed.write(read(content, end, length));
			byte[] signature = createSignature(signed.toByteArray(), format == SigningInformation.FORMAT_PADES);
			if (signature.length > size)
				throw new PDFException("The signature does not fit in the room kept for it.");
			// The signature is zero-padded to size so its hex fills the reserved digits exactly;
			// writing at start + 1 keeps both brackets.
			byte[] hex = PdfByteString.encode(Arrays.copyOf(signature, size), false, true);
			content.setBytes(hex, start + 1);

			// The dictionary takes the same values as the patched bytes, so this object matches
			// the saved file.
			put("Contents", new PlainString(Arrays.copyOf(signature, size)));
			put("ByteRange", byteRange(0, start, end, length - end));
		} catch (IOException e) {
			throw new PDFException("Error signing the document: " + e.getMessage(), e);
		}
	}

	private static byte[] read(PDFContent content, long from, long to) throws IOException {
		// Reads the half-open range from..to and loops, because one read may return fewer bytes; a
		// return of zero or less means the content ended early.
		byte[] data = new byte[(int) (to - from)];
		int done = 0;
		while (done < data.length) {
			int n = content.read(from + done, data, done, data.length - done);
			if (n <= 0)
				throw new IOException("Unexpected end of the document.");
			done += n;
		}
		return data;
	}

	private static int indexOf(byte[] data, byte[] pattern) {
		// A plain first-match scan that returns -1 on no match or when the pattern is longer than
		// the data.
		outer: for (int i = 0; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}

	/**
	 * A detached CMS signature of the data with SHA-256. A PAdES signature signs the
	 * signing-certificate-v2 attribute and leaves out the signing time, which M gives.
	 */
	private byte[] createSignature(byte[] data, final boolean pades) throws PDFException {
		try {
			PrivateKey key = info.getPrivateKey();
			X509Certificate cert = (X509Certificate) info.getCertificateChain()[0];
			// The key type picks the algorithm: an RSA key gives SHA256withRSA and an EC key gives
			// SHA256withECDSA.
			String algorithm = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
			JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
			if (pades) {
				ASN1EncodableVector attributes = new ASN1EncodableVector();
				// The SHA-256 hash of the signer certificate goes into a signing-certificate-v2
				// signed attribute.
				byte[] certHash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
				attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(new ESSCertIDv2(certHash)))));
				builder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)) {
					@Override
					public AttributeTable getAttributes(@SuppressWarnings("rawtypes") Map parameters) {
						// The default table would also add a signing time, which is removed from
						// every table made here.
						return super.getAttributes(parameters).remove(CMSAttributes.signingTime);
					}
				});
			}
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(builder.build(new JcaContentSignerBuilder(algorithm).build(key), cert));
			// The whole chain is embedded, which is why the constructor reserved room for each
			// certificate.
			generator.addCertificates(new JcaCertStore(Arrays.asList(info.getCertificateChain())));
			// false keeps the data out of the CMS structure, which makes the signature detached;
			// the result is DER-encoded.
			return generator.generate(new CMSProcessableByteArray(data), false).getEncoded("DER");
		} catch (Exception e) {
			throw new PDFException("Error signing the document: " + e.getMessage(), e);
		}
	}

	/**
	 * The signature field being signed.
	 */
	public interface SignedField {
		/**
		 * The field dictionary, which holds the Rect of its widget.
		 */
		PdfDictionary getDict();

		/**
		 * Null means no lock, and All locks every field; any other action also uses getLockFields.
		 */
		String getLockAction();

		Vector<String> getLockFields();
	}

	/**
	 * A hex string written without encryption, as the Contents of a signature is.
	 */
	private static class PlainString extends PdfByteString {
		PlainString(byte[] bytes) {
			super(bytes, 1);
		}

		@Override
		public void writeTo(PdfOutputStream os, CryptContext cryptContext, int objectNumber, int generation) throws IOException, PDFException {
			// Passing null in place of the given context keeps the bytes as they are, so the
			// written hex stays the zeros that sign searches for.
			super.writeTo(os, null, objectNumber, generation);
		}
	}
}

/*
 * Builds the triangle list for a free-form mesh by reading flagged vertices one at a time, each
 * padded to a byte boundary, and reusing the inherited readVertex for the coordinate and colour
 * fields. Three locals carry the last triangle's corners, so a flag 1 or 2 vertex extends it by
 * one edge, while a flag 0 vertex pulls in two more vertices to start afresh.
 */
package com.solvalio.pattern;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.n.function.FunctionEvaluator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.support.CharUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shading type 4: a free-form triangle mesh. Each vertex starts with an edge flag: 0 starts a new
 * triangle (the next two vertices complete it), 1 adds a triangle on the edge (vb, vc) of the last
 * one, 2 on the edge (va, vc). Each vertex starts on a byte boundary.
 */
public class FreeFormGouraudShading extends LatticeFormShading {
	private int bitsPerFlag;
	/**
	 * Bits in one vertex before byte padding: the flag, x and y, then one component field per
	 * colour, or a single field when a Function is given.
	 */
	private int vertexBits;

	public FreeFormGouraudShading(PdfDictionary sDict, FontLoader resources, DeviceColorSpace cs) throws PDFException {
		super(sDict, resources, cs);
		bitsPerFlag = CharUtils.getInt(sDict.get("BitsPerFlag"), 8);
		int colors = sDict.get("Function") != null ? 1 : cs.getComponentCount();
		vertexBits = bitsPerFlag + 2 * CharUtils.getInt(sDict.get("BitsPerCoordinate"), 8)
				+ colors * CharUtils.getInt(sDict.get("BitsPerComponent"), 8);
	}

	@Override
	protected List<Triangle> buildTriangles(FunctionEvaluator fc) throws PDFException {
		List<Triangle> triangles = new ArrayList<Triangle>();
		BitReader reader = new BitReader(stream.getDecodedData());
		Vertex va = null;
		Vertex vb = null;
		Vertex vc = null;
		while (reader.remaining() >= vertexBits) {
			int flag = (int) reader.readBits(bitsPerFlag);
			Vertex v = readVertex(reader, fc);
			reader.align();
			Triangle t = new Triangle();
			if (flag == 0) {
				// A flag 0 needs two more vertices, so a stream that ends before them ends the
				// mesh.
				if (reader.remaining() < 2 * vertexBits) {
					break;
				}
				// The flags of the second and third vertices are read and discarded.
				reader.readBits(bitsPerFlag);
				Vertex v2 = readVertex(reader, fc);
				reader.align();
				reader.readBits(bitsPerFlag);
				Vertex v3 = readVertex(reader, fc);
				reader.align();
				va = v;
				vb = v2;
				vc = v3;
			} else if (vc == null) {
				// An edge flag with no triangle before it is ignored.
				continue;
			} else if (flag == 1) {
				va = vb;
				vb = vc;
				vc = v;
			} else {
				// Any nonzero flag other than 1 lands here, so va stays and vb takes the old vc.
				vb = vc;
				vc = v;
			}
			t.first = va;
			t.second = vb;
			t.third = vc;
			triangles.add(t);
		}
		return triangles;
	}

	@Override
	public String getShadingName() {
		return "Free-Form Gouraud Triangle Mesh";
	}
}

/*
 * Decodes a lattice mesh from the shading stream into vertices, groups them into rows, and splits
 * each cell between two rows into two triangles. It then paints a device-space tile by mapping
 * each pixel back into shading space and interpolating the colours of the triangle that holds it.
 * The constructor checks the field widths and reads the Decode ranges that readVertex later
 * applies. render calls buildTriangles, which subclasses override, then rasterize, then converts
 * the tones to RGB and installs coverage as alpha. Each render reads the stream again and writes
 * fresh device bounds into the triangles.
 */
package com.solvalio.pattern;

import com.solvalio.n.colorspace.DeviceColorSpace;
import com.solvalio.n.function.FunctionEvaluator;
import com.solvalio.n.function.PdfFunction;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.cache.FontLoader;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.support.CharUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.List;

/**
 * Shading type 5: the area to be shaded is defined as a lattice of vertices (VerticesPerRow per
 * row) whose cells are split into triangles; the vertex colors are interpolated linearly between
 * the triangle vertices.
 */
public class LatticeFormShading extends Shading {
	/**
	 * Shared with subclasses, which read their own vertex layout from the same decoded bytes.
	 */
	protected PdfStream stream;
	DeviceColorSpace colorSpace;
	private int bitsPerCoordinate;
	private int bitsPerComponent;
	private int verticesPerRow, componentMax;
	/**
	 * These defaults are always replaced by the first four Decode entries once construction
	 * succeeds.
	 */
	float xMin = 0, xMax = 1, yMin = 0, yMax = 1;
	private PdfFunction function;
	/**
	 * Holds min,max pairs per colour component, or one pair when a Function supplies the colour;
	 * readVertex maps raw component bits through them.
	 */
	float[] decodeColors;
	private long coordinateMax;
	
	/**
	 * Validates the field widths and the Decode array, and throws PDFException when any is out of
	 * range or the dictionary is not a stream; no vertex data is read here.
	 */
	public LatticeFormShading(PdfDictionary sDict, FontLoader resources, DeviceColorSpace cs) throws PDFException {
		super(sDict);
		
		colorSpace = cs;
		
		bitsPerCoordinate = CharUtils.getInt(sDict.get("BitsPerCoordinate"), 8);
		if (bitsPerCoordinate < 1 || bitsPerCoordinate > 32) {
			throw new PDFException("Invalid BitsPerCoordinate in Gouraud shading.");
		}
		// Kept as a long because 32 bits gives 4294967295, which overflows an int. With 8 bits the
		// maximum is 255, and a raw value of 255 decodes to xMax or yMax.
		coordinateMax = (long)(Math.pow(2, bitsPerCoordinate) - 1);

		bitsPerComponent = CharUtils.getInt(sDict.get("BitsPerComponent"), 8);
		if (bitsPerComponent < 1 || bitsPerComponent > 16) {
			throw new PDFException("Invalid BitsPerComponent in Gouraud shading.");
		}
		// At most 16 bits, so the maximum of 65535 fits in an int.
		componentMax = (int)(Math.pow(2, bitsPerComponent) - 1);

		// At least two vertices per row are needed for a row to bound any cell.
		verticesPerRow = CharUtils.getInt(sDict.get("VerticesPerRow"), 2);
		if (verticesPerRow < 2) {
			throw new PDFException("Invalid VerticesPerRow in Gouraud shading.");
		}
		
		PdfObject funObj = sDict.get("Function"); 
		if (funObj != null) {
			// Parsed once here; render builds a new evaluator from it on each call.
			function = PdfFunction.parseFunction(funObj, resources);
		} 
		
		PdfObject decode = sDict.get("Decode");
		if (!(decode instanceof PdfArray)) {
			throw new PDFException("Missing Decode array in Gouraud shading.");
		}
		
		// The array needs x and y ranges plus one pair per color component, or one pair when a
		// function is used. For example, RGB without a function needs 4 + 6 = 10 entries.
		int needed = 4;
		if (function == null) {
			needed += (2 * colorSpace.getComponentCount());
		} else {
			needed += 2;
		}
		
		PdfArray decodeArr = (PdfArray) decode;
		if (decodeArr.size() < needed) {
			throw new PDFException("Invalid decode array in Gouraud shading.");
		}
		
		/*
		 * The decode values are stored as min,max pairs: first for x, then for y, then for
		 * each color component (or a single pair when a function is used)
		 */
		xMin = CharUtils.toFloat(decodeArr.get(0));
		xMax = CharUtils.toFloat(decodeArr.get(1));
		yMin = CharUtils.toFloat(decodeArr.get(2));
		yMax = CharUtils.toFloat(decodeArr.get(3));
		
		if (function != null) {
			decodeColors = new float[2];
			decodeColors[0] = CharUtils.toFloat(decodeArr.get(4)); // Single range, for use with function
			decodeColors[1] = CharUtils.toFloat(decodeArr.get(5));
		} else {		
			decodeColors = new float[2 * colorSpace.getComponentCount()];
			for (int i = 0; i < colorSpace.getComponentCount(); i += 1) {
				decodeColors[2 * i] = CharUtils.toFloat(decodeArr.get(4 + (2 * i))); // For each color component. For use without function
				decodeColors[2 * i + 1] = CharUtils.toFloat(decodeArr.get(4 + (2 * i) + 1));
			}
		}
		
		// The vertex data is read from this stream's decoded bytes at render time.
		if (sDict instanceof PdfStream) {
			stream = (PdfStream) sDict;
		} else {
			throw new PDFException("Invalid Gouraud Freeform shading: Not a stream.");
		}
	}

	@Override
	public BufferedImage render(Rectangle patch, AffineTransform matrix,
			AffineTransform inverse) throws NoninvertibleTransformException, PDFException {

		// A fresh evaluator for this render, which rasterize reuses for every pixel.
		FunctionEvaluator fc = null;
		if (function != null) {
			fc = function.createEvaluator();
		}
		
		// Rebuilt from the stream on each call, so the triangle list is never cached between
		// renders.
		List<Triangle> triangles = buildTriangles(fc);
		// There are fewer than two complete rows, so no triangle exists. The image is returned
		// fully transparent, because a new ARGB image has zero alpha.
		if (triangles.size() == 0) {
			return new BufferedImage(patch.width, patch.height, BufferedImage.TYPE_INT_ARGB);
		}

		// Number of color components per tone, i.e.: 1 for grayscale, 3 for RGB, 4 for cmyk
		// For each pixel, the interpolated color will be stored in this as follows:
		// 0..ncomp-1 -> interpolated color
		int tones = colorSpace.getComponentCount();
		// Laid out row by row with tones entries per pixel; uncovered pixels keep the zero each
		// entry starts with.
		int[] toneData = new int[patch.width * patch.height * tones];
		
		// The array holds each pixel's alpha in linear form: opaque where a triangle
		// covers the pixel, transparent elsewhere
		byte[] alphaData = new byte[patch.width * patch.height];

		// Here we scan through all pixels after triangle interpolation and build their color
		rasterize(patch, toneData, tones, alphaData, matrix, inverse, fc, triangles);

		// After the triangles were interpolated, the colors are added to an ARGB buffered image
		BufferedImage img = new BufferedImage(patch.width, patch.height, BufferedImage.TYPE_INT_ARGB);

		// This is the raster's own int array, so writing into target changes img directly.
		int[] target = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
		// Tone values are 0..255, which matches the 8 bits per component passed here.
		colorSpace.convertToRgb(toneData, patch.width, patch.height, 8, target, 0);
		
		for (int i = 0; i < alphaData.length; i++) {
			// Keeps the converted RGB and replaces the alpha byte with the triangle coverage.
			target[i] = (target[i] & 0xFFFFFF) | ((0xFF & alphaData[i]) << 24);
		}
		
		return img;
	}
	
	/**
	 * Creates a list of Triangle objects based on the vertex stream
	 * 
	 * @param fc function calculator, or null when each color component is read from the stream
	 * 
	 * @return A list of triangles based on the stream data
	 * @throws PDFException 
	 * 
	 */
	protected List<Triangle> buildTriangles(FunctionEvaluator fc) throws PDFException {
		
		// Complete rows of verticesPerRow vertices, in stream order.
		List<List<Vertex>> allVertex = new ArrayList<List<Vertex>>();
		List<Vertex> vertexRow = new ArrayList<Vertex>();
		
		byte[] contentBytes = stream.getDecodedData();
		
		BitReader reader = new BitReader(contentBytes);

		// Reading continues while any bit is left, so a final vertex cut short by the end of the
		// data is completed with zero bits; vertices here are packed without byte padding.
		while (reader.remaining() > 0) {
				
			// A row is flushed only when the next vertex arrives, so the last full row is added
			// after the loop.
			if (vertexRow.size() == verticesPerRow) {
				// With verticesPerRow 4 and 10 vertices, rows are flushed before vertices 5 and 9,
				// and the 2 left over are dropped, giving 2 rows and 6 triangles.
				allVertex.add(vertexRow);
				vertexRow = new ArrayList<Vertex>();
			}
			
			vertexRow.add(readVertex(reader, fc));
		}
		
		// A trailing row with fewer than verticesPerRow vertices is dropped.
		if (vertexRow.size() == verticesPerRow) {
			allVertex.add(vertexRow);
		}
		
		int rows = allVertex.size();
		List<Triangle> triangles = new ArrayList<Triangle>();
		// Each cell between two adjacent rows is split into two triangles that share the edge
		// (y,x+1)-(y+1,x). For example, 3 rows of 4 vertices give 2 * 3 * 2 = 12 triangles.
		for (int y = 0; y <= rows - 2; y++) {
			for (int x = 0; x <= verticesPerRow - 2; x++) {
				Triangle t1 = new Triangle();
				t1.first = allVertex.get(y).get(x);
				t1.second = allVertex.get(y).get(x + 1);
				t1.third = allVertex.get(y + 1).get(x);
				triangles.add(t1);
				
				Triangle t2 = new Triangle();
				t2.first = allVertex.get(y).get(x + 1);
				t2.second = allVertex.get(y + 1).get(x);
				t2.third = allVertex.get(y + 1).get(x + 1);
				triangles.add(t2);
			}
		}
		
		return triangles;
	}

	/**
	 * Reads one vertex's fields in stream order (x, y, then colour), advancing the shared reader
	 * by 2 * bitsPerCoordinate plus the colour bits; it reads no flag and does no alignment, which
	 * FreeFormGouraudShading does around each call.
	 */
	protected Vertex readVertex(BitReader reader, FunctionEvaluator fc) throws PDFException {
		Vertex vertex = new Vertex();
		
		// Raw bits are scaled to 0..1 and then mapped into the decode range. For example, with 8
		// bits and xMin 0, xMax 100, a raw 51 gives x = 20.
		float val = (float)reader.readBits(bitsPerCoordinate) / (float) coordinateMax;
		vertex.x = xMin + val * (xMax - xMin);
		val = (float)reader.readBits(bitsPerCoordinate) / (float) coordinateMax;
		vertex.y = yMin + val * (yMax - yMin);
		 
		// Mapping the interpolation to a real color value
		if (fc == null) {
			int ncomp = colorSpace.getComponentCount();
			vertex.color = new float[ncomp];
			
			// Component i uses decode pair 2i, 2i+1; with 8 bits and a pair of 0..1, raw 255 gives
			// 1.0 and raw 0 gives 0.0.
			for (int i = 0; i < ncomp; i++) {
				val = (float) reader.readBits(bitsPerComponent) / (float) componentMax;
				float c = decodeColors[2 * i] + val * (decodeColors[2 * i + 1] - decodeColors[2 * i]);
				vertex.color[i] = c;
			}
		} else {
			// With a function, the single component is the parametric value passed to the function
			// when rasterizing.
			val = (float) reader.readBits(bitsPerComponent) / (float) componentMax;
			float c = decodeColors[0] + val * (decodeColors[1] - decodeColors[0]);
			vertex.color = new float[] { c };
		}
	
		return vertex;
	}
	
	/**
	 * Fills toneData and alphaData for every pixel of patch. Triangle bounds are computed in
	 * device space through matrix, while the containment test and interpolation run in shading
	 * space on each pixel mapped back through inverse, so the bounds filter only agrees with the
	 * containment test when inverse undoes matrix.
	 */
	private void rasterize(Rectangle patch, int[] toneData, int ncomp, byte[] alphaData, AffineTransform matrix, AffineTransform inverse, FunctionEvaluator fc,
							List<Triangle> triangles)
							throws PDFException {
		// Integer device coordinates of the current pixel, mapped into triCoord in shading space.
		Point pixelCoord = new Point();
		Point2D.Float triCoord = new Point2D.Float();
		// Two slots that are reused for every pixel. They hold the edges crossed by the horizontal
		// line through the pixel.
		Intersection[] intersections = new Intersection[] { new Intersection(), new Intersection() };
		
		float[] fnInput = new float[1]; // Input for each call to FunctionEvaluator
		float[] output = null; // Reusable FunctionEvaluator output array. When passed in, it saves multiple allocations
	
		// Device bounds of each triangle, so that a row only tries the triangles that reach it.
		float[] corners = new float[6];
		// Writes into the shared Triangle objects, replacing the bounds from any earlier render.
		for (Triangle t : triangles) {
			corners[0] = t.first.x;
			corners[1] = t.first.y;
			corners[2] = t.second.x;
			corners[3] = t.second.y;
			corners[4] = t.third.x;
			corners[5] = t.third.y;
			matrix.transform(corners, 0, corners, 0, 3);
			// The one-pixel pad keeps pixels on the rim of a triangle among the candidates;
			// corners spanning x 10.2 to 20.7 give minX 9.2 and maxX 21.7.
			t.minX = Math.min(corners[0], Math.min(corners[2], corners[4])) - 1;
			t.maxX = Math.max(corners[0], Math.max(corners[2], corners[4])) + 1;
			t.minY = Math.min(corners[1], Math.min(corners[3], corners[5])) - 1;
			t.maxY = Math.max(corners[1], Math.max(corners[3], corners[5])) + 1;
		}
		List<Triangle> rowTriangles = new ArrayList<Triangle>();

		for (int y = 0; y < patch.height; y++) {
			int toneIdx = y * patch.width * ncomp; // Pixel index for linear data array of color values
			int alphaIdx = y * patch.width;
			// One list is reused and rebuilt for each y from the full triangle list.
			rowTriangles.clear();
			for (Triangle t : triangles) {
				// Compared against the device row y + patch.y, because the bounds are in device
				// units.
				if (t.minY <= y + patch.y && t.maxY >= y + patch.y) {
					rowTriangles.add(t);
				}
			}
			
			for (int x = 0; x < patch.width; x++) {
				// The pixel's integer corner, not its centre, is what gets mapped into shading
				// space.
				pixelCoord.x = x + patch.x;
				pixelCoord.y = y + patch.y;
				inverse.transform(pixelCoord, triCoord);
				
				// The first triangle containing the point wins, and overlapping triangles later in
				// the list are ignored.
				for (Triangle t : rowTriangles) {
					// The cheap device-space x test runs before the barycentric test in shading
					// space.
					if (pixelCoord.x >= t.minX && pixelCoord.x <= t.maxX && t.contains(triCoord.x, triCoord.y)) {
						// Slot 0 receives the first edge that crosses the line. The third edge is
						// only tried when fewer than two edges matched.
						int count = 0;
						if (intersectsEdge(t.first, t.second, triCoord, intersections[count])) {
							count += 1;
						}
						if (intersectsEdge(t.first, t.third, triCoord, intersections[count])) {
							count += 1;
						}
						
						if (count < 2) {
							intersectsEdge(t.second, t.third, triCoord, intersections[count]);
						}
						
						// Step 1: interpolating along the first intersected edge
						double edgeLength = Math.abs(intersections[0].first.y - intersections[0].second.y);
						// The weight for the first vertex is the vertical distance to the second
						// vertex. For an edge from y=0 to y=10 with the point at y=2.5, a1 = 0.75
						// and b1 = 0.25.
						double a1 = Math.abs(intersections[0].y - intersections[0].second.y) / edgeLength; // Used later for triangular interpolation weight
						double b1 = Math.abs(intersections[0].y - intersections[0].first.y) / edgeLength;
						// A horizontal edge divides by zero, giving NaN or Infinity rather than an
						// exception. Equal weights replace those values.
						if (edgeLength == 0) {
							a1 = b1 = 0.5;
						}
						
						// Step 2: interpolating along the second intersected edge
						edgeLength = Math.abs(intersections[1].first.y - intersections[1].second.y);
						double a2 = Math.abs(intersections[1].y - intersections[1].second.y) / edgeLength; // Used later for triangular interpolation weight
						double b2 = Math.abs(intersections[1].y - intersections[1].first.y) / edgeLength;
						if (edgeLength == 0) {
							a2 = b2 = 0.5;
						}
		
						// Step 3: Interpolating horizontally between the two edge intersections
						edgeLength = Math.abs(intersections[0].x - intersections[1].x);
						// Each intersection is weighted by the distance to the other one, so the
						// closer intersection contributes more.
						double a3 = Math.abs(triCoord.x - intersections[1].x) / edgeLength; // Used later for triangular interpolation weight
						// Crossings at x = 0 and x = 10 with the pixel at x = 2 give a3 = 0.8 and
						// b3 = 0.2.
						double b3 = Math.abs(triCoord.x - intersections[0].x) / edgeLength;
						if (edgeLength == 0) {
							a3 = b3 = 0.5;
						}
						
						if (fc != null) {
							// Both edge values are blended into one scalar for the Function's
							// input, using only color[0] of each vertex.
							fnInput[0] = (float) (a3 * (a1 * intersections[0].first.color[0] + b1 * intersections[0].second.color[0]) + b3
									* (a2 * intersections[1].first.color[0] + b2 * intersections[1].second.color[0]));

							output = fc.evaluate(fnInput, output);
							// Stops at the shorter of the colour space's component count and the
							// Function's output length, so extra outputs are ignored and missing
							// ones leave zero.
							for (int i = 0; i < ncomp && i < output.length; i += 1) {
								// Rounds to the nearest step, so 0.5 becomes 128, clamped to the
								// colour space's range.
								toneData[toneIdx + i] = colorSpace.encodeSample(output[i], i);
							}
						} else { // No function, map each color component to its own output
							for (int i = 0; i < ncomp; i += 1) {
								// The same three-step blend is applied to each component: a
								// weighted mix of two edge values, each of which is a weighted mix
								// of its own endpoints.
								float c = (float) (a3
										* (a1 * intersections[0].first.color[i] + b1 * intersections[0].second.color[i]) + b3
										* (a2 * intersections[1].first.color[i] + b2 * intersections[1].second.color[i]));
								
								// Clamped to 0..1 so the scaled value stays within the 8-bit range
								// given to toRgb.
								if (c > 1) {
									c = 1;
								} else if (c < 0) {
									c = 0;
								}
								
								// Rounds to the nearest step, so c = 0.5 gives 128 and c = 1 gives
								// 255.
								toneData[toneIdx + i] = (int) (c * 255 + 0.5f);
							}
						}
						
						// Only covered pixels become opaque.
						alphaData[alphaIdx] = (byte)255;
						
						break; // Valid triangle found, no needs for further interpolations
					}
				}
				
				// Advanced even when no triangle covers the pixel, which leaves zero tone and zero
				// alpha there.
				toneIdx += ncomp;
				alphaIdx += 1;
			}
		}
	}
	
	/**
	 * Finds where the horizontal line y = pt.y crosses the segment p1-p2. It records the endpoints
	 * for interpolation and returns false when the crossing lies outside the segment.
	 */
	private boolean intersectsEdge(Vertex p1, Vertex p2, Point2D.Float pt, Intersection intersection) {
		intersection.first = p1;
		intersection.second = p2;
		intersection.y = pt.y;
		
		// Bounding box of the segment, used to reject crossings beyond its ends.
		float minx = p1.x < p2.x? p1.x: p2.x;
		float miny = p1.y < p2.y? p1.y: p2.y;
		float maxx = p1.x > p2.x? p1.x: p2.x;
		float maxy = p1.y > p2.y? p1.y: p2.y;
		
		// A horizontal edge counts only when the point lies on that edge's line and within its x
		// span.
		if (p1.y == p2.y) { // Horizontal line
			if (pt.y == p1.y) {
				intersection.x = pt.x;
				if (!(intersection.x >= minx && intersection.x <= maxx)) {
					return false;
				}
			} else {
				return false;
			}
		} else if (p1.x == p2.x) { // Vertical line
			// On a vertical edge the crossing is the edge's own x, and it lies inside the segment
			// only when pt.y is between the end y values.
			intersection.x = p1.x;
			if (!(intersection.y >= miny && intersection.y <= maxy)) {
				return false;
			}
		} else { // Diagonal line
			// For a segment from (0,0) to (4,2) and y = 1, m = 0.5 and x = 2.
			float m = ((p2.y - p1.y) / (p2.x - p1.x));
			intersection.x = p1.x + ((pt.y - p1.y) / m);
			// line segment
			if (!(intersection.x >= minx && intersection.x <= maxx && intersection.y >= miny && intersection.y <= maxy)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * One crossing of the scan line with a triangle edge: the crossing point in shading space,
	 * plus the edge's endpoints, whose colours are blended by vertical distance.
	 */
	private static class Intersection {
		float x;
		float y;
		Vertex first;
		Vertex second;
	}
	
	
	/**
	 * Three vertices in shading space, plus device-space bounds padded by one pixel; the bounds
	 * stay 0 until rasterize sets them.
	 */
	protected static class Triangle {
		Vertex first;
		Vertex second;
		Vertex third;
		float minX, maxX, minY, maxY;
		
		@Override
		public String toString() {
			return first.toString() + ", " + second.toString() + ", " + third.toString();
		}
	
		// Barycentric point-in-triangle test; points on an edge count as inside
		public boolean contains(float x, float y) {
		    // Vectors are taken relative to third: v0 is the point, v1 is the second vertex and v2
		    // is the first.
		    float v0x = x - third.x;
		    float v0y = y - third.y;
			    
		    float v1x = second.x - third.x;
		    float v1y = second.y - third.y;
		    
		    float v2x = first.x - third.x;
		    float v2y = first.y - third.y;
		    		    
		    // den is the signed doubled area, and its sign follows the winding, so [minDen,
		    // maxDen] is [0, den] for one winding and [den, 0] for the other; for a zero-area
		    // triangle both bounds are 0, and only points with u, v and w all zero pass.
		    float den = (v1y * v2x - v1x * v2y);
		    float minDen = Math.min(den, 0f);
		    float maxDen = Math.max(den, 0f);
		    
		    // With first (0,1), second (1,0) and third (0,0), den = -1; the point (0.25,0.25)
		    // gives u = v = -0.25 and w = -0.5, all within [-1, 0], so it is inside.
		    double u = v1y * v0x - v1x * v0y;
		    if ((u < minDen) || (u > maxDen)) {
		        return false;
		    }
		    
		    double v = v2x * v0y - v2y * v0x;
		    if ((v < minDen) || (v > maxDen)) {
		        return false;
		    }
		    
		    // w follows from u + v + w = den, so only two cross products are needed.
		    double w = den - u - v;
		    if ((w < minDen) || (w > maxDen)) {
		        return false;
		    }
		    
		    return true;
		}
	}
	
	/**
	 * A mesh point in shading space after Decode mapping; color holds every colour-space
	 * component, or the single value that is the Function's input.
	 */
	protected static class Vertex {
		float x;
		float y;
		float[] color;
		
		@Override
		public String toString() {
			// Expects color to be set, which readVertex always does.
			StringBuilder sb = new StringBuilder("Point: [").append(x).append(",").append(y).append("] - Color: [");
			for (int i = 0; i < color.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				
				sb.append(color[i]);
			}
			
			sb.append(']');
			return sb.toString();
		}
	}
	
	@Override
	public DeviceColorSpace getColorSpace() {
		return colorSpace;
	}

	@Override
	public String getShadingName() {
		return "Lattice-Form Gouraud Triangle Mesh";
	}

}

/*
 * Holds one RenderContext and hands it to each renderer, font resource and color model it builds,
 * so all of them share that context; the Transformer and ClipRenderer are built without it.
 */
package com.solvalio.pdf.render.core;

/**
 * This class provides the objects that are needed for rendering.
 * Each object is created on first use and then kept.
 */
public class RenderResources {

	private ShapeRenderer shapeRenderer;
	private TextRenderer textRenderer;
	private FontResource fontResource;
	private com.solvalio.graphics.color.ColorModel colorModel;
	private com.solvalio.graphics.geom.Transformer triangleShader;
	private ClipRenderer clipRenderer;
	private PageRenderer pageRenderer;
	/**
	 * Set once in the constructor; a null context is passed on as is to every object built later.
	 */
	private RenderContext context;

	public RenderResources(RenderContext context) {
		this.context = context;
	}
	
	public PageRenderer getPageRenderer() {
		if (pageRenderer == null) {
			// The null check is what makes the instance reused; without it each caller would get a
			// fresh PageRenderer.
			pageRenderer = new PageRenderer(context);
		}

		return pageRenderer;
	}

	public FontResource getFontResource() {
		if (fontResource == null) {
			fontResource = new FontResource(context);
		}

		return fontResource;
	}

	public ShapeRenderer getShapeRenderer() {
		if (shapeRenderer == null) {
			shapeRenderer = new ShapeRenderer(context);
		}

		return shapeRenderer;
	}

	/**
	 * Kept in the triangleShader field; repeated calls return that same Transformer.
	 */
	public com.solvalio.graphics.geom.Transformer getTransformer() {
		if (triangleShader == null) {
			triangleShader = new com.solvalio.graphics.geom.Transformer();
		}

		return triangleShader;
	}

	public TextRenderer getTextRenderer() {
		if (textRenderer == null) {
			textRenderer = new TextRenderer(context);
		}

		return textRenderer;
	}

	public ClipRenderer getClipRenderer() {
		if (clipRenderer == null) {
			clipRenderer = new ClipRenderer();
		}

		return clipRenderer;
	}

	public com.solvalio.graphics.color.ColorModel getColorModel() {
		if (colorModel == null) {
			colorModel = new com.solvalio.graphics.color.ColorModel(context);
		}
		return colorModel;
	}

}

/*
 * Wraps a parsed AndroidSVG document so callers reach the library only through this package. The
 * two static factories load a document and turn the library's parse exception into this package's
 * SVGParseException, keeping the original as its cause. The other methods pass size queries, size
 * changes and drawing straight to the wrapped document.
 */
package smile.android.api.util.images.androidsvg;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;

import java.io.IOException;

/**
 * An SVG document parsed and drawn by the AndroidSVG library (com.caverock.androidsvg). Parse
 * failures reach callers as this package's SVGParseException.
 */
public class SVG {

	/**
	 * The wrapped library document; each instance method delegates to it.
	 */
	private final com.caverock.androidsvg.SVG svg;

	private SVG(com.caverock.androidsvg.SVG svg) {
		this.svg = svg;
	}

	public static SVG getFromResource(Resources resources, int resourceId) throws SVGParseException {
		try {
			return new SVG(com.caverock.androidsvg.SVG.getFromResource(resources, resourceId));
		} catch (com.caverock.androidsvg.SVGParseException e) {
			throw new SVGParseException(e);
		}
	}

	/**
	 * Besides parse failures, an IOException from reading the asset passes through unchanged.
	 */
	public static SVG getFromAsset(AssetManager assets, String filename) throws SVGParseException, IOException {
		try {
			return new SVG(com.caverock.androidsvg.SVG.getFromAsset(assets, filename));
		} catch (com.caverock.androidsvg.SVGParseException e) {
			throw new SVGParseException(e);
		}
	}

	public float getDocumentWidth() {
		return svg.getDocumentWidth();
	}

	public float getDocumentHeight() {
		return svg.getDocumentHeight();
	}

	public void setDocumentWidth(float pixels) {
		svg.setDocumentWidth(pixels);
	}

	public void setDocumentHeight(float pixels) {
		svg.setDocumentHeight(pixels);
	}

	public void renderToCanvas(Canvas canvas) {
		svg.renderToCanvas(canvas);
	}
}

package smile.android.api.util.images.androidsvg;

/**
 * Thrown by SVG when the AndroidSVG library cannot parse a document; the library's exception is
 * the cause.
 */
public class SVGParseException extends Exception {

	SVGParseException(Exception cause) {
		super(cause.getMessage(), cause);
	}
}

package com.talvovia.finaletools;

/**
 * A shape expression definition: the shape it draws and what it does on
 * playback. The record of expression number cmper.
 */
final class ShapeExpression extends Expression {

	/** Number of the shape (OT_SHAPE cmper) the expression draws. */
	private short shapedef = 0;

	public ShapeExpression(final Pdk fx, final Version version) {
		// From FIN_2K4 on, the 2004 tag is read; earlier files use the older tag.
		super(fx, version.GE(Version.FIN_2K4) ? Extag.OT_SHAPE_EXPRESSION_2004
				: Extag.OT_SHAPE_EXPRESSION, version);
	}

	public short getShapedef() {
		return shapedef;
	}
}

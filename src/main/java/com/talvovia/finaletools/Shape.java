package com.talvovia.finaletools;

/**
 * A shape of the shape designer: the record of shape number cmper, holding the
 * instructions the shape is drawn by and their operands, in order (see
 * Shape$Instruction).
 */
final class Shape extends OtherNoInci {

	private short[] instructions = {};
	private short[] data = {};

	/** Of each character the shape draws: its code, font, size and efx. */
	private static final int CHAR = 0, FONT = 1, SIZE = 2, EFX = 3;

	public Shape(final Pdk fx) {
		super(fx, Extag.OT_SHAPE);
	}

	/**
	 * True where the shape draws characters and nothing else: its only
	 * instructions set fonts, draw characters, move the pen or group others.
	 */
	public boolean isAllText() {
		// Starts false so a shape only turns all-text on its first DRAW_CHAR; a shape with no
		// instructions, or only groups, moves and fonts, is not all text.
		boolean text = false;
		for (int i = 0; i < instructions.length; i++) {
			switch (instructions[i]) {
			case Shape$Instruction.DRAW_CHAR:
				text = true;
				break;
			case Shape$Instruction.START_OBJECT:
			case Shape$Instruction.STOP_OBJECT:
			case Shape$Instruction.START_GROUP:
			case Shape$Instruction.STOP_GROUP:
			case Shape$Instruction.RMOVETO:
			case Shape$Instruction.SET_FONT:
				break;
			default:
				// Any other instruction, or a number outside 1 to 7, makes the shape more than
				// text.
				return false;
			}
		}
		return text;
	}

	/**
	 * The characters the shape draws, in order: of each, its code, font, size
	 * and efx (those of the SET_FONT before it, or 0).
	 */
	private short[][] chars() {
		// Each instruction draws at most one character, so this bound always suffices; the array
		// is cut to size below.
		final short[][] chars = new short[instructions.length][];
		int count = 0;
		short font = 0, size = 0, efx = 0;
		int at = 0;
		for (int i = 0; i < instructions.length; i++) {
			final short op = instructions[i];
			// A number outside OPERANDS counts as taking no operands, so the data cursor does not
			// move past it.
			final int operands = op >= 0 && op < Shape$Instruction.OPERANDS.length
					? Shape$Instruction.OPERANDS[op] : 0;
			// Data too short for an instruction's operands ends the walk; the characters found
			// before it are kept.
			if (at + operands > data.length)
				break;
			if (op == Shape$Instruction.SET_FONT) {
				font = data[at];
				size = data[at + 1];
				efx = data[at + 2];
			} else if (op == Shape$Instruction.DRAW_CHAR) {
				chars[count++] = new short[] { data[at], font, size, efx };
			}
			at += operands;
		}
		final short[][] result = new short[count][];
		System.arraycopy(chars, 0, result, 0, count);
		return result;
	}

	/** The number of characters the shape draws. */
	public int getCharCount() {
		// Every getter rebuilds the list from the instructions, and an i outside 0 to
		// getCharCount() - 1 throws.
		return chars().length;
	}

	/** The i-th character the shape draws. */
	public char getChar(final int i) {
		// A negative code turns into a high char: -1 gives 0xFFFF.
		return (char) chars()[i][CHAR];
	}

	public short getCharFont(final int i) {
		return chars()[i][FONT];
	}

	public short getCharSize(final int i) {
		return chars()[i][SIZE];
	}

	public short getCharEfx(final int i) {
		return chars()[i][EFX];
	}
}

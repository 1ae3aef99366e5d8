package com.talvovia.finaletools;

import org.w3c.dom.Element;

/**
 * The playback of a MusicXML sound element, as a text expression does it: a
 * tempo, a key velocity (from the dynamics), a pedal or the pan. An expression
 * does one thing on playback; where the sound gives several, the first of
 * these counts.
 */
final class InputSound {

    private static final String TEMPO = "tempo";
    private static final String DYNAMICS = "dynamics";
    private static final String DAMPER_PEDAL = "damper-pedal";
    private static final String SOSTENUTO_PEDAL = "sostenuto-pedal";
    private static final String SOFT_PEDAL = "soft-pedal";
    private static final String PAN = "pan";
    private static final String YES = "yes";
    private static final String NO = "no";

    /** MIDI controllers of the pedals and the pan. */
    private static final short CONTROLLER_PAN = 10;
    private static final short CONTROLLER_DAMPER_PEDAL = 64;
    private static final short CONTROLLER_SOSTENUTO_PEDAL = 66;
    private static final short CONTROLLER_SOFT_PEDAL = 67;
    /** The key velocity of forte: MusicXML dynamics are percents of it. */
    private static final double FORTE_VELOCITY = 90.0;
    private static final int MAX_MIDI = 127;

    private final Element sound;

    private boolean parsed = false;
    private short playbackType = Expression$PlaybackType.NONE;
    private short value = 0;
    private short auxdata1 = 0;

    /**
     * @param sound the sound element, or null for none
     * @param fx the document
     * @param version the document's version
     */
    public InputSound(Element sound, Pdk fx, Version version) {
        this.sound = sound;
    }

    /**
     * Reads the sound element.
     *
     * @return whether it gives a playback
     */
    public boolean parse() {
        if (!parsed) {
            parsed = true;
            read();
        }
        // read runs only on the first call; later calls, and those from applyTo and toString,
        // reuse the playback it found.
        return playbackType != Expression$PlaybackType.NONE;
    }

    private void read() {
        if (sound == null) {
            return;
        }
        if (sound.hasAttribute(TEMPO)) {
            double tempo = DomTools.getDoubleAttribute(sound, TEMPO, -1);
            // A tempo not above 0 gives no tempo, and the dynamics are tried next. A tempo of
            // 120.6 becomes 121.
            if (tempo > 0) {
                set(Expression$PlaybackType.TEMPO, (int)Math.round(tempo), 0);
                return;
            }
        }
        if (sound.hasAttribute(DYNAMICS)) {
            double dynamics = DomTools.getDoubleAttribute(sound, DYNAMICS, -1);
            if (dynamics >= 0) {
                set(Expression$PlaybackType.KEY_VELOCITY,
                        midi(dynamics * FORTE_VELOCITY / 100.0), 0);
                return;
            }
        }
        // The || stops at the first pedal that gives a value, so damper wins over sostenuto and
        // sostenuto over soft.
        if (pedal(DAMPER_PEDAL, CONTROLLER_DAMPER_PEDAL)
                || pedal(SOSTENUTO_PEDAL, CONTROLLER_SOSTENUTO_PEDAL)
                || pedal(SOFT_PEDAL, CONTROLLER_SOFT_PEDAL)) {
            return;
        }
        if (sound.hasAttribute(PAN)) {
            double pan = DomTools.getDoubleAttribute(sound, PAN, -1);
            // Pan 0 gives 64, -45 gives 32, and 90 gives 128, held to 127. Beyond ±90 the value
            // stays at 0 or 127, and outside ±180 nothing is set.
            if (pan >= -180 && pan <= 180) {
                set(Expression$PlaybackType.MIDI_CONTROLLER,
                        midi(64 + pan * 64.0 / 90.0), CONTROLLER_PAN);
            }
        }
    }

    /** A pedal attribute (yes, no, or a percent down) as its controller's value. */
    private boolean pedal(String attribute, short controller) {
        if (!sound.hasAttribute(attribute)) {
            return false;
        }
        String text = sound.getAttribute(attribute).trim();
        int amount;
        if (text.equals(YES)) {
            amount = MAX_MIDI;
        } else if (text.equals(NO)) {
            amount = 0;
        } else {
            double percent = DomTools.getDoubleAttribute(sound, attribute, -1);
            // A text that is not yes, not no, and not a number of at least 0 gives no value, so
            // the next pedal is tried.
            if (percent < 0) {
                return false;
            }
            // 50 percent gives 63.5, which rounds to 64.
            amount = midi(percent * MAX_MIDI / 100.0);
        }
        set(Expression$PlaybackType.MIDI_CONTROLLER, amount, controller);
        return true;
    }

    private void set(short type, int value, int auxdata1) {
        this.playbackType = type;
        this.value = (short)value;
        this.auxdata1 = (short)auxdata1;
    }

    /** A MIDI value, 0 to 127. */
    private static int midi(double v) {
        // Math.round gives a long here, so it is clamped to 0..127 before the int cast.
        return (int)Math.max(0, Math.min(MAX_MIDI, Math.round(v)));
    }

    /** Gives a text expression this playback. */
    public void applyTo(TextExpression expression) {
        parse();
        expression.setPlaybackType(playbackType);
        expression.setValue(value);
        expression.setAuxdata1(auxdata1);
    }

    /**
     * The playback, as a key for expressions of the same text and font: the
     * same as {@link #toString(Pdk, TextExpression)} gives for an expression
     * with this playback.
     */
    @Override
    public String toString() {
        parse();
        return key(playbackType, value, auxdata1);
    }

    /** The playback of a text expression, as a key; see {@link #toString()}. */
    public static String toString(Pdk fx, TextExpression expression) {
        // With no playback, the expression's stored value and auxdata1 are left out, so every such
        // expression keys like a sound with no playback.
        if (expression.getPlaybackType() == Expression$PlaybackType.NONE) {
            return key(Expression$PlaybackType.NONE, (short)0, (short)0);
        }
        return key(expression.getPlaybackType(), expression.getValue(), expression.getAuxdata1());
    }

    private static String key(short type, short value, short auxdata1) {
        return type + "," + value + "," + auxdata1;
    }
}

package com.talvovia.finaletools;

/**
 * Jump actions.
 */

final class RepeatAction {

    /**
     * automatic jump
     */
    static final short JUMP_AUTO = 0;

    /**
     * absolute jump
     */
    static final short JUMP_ABSOLUTE = 1;

    /**
     * relative jump
     */
    static final short JUMP_RELATIVE = 2;

    /**
     * jump to mark
     */
    static final short JUMP_TO_MARK = 3;

    /**
     * stop
     */
    static final short STOP = 4;

    /**
     * no jump
     */
    static final short NO_JUMP = 5;

    static boolean isJump(short action) {
        return action >= JUMP_AUTO && action <= JUMP_TO_MARK;
    }
}

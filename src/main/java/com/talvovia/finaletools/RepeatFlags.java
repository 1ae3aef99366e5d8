package com.talvovia.finaletools;

/**
 * Repeat flags.
 */

interface RepeatFlags {
    /**
     * marker
     */
    short MARKER = 0x4000;

    /**
     * ignore jumps
     */
    short JUMP_IGNORE = 0x2000;

    /**
     * relative jump type
     */
    short JUMP_RELATIVE = 0x1000;

    /**
     * jump always
     */
    short JUMP_ALWAYS = 0x0;

    /**
     * jump on actuation
     */
    short JUMP_ON_ACTU = 0x0400;

    /**
     * repeat until actuated
     */
    short REP_UNTIL_ACT = 0x0800;

    /**
     * jump to mark
     */
    short JUMP_TO_MARK = 0x0200;

    /**
     * clear on change
     */
    short CLR_ON_CHANGE = 0x0040;

    /**
     * multiple actuation
     */
    short MULT_ACTUATE = 0x0008;

    /**
     * individual placement
     */
    short INDIV_PLAC = 0x0001;
}

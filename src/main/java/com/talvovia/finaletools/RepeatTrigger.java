package com.talvovia.finaletools;

/**
 * Triggers.
 */

interface RepeatTrigger {

    /**
     * the trigger activates always
     */
    short ALWAYS = 0;

    /**
     * the trigger activates on the given pass
     */
    short ON_PASS = 1;

    /**
     * the trigger activates until the given pass
     */
    short UNTIL_PASS = 2;
}

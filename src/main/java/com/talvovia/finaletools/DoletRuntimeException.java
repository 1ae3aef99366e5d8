/*
 * Runtime exception that pairs a failing cause with a source label and renders both through a
 * localized message pattern. The constructor copies the source and cause out of a
 * DoletRuntimeException passed as the cause. getMessage and toString each load the resource bundle
 * named by strings[0] for the default locale and fill the pattern keyed by strings[1].
 */
package com.talvovia.finaletools;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

@SuppressWarnings("serial")
class DoletRuntimeException extends RuntimeException {

    private final String source;
    private final Throwable cause;

    public DoletRuntimeException(Throwable cause, String source) {
        // When the cause is already a DoletRuntimeException, its source and inner cause are reused
        // and the source argument is ignored, so rewrapping does not add another layer of nesting.
        if (cause instanceof DoletRuntimeException) {
            DoletRuntimeException dre = (DoletRuntimeException) cause;
            this.source = dre.getSource();
            this.cause = dre.getCause();
        } else {
            this.source = source;
            this.cause = cause;
        }
    }

    public Throwable getCause() {
        return this.cause;
    }

    public String getSource() {
        return this.source;
    }

    @Override
    public String getMessage() {
        ResourceBundle rb = ResourceBundle.getBundle(strings[0], Locale.
                getDefault());
        // Pattern argument {0} is the source and {1} the cause's message; toString below differs
        // only in using the cause's toString instead.
        return MessageFormat.format(rb.getString(strings[1]),
                new Object[]{this.source, this.cause.getMessage()});
    }

    @Override
    public String toString() {
        ResourceBundle rb = ResourceBundle.getBundle(strings[0], Locale.
                getDefault());
        return MessageFormat.format(rb.getString(strings[1]),
                new Object[]{this.source, this.cause.toString()});
    }

    private static String[] strings;
    static {
        {
            int[] keys = {0x55, 0x62, 0x6a, 0x12, 0x5d};
            String[] s = new String[2];
            {
                char[] c = "".toCharArray();
                for (int i = 0; i < c.length; ++i) {
                    c[i] = (char) (c[i] ^ keys[i % 5]);
                }
                s[0] = new String(c).intern();
            }
            {
                char[] c = "".toCharArray();
                for (int i = 0; i < c.length; ++i) {
                    c[i] = (char) (c[i] ^ keys[i % 5]);
                }
                s[1] = new String(c).intern();
            }
            strings = s;
        }
    }
}

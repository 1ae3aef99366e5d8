/*
 * Adds cmper-only overloads of create, load, previous and next that forward to Other with an inci
 * of 0, for records addressed by cmper alone.
 */
package com.talvovia.finaletools;

abstract class OtherNoInci extends Other
{

    protected OtherNoInci(Pdk fx, Extag tag)
    {
        super(fx, tag);
    }

    protected OtherNoInci(Pdk fx, Extag tag, Version version)
    {
        super(fx, tag, version);
    }

    protected OtherNoInci(OtherNoInci x)
    {
        super(x);
    }

    /**
     * The inherited two-argument versions can still be called with a nonzero inci.
     */
    boolean create(short cmper)
    {
        return create(cmper, (short)0);
    }

    boolean load(short cmper)
    {
        return load(cmper, (short)0);
    }

    boolean previous(short cmper)
    {
        return previous(cmper, (short)0);
    }

    boolean next(short cmper)
    {
        return next(cmper, (short)0);
    }
}

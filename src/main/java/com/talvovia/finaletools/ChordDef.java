package com.talvovia.finaletools;

/**
 * Interface <interface>ChordDef</interface> groups definitions used with the Finale field ChordDef.
 */

interface ChordDef {

    short getReg();

    void setReg(short newReg);

    short getAltBass();

    void setAltBass(short newAltBass);

    short getCapoData();

    void setCapoData(short newCapoData);

    short getFbData();

    void setFbData(short newFbData);

    short getSuffix();  // in Finale, the field "Suffix" is used to specify the number of characters
                        // in the ChordDef record's text memory which are to remain displayed
                        // if the tag "Show Suffix only at last position" is set.
                        // It can equal the ChordSymbStrings LenBase, or LenBase - 1.

    void setSuffix(short newSuffix);

    short getFbStyleID();

    void setFbStyleID(short newFbStyleID);

    short getLineadd();

    void setLineadd(short newLineadd);

    short getPosadd();

    void setPosadd(short newPosadd);

    short getFbLineadd();

    void setFbLineadd(short newFbLineadd);

    short getFbPosadd();

    void setFbPosadd(short newFbPosadd);

}

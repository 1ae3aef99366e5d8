package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;
import com.talvovia.util.StringHashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class Notehead
{

    // Converts noteheads between XML values and Finale notehead characters.

    private static final String[] strings = { decode( prepare( "" ) ), decode( prepare( "" ) ), decode( prepare( "" ) ),
            decode( prepare( "" ) ), decode( prepare( "" ) ), decode( prepare( "" ) ), decode( prepare( "" ) ),
            decode( prepare( "" ) ), decode( prepare( "" ) ), decode( prepare( "" ) ) };

    // Finale's default closed and open notehead characters.
    private static final short CLOSED_NORMAL_NOTEHEAD = 207;
    private static final short OPEN_NORMAL_NOTEHEAD = 250;

    // XML notehead values that indicate an open notehead.
    private static StringHashSet openNoteheadTypes = new StringHashSet();
    static
    {
        openNoteheadTypes.add( decode( prepare( "" ) ) );
        openNoteheadTypes.add( decode( prepare( "" ) ) );
        openNoteheadTypes.add( decode( prepare( "" ) ) );
        openNoteheadTypes.add( decode( prepare( "" ) ) );
        openNoteheadTypes.lock();
    }

    // Returns the Finale notehead character for an XML notehead element.  If the
    // element is null, the closed or open default notehead is returned.
    public static short createFinale( Element noteHeadElement, String fontName, boolean isOpen )
    {
        try
        {
            if ( noteHeadElement != null )
            {
                String val = DomTools.getText( noteHeadElement ).trim();
                String attribute = noteHeadElement.getAttribute( strings[5] );
                String markerAttribute = noteHeadElement.getAttribute( strings[1] );

                // Start from the opposite state; a present attribute may override it.
                isOpen = !isOpen;
                checkAttribute:
                if ( attribute.length() > 0 )
                {
                    if ( attribute.equals( strings[4] ) )
                    {
                        isOpen = true;
                        if ( FinaleFromXml.z == 0 )
                            break checkAttribute;
                    }
                    if ( attribute.equals( strings[3] ) )
                        isOpen = false;
                }

                // The marker attribute adds a suffix to the name looked up in the font.
                if ( markerAttribute.equals( strings[4] ) )
                    val += strings[6];

                return (short)FinaleFont.findFont( fontName, true ).getNotehead( val, isOpen );
            }
        }
        catch ( Exception e )
        {
            throw new DoletRuntimeException( e, strings[2] );
        }

        return isOpen ? OPEN_NORMAL_NOTEHEAD : CLOSED_NORMAL_NOTEHEAD;
    }

    // Returns a notehead element for the Finale character, or null if no element
    // needs to be emitted for it.
    public static Element createXml( Document doc, short c, String fontName, short duration, boolean isHeadNotePos )
    {
        try
        {
            String noteName = "";
            String filled = "";
            boolean isStemmed = false;

            FinaleFont font = FinaleFont.findFont( fontName, true );
            noteName = font.getNoteheadName( (char)c );
            filled = font.getNoteheadFilled( (char)c );
            if ( noteName.endsWith( strings[6] ) )
            {
                // Strip the suffix from the name and remember it for the attribute
                noteName = noteName.substring( 0, noteName.length() - 6 );

                isStemmed = true;
            }

            // The default notehead is left out when its filled state matches the duration.
            checkNormal:
            if ( ( noteName.equals( strings[7] ) ) && !isHeadNotePos )
            {
                if ( filled.equals( strings[3] ) && ( duration >= Duration$Type.HALF ) )
                {
                    noteName = "";
                    if ( FinaleFromXml.z == 0 )
                        break checkNormal;
                }
                if ( filled.equals( strings[4] ) && ( duration < Duration$Type.HALF ) )
                    noteName = "";
            }

            if ( noteName.length() > 0 )
            {
                Element e = DomTools.createTextElement( doc, strings[9], noteName );
                if ( filled.length() > 0 )
                    e.setAttribute( strings[5], filled );

                if ( isStemmed )
                {
                    e.setAttribute( strings[1], strings[4] );
                }
                return e;
            }
        }
        catch ( Exception ex )
        {
            throw new DoletRuntimeException( ex, strings[8] );
        }

        return null;
    }

    // Returns true if the element's text is one of the open notehead types.
    public static boolean isOpenNotehead( Element e )
    {
        try
        {
            return openNoteheadTypes.contains( DomTools.getText( e ).trim() );
        }
        catch ( Exception ex )
        {
            throw new DoletRuntimeException( ex, strings[0] );
        }
    }

    // Prepares encoded text for decoding; a single character is flipped on its own first.
    private static char[] prepare( String s )
    {
        char[] chars = s.toCharArray();
        if ( chars.length == 1 )
            chars[0] ^= 0x22;
        return chars;
    }

    // Decodes the characters with a repeating five-value XOR key.
    private static String decode( char[] chars )
    {
        for ( int i = 0; i < chars.length; i++ )
        {
            int key;
            switch ( i % 5 )
            {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char)( chars[i] ^ key );
        }
        return new String( chars ).intern();
    }
}

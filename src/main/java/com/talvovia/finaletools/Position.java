package com.talvovia.finaletools;

import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Element;

final class Position {
    /**
     * number of Evpus per tenth of a staff space
     */
    public static final double defaultEvpuFactor = 2.4;

    /**
     * number of Evpus in the height of a standard staff
     */
    public static final short defaultEvpuStaffHeight = 96;
    /**
     * number of Evpus in a quarter of a standard staff space
     */
    public static final int defaultEvpuQuarterSpace = (int) Math.round(2.5 * defaultEvpuFactor);
    public static final int defaultEvpuHalfSpace = (int) Math.round(5 * defaultEvpuFactor);
    public static final int defaultEvpuSpace = (int) Math.round((defaultEvpuFactor * (double) 10));
    public static final int defaultEfixSpace = 1536;
    /**
     * number of Evpus in two standard staff spaces
     */
    public static final int defaultEvpuTwoSpaces = defaultEvpuSpace * 2;
    /**
     * number of Evpus in three standard staff spaces
     */
    public static final int defaultEvpuThreeSpaces = defaultEvpuSpace * 3;

    /**
     * Evpus per tenth of a staff space
     */
    private static double evpuFactor = defaultEvpuFactor;

    /**
     * Evpus per quarter space
     */
    private static int evpuQuarterSpace = defaultEvpuQuarterSpace;

    /**
     * Evpus per half space
     */
    private static int evpuHalfSpace = defaultEvpuHalfSpace;

    /**
     * Evpus per whole space
     */
    private static int evpuSpace = defaultEvpuSpace;

    /**
     * Evpus per two whole spaces
     */
    private static int evpuTwoSpaces = defaultEvpuTwoSpaces;

    /**
     * Evpus per three whole spaces
     */
    private static int evpuThreeSpaces = defaultEvpuThreeSpaces;

    /**
     * Page scaling, xx% of full size
     */
    private static int pageScaling = 100;

    /**
     * System scaling, xx% of full size
     */
    private static int systemScaling = 100;

    /**
     * Evpus per entire staff
     */
    private static short evpuStaffHeight = defaultEvpuStaffHeight;

    /**
     * Combined page and system scaling (100% * 100% = 10000)
     */
    private static int scalingPercent = systemScaling * pageScaling;

    /**
     * pageScaling in Percent/100 form
     */
    private static double pageScalingFactor = (double) pageScaling / 100.0d
    ;
    /**
     * systemScaling in Percent/100 form
     */
    private static double systemScalingFactor = (double) systemScaling / 100.0d
    ;

    public static final short EDU_FACTOR = 10;

    /** XML units (tenths) per staff space
     */
    public static final short XML_SPACE = 10;
    public static final short XML_HALF_SPACE = (short) (XML_SPACE / 2);
    public static final double XML_QUARTER_SPACE = XML_SPACE / 4.0;

    public static final short EXPR_ABOVE = 36;
    public static final short EXPR_BELOW = -180;

    private static final int WORDS_ABOVE = 36;
    private static final int WORDS_BELOW = -180;
    private static final int CODA_ABOVE = 60;
    private static final int CODA_BELOW = -150;
    private static final int IMAGE_ABOVE = 0;
    private static final int IMAGE_BELOW = -96;

    private static String[] strings = {
    		fromChars(toChars("")),
    		fromChars(toChars("")),
    		fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
    		fromChars(toChars("")),
    		fromChars(toChars("")),
    		fromChars(toChars("")),
			fromChars(toChars("")),
    		fromChars(toChars("")),
    		fromChars(toChars("")),
    		fromChars(toChars("")),
    		fromChars(toChars("")),
    		fromChars(toChars("")),
    		fromChars(toChars("")),
    		fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
    };

    private static StringIntHashMap yAbove = new StringIntHashMap(WORDS_ABOVE);		// default Y when placed above
    private static StringIntHashMap yBelow = new StringIntHashMap(WORDS_BELOW);		// default Y when placed below
    private static StringStringHashMap yCheck = new StringStringHashMap(strings[6]);	// placement each key is compared against

    /**
     * @return The evpuFactor (used during xml input)
     */
    public static double getEvpuFactor() {
        return evpuFactor;
    }

    /**
     * Sets the Evpu factor and recomputes the space sizes derived from it.
     * @param evpuFactor new Evpu factor
     */
    public static void setEvpuFactor(double evpuFactor) {
        Position.evpuFactor = evpuFactor;

        Position.evpuSpace = (int) Math.round((double) XML_SPACE * evpuFactor);
        Position.evpuTwoSpaces = (int) Math.round((double) 20 * evpuFactor);
        Position.evpuThreeSpaces = (int) Math.round((double) 30 * evpuFactor);
        Position.evpuHalfSpace = (int) Math.round((double) XML_HALF_SPACE * evpuFactor);
        Position.evpuQuarterSpace = (int) Math.round(XML_QUARTER_SPACE * evpuFactor);
    }

    public static double getPageScalingFactor() {
        return pageScalingFactor;
    }

    public static void setPageScalingFactor(double pageScalingFactor) {
        Position.pageScalingFactor = pageScalingFactor;
        pageScaling = (int) Math.round(pageScalingFactor * 100d);

        double temp = (systemScaling * evpuStaffHeight);
        temp = temp / (double) defaultEvpuStaffHeight;
        scalingPercent = (int) Math.round(temp * pageScaling);
    }

    public static double getSystemScalingFactor() {
        return systemScalingFactor;
    }

    public static void setSystemScalingFactor(double systemScalingFactor) {
        Position.systemScalingFactor = systemScalingFactor;

        evpuStaffHeight = defaultEvpuStaffHeight;
        systemScaling = (short) (int) Math.round(systemScalingFactor * 100d);
        scalingPercent = (int) Math.round((double) pageScaling * systemScalingFactor * 100d);
    }

    public static double getPageAndSystemScalingFactor() {
        return pageScalingFactor * systemScalingFactor;
    }

    /**
     * @return the combined page and system scaling (page% * system%)
     */
    public static int getScalingPercent() {
        return scalingPercent;
    }

    /**
     * @return the standard staff height in Evpus scaled by the system scaling
     */
    public static short getEvpuScaledStaffHeight() {
        return (short) (int) Math.round((double) defaultEvpuStaffHeight * systemScalingFactor);
    }

    /**
     * Computes the page and system scaling of the score and the Evpu factor derived from them.
     * @param f the Finale file data
     * @param version the Finale version of the file
     */
    public static void computeOriginalEvpuFactor(Pdk f, Version version) {
        try {
            // set the defaults
            evpuStaffHeight = defaultEvpuStaffHeight;
            systemScaling = 100;
            pageScaling = 100;
            pageScalingFactor = (double) pageScaling / 100.0d
            ;
            scalingPercent = systemScaling * pageScaling;
            Settings39 settings39Object= new Settings39(f);
            Settings76 settings76Object= new Settings76(f);
            Settings93 settings93Object = new Settings93(f);
            // page scaling shared by all pages, falling back to the score settings
            short sharedPageScaling = PageSpec.getAllPercent();
            if (sharedPageScaling > 0) {
                pageScaling = sharedPageScaling;
            } else if (settings39Object.load())
                pageScaling = settings39Object.getScorePageScaling();
            else return;
            pageScalingFactor = pageScaling / 100.0;

            if (version.GE(Version.FIN_2K2)) {
                // staff height and system scaling shared by all systems, falling back to the score settings
                short h = com.talvovia.finaletools.StaffSystemSpec.getAllEvpuStaffHeight();
                short s = com.talvovia.finaletools.StaffSystemSpec.getAllPercent();
                if (h > 0 && s > 0) {
                    evpuStaffHeight = h;
                    systemScaling = s;
                } else {
                    boolean okay = settings93Object.load();
                    if (okay)
                        okay = settings76Object.load();
                    if (okay) {
                        evpuStaffHeight = settings93Object.getScoreEvpuStaffHeight();
                        systemScaling = settings76Object.getScoreSystemScaling();
                    }
                }
            }

            // system scaling relative to the standard staff height
            double temp = (double) evpuStaffHeight * (double) systemScaling;
            temp = temp / (double) defaultEvpuStaffHeight;
            systemScalingFactor = temp / 100.0d
            ;

            scalingPercent = (int) Math.round(pageScaling * temp);
            setEvpuFactor(evpuStaffHeight * systemScaling / 4000.0d);
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[22]);}
    }

    /**
     * @return the evpuQuarterSpace
     */
    public static int getEvpuQuarterSpace() {
        return evpuQuarterSpace;
    }
    /**
     * @return the evpuHalfSpace
     */
    public static int getEvpuHalfSpace() {
        return evpuHalfSpace;
    }

    /**
    * @return the evpuSpace
    */
    public static int getEvpuSpace() {
        return Position.evpuSpace;
    }

    /**
     * @return the evpuTwoSpaces
     */
    public static int getEvpuTwoSpaces() {
        return Position.evpuTwoSpaces;
    }

    /**
     * @return the evpuThreeSpaces
     */
    public static int getEvpuThreeSpaces() {
        return Position.evpuThreeSpaces;
    }

    public static int defaultX(Element element, String placement) {
        return 0;
    }

    // default Y for the element's tag and the given placement
    public static int defaultY(Element element,String placement) {
        try {
            String key = "";
            if (element != null) {
                key = element.getTagName();
                if(key.equals(strings[11]) && element.getAttribute(strings[10]).equals(strings[9])) {
                    key += strings[8];
                }
            }
            String check = yCheck.get(key);
            if (check.equals(strings[6]))
                return placement.equals(check) ? yAbove.get(key) : yBelow.get(key);
            else
                return placement.equals(check) ? yBelow.get(key) : yAbove.get(key);
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[7]);}
    }

    /**
     * @param e element used to look up the default Y
     * @param s shape whose end point is used
     * @param placement default placement
     * @return
     */
    public static int endRelativeY(Element e, SmartShape s, String placement) {
        int defaultYEvpus = defaultY(e, placement);
        return (int) Math.round(
        		((s.getEndTermSeg().getEndPtAdj().getYoffset() - defaultYEvpus) / defaultEvpuFactor));
    }

    /**
     * @param e element used to look up the default Y
     * @param s shape whose start point is used
     * @param placement default placement
     * @return
     */
    public static int startRelativeY(Element e, SmartShape s, String placement) {
        int defaultYEvpus = defaultY(e,placement);
        return (int) Math.round(
        		((s.getStartTermSeg().getEndPtAdj().getYoffset() - defaultYEvpus) / defaultEvpuFactor));
    }

    public static double endRelativeX(SmartShape s, MeasureMetrics mm) {
        try {
            double endX = s.getEndTermSeg().getEndPtAdj().getXoffset();
            // optional
            if  (mm != null) {
                if (mm.isUseAdjustX()) {
                    // just apply the adjustX scaling
                    endX *= mm.getAdjustX();
                }
            }
            return endX;
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[28]);}
    }

    public static double startRelativeX(SmartShape s, MeasureMetrics mm) {
        try {
            double startX = s.getStartTermSeg().getEndPtAdj().getXoffset();
            // optional
            if  (mm != null) {
                if (mm.isUseAdjustX()) {
                    // just apply the adjustX scaling
                    startX = startX * mm.getAdjustX();
                }
            }
            return startX;
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[17]);}
    }

    public static double adjustDefaultY (double y1, MeasureMetrics mm, boolean simpleDefault) {
        try {
            double defaultY = y1;
            if (mm != null) {
                if (simpleDefault) {
                    // shift by the distance between the measure top and its top staff line
                    defaultY = defaultY + (double) (mm.getFipTop() - mm.getFipTopStaffLine());
                }
                 if (mm.isUseAdjustY()) {
                    // apply the adjustY scaling
                    defaultY = defaultY * mm.getAdjustY();
                }
            }
            return defaultY;
        } catch (Exception e) {throw new DoletRuntimeException(e, Position.strings[18]);}
    }

    /**
     * @param s shape whose end point is used
     * @param mm MeasureMetrics which will contain the relevant scaling factors
     * @return
     */
    public static double endDefaultY(SmartShape s, MeasureMetrics mm) {
        try {
            return Position.adjustDefaultY(( s.getEndTermSeg().getEndPtAdj().getYoffset()), mm, false);
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[5]);}
    }

    /**
     * @param s shape whose start point is used
     * @param mm MeasureMetrics which will contain the relevant scaling factors
     * @return
     */
    public static double startDefaultY(SmartShape s, MeasureMetrics mm) {
        try {
            return Position.adjustDefaultY(( s.getStartTermSeg().getEndPtAdj().getYoffset()), mm, false);
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[12]);}
    }

    /**
     * @param s
     * @param lineDef
     * @param mm
     * @return
     */
    public static double endDefaultY(SmartShape s, CustomLineDefinition lineDef, MeasureMetrics mm) {
        try {
            return Position.adjustDefaultY((s.getEndTermSeg().getEndPtAdj().getYoffset() + lineDef.getRightEndTextVert()), mm,false);
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[24]);}
    }

    /**
     * @param s
     * @param lineDef
     * @param mm
     * @return
     */
    public static double startDefaultY(SmartShape s,  CustomLineDefinition lineDef, MeasureMetrics mm) {
        try {
            return Position.adjustDefaultY(( s.getStartTermSeg().getEndPtAdj().getYoffset() + lineDef.getLeftStartTextVert()),mm, false);
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[23]);}
    }

    /**
     * @param shape
     * @param lineDef
     * @param mm
     * @return
     */
    public static double centerDefaultY(SmartShape shape,  CustomLineDefinition lineDef, MeasureMetrics mm) {
        try {
            return Position.adjustDefaultY((((shape.getStartTermSeg().getEndPtAdj().getYoffset()) +
                    (shape.getEndTermSeg().getEndPtAdj().getYoffset()) )/ 2d +
                    (lineDef.getCenterFullTextVert())),mm, false);
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[26]);}
    }

    /**
     * @param element
     * @param quantizedBeat
     * @param entryDuration
     * @param level
     * @return
     */
    // pairs with getFinaleY()
    public static int getFinaleX(Element element, int quantizedBeat,int entryDuration, int level) {
        try {
            if (element == null) return 0;
            // skip computing the edu offset for zero length entries
            if (entryDuration != 0) {
                quantizedBeat += Duration.getEdus(entryDuration, level);
            }

            int xividPosadd = DomTools.getIntAttribute(element, strings[15]);
            int explicitPosaddEvpu = DomTools.getIntAttribute(element, strings[16]);
            double fullPosadd = (quantizedBeat + (xividPosadd + explicitPosaddEvpu) * EDU_FACTOR);
            int finaleX = (int) Math.round(fullPosadd);
            return (finaleX >= 0) ? finaleX : (int) Math.round((fullPosadd * evpuFactor)/ EDU_FACTOR);
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[14]);}
    }

    public static int getFinaleX(double rawJustPos, double offsetIntoDivision, int measureDifferential, int entryDuration, int level) {
        try {
            // skip computing the edu offset for zero length entries
            int quantizedBeat = measureDifferential;
            if (entryDuration != 0) {
                quantizedBeat += Duration.getEdus(entryDuration, level);
            }
            double fullPosadd = (quantizedBeat + (Math.round((rawJustPos + offsetIntoDivision)*EDU_FACTOR)));

            int finaleX = (int) fullPosadd;
            return (finaleX >= 0) ? finaleX : (int) Math.round((finaleX * evpuFactor)/ EDU_FACTOR);
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[0]);}
    }

    /**
     * @param element
     * @param quantizedBeat
     * @param entryDuration
     * @param level
     * @return
     */
    public static short getFinalePosadd(Element element, int quantizedBeat,int entryDuration, int level) {
        int finaleX ;
        try {
            finaleX = getFinaleX(element,  quantizedBeat,  entryDuration,  level);
            if (finaleX > Short.MAX_VALUE) return Short.MAX_VALUE;
            if (finaleX < Short.MIN_VALUE) return Short.MIN_VALUE;
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[27]);}
        return (short)finaleX;
    }

    /**
     * @param justPos
     * @param xCoordRelative
     * @param quantizedBeat
     * @param entryDuration
     * @param level
     * @return
     */
    public static short getFinalePosadd(double justPos, double xCoordRelative, int quantizedBeat,int entryDuration, int level) {
        int finalePosadd;
        try {
            finalePosadd = getFinaleX(justPos,  xCoordRelative, quantizedBeat, entryDuration,  level);
            if (finalePosadd > Short.MAX_VALUE) return Short.MAX_VALUE;
            if (finalePosadd < Short.MIN_VALUE) return Short.MIN_VALUE;
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[25]);}
        return (short)finalePosadd;
    }

    /**
     *
     * @param element
     * @param quantizedBeat
     * @param entryDuration
     * @param level
     * @return
     */
    // pairs with getFinaleY()
    public static short getFinalePosaddEvpu(Element element,int quantizedBeat, int entryDuration, int level) {
        try {
            if (element == null) return 0;
            // skip computing the edu offset for zero length entries
            if (entryDuration != 0) {
                quantizedBeat += (int) Math.round( Duration.getEdus(entryDuration, level)/ (double) EDU_FACTOR);
            }
            int xividPosadd = DomTools.getIntAttribute(element, strings[15]);
            int explicitPosaddEvpu = DomTools.getIntAttribute(element, strings[16]);
            return(short)(int)Math.round((quantizedBeat + (xividPosadd + explicitPosaddEvpu))*evpuFactor );
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[20]);}
    }

    /**
     * @param element
     * @return
     */
    public static short getEvpusRelativeX(Element element) {
        try {
            int explicitPosaddEvpu = DomTools.getIntAttribute(element, strings[16]);
            if (explicitPosaddEvpu == 0) return 0;
            int finaleX = (int) Math.round (explicitPosaddEvpu * evpuFactor);
            if (finaleX > Short.MAX_VALUE) return Short.MAX_VALUE;
            if (finaleX < Short.MIN_VALUE) return Short.MIN_VALUE;
            return (short)finaleX;
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[19]);}
    }

    /**
     * Keeps the Y pos relative but converts from 10ths to evpu
     * @param element
     * @return
     */
    public static short getEvpusRelativeY(Element element) {
        try {
            int relativeY = DomTools.getIntAttribute(element, strings[2]);
            if (relativeY == 0) return 0;
            int finaleY = (int) Math.round (relativeY * evpuFactor);
            if (finaleY > Short.MAX_VALUE) return Short.MAX_VALUE;
            if (finaleY < Short.MIN_VALUE) return Short.MIN_VALUE;
            return (short)finaleY;
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[1]);}
    }


    // pairs with getFinaleX()
    public static boolean hasFinaleY(Element element) {
        try {
            if (element == null)  return false;
            if(element.hasAttribute(strings[4])) return true;
            if(!element.hasAttribute(strings[2])) return false;
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[21]);}
        return true;
    }

    /**
     * Converts the element's Y position from 10ths to evpu, falling back to the default Y
     * @param element
     * @param placement default for lines and Dirs
     * @param linesHigh staff line count; 1 lowers the result by two spaces
     * @return
     */
    public static short getFinaleY (Element element,String placement, int linesHigh) {
        try {
            if (element == null) return (short) Position.defaultY (null, placement);
            double yPos = 0;
            if(element.hasAttribute(strings[4])) {
                yPos = DomTools.getDoubleAttribute(element, strings[4]) * defaultEvpuFactor;
            } else {
                yPos = (short) Position.defaultY (element, placement);
            }
            yPos += DomTools.getDoubleAttribute(element, strings[2]) * defaultEvpuFactor;
            if (linesHigh == 1) yPos -= defaultEvpuTwoSpaces;
            if (yPos > Short.MAX_VALUE) return Short.MAX_VALUE;
            if (yPos < Short.MIN_VALUE) return Short.MIN_VALUE;
            return (short)(int) Math.round(yPos);
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[3]);}
    }

    /**
     * pairs with getFinaleX()
     * @param useFinaleFixY whether yPosFix is used instead of the default Y
     * @param yPosFix absolute Y in 10ths
     * @param offsetsXML relative Y in 10ths
     * @param placement default for lines and Dirs
     * @param linesHigh staff line count; 1 lowers the result by two spaces
     * @return
     */
    public static short getFinaleY(boolean useFinaleFixY, double yPosFix, double offsetsXML, String placement, int linesHigh) {
        try {
            double yPos = 0;

            if(useFinaleFixY) {
                yPos = yPosFix * defaultEvpuFactor;
            } else {
                yPos = (short) Position.defaultY (null, placement);
            }
            yPos += offsetsXML * defaultEvpuFactor;
            if (linesHigh == 1) yPos -= defaultEvpuTwoSpaces;
            if (yPos > Short.MAX_VALUE) return Short.MAX_VALUE;
            if (yPos < Short.MIN_VALUE) return Short.MIN_VALUE;
            return (short)(int) Math.round(yPos);
        } catch (Exception e) {throw new DoletRuntimeException(e, strings[13]);}
    }

    /**
     * @param element
     * @param placement  default for lines and Dirs
     * @return
     */
    public static short getFinaleY (Element element, String placement) {
        return Position.getFinaleY (element, placement, 5);
    }

    // first step of decoding a stored string: a single character is xored on its own
    private static char[] toChars (String T) {
        char[] T1 = T.toCharArray();
        if (T1.length < 2 && T1.length != 0) {
            T1[0] ^= 0x4C;
        }
        return T1;
    }

    // second step of decoding a stored string: every character is xored with a repeating key
    private static String fromChars(char[] a7b) {
        for (int i = 0; i < a7b.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 76;
                    break;
            }
            a7b[i] = (char) (a7b[i] ^ key);
        }
        return new String(a7b).intern();
    }

    static {
        yAbove.put(fromChars(toChars("")),(CODA_ABOVE));
        yBelow.put(fromChars(toChars("")),(CODA_BELOW));
        yCheck.put(fromChars(toChars("")), fromChars(toChars("")));
        yAbove.put(fromChars(toChars("")),(CODA_ABOVE));
        yBelow.put(fromChars(toChars("")),(CODA_BELOW));
        yCheck.put(fromChars(toChars("")), fromChars(toChars("")));
        yAbove.put(fromChars(toChars("")),(CODA_ABOVE));
        yBelow.put(fromChars(toChars("")),(CODA_BELOW));
        yCheck.put(fromChars(toChars("")), fromChars(toChars("")));
        yAbove.put(fromChars(toChars("")),(CODA_ABOVE));
        yBelow.put(fromChars(toChars("")),(CODA_BELOW));
        yCheck.put(fromChars(toChars("")), fromChars(toChars("")));
        yAbove.put(fromChars(toChars("")),(IMAGE_ABOVE));
        yBelow.put(fromChars(toChars("")),(IMAGE_BELOW));
        yCheck.put(fromChars(toChars("")), fromChars(toChars("")));
        yCheck.put(fromChars(toChars("")),fromChars(toChars("")));
        yCheck.put(fromChars(toChars("")),fromChars(toChars("")));
        yCheck.put("",fromChars(toChars("")));
        yCheck.put(fromChars(toChars("")),fromChars(toChars("")));
        yAbove.lock();
        yBelow.lock();
        yCheck.lock();
    }

}

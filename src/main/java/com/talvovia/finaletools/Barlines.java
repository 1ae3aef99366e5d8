/*
 * Converts barline, repeat and ending data in both directions between DOM elements and the measure
 * records built on fx. createForFinale reads a measure element's left and right barline children
 * and writes repeat flags and EndingRepeat, EndingRepeatText and BackwardRepeat records. createXml
 * loads those records back and builds left and right barline elements, which callers copy through
 * getClonedLeft and getClonedRight. One instance must be reused and fed measures in ascending
 * order, because backRepeatTarget, nextEndingStop and endingText carry over from one measure to
 * the next. initializeSettings must load the static settings before createXml runs. All element
 * and attribute names come from the strings table.
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntHashSet;

import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Barlines {
  /**
   * Templates built by the latest createXml call; either stays null when that measure needs
   * nothing on that side, and the cloned getters then return null.
   */
  private Element left = null, right = null;

  /**
   * Set by the caller; makes createXml write the strings[19] style on the right, and makes
   * computeRightBarWidth use the thin + space + heavy sum whatever the barline bits say.
   */
  private boolean finalBarline = false;

  /**
   * Copied into each EndingRepeat that createForFinale creates.
   */
  private short textPos = 0, textLine = 0;

  private String rightBarStyle = "";

  private double rightBarWidth = 0;

  /**
   * True only when the latest createXml built forced and regular sets for that side; the sets are
   * read only while the flag is true, so sets left from earlier measures are ignored.
   */
  private boolean leftStaffList = false, rightStaffList = false;

  private IntHashSet leftForced = null, rightForced = null, leftRegular = null,
      rightRegular = null;

  private final Version version;

  /**
   * backRepeatTarget is the measure a backward repeat returns to on older versions: 1 at measure
   * 1, a forward repeat's measure, or the following measure after a right repeat in the other
   * direction. nextEndingStop is the measure where createXml must close an ending that spans
   * several measures; 0 means none is pending.
   */
  private short backRepeatTarget = 1, nextEndingStop = 0;

  /**
   * Kept across calls so that an ending stop written for a later measure carries the text of the
   * ending that opened it.
   */
  private String endingText = "";

  /**
   * Bracket length of the latest ending start, compared with the stop length so a stop gets its
   * own length only when the two differ.
   */
  private int endingLength = 0;

  private final Pdk fx;

  private static final Pattern endingNumberStrip;

  /**
   * Static settings shared by all instances and filled by initializeSettings; while
   * endingRepeatFont is null, ending starts get no font attributes.
   */
  private static DefaultFontPrefs endingRepeatFont = null;

  private static Settings67 settings67 = null;

  private static Settings58 settings58 = null;

  /**
   * Defaults from the loaded settings, to which createXml adds each ending's own offsets.
   */
  private static short defaultBackHookLength = 0, defaultFrontHookLength = 0,
      defaultEndingBracketHeight = 0;

  public Barlines(final Pdk fx, final Version version) {
    this.fx = fx;
    this.version = version;
  }

  public boolean isFinalBarline() {
    return finalBarline;
  }

  public void setFinalBarline(final boolean finalBarline) {
    this.finalBarline = finalBarline;
  }

  public Element getLeft() {
    return left;
  }

  public Element getRight() {
    return right;
  }

  public short getTextLine() {
    return textLine;
  }

  public void setTextLine(final short textLine) {
    this.textLine = textLine;
  }

  public short getTextPos() {
    return textPos;
  }

  public void setTextPos(final short textPos) {
    this.textPos = textPos;
  }

  public String getRightBarStyle() {
    return rightBarStyle;
  }

  public double getRightBarWidth() {
    return rightBarWidth;
  }

  public Version getVersion() {
    return version;
  }

  /**
   * Creates the left element on first use only, so several parts of one createXml pass append
   * children to the same element.
   */
  private void initLeft(final Document xmlDoc) {
    if (left == null) {
      left = xmlDoc.createElement(strings[10]);
      left.setAttribute(strings[9], strings[8]);
    }
  }

  /**
   * Same lazy creation for the right side, marked with strings[27] instead of strings[8].
   */
  private void initRight(final Document xmlDoc) {
    if (right == null) {
      right = xmlDoc.createElement(strings[10]);
      right.setAttribute(strings[9], strings[27]);
    }
  }

  /**
   * Returns a deep copy, so the stored template stays unchanged while each argument gets its own
   * marks. When staff sets apply and the strings[5] child placed at strings[21] exists, a forced
   * argument gets strings[3] in strings[4]; any argument outside the regular set gets strings[2];
   * otherwise the copy is returned as built. For example, with top staff only and first staff 3,
   * argument 3 gets strings[3] and argument 5 gets strings[2], since the regular set is empty.
   */
  public Element getClonedLeft(final short measCmper) {
    try {
      if (left == null) return null;
      final Element e = (Element)left.cloneNode(true);
      final Element barline = DomTools.getFirstChildWithAttr(e, strings[5],
          strings[1], strings[21]);
      if (leftStaffList && barline != null) {
        if (leftForced.contains(measCmper)) {
          barline.setAttribute(strings[4], strings[3]);
          return e;
        }
        if (!leftRegular.contains(measCmper))
          barline.setAttribute(strings[4], strings[2]);
      }
      return e;
    }
    catch (final Exception xc) {
      throw new DoletRuntimeException(xc, strings[29]);
    }
  }

  /**
   * Right-side counterpart of getClonedLeft; it matches the ending child placed at strings[0].
   */
  public Element getClonedRight(final short measCmper) {
    try {
      if (right == null) return null;
      final Element e = (Element)right.cloneNode(true);
      final Element barline = DomTools.getFirstChildWithAttr(e, strings[5],
          strings[1], strings[0]);
      if (rightStaffList && barline != null) {
        if (rightForced.contains(measCmper)) {
          barline.setAttribute(strings[4], strings[3]);
          return e;
        }
        if (!rightRegular.contains(measCmper))
          barline.setAttribute(strings[4], strings[2]);
      }
      return e;
    }
    catch (final Exception xc) {
      throw new DoletRuntimeException(xc, strings[6]);
    }
  }

  /**
   * getElementsByTagName searches the whole subtree in document order, and the first child whose
   * placement matches decides the result. strings[0] gives the measure after thisMeas, strings[17]
   * gives 0, and strings[21] gives thisMeas, but only when checkEndings is set. With no match the
   * result is -1. thisMeas comes from measSpec, not measXml, so later siblings are scored against
   * the original measure: for measure 5, strings[0] gives 6.
   */
  private short endValue(final Element measXml, final MeasureSpec measSpec,
      final boolean checkEndings) {
    try {
      final short thisMeas = measSpec.getCmper();
      final NodeList elements = measXml
          .getElementsByTagName(Barlines.strings[5]);
      for (int k = 0, n = elements.getLength(); k < n; ++k) {
        final Element element = (Element)elements.item(k);
        final String placement = element.getAttribute(Barlines.strings[1]);
        if (placement.equals(Barlines.strings[0]))
          return (short)(thisMeas + 1);
        if (placement.equals(Barlines.strings[17])) return 0;
        if (checkEndings
            && placement.equals(Barlines.strings[21]))
          return thisMeas;
      }
      return -1;
    }
    catch (final Exception xc) {
      throw new DoletRuntimeException(xc, Barlines.strings[28]);
    }
  }

  /**
   * Turns endValue's result into a distance in measures, with 0 meaning the ending ends here.
   */
  private short findNextEnd(final Element measXml,
      final MeasureSpec measSpec) {
    try {
      final int MEASUREMAX = 8;
      short eval = endValue(measXml, measSpec, false);
      // With checkEndings off, a positive value can only come from strings[0]: for measure 5, eval
      // 6 gives 1.
      if (eval > 0) return (short)(eval - measSpec.getCmper());
      if (eval == 0) return 0; // meaning "end"
      Element m = measXml;
      // Looks at up to MEASUREMAX following siblings and stops at the first one not tagged
      // strings[32]. For measure 5 with k = 2, strings[0] gives 6 + 2 - 5 = 3, and strings[21]
      // gives 5 + 2 - 5 = 2, which is k.
      for (int k = 1; k <= MEASUREMAX; ++k) {
        m = DomTools.nextElementSibling(m);
        if (m == null) break;
        if (!m.getTagName().equals(strings[32])) break;
        eval = endValue(m, measSpec, true);
        if (eval > 0) return (short)(eval + k - measSpec.getCmper());
        if (eval == 0) return 0; // meaning "end"
      }
      // Finding no marker within range is treated the same as an end here.
      return 0;
    }
    catch (final Exception xc) {
      throw new DoletRuntimeException(xc, strings[31]);
    }
  }

  /**
   * Returns true when any repeat, ending or barline style was found. backRepeatTarget moves as
   * measures are seen, so calls must come in measure order.
   */
  public boolean createForFinale(final Element measXml,
      final MeasureSpec measSpec, final InputRepeats repeats) {
    try {
      final short thisMeas = measSpec.getCmper();
      if (thisMeas == 1) backRepeatTarget = 1;

      boolean haveRepeat = false;
      // Clears the stored barline and repeat bits before this measure's element is read.
      if (measSpec.getBarlineBits() != MeasureSpec$Barline.NORMAL)
        measSpec.setBarlineBits(MeasureSpec$Barline.NORMAL);
      if (measSpec.getReptBits() != 0) measSpec.setReptBits((short)0);

      // Left-side barline: a repeat whose strings[16] is strings[12] opens a forward repeat here
      // and becomes the return target.
      Element barline = DomTools.getFirstChildWithAttr(measXml, strings[10],
          strings[9], strings[8]);
      if (barline != null) {
        Element repeat = DomTools.getFirstChild(barline, strings[18]);
        if (repeat != null
            && repeat.getAttribute(strings[16]).equals(strings[12])) {
          measSpec.setForRepBar(true);
          backRepeatTarget = thisMeas;
          haveRepeat = true;
        }
        Element ending = DomTools.getFirstChild(barline, strings[5]);
        if (ending != null
            && ending.getAttribute(strings[1]).equals(strings[21])) {
          // Blank ending text falls back to the raw number attribute.
          endingText = DomTools.getText(ending);
          final String multNumbers = ending.getAttribute(strings[22]);
          if (endingText.trim().length() == 0) endingText = multNumbers;
          final short[] passes = new short[256];
          short numPasses = 0;
          // Tokens are split on strings[24], and empty or non-numeric tokens are skipped; a token
          // outside the short range also fails to parse. For example, tokens 1, x, 2 give passes
          // {1,2}, numPasses 2 and endingString 1 + strings[20] + 2.
          String [] mn = multNumbers.split(strings[24]);
          final StringBuffer endingString = new StringBuffer();
          for (int k = 0, n = mn.length; k < n; ++k) {
            these: do {
              if (mn[k].length() == 0) break these;
              short number = 0;
              boolean valid = true;
              try { number = Short.parseShort(mn[k]); }
              catch (final NumberFormatException nfe) { valid = false; }
              if (!valid) break these;
              passes[numPasses] = number;
              ++numPasses;
              if (numPasses > 1) endingString.append(strings[20]);
              endingString.append(mn[k]);
            }
            while (false);
          }
          endingString.append("");
          measSpec.setBarEnding(true);
          final EndingRepeat rep = new EndingRepeat(fx, version);
          // Without any usable number, the ending is stored as a single first pass.
          if (numPasses < 1) {
            numPasses = 1;
            passes[0] = 1;
          }
          rep.setNumTotalPasses(numPasses);
          rep.setMultActuate((numPasses > 1));
          for (int k = 0, n = numPasses; k < n; ++k) {
            rep.setMultiTotalPasses(k, passes[k]);
          }
          rep.setJumpOnActu(true);
          rep.setTextPos(textPos);
          rep.setTextLine(textLine);
          rep.setIndivPlac(true);

          final short nextEnd = findNextEnd(measXml, measSpec);
          rep.setNextEnd(nextEnd);
          // Newer versions pick a jump action: automatic when another ending follows or the first
          // pass is 1, absolute otherwise. Older versions only store whether the jump is relative.
          if (version.GE(Version.FIN_2K5)) {
            if (nextEnd > 0 || passes[0] == 1) {
              rep.setRepeatAction(RepeatAction.JUMP_AUTO);
            }
            else {
              rep.setRepeatAction(RepeatAction.JUMP_ABSOLUTE);
            }
          }
          else {
            rep.setJumpRelative(nextEnd > 0);
          }
          if (rep.create(thisMeas)) repeats.addEndingData(thisMeas, true);

          // A text record is written only when the ending text differs from the rebuilt number
          // list. The local named endingText hides the field, which is why the field is reached
          // through this.
          if (!endingText.equals(endingString.toString())) {
            final EndingRepeatText endingText = new EndingRepeatText(fx);
            endingText.setText(this.endingText);
            endingText.create(thisMeas);
          }
          haveRepeat = true;
        }
      }
      // Right-side barline: a repeat whose strings[16] is strings[11] marks a backward repeat; any
      // other direction moves the return target to the next measure.
      barline = DomTools.getFirstChildWithAttr(measXml, strings[10],
          strings[9], strings[27]);
      rightBarStyle = "";
      short backRepeats = 0;
      if (barline != null) {
        Element bline = DomTools.getFirstChild(barline, strings[18]);
        if (bline != null) {
          if (bline.getAttribute(strings[16]).equals(strings[11])) {
            measSpec.setBackRepBar(true);
            haveRepeat = true;
            rightBarStyle = strings[19];
          }
          else
            backRepeatTarget = (short)(thisMeas + 1);
          backRepeats = DomTools.getShortAttribute(bline,
              strings[15]);
        }
        bline = DomTools.getFirstChild(barline, strings[13]);
        boolean forwardBar = false;
        // The style child is read only when the measure is not a back repeat, so a back repeat
        // keeps the strings[19] style; style strings[25] also sets the break-rest flag.
        if (!measSpec.isBackRepBar() && bline != null) {
          rightBarStyle = DomTools.getText(bline);
          measSpec.setXmlBarline(rightBarStyle);
          if (rightBarStyle.equals(strings[25]))
            forwardBar = true;
          if (forwardBar) measSpec.setBreakRest(true);
          haveRepeat = true;
        }
        final Element ending = DomTools.getFirstChild(barline, strings[5]);
        final BackwardRepeat backRepeat = new BackwardRepeat(fx, version);
        backRepeat.setIndivPlac(true);
        // On older versions the target is stored as a relative offset: a forward repeat at 3 and a
        // back repeat at 6 give -3, and with no forward repeat since measure 1 they give 1 - 6 =
        // -5.
        if (version.GE(Version.FIN_2K5)) {
          backRepeat.setRepeatAction(RepeatAction.JUMP_AUTO);
        }
        else {
          backRepeat.setTarget((short)(backRepeatTarget - thisMeas));
          backRepeat.setJumpRelative(true);
        }
        // With an ending child, only the strings[0] placement creates a jump-always repeat with
        // actuate 0; other placements create nothing. Without an ending, a back repeat bar is
        // created with at least 2 passes, so a count of 3 stays 3 and a count of 1 becomes 2.
        do {
          if (ending != null) {
            if (!ending.getAttribute(strings[1])
                .equals(strings[0])) break;
            measSpec.setBarEnding(true);
            backRepeat.setActuate((short)0);
            backRepeat.setJumpAlways(true);
            if (backRepeat.create(thisMeas)) repeats.addEndingData(thisMeas, false);
            break;
          }
          if (measSpec.isBackRepBar()) {
            backRepeat.setActuate((backRepeats > 2) ? backRepeats : (short)2);
            backRepeat.setRepUntilAct(true);
            backRepeat.create(thisMeas);
          }
        } while (false);
      }
      return haveRepeat;
    }
    catch (final Exception xc) {
      throw new DoletRuntimeException(xc, strings[26]);
    }
  }

  /**
   * Clears the per-measure outputs (left, right and the staff-set flags) but keeps the state
   * carried between measures. Needs initializeSettings first, because computeRightBarWidth reads
   * the static settings.
   */
  public void createXml(final Document xmlDoc, final MeasureSpec measSpec,
      final Layout layout, final short systemCmper,
      final boolean partsMode) {
    try {
      left = null;
      right = null;
      leftStaffList = false;
      rightStaffList = false;
      final short thisMeas = measSpec.getCmper();
      StaffSystemSpec staffSys = null;
      boolean haveSys = false;
      final StringBuffer endingString = new StringBuffer("");
      final String barlineString = measSpec.getXmlBarline();

      rightBarWidth = computeRightBarWidth(measSpec);

      checkblock: do {
        // A final barline or back repeat takes precedence over the stored style string, which is
        // used only when it is non-empty.
        if (finalBarline || measSpec.isBackRepBar()) {
          initRight(xmlDoc);
          final Element bar = DomTools.createTextElement(xmlDoc,
              strings[13], strings[19]);
          right.appendChild(bar);
          break checkblock;
        }
        if (barlineString.length() > 0) {
          initRight(xmlDoc);
          final Element bar = DomTools.createTextElement(xmlDoc,
              strings[13], barlineString);
          right.appendChild(bar);
        }
      }
      while (false);
      if (measSpec.isForRepBar()) {
        initLeft(xmlDoc);
        final Element rep = DomTools.createTextElement(xmlDoc,
            strings[13], strings[23]);
        left.appendChild(rep);
      }
      do {
        // For a bar ending, the three stored records decide the left start, the right stop, or a
        // stop deferred to a later measure.
        if (measSpec.isBarEnding()) {
          final EndingRepeat rep = new EndingRepeat(fx, version);
          final EndingRepeatText repeatText = new EndingRepeatText(fx);
          final BackwardRepeat backRepeat = new BackwardRepeat(fx,
              version);
          final boolean haveRept = rep.load(thisMeas);
          final boolean haveEnding = repeatText.load(thisMeas);
          final boolean haveBackRepeat = backRepeat.load(thisMeas);
          int ept = 0;
          // A new ending cancels any stop still pending from an earlier one.
          nextEndingStop = 0;
          String classicEndingText = "";

          // A stored text record wins, with its numbers stripped. Otherwise the text is rebuilt
          // from the passes, so passes 1 and 2 give 1 + strings[20] + 2.
          do {
            if (haveEnding) {
              classicEndingText = repeatText.getText();
              endingText = classicEndingText;
              // strip ending numbers and surrounding whitespace
              endingText = endingNumberStrip.matcher(endingText).replaceAll(
                  "").trim();
              break;
            }
            if (haveRept) {
              for (int k = 0, n = rep.getNumTotalPasses(); k < n; ++k) {
                endingString.append(rep.getMultiTotalPasses(k));
                if (k < n - 1) endingString.append(strings[20]);
              }
              this.endingText = endingString.toString();
            }
          } while (false);

          do {
            if (haveRept) {
              initLeft(xmlDoc);
              Element start = null;
              if (haveEnding)
                start = DomTools.createTextElement(xmlDoc,
                    strings[5], classicEndingText);
              else
                start = xmlDoc.createElement(strings[5]);
              start.setAttribute(strings[1], strings[21]);
              DomTools.setTextAttribute(start, strings[22],
                  endingText, true);
              if (endingRepeatFont != null) {
                final double scaling = Position
                    .getPageAndSystemScalingFactor();
                layout.getWordFont()
                    .addFontAttributes(start, scaling, endingRepeatFont);
              }
              final int endingBracketHeight = defaultEndingBracketHeight
                  + rep.getLine2();
              final int bracketEnd = defaultFrontHookLength
                  - rep.getLine() + rep.getLine2();
              ept = defaultBackHookLength - rep.getEndLine()
                  + rep.getLine2();
              endingLength = bracketEnd;
              DomTools.addDefaultY(start, endingBracketHeight);
              DomTools.addEndLength(start, bracketEnd);
              left.appendChild(start);
              // Staff sets are built only on newer versions. The system's instrument list is used
              // when the system loads and has one; otherwise the global list is used. Top staff
              // only forces the first instrument and leaves the regular set empty. A positive
              // staff list id instead fills both sets from the parts or score lists, chosen by
              // partsMode.
              if (version.GE(Version.FIN_2K5)) {
                short sysCmper = InstrumentUsed.GLOBAL;
                staffSys = new StaffSystemSpec(fx, version);
                haveSys = staffSys.load(systemCmper);
                if (haveSys && staffSys.isInstList())
                  sysCmper = staffSys.getCmper();
                final InstrumentUsed instUsed = new InstrumentUsed(fx);
                instUsed.computeFirstLast(sysCmper);
                final short first = instUsed.getFirstInst();
                final short last = instUsed.getLastInst();
                if (rep.isTopStaffOnly()) {
                  leftStaffList = true;
                  leftForced = new IntHashSet();
                  leftRegular = new IntHashSet();
                  leftForced.add(first);
                }
                else if (rep.getStaffList() > 0) {
                  leftStaffList = true;
                  if (partsMode) {
                    leftRegular = new StaffListParts(fx).getInstSet(rep
                        .getStaffList(), first, last);
                    leftForced = new StaffListForceParts(fx)
                    .getInstSet(rep.getStaffList(), first, last);
                  }
                  else {
                    leftRegular = new StaffListScore(fx).getInstSet(rep
                        .getStaffList(), first, last);
                    leftForced = new StaffListForceScore(fx).getInstSet(
                        rep.getStaffList(), first, last);
                  }
                }
              }
            }
            // A stored back repeat closes the ending with strings[0] on the right. It reuses the
            // system spec loaded for the left side and skips the next-end handling below.
            if (haveBackRepeat) {
              initRight(xmlDoc);
              final Element stop = xmlDoc.createElement(strings[5]);
              stop.setAttribute(strings[1], strings[0]);
              DomTools.setTextAttribute(stop, strings[22],
                  endingText, true);
              right.appendChild(stop);
              do {
                if (version.GE(Version.FIN_2K5)) {
                  short sysCmper = InstrumentUsed.GLOBAL;
                  if (staffSys == null) {
                    staffSys = new StaffSystemSpec(fx, version);
                    haveSys = staffSys.load(systemCmper);
                  }
                  if (haveSys && staffSys.isInstList())
                    sysCmper = staffSys.getCmper();
                  final InstrumentUsed instUsed = new InstrumentUsed(fx);
                  instUsed.computeFirstLast(sysCmper);
                  final short first = instUsed.getFirstInst();
                  final short last = instUsed.getLastInst();
                  if (backRepeat.isTopStaffOnly()) {
                    rightStaffList = true;
                    rightForced = new IntHashSet();
                    rightRegular = new IntHashSet();
                    rightForced.add(first);
                    break;
                  }
                  if (backRepeat.getStaffList() > 0) {
                    rightStaffList = true;
                    if (partsMode) {
                      rightRegular = new StaffListParts(fx)
                      .getInstSet(backRepeat.getStaffList(),
                          first, last);
                      rightForced = new StaffListForceParts(fx)
                      .getInstSet(backRepeat.getStaffList(),
                          first, last);
                      break;
                    }
                    rightRegular = new StaffListScore(fx).getInstSet(
                        backRepeat.getStaffList(), first, last);
                    rightForced = new StaffListForceScore(fx).getInstSet(
                        backRepeat.getStaffList(), first, last);
                  }
                }
              } while (false);
              break;
            }
            if (haveRept) {
              // Without a back repeat, the computed next end decides: close here when it is 0 or
              // when the stored next end is this measure.
              final short actualNextEnd = rep.getComputedNextEnd();
              if (actualNextEnd == 0 || rep.getNextEnd() == thisMeas) {
                initRight(xmlDoc);
                final Element stop = xmlDoc.createElement(strings[5]);
                String text = strings[17];
                // The stop type defaults to strings[17] and becomes strings[0] when pos2 is at
                // most 24 and ept exceeds 12. With ept 25 and a bracket length of 23, the stop
                // gets its own length of 25.
                if (rep.getPos2() <= 24 && ept > 12)
                  text = strings[0];
                stop.setAttribute(strings[1], text);
                if (text.equals(strings[0]) && ept != endingLength)
                  DomTools.addEndLength(stop, ept);
                DomTools.setTextAttribute(stop, strings[22],
                    endingText, true);
                right.appendChild(stop);
                break;
              }
              // Next end one measure ahead, for example 6 for measure 5, means this measure closes
              // the ending.
              if (actualNextEnd == thisMeas + 1) {
                initRight(xmlDoc);
                final Element stop = xmlDoc.createElement(strings[5]);
                stop.setAttribute(strings[1], strings[0]);
                DomTools.setTextAttribute(stop, strings[22],
                    endingText, true);
                right.appendChild(stop);
                break;
              }
              // A farther end is deferred to the measure before it: 9 gives 8, and the later
              // createXml call for measure 8 writes the stop with the carried endingText.
              if (actualNextEnd > thisMeas + 1)
                nextEndingStop = (short)(actualNextEnd - 1);
            }
          } while (false);
          break;
        }
        if (nextEndingStop == thisMeas) {
          initRight(xmlDoc);
          final Element stop = xmlDoc.createElement(strings[5]);
          stop.setAttribute(strings[1], strings[0]);
          DomTools.setTextAttribute(stop, strings[22],
              endingText, true);
          right.appendChild(stop);
          nextEndingStop = 0;
        }
      }
      while (false);
      // Repeat elements are appended after the style and ending children on each side.
      if (measSpec.isForRepBar()) {
        initLeft(xmlDoc);
        final Element rept = xmlDoc.createElement(strings[18]);
        rept.setAttribute(strings[16], strings[12]);
        left.appendChild(rept);
      }
      if (measSpec.isBackRepBar()) {
        initRight(xmlDoc);
        final Element rept = xmlDoc.createElement(strings[18]);
        rept.setAttribute(strings[16], strings[11]);
        // A count attribute is written only outside bar endings, for repeat-until-actuate records
        // whose actuate exceeds 2, matching createForFinale, which stores larger counts and
        // otherwise 2.
        do {
          if (measSpec.isBarEnding()) break;
          final BackwardRepeat backRepeat = new BackwardRepeat(fx,
              version);
          if (backRepeat.load(thisMeas) && backRepeat.isRepUntilAct()
              && backRepeat.getActuate() > 2)
            rept.setAttribute(strings[15], Short.toString(backRepeat
                .getActuate()));
        } while (false);
        right.appendChild(rept);
      }
    }
    catch (final Exception xc) {
      throw new DoletRuntimeException(xc, strings[14]);
    }
  }

  /**
   * The final flag overrides the barline bits. Settings values are integers divided by 64, so a
   * double barline with thin 4, thin 4 and a space of 8 gives 16 / 64 = 0.25; unknown bits count
   * as one thin line.
   */
  private double computeRightBarWidth(final MeasureSpec measSpec) {
    try {
      int w = 0;
      if (finalBarline)
        w = settings58.getBarlineThinThickness()
        + settings67.getBarlineFinalSpace()
        + settings67.getBarlineHeavyThickness();
      else
        switch (measSpec.getBarlineBits()) {
        case MeasureSpec$Barline.NONE:
          w = 0;
          break;
        case MeasureSpec$Barline.NORMAL:
        case MeasureSpec$Barline.DASHED:
        case MeasureSpec$Barline.TICK:
          w = settings58.getBarlineThinThickness();
          break;
        case MeasureSpec$Barline.THICK:
          w = settings67.getBarlineHeavyThickness();
          break;
        case MeasureSpec$Barline.FINAL:
          w = settings58.getBarlineThinThickness()
          + settings67.getBarlineFinalSpace()
          + settings67.getBarlineHeavyThickness();
          break;
        case MeasureSpec$Barline.DOUBLE:
          w = settings58.getBarlineThinThickness()
          + settings58.getBarlineThinThickness()
          + settings67.getBarlineDblSpace();
          break;
        default:
          w = settings58.getBarlineThinThickness();
          break;
        }
      return (double)w / 64.0;
    }
    catch (final Exception xc) {
      throw new DoletRuntimeException(xc, strings[7]);
    }
  }

  /**
   * Static, so the values are shared by every instance and replaced on each call; it must run
   * before any createXml or computeRightBarWidth call.
   */
  public static void initializeSettings(final Pdk fx, final Version version) {
    try {
      endingRepeatFont = new DefaultFontPrefs(fx, version);
      endingRepeatFont.load((short)6);
      final Settings05 settings05 = new Settings05(fx);
      settings05.load();
      defaultEndingBracketHeight = settings05.getEndingBracketHeight();
      settings58 = new Settings58(fx);
      settings58.load();
      settings67 = new Settings67(fx);
      settings67.load();
      final Settings72 settings72 = new Settings72(fx);
      settings72.load();
      defaultFrontHookLength = settings72.getFrontHookLength();
      final Settings76 settings76 = new Settings76(fx);
      settings76.load();
      defaultBackHookLength = settings76.getBackHookLength();
    }
    catch (final Exception xc) {
      throw new DoletRuntimeException(xc, strings[30]);
    }
  }

  static {
    // Names and values indexed throughout the class, built once at class load; indices run from 0
    // to 32.
    strings = new String[] { unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")),

    unscramble(scramble("")) };
    // Compiled once at class load for the number stripping in createXml.
    endingNumberStrip = Pattern.compile(unscramble(scramble("")));
  }

  /**
   * The static block above may assign this field by its simple name even though it is declared
   * later.
   */
  private static String[] strings;

  // first decoding step: a single-character string has its character flipped
  private static final char[] scramble(final String string) {
    final char[] input = string.toCharArray();
    if (input.length == 1)
      input[0] ^= 32;
    return input;
  }

  // second decoding step: xor with a repeating five-value key
  private static final String unscramble(final char[] input) {
    for (int k = 0, n = input.length; k < n; ++k)
      input[k] ^= (char)((k % 5 == 0) ? 106
          : ((k % 5 == 1) ? 88 : ((k % 5 == 2) ? 22 : ((k % 5 == 3) ? 110 : 32))));
    // Interning gives equal names one shared String instance.
    return new String(input).intern();
  }
}

package com.talvovia.finaletools;

/**
 * A layer's options: its frozen stems and ties, its floating rests, its
 * playback and spacing. The prefs record of layer number (0 the first layer).
 */
final class LayerPrefs extends Prefs {

  /** Offset of floating rests, in staff steps. */
  private short restOffset = 0;
  /** See LayerPrefs$Flags. */
  private short flag = 0;

  public LayerPrefs(final Pdk fx) {
    super(fx, Extag.PF_LAYER_PREFS);
  }

  public boolean isNoPlayback() {
    return (this.flag & LayerPrefs$Flags.NO_PLAYBACK) != 0;
  }
  public boolean isNoSpacing() {
    return (this.flag & LayerPrefs$Flags.NO_SPACING) != 0;
  }

  /**
   * Whether the layer's options apply in a measure with frameLayers layers
   * holding music, visibleLayers of them visible.
   */
  private boolean applies(final int frameLayers, final int visibleLayers) {
    // Without this bit the options hold in every measure, whatever the number of layers.
    if ((this.flag & LayerPrefs$Flags.ONLY_IF_OTHER_LAYERS) == 0)
      return true;
    final int layers = (this.flag & LayerPrefs$Flags.IGNORE_HIDDEN_LAYERS) != 0
        ? visibleLayers : frameLayers;
    // With 2 layers holding music, 1 of them visible, and IGNORE_HIDDEN_LAYERS set, the count is
    // 1, so the options do not apply.
    return layers > 1;
  }

  /**
   * The layer's frozen stem direction as a MusicXML stem ("up" or "down"), or
   * an empty string where stems are free in such a measure.
   */
  public String defaultStem(final int frameLayers, final int visibleLayers) {
    // An empty string, never null, stands for free stems.
    if ((this.flag & LayerPrefs$Flags.FREEZE_STEMS) == 0 || !applies(frameLayers, visibleLayers))
      return "";
    return (this.flag & LayerPrefs$Flags.STEMS_UP) != 0 ? "up" : "down";
  }

  /** Whether ties are frozen with the stems in such a measure. */
  public boolean tiesFollowStems(final int frameLayers, final int visibleLayers) {
    // TIES_FOLLOW_STEMS does nothing unless FREEZE_STEMS is set too.
    return (this.flag & LayerPrefs$Flags.FREEZE_STEMS) != 0
        && (this.flag & LayerPrefs$Flags.TIES_FOLLOW_STEMS) != 0
        && applies(frameLayers, visibleLayers);
  }

  /** The offset of floating rests in such a measure, 0 where they stay put. */
  public short defaultRestOffset(final int frameLayers, final int visibleLayers) {
    if ((this.flag & LayerPrefs$Flags.ADJUST_REST) == 0 || !applies(frameLayers, visibleLayers))
      return 0;
    return this.restOffset;
  }
}

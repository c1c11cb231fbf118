package app.graphic;

/**
 * Placement adjustment that a caller may hand to Dialogs.promptString; the AWT prompt does not
 * use one.
 */
public class SkewSpec {
}

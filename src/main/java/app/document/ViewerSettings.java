/*
 * Declares the viewer's options as public static option objects of ViewerConfig's option types,
 * each built with the parameter name (or comma-separated names) it answers to, and many with an
 * anonymous or nested validator. A validator gets the raw text, the option and the ViewerConfig it
 * is validating for, and returns the string that config keeps, or null to drop the value. Some
 * validators read other options of the same config (filenetKey, filenetGroup, saveAntAndWang) or
 * write hidden ones (postDataList and its two siblings) and the shared Sharpness levels, so the
 * order in which options are set can change what is stored. Nested ChoiceOption subclasses fix the
 * choice lists and default indexes of the enumerated options. Instance helpers turn stored strings
 * into canonical action names, and static methods forward to ViewerConfig's look-ups under other
 * names.
 */
package app.document;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.StringTokenizer;

import font.FontUtils;
import app.util.Sharpness;
import app.util.UrlCodec;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;
import valritor.util.KeyDecoder;
import valritor.util.TextUtil;

/**
 * Declares the viewer's processing options as static option objects, each built with the parameter
 * name it answers to, plus a few helpers that turn raw string options into fixed values. A
 * validator gets the raw parameter text and returns the string the config keeps. Many return null
 * to discard a value, and several rewrite it into a canonical form, so callers see the validated
 * string and not what was written.
 */
public class ViewerSettings extends ViewerConfig
{
	/**
	 * The showNoteTooltips validator reads this option through config.isSet.
	 */
	public static final ViewerConfig.BooleanOption filenetGroup = new ViewerConfig.BooleanOption("filenet");
	/**
	 * No default number is passed here, unlike filenetKey below. The validator replaces the number
	 * as written with whatever KeyDecoder.decodeSystem returns, so the config keeps the decoded
	 * integer, and the text the caller supplied is not kept by this option.
	 */
	public static final ViewerConfig.IntOption filenetSystem = new ViewerConfig.IntOption("filenetSystem", new ViewerConfig.Validator()
	{
		// Runs once for each supplied value, against the config it is given. It reads no other
		// option of that config and writes none, so the order in which options are set does not
		// affect it.
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// Starting at 0 is what makes 0 the fallback result. A value that decodes to 0 is
			// therefore stored exactly like one that failed to parse, and only the log entry
			// written from the catch tells the two cases apart.
			int key = 0;

			try {
				// Integer.parseInt throws on null, empty or non-numeric text. That, and anything
				// KeyDecoder.decodeSystem throws, lands in the catch.
				key = KeyDecoder.decodeSystem(Integer.parseInt(value));
			} catch (Exception e) {
				// The log id passed is null, not config.name as in the validators that call
				// logText, so the entry carries no config name. The exception is swallowed, and
				// control goes on to the return with key still 0.
				jiLogManager.handleException(null, e);
			}
			// The result is always a decimal integer string. A value that failed to parse or
			// decode is stored as "0", not as the raw input.
			return Integer.toString(key);
		}
	});
	/**
	 * Twin of filenetSystem above. The parse, the catch and the "0" fallback are the same, and the
	 * two bodies differ only in calling KeyDecoder.decodeEdition instead of decodeSystem. A change
	 * to the error handling of one leaves the other as it was.
	 */
	public static final ViewerConfig.IntOption filenetEdition = new ViewerConfig.IntOption("filenetEdition", new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// As in filenetSystem, key starts at 0, so a value that fails to parse or decode
			// leaves 0 to be returned.
			int key = 0;

			try {
				// Same handling as filenetSystem. Any parse or decode failure is logged and stored
				// as "0".
				key = KeyDecoder.decodeEdition(Integer.parseInt(value));
			} catch (Exception e) {
				// Logged with a null log id and swallowed. The method still returns a decimal
				// string rather than null, so this option is never dropped by its validator.
				jiLogManager.handleException(null, e);
			}
			return Integer.toString(key);
		}
	});
	/**
	 * -1 is the marker the allowOpenWithoutAnnotations validator tests for. Any other value,
	 * including 0 or a negative number, makes that validator override allowOpenWithoutAnnotations.
	 */
	public static final ViewerConfig.IntOption filenetKey = new ViewerConfig.IntOption("filenetKey", -1);
	/**
	 * Built with the name alone and no default argument, so it takes whatever default the
	 * one-argument BooleanOption constructor gives. Options meant to start on pass true
	 * explicitly, as javaPdfDecoderEnabled does two lines down.
	 */
	public static final ViewerConfig.BooleanOption docThumbsEnabled = new ViewerConfig.BooleanOption("docThumbsEnabled");
	/**
	 * The name string holds two comma-separated spellings. javaPdfDecoderEnabled,
	 * IMCWVshutdownFix, mouseRightButtonEnabled, receiveBurntDoc and several others are built the
	 * same way.
	 */
	public static final ViewerConfig.BooleanOption forceJavaPdfDecoder = new ViewerConfig.BooleanOption("forceJavaPdfDecoder,forceJavaPdf");
	/**
	 * Answers to either javaPdfDecoderEnabled or javaPDF and is built with true.
	 * forceJavaPdfDecoder just above is a separate option, built without a default argument, and
	 * nothing in this class links the two values.
	 */
	public static final ViewerConfig.BooleanOption javaPdfDecoderEnabled = new ViewerConfig.BooleanOption("javaPdfDecoderEnabled,javaPDF", true);
	/**
	 * Passes false explicitly. jaiAvailable, a hidden flag near the end of the class, is a
	 * separate option, and nothing here ties the two together.
	 */
	public static final ViewerConfig.BooleanOption javaPdfUseJAI = new ViewerConfig.BooleanOption("javaPdfUseJAI", false);
	/**
	 * Hidden options are built without any name string, so no parameter name is given to them
	 * here, and the true argument is the only setting passed. This field is the only handle this
	 * class gives such an option.
	 */
	public static final ViewerConfig.HiddenBooleanOption antGlobalsPageOffset = new ViewerConfig.HiddenBooleanOption(true);
	public static final ViewerConfig.BooleanOption integrateUserTransforms = new ViewerConfig.BooleanOption("integrateUserTransforms");
	public static final ViewerConfig.BooleanOption allowHeaderTags = new ViewerConfig.BooleanOption("allowHeaderTags", true);
	/**
	 * The no-argument hidden form, unlike antGlobalsPageOffset above, which passes true; no
	 * boolean at all is given here.
	 */
	public static final ViewerConfig.HiddenBooleanOption nativeGetPassword = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.BooleanOption processClip = new ViewerConfig.BooleanOption("processClip", true);
	public static final ViewerConfig.BooleanOption allowDocumentBaseMacro = new ViewerConfig.BooleanOption("allowDocumentBaseMacro");
	/**
	 * The default runs -1 through the same FontUtils.toColdTextResolution conversion as a supplied
	 * value, so the default and configured values share one representation.
	 */
	public static final ViewerConfig.IntOption coldTextResolution = new ViewerConfig.IntOption("coldTextResolution", FontUtils.toColdTextResolution(-1), new ViewerConfig.Validator()
	{
		// ViewerUtil.parseIntValue decides how empty or non-numeric text is read before the
		// conversion runs, so that handling lives there and not in this body. The validator itself
		// has no null return path.
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// Every supplied value is converted, not just checked. The stored string is the
			// converted resolution, not the number the caller passed.
			return String.valueOf(FontUtils.toColdTextResolution(ViewerUtil.parseIntValue(value)));
		}
	});
	/**
	 * Another hidden flag passed true, with no name and no validator, like antGlobalsPageOffset.
	 */
	public static final ViewerConfig.HiddenBooleanOption printerSpecificPageSize = new ViewerConfig.HiddenBooleanOption(true);
	/**
	 * Allow the automatic calculation of a COLD resolution
	 */
	public static final ViewerConfig.BooleanOption autoCOLDResolution = new ViewerConfig.BooleanOption("autoCOLDResolution", true);
	/**
	 * A separate switch from autoCOLDResolution above. Each option holds its own value, and
	 * setting one does not change the other anywhere in this class.
	 */
	public static final ViewerConfig.BooleanOption thumbnailAutoCOLDResolution = new ViewerConfig.BooleanOption("thumbnailAutoCOLDResolution", true);
	public static final ViewerConfig.BooleanOption implementCOLD400200Fix = new ViewerConfig.BooleanOption("implementCOLD400200Fix", true);
	public static final ViewerConfig.BooleanOption implementCOLD300200Fix = new ViewerConfig.BooleanOption("implementCOLD300200Fix", true);
	/**
	 * Built with the name alone, with neither a default number nor a validator, so nothing in this
	 * class checks the text supplied for it.
	 */
	public static final ViewerConfig.IntOption filenetColdHeaderMode = new ViewerConfig.IntOption("filenetColdHeaderMode");
	public static final ViewerConfig.HiddenBooleanOption thumbnailBackingBuffer = new ViewerConfig.HiddenBooleanOption(true);
	public static final ViewerConfig.HiddenBooleanOption printUseWindowFactory = new ViewerConfig.HiddenBooleanOption(true);
	public static final ViewerConfig.HiddenBooleanOption printReinitGraphicsEnvironment = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.HiddenBooleanOption coldUseLineHeight = new ViewerConfig.HiddenBooleanOption();
	/**
	 * Two spellings in one name string, with no default argument, as in forceJavaPdfDecoder.
	 */
	public static final ViewerConfig.BooleanOption nonFilenetSystemDebug = new ViewerConfig.BooleanOption("nonFilenetSystemDebug,nonFilenetSystemColdDebug");
	public static final ViewerConfig.BooleanOption filenetColdBackgroundImageResolutionFix = new ViewerConfig.BooleanOption("filenetColdBackgroundImageResolutionFix", true);
	public static final ViewerConfig.BooleanOption filenetColdUseForegroundResolution = new ViewerConfig.BooleanOption("filenetColdUseForegroundResolution", true);
	public static final ViewerConfig.BooleanOption filenetColdCourierMediumRoman9MonospaceFix = new ViewerConfig.BooleanOption("filenetColdCourierMediumRoman9MonospaceFix", true);
	/**
	 * The parameter name begins with an uppercase F, while the field begins lowercase. Whether a
	 * parameter written as filenetColdLaserMono200LineHeight matches it depends on how
	 * ViewerConfig compares names, which is not decided in this class.
	 */
	public static final ViewerConfig.BooleanOption filenetColdLaserMono200LineHeight = new ViewerConfig.BooleanOption("FilenetColdLaserMono200LineHeight", true);
	public static final ViewerConfig.BooleanOption filenetcoldTestBackgroundForTextFile = new ViewerConfig.BooleanOption("filenetcoldTestBackgroundForTextFile");
	public static final ViewerConfig.BooleanOption filenetLaserCOLD20x32FontHasDPINoSpacingFix = new ViewerConfig.BooleanOption("filenetLaserCOLD20x32FontHasDPINoSpacingFix", true);
	/**
	 * The parameter name contains an underscore, filenetCOLD_IgnoreLinePerInchWhenNoI, that the
	 * field name drops, so a text search for the field name will not find the parameter string.
	 */
	public static final ViewerConfig.BooleanOption filenetCOLDIgnoreLinePerInchWhenNoI = new ViewerConfig.BooleanOption("filenetCOLD_IgnoreLinePerInchWhenNoI");
	public static final ViewerConfig.BooleanOption filenetCOLDRoundBackgroundResolution = new ViewerConfig.BooleanOption("filenetCOLDRoundBackgroundResolution", true);
	public static final ViewerConfig.BooleanOption filenetcoldAlternateLaserCold20x32 = new ViewerConfig.BooleanOption("filenetcoldAlternateLaserCold20x32", true);
	public static final ViewerConfig.BooleanOption filenetcoldIgnoreEmbeddedCtrlTPCodes = new ViewerConfig.BooleanOption("filenetcoldIgnoreEmbeddedCtrlTPCodes", true);
	public static final ViewerConfig.BooleanOption implementCOLD350200Fix = new ViewerConfig.BooleanOption("implementCOLD350200Fix", true);
	public static final ViewerConfig.BooleanOption coldDocZeroDefaultSoftMargins = new ViewerConfig.BooleanOption("coldDocZeroDefaultSoftMargins", true);
	public static final ViewerConfig.BooleanOption IMCWVshutdownFix = new ViewerConfig.BooleanOption("IMCWVshutdownFix,winCloseShutdownFix");
	public static final ViewerConfig.BooleanOption synchronizeFilterAbort = new ViewerConfig.BooleanOption("synchronizeFilterAbort", true);
	/** Enable the sharp and sharper enhancemode support */
	public static final ViewerConfig.BooleanOption enableSharpEnhanceModes = new ViewerConfig.BooleanOption("enableSharpEnhanceModes", true);
	/**
	 * Enable different levels for the sharp and sharper enhancemodes. Set to
	 * false by default
	 */
	public static final ViewerConfig.BooleanOption enableSharpEnhanceModesNewBehavior = new ViewerConfig.BooleanOption("enableSharpEnhanceModesNewBehavior", false, new ViewerConfig.Validator()
	{
		// Unlike most validators here, this one changes state outside the config it is given, so
		// calling validate has an effect even if the caller later discards the returned string.
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// Only a value ViewerUtil.toBoolean reads as true has the side effect. False, empty or
			// unreadable text changes no levels.
			if (ViewerUtil.toBoolean(value, false) == true) {
				// This writes to the shared Sharpness constants, not to this config. Once any
				// config validates the option as true, SHARP stays at level 2 and SHARPER at level
				// 4 for every later user. Nothing here puts them back, and a later false value
				// leaves them as they are.
				Sharpness.SHARP.setLevel(2);
				Sharpness.SHARPER.setLevel(4);
			}
			// The raw text is stored unchanged. The level change above is the only thing this
			// validator adds.
			return value;
		}
	});
	/**
	 * useWindowsTempPath starts true and useNonWindowsTempPath starts false. They are separate
	 * options, and this class does not stop both being true at once.
	 */
	public static final ViewerConfig.BooleanOption useWindowsTempPath = new ViewerConfig.BooleanOption("useWindowsTempPath", true);
	public static final ViewerConfig.BooleanOption useNonWindowsTempPath = new ViewerConfig.BooleanOption("useNonWindowsTempPath", false);
	/**
	 * ACMDownloadPrompt is the flag. ACMDownloadPromptTrigger, an int option with default 15
	 * further down, is declared separately, and this class does not link them.
	 */
	public static final ViewerConfig.BooleanOption ACMDownloadPrompt = new ViewerConfig.BooleanOption("ACMDownloadPrompt");
	public static final ViewerConfig.BooleanOption ACMCanRemoveCachedVersion = new ViewerConfig.BooleanOption("ACMCanRemoveCachedVersion", true);
	public static final ViewerConfig.BooleanOption showHotKeys = new ViewerConfig.BooleanOption("showHotKeys", true);
	public static final ViewerConfig.BooleanOption ramAnnots = new ViewerConfig.BooleanOption("ramAnnots", true);
	public static final ViewerConfig.BooleanOption htmlencoding = new ViewerConfig.BooleanOption("htmlencoding");
	public static final ViewerConfig.BooleanOption png = new ViewerConfig.BooleanOption("png", true);
	/**
	 * jpeg2000, jpeg2000Standalone and jpeg2000Embedded are three independent options, all built
	 * with true. Any dependency between them is left to the code that reads them.
	 */
	public static final ViewerConfig.BooleanOption jpeg2000 = new ViewerConfig.BooleanOption("jpeg2000", true);
	public static final ViewerConfig.BooleanOption jpeg2000Standalone = new ViewerConfig.BooleanOption("jpeg2000Standalone", true);
	public static final ViewerConfig.BooleanOption jpeg2000Embedded = new ViewerConfig.BooleanOption("jpeg2000Embedded", true);
	public static final ViewerConfig.BooleanOption filenetcold = new ViewerConfig.BooleanOption("filenetcold", true);
	public static final ViewerConfig.BooleanOption extraRetrievalMessages = new ViewerConfig.BooleanOption("extraRetrievalMessages", true);
	public static final ViewerConfig.BooleanOption estimatedTimes = new ViewerConfig.BooleanOption("estimatedTimes", true);
	public static final ViewerConfig.BooleanOption wangtextborder = new ViewerConfig.BooleanOption("wangtextborder");
	public static final ViewerConfig.BooleanOption unsupportedWangError = new ViewerConfig.BooleanOption("unsupportedWangError", true);
	public static final ViewerConfig.BooleanOption enhanceMenu = new ViewerConfig.BooleanOption("enhanceMenu", true);
	public static final ViewerConfig.BooleanOption prefOverrideAnnotationToolbar = new ViewerConfig.BooleanOption("prefOverrideAnnotationToolbar");
	public static final ViewerConfig.BooleanOption printAcceleratorReverseMono = new ViewerConfig.BooleanOption("printAcceleratorReverseMono");
	public static final ViewerConfig.BooleanOption printAcceleratorForgetSettings = new ViewerConfig.BooleanOption("printAcceleratorForgetSettings");
	/**
	 * Built without a default argument. Like most flags in this run of declarations, it has no
	 * validator, so the parsing of its text is left to BooleanOption.
	 */
	public static final ViewerConfig.BooleanOption useErrorFiles = new ViewerConfig.BooleanOption("useErrorFiles");
	public static final ViewerConfig.BooleanOption annotationEditPasswordModify = new ViewerConfig.BooleanOption("annotationEditPasswordModify");
	public static final ViewerConfig.BooleanOption annotationEditPasswordSecurity = new ViewerConfig.BooleanOption("annotationEditPasswordSecurity");
	public static final ViewerConfig.BooleanOption annotationEditPasswordText = new ViewerConfig.BooleanOption("annotationEditPasswordText");
	public static final ViewerConfig.BooleanOption annotationTextLimitReachedMessage = new ViewerConfig.BooleanOption("annotationTextLimitReachedMessage", true);
	public static final ViewerConfig.BooleanOption oldStyleClipCopy = new ViewerConfig.BooleanOption("oldStyleClipCopy");
	public static final ViewerConfig.BooleanOption tiffSaveVersion6Jpeg = new ViewerConfig.BooleanOption("tiffSaveVersion6Jpeg", true);
	public static final ViewerConfig.BooleanOption tiffForceLZWsave = new ViewerConfig.BooleanOption("tiffForceLZWsave");
	public static final ViewerConfig.BooleanOption tiffForceJPEGsave = new ViewerConfig.BooleanOption("tiffForceJPEGsave");
	public static final ViewerConfig.BooleanOption tiffSaveRotation = new ViewerConfig.BooleanOption("tiffSaveRotation");
	public static final ViewerConfig.BooleanOption suppressMenusDuringOpen = new ViewerConfig.BooleanOption("suppressMenusDuringOpen");
	public static final ViewerConfig.BooleanOption annotationDynamicTextCreation = new ViewerConfig.BooleanOption("annotationDynamicTextCreation", true);
	public static final ViewerConfig.BooleanOption autoLimitJPEG2000Resolution = new ViewerConfig.BooleanOption("autoLimitJPEG2000Resolution", true);
	public static final ViewerConfig.BooleanOption annotate = new ViewerConfig.BooleanOption("annotate", true);
	public static final ViewerConfig.BooleanOption annotationEditButton = new ViewerConfig.BooleanOption("annotationEditButton", true);
	public static final ViewerConfig.BooleanOption forcePrintsPerPage = new ViewerConfig.BooleanOption("forcePrintsPerPage");
	public static final ViewerConfig.BooleanOption showNoteIds = new ViewerConfig.BooleanOption("showNoteIds", true);
	public static final ViewerConfig.BooleanOption msJVMMouseWheelExtensions = new ViewerConfig.BooleanOption("msJVMMouseWheelExtensions", true);
	public static final ViewerConfig.BooleanOption resolutionEqualization = new ViewerConfig.BooleanOption("resolutionEqualization");
	public static final ViewerConfig.BooleanOption resolutionPrintAdjustment = new ViewerConfig.BooleanOption("resolutionPrintAdjustment", true);
	public static final ViewerConfig.BooleanOption printLabelBorder = new ViewerConfig.BooleanOption("printLabelBorder");
	public static final ViewerConfig.BooleanOption printingFontSelectionEnabled = new ViewerConfig.BooleanOption("printingFontSelectionEnabled");
	public static final ViewerConfig.BooleanOption abortPrintOnAppletClose = new ViewerConfig.BooleanOption("abortPrintOnAppletClose", true);
	public static final ViewerConfig.BooleanOption allowAnnotationAutoScroll = new ViewerConfig.BooleanOption("allowAnnotationAutoScroll");
	public static final ViewerConfig.BooleanOption allowAnnotationMove = new ViewerConfig.BooleanOption("allowAnnotationMove");
	public static final ViewerConfig.BooleanOption printingColorHeader = new ViewerConfig.BooleanOption("printingColorHeader");
	public static final ViewerConfig.BooleanOption printingNotesStandardFont = new ViewerConfig.BooleanOption("printingNotesStandardFont", true);
	/**
	 * Built without a default argument. multiPrintNum further down is a separate int option, and
	 * this class does not link the two.
	 */
	public static final ViewerConfig.BooleanOption disablePrintCopies = new ViewerConfig.BooleanOption("disablePrintCopies");
	public static final ViewerConfig.BooleanOption annotationAllowControlCodes = new ViewerConfig.BooleanOption("annotationAllowControlCodes");
	public static final ViewerConfig.BooleanOption useFileNetStandardStamps = new ViewerConfig.BooleanOption("useFileNetStandardStamps", true);
	public static final ViewerConfig.BooleanOption allowAnnotationInvert = new ViewerConfig.BooleanOption("allowAnnotationInvert", true);
	public static final ViewerConfig.BooleanOption stampAnnotationResize = new ViewerConfig.BooleanOption("stampAnnotationResize", true);
	public static final ViewerConfig.BooleanOption stampAnnotationKeepAspect = new ViewerConfig.BooleanOption("stampAnnotationKeepAspect", true);
	public static final ViewerConfig.BooleanOption matchStampResolution = new ViewerConfig.BooleanOption("matchStampResolution");
	public static final ViewerConfig.BooleanOption annotationAutoWrap = new ViewerConfig.BooleanOption("annotationAutoWrap", true);
	public static final ViewerConfig.BooleanOption autoScaleNewStamps = new ViewerConfig.BooleanOption("autoScaleNewStamps");
	public static final ViewerConfig.BooleanOption displayAnnotationsIfError = new ViewerConfig.BooleanOption("displayAnnotationsIfError");
	public static final ViewerConfig.BooleanOption textAndStampBoundsChecking = new ViewerConfig.BooleanOption("textAndStampBoundsChecking", true);
	public static final ViewerConfig.BooleanOption applyPngMonoPrefix = new ViewerConfig.BooleanOption("applyPngMonoPrefix", true);
	public static final ViewerConfig.BooleanOption infoOptionsShowSize = new ViewerConfig.BooleanOption("infoOptionsShowSize", true);
	public static final ViewerConfig.BooleanOption infoOptionsShowSizeCm = new ViewerConfig.BooleanOption("infoOptionsShowSizeCm", false);
	public static final ViewerConfig.BooleanOption docButtonsInNW = new ViewerConfig.BooleanOption("docButtonsInNW", true);
	public static final ViewerConfig.BooleanOption snapZoom = new ViewerConfig.BooleanOption("snapZoom", true);
	public static final ViewerConfig.BooleanOption zoomWithMouseWheel = new ViewerConfig.BooleanOption("zoomWithMouseWheel", true);
	public static final ViewerConfig.BooleanOption annotationsStickyAcrossPages = new ViewerConfig.BooleanOption("annotationsStickyAcrossPages", true);
	public static final ViewerConfig.BooleanOption flickScrollEnabled = new ViewerConfig.BooleanOption("flickScrollEnabled", true);
	public static final ViewerConfig.BooleanOption offscreenHighlightEnabled = new ViewerConfig.BooleanOption("offscreenHighlightEnabled", true);
	public static final ViewerConfig.BooleanOption rotateAnnotationsWithView = new ViewerConfig.BooleanOption("rotateAnnotationsWithView");
	public static final ViewerConfig.BooleanOption overrideRotateAnnotationsWithViewP8Test = new ViewerConfig.BooleanOption("overrideRotateAnnotationsWithViewP8Test");
	public static final ViewerConfig.BooleanOption allowAnnotationRotationOnTags = new ViewerConfig.BooleanOption("allowAnnotationRotationOnTags", true);
	public static final ViewerConfig.BooleanOption java1NTBackgroundPrinting = new ViewerConfig.BooleanOption("java1NTBackgroundPrinting", true);
	/**
	 * Holds the override text. allowSystemPropertyOverride, declared further down, is a separate
	 * flag, and no validator here ties the two together.
	 */
	public static final ViewerConfig.StringOption systemPropertyOverride = new ViewerConfig.StringOption("systemPropertyOverride");
	public static final ViewerConfig.StringOption JSShutdownHandlerEvent = new ViewerConfig.StringOption("JSShutdownHandlerEvent");
	public static final ViewerConfig.StringOption customAnnotationToolTip = new ViewerConfig.StringOption("customAnnotationToolTip");
	/** Set a particular save path for all save file operations */
	public static final ViewerConfig.StringOption fixedSavePath = new ViewerConfig.StringOption("fixedSavePath");
	/**
	 * The field name begins with an uppercase letter, matching the parameter name.
	 * DocXFilterDecoder and the other filter string options below follow the same pattern.
	 */
	public static final ViewerConfig.StringOption FilenetColdExternalProperties = new ViewerConfig.StringOption("FilenetColdExternalProperties");
	public static final ViewerConfig.StringOption licPostfix = new ViewerConfig.StringOption("licPostfix");
	/**
	 * The three decoder string options have no validator, so any text, empty text included,
	 * reaches the config unchecked by this class. Each pairs with an enabled flag of similar name
	 * below.
	 */
	public static final ViewerConfig.StringOption DocXFilterDecoder = new ViewerConfig.StringOption("DocXFilterDecoder");
	public static final ViewerConfig.StringOption XlsxFilterDecoder = new ViewerConfig.StringOption("XlsxFilterDecoder");
	public static final ViewerConfig.StringOption PptxFilterDecoder = new ViewerConfig.StringOption("PptxFilterDecoder");
	/**
	 * Built true. Spellings differ between the flags and the decoder options above:
	 * PptXFilterEnabled and XlsXFilterEnabled use a capital X, while the string options are
	 * PptxFilterDecoder and XlsxFilterDecoder.
	 */
	public static final ViewerConfig.BooleanOption DocXFilterEnabled = new ViewerConfig.BooleanOption("DocXFilterEnabled", true);
	public static final ViewerConfig.BooleanOption PptXFilterEnabled = new ViewerConfig.BooleanOption("PptXFilterEnabled", true);
	public static final ViewerConfig.BooleanOption XlsXFilterEnabled = new ViewerConfig.BooleanOption("XlsXFilterEnabled", true);
	public static final ViewerConfig.BooleanOption emailFilterEnabled = new ViewerConfig.BooleanOption("emailFilterEnabled", true);
	public static final ViewerConfig.BooleanOption uvFilterEnabled = new ViewerConfig.BooleanOption("uvFilterEnabled", true);

	/**
	 * No validator and no default argument, so no direction value is checked in this class.
	 */
	public static final ViewerConfig.StringOption bidiBaseDirection = new ViewerConfig.StringOption("bidiBaseDirection");

	/**
	 * Int default 2 with no validator attached here. tiffg3ExtraEOLChecking on the next line has
	 * default 1 and no validator either.
	 */
	public static final ViewerConfig.IntOption rotateDibMaxBufferSize = new ViewerConfig.IntOption("rotateDibMaxBufferSize", 2);
	public static final ViewerConfig.IntOption tiffg3ExtraEOLChecking = new ViewerConfig.IntOption("tiffg3ExtraEOLChecking", 1);
	/**
	 * ViewerUtil.getDefaultLocaleIndex is called once, while the class initializes. The default is
	 * the int returned then, and later changes to the default locale do not alter it.
	 */
	public static final ViewerConfig.IntOption lowerCaseLocale = new ViewerConfig.IntOption("lowerCaseLocale", ViewerUtil.getDefaultLocaleIndex());
	/**
	 * The flag that sits alongside systemPropertyOverride above. Each option is set and read on
	 * its own here.
	 */
	public static final ViewerConfig.BooleanOption allowSystemPropertyOverride = new ViewerConfig.BooleanOption("allowSystemPropertyOverride");
	public static final ViewerConfig.BooleanOption contentLengthIgnoreUnset = new ViewerConfig.BooleanOption("contentLengthIgnoreUnset", true);
	public static final ViewerConfig.BooleanOption proAboutMenuText = new ViewerConfig.BooleanOption("proAboutMenuText", true);
	public static final ViewerConfig.BooleanOption javascriptTestAPI = new ViewerConfig.BooleanOption("javascriptTestAPI");
	public static final ViewerConfig.BooleanOption storeRenderedChecksum = new ViewerConfig.BooleanOption("storeRenderedChecksum");
	public static final ViewerConfig.BooleanOption useJRECacheForRepositoryFiles = new ViewerConfig.BooleanOption("useJRECacheForRepositoryFiles");
	public static final ViewerConfig.BooleanOption disableJREPluginCache = new ViewerConfig.BooleanOption("disableJREPluginCache");
	public static final ViewerConfig.BooleanOption useJRECacheForCustomResources = new ViewerConfig.BooleanOption("useJRECacheForCustomResources", true);
	public static final ViewerConfig.BooleanOption useStaticAppletDispatchLock = new ViewerConfig.BooleanOption("useStaticAppletDispatchLock", true);
	public static final ViewerConfig.BooleanOption installJSShutdownHandler = new ViewerConfig.BooleanOption("installJSShutdownHandler", true);
	public static final ViewerConfig.BooleanOption jvmShutdownFix = new ViewerConfig.BooleanOption("jvmShutdownFix", true);
	public static final ViewerConfig.BooleanOption enableShutdownDialogs = new ViewerConfig.BooleanOption("enableShutdownDialogs");
	public static final ViewerConfig.BooleanOption useBrowserAlertOnShutdown = new ViewerConfig.BooleanOption("useBrowserAlertOnShutdown", true);
	public static final ViewerConfig.BooleanOption JSNewlines = new ViewerConfig.BooleanOption("JSNewlines");
	public static final ViewerConfig.BooleanOption filenetUpdateStatusOnZOrderChange = new ViewerConfig.BooleanOption("filenetUpdateStatusOnZOrderChange");
	public static final ViewerConfig.BooleanOption rotateDibPerformance = new ViewerConfig.BooleanOption("rotateDibPerformance", true);
	public static final ViewerConfig.BooleanOption filenetIDMResolution = new ViewerConfig.BooleanOption("filenetIDMResolution");
	public static final ViewerConfig.BooleanOption filenetIDMLinewidth = new ViewerConfig.BooleanOption("filenetIDMLinewidth");
	public static final ViewerConfig.BooleanOption tiff1dpiAllowed = new ViewerConfig.BooleanOption("tiff1dpiAllowed", true);
	public static final ViewerConfig.BooleanOption abortSaveOnShutdown = new ViewerConfig.BooleanOption("abortSaveOnShutdown", true);
	public static final ViewerConfig.BooleanOption alwaysShowCustomAnnotationTooltip = new ViewerConfig.BooleanOption("alwaysShowCustomAnnotationTooltip");
	public static final ViewerConfig.BooleanOption useAWTList = new ViewerConfig.BooleanOption("useAWTList");
	public static final ViewerConfig.BooleanOption useStartBoundsThread = new ViewerConfig.BooleanOption("useStartBoundsThread", true);
	public static final ViewerConfig.BooleanOption uvPostscript = new ViewerConfig.BooleanOption("uvPostscript", true);
	public static final ViewerConfig.BooleanOption uvHPGL = new ViewerConfig.BooleanOption("uvHPGL", true);
	public static final ViewerConfig.BooleanOption streamerBulkResourceMode = new ViewerConfig.BooleanOption("streamerBulkResourceMode", true);
	public static final ViewerConfig.BooleanOption persistViewProcessingProperties = new ViewerConfig.BooleanOption("persistViewProcessingProperties", true);
	public static final ViewerConfig.BooleanOption filenetAnnotationSecurityNoAdd = new ViewerConfig.BooleanOption("filenetAnnotationSecurityNoAdd");
	public static final ViewerConfig.BooleanOption filenetAnnotationOutputCreator = new ViewerConfig.BooleanOption("filenetAnnotationOutputCreator");
	public static final ViewerConfig.BooleanOption unloadNativeLibs = new ViewerConfig.BooleanOption("unloadNativeLibs", true);
	public static final ViewerConfig.BooleanOption accuratePageCount = new ViewerConfig.BooleanOption("accuratePageCount", true);
	public static final ViewerConfig.BooleanOption fireAnnotationUpdatedOnSaveableOnly = new ViewerConfig.BooleanOption("fireAnnotationUpdatedOnSaveableOnly", true);
	public static final ViewerConfig.BooleanOption filenetAllowAnnotationPostPrefix = new ViewerConfig.BooleanOption("filenetAllowAnnotationPostPrefix", true);
	public static final ViewerConfig.BooleanOption allowTextFind = new ViewerConfig.BooleanOption("allowTextFind", true);
	public static final ViewerConfig.BooleanOption useOldFileTypeDetection = new ViewerConfig.BooleanOption("useOldFileTypeDetection");
	public static final ViewerConfig.BooleanOption useOldPrintTextAnnotationTest = new ViewerConfig.BooleanOption("useOldPrintTextAnnotationTest");
	public static final ViewerConfig.BooleanOption allowWindowsBrowserF10 = new ViewerConfig.BooleanOption("allowWindowsBrowserF10");
	public static final ViewerConfig.BooleanOption annotationDateTimeDefaultLocaleOnly = new ViewerConfig.BooleanOption("annotationDateTimeDefaultLocaleOnly");
	/**
	 * Only checks that ViewerUtil.findLocale accepts the text. The text itself, not the found
	 * locale, is what readers get, so they have to look the locale up again from the string.
	 */
	public static final ViewerConfig.StringOption annotationDateTimeOutputLocale = new ViewerConfig.StringOption("annotationDateTimeOutputLocale", new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			String tmp = null;
			// Empty input yields null, and so does text ViewerUtil.findLocale rejects, after
			// being logged. An accepted locale string is kept exactly as given, not in parsed
			// form.
			if (!ViewerUtil.isEmpty(value)) {
				// findLocale is called with false as its second argument. Only the null test of
				// its result matters here; the locale it returns is discarded.
				if (ViewerUtil.findLocale(value, false) == null)
					jiLogManager.logText(config.name, "Invalid value specified for " + option.getName() + ": " + value); //$NON-NLS-1$ //$NON-NLS-2$
				else
					tmp = value;
			}
			return tmp;
		}
	});
	public static final ViewerConfig.BooleanOption filenetAllowLabelTextEdit = new ViewerConfig.BooleanOption("filenetAllowLabelTextEdit");
	public static final ViewerConfig.BooleanOption filenetMinimumAnnotationFontSize = new ViewerConfig.BooleanOption("filenetMinimumAnnotationFontSize", true);
	public static final ViewerConfig.BooleanOption tiffRGBFixBitsPerSample = new ViewerConfig.BooleanOption("tiffRGBFixBitsPerSample", true);
	public static final ViewerConfig.BooleanOption tiffBilevelUsePalette = new ViewerConfig.BooleanOption("tiffBilevelUsePalette", true);
	public static final ViewerConfig.BooleanOption officeFilterAllowResolutionChange = new ViewerConfig.BooleanOption("officeFilterAllowResolutionChange", true);
	public static final ViewerConfig.BooleanOption useCustomPixGrabNon24bit = new ViewerConfig.BooleanOption("useCustomPixGrabNon24bit", true);
	public static final ViewerConfig.BooleanOption allowByteLinesUseFile = new ViewerConfig.BooleanOption("allowByteLinesUseFile", true);
	public static final ViewerConfig.BooleanOption processImageStampsInBands = new ViewerConfig.BooleanOption("processImageStampsInBands", true);
	public static final ViewerConfig.BooleanOption allowForceByteFileCache = new ViewerConfig.BooleanOption("allowForceByteFileCache", true);
	public static final ViewerConfig.BooleanOption tiffg32dReducedErrorChecking = new ViewerConfig.BooleanOption("tiffg32dReducedErrorChecking");
	public static final ViewerConfig.BooleanOption printAcceleratorExtraLandscapeSizeChecks = new ViewerConfig.BooleanOption("printAcceleratorExtraLandscapeSizeChecks");
	public static final ViewerConfig.BooleanOption recalculateDisplayBoundsOnSetPage = new ViewerConfig.BooleanOption("recalculateDisplayBoundsOnSetPage");
	public static final ViewerConfig.BooleanOption annotationDynamicFontOldLocation = new ViewerConfig.BooleanOption("annotationDynamicFontOldLocation");
	public static final ViewerConfig.BooleanOption gifDetectAutoInvert = new ViewerConfig.BooleanOption("gifDetectAutoInvert");
	/**
	 * Java field names cannot start with a digit, so the field is secondMonitorMousePatch while
	 * the parameter name stays 2ndMonitorMousePatch. Search for the string, not the field, to find
	 * where the parameter is written.
	 */
	public static final ViewerConfig.BooleanOption secondMonitorMousePatch = new ViewerConfig.BooleanOption("2ndMonitorMousePatch", true);
	public static final ViewerConfig.BooleanOption newWindowNoCommandQueue = new ViewerConfig.BooleanOption("newWindowNoCommandQueue");
	public static final ViewerConfig.BooleanOption extendedCacheData = new ViewerConfig.BooleanOption("extendedCacheData", true);
	public static final ViewerConfig.BooleanOption useAcceptLanguageHTTPHeader = new ViewerConfig.BooleanOption("useAcceptLanguageHTTPHeader");
	public static final ViewerConfig.BooleanOption sendCookiesWithCookieHeader = new ViewerConfig.BooleanOption("sendCookiesWithCookieHeader");
	public static final ViewerConfig.BooleanOption useDelayedScrollWheel = new ViewerConfig.BooleanOption("useDelayedScrollWheel", true);
	public static final ViewerConfig.BooleanOption disableExtraResourceFileTest = new ViewerConfig.BooleanOption("disableExtraResourceFileTest");
	public static final ViewerConfig.BooleanOption debugServerConnectionData = new ViewerConfig.BooleanOption("debugServerConnectionData");
	public static final ViewerConfig.BooleanOption imagestampResourceLowercase = new ViewerConfig.BooleanOption("imagestampResourceLowercase");
	public static final ViewerConfig.BooleanOption annotationTextAlwaysUseInputBox = new ViewerConfig.BooleanOption("annotationTextAlwaysUseInputBox");
	public static final ViewerConfig.BooleanOption uncompressedtiffFillOrder2Old = new ViewerConfig.BooleanOption("uncompressedtiffFillOrder2Old");
	public static final ViewerConfig.BooleanOption textannotationLineWrapOnSpacesOnly = new ViewerConfig.BooleanOption("textannotationLineWrapOnSpacesOnly");
	public static final ViewerConfig.BooleanOption filenetOldAnnotationTextScaleUpdate = new ViewerConfig.BooleanOption("filenetOldAnnotationTextScaleUpdate");
	public static final ViewerConfig.BooleanOption pdfSearchUseLibraryWordSplitter = new ViewerConfig.BooleanOption("pdfSearchUseLibraryWordSplitter");
	public static final ViewerConfig.BooleanOption pdfsearchSingleByteCharsOnly = new ViewerConfig.BooleanOption("pdfsearchSingleByteCharsOnly");
	public static final ViewerConfig.BooleanOption detectInProcLibs = new ViewerConfig.BooleanOption("detectInProcLibs", true);
	public static final ViewerConfig.BooleanOption disposeDialogsEDT = new ViewerConfig.BooleanOption("disposeDialogsEDT", true);
	public static final ViewerConfig.BooleanOption letterWrapDynamicText = new ViewerConfig.BooleanOption("letterWrapDynamicText", true);
	public static final ViewerConfig.BooleanOption filenetIDMPreventResolutionSwap = new ViewerConfig.BooleanOption("filenetIDMPreventResolutionSwap");
	public static final ViewerConfig.BooleanOption filenetIDMRemove45DegreeRotation = new ViewerConfig.BooleanOption("filenetIDMRemove45DegreeRotation", true);
	public static final ViewerConfig.BooleanOption enablePhotometricColorReverse = new ViewerConfig.BooleanOption("enablePhotometricColorReverse");
	public static final ViewerConfig.BooleanOption simpleSelectionPointCoordCalculation = new ViewerConfig.BooleanOption("simpleSelectionPointCoordCalculation");
	public static final ViewerConfig.BooleanOption autoEnhancemodeZoom = new ViewerConfig.BooleanOption("autoEnhancemodeZoom", true);
	public static final ViewerConfig.BooleanOption annotationStrikethruSmallScale = new ViewerConfig.BooleanOption("annotationStrikethruSmallScale", true);
	public static final ViewerConfig.BooleanOption useMimeTypeLookup = new ViewerConfig.BooleanOption("useMimeTypeLookup", true);
	public static final ViewerConfig.BooleanOption fileAttachmentViewingEnabled = new ViewerConfig.BooleanOption("fileAttachmentViewingEnabled", true);
	public static final ViewerConfig.BooleanOption fileAttachmentHandling = new ViewerConfig.BooleanOption("fileAttachmentHandling", true);
	public static final ViewerConfig.BooleanOption singleScrollKeyEvent = new ViewerConfig.BooleanOption("singleScrollKeyEvent", true);
	public static final ViewerConfig.BooleanOption printRangeExtraErrorMessages = new ViewerConfig.BooleanOption("printRangeExtraErrorMessages", true);
	public static final ViewerConfig.BooleanOption shutdowndialogButtonMsgTranslations = new ViewerConfig.BooleanOption("shutdowndialogButtonMsgTranslations", true);
	public static final ViewerConfig.BooleanOption pageCountGenerateSeparateThread = new ViewerConfig.BooleanOption("pageCountGenerateSeparateThread", true);
	/**
	 * The parameter name tifflzw_1bit_maxstripsize is lowercase with underscores, while the field
	 * name uses camel case without them.
	 */
	public static final ViewerConfig.BooleanOption tifflzw1bitMaxStripSize = new ViewerConfig.BooleanOption("tifflzw_1bit_maxstripsize", true);
	public static final ViewerConfig.BooleanOption preventJREUnloadOnShutdown = new ViewerConfig.BooleanOption("preventJREUnloadOnShutdown", true);
	public static final ViewerConfig.BooleanOption convertToMonoSetWhiteColor = new ViewerConfig.BooleanOption("convertToMonoSetWhiteColor", true);
	public static final ViewerConfig.BooleanOption simpleJFIFDetection = new ViewerConfig.BooleanOption("simpleJFIFDetection");
	public static final ViewerConfig.BooleanOption burnMultiPage = new ViewerConfig.BooleanOption("burnMultiPage");
	public static final ViewerConfig.BooleanOption burnUseGZip = new ViewerConfig.BooleanOption("burnUseGZip", true);
	public static final ViewerConfig.BooleanOption burnIncrementalAnnotations = new ViewerConfig.BooleanOption("burnIncrementalAnnotations", true);
	public static final ViewerConfig.BooleanOption excludeBurnableAnnotsFromSave = new ViewerConfig.BooleanOption("excludeBurnableAnnotsFromSave");
	public static final ViewerConfig.BooleanOption excludeBurnedAnnotsFromSave = new ViewerConfig.BooleanOption("excludeBurnedAnnotsFromSave");
	public static final ViewerConfig.BooleanOption oleAccLockupFix = new ViewerConfig.BooleanOption("oleAccLockupFix");
	public static final ViewerConfig.BooleanOption annotationAlignmentSupport = new ViewerConfig.BooleanOption("annotationAlignmentSupport");
	public static final ViewerConfig.BooleanOption printAcceleratorDisableThreading = new ViewerConfig.BooleanOption("printAcceleratorDisableThreading");
	public static final ViewerConfig.BooleanOption invisibleAppletNewWindow = new ViewerConfig.BooleanOption("invisibleAppletNewWindow");
	public static final ViewerConfig.BooleanOption allowCorruptDIBHeaders = new ViewerConfig.BooleanOption("allowCorruptDIBHeaders");
	public static final ViewerConfig.BooleanOption loadPdfDllsInNativeCode = new ViewerConfig.BooleanOption("loadPdfDllsInNativeCode", true);
	public static final ViewerConfig.BooleanOption allowStickyAnnotationsNoRightButton = new ViewerConfig.BooleanOption("allowStickyAnnotationsNoRightButton", true);
	public static final ViewerConfig.BooleanOption stickyAndSelectionAnnotationInteractions = new ViewerConfig.BooleanOption("stickyAndSelectionAnnotationInteractions", true);
	public static final ViewerConfig.BooleanOption obfuscateUV = new ViewerConfig.BooleanOption("obfuscateUV", true);
	public static final ViewerConfig.BooleanOption allowAccentedCharsInCachePath = new ViewerConfig.BooleanOption("allowAccentedCharsInCachePath", true);
	public static final ViewerConfig.HiddenBooleanOption stampWhiteBackground = new ViewerConfig.HiddenBooleanOption(true);
	public static final ViewerConfig.BooleanOption showAnnotationBurnPrompt = new ViewerConfig.BooleanOption("showAnnotationBurnPrompt", true);
	public static final ViewerConfig.BooleanOption annotationStreamRestore = new ViewerConfig.BooleanOption("annotationStreamRestore", true);
	public static final ViewerConfig.BooleanOption printingNotesStandardFontBidiAlign = new ViewerConfig.BooleanOption("printingNotesStandardFontBidiAlign", true);
	public static final ViewerConfig.BooleanOption printUseManualDownload = new ViewerConfig.BooleanOption("printUseManualDownload", false);
	public static final ViewerConfig.BooleanOption printToPdfFile = new ViewerConfig.BooleanOption("printToPdfFile", false);
	public static final ViewerConfig.BooleanOption java2filedialogs = new ViewerConfig.BooleanOption("java2filedialogs", true);
	public static final ViewerConfig.BooleanOption ie7filedialogtest = new ViewerConfig.BooleanOption("ie7filedialogtest", true);
	public static final ViewerConfig.BooleanOption enableFirstLastDocButtons = new ViewerConfig.BooleanOption("enableFirstLastDocButtons", true);
	public static final ViewerConfig.BooleanOption enableDocButtons = new ViewerConfig.BooleanOption("enableDocButtons", true);
	public static final ViewerConfig.BooleanOption checkComponentVersion = new ViewerConfig.BooleanOption("checkComponentVersion", true);
	public static final ViewerConfig.BooleanOption convertHttpResponseCodes = new ViewerConfig.BooleanOption("convertHttpResponseCodes", true);
	public static final ViewerConfig.BooleanOption useStaticPDFJNILOCK = new ViewerConfig.BooleanOption("useStaticPDFJNILOCK", true);
	public static final ViewerConfig.BooleanOption hideAnnotationButtonsInHtmlOnly = new ViewerConfig.BooleanOption("hideAnnotationButtonsInHtmlOnly");
	public static final ViewerConfig.BooleanOption useOldPDFFileDetection = new ViewerConfig.BooleanOption("useOldPDFFileDetection");
	public static final ViewerConfig.BooleanOption printDialogWin2kOnTop = new ViewerConfig.BooleanOption("printDialogWin2kOnTop", true);
	public static final ViewerConfig.BooleanOption updateThumbsAfterDocOpened = new ViewerConfig.BooleanOption("updateThumbsAfterDocOpened", true);
	//
	// display page labels automatically when they are available.
	public static final ViewerConfig.BooleanOption displayPageLabels = new ViewerConfig.BooleanOption("displayPageLabels", true);
	public static final ViewerConfig.BooleanOption thumbsImageEnabled = new ViewerConfig.BooleanOption("thumbsImageEnabled", true);
	public static final ViewerConfig.BooleanOption thumbsTextEnabled = new ViewerConfig.BooleanOption("thumbsTextEnabled", true);
	public static final ViewerConfig.BooleanOption docThumbsImageEnabled = new ViewerConfig.BooleanOption("docThumbsImageEnabled", true);
	public static final ViewerConfig.BooleanOption docThumbsTextEnabled = new ViewerConfig.BooleanOption("docThumbsTextEnabled", true);
	public static final ViewerConfig.BooleanOption RTLrightAlign = new ViewerConfig.BooleanOption("RTLrightAlign", true);
	public static final ViewerConfig.BooleanOption defaultZoomDoc = new ViewerConfig.BooleanOption("defaultZoomDoc");
	public static final ViewerConfig.BooleanOption thirdPartyFileCache = new ViewerConfig.BooleanOption("thirdPartyFileCache", true);
	//
	// Allow saving annotations per page.
	//
	public static final ViewerConfig.BooleanOption annotationSaveSeparatePages = new ViewerConfig.BooleanOption("annotationSaveSeparatePages", true);
	public static final ViewerConfig.HiddenBooleanOption saveSeparatePagesSupport = new ViewerConfig.HiddenBooleanOption(true);
	public static final ViewerConfig.BooleanOption delayRepaint = new ViewerConfig.BooleanOption("delayRepaint");
	public static final ViewerConfig.BooleanOption addEscapeCharactersToXML = new ViewerConfig.BooleanOption("addEscapeCharactersToXML");
	public static final ViewerConfig.BooleanOption java2PrintSetupDialog = new ViewerConfig.BooleanOption("java2PrintSetupDialog", true);
	public static final ViewerConfig.BooleanOption systemInfoShortcutEnabled = new ViewerConfig.BooleanOption("systemInfoShortcutEnabled", true);
	public static final ViewerConfig.BooleanOption htmlListShortcutEnabled = new ViewerConfig.BooleanOption("htmlListShortcutEnabled", true);
	public static final ViewerConfig.BooleanOption makeSaveNameSafe = new ViewerConfig.BooleanOption("makeSaveNameSafe", true);
	public static final ViewerConfig.BooleanOption filenetKeepBackground = new ViewerConfig.BooleanOption("filenetKeepBackground");
	public static final ViewerConfig.BooleanOption maxColorMemory = new ViewerConfig.BooleanOption("maxColorMemory", true);
	public static final ViewerConfig.BooleanOption annotationNoteTextWrapping = new ViewerConfig.BooleanOption("annotationNoteTextWrapping");
	/**
	 * Two spellings in one name string, built with true, so either parameter name sets this one
	 * option.
	 */
	public static final ViewerConfig.BooleanOption mouseRightButtonEnabled = new ViewerConfig.BooleanOption("mouseRightButtonEnabled,enableAlternativeOpOnButtons", true);
	public static final ViewerConfig.BooleanOption tiffSaveThumbsAntiAliased = new ViewerConfig.BooleanOption("tiffSaveThumbsAntiAliased");
	/**
	 * Built with the name alone, with no default number and no validator.
	 */
	public static final ViewerConfig.IntOption annotationsLoadMode = new ViewerConfig.IntOption("annotationsLoadMode");
	public static final ViewerConfig.BooleanOption textIgnoreBlankLines = new ViewerConfig.BooleanOption("textIgnoreBlankLines");
	public static final ViewerConfig.BooleanOption imageSaveAllToServer = new ViewerConfig.BooleanOption("imageSaveAllToServer");
	public static final ViewerConfig.BooleanOption allowSelectAnnotation = new ViewerConfig.BooleanOption("allowSelectAnnotation");
	//
	// millisecond delay before text is decoded for an image, must be greater than 0
	public static final ViewerConfig.IntOption imageDecodeTextDelay = new ViewerConfig.IntOption("imageDecodeTextDelay", 500, new Validator()
	{
		// Runs only on supplied text; the 500 default is declared outside the validator. A value
		// is either accepted as written or dropped as null, and it is never rewritten.
		@Override
		public String validate(final String value, final Option option, final ViewerConfig config)
		{
			// Empty, non-numeric, zero and negative values are all discarded as null. A positive
			// value is returned as the original text, so "0500" is stored as "0500", not "500".
			if (ViewerUtil.isEmpty(value))
				return null;
			try {
				// parseInt is used only as a test. retval itself is not returned, so leading zeros
				// and a plus sign survive: "+200" is stored as "+200".
				int retval = Integer.parseInt(value);
				return (retval <= 0) ? null : value;
			} catch (NumberFormatException erv) {
				// Discard value
				return null;
			}
		}
	});
	public static final ViewerConfig.IntOption alternativeurlretries = new ViewerConfig.IntOption("alternativeurlretries", 1);
	/**
	 * No validator, so a zero or negative tooltip length is not rejected here, unlike the
	 * positive-only checks on maxDBCache below.
	 */
	public static final ViewerConfig.IntOption tooltipsMaxLength = new ViewerConfig.IntOption("tooltipsMaxLength", 256);
	/**
	 * Default 80 with no validator, so no range check on the quality number happens in this class.
	 */
	public static final ViewerConfig.IntOption tiffSaveJpegQuality = new ViewerConfig.IntOption("tiffSaveJpegQuality", 80);
	//
	// Must be a value greater than 0.
	public static final ViewerConfig.IntOption maxDBCache = new ViewerConfig.IntOption("maxDBCache", 10, new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// Same rule as imageDecodeTextDelay: "25" is kept, while "0", "-3" and "ten" become
			// null.
			if (ViewerUtil.isEmpty(value) == true)
				return null;
			else {
				try {
					// Again only a test. "10 " with a trailing space fails parseInt and is
					// dropped, while "010" passes and is stored as written.
					int retval = Integer.parseInt(value);
					return (retval <= 0) ? null : value;
				} catch (NumberFormatException erv) {
					// Discard value
					return null;
				}
			}
		}
	});
	//
	// Limit the memory of the DB cache in bytes, default to 1MB
	//
	public static final ViewerConfig.IntOption maxDBCacheMem = new ViewerConfig.IntOption("maxDBCacheMem", 1024 * 1024, new ViewerConfig.Validator()
	{
		// Same accept-or-drop rule as maxDBCache, with a 1024 * 1024 default. Only the logging of
		// bad numbers differs.
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			if (ViewerUtil.isEmpty(value) == true)
				return null;
			else {
				try {
					// Numbers beyond the int range, such as "3000000000", fail parseInt and are
					// dropped without a log entry, so this option cannot hold a byte limit above
					// Integer.MAX_VALUE.
					int retval = Integer.parseInt(value);
					// Unlike maxDBCache, a number of zero or below is logged before it is dropped.
					// Non-numeric text is still dropped silently.
					if (retval <= 0) {
						// Only the option name goes into the log line, not the rejected number, so
						// the log does not show what was supplied.
						jiLogManager.logText(config.name, "Invalid value specified for " + option.getName()); //$NON-NLS-1$
						return null;
					}
					return value;
				} catch (NumberFormatException erv) {
					// Discard value
					return null;
				}
			}
		}
	});
	/**
	 * The validator never produces 0, only "1", "-1" or null. A value of 0 can therefore come only
	 * from this default and not from a validated parameter.
	 */
	public static final ViewerConfig.IntOption allowHeaderTagsOnPrint = new ViewerConfig.IntOption("allowHeaderTagsOnPrint", 0, new Validator()
	{
		// This validator uses neither option nor config. Its result depends on the text alone, so
		// every config stores the same string for the same input.
		@Override
		public String validate(final String value, final Option option, final ViewerConfig config)
		{
			// Empty text is dropped as null instead of mapping to "-1", which is how an empty
			// parameter differs from one that is merely not true.
			if (ViewerUtil.isEmpty(value) == true)
				return null;
			else {
				// Any spelling ViewerUtil.isTrueValue accepts maps to "1". Every other non-empty
				// value, including unrecognised text, maps to "-1" instead of being rejected.
				if (ViewerUtil.isTrueValue(value) == true)
					return "1"; //$NON-NLS-1$
				// Anything ViewerUtil.isTrueValue refuses lands here, such as a misspelled true,
				// so a typo is stored as the explicit "-1" value and not discarded.
				return "-1"; //$NON-NLS-1$
			}
		}
	});
	//
	// Allow tooltips to be displayed for notes.
	//
	public static final ViewerConfig.BooleanOption showNoteTooltips = new ViewerConfig.BooleanOption("showNoteTooltips", true, new Validator()
	{
		// Reads filenetGroup at validation time, so the outcome depends on whether filenetGroup
		// was already set on this config when this option is validated.
		@Override
		public String validate(final String value, final Option option, final ViewerConfig config)
		{
			// Empty text is dropped before filenetGroup is consulted, so it is discarded even when
			// filenetGroup is set.
			if (ViewerUtil.isEmpty(value))
				return null;
			if (config.isSet(filenetGroup)) {
				// While filenetGroup is set, any non-empty value, "true" included, is replaced by
				// "false".
				return "false"; //$NON-NLS-1$
			}
			// Otherwise the text passes through as written. It is not tested here for being a
			// boolean; that is left to BooleanOption.
			return value;
		}
	});
	public static final ViewerConfig.BooleanOption SupportKeys = new ViewerConfig.BooleanOption("SupportKeys", true);
	public static final ViewerConfig.BooleanOption allowOpenWithoutAnnotations = new ViewerConfig.BooleanOption("allowOpenWithoutAnnotations", false, new Validator()
	{
		@Override
		public String validate(final String value, final Option option, final ViewerConfig config)
		{
			// Reads filenetKey as it stands when this validator runs, so the outcome depends on
			// filenetKey having been set before this option is validated.
			int red = config.getIntOption(filenetKey);
			// -1 matches filenetKey's declared default, so while filenetKey has not been given
			// another value, the caller's value is left alone.
			if (red != -1) {
				// Whenever filenetKey is not -1, the caller's value is ignored and replaced:
				// multiples of 3 give "true" and everything else "false". Examples: 9 gives true,
				// 10 gives false, 0 gives true, and -3 gives true because -3 % 3 is 0 in Java.
				if ((red % 3) == 0) {
					return "true"; //$NON-NLS-1$
				} else {
					return "false"; //$NON-NLS-1$ 
				}
			}
			// The caller's own value survives only while filenetKey is still -1.
			return value;
		}
	});
	//
	// Overrides the parameter names for posting data, size and number of data
	// items, as semicolon separated name=value pairs.
	//
	public static final ViewerConfig.StringOption annotationSavePostParamNames = new ViewerConfig.StringOption("annotationSavePostParamNames", new Validator()
	{
		// This validator writes three other options of the same config as it runs. Validating it
		// again overwrites earlier post names with the latest pairs, while names the new string
		// does not mention keep whatever they held.
		@Override
		public String validate(final String passValue, final Option option, final ViewerConfig config)
		{
			// Empty input passes straight through and leaves postDataList, postSizeList and
			// postNumDataList untouched.
			if (ViewerUtil.isEmpty(passValue) == true)
				return passValue;
			// Pairs are split on ';' only. Example: "data=payload;size=len;NumData=count" sets
			// postDataList to "payload", postSizeList to "len" and postNumDataList to "count".
			StringTokenizer lookup = new StringTokenizer(passValue, ";"); //$NON-NLS-1$
			while (lookup.hasMoreTokens()) {
				// StringTokenizer skips empty tokens, so ";;" or a trailing ';' adds no pair and
				// needs no special case below.
				String pair = lookup.nextToken();
				// A pair containing '&' anywhere is skipped whole, so "data=a&b" never reaches the
				// hidden options even though it holds one '='.
				if (pair.indexOf("&") != -1) //$NON-NLS-1$
					continue;
				int idex = pair.indexOf('=');
				// Exactly one '=' is required in a pair. "size" and "size=a=b" are both ignored,
				// while "size=" is accepted and stores an empty string.
				if ((idex > -1) && (pair.indexOf('=', idex + 1) == -1)) {
					// Neither key nor value is trimmed. " data=x" gives the key " data", which
					// matches none of the three names and is skipped without a log entry.
					String key = pair.substring(0, idex);
					// The value keeps any spaces, so "size= len" stores " len" in postSizeList.
					String value = pair.substring(idex + 1);
					// Keys match without regard to case. Unknown keys are skipped silently. If a
					// key repeats, the last pair wins, because each match calls setString again.
					if (key.equalsIgnoreCase("data")) { //$NON-NLS-1$
						// postDataList and its siblings are declared further down the class. The
						// anonymous class may name them because its body is not a field
						// initializer, and the fields are read each time validate runs.
						config.setString(postDataList, value);
					} else if (key.equalsIgnoreCase("size")) { //$NON-NLS-1$
						// Same setString path as the data entry, writing the size name into
						// postSizeList.
						config.setString(postSizeList, value);
					} else if (key.equalsIgnoreCase("numdata")) { //$NON-NLS-1$
						// Compared against "numdata" without regard to case, so "NumData" and
						// "NUMDATA" both land here and fill postNumDataList.
						config.setString(postNumDataList, value);
					}
				}
			}
			// The option itself always keeps the full original string. Parsing only fills the
			// hidden options as a side effect.
			return passValue;
		}
	});
	public static final ViewerConfig.IntOption resizeButtonDelay = new ViewerConfig.IntOption("resizeButtonDelay", 300);
	public static final ViewerConfig.IntOption dbCompressMode = new ViewerConfig.IntOption("dbCompressMode", 1);
	public static final ViewerConfig.IntOption dialogOffset = new ViewerConfig.IntOption("dialogOffset", 24);
	public static final ViewerConfig.IntOption dialogRecycleOffset = new ViewerConfig.IntOption("dialogRecycleOffset,dialogRecycleOffets", 5);
	/**
	 * componentTimeout and componentTimeoutFallback are two independent hidden flags, both passed
	 * true and set separately.
	 */
	public static final ViewerConfig.HiddenBooleanOption componentTimeout = new ViewerConfig.HiddenBooleanOption(true);
	public static final ViewerConfig.HiddenBooleanOption componentTimeoutFallback = new ViewerConfig.HiddenBooleanOption(true);
	public static final ViewerConfig.HiddenBooleanOption suppressSystemSound = new ViewerConfig.HiddenBooleanOption(true);
	/**
	 * Hidden flag with no argument, unlike suppressSystemSound above, which passes true.
	 */
	public static final ViewerConfig.HiddenBooleanOption postParamTimeEncoding = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.HiddenBooleanOption attachmentHeaderCheck = new ViewerConfig.HiddenBooleanOption(true);
	public static final ViewerConfig.HiddenBooleanOption conditionalGifDrawing = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.HiddenBooleanOption disableAutoScroller = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.HiddenBooleanOption blankLongTextLists = new ViewerConfig.HiddenBooleanOption(true);
	public static final ViewerConfig.HiddenBooleanOption slowNetworkRotation = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.HiddenBooleanOption monochromeTiffLargeArea = new ViewerConfig.HiddenBooleanOption(true);
	public static final ViewerConfig.HiddenBooleanOption limitRepaintArea = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.HiddenBooleanOption nativeUnloadRecovery = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.HiddenBooleanOption browserInterfaceImport = new ViewerConfig.HiddenBooleanOption(true);
	public static final ViewerConfig.HiddenBooleanOption filenetTagValidation = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.HiddenBooleanOption prefsForFirstLicense = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.HiddenBooleanOption jnlpNewCalls = new ViewerConfig.HiddenBooleanOption();
	/**
	 * Hidden int options take only a number: 5 here and 200 for browserDelayCount, with no name
	 * and no validator.
	 */
	public static final ViewerConfig.HiddenIntOption pdfIsFileRetries = new ViewerConfig.HiddenIntOption(5);
	public static final ViewerConfig.HiddenIntOption browserDelayCount = new ViewerConfig.HiddenIntOption(200);
	/**
	 * Hidden string option with no argument. Nothing in this class writes it, unlike the three
	 * post options declared next.
	 */
	public static final ViewerConfig.HiddenStringOption urdPostParam = new ViewerConfig.HiddenStringOption();
	//
	// These values are set from annotationSavePostParamNames
	//
	public static final ViewerConfig.HiddenStringOption postDataList = new ViewerConfig.HiddenStringOption();
	/**
	 * Written by annotationSavePostParamNames' validator from its "size" pair. No other code in
	 * this class sets it.
	 */
	public static final ViewerConfig.HiddenStringOption postSizeList = new ViewerConfig.HiddenStringOption();
	/**
	 * Written from the "numdata" pair of annotationSavePostParamNames. Only a pair naming numdata,
	 * in any case, changes it.
	 */
	public static final ViewerConfig.HiddenStringOption postNumDataList = new ViewerConfig.HiddenStringOption();
	public static final ViewerConfig.BooleanOption saveDocumentWithoutAnnotations = new ViewerConfig.BooleanOption("saveDocumentWithoutAnnotations");
	public static final ViewerConfig.BooleanOption focusBorder = new ViewerConfig.BooleanOption("focusBorder", true);
	public static final ViewerConfig.BooleanOption cropOptions = new ViewerConfig.BooleanOption("cropOptions");
	/**
	 * defaultSaveFilename is a plain string with no validator, and defaultSavePage on the next
	 * line is a separate flag.
	 */
	public static final ViewerConfig.StringOption defaultSaveFilename = new ViewerConfig.StringOption("defaultSaveFilename");
	public static final ViewerConfig.BooleanOption defaultSavePage = new ViewerConfig.BooleanOption("defaultSavePage");
	public static final ViewerConfig.BooleanOption printOriginalSizeAllowed = new ViewerConfig.BooleanOption("printOriginalSizeAllowed", true);
	public static final ViewerConfig.BooleanOption printSelectedAllowed = new ViewerConfig.BooleanOption("printSelectedAllowed", true);
	public static final ViewerConfig.BooleanOption printVisibleAllowed = new ViewerConfig.BooleanOption("printVisibleAllowed", true);
	public static final ViewerConfig.BooleanOption printRangeAllowed = new ViewerConfig.BooleanOption("printRangeAllowed", true);
	/**
	 * printDocumentAllowed and the four print-allowed flags above are independent options, all
	 * built with true.
	 */
	public static final ViewerConfig.BooleanOption printDocumentAllowed = new ViewerConfig.BooleanOption("printDocumentAllowed", true);
	public static final ViewerConfig.BooleanOption annotationsSticky = new ViewerConfig.BooleanOption("annotationsSticky");
	public static final ViewerConfig.BooleanOption printAnnotations = new ViewerConfig.BooleanOption("printAnnotations", true);
	public static final ViewerConfig.BooleanOption allowPrintHeader = new ViewerConfig.BooleanOption("allowPrintHeader", true);
	public static final ViewerConfig.StringOption imageTooLargePrintHeader = new ViewerConfig.StringOption("imageTooLargePrintHeader");
	/**
	 * No validator. printHeaderLF further down, default "<N>", is a separate string option.
	 */
	public static final ViewerConfig.StringOption printHeader = new ViewerConfig.StringOption("printHeader");
	/**
	 * Each URL option built with this validator body resolves against config.getCodebase() as it
	 * stands at validation time, so a codebase changed afterwards does not alter the stored URL.
	 */
	public static final ViewerConfig.StringOption demoDisplayURL = new ViewerConfig.StringOption("demoDisplayURL", new ViewerConfig.Validator()
	{
		// Empty and null text are handed straight to UrlCodec.resolveHttpUrl, and this body adds
		// no check of its own before or after the call.
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// The stored value is whatever UrlCodec.resolveHttpUrl returns for the config's codebase
			// and the raw text, so readers of this option see that result rather than the
			// parameter as written. signatureSelectorURL, fnSecURL, filenetUG,
			// overlayAdjustmentSaveURL, streamerURL, viewOneServer and annotationBurnURL use the
			// same validator body.
			return UrlCodec.resolveHttpUrl(config.getCodebase(), value);
		}
	});
	/**
	 * Same resolveHttpUrl body as demoDisplayURL. signatureSelectorWindowName and
	 * signatureSelector just below are plain options with no validator.
	 */
	public static final ViewerConfig.StringOption signatureSelectorURL = new ViewerConfig.StringOption("signatureSelectorURL", new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			return UrlCodec.resolveHttpUrl(config.getCodebase(), value);
		}
	});
	public static final ViewerConfig.StringOption signatureSelectorWindowName = new ViewerConfig.StringOption("signatureSelectorWindowName");
	public static final ViewerConfig.BooleanOption signatureSelector = new ViewerConfig.BooleanOption("signatureSelector");
	public static final ViewerConfig.IntOption fnStickyNoteView = new ViewerConfig.IntOption("fnStickyNoteView", -1);
	public static final ViewerConfig.StringOption securityDialogClass = new ViewerConfig.StringOption("securityDialogClass");
	public static final ViewerConfig.StringOption annotationSecurityDialogDataString = new ViewerConfig.StringOption("annotationSecurityDialogDataString");
	/**
	 * Resolved the same way as demoDisplayURL, against this config's codebase.
	 */
	public static final ViewerConfig.StringOption fnSecURL = new ViewerConfig.StringOption("fnSecURL", new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			return UrlCodec.resolveHttpUrl(config.getCodebase(), value);
		}
	});
	/**
	 * Another resolveHttpUrl validator, with the same single-call body.
	 */
	public static final ViewerConfig.StringOption filenetUG = new ViewerConfig.StringOption("filenetUG", new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			return UrlCodec.resolveHttpUrl(config.getCodebase(), value);
		}
	});
	/**
	 * saveExtension has no validator, so the extension text is stored as given.
	 */
	public static final ViewerConfig.StringOption saveExtension = new ViewerConfig.StringOption("saveExtension");
	public static final ViewerConfig.BooleanOption annotationSaveAlways = new ViewerConfig.BooleanOption("annotationSaveAlways", true);
	//
	// Only 1 and 2 are accepted, anything else falls back to 1
	//
	public static final ViewerConfig.IntOption annotationSecurityModel = new ViewerConfig.IntOption("annotationSecurityModel", 1, new ViewerConfig.Validator()
	{
		// The outer if has no braces and covers the whole else-if chain, so only empty text falls
		// through to the final return.
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// Only the exact strings "1" and "2" are kept. "3", "02" and " 2" all become "1". An
			// empty value is returned as given rather than replaced.
			if ((!ViewerUtil.isEmpty(value)) && (value != null))
				if (value.equals("1") == true)
					return value;
				else if (value.equals("2") == true)
					return value;
				else
					return String.valueOf(1);
			// Reached only by empty text, which is returned as given rather than replaced by "1".
			return value;
		}
	});
	public static final ViewerConfig.BooleanOption annotationSuppressEmptyMessages = new ViewerConfig.BooleanOption("annotationSuppressEmptyMessages");
	public static final ViewerConfig.BooleanOption externalMagnifier = new ViewerConfig.BooleanOption("externalMagnifier");
	/**
	 * prefetchThumbs and prefetchPages default to 0, and prefetchSettleTime to 1000. None of the
	 * three has a validator here.
	 */
	public static final ViewerConfig.IntOption prefetchThumbs = new ViewerConfig.IntOption("prefetchThumbs", 0);
	public static final ViewerConfig.IntOption prefetchPages = new ViewerConfig.IntOption("prefetchPages", 0);
	public static final ViewerConfig.IntOption prefetchSettleTime = new ViewerConfig.IntOption("prefetchSettleTime", 1000);
	public static final ViewerConfig.BooleanOption annotationDblClick = new ViewerConfig.BooleanOption("annotationDblClick");
	/**
	 * A StringArrayOption, unlike the plain string annotationHyperlinkWeb beside it, so callers
	 * read it through the array look-ups.
	 */
	public static final ViewerConfig.StringArrayOption annotationTarget = new ViewerConfig.StringArrayOption("annotationTarget");
	public static final ViewerConfig.StringOption annotationHyperlinkWeb = new ViewerConfig.StringOption("annotationHyperlinkWeb");
	/**
	 * retrievalTextDelay defaults to 250. allowRetrievalText near the end of the class is a
	 * separate flag.
	 */
	public static final ViewerConfig.IntOption retrievalTextDelay = new ViewerConfig.IntOption("retrievalTextDelay", 250);
	public static final ViewerConfig.StringOption retrievalText = new ViewerConfig.StringOption("retrievalText");
	public static final ViewerConfig.BooleanOption fastAlias = new ViewerConfig.BooleanOption("fastAlias");
	//
	// define tooltip colours:
	//
	public static final ViewerConfig.ColorOption toolTipsBackground = new ViewerConfig.ColorOption("toolTipsBackground", new Color(255, 255, 225));
	/**
	 * Both tooltip colours are built from RGB components, and neither has a validator.
	 */
	public static final ViewerConfig.ColorOption toolTipsForeground = new ViewerConfig.ColorOption("toolTipsForeground", new Color(0, 0, 0));
	public static final ViewerConfig.BooleanOption toolTips = new ViewerConfig.BooleanOption("toolTips", true);
	public static final ViewerConfig.BooleanOption emptyOnClose = new ViewerConfig.BooleanOption("emptyOnClose");
	public static final ViewerConfig.StringOption serviceAnnotationError = new ViewerConfig.StringOption("serviceAnnotationError");
	public static final ViewerConfig.StringOption serviceOpenError = new ViewerConfig.StringOption("serviceOpenError");
	public static final ViewerConfig.StringOption serviceNotFound = new ViewerConfig.StringOption("serviceNotFound");
	public static final ViewerConfig.BooleanOption annotateFile = new ViewerConfig.BooleanOption("annotateFile", true);
	/**
	 * 20 * 1024 * 1024 is 20971520. It is held by a LongOption rather than an IntOption.
	 */
	public static final ViewerConfig.LongOption rgbCache = new ViewerConfig.LongOption("rgbCache", 20 * 1024 * 1024);
	/**
	 * A long option with default 0. maxColorMemory, a boolean declared earlier, is a separate
	 * option.
	 */
	public static final ViewerConfig.LongOption maxColorMemoryLimit = new ViewerConfig.LongOption("maxColorMemoryLimit", 0);
	public static final ViewerConfig.LongOption memoryTrigger = new ViewerConfig.LongOption("memoryTrigger", 10000);
	/**
	 * A double option with default 1.0 and no validator. rulerScale below uses the same default.
	 */
	public static final ViewerConfig.DoubleOption annotationTextScale = new ViewerConfig.DoubleOption("annotationTextScale", 1.0);
	/**
	 * Its default is built from RGB components, so it is fully opaque.
	 */
	public static final ViewerConfig.ColorOption transparentRedactionColor = new ViewerConfig.ColorOption("transparentRedactionColor", new Color(245, 245, 245));
	public static final ViewerConfig.IntOption annotationTextLimit = new ViewerConfig.IntOption("annotationTextLimit", -1);
	public static final ViewerConfig.StringOption printingNotesTextPageTitle = new ViewerConfig.StringOption("printingNotesTextPageTitle");
	public static final ViewerConfig.StringOption printingNotesTextTitle = new ViewerConfig.StringOption("printingNotesTextTitle");
	/**
	 * Resolved against the codebase with the same body as demoDisplayURL.
	 */
	public static final ViewerConfig.StringOption overlayAdjustmentSaveURL = new ViewerConfig.StringOption("overlayAdjustmentSaveURL", new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			return UrlCodec.resolveHttpUrl(config.getCodebase(), value);
		}
	});
	/**
	 * Default "<N>" with no validator, so any replacement text is stored unchecked.
	 */
	public static final ViewerConfig.StringOption printHeaderLF = new ViewerConfig.StringOption("printHeaderLF", "<N>");
	//
	// A value of 0 is ignored
	//
	public static final ViewerConfig.IntOption jpeg2000PixelLimit = new ViewerConfig.IntOption("jpeg2000PixelLimit", 3000000, new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// Empty values and text that is not an integer are passed through unchanged. Only a
			// value that parses to zero is turned into null, so "0" and "000" are dropped while
			// "2500000" is kept as written.
			if (ViewerUtil.isEmpty(value) == true) {
				// Empty text returns as given rather than as null, unlike imageDecodeTextDelay
				// above.
				return value;
			}
			try {
				int blen = Integer.parseInt(value);
				// Negative numbers are kept: "-5" is stored as written, since only zero is tested.
				return (blen == 0) ? null : value;
			} catch (NumberFormatException e) {
				// ok
				return value;
			}
		}
	});
	/**
	 * An explicit null is passed where other options pass a Validator, so no validation code is
	 * attached by this declaration.
	 */
	public static final ViewerConfig.IntOption unitDecimalPlaces = new ViewerConfig.IntOption("unitDecimalPlaces", 3, null);
	public static final ViewerConfig.DoubleOption rulerScale = new ViewerConfig.DoubleOption("rulerScale", 1.0);
	/**
	 * Same explicit null validator as unitDecimalPlaces, with default 8.
	 */
	public static final ViewerConfig.IntOption defaultLineWidth = new ViewerConfig.IntOption("defaultLineWidth", 8, null);
	/**
	 * A double option with default 0.25 and no validator.
	 */
	public static final ViewerConfig.DoubleOption printMargin = new ViewerConfig.DoubleOption("printMargin", 0.25);
	public static final ViewerConfig.BooleanOption annotationAutoSaveJ2Shutdown = new ViewerConfig.BooleanOption("annotationAutoSaveJ2Shutdown", true);
	public static final ViewerConfig.StringOption fileNetCOLDTemplateResource = new ViewerConfig.StringOption("fileNetCOLDTemplateResource");
	/**
	 * The defaults "page=" and "id=" on this line and the next are plain strings with no
	 * validator.
	 */
	public static final ViewerConfig.StringOption PageIdMarker = new ViewerConfig.StringOption("PageIdMarker", "page=");
	public static final ViewerConfig.StringOption DocIdMarker = new ViewerConfig.StringOption("DocIdMarker", "id=");
	public static final ViewerConfig.StringArrayOption annotationClearTextList = new ViewerConfig.StringArrayOption("annotationClearTextList");
	/**
	 * Default "<empty>" with no validator.
	 */
	public static final ViewerConfig.StringOption annotationEmptyDelimiter = new ViewerConfig.StringOption("annotationEmptyDelimiter", "<empty>");
	//
	// The delay in milliseconds before the toolbar is expanded
	//
	public static final ViewerConfig.IntOption toolbarExpandDelay = new ViewerConfig.IntOption("toolbarExpandDelay", 300, null);
	//
	// The delay in milliseconds before the toolbar is collapsed
	//
	public static final ViewerConfig.IntOption toolbarCollapseDelay = new ViewerConfig.IntOption("toolbarCollapseDelay", 1000, null);
	//
	// Allows toolbar expansion and contraction
	//
	public static final ViewerConfig.BooleanOption toolbarExpandAllowed = new ViewerConfig.BooleanOption("toolbarExpandAllowed", true);
	//
	// Highlight colour, default is yellow
	//
	public static final ViewerConfig.ColorOption highlightColor = new ViewerConfig.ColorOption("highlightColor", Color.yellow, new Validator()
	{
		@Override
		public String validate(final String value, final Option option, final ViewerConfig config)
		{
			// Empty text returns as given rather than null.
			if (ViewerUtil.isEmpty(value) == true) {
				return value;
			}
			// Any value whose lowercase form begins with "non" is stored as "none", so "None",
			// "NONE" and "nonex" all map to it. Everything else is passed on unchanged for the
			// colour option to interpret.
			if (TextUtil.toLowerCase2(value).startsWith("non")) {
				return "none";
			}
			// Anything not starting with "non" is left for ColorOption to read. This validator
			// does not check that it names a colour.
			return value;
		}
	});
	/**
	 * Plain colour options with no validator. annotationTextFillColor and annotationNoteColor
	 * below share the same RGB default.
	 */
	public static final ViewerConfig.ColorOption annotationRedactColor = new ViewerConfig.ColorOption("annotationRedactColor", Color.black);
	public static final ViewerConfig.ColorOption annotationHighlightColor = new ViewerConfig.ColorOption("annotationHighlightColor", Color.yellow);
	public static final ViewerConfig.ColorOption annotationTextFillColor = new ViewerConfig.ColorOption("annotationTextFillColor", new Color(255, 255, 153));
	public static final ViewerConfig.ColorOption annotationTextColor = new ViewerConfig.ColorOption("annotationTextColor", Color.red);
	public static final ViewerConfig.ColorOption annotationLineColor = new ViewerConfig.ColorOption("annotationLineColor", Color.red);
	public static final ViewerConfig.ColorOption annotationNoteColor = new ViewerConfig.ColorOption("annotationNoteColor", new Color(255, 255, 153));
	//
	// "short" or 2 for short dates, "long" or 1 for long dates.
	//
	public static final ViewerConfig.IntOption annotationDateStyle = new ViewerConfig.IntOption("annotationDateStyle", 1, new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			if (ViewerUtil.isEmpty(value) == true)
				return null;
			// The value is trimmed before matching, so " Short " gives 2 and "1 " gives 1.
			String lval = value.trim();
			// Numbers other than "1" and "2" are not read as numbers: "3" falls through to the log
			// line and is stored as 1.
			if ((TextUtil.toLowerCase2(lval).equals("short") == true) || (lval.equals("2") == true))
				return String.valueOf(2);
			if ((TextUtil.toLowerCase2(lval).equals("long") == true) || (lval.equals("1") == true))
				return String.valueOf(1);
			// Anything else is logged and stored as 1, the same as "long", rather than discarded.
			// Only an empty value returns null.
			jiLogManager.logText(config.name, "Value passed to " + option.getName() + " is invalid. Defaulting to 'long'."); //$NON-NLS-1$ //$NON-NLS-2$
			return String.valueOf(1);
		}
	});
	/**
	 * 65536 is 64 * 1024.
	 */
	public static final ViewerConfig.IntOption annotationPostChunkSize = new ViewerConfig.IntOption("annotationPostChunkSize", 65536, null);
	/**
	 * Default -1 with an explicit null validator, the same default as annotationTextLimit above.
	 */
	public static final ViewerConfig.IntOption annotationFreeHandLimit = new ViewerConfig.IntOption("annotationFreeHandLimit", -1, null);
	/**
	 * Default "<P>" with no validator.
	 */
	public static final ViewerConfig.StringOption delimiter = new ViewerConfig.StringOption("delimiter", "<P>");
	public static final ViewerConfig.BooleanOption fastJPEG = new ViewerConfig.BooleanOption("fastJPEG", true);
	/**
	 * imageDPIX and imageDPIY both default to 0 with an explicit null validator.
	 */
	public static final ViewerConfig.IntOption imageDPIX = new ViewerConfig.IntOption("imageDPIX", 0, null);
	public static final ViewerConfig.IntOption imageDPIY = new ViewerConfig.IntOption("imageDPIY", 0, null);
	public static final ViewerConfig.BooleanOption progressThread = new ViewerConfig.BooleanOption("progressThread", true);
	public static final ViewerConfig.BooleanOption progressMessage = new ViewerConfig.BooleanOption("progressMessage", true);
	public static final ViewerConfig.BooleanOption annotationNoteRectangular = new ViewerConfig.BooleanOption("annotationNoteRectangular");
	public static final ViewerConfig.BooleanOption allowResolutionTags = new ViewerConfig.BooleanOption("allowResolutionTags", true);
	public static final ViewerConfig.BooleanOption magnifierFollowMouse = new ViewerConfig.BooleanOption("magnifierFollowMouse", true);
	public static final ViewerConfig.BooleanOption magnifierPersistent = new ViewerConfig.BooleanOption("magnifierPersistent");
	public static final ViewerConfig.BooleanOption annotationLimitedColors = new ViewerConfig.BooleanOption("annotationLimitedColors");
	/**
	 * printer has no validator. reUsePrinter below is a separate flag.
	 */
	public static final ViewerConfig.StringOption printer = new ViewerConfig.StringOption("printer");
	public static final ViewerConfig.BooleanOption annotationUseEncoding = new ViewerConfig.BooleanOption("annotationUseEncoding", true);
	public static final ViewerConfig.BooleanOption synchronizeThumbs = new ViewerConfig.BooleanOption("synchronizeThumbs");
	public static final ViewerConfig.BooleanOption clipOptions = new ViewerConfig.BooleanOption("clipOptions", true);
	public static final ViewerConfig.BooleanOption annotationClearTextOnSelection = new ViewerConfig.BooleanOption("annotationClearTextOnSelection");
	public static final ViewerConfig.BooleanOption annotationAutoPrompt = new ViewerConfig.BooleanOption("annotationAutoPrompt", true);
	public static final ViewerConfig.BooleanOption annotationAutoSave = new ViewerConfig.BooleanOption("annotationAutoSave");
	public static final ViewerConfig.BooleanOption reUsePrinter = new ViewerConfig.BooleanOption("reUsePrinter");
	public static final ViewerConfig.IntOption annotationTabLength = new ViewerConfig.IntOption("annotationTabLength", 3, new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// Empty text is dropped before parsing, without a log entry.
			if (ViewerUtil.isEmpty(value) == true)
				return null;
			// ok stays 0 for negative numbers and for text parseInt rejects. 0 itself is a valid
			// tab length.
			int ok = 0;
			try {
				// A parseInt failure skips this assignment, leaving ok at 0.
				if (Integer.parseInt(value) >= 0)
					ok = 1;
			} catch (NumberFormatException erv) {
			}
			if (ok == 0) {
				// The log line names the option but not the rejected text.
				jiLogManager.logText(config.name, "Value passed to " + option.getName() + " is invalid."); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}
			// An accepted value is returned as the caller wrote it, so "+4" stays "+4".
			return value;
		}
	});
	public static final ViewerConfig.BooleanOption obfuscate = new ViewerConfig.BooleanOption("obfuscate");
	public static final ViewerConfig.BooleanOption printFrame = new ViewerConfig.BooleanOption("printFrame");
	public static final ViewerConfig.BooleanOption printComplete = new ViewerConfig.BooleanOption("printComplete");
	/**
	 * urlRetries 3, urlTimeout 60000 and autoEnhanceBlack 16, each with an explicit null
	 * validator.
	 */
	public static final ViewerConfig.IntOption urlRetries = new ViewerConfig.IntOption("urlRetries", 3, null);
	public static final ViewerConfig.IntOption urlTimeout = new ViewerConfig.IntOption("urlTimeout", 60000, null);
	public static final ViewerConfig.IntOption autoEnhanceBlack = new ViewerConfig.IntOption("autoEnhanceBlack", 16, null);
	/**
	 * Read by the two annotation write-mode validators below through
	 * ViewerConfig.isBooleanSet(config.name, ...), so it is looked up by the config's name at the
	 * moment those validators run.
	 */
	public static final ViewerConfig.BooleanOption saveAntAndWang = new ViewerConfig.BooleanOption("saveAntAndWang");
	//
	// Modes other than 0, 1 and 8 are only accepted when saveAntAndWang is set.
	//
	public static final ViewerConfig.IntOption localAnnotationWriteMode = new ViewerConfig.IntOption("localAnnotationWriteMode", 0, new Validator()
	{
		// Depends on saveAntAndWang for the same config name, so the result can differ between
		// configs for the same text.
		@Override
		public String validate(final String value, final Option option, final ViewerConfig config)
		{
			// ViewerUtil.parseAnnotationMode turns the text into a numeric mode. The check below
			// works on that number, not on the raw text.
			int mode = ViewerUtil.parseAnnotationMode(value);
			// Modes 0, 1 and 8 are accepted in every case. Any other mode is accepted only when
			// saveAntAndWang is set for this config's name, and is otherwise logged and dropped as
			// null. saveAntAndWang is read at validation time, so it has to be set before this
			// option for another mode to pass.
			if ((mode != 0) && (mode != 1) && (ViewerConfig.isBooleanSet(config.name, ViewerSettings.saveAntAndWang) == false) && (mode != 8)) {
				// The log line names this config but not the rejected mode number.
				jiLogManager.logText(config.name, "The local annotation write mode can no longer be set to ANT and WANG mode. Please contact Examplesoft if this functionality is required.");
				return null;
			}
			// An accepted mode is stored as its decimal number, not as the text that was passed
			// in.
			return Integer.toString(mode);
		}
	});
	/**
	 * Same body as localAnnotationWriteMode apart from the wording of the log line.
	 */
	public static final ViewerConfig.IntOption webAnnotationWriteMode = new ViewerConfig.IntOption("webAnnotationWriteMode", 0, new Validator()
	{
		@Override
		public String validate(final String value, final Option option, final ViewerConfig config)
		{
			// The mode comes from ViewerUtil.parseAnnotationMode, so the raw text is never
			// compared directly.
			int veri = ViewerUtil.parseAnnotationMode(value);
			// Same rule as localAnnotationWriteMode. 0, 1 and 8 pass, and any other mode needs
			// saveAntAndWang set for this config's name.
			if ((veri != 0) && (veri != 1) && (ViewerConfig.isBooleanSet(config.name, ViewerSettings.saveAntAndWang) == false) && (veri != 8)) {
				jiLogManager.logText(config.name, "The web annotation write mode can no longer be set to ANT and WANG mode. Please contact Examplesoft if this functionality is required.");
				return null;
			}
			// The number is stored, not the text, so two spellings that parse to one mode store
			// the same string.
			return Integer.toString(veri);
		}
	});
	/**
	 * No restriction at all, so every parsed mode is kept.
	 */
	public static final ViewerConfig.IntOption localAnnotationReadMode = new ViewerConfig.IntOption("localAnnotationReadMode", 0, new Validator()
	{
		@Override
		public String validate(final String value, final Option option, final ViewerConfig config)
		{
			// Read modes have no saveAntAndWang restriction. Whatever parseAnnotationMode returns
			// is stored as a decimal string.
			int veri = ViewerUtil.parseAnnotationMode(value);
			return Integer.toString(veri);
		}
	});
	/**
	 * Same unrestricted body as localAnnotationReadMode.
	 */
	public static final ViewerConfig.IntOption webAnnotationReadMode = new ViewerConfig.IntOption("webAnnotationReadMode", 0, new Validator()
	{
		@Override
		public String validate(final String value, final Option option, final ViewerConfig config)
		{
			int veri = ViewerUtil.parseAnnotationMode(value);
			return Integer.toString(veri);
		}
	});
	public static final ViewerConfig.BooleanOption allowPrinting = new ViewerConfig.BooleanOption("allowPrinting");
	public static final ViewerConfig.BooleanOption xmlDebug = new ViewerConfig.BooleanOption("xmlDebug");
	/**
	 * printDialog and printAccelerator on the next line both start true and are separate flags.
	 */
	public static final ViewerConfig.BooleanOption printDialog = new ViewerConfig.BooleanOption("printDialog", true);
	public static final ViewerConfig.BooleanOption printAccelerator = new ViewerConfig.BooleanOption("printAccelerator", true);
	public static final ViewerConfig.BooleanOption activeButtons = new ViewerConfig.BooleanOption("activeButtons", true);
	public static final ViewerConfig.BooleanOption gradientColors = new ViewerConfig.BooleanOption("gradientColors", true);
	public static final ViewerConfig.BooleanOption showMousePosition = new ViewerConfig.BooleanOption("showMousePosition");
	public static final ViewerConfig.BooleanOption enhanceColor = new ViewerConfig.BooleanOption("enhanceColor", true);
	public static final ViewerConfig.BooleanOption splitBarAllowed = new ViewerConfig.BooleanOption("splitBarAllowed", true);
	public static final ViewerConfig.BooleanOption renderSupport = new ViewerConfig.BooleanOption("renderSupport");
	public static final ViewerConfig.IntOption ACMDownloadPromptTrigger = new ViewerConfig.IntOption("ACMDownloadPromptTrigger", 15);
	/**
	 * An instance of the nested ExcelViewModeOption declared further down. A static nested class
	 * is initialised on first use, so it is ready when this line runs.
	 */
	public static final ExcelViewModeOption excelViewModeOption = new ExcelViewModeOption();
	/**
	 * excelMaxSheetViewHeight and excelMaxSheetViewWidth both default to 50.0 with no validator.
	 */
	public static final ViewerConfig.DoubleOption excelMaxSheetViewHeight = new ViewerConfig.DoubleOption("excelMaxSheetViewHeight", 50.0);
	public static final ViewerConfig.DoubleOption excelMaxSheetViewWidth = new ViewerConfig.DoubleOption("excelMaxSheetViewWidth", 50.0);
	public static final ViewerConfig.BooleanOption lowMemSupport = new ViewerConfig.BooleanOption("lowMemSupport", false);
	public static final ViewerConfig.BooleanOption forceRenderFileCaching = new ViewerConfig.BooleanOption("forceRenderFileCaching", false);
	public static final ViewerConfig.BooleanOption bandedGraphicsDraw = new ViewerConfig.BooleanOption("bandedGraphicsDraw", false);
	public static final ViewerConfig.BooleanOption localizeEmailDates = new ViewerConfig.BooleanOption("localizeEmailDates", true);
	public static final ViewerConfig.BooleanOption annotationEmptyTextFix = new ViewerConfig.BooleanOption("annotationEmptyTextFix", true);
	public static final ViewerConfig.BooleanOption annotationDefaultsTighterTypeCheck = new ViewerConfig.BooleanOption("annotationDefaultsTighterTypeCheck", true);
	/**
	 * Redirect following starts off, SSL redirects are a separate flag that also starts off, and
	 * httpRedirectCountLimit defaults to 5. None is validated here.
	 */
	public static final ViewerConfig.BooleanOption processHttpRedirects = new ViewerConfig.BooleanOption("processHttpRedirects", false);
	public static final ViewerConfig.BooleanOption httpRedirectAllowSSL = new ViewerConfig.BooleanOption("httpRedirectAllowSSL", false);
	public static final ViewerConfig.IntOption httpRedirectCountLimit = new ViewerConfig.IntOption("httpRedirectCountLimit", 5);
	public static final ViewerConfig.BooleanOption tiffSaveColor = new ViewerConfig.BooleanOption("tiffSaveColor");
	public static final ViewerConfig.BooleanOption multipleSaveFormats = new ViewerConfig.BooleanOption("multipleSaveFormats");
	public static final ViewerConfig.BooleanOption convertToTIFFOnSave = new ViewerConfig.BooleanOption("convertToTIFFOnSave", true);
	public static final ViewerConfig.BooleanOption burnPDFToPDF = new ViewerConfig.BooleanOption("burnPDFToPDF");
	public static final ViewerConfig.BooleanOption burnDOCXToPDF = new ViewerConfig.BooleanOption("burnDOCXToPDF");
	public static final ViewerConfig.BooleanOption burnPPTXToPDF = new ViewerConfig.BooleanOption("burnPPTXToPDF");
	public static final ViewerConfig.BooleanOption waitForSignalRender = new ViewerConfig.BooleanOption("waitForSignalRender");
	public static final ViewerConfig.BooleanOption allowTextFilterDisplayAnyFile = new ViewerConfig.BooleanOption("allowTextFilterDisplayAnyFile");
	/**
	 * Two spellings each for this option and the next.
	 */
	public static final ViewerConfig.BooleanOption filenetAnnotBoundsCheck = new ViewerConfig.BooleanOption("filenetAnnotBoundsCheck,annotBoundsCheck");
	public static final ViewerConfig.BooleanOption filenetAnnotBoundsCheckAllPages = new ViewerConfig.BooleanOption("filenetAnnotBoundsCheckAllPages,annotBoundsCheckAllPages");
	public static final ViewerConfig.HiddenBooleanOption annotBoundsCheckClip = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.BooleanOption textFilterWrapping = new ViewerConfig.BooleanOption("textFilterWrapping");
	public static final ViewerConfig.BooleanOption textFilterPageBreaks = new ViewerConfig.BooleanOption("textFilterPageBreaks");
	public static final ViewerConfig.BooleanOption saveAnnotationsIgnoreFileDisplayErrors = new ViewerConfig.BooleanOption("saveAnnotationsIgnoreFileDisplayErrors");
	public static final ViewerConfig.BooleanOption annotationGZipGet = new ViewerConfig.BooleanOption("annotationGZipGet");
	public static final ViewerConfig.BooleanOption annotationGZipLocal = new ViewerConfig.BooleanOption("annotationGZipLocal");
	public static final ViewerConfig.BooleanOption annotationStream = new ViewerConfig.BooleanOption("annotationStream");
	public static final ViewerConfig.BooleanOption pdfToPdfBurnClearFiles = new ViewerConfig.BooleanOption("pdfToPdfBurnClearFiles", true);
	public static final ViewerConfig.BooleanOption annotationGZip = new ViewerConfig.BooleanOption("annotationGZip");
	public static final ViewerConfig.BooleanOption thumbDblClickSelect = new ViewerConfig.BooleanOption("thumbDblClickSelect");
	public static final ViewerConfig.BooleanOption annotationSaveNoteId = new ViewerConfig.BooleanOption("annotationSaveNoteId");
	public static final ViewerConfig.BooleanOption allowSaveBurnableAnnotations = new ViewerConfig.BooleanOption("allowSaveBurnableAnnotations");
	public static final ViewerConfig.BooleanOption burnAllAnnotations = new ViewerConfig.BooleanOption("burnAllAnnotations");
	public static final ViewerConfig.BooleanOption thumbsTextModeAllowed = new ViewerConfig.BooleanOption("thumbsTextModeAllowed", true);
	public static final ViewerConfig.BooleanOption saveTIFFLZWMemoryImprovement = new ViewerConfig.BooleanOption("saveTIFFLZWMemoryImprovement");
	public static final ViewerConfig.BooleanOption filenetCOLDUsePageBackgroundImage = new ViewerConfig.BooleanOption("filenetCOLDUsePageBackgroundImage", true);
	public static final ViewerConfig.BooleanOption filenetCSAdminPermissionsOnChange = new ViewerConfig.BooleanOption("filenetCSAdminPermissionsOnChange", true);
	public static final ViewerConfig.BooleanOption annotationTextClip = new ViewerConfig.BooleanOption("annotationTextClip", true);
	public static final ViewerConfig.BooleanOption pdf7RenderFix1 = new ViewerConfig.BooleanOption("pdf7RenderFix1", true);
	public static final ViewerConfig.BooleanOption pdf7RenderFix2 = new ViewerConfig.BooleanOption("pdf7RenderFix2", true);
	public static final ViewerConfig.BooleanOption showEMLAttachments = new ViewerConfig.BooleanOption("showEMLAttachments");
	public static final ViewerConfig.BooleanOption allowSaveEmailAttachments = new ViewerConfig.BooleanOption("allowSaveEmailAttachments");
	public static final ViewerConfig.BooleanOption allowExternalEmailImages = new ViewerConfig.BooleanOption("allowExternalEmailImages");
	public static final ViewerConfig.BooleanOption ignoreTextFilterMimetypes = new ViewerConfig.BooleanOption("ignoreTextFilterMimetypes", true);
	public static final ViewerConfig.BooleanOption blockEmailModule = new ViewerConfig.BooleanOption("blockEmailModule");
	public static final ViewerConfig.BooleanOption omitXMLContentFromEmail = new ViewerConfig.BooleanOption("omitXMLContentFromEmail", true);
	public static final ViewerConfig.HiddenBooleanOption attachmentServiceUrl = new ViewerConfig.HiddenBooleanOption(true);
	public static final ViewerConfig.HiddenBooleanOption hideAllAnnotations = new ViewerConfig.HiddenBooleanOption(true);
	public static final ViewerConfig.HiddenBooleanOption burnRuntimeErrorHandling = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.BooleanOption preventStartAnnotationRender = new ViewerConfig.BooleanOption("preventStartAnnotationRender", true);
	public static final ViewerConfig.BooleanOption nwJSsetRedactionIsSemiTransparent = new ViewerConfig.BooleanOption("nwJSsetRedactionIsSemiTransparent");
	public static final ViewerConfig.BooleanOption newAnnotationStampMethod = new ViewerConfig.BooleanOption("newAnnotationStampMethod");
	public static final ViewerConfig.BooleanOption keepActiveAnnotOnResize = new ViewerConfig.BooleanOption("keepActiveAnnotOnResize");
	public static final ViewerConfig.BooleanOption cookieHandler = new ViewerConfig.BooleanOption("cookieHandler");
	public static final ViewerConfig.BooleanOption separateThumbsNetCache = new ViewerConfig.BooleanOption("separateThumbsNetCache");
	public static final ViewerConfig.BooleanOption disableIORedirectPDF = new ViewerConfig.BooleanOption("disableIORedirectPDF");
	public static final ViewerConfig.BooleanOption tiffConsolidateStripsG31D = new ViewerConfig.BooleanOption("tiffConsolidateStripsG31D");
	public static final ViewerConfig.BooleanOption forceLocalSearch = new ViewerConfig.BooleanOption("forceLocalSearch");
	public static final ViewerConfig.BooleanOption routeDocs = new ViewerConfig.BooleanOption("routeDocs");
	public static final ViewerConfig.BooleanOption routeHtml = new ViewerConfig.BooleanOption("routeHtml");
	public static final ViewerConfig.BooleanOption routeXml = new ViewerConfig.BooleanOption("routeXml");
	public static final ViewerConfig.BooleanOption multiPrintSingleHeader = new ViewerConfig.BooleanOption("multiPrintSingleHeader");
	//
	// One or more of rtfhtml, html, rtf and plain; unknown entries are ignored.
	//
	public static final ViewerConfig.StringOption emailFormatPreference = new ViewerConfig.StringOption("emailFormatPreference", "rtfhtml,html,rtf,plain", new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// retval is built even when nothing is accepted, which is how an all-unknown list
			// yields an empty string.
			StringBuffer retval = new StringBuffer();
			// Empty input returns null. Input made only of unknown tokens returns an empty string,
			// not null.
			if (ViewerUtil.isEmpty(value) == true)
				return null;
			// The accepted set is written out here and again as the option's default list. Adding
			// a format means changing both strings.
			StringTokenizer wstr = new StringTokenizer("rtfhtml,html,rtf,plain", ","); //$NON-NLS-1$
			HashSet validationSet = new HashSet<>();
			wstr.countTokens();
			String format = null;
			// The set holds exactly the four names of the default list, and lookups are exact
			// string matches.
			while (wstr.hasMoreTokens() == true) {
				validationSet.add(wstr.nextToken());
			}
			//
			// check whether each token is in the valid set
			//
			wstr = new StringTokenizer(TextUtil.toLowerCase2(value), ".,;/ \\|:"); //$NON-NLS-1$
			// Separators include period, comma, semicolon, slash, space, backslash, pipe and
			// colon, so "html|plain" and "html plain" split alike.
			while (wstr.hasMoreTokens() == true) {
				format = wstr.nextToken();
				// Tokens come from the lowercased value, so "HTML" matches the set entry "html".
				if (validationSet.contains(format) == true) {
					// Each accepted token is followed by a comma. The stored result keeps the
					// caller's order and ends in a comma: "HTML; Plain" becomes "html,plain,".
					// Repeated tokens are kept too, so "rtf/rtf" becomes "rtf,rtf,".
					retval.append(format).append(",");
				} else {
					// Each unknown token is logged and skipped on its own. It does not discard the
					// valid tokens around it.
					jiLogManager.logText(config.name, "Invalid value '" + format + "' defined for in parameter " + emailFormatPreference.getName() + ", ignoring.");
				}
			}
			// No trailing comma is removed from the result.
			return retval.toString();
		}
	});
	public static final ViewerConfig.BooleanOption showPlainTextForRTFEmail = new ViewerConfig.BooleanOption("showPlainTextForRTFEmail");
	public static final ViewerConfig.BooleanOption showExternalEmailImages = new ViewerConfig.BooleanOption("showExternalEmailImages", true);
	public static final ViewerConfig.BooleanOption showViewInNativeApplication = new ViewerConfig.BooleanOption("showViewInNativeApplication");
	public static final ViewerConfig.BooleanOption allowPDFAnnotationsBurnOnSave = new ViewerConfig.BooleanOption("allowPDFAnnotationsBurnOnSave");
	public static final ViewerConfig.BooleanOption filenetColdTruncateTextOnbackgroundImage = new ViewerConfig.BooleanOption("filenetColdTruncateTextOnbackgroundImage");
	public static final ViewerConfig.BooleanOption alwaysShowPDFAnnotations = new ViewerConfig.BooleanOption("alwaysShowPDFAnnotations");
	public static final ViewerConfig.BooleanOption annDeleteToolbarButton = new ViewerConfig.BooleanOption("annDeleteToolbarButton");
	public static final ViewerConfig.BooleanOption annDeleteAllPageConfirm = new ViewerConfig.BooleanOption("annDeleteAllPageConfirm", true);
	public static final ViewerConfig.BooleanOption annDeleteAllDocConfirm = new ViewerConfig.BooleanOption("annDeleteAllDocConfirm", true);
	public static final ViewerConfig.BooleanOption enableSaveButtonBurnableAnnotations = new ViewerConfig.BooleanOption("enableSaveButtonBurnableAnnotations");
	public static final ViewerConfig.BooleanOption rtlGUI = new ViewerConfig.BooleanOption("rtlGUI");
	public static final ViewerConfig.BooleanOption standard = new ViewerConfig.BooleanOption("standard");
	public static final ViewerConfig.BooleanOption listEmailAttachmentsInHeader = new ViewerConfig.BooleanOption("listEmailAttachmentsInHeader", true);
	public static final ViewerConfig.BooleanOption allowUVRenderHTML = new ViewerConfig.BooleanOption("allowUVRenderHTML");
	public static final ViewerConfig.BooleanOption allowUVRenderXML = new ViewerConfig.BooleanOption("allowUVRenderXML");
	public static final ViewerConfig.BooleanOption attachmentTreePageIcons = new ViewerConfig.BooleanOption("attachmentTreePageIcons");
	/**
	 * An instance of the nested AttachmentAnnotationsOption declared further down.
	 */
	public static final AttachmentAnnotationsOption attachmentAnnotationsOption = new AttachmentAnnotationsOption();
	public static final ViewerConfig.BooleanOption emailHeaderInfo = new ViewerConfig.BooleanOption("emailHeaderInfo");
	public static final ViewerConfig.BooleanOption attachmentLogicalIndex = new ViewerConfig.BooleanOption("attachmentLogicalIndex", false);
	public static final ViewerConfig.BooleanOption annotateEdit = new ViewerConfig.BooleanOption("annotateEdit", true);
	public static final ViewerConfig.BooleanOption dialogAutoClose = new ViewerConfig.BooleanOption("dialogAutoClose", true);
	public static final ViewerConfig.BooleanOption prefOverrideThumbsDisplayMode = new ViewerConfig.BooleanOption("prefOverrideThumbsDisplayMode");
	public static final ViewerConfig.BooleanOption autoExpandAttachmentsInTree = new ViewerConfig.BooleanOption("autoExpandAttachmentsInTree", true);
	/**
	 * Two spellings in one name string, receiveBurntDoc and receiveRedacted.
	 */
	public static final ViewerConfig.BooleanOption receiveBurntDoc = new ViewerConfig.BooleanOption("receiveBurntDoc,receiveRedacted");
	public static final ViewerConfig.BooleanOption annRedactToggleIcon = new ViewerConfig.BooleanOption("annRedactToggleIcon");
	public static final ViewerConfig.BooleanOption annRedactToggleDblClick = new ViewerConfig.BooleanOption("annRedactToggleDblClick");
	public static final ViewerConfig.BooleanOption annRedactTooltip = new ViewerConfig.BooleanOption("annRedactTooltip");
	public static final ViewerConfig.BooleanOption annRedactSaveState = new ViewerConfig.BooleanOption("annRedactSaveState");
	public static final ViewerConfig.BooleanOption annRedactSaveStateRedacted = new ViewerConfig.BooleanOption("annRedactSaveStateRedacted");
	public static final ViewerConfig.BooleanOption useImageFetchThread = new ViewerConfig.BooleanOption("useImageFetchThread", true);
	public static final ViewerConfig.BooleanOption dragAndDrop = new ViewerConfig.BooleanOption("dragAndDrop");
	public static final ViewerConfig.BooleanOption preserveJVMPrintSettings = new ViewerConfig.BooleanOption("preserveJVMPrintSettings");
	public static final ViewerConfig.BooleanOption enhanceModeAutoSharp = new ViewerConfig.BooleanOption("enhanceModeAutoSharp", true);
	public static final ViewerConfig.BooleanOption printWithUserSettings = new ViewerConfig.BooleanOption("printWithUserSettings");
	public static final ViewerConfig.BooleanOption printAutoRotate = new ViewerConfig.BooleanOption("printAutoRotate");
	public static final ViewerConfig.BooleanOption filenetTextAnnotationRotation = new ViewerConfig.BooleanOption("filenetTextAnnotationRotation");
	public static final ViewerConfig.BooleanOption filenetAllowUserDefinedTextAnnotationRotation = new ViewerConfig.BooleanOption("filenetAllowUserDefinedTextAnnotationRotation");
	public static final ViewerConfig.BooleanOption displayTimeSinceLastKeyPress = new ViewerConfig.BooleanOption("displayTimeSinceLastKeyPress");
	public static final ViewerConfig.BooleanOption filenetSaveImageRotation = new ViewerConfig.BooleanOption("filenetSaveImageRotation");
	public static final ViewerConfig.BooleanOption textinputAnnotationBasedCoordinates = new ViewerConfig.BooleanOption("textinputAnnotationBasedCoordinates");
	public static final ViewerConfig.BooleanOption streamerEnabled = new ViewerConfig.BooleanOption("streamerEnabled", true);
	public static final ViewerConfig.BooleanOption annotAutoDetectEmpty = new ViewerConfig.BooleanOption("annotAutoDetectEmpty");
	public static final ViewerConfig.BooleanOption allowMigrateFont = new ViewerConfig.BooleanOption("allowMigrateFont");
	public static final ViewerConfig.BooleanOption extendedFonts = new ViewerConfig.BooleanOption("extendedFonts");
	public static final ViewerConfig.BooleanOption newAnnotAntiAlias = new ViewerConfig.BooleanOption("newAnnotAntiAlias", true);
	public static final ViewerConfig.BooleanOption textFilterUseFonts = new ViewerConfig.BooleanOption("textFilterUseFonts");
	public static final ViewerConfig.BooleanOption allowFontSubstitution = new ViewerConfig.BooleanOption("allowFontSubstitution");
	public static final ViewerConfig.BooleanOption annotationSuppressFontSubstitutionWarning = new ViewerConfig.BooleanOption("annotationSuppressFontSubstitutionWarning");
	public static final ViewerConfig.BooleanOption filenetExtendedAnnotations = new ViewerConfig.BooleanOption("filenetExtendedAnnotations");
	public static final ViewerConfig.BooleanOption filenetZOrderEnabled = new ViewerConfig.BooleanOption("filenetZOrderEnabled");
	public static final ViewerConfig.BooleanOption filenetZOrderChangeEnabled = new ViewerConfig.BooleanOption("filenetZOrderChangeEnabled");
	public static final ViewerConfig.BooleanOption sendViewerConfig = new ViewerConfig.BooleanOption("sendViewerConfig");
	public static final ViewerConfig.BooleanOption annotUpdateAbsolute = new ViewerConfig.BooleanOption("annotUpdateAbsolute");
	public static final ViewerConfig.BooleanOption filenetAlwaysRubberband = new ViewerConfig.BooleanOption("filenetAlwaysRubberband");
	public static final ViewerConfig.BooleanOption allowTextRubberband = new ViewerConfig.BooleanOption("allowTextRubberband", true);
	public static final ViewerConfig.BooleanOption photometric = new ViewerConfig.BooleanOption("photometric", true);
	public static final ViewerConfig.BooleanOption filenetcoldLaserMono200Old = new ViewerConfig.BooleanOption("filenetcoldLaserMono200Old");
	public static final ViewerConfig.BooleanOption filenetcoldBasicBackgroundUrlConstruction = new ViewerConfig.BooleanOption("filenetcoldBasicBackgroundUrlConstruction");
	public static final ViewerConfig.BooleanOption AnnotationSaveAlterRestoreLogic = new ViewerConfig.BooleanOption("AnnotationSaveAlterRestoreLogic");
	public static final ViewerConfig.BooleanOption EnableStreamerMimeLogic = new ViewerConfig.BooleanOption("EnableStreamerMimeLogic", true);
	public static final ViewerConfig.HiddenBooleanOption streamerMimeLogicExtended = new ViewerConfig.HiddenBooleanOption(true);
	public static final ViewerConfig.HiddenBooleanOption annotationSaveCommandFix = new ViewerConfig.HiddenBooleanOption(true);
	public static final ViewerConfig.BooleanOption AnnotationAllowCreatedIDOnlyOnParse = new ViewerConfig.BooleanOption("AnnotationAllowCreatedIDOnlyOnParse", true);
	public static final ViewerConfig.BooleanOption AnnotationSetCreatedIDOnJSAddAnnotation = new ViewerConfig.BooleanOption("AnnotationSetCreatedIDOnJSAddAnnotation", true);
	public static final ViewerConfig.BooleanOption cachePasswords = new ViewerConfig.BooleanOption("cachePasswords", true);
	/**
	 * A PrefHideShowOption starting at prefIndex, the same choice class as excelHiddenCellsOption
	 * below.
	 */
	public static final PrefHideShowOption excelGridlinesOption = new PrefHideShowOption("excelGridlines", PrefHideShowOption.prefIndex);
	public static final ViewerConfig.StringOption textfilterMimetypes = new ViewerConfig.StringOption("textfilterMimetypes");
	public static final ViewerConfig.StringOption textfilterLocalFileExtensions = new ViewerConfig.StringOption("textfilterLocalFileExtensions");
	public static final ViewerConfig.StringOption thumbDblClick = new ViewerConfig.StringOption("thumbDblClick");
	/**
	 * Default "image" as a plain string, not a choice option, so no choice list checks it here.
	 */
	public static final ViewerConfig.StringOption defaultThumbsDisplayMode = new ViewerConfig.StringOption("defaultThumbsDisplayMode", "image");
	/**
	 * Held as a StringOption, not a ColorOption, so the comma-separated components are parsed
	 * wherever it is read. findResultHighlightColor below is a string too, with a colour word as
	 * its default.
	 */
	public static final ViewerConfig.StringOption findResultColor = new ViewerConfig.StringOption("findResultColor", "152,192,217");
	public static final ViewerConfig.StringOption attachmentBaseURL = new ViewerConfig.StringOption("attachmentBaseURL");
	public static final ViewerConfig.StringOption attachmentTarget = new ViewerConfig.StringOption("attachmentTarget", "_blank");
	public static final ViewerConfig.StringOption findResultHighlightColor = new ViewerConfig.StringOption("findResultHighlightColor", "black");
	public static final ViewerConfig.StringOption userLogoutRedirectMatch = new ViewerConfig.StringOption("userLogoutRedirectMatch");
	/**
	 * The default names thumbsleft and thumbsright, which are also ViewModeOption choices, joined
	 * by a comma.
	 */
	public static final ViewerConfig.StringOption displaySearchBoxThumbnailView = new ViewerConfig.StringOption("displaySearchBoxThumbnailView", "thumbsleft,thumbsright");
	public static final ViewerConfig.StringOption routeTarget = new ViewerConfig.StringOption("routeTarget");
	public static final ViewerConfig.StringOption routeHtmlTarget = new ViewerConfig.StringOption("routeHtmlTarget");
	public static final ViewerConfig.StringOption routeXmlTarget = new ViewerConfig.StringOption("routeXmlTarget");
	public static final ViewerConfig.StringOption redirectTarget = new ViewerConfig.StringOption("redirectTarget");
	public static final ViewerConfig.StringOption redirectOpenError = new ViewerConfig.StringOption("redirectOpenError");
	public static final ViewerConfig.StringOption redirectNotFound = new ViewerConfig.StringOption("redirectNotFound");
	public static final ViewerConfig.StringOption annotationDefaults = new ViewerConfig.StringOption("annotationDefaults");
	public static final ViewerConfig.StringOption attachmentTreeSelect = new ViewerConfig.StringOption("attachmentTreeSelect");
	public static final ViewerConfig.StringOption attachmentTreeDblClick = new ViewerConfig.StringOption("attachmentTreeDblClick");
	public static final ViewerConfig.StringOption annotationHideButtons = new ViewerConfig.StringOption("annotationHideButtons");
	public static final ViewerConfig.StringOption annotationHideContextButtons = new ViewerConfig.StringOption("annotationHideContextButtons");
	public static final ViewerConfig.StringOption annotationHideContextButtonsIds = new ViewerConfig.StringOption("annotationHideContextButtonsIds");
	/**
	 * Shares its parameter name with the StringOption annotationHideContextButtons. The next line
	 * does the same for annotationHideContextButtonsIds, so each name has both a string and an
	 * array-typed option.
	 */
	public static final ViewerConfig.StringArrayOption annotationHideContextButtonsList = new ViewerConfig.StringArrayOption("annotationHideContextButtons");
	public static final ViewerConfig.StringArrayOption annotationHideContextButtonsIdsList = new ViewerConfig.StringArrayOption("annotationHideContextButtonsIds");
	/**
	 * Default "attach" with no validator.
	 */
	public static final ViewerConfig.StringOption attachmentParameterName = new ViewerConfig.StringOption("attachmentParameterName", "attach");
	public static final ViewerConfig.StringOption annotHandler = new ViewerConfig.StringOption("annotHandler");
	/**
	 * Resolved against the codebase with the same body as demoDisplayURL.
	 */
	public static final ViewerConfig.StringOption streamerURL = new ViewerConfig.StringOption("streamerURL", new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			return UrlCodec.resolveHttpUrl(config.getCodebase(), value);
		}
	});
	public static final ViewerConfig.StringOption streamerOriginalDocURLParamName = new ViewerConfig.StringOption("streamerOriginalDocURLParamName", "originalDocURL");
	/**
	 * Unlike the URL options above, this one resolves with UrlCodec.resolveUrl and false as the
	 * third argument, not with resolveHttpUrl.
	 */
	public static final ViewerConfig.StringOption fontRepositoryBase = new ViewerConfig.StringOption("fontRepositoryBase", new ViewerConfig.Validator()
	{
		/**
		 * Make certain that the path is terminated by a slash character.
		 */
		@Override
		public String validate(String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// The trailing slash is added before resolving against the codebase, so "fonts" is
			// handed to UrlCodec.resolveBaseUrl as "fonts/". A value that already ends in '/' is
			// not given a second one.
			if (ViewerUtil.isEmpty(value) == false) {
				if (value.endsWith("/") == false) { //$NON-NLS-1$ 
					value = new StringBuffer(value).append('/').toString();
				}
			}
			// This call runs for empty values too. Only the slash step is skipped for them, and
			// there is no early return.
			value = UrlCodec.resolveUrl(config.getCodebase(), value, false);
			// Returns whatever resolveUrl gives, which may differ from the slashed text built
			// above.
			return value;
		}
	});
	public static final ViewerConfig.StringOption annotationEncoding = new ViewerConfig.StringOption("annotationEncoding");
	public static final ViewerConfig.StringOption annotationUnits = new ViewerConfig.StringOption("annotationUnits", new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String val, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// Null returns null. Any other text is lowercased and normalised, and only a result
			// starting with "inches" is kept, stored as exactly "inches". Every other unit, such
			// as "cm", becomes null.
			if (val == null)
				return null;
			// normalizeText runs after lowercasing, and only the prefix test on its result
			// decides, so "Inches2" stores "inches".
			String str = ViewerUtil.normalizeText(TextUtil.toLowerCase2(val));
			if (str.startsWith("inches")) {
				return "inches";
			} else {
				return null;
			}
		}
	});
	public static final ViewerConfig.StringOption annotationColorMask = new ViewerConfig.StringOption("annotationColorMask");
	/**
	 * Hidden flag with no argument and no name.
	 */
	public static final ViewerConfig.HiddenBooleanOption signaturePassed = new ViewerConfig.HiddenBooleanOption();
	/**
	 * Resolved against the codebase with the same body as demoDisplayURL.
	 */
	public static final ViewerConfig.StringOption viewOneServer = new ViewerConfig.StringOption("viewOneServer", new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			return UrlCodec.resolveHttpUrl(config.getCodebase(), value);
		}
	});
	/**
	 * Resolved against the codebase with the same body as demoDisplayURL.
	 */
	public static final ViewerConfig.StringOption annotationBurnURL = new ViewerConfig.StringOption("annotationBurnURL", new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			return UrlCodec.resolveHttpUrl(config.getCodebase(), value);
		}
	});
	/**
	 * Passes an explicit null to the hidden string constructor, where defaultLookupList below uses
	 * the no-argument form.
	 */
	public static final ViewerConfig.HiddenStringOption burnLookupList = new ViewerConfig.HiddenStringOption(null);
	//
	// Only "native" is kept, any other non-empty value becomes empty.
	//
	public static final ViewerConfig.StringOption annotationBurnFormat = new ViewerConfig.StringOption("annotationBurnFormat", new ViewerConfig.Validator()
	{
		@Override
		public String validate(String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// Empty input passes through unchanged. Otherwise "NATIVE" or "Native" becomes
			// "native", and any other text becomes an empty string rather than null.
			if (ViewerUtil.isEmpty(value) == false) {
				// The comparison uses the lowercased text, but the stored value is the literal
				// "native".
				if (TextUtil.toLowerCase2(value).equals("native") == true) //$NON-NLS-1$
					value = "native"; //$NON-NLS-1$
				else
					value = ""; //$NON-NLS-1$ 
			}
			// An empty value is returned unchanged, while every non-empty value leaves as "native"
			// or "".
			return value;
		}
	});
	public static final ViewerConfig.StringOption cookieAllowedDomainList = new ViewerConfig.StringOption("cookieAllowedDomainList");
	public static final ViewerConfig.StringOption documentCookies = new ViewerConfig.StringOption("documentCookies");
	public static final ViewerConfig.HiddenStringOption defaultLookupList = new ViewerConfig.HiddenStringOption();
	/**
	 * Five separate flags; OrginalFileListProcessing starts false and the other four start true.
	 */
	public static final ViewerConfig.BooleanOption CreateTiffGrayscalePalette = new ViewerConfig.BooleanOption("CreateTiffGrayscalePalette", true);
	public static final ViewerConfig.BooleanOption ProcessDocnBOM = new ViewerConfig.BooleanOption("ProcessDocnBOM", true);
	public static final ViewerConfig.BooleanOption ProcessFileListBOM = new ViewerConfig.BooleanOption("ProcessFileListBOM", true);
	public static final ViewerConfig.BooleanOption OrginalFileListProcessing = new ViewerConfig.BooleanOption("OrginalFileListProcessing", false);
	public static final ViewerConfig.BooleanOption ProcessTextBOM = new ViewerConfig.BooleanOption("ProcessTextBOM", true);
	/**
	 * An encoding name is kept only if the running JVM can decode with it, so the accepted names
	 * depend on the charsets the runtime provides.
	 */
	public static final ViewerConfig.StringOption textEncoding = new ViewerConfig.StringOption("textEncoding", new Validator()
	{
		@Override
		public String validate(final String value, final Option option, final ViewerConfig config)
		{
			String retval = null;
			// A null name is returned as null without any decoding attempt.
			if (value != null)//
			{
				//
				// Only accept an encoding that can actually be used to decode bytes
				//
				try {
					// Decoding a one-byte array tests that the name is usable. String(byte[],
					// String) throws UnsupportedEncodingException for an unknown charset name, and
					// the empty catch then leaves retval null. Which byte is used does not matter
					// for that test.
					byte broke[] = { 0x16 };
					new String(broke, value);
					// The name is stored exactly as given, not replaced by the charset's canonical
					// name.
					retval = value;
				} catch (UnsupportedEncodingException erv) {
				}
			}
			return retval;
		}
	});
	/**
	 * textFilterPageHeight and textFilterPageWidth are built with the name alone, with no default
	 * number and no validator.
	 */
	public static final ViewerConfig.IntOption textFilterPageHeight = new ViewerConfig.IntOption("textFilterPageHeight");
	public static final ViewerConfig.IntOption textFilterPageWidth = new ViewerConfig.IntOption("textFilterPageWidth");
	public static final ViewerConfig.IntOption pdfDibMemoryBuffer = new ViewerConfig.IntOption("pdfDibMemoryBuffer");
	/**
	 * Default 40000 with no validator.
	 */
	public static final ViewerConfig.IntOption htmlDecoderMax = new ViewerConfig.IntOption("htmlDecoderMax", 40000);
	public static final ViewerConfig.IntOption findResultHighlightWidth = new ViewerConfig.IntOption("findResultHighlightWidth", 5);
	public static final ViewerConfig.IntOption findResultHistoryListSize = new ViewerConfig.IntOption("findResultHistoryListSize", 5);
	public static final ViewerConfig.IntOption pdfDllRenderMode = new ViewerConfig.IntOption("pdfDllRenderMode", 3);
	/**
	 * multiPrintNum defaults to 1. multiPrintGap further down is a double with default 0.02.
	 */
	public static final ViewerConfig.IntOption multiPrintNum = new ViewerConfig.IntOption("multiPrintNum", 1);
	public static final ViewerConfig.IntOption filenetCOLDDefaultPaperSize = new ViewerConfig.IntOption("filenetCOLDDefaultPaperSize", -99);
	/**
	 * Hidden int option with default 3.
	 */
	public static final ViewerConfig.HiddenIntOption strikethroughTriggerCount = new ViewerConfig.HiddenIntOption(3);
	public static final ViewerConfig.IntOption textInputCoordinatesXOffset = new ViewerConfig.IntOption("textInputCoordinatesXOffset");
	public static final ViewerConfig.IntOption textInputCoordinatesYOffset = new ViewerConfig.IntOption("textInputCoordinatesYOffset");
	public static final ViewerConfig.IntOption extendedFontStyle = new ViewerConfig.IntOption("extendedFontStyle");
	public static final ViewerConfig.IntOption extendedFontsMode = new ViewerConfig.IntOption("extendedFontsMode", 2);
	public static final ViewerConfig.IntOption fontSubstitutionMode = new ViewerConfig.IntOption("fontSubstitutionMode", 1);
	public static final ViewerConfig.IntOption orientationStatusText = new ViewerConfig.IntOption("orientationStatusText");
	public static final ViewerConfig.DoubleOption multiPrintGap = new ViewerConfig.DoubleOption("multiPrintGap", 0.02);
	/**
	 * A run of string array options with no validators, for attachments, redaction stamps and
	 * annotation stamps.
	 */
	public static final ViewerConfig.StringArrayOption attachmentBaseURLPage = new ViewerConfig.StringArrayOption("attachmentBaseURLPage");
	public static final ViewerConfig.StringArrayOption attachmentID = new ViewerConfig.StringArrayOption("attachmentID");
	public static final ViewerConfig.StringArrayOption redactAnnotationStamp = new ViewerConfig.StringArrayOption("redactAnnotationStamp");
	public static final ViewerConfig.StringArrayOption redactAnnotationStampProperties = new ViewerConfig.StringArrayOption("redactAnnotationStampProperties");
	public static final ViewerConfig.StringArrayOption annotationStamp = new ViewerConfig.StringArrayOption("annotationStamp");
	public static final ViewerConfig.StringArrayOption annotationStampProperties = new ViewerConfig.StringArrayOption("annotationStampProperties");
	/**
	 * Only "loose" is accepted, anything else becomes an empty string.
	 */
	public static final ViewerConfig.StringOption ResourceToURLEncoding = new ViewerConfig.StringOption("ResourceToURLEncoding", new Validator()
	{
		@Override
		public String validate(final String value, final Option option, final ViewerConfig config)
		{
			// Starts as the empty string, not null, so this validator never drops the option.
			String retval = ""; //$NON-NLS-1$ 
			// Matching ignores case, so "LOOSE" is stored as "loose". Null or empty input gives
			// the empty string.
			if ((ViewerUtil.isEmpty(value) == false) && (TextUtil.toLowerCase2(value).equals("loose") == true)) //$NON-NLS-1$ 
			{
				retval = "loose"; //$NON-NLS-1$ 
			}
			return retval;
		}
	});
	public static final ViewerConfig.BooleanOption annotationsRestrictOffscreenXOrImageSize = new ViewerConfig.BooleanOption("annotationsRestrictOffscreenXOrImageSize", true);
	public static final ViewerConfig.BooleanOption annotationsSetSemiTransparencyOnOpenDoc = new ViewerConfig.BooleanOption("annotationsSetSemiTransparencyOnOpenDoc");
	public static final ViewerConfig.BooleanOption annotationsPrintSemiTransparent = new ViewerConfig.BooleanOption("annotationsPrintSemiTransparent", true);
	//
	// Accepts 0 ("redacttypes"), 2 ("burnable") or 3 ("burn").
	//
	public static final ViewerConfig.IntOption annotationTypesSemiTransparent = new ViewerConfig.IntOption("annotationTypesSemiTransparent", 0, new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// iset starts at 0, so every rejected value, empty or not, is stored as "0" after
			// being logged. The result is always a decimal string.
			int iset = 0;
			// Tracks whether any branch matched, separately from iset.
			boolean isSet = false;
			if (ViewerUtil.isEmpty(value) == false) {
				try {
					// Only text that parseInt refuses reaches the catch, so "2" never reaches the
					// word checks.
					int parsed = Integer.parseInt(value);
					// Numbers other than 0, 2 and 3 are rejected, so "1" or "5" is logged and
					// stored as 0.
					if ((parsed == 0) || (parsed == 2) || (parsed == 3)) {
						iset = parsed;
						isSet = true;
					}
				} catch (Exception e) {
					// Only text that parseInt refused reaches the word checks, which ignore case:
					// "RedactTypes" gives 0, "Burnable" gives 2 and "BURN" gives 3.
					String valueLower = TextUtil.toLowerCase2(value);
					if (valueLower.equals("redacttypes")) { //$NON-NLS-1$
						iset = 0;
						isSet = true;
					} else if (valueLower.equals("burnable")) { //$NON-NLS-1$
						iset = 2;
						isSet = true;
					} else if (valueLower.equals("burn")) { //$NON-NLS-1$
						iset = 3;
						isSet = true;
					}
				}
				// isSet records whether any branch matched. A valid "0" and an unrecognised value
				// both leave iset at 0, so iset alone cannot tell them apart.
				if (isSet == false) {
					// Logged with the text as written, and iset stays 0.
					jiLogManager.logText(config.name, new StringBuilder().append("Invalid value ").append(value).append(" defined for parameter ").append("annotationTypesSemiTransparent").append(", using default.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				// Empty input is logged too, and then stored as "0".
				jiLogManager.logText(config.name, "Empty value supplied to parameter annotationTypesSemiTransparent"); //$NON-NLS-1$
			}
			return Integer.toString(iset);
		}
	});
	/**
	 * One integer packs two levels: transprint in the low byte and transonscreen in the byte above
	 * it. Each must be 0, 1 or 2, otherwise the whole value is replaced by "0".
	 */
	public static ViewerConfig.IntOption BurnModeBurnableTransparency = new ViewerConfig.IntOption("BurnModeBurnableTransparency", 0, new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// Stays null unless both bytes pass the tests below.
			String retval = null;
			// Empty text is logged below and then stored as "0".
			if (ViewerUtil.isEmpty(value) == false) {
				// Only text ViewerUtil.isNumeric accepts reaches the byte test. Non-numeric text
				// falls through to "0" without a log entry, while empty text is logged first.
				if (ViewerUtil.isNumeric(value) == true) {
					// The 0 given to toInt is its fallback; isNumeric has already vetted the text.
					int parsed = ViewerUtil.toInt(value, 0);
					// Example: a parsed 513 (0x0201) gives transprint 1 and transonscreen 2, so
					// "513" is kept. 768 (0x0300) gives transonscreen 3 and is replaced by "0".
					int transprint = parsed & 0xFF;
					// Bits above the second byte are masked away by both tests, so 65536 (0x10000)
					// leaves both levels at 0 and is kept as "65536", not normalised.
					int transonscreen = (parsed & 0xFF00) >> 8;
					// both the low byte and the second byte must be 0, 1 or 2
					if ((transprint == 0) || (transprint == 1) || (transprint == 2))
					{
						if ((transonscreen == 0) || (transonscreen == 1) || (transonscreen == 2)) {
							// The accepted text is stored as written, not as the parsed number.
							retval = value;
						}
					}

				}
			} else {
				jiLogManager.logText(config.name, "Empty value supplied to parameter annotationTypesSemiTransparent"); //$NON-NLS-1$
			}
			// Every rejected or empty value ends up as "0", so this validator never returns null.
			if (retval == null) {
				// The fallback is the string "0".
				retval = new String("0"); //$NON-NLS-1$
			}
			return retval;
		}
	});
	/**
	 * allowBackgroundImageDisableOnPrint and annotationsFadeColorOnThumbnails start true.
	 */
	public static ViewerConfig.BooleanOption allowBackgroundImageDisableOnPrint = new ViewerConfig.BooleanOption("allowBackgroundImageDisableOnPrint", true);
	public static ViewerConfig.BooleanOption annotationsFadeColorOnThumbnails = new ViewerConfig.BooleanOption("annotationsFadeColorOnThumbnails", true);
	public static final ViewerConfig.BooleanOption annotationJSEditWithDefaultEncoding = new ViewerConfig.BooleanOption("annotationJSEditWithDefaultEncoding");
	public static final ViewerConfig.BooleanOption oldThumbsAreaScroller = new ViewerConfig.BooleanOption("oldThumbsAreaScroller");
	public static final ViewerConfig.BooleanOption TiffG3UpdateDefaults = new ViewerConfig.BooleanOption("TiffG3UpdateDefaults", true);
	public static final ViewerConfig.BooleanOption wrapPlainText = new ViewerConfig.BooleanOption("wrapPlainText", true);
	//
	// Set the width of the plain text
	//
	public static final ViewerConfig.IntOption plainTextLineLength = new ViewerConfig.IntOption("plainTextLineLength", 80);
	/**
	 * Default 52, separate from plainTextLineLength's 80.
	 */
	public static final ViewerConfig.IntOption plainTextLogoGraphicLineLength = new ViewerConfig.IntOption("plainTextLogoGraphicLineLength", 52);
	public static final ViewerConfig.BooleanOption annotationDebug = new ViewerConfig.BooleanOption("annotationDebug");
	public static final ViewerConfig.BooleanOption filenetAllowAnnotationsWithLocalFile = new ViewerConfig.BooleanOption("filenetAllowAnnotationsWithLocalFile");
	public static final ViewerConfig.BooleanOption oldAnnotationTests = new ViewerConfig.BooleanOption("oldAnnotationTests");
	public static final ViewerConfig.StringOption buttonResource1 = new ViewerConfig.StringOption("buttonResource1");
	public static final ViewerConfig.StringOption buttonResource2 = new ViewerConfig.StringOption("buttonResource2");
	public static final ViewerConfig.StringOption buttonResource3 = new ViewerConfig.StringOption("buttonResource3");
	public static final ViewerConfig.StringOption buttonResource4 = new ViewerConfig.StringOption("buttonResource4");
	//
	// Possible values are: message, hide (default) and disable.
	//
	public static final ViewerConfig.StringOption burnModeInvalidAnnotationDisplay = new ViewerConfig.StringOption("burnModeInvalidAnnotationDisplay", "hide", new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// Unknown or empty values fall back to "hide" rather than null. Accepted values are
			// stored lowercased, so "Message" becomes "message".
			String retval = "hide"; //$NON-NLS-1$
			// Empty text keeps "hide".
			if (ViewerUtil.isEmpty(value) == false) {
				String lowercaseval = TextUtil.toLowerCase2(value);
				// Only these three words pass. The comparison ignores case, and the stored value
				// is the lowercased text.
				if ((lowercaseval.equals("message") == true) || //$NON-NLS-1$
						(lowercaseval.equals("hide") == true) || //$NON-NLS-1$
						(lowercaseval.equals("disable") == true)) //$NON-NLS-1$
				{
					retval = lowercaseval;
				}
			}
			return retval;
		}
	});
	//
	// The tool initially shown: annotate (default), redact or batch. Not case
	// sensitive.
	//
	public static final ViewerConfig.StringOption initialAnnotationMode = new ViewerConfig.StringOption("initialAnnotationMode", "annotate", new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// Same pattern as burnModeInvalidAnnotationDisplay. "Redact" is stored as "redact",
			// and anything unrecognised or empty becomes "annotate".
			String retval = "annotate"; //$NON-NLS-1$
			// Empty text keeps "annotate".
			if (ViewerUtil.isEmpty(value) == false) {
				String lowercaseval = TextUtil.toLowerCase2(value);
				if ((lowercaseval.equals("annotate") == true) || //$NON-NLS-1$
						(lowercaseval.equals("redact") == true) || //$NON-NLS-1$
						(lowercaseval.equals("batch") == true)) //$NON-NLS-1$
				{
					// The lowercased text is stored.
					retval = lowercaseval;
				}
			}
			return retval;
		}
	});
	public static final ViewerConfig.BooleanOption permitAttachmentInline = new ViewerConfig.BooleanOption("permitAttachmentInline", true);
	public static final ViewerConfig.BooleanOption ignoreDisplayableCharacterCheck = new ViewerConfig.BooleanOption("ignoreDisplayableCharacterCheck", false);
	public static final ViewerConfig.BooleanOption allowResizeAnnotationRotatedDocument = new ViewerConfig.BooleanOption("allowResizeAnnotationRotatedDocument", false);
	public static final ViewerConfig.BooleanOption allowResizeRotatedAnnotation = new ViewerConfig.BooleanOption("allowResizeRotatedAnnotation", false);
	public static final ViewerConfig.BooleanOption hideThumbnailCloseIcon = new ViewerConfig.BooleanOption("hideThumbnailCloseIcon", false);
	public static final ViewerConfig.BooleanOption disableUiGradient = new ViewerConfig.BooleanOption("disableUiGradient", false);
	//
	// Set a theme in the user interface: classic, modern, white, black, or
	// ibmnexus/ibmcn.
	//
	public static final ViewerConfig.StringOption theme = new ViewerConfig.StringOption("theme", "undefined", new Validator()
	{
		@Override
		public String validate(final String value, final Option option, final ViewerConfig config)
		{
			// Set only when the value is not empty.
			String lowercaseval;
			// "undefined" is both the default and the result for any unknown theme, so an invalid
			// theme cannot be told apart from no theme.
			String retval = "undefined"; //$NON-NLS-1$
			if (ViewerUtil.isEmpty(value) == false) {
				lowercaseval = TextUtil.toLowerCase2(value);
				// Four names are stored lowercased as given.
				if ("classic".equals(lowercaseval) //$NON-NLS-1$
						|| ("modern".equals(lowercaseval)) //$NON-NLS-1$
						|| ("white".equals(lowercaseval)) //$NON-NLS-1$
						|| ("black".equals(lowercaseval))) { //$NON-NLS-1$
					retval = lowercaseval;
				} else if ((lowercaseval.equals("ibmnexus")) //$NON-NLS-1$
						|| (lowercaseval.equals("ibmcn"))) { //$NON-NLS-1$
					// The two spellings accepted in this branch are both stored as this single
					// value, so readers need to compare against only one string.
					retval = "ibmcn"; //$NON-NLS-1$
				}
			}
			return retval;
		}
	});
	/**
	 * A boolean separate from the interface string option declared next.
	 */
	public static final ViewerConfig.BooleanOption tabletUIOn = new ViewerConfig.BooleanOption("tabletUIOn", false);
	// Interface type: phone, tablet or desktop.
	public static final ViewerConfig.StringOption interfaceType = new ViewerConfig.StringOption("interface", null, new Validator()
	{
		@Override
		public String validate(final String value, final Option option, final ViewerConfig config)
		{

			// Starts null, so unmatched text is dropped.
			String retval = null;
			// Matching is exact and case-sensitive: "tablet" is kept, while "Tablet" or " tablet"
			// becomes null.
			if ("phone".equals(value) //$NON-NLS-1$
					|| "tablet".equals(value) //$NON-NLS-1$
					|| "desktop".equals(value)) { //$NON-NLS-1$
				// Exact match, so the stored text is one of the three words.
				retval = value;
			}
			return retval;
		}
	});

	/**
	 * openConversation and conversationPath pass null for both default and validator.
	 */
	public static final ViewerConfig.StringOption openConversation = new ViewerConfig.StringOption("openConversation", null, null);
	public static final ViewerConfig.StringOption conversationPath = new ViewerConfig.StringOption("conversationPath", null, null); //$NON-NLS-1$	

	public static final ViewerConfig.BooleanOption tiffg3CheckForMultipleEOLs = new ViewerConfig.BooleanOption("tiffg3CheckForMultipleEOLs", true);
	
	//Annotation toggle option for save mode behavior.	
	public static final AnnotationToggleOption saveModeToggleOption = new AnnotationToggleOption("toggleFromAnnotationSaveModeBehavior", 1);
	
	//Annotation toggle option for burn mode behavior.	
	public static final AnnotationToggleOption burnModeToggleOption = new AnnotationToggleOption("toggleFromAnnotationBurnModeBehavior", 1);
	
	/**
	 * An instance of BurnModeOption, whose default index 0 is "all".
	 */
	public static final BurnModeOption burnModeEditsOption = new BurnModeOption();
	

	/**
	 * Starts at falseIndex, choice "false".
	 */
	public static final MixedBooleanOption annotationsToggleBurnOption = new MixedBooleanOption("annotationsToggleBurn", MixedBooleanOption.falseIndex);
	
	public static final ViewerConfig.BooleanOption noRedactDialog = new ViewerConfig.BooleanOption("noRedactDialog", false);
	
	/**
	 * Both module options pass "always" as the option default and as the validator fallback, so a
	 * rejected value is stored as that same declared default.
	 */
	public static final ViewerConfig.StringOption useAnnotationDefinedModule = new ViewerConfig.StringOption("useAnnotationDefinedModule", "always", new AnnotationDisplayValidator("always"));
	
	/**
	 * Uses its own AnnotationDisplayValidator instance with the same "always" fallback as
	 * useAnnotationDefinedModule.
	 */
	public static final ViewerConfig.StringOption EmailUseAnnotationDefinedModule = new ViewerConfig.StringOption("EmailUseAnnotationDefinedModule", "always", new AnnotationDisplayValidator("always"));

	public static final ViewerConfig.BooleanOption enableSaveButtonAfterModuleVersionChange = new ViewerConfig.BooleanOption("enableSaveButtonAfterModuleVersionChange", false);

	public static final ViewerConfig.BooleanOption migrateAnnotationsOnModuleVersionChange = new ViewerConfig.BooleanOption("migrateAnnotationsOnModuleVersionChange", true);

	public static final ViewerConfig.BooleanOption migrateAnnotationsNotification = new ViewerConfig.BooleanOption("migrateAnnotationsNotification", true);
	
	public static final ViewerConfig.BooleanOption officeEmailInstalled = new ViewerConfig.BooleanOption("officeEmailInstalled", false);	
	
	public static final ViewerConfig.BooleanOption disableAnnotInfo = new ViewerConfig.BooleanOption("disableAnnotInfo", false);
	
	// Out of bounds annotation action: topofpage or bottomofpage (default).
	public static final ViewerConfig.StringOption filterOutOfBoundsAnnotationAction = new ViewerConfig.StringOption("filterOutOfBoundsAnnotationAction", "bottomofpage", new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// "TopOfPage" is stored as "topofpage". Any other value, or none, gives
			// "bottomofpage".
			String retval = "bottomofpage"; //$NON-NLS-1$
			// Empty text keeps "bottomofpage".
			if (ViewerUtil.isEmpty(value) == false) {
				String lowercaseval = TextUtil.toLowerCase2(value);
				if ((lowercaseval.equals("topofpage") == true) || //$NON-NLS-1$
						(lowercaseval.equals("bottomofpage") == true)) //$NON-NLS-1$
				{
					// Stored lowercased.
					retval = lowercaseval;
				}
			}
			return retval;
		}
	});

	public static final ViewerConfig.BooleanOption burnUneditableAnnotations = new ViewerConfig.BooleanOption("burnUneditableAnnotations", true);
	
	public static final ViewerConfig.BooleanOption continuousPageView = new ViewerConfig.BooleanOption("continuousPageView", false);
	
	/**
	 * The three delimiter defaults are ":", "," and "=" with no validators.
	 */
	public static final ViewerConfig.StringArrayOption annotationSubstitution = new ViewerConfig.StringArrayOption("annotationSubstitution");
	public static final ViewerConfig.StringOption annotationSubstitutionDelimiter1 = new ViewerConfig.StringOption("annotationSubstitutionDelimiter1", ":");
	public static final ViewerConfig.StringOption annotationSubstitutionDelimiter2 = new ViewerConfig.StringOption("annotationSubstitutionDelimiter2", ",");
	public static final ViewerConfig.StringOption annotationSubstitutionDelimiter3 = new ViewerConfig.StringOption("annotationSubstitutionDelimiter3", "=");

	public static final ViewerConfig.StringOption annotationTemplateValuesFile = new ViewerConfig.StringOption("annotationTemplateValuesFile");
	
	/**
	 * Default 32 with no validator.
	 */
	public static final ViewerConfig.IntOption excelMemoryLimit = new ViewerConfig.IntOption("excelMemoryLimit", 32);
	
	public static final ViewerConfig.BooleanOption excelHiddenCellsSupport = new ViewerConfig.BooleanOption("excelHiddenCellsSupport", false);
	/**
	 * Starts at prefIndex, "pref", independent of excelHiddenCellsSupport above.
	 */
	public static final PrefHideShowOption excelHiddenCellsOption = new PrefHideShowOption("excelHiddenCells", PrefHideShowOption.prefIndex);
	
	public static final ViewerConfig.BooleanOption excelDebug = new ViewerConfig.BooleanOption("excelDebug", false);

	public static final ViewerConfig.BooleanOption filterJavascriptEvents = new ViewerConfig.BooleanOption("filterJavascriptEvents", false);

	public static final ViewerConfig.BooleanOption routeHtmlDefaultBrowser = new ViewerConfig.BooleanOption("routeHtmlDefaultBrowser", false);
	
	public static final ViewerConfig.BooleanOption tiffPhotometricGreyscaleFix = new ViewerConfig.BooleanOption("tiffPhotometricGreyscaleFix", true);
	
	public static final ViewerConfig.BooleanOption allowAnnotationReverseRedaction = new ViewerConfig.BooleanOption("allowAnnotationReverseRedaction");
	
	// Comma separated annotation types that may be re-enabled: RULER, ANGLE, SQUARE, CIRCLE
	public static final ViewerConfig.StringOption overridenDisabledAnnotations = new ViewerConfig.StringOption("overridenDisabledAnnotations", "", new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// Stays empty when nothing is accepted.
			String retVal = "";
			
			// Empty input returns "" without splitting.
			if (ViewerUtil.isEmpty(value) == false) 
			{
				// Only commas separate entries. Each entry is uppercased and trimmed, so " ruler,
				// Circle " is accepted as RULER and CIRCLE.
				String annotTypes[] = value.split(",");
				
				// process annotation type sequentially (ignore if not permitted)
				for (int i = 0;  i < annotTypes.length; i++) 
				{
					// Uppercased before trimming.
					String annotType = ViewerUtil.toUpperCase(annotTypes[i]).trim();
					// Only four names pass.
					if ( (annotType.equals("RULER")) || (annotType.equals("ANGLE")) || (annotType.equals("SQUARE")) || (annotType.equals("CIRCLE")) ){
						// Accepted types are joined with a comma and a space, unlike the bare
						// commas of the input. "ruler,box,circle" stores "RULER, CIRCLE" and logs
						// BOX in its uppercased form.
						retVal += annotType + ", "; 
					} else {
						// The log shows the uppercased, trimmed entry rather than the text as
						// written.
						jiLogManager.logText(config.name, "Invalid value specified for " + option.getName() + ": " + annotType);
					}				
				}
			}
			// Drops the separator left after the last accepted type. If nothing was accepted, the
			// result stays an empty string.
			if (retVal.endsWith(", "))
				retVal = retVal.substring(0, retVal.length() - 2);
			
			// Returns "" when no entry passed.
			return retVal; 
		}
		
	});

	/**
	 * viewOneServerCheck starts true and viewOneServerCheckRetry defaults to 1.
	 */
	public static final ViewerConfig.BooleanOption viewOneServerCheck= new ViewerConfig.BooleanOption("viewOneServerCheck", true);
	public static final ViewerConfig.IntOption viewOneServerCheckRetry= new ViewerConfig.IntOption("viewOneServerCheckRetry", 1);
	
	/**
	 * Two string array options, redactAllowMimeType and redactDenyMimeType, with no validators.
	 */
	public static final ViewerConfig.StringArrayOption redactAllowMimeType = new ViewerConfig.StringArrayOption("redactAllowMimeType");
	public static final ViewerConfig.StringArrayOption redactDenyMimeType = new ViewerConfig.StringArrayOption("redactDenyMimeType");

	public static final ViewerConfig.BooleanOption allowLocalFileRedact= new ViewerConfig.BooleanOption("allowLocalFileRedact");
	/**
	 * An instance of JavaPrintBandingOption, default "always".
	 */
	public static final JavaPrintBandingOption javaPrintBanding = new JavaPrintBandingOption();
	public static final ViewerConfig.BooleanOption tiffLowOrderBytePalette = new ViewerConfig.BooleanOption("tiffLowOrderBytePalette", true);
	public static final ViewerConfig.BooleanOption escapeCallbackParams = new ViewerConfig.BooleanOption("escapeCallbackParams", true);
	public static final ViewerConfig.StringOption docId = new ViewerConfig.StringOption("docId");
	public static final ViewerConfig.BooleanOption filenetcoldNoBackgroundHeight = new ViewerConfig.BooleanOption("filenetcoldNoBackgroundHeight", true);
	public static final ViewerConfig.BooleanOption annotationSaveIgnoreNonSaved = new ViewerConfig.BooleanOption("annotationSaveIgnoreNonSaved", true);
	public static final ViewerConfig.BooleanOption singlePageLayout = new ViewerConfig.BooleanOption("singlePageLayout", true);
	public static final ViewerConfig.BooleanOption emailIgnoreEmbeddedXML = new ViewerConfig.BooleanOption("emailIgnoreEmbeddedXML", true);
	public static final ViewerConfig.BooleanOption toolbarPager = new ViewerConfig.BooleanOption("toolbarPager", true);
	public static final ViewerConfig.BooleanOption scrollbarPager = new ViewerConfig.BooleanOption("scrollbarPager", false);
	public static final ViewerConfig.BooleanOption discreetScrollbars = new ViewerConfig.BooleanOption("discreetScrollbars", true);
	public static final ViewerConfig.BooleanOption floatingThumbs = new ViewerConfig.BooleanOption("floatingThumbs", false);
	public static final ViewerConfig.BooleanOption integratedThumbs = new ViewerConfig.BooleanOption("integratedThumbs", false);
	/**
	 * Two ViewModeOption instances with separate names and both default "fullpage".
	 */
	public static final ViewModeOption viewMode = new ViewModeOption("viewmode");
	public static final ViewModeOption nwViewMode = new ViewModeOption("nwviewmode");
	/**
	 * Default -1 with no validator.
	 */
	public static final ViewerConfig.IntOption toolbarSize = new ViewerConfig.IntOption("toolbarSize", -1);
	public static final ViewerConfig.BooleanOption enableFontSubstitutionWarning = new ViewerConfig.BooleanOption("enableFontSubstitutionWarning", false);
	/**
	 * 5242880 is 5 * 1024 * 1024.
	 */
	public static final ViewerConfig.IntOption javaprintBandBufferSize = new ViewerConfig.IntOption("javaprintBandBufferSize", 5242880);
	public static final ViewerConfig.BooleanOption fullScreenToggle = new ViewerConfig.BooleanOption("fullScreenToggle", false);
	public static final ViewerConfig.BooleanOption fitScreenTablet = new ViewerConfig.BooleanOption("fitScreenTablet", true);
	public static final ViewerConfig.BooleanOption fitScreenDesktop = new ViewerConfig.BooleanOption("fitScreenDesktop", false);
	/**
	 * A colour option with a null default.
	 */
	public static final ViewerConfig.ColorOption backColor = new ViewerConfig.ColorOption("backColor", null);
	/**
	 * ScaleOption and EnhanceModeOption instances with the defaults their classes set.
	 */
	public static final ScaleOption scale = new ScaleOption();
	public static final EnhanceModeOption enhanceMode = new EnhanceModeOption();
	public static final ViewerConfig.BooleanOption filetypeImprovedUnlicensedCheck = new ViewerConfig.BooleanOption("filetypeImprovedUnlicensedCheck", true);
	public static final ViewerConfig.IntOption uvTextDirectionMethod = new ViewerConfig.IntOption("uvTextDirectionMethod", 0);
	public static final ViewerConfig.BooleanOption annotationTextAlignment = new ViewerConfig.BooleanOption("annotationTextAlignment", true);
	public static final ViewerConfig.BooleanOption filenetAnnotationTextAlignment = new ViewerConfig.BooleanOption("filenetAnnotationTextAlignment");
	public static final ViewerConfig.IntOption docOpenTimeout = new ViewerConfig.IntOption("docOpenTimeout", 300, null);
	public static final ViewerConfig.BooleanOption TextAnnotationNoLineTransparentFillColor = new ViewerConfig.BooleanOption("TextAnnotationNoLineTransparentFillColor");
	public static final ViewerConfig.BooleanOption docnLoadOnce = new ViewerConfig.BooleanOption("docnLoadOnce", true);
	public static final ViewerConfig.BooleanOption annotationAutoBurnPromptOnClose = new ViewerConfig.BooleanOption("annotationAutoBurnPromptOnClose", true);
	public static final ViewerConfig.BooleanOption annotationAutoBurnOnClose = new ViewerConfig.BooleanOption("annotationAutoBurnOnClose");
	/**
	 * Starts at offIndex, the first position in the SystemColorsOption choice list.
	 */
	public static final SystemColorsOption useSystemColors = new SystemColorsOption("useSystemColors", SystemColorsOption.offIndex);
	public static final ViewerConfig.BooleanOption enableOfficeToPDFRedaction = new ViewerConfig.BooleanOption("enableOfficeToPDFRedaction", false);
	public static final ViewerConfig.BooleanOption saveOfficeToPDF = new ViewerConfig.BooleanOption("saveOfficeToPDF", false);
	public static final ViewerConfig.BooleanOption initialFocus = new ViewerConfig.BooleanOption("initialFocus", true);
	public static final ViewerConfig.BooleanOption enablePDFTextExtraction = new ViewerConfig.BooleanOption("enablePDFTextExtraction", true);
	public static final ViewerConfig.BooleanOption viewHTML = new ViewerConfig.BooleanOption("viewHTML", false);
	public static final ViewerConfig.BooleanOption viewRTF = new ViewerConfig.BooleanOption("viewRTF", false);
	public static final ViewerConfig.BooleanOption fireOpenDocEventOnError = new ViewerConfig.BooleanOption("fireOpenDocEventOnError");
	public static final ViewerConfig.BooleanOption imageToolbarCollapsed = new ViewerConfig.BooleanOption("imageToolbarCollapsed,imageToolbarFolded", false);
	public static final ViewerConfig.BooleanOption viewToolbarCollapsed = new ViewerConfig.BooleanOption("viewToolbarCollapsed,viewToolbarFolded", false);
	public static final ViewerConfig.BooleanOption annotationToolbarCollapsed = new ViewerConfig.BooleanOption("annotationToolbarCollapsed", false);
	/**
	 * Starts at autoIndex, "auto".
	 */
	public static final OrientationOption toolbarOrientation = new OrientationOption("toolbarOrientation", OrientationOption.autoIndex);
	public static final ViewerConfig.BooleanOption filenetNoteIdZOrderFix = new ViewerConfig.BooleanOption("filenetNoteIdZOrderFix", true);
	public static final ViewerConfig.BooleanOption eventHandlerJSON = new ViewerConfig.BooleanOption("eventHandlerJSON", true);
	public static final ViewerConfig.BooleanOption thumbsSearchEnabled = new ViewerConfig.BooleanOption("thumbsSearchEnabled", true);
	public static final ViewerConfig.BooleanOption annotationServerRender = new ViewerConfig.BooleanOption("annotationServerRender", false);
	public static final ViewerConfig.BooleanOption copyAnnotationTemplateAcrossPages = new ViewerConfig.BooleanOption("copyAnnotationTemplateAcrossPages", true);
	public static final ViewerConfig.BooleanOption reEnableTextAnnotClipping = new ViewerConfig.BooleanOption("reEnableTextAnnotClipping", false);
	public static final ViewerConfig.BooleanOption quickNavigateView = new ViewerConfig.BooleanOption("quickNavigateView", true);
	public static final ViewerConfig.BooleanOption quickNavViewOnTouchOnly = new ViewerConfig.BooleanOption("quickNavViewOnTouchOnly", false);
	public static final ViewerConfig.BooleanOption filenetAllowWangAnnotationSave = new ViewerConfig.BooleanOption("filenetAllowWangAnnotationSave");
	public static final ViewerConfig.BooleanOption allowDocumentFontSubstitutions = new ViewerConfig.BooleanOption("allowDocumentFontSubstitutions", true);
	//
	// Values that are missing, invalid or not positive fall back to 30000
	//
	public static final ViewerConfig.IntOption watchdogWait = new ViewerConfig.IntOption("watchdogWait", 130000, new ViewerConfig.Validator()
	{
		// The option's own default is 130000, while a supplied value that fails to parse or is not
		// positive becomes 30000, so an unset option and a bad value end up different.
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// 30000 is passed as the parse default, and the check below replaces zero or negative
			// results with it, so the stored value is always a positive number.
			int wait = TextUtil.parseIntOrDefault(value, 30000);
			// A zero or negative result is replaced too.
			if (wait <= 0) {
				wait = 30000;
			}
			// Stored as the parsed number, not the text.
			return Integer.toString(wait);
		}
	});
	public static final ViewerConfig.BooleanOption officeAdditionalFontsSupplied = new ViewerConfig.BooleanOption("officeAdditionalFontsSupplied", false);
	public static final ViewerConfig.BooleanOption renderOLEinEmail = new ViewerConfig.BooleanOption("renderOLEinEmail", false);
	public static final ViewerConfig.BooleanOption customEmailImageRender = new ViewerConfig.BooleanOption("customEmailImageRender", false);
	public static final ViewerConfig.IntOption clearImageDelay = new ViewerConfig.IntOption("clearImageDelay", 500);
	public static final ViewerConfig.BooleanOption queueNetworkRequests = new ViewerConfig.BooleanOption("queueNetworkRequests", true);
	public static final ViewerConfig.BooleanOption retryNetworkRequests = new ViewerConfig.BooleanOption("retryNetworkRequests", true);
	/**
	 * Default 5000 with no validator.
	 */
	public static final ViewerConfig.IntOption offlineDetectionTimeout = new ViewerConfig.IntOption("offlineDetectionTimeout", 5000);
	/**
	 * Six concurrent requests by default, and two for thumbnails on the next line.
	 */
	public static final ViewerConfig.IntOption concurrentNetworkRequests = new ViewerConfig.IntOption("concurrentNetworkRequests", 6);
	public static final ViewerConfig.IntOption concurrentThumbnailNetworkRequests = new ViewerConfig.IntOption("concurrentThumbnailNetworkRequests", 2);
	public static final ViewerConfig.BooleanOption platformIndependentPdfUseCustomRenderer = new ViewerConfig.BooleanOption("platformIndependentPdfUseCustomRenderer", true);
	public static final ViewerConfig.BooleanOption enableJavaPdfDownsampling = new ViewerConfig.BooleanOption("enableJavaPdfDownsampling", false);
	public static final ViewerConfig.BooleanOption platformIndependentPdfUseCustomRendererAlways = new ViewerConfig.BooleanOption("platformIndependentPdfUseCustomRendererAlways", true);
	public static final ViewerConfig.BooleanOption platformIndependentPdfUseCustomDecoder = new ViewerConfig.BooleanOption("platformIndependentPdfUseCustomDecoder", true);
	public static final ViewerConfig.BooleanOption JRE6SlowSupport = new ViewerConfig.BooleanOption("JRE6SlowSupport", false);
	//
	// The absolute ratio must lie above 1 and up to 1200, otherwise 0 is used
	//
	public static final ViewerConfig.IntOption JPEGAllowableXYRatio = new ViewerConfig.IntOption("JPEGAllowableXYRatio", 50, new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// 50 is passed as the parse default, matching the option default. Zero passes through
			// as 0, and any other value is made positive first, so a parsed -75 becomes 75.
			int ratio = TextUtil.parseIntOrDefault(value, 50);
			// Zero skips the range check.
			if (ratio != 0) {
				// A negative number is made positive.
				ratio = Math.abs(ratio);
				// After the absolute value is taken, 1 and anything above 1200 are replaced by 0.
				// "1" gives 0, "1200" is kept and "1201" gives 0, so 0 is both a legal setting and
				// the rejection result.
				if (ratio <= 1 || ratio > 1200) {
					// Out-of-range values become 0.
					ratio = 0;
				}
			}
			// The number is stored, not the text.
			return Integer.toString(ratio);
		}
	});
	public static final ViewerConfig.IntOption JavaPdfMaxDibBandMemory = new ViewerConfig.IntOption("JavaPdfMaxDibBandMemory", 4194304, new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// Text that does not parse gives 4194304.
			int memory = TextUtil.parseIntOrDefault(value, 4194304);
			// 5120 is a floor, not a rejection. "1000" is raised to 5120, while the default
			// 4194304 is 4 * 1024 * 1024.
			if (memory < 5120) {
				// Raised to the floor.
				memory = 5120;
			}
			// The number is stored, not the text.
			return Integer.toString(memory);
		}
	});
	public static final ViewerConfig.BooleanOption MemoryImageCustomRaster = new ViewerConfig.BooleanOption("MemoryImageCustomRaster", false);
	/**
	 * The 20000000 default equals the validator's parse fallback below.
	 */
	public static final ViewerConfig.LongOption EmbeddedImageMaxBufferSize = new ViewerConfig.LongOption("EmbeddedImageMaxBufferSize", 20000000L, new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// Long.parseLong throws NumberFormatException for null and for non-numeric text alike,
			// so both keep the 20000000 starting value.
			long size = 20000000L;
			// A parse failure keeps 20000000.
			try {
				// Values past the long range also fail to parse.
				size = Long.parseLong(value);
			} catch (NumberFormatException e) {
			}
			// Values under 4194304 (4 * 1024 * 1024) are raised to it, so "1000000" is stored as
			// "4194304". Larger values are kept as parsed.
			if (size < 4194304L) {
				// Raised to the floor.
				size = 4194304L;
			}
			// The number is stored, not the text.
			return Long.toString(size);
		}
	});
	/**
	 * The parameter name "8BitconvertTo24Bit" begins with a digit, which a Java field name cannot,
	 * so the field is named eightBitConvertTo24Bit.
	 */
	public static final ViewerConfig.BooleanOption eightBitConvertTo24Bit = new ViewerConfig.BooleanOption("8BitconvertTo24Bit");
	public static final ViewerConfig.BooleanOption localhostLocalFile = new ViewerConfig.BooleanOption("localhostLocalFile");
	public static final ViewerConfig.BooleanOption modifyAnnotsFileNet = new ViewerConfig.BooleanOption("modifyAnnotsFileNet");
	public static final ViewerConfig.IntOption retrievalMode = new ViewerConfig.IntOption("retrievalMode", 0);
	/**
	 * The default is a fixed query string with no validator.
	 */
	public static final ViewerConfig.StringOption retrievalModeValuePair = new ViewerConfig.StringOption("retrievalModeValuePair", "&transient=getpagecount::true");
	public static final ViewerConfig.BooleanOption PDFPreScan = new ViewerConfig.BooleanOption("PDFPreScan", false);
	public static final ViewerConfig.BooleanOption PDFMissingFontResourcesWarning = new ViewerConfig.BooleanOption("PDFMissingFontResourcesWarning", true);
	public static final ViewerConfig.BooleanOption PDFfontResourcesSupplied = new ViewerConfig.BooleanOption("PDFfontResourcesSupplied", false);
	public static final ViewerConfig.StringOption PDFfontResourcesIndex = new ViewerConfig.StringOption("PDFfontResourcesIndex");
	public static final ViewerConfig.StringOption TemporaryFileConfiguration = new ViewerConfig.StringOption("TemporaryFileConfiguration");
	public static final ViewerConfig.BooleanOption dockedContextMenu = new ViewerConfig.BooleanOption("dockedContextMenu", false);
	public static final ViewerConfig.BooleanOption areaZoomSticky = new ViewerConfig.BooleanOption("areaZoomSticky", true);
	public static final ViewerConfig.BooleanOption areaZoomEnabled = new ViewerConfig.BooleanOption("areaZoomEnabled", true);
	public static final ViewerConfig.BooleanOption areaCropSticky = new ViewerConfig.BooleanOption("areaCropSticky", true);
	public static final ViewerConfig.BooleanOption areaCrop = new ViewerConfig.BooleanOption("areaCrop", true);
	public static final ViewerConfig.BooleanOption savePageAlwaysOutputTIFF = new ViewerConfig.BooleanOption("savePageAlwaysOutputTIFF", true);
	public static final ViewerConfig.BooleanOption oldFilterAbortCheck = new ViewerConfig.BooleanOption("oldFilterAbortCheck", false);
	public static final ViewerConfig.BooleanOption virtualReduceTraffic = new ViewerConfig.BooleanOption("virtualReduceTraffic", false);
	public static final ViewerConfig.BooleanOption allowStreamingFontSubstitutions = new ViewerConfig.BooleanOption("allowStreamingFontSubstitutions", true);
	public static final ViewerConfig.BooleanOption allowRedactionFontSubstitutions = new ViewerConfig.BooleanOption("allowRedactionFontSubstitutions", false);
	public static final ViewerConfig.BooleanOption allowConversionFontSubstitutions = new ViewerConfig.BooleanOption("allowConversionFontSubstitutions", true);
	public static final ViewerConfig.BooleanOption allowOTFFonts = new ViewerConfig.BooleanOption("allowOTFFonts", true);
	public static final ViewerConfig.BooleanOption textSelectionLineMode = new ViewerConfig.BooleanOption("textSelectionLineMode", false);
	/**
	 * Alpha 150 of 255 makes the default selection colour about 59 percent opaque. The other
	 * ColorOption defaults here are built from RGB colours and are fully opaque.
	 */
	public static final ViewerConfig.ColorOption textSelectionColor = new ViewerConfig.AlphaColorOption("textSelectionColor", new Color(105, 105, 105, 150));
	/**
	 * Starts true with no validator.
	 */
	public static final ViewerConfig.BooleanOption animateTransforms = new ViewerConfig.BooleanOption("animateTransforms", true);
	public static final ViewerConfig.BooleanOption filenetIgnoreIndividualAnnotationItemErrors = new ViewerConfig.BooleanOption("filenetIgnoreIndividualAnnotationItemErrors", true);
	/**
	 * Hidden flag with no argument.
	 */
	public static final ViewerConfig.HiddenBooleanOption annotationItemErrorFlag = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.StringOption eventHandler = new ViewerConfig.StringOption("eventHandler");
	public static final ViewerConfig.StringOption eventInterest = new ViewerConfig.StringOption("eventInterest");
	public static final ViewerConfig.StringOption annotationPostPrefix = new ViewerConfig.StringOption("annotationPostPrefix");
	public static final ViewerConfig.StringOption annotationSavePost = new ViewerConfig.StringOption("annotationSavePost");
	public static final ViewerConfig.StringOption annotationSaveServlet = new ViewerConfig.StringOption("annotationSaveServlet");
	public static final ViewerConfig.StringOption userId = new ViewerConfig.StringOption("userId");
	public static final ViewerConfig.BooleanOption userAdmin = new ViewerConfig.BooleanOption("userAdmin");
	public static final ViewerConfig.StringOption language = new ViewerConfig.StringOption("language");
	/**
	 * Default 1 with no validator.
	 */
	public static final ViewerConfig.IntOption pageNumber = new ViewerConfig.IntOption("pageNumber", 1);
	public static final ViewerConfig.BooleanOption fileButtons = new ViewerConfig.BooleanOption("fileButtons", true);
	public static final ViewerConfig.BooleanOption fileButtonOpen = new ViewerConfig.BooleanOption("fileButtonOpen", true);
	public static final ViewerConfig.BooleanOption fileButtonClose = new ViewerConfig.BooleanOption("fileButtonClose", true);
	public static final ViewerConfig.BooleanOption fileButtonSave = new ViewerConfig.BooleanOption("fileButtonSave", true);
	public static final ViewerConfig.BooleanOption pageButtons = new ViewerConfig.BooleanOption("pageButtons", true);
	public static final ViewerConfig.BooleanOption imageButtons = new ViewerConfig.BooleanOption("imageButtons", true);
	public static final ViewerConfig.BooleanOption displayDocButtons = new ViewerConfig.BooleanOption("displayDocButtons", true);
	public static final ViewerConfig.StringOption visibleImageButtons = new ViewerConfig.StringOption("visibleImageButtons");
	public static final ViewerConfig.BooleanOption invertButtons = new ViewerConfig.BooleanOption("invertButtons", true);
	public static final ViewerConfig.BooleanOption flipOptions = new ViewerConfig.BooleanOption("flipOptions");
	public static final ViewerConfig.BooleanOption zoom100Options = new ViewerConfig.BooleanOption("zoom100Options", true);
	public static final ViewerConfig.BooleanOption printButtons = new ViewerConfig.BooleanOption("printButtons", true);
	public static final ViewerConfig.BooleanOption printToPdfVirtual = new ViewerConfig.BooleanOption("printToPdfVirtual", true);
	public static final ViewerConfig.BooleanOption printToServerVirtual = new ViewerConfig.BooleanOption("printToServerVirtual", false);
	public static final ViewerConfig.BooleanOption newWindowButtons = new ViewerConfig.BooleanOption("newWindowButtons", true);
	public static final ViewerConfig.BooleanOption viewButtons = new ViewerConfig.BooleanOption("viewButtons", true);
	public static final ViewerConfig.StringOption viewButtonsDetail = new ViewerConfig.StringOption("viewButtonsDetail");
	/**
	 * Starts at "unset".
	 */
	public static final TriStateOption allButtons = new TriStateOption("allButtons");
	public static final ViewerConfig.BooleanOption javaClipboard = new ViewerConfig.BooleanOption("javaClipboard", true);
	public static final ViewerConfig.BooleanOption allowAnnotationAutomaticLoading = new ViewerConfig.BooleanOption("allowAnnotationAutomaticLoading", true);
	public static final ViewerConfig.BooleanOption priorityQueueNetworkRequests = new ViewerConfig.BooleanOption("priorityQueueNetworkRequests", true);
	public static final ViewerConfig.BooleanOption thumbnailGenerationWaitForStop = new ViewerConfig.BooleanOption("thumbnailGenerationWaitForStop", true);
	public static final ViewerConfig.BooleanOption autoRotatePrintedPages = new ViewerConfig.BooleanOption("autoRotatePrintedPages", false);
	public static final ViewerConfig.BooleanOption httpUseContentLengthOnly = new ViewerConfig.BooleanOption("httpUseContentLengthOnly", true);
	public static final ViewerConfig.BooleanOption HttpTestAllNonSuccessStatusCodes = new ViewerConfig.BooleanOption("HttpTestAllNonSuccessStatusCodes", true);
	public static final ViewerConfig.BooleanOption enableAttachmentRedaction = new ViewerConfig.BooleanOption("enableAttachmentRedaction", false);
	public static final ViewerConfig.BooleanOption filenetcoldIgnoreTabs = new ViewerConfig.BooleanOption("filenetcoldIgnoreTabs", true);
	/**
	 * Four string array options, bar1Button to bar4Button, with no validators.
	 */
	public static final ViewerConfig.StringArrayOption bar1Button = new ViewerConfig.StringArrayOption("bar1Button");
	public static final ViewerConfig.StringArrayOption bar2Button = new ViewerConfig.StringArrayOption("bar2Button");
	public static final ViewerConfig.StringArrayOption bar3Button = new ViewerConfig.StringArrayOption("bar3Button");
	public static final ViewerConfig.StringArrayOption bar4Button = new ViewerConfig.StringArrayOption("bar4Button");
	public static final ViewerConfig.BooleanOption threadPooling = new ViewerConfig.BooleanOption("threadPooling", true);
	public static final ViewerConfig.IntOption httpReadTimeout = new ViewerConfig.IntOption("httpReadTimeout", 60000);
	public static final ViewerConfig.IntOption RedactionHttpReadTimeout = new ViewerConfig.IntOption("RedactionHttpReadTimeout", 60000);
	public static final ViewerConfig.BooleanOption emailModuleEncodeHtmlEntities = new ViewerConfig.BooleanOption("emailModuleEncodeHtmlEntities");
	/**
	 * Defaults to "round".
	 */
	public static final MagnifierShapeOption magnifierShape = new MagnifierShapeOption();
	public static final ViewerConfig.BooleanOption magnifierCrosshair = new ViewerConfig.BooleanOption("magnifierCrosshair");
	public static final ViewerConfig.BooleanOption magoptions = new ViewerConfig.BooleanOption("magoptions", true);
	public static final ViewerConfig.BooleanOption disableFixNativeFocusHandler = new ViewerConfig.BooleanOption("disableFixNativeFocusHandler");
	/**
	 * 1024000 is 1000 * 1024, slightly under 1024 * 1024.
	 */
	public static final ViewerConfig.IntOption imageDecodeMemoryLimit = new ViewerConfig.IntOption("imageDecodeMemoryLimit", 1024000);
	public static final ViewerConfig.BooleanOption forceOptimizeForPerformancePDFOnOpen = new ViewerConfig.BooleanOption("forceOptimizeForPerformancePDFOnOpen", false);
	public static final ViewerConfig.BooleanOption extendedISredaction = new ViewerConfig.BooleanOption("extendedISredaction");
	public static final ViewerConfig.BooleanOption gsImageOverridePalette = new ViewerConfig.BooleanOption("gsImageOverridePalette", false);
	public static final ViewerConfig.BooleanOption allowJpegTiles = new ViewerConfig.BooleanOption("allowJpegTiles");
	public static final ViewerConfig.IntOption jpegCompressionPercent = new ViewerConfig.IntOption("jpegCompressionPercent");
	/**
	 * 52428800 is 50 * 1024 * 1024.
	 */
	public static final ViewerConfig.IntOption maxMemoryFor24bitConversion = new ViewerConfig.IntOption("maxMemoryFor24bitConversion", 52428800);
	public static final ViewerConfig.BooleanOption processNoCache = new ViewerConfig.BooleanOption("processNoCache", false);
	/**
	 * 16777216 is 16 * 1024 * 1024, the same figure as the maxMemoryForOptimizedDrawBand default.
	 */
	public static final ViewerConfig.IntOption maxMemoryPerEmbeddedImage = new ViewerConfig.IntOption("maxMemoryPerEmbeddedImage", 16777216);
	public static final ViewerConfig.BooleanOption usejiDocumentEmbeddedImageDecoder = new ViewerConfig.BooleanOption("usejiDocumentEmbeddedImageDecoder");
	public static final ViewerConfig.BooleanOption renderJpegViaDisk = new ViewerConfig.BooleanOption("renderJpegViaDisk");
	public static final ViewerConfig.BooleanOption renderFromDib = new ViewerConfig.BooleanOption("renderFromDib", true);
	public static final ViewerConfig.BooleanOption optimizedEmbeddedImageDecoderPlotter = new ViewerConfig.BooleanOption("optimizedEmbeddedImageDecoderPlotter", true);
	/**
	 * 33554432 is 32 * 1024 * 1024.
	 */
	public static final ViewerConfig.IntOption jpegDecodeBandSize = new ViewerConfig.IntOption("jpegDecodeBandSize", 33554432);
	public static final ViewerConfig.IntOption maxMemoryForOptimizedDrawBand = new ViewerConfig.IntOption("maxMemoryForOptimizedDrawBand", 16777216);
	public static final ViewerConfig.IntOption lineBytesTrigger = new ViewerConfig.IntOption("lineBytesTrigger", -1);
	public static final ViewerConfig.BooleanOption annotationAllowHideAll = new ViewerConfig.BooleanOption("annotationAllowHideAll", false);
	/**
	 * Parameter names use css_ with an underscore, while the field names are camel case.
	 */
	public static final ViewerConfig.StringOption cssMessageHeader = new ViewerConfig.StringOption("css_messageHeader");
	public static final ViewerConfig.StringOption cssMessageHeaderTitle = new ViewerConfig.StringOption("css_messageHeaderTitle");
	public static final ViewerConfig.StringOption cssMessageHeaderData = new ViewerConfig.StringOption("css_messageHeaderData");
	public static final ViewerConfig.BooleanOption javaPdfAllowMaskHandling = new ViewerConfig.BooleanOption("javaPdfAllowMaskHandling", true);
	public static final ViewerConfig.StringOption imageStampResourceContext = new ViewerConfig.StringOption("imageStampResourceContext");
	public static final ViewerConfig.StringOption codebaseContext = new ViewerConfig.StringOption("codebaseContext");
	public static final ViewerConfig.StringArrayOption customAppParameter = new ViewerConfig.StringArrayOption("customAppParameter");
	public static final ViewerConfig.BooleanOption excelCalculateFormulae = new ViewerConfig.BooleanOption("excelCalculateFormulae", false);
	public static final ViewerConfig.BooleanOption forceObscuredImageData = new ViewerConfig.BooleanOption("forceObscuredImageData", false);
	public static final ViewerConfig.BooleanOption RedactionPolling = new ViewerConfig.BooleanOption("RedactionPolling", true);
	public static final ViewerConfig.BooleanOption interactiveViews = new ViewerConfig.BooleanOption("interactiveViews");
	public static final ViewerConfig.BooleanOption allowRetrievalText = new ViewerConfig.BooleanOption("allowRetrievalText", true);
	public static final ViewerConfig.BooleanOption PDFfontAliasesSupplied = new ViewerConfig.BooleanOption("PDFfontAliasesSupplied", false);
	public static final ViewerConfig.BooleanOption statusBar = new ViewerConfig.BooleanOption("statusBar", true);
	//
	// Only renderers 1 and 2 are accepted, otherwise the default is kept
	//
	public static final ViewerConfig.IntOption emailRenderer = new ViewerConfig.IntOption("emailRenderer", 1, new ViewerConfig.Validator()
	{
		@Override
		public String validate(final String value, final ViewerConfig.Option option, final ViewerConfig config)
		{
			// Starts from the option's own default string, so a rejected renderer leaves that
			// default instead of null.
			String retval = ((ViewerConfig.IntOption) option).getDefaultText();
			// The default is kept unless parsing succeeds with 1 or 2.
			try {
				// Null and non-numeric text throw, and the catch logs them.
				int renderer = Integer.parseInt(value);
				// Only 1 and 2 pass. "3" falls back to the default silently.
				if (renderer == 1 || renderer == 2) {
					// The text as written is stored.
					retval = value;
				}
			} catch (Exception e) {
				// Text parseInt rejects, including null, ends here: it is logged through
				// handleException and the default is kept.
				jiLogManager.handleException(null, e);
			}
			// Returns the default text or the accepted value.
			return retval;
		}
	});
	/**
	 * Starts true and sits in conversionOptions? No: conversionOptions lists emailRenderer,
	 * listEmailAttachmentsInHeader and allowConversionFontSubstitutions only.
	 */
	public static final ViewerConfig.BooleanOption convertDocumentsBeforeRedaction = new ViewerConfig.BooleanOption("convertDocumentsBeforeRedaction", true);
	/**
	 * Static fields are initialized in textual order, so every option listed here must be declared
	 * above this line. An option declared below would still be null when this array is built, and
	 * the array would silently hold a null entry.
	 */
	public static final ViewerConfig.Option[] conversionOptions = { emailRenderer, listEmailAttachmentsInHeader, allowConversionFontSubstitutions };
	/**
	 * Declared after conversionOptions and not listed in it.
	 */
	public static final ViewerConfig.BooleanOption convertAttachmentsBeforeRedaction = new ViewerConfig.BooleanOption("convertAttachmentsBeforeRedaction", false);
	public static final ViewerConfig.BooleanOption forceStreamingForRedaction = new ViewerConfig.BooleanOption("forceStreamingForRedaction", false);
	public static final ViewerConfig.BooleanOption forceStreamingForEmailRedaction = new ViewerConfig.BooleanOption("forceStreamingForEmailRedaction", true);
	public static final ViewerConfig.BooleanOption complexBreakLineMethod = new ViewerConfig.BooleanOption("complexBreakLineMethod", true);
	public static final ViewerConfig.BooleanOption disallowPageNRedactionOfEmailRenderer2 = new ViewerConfig.BooleanOption("disallowPageNRedactionOfEmailRenderer2", true);
	public static final ViewerConfig.StringArrayOption viewoneServerParam = new ViewerConfig.StringArrayOption("viewoneServerParam");
	public static final ViewerConfig.BooleanOption tifflzwMemoryOptimise = new ViewerConfig.BooleanOption("tifflzwMemoryOptimise", true);
	public static final ViewerConfig.BooleanOption tifflzw4BitPredictorFix = new ViewerConfig.BooleanOption("tifflzw4BitPredictorFix", false);

	/**
	 * Returns the action for a double click on a thumbnail: FullPage, Select or
	 * NewWindow.
	 */
	final String thumbDoubleClickAction()
	{
		String singleKey;

		// thumbDblClick has no validator, so its text arrives here unchecked and this method does
		// the checking each time it is called.
		singleKey = getStringOption(ViewerSettings.thumbDblClick);
		// With no thumbDblClick value, thumbDblClickSelect decides: set gives "Select", unset
		// gives "FullPage".
		if (ViewerUtil.isEmpty(singleKey) == true) {
			// Only consulted when thumbDblClick is empty.
			singleKey = (isSet(ViewerSettings.thumbDblClickSelect) == true) ? "Select" : "FullPage"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// Matching ignores case, and the result is always one of the three canonical
			// spellings, so "newwindow" returns "NewWindow". Unknown text returns "FullPage".
			singleKey = TextUtil.toLowerCase2(singleKey);
			// The literal is lowercased with the same TextUtil call as the value.
			if (singleKey.equals(TextUtil.toLowerCase2("FullPage"))) {
				singleKey = "FullPage"; //$NON-NLS-1$
			} else if (singleKey.equals(TextUtil.toLowerCase2("Select"))) {
				singleKey = "Select"; //$NON-NLS-1$
			} else if (singleKey.equals(TextUtil.toLowerCase2("NewWindow"))) {
				singleKey = "NewWindow"; //$NON-NLS-1$
			} else {
				// Unknown text maps to "FullPage".
				singleKey = "FullPage"; //$NON-NLS-1$
			}
		}
		// One of three fixed strings.
		return singleKey;
	}

	/**
	 * Maps attachmentTreeDblClick to Nothing, Select or NewWindow, ignoring case and returning the
	 * canonical spelling. Empty or unknown values give NewWindow, which differs from the Nothing
	 * fallback of attachmentTreeSelectAction.
	 */
	final String attachmentTreeDoubleClickAction()
	{
		// attachmentTreeDblClick has no validator.
		String action = getStringOption(ViewerSettings.attachmentTreeDblClick);
		if (!ViewerUtil.isEmpty(action)) {
			action = TextUtil.toLowerCase2(action);
			if (action.equals(TextUtil.toLowerCase2("Nothing"))) {
				return "Nothing"; //$NON-NLS-1$
			} else if (action.equals(TextUtil.toLowerCase2("Select"))) {
				return "Select"; //$NON-NLS-1$
			} else if (action.equals(TextUtil.toLowerCase2("NewWindow"))) {
				return "NewWindow"; //$NON-NLS-1$
			}
		}
		// Empty or unknown values give "NewWindow".
		return "NewWindow"; //$NON-NLS-1$
	}

	/**
	 * Same mapping as attachmentTreeDoubleClickAction, but empty or unknown values give "Nothing",
	 * so selecting an entry does nothing unless attachmentTreeSelect names an action.
	 */
	final String attachmentTreeSelectAction()
	{
		// attachmentTreeSelect has no validator.
		String action = getStringOption(ViewerSettings.attachmentTreeSelect);
		if (!ViewerUtil.isEmpty(action)) {
			action = TextUtil.toLowerCase2(action);
			if (action.equals(TextUtil.toLowerCase2("Nothing"))) {
				return "Nothing"; //$NON-NLS-1$
			} else if (action.equals(TextUtil.toLowerCase2("Select"))) {
				return "Select"; //$NON-NLS-1$
			} else if (action.equals(TextUtil.toLowerCase2("NewWindow"))) {
				return "NewWindow"; //$NON-NLS-1$
			}
		}
		// Empty or unknown values give "Nothing".
		return "Nothing"; //$NON-NLS-1$
	}

	/**
	 * Returns orientationStatusText whenever it is non-zero, whatever its value, with no range
	 * check. Only 0 counts as unset and is replaced by 1 for portrait or 2 for landscape.
	 */
	final int resolveOrientationStatus(final boolean isPortrait)
	{
		// orientationStatusText has no validator and no default argument.
		int retval = getIntOption(ViewerSettings.orientationStatusText);
		if (retval == 0)
			retval = isPortrait ? 1 : 2;
		// Non-zero values are returned as stored.
		return retval;
	}

	/**
	 * name is handed to ViewerConfig. The validators above pass config.name to
	 * jiLogManager.logText and ViewerConfig.isBooleanSet, so log lines and the saveAntAndWang
	 * lookup are tied to it.
	 */
	protected ViewerSettings(String name)
	{
		// Protected, so code outside this package that is not a subclass obtains instances through
		// getInstance and its siblings below, which all call findOrLoad(name, true).
		super(name);
	}

	/**
	 * The ChoiceOption constructor takes the name, the choices and a default index.
	 */
	public static class MagnifierShapeOption extends ViewerConfig.ChoiceOption
	{
		public MagnifierShapeOption()
		{
			// Index 0 makes "round" the default shape.
			super("magnifierShape", new String[] { "round", "square" }, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * allButtons is its only user in this class.
	 */
	public static class TriStateOption extends ViewerConfig.ChoiceOption
	{
		public TriStateOption(String name)
		{
			// Default index 2 is "unset", so an option of this type starts as neither "false" nor
			// "true".
			super(name, new String[] { "false", "true", "unset" }, 2);
		}
	}

	public static class OrientationOption extends ViewerConfig.ChoiceOption
	{
		/**
		 * These constants are positions in the choices array below. Reordering the array changes
		 * what each one selects. toolbarOrientation uses autoIndex and so defaults to "auto".
		 */
		public static int autoIndex = 0;
		/**
		 * No declaration in this class passes landscapeIndex or portraitIndex.
		 */
		public static int landscapeIndex = 1;
		public static int portraitIndex = 2;

		/**
		 * Protected, so instances are created inside this class or its package.
		 */
		protected OrientationOption(final String name, final int defaultIndex)
		{
			super(name, new String[] { "auto", "landscape", "portrait" }, defaultIndex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
		}
	}

	public static class SystemColorsOption extends ViewerConfig.ChoiceOption
	{
		/**
		 * Public static fields, not final.
		 */
		public static int offIndex = 0;
		public static int onIndex = 1;
		public static int autoIndex = 2;
		/**
		 * The choice array is built when the constructor runs, so reassigning these public fields
		 * after useSystemColors is created does not change its choices.
		 */
		public static String highContrastValue = "highContrast"; //$NON-NLS-1$
		public static String alwaysValue = "always"; //$NON-NLS-1$
		public static String neverValue = "never"; //$NON-NLS-1$

		protected SystemColorsOption(final String name, final int defaultIndex)
		{
			// The choices come from the three static strings above.
			super(name, new String[] { highContrastValue, alwaysValue, neverValue }, defaultIndex);
		}
	}

	public static class EnhanceModeOption extends ViewerConfig.ChoiceOption
	{
		protected EnhanceModeOption()
		{
			// The choices are numeric strings, and default index 1 selects "0", not "-1".
			super("enhanceMode", new String[] { "-1", "0", "1", "2", "3" }, 1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
	}

	/**
	 * Each choice holds several spellings.
	 */
	public static class ScaleOption extends ViewerConfig.ChoiceOption
	{
		protected ScaleOption()
		{
			// Each choice holds several comma-separated spellings. Default index 2 selects the
			// "bestfit,best" entry.
			super("scale", new String[] { "ftoh,fittoheight,fitheight", "ftow,fittowidth,fitwidth", "bestfit,best" }, 2); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
	}

	/**
	 * Final, unlike the other choice classes.
	 */
	public static final class ViewModeOption extends ViewerConfig.ChoiceOption
	{
		protected ViewModeOption(final String name)
		{
			// Shared by viewmode and nwviewmode. Index 0 makes "fullpage" the default for both.
			super(name,
					new String[] { "fullpage", "thumbsleft", "thumbstop", "thumbsright", "thumbsbottom", "thumbsonly", "twopage" }, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		}
	}

	public static class JavaPrintBandingOption extends ViewerConfig.ChoiceOption
	{

		/**
		 * The only constructor, with no arguments.
		 */
		public JavaPrintBandingOption()
		{
			// Default index 0 selects "always".
			super("JavaPrintBanding", new String[] { "always", "never", "notmac" }, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
		}
	}

	/**
	 * An option with 'pref', 'hide' and 'show' choices.
	 */
	public static class PrefHideShowOption extends ViewerConfig.ChoiceOption
	{
		/**
		 * Positions in the pref, hide, show array. Both excelGridlines and excelHiddenCells pass
		 * prefIndex and so start at "pref".
		 */
		public static int prefIndex = 0;
		/**
		 * hideIndex and showIndex are not passed by any declaration in this class.
		 */
		public static int hideIndex = 1;
		public static int showIndex = 2;

		protected PrefHideShowOption(final String name, final int defaultIndex)
		{
			// The same three choices for both users.
			super(name, new String[] { "pref", "hide", "show" }, defaultIndex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	// Validator for the annotation defined module settings
	static class AnnotationDisplayValidator implements ViewerConfig.Validator 
	{
	 	/**
	 	 * Returned for an empty value and for every rejected one, so this validator never returns
	 	 * null unless its default is null.
	 	 */
	 	private String defaultValue;
	 	
	 	/**
	 	 * Private, but reachable from the outer class's static fields since it is nested.
	 	 */
	 	private AnnotationDisplayValidator (String defaultval)
	 	{
	 		// Stored once; there is no setter.
	 		defaultValue = defaultval;
	 	}
	 	
		/**
		 * Used by both module options, each with its own instance.
		 */
		@Override
		public String validate(String value, Option option, final ViewerConfig config) {
			
			// Starts as the default.
			String lowercaseval, retval = defaultValue;
			
			lowercaseval = TextUtil.toLowerCase2(value);
			// Empty text returns the default.
			if (ViewerUtil.isEmpty(value) == false) 
			{
				// A comma makes the value a list. Every entry must be hasuneditable, hassolid or
				// hasoutofbounds, in any case. always, never and prompt are not allowed inside a
				// list.
				if (value.indexOf(",") != -1) 
				{
					// multiple value case, only values from the list are allowed
					retval = value;
					
					// split drops trailing empty entries, so "hassolid," passes as one entry,
					// while an empty middle entry as in "hassolid,,hassolid" stays and is
					// rejected. Entries are not trimmed, so "hassolid, hassolid" is rejected too.
					String[] annotTypes = value.split(","); 
					for (int i = 0; i < annotTypes.length; i++) 
					{
						// Each entry is lowercased before matching.
						String annotTypeLowerCase = TextUtil.toLowerCase2(annotTypes[i]);
						if ( (annotTypeLowerCase.equals("hasuneditable")) || (annotTypeLowerCase.equals("hassolid")) || (annotTypeLowerCase.equals("hasoutofbounds")) )
							continue;
						else 
						{							
							// One bad entry rejects the whole list. "hassolid,never" is logged and
							// replaced by the default rather than being trimmed to "hassolid".
							jiLogManager.logText(config.name, "Invalid value specified for " + option.getName() + ": " + value);
							// The default is returned at the first bad entry.
							return defaultValue;
						}
					}
					// An accepted list is stored exactly as written, keeping the caller's case.
					return retval;
				} 
				else 
				{
					// single value case
					if ( (value.equals("always")) || (lowercaseval.equals("never")) || (lowercaseval.equals("prompt")) || (lowercaseval.equals("hasuneditable")) || (lowercaseval.equals("hassolid")) || (lowercaseval.equals("hasoutofbounds")) ) {
						// "always" is compared with the raw value, so only that exact lowercase
						// spelling passes, while the other five words are compared after
						// lowercasing. The stored value is the text as written.
						retval = value;
					} 
					else 
					{
						jiLogManager.logText(config.name, "Invalid value specified for " + option.getName() + ": " + value);
						// A rejected single value gives the default.
						retval = defaultValue;
					}
				}
			}
			
			// Returns the default or the accepted value.
			return retval;			
		}
	}

	/**
	 * False first, mixed last as mixed is a kind of third option 
	 */
	public static class MixedBooleanOption extends ViewerConfig.ChoiceOption
	{
		/**
		 * Public static fields, not final.
		 */
		public static int falseIndex = 0;
		public static int trueIndex = 1;
		public static int mixedIndex = 2;

		/**
		 * Protected constructor used by annotationsToggleBurn.
		 */
		protected MixedBooleanOption(final String name, final int defaultIndex)
		{
			
			// annotationsToggleBurn passes falseIndex, so it starts as "false".
			super(name, new String[] { "false", "true", "mixed" }, defaultIndex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	public static class BurnModeOption extends ViewerConfig.ChoiceOption	
	{
		/**
		 * allIndex and burnIndex are the positions of "all" and "burn" in the choices.
		 * annotationBurnModeEdits defaults to "all".
		 */
		public static int allIndex = 0;
		/**
		 * The position of "burn" in the choices.
		 */
		public static int burnIndex = 1;
				
		protected BurnModeOption()
		{			
			// The name and choices are fixed in the constructor.
			super("annotationBurnModeEdits", new String[] { "all", "burn" }, 0); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}	

	//Annotation toggle options.
	public static class AnnotationToggleOption extends ViewerConfig.ChoiceOption	
	{
		/**
		 * Used by saveModeToggleOption and burnModeToggleOption.
		 */
		protected AnnotationToggleOption(final String name, final int defaultIndex)
		{		
			// Both toggle options declared above pass index 1, so each defaults to "keep".
			super(name, new String[] { "undo", "keep", "save", "promptsave" }, defaultIndex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	public static class AttachmentAnnotationsOption extends ViewerConfig.ChoiceOption
	{
		/**
		 * The only constructor, with no arguments.
		 */
		public AttachmentAnnotationsOption()
		{
			// Index 2 selects "aggregated". The other two entries pair a word with a boolean
			// spelling, such as "off,false".
			super("attachmentAnnotations", new String[] { "off,false", "separated,true", "aggregated" }, 2); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	public static class ExcelViewModeOption extends ViewerConfig.ChoiceOption
	{
		/**
		 * The only constructor, with no arguments.
		 */
		public ExcelViewModeOption()
		{
			// Default index 0 selects "pref".
			super("excelViewMode", new String[] { "pref", "sheet", "page" }, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	/**
	 * Options the callers read that no option above declares under their name.
	 */
	public static final ViewerConfig.BooleanOption noBackground = new ViewerConfig.BooleanOption("noBackground");
	/**
	 * The field is flagGm, while the parameter name is "gm".
	 */
	public static final ViewerConfig.BooleanOption flagGm = new ViewerConfig.BooleanOption("gm");
	public static final ViewerConfig.BooleanOption textKeepAspect = new ViewerConfig.BooleanOption("textKeepAspect");
	public static final ViewerConfig.BooleanOption textUseType1Font = new ViewerConfig.BooleanOption("textUseType1Font");
	public static final ViewerConfig.BooleanOption rotateRightAngleDirect = new ViewerConfig.BooleanOption("rotateRightAngleDirect");
	public static final ViewerConfig.StringOption systemSetting = new ViewerConfig.StringOption("systemSetting");
	public static final ViewerConfig.BooleanOption annotationSecurity = new ViewerConfig.BooleanOption("annotationSecurity");
	public static final ViewerConfig.BooleanOption annotationCreatorFromId = new ViewerConfig.BooleanOption("annotationCreatorFromId");
	/**
	 * Options of the applet's parameters (the parameter name is the option's name); all start off
	 * or unset.
	 */
	public static final ViewerConfig.BooleanOption classicToolbar = new ViewerConfig.BooleanOption("classicToolbar");
	public static final ViewerConfig.BooleanOption ProductOverride = new ViewerConfig.BooleanOption("ProductOverride");
	public static final ViewerConfig.StringOption ProductFamily = new ViewerConfig.StringOption("ProductFamily");
	public static final ViewerConfig.StringOption ProductFormFactor = new ViewerConfig.StringOption("ProductFormFactor");
	public static final ViewerConfig.StringOption renderingModel = new ViewerConfig.StringOption("renderingModel");
	public static final ViewerConfig.StringOption dataFolder = new ViewerConfig.StringOption("dataFolder");
	public static final ViewerConfig.BooleanOption watermarkEnabled = new ViewerConfig.BooleanOption("watermarkEnabled");
	public static final ViewerConfig.BooleanOption toolbarVisible = new ViewerConfig.BooleanOption("toolbarVisible");
	public static final ViewerConfig.BooleanOption thumbnailsEnabled = new ViewerConfig.BooleanOption("thumbnailsEnabled");
	public static final ViewerConfig.BooleanOption requestFocusOnStart = new ViewerConfig.BooleanOption("requestFocusOnStart");
	public static final ViewerConfig.BooleanOption printFooterEnabled = new ViewerConfig.BooleanOption("printFooterEnabled");
	public static final ViewerConfig.BooleanOption preloadDocumentParams = new ViewerConfig.BooleanOption("preloadDocumentParams");
	public static final ViewerConfig.BooleanOption postLicenseItems = new ViewerConfig.BooleanOption("postLicenseItems");
	/**
	 * The field is parseParametersOption, while the parameter name is "parseParameters".
	 */
	public static final ViewerConfig.BooleanOption parseParametersOption = new ViewerConfig.BooleanOption("parseParameters");
	public static final ViewerConfig.BooleanOption keyboardShortcuts = new ViewerConfig.BooleanOption("keyboardShortcuts");
	public static final ViewerConfig.BooleanOption cancelAllowed = new ViewerConfig.BooleanOption("cancelAllowed");
	public static final ViewerConfig.StringArrayOption customButtonNames = new ViewerConfig.StringArrayOption("customButtonNames");
	public static final ViewerConfig.StringArrayOption customButtonIcons = new ViewerConfig.StringArrayOption("customButtonIcons");
	/**
	 * The field is startupOption, while the parameter name is "startup".
	 */
	public static final ViewerConfig.BooleanOption startupOption = new ViewerConfig.BooleanOption("startup");
	/**
	 * Options of the annotation parameters (the parameter name is the option's name); all start
	 * off or at 0.
	 */
	public static final ViewerConfig.BooleanOption promptRetryOnSendError = new ViewerConfig.BooleanOption("promptRetryOnSendError");
	public static final ViewerConfig.BooleanOption doubleLineWidth = new ViewerConfig.BooleanOption("doubleLineWidth");
	public static final ViewerConfig.BooleanOption fnViewFlag = new ViewerConfig.BooleanOption("fnViewFlag");
	public static final ViewerConfig.IntOption defaultSecurityModel = new ViewerConfig.IntOption("defaultSecurityModel", 0);
	public static final ViewerConfig.IntOption fontDownloadMode = new ViewerConfig.IntOption("fontDownloadMode", 0);
	/**
	 * Upper-case field names such as BURN_STYLE stand for camel-case parameter names such as
	 * "burnStyle".
	 */
	public static final ViewerConfig.IntOption BURN_STYLE = new ViewerConfig.IntOption("burnStyle", 0);
	public static final ViewerConfig.BooleanOption STYLED_BUTTONS = new ViewerConfig.BooleanOption("styledButtons");
	public static final ViewerConfig.BooleanOption ANNOTATIONS_READ_ONLY = new ViewerConfig.BooleanOption("annotationsReadOnly");
	public static final ViewerConfig.BooleanOption SHOW_HIDDEN_ANNOTATIONS = new ViewerConfig.BooleanOption("showHiddenAnnotations");
	public static final ViewerConfig.BooleanOption ICON_STYLE = new ViewerConfig.BooleanOption("iconStyle");
	public static final ViewerConfig.BooleanOption FONT_DIALOG = new ViewerConfig.BooleanOption("fontDialog");
	/**
	 * Options of the filters (the parameter name is the option's name); all start off.
	 */
	public static final ViewerConfig.BooleanOption cacheFontFiles = new ViewerConfig.BooleanOption("cacheFontFiles");
	/**
	 * The field is trueColorFlag, while the parameter name is "trueColor".
	 */
	public static final ViewerConfig.BooleanOption trueColorFlag = new ViewerConfig.BooleanOption("trueColor");
	public static final ViewerConfig.BooleanOption moduleErrorReporting = new ViewerConfig.BooleanOption("moduleErrorReporting");
	public static final ViewerConfig.BooleanOption allowUrlResources = new ViewerConfig.BooleanOption("allowUrlResources");

	/** Whether the int option was configured (its value differs from its default). */
	public final boolean isSet(ViewerConfig.IntOption option)
	{
		// An instance method taking an IntOption, unlike the static isSet(String, BooleanOption)
		// below. It delegates to IntOption.isChanged with this config.
		return option.isChanged(this);
	}
	/**
	 * Internal decoder switches, set by code and not by parameters; all start off.
	 */
	public static final ViewerConfig.HiddenBooleanOption USE_NIBBLE_STREAM = new ViewerConfig.HiddenBooleanOption();
	/**
	 * Hidden flags with no argument.
	 */
	public static final ViewerConfig.HiddenBooleanOption PALETTE_SKIPS_INVERT = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.HiddenBooleanOption EXACT_BITONAL_LENGTH = new ViewerConfig.HiddenBooleanOption();
	/**
	 * State the viewer records while it starts (what it found installed, what its parameters turned
	 * on), set by code and not by parameters; all start off.
	 */
	public static final ViewerConfig.HiddenBooleanOption jaiAvailable = new ViewerConfig.HiddenBooleanOption();
	/**
	 * Hidden flags with no argument.
	 */
	public static final ViewerConfig.HiddenBooleanOption securityDialogJarPresent = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.HiddenBooleanOption burnAnnotationsEnabled = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.HiddenBooleanOption hookEnabled = new ViewerConfig.HiddenBooleanOption();
	public static final ViewerConfig.HiddenBooleanOption documentCompare = new ViewerConfig.HiddenBooleanOption();

	/**
	 * Other names the callers use for the static look-ups of ViewerConfig: isBooleanSet, getString,
	 * getInt, getStringArray, hasChoiceFor, setChoiceFor, getColor, and findOrLoad(name, true).
	 */
	public static final boolean isSet(String name, ViewerConfig.BooleanOption option)
	{
		// Returns what isBooleanSet returns for the same name and option, with no check of its
		// own.
		return isBooleanSet(name, option);
	}

	public static final boolean getBoolean(String name, ViewerConfig.BooleanOption option)
	{
		// The same delegation as isSet(String, BooleanOption).
		return isBooleanSet(name, option);
	}

	public static final boolean getFlag(String name, ViewerConfig.BooleanOption option)
	{
		// The same delegation to isBooleanSet.
		return isBooleanSet(name, option);
	}

	public static final boolean isOn(String name, ViewerConfig.BooleanOption option)
	{
		// The same delegation to isBooleanSet.
		return isBooleanSet(name, option);
	}

	public static final boolean isSettingSet(String name, ViewerConfig.BooleanOption option)
	{
		// The same delegation to isBooleanSet.
		return isBooleanSet(name, option);
	}

	public static final boolean isOptionSet(String name, ViewerConfig.BooleanOption option)
	{
		// The same delegation to isBooleanSet.
		return isBooleanSet(name, option);
	}

	public static final boolean isBoolSetting(String name, ViewerConfig.BooleanOption option)
	{
		// The same delegation to isBooleanSet.
		return isBooleanSet(name, option);
	}

	public static final boolean isBooleanSetting(String name, ViewerConfig.BooleanOption option)
	{
		// The same delegation to isBooleanSet.
		return isBooleanSet(name, option);
	}

	public static final boolean isEnabledFor(String name, ViewerConfig.BooleanOption option)
	{
		// The same delegation to isBooleanSet.
		return isBooleanSet(name, option);
	}

	public static final long getLongValue(String name, ViewerConfig.LongOption option)
	{
		// Forwards to getLong.
		return getLong(name, option);
	}

	public static final String getSetting(String name, ViewerConfig.StringOption option)
	{
		// Forwards to getString.
		return getString(name, option);
	}

	public static final int getIntSetting(String name, ViewerConfig.IntOption option)
	{
		// Forwards to getInt.
		return getInt(name, option);
	}

	public static final String[] getStringArraySetting(String name, ViewerConfig.StringArrayOption option)
	{
		// Forwards to getStringArray.
		return getStringArray(name, option);
	}

	public static final boolean isOptionChoice(String name, ViewerConfig.ChoiceOption option, int value)
	{
		// Forwards to hasChoiceFor; value is a choice index.
		return hasChoiceFor(name, option, value);
	}

	public static final void setOptionValue(String name, ViewerConfig.ChoiceOption option, int value)
	{
		// Forwards to setChoiceFor, changing the choice for that name.
		setChoiceFor(name, option, value);
	}

	/** The settings of the named viewer or document, made when missing. */
	public static final ViewerSettings getInstance(String name)
	{
		// The six look-ups below all call findOrLoad(name, true).
		return findOrLoad(name, true);
	}

	public static final ViewerSettings forInstance(String name)
	{
		// Same call as getInstance.
		return findOrLoad(name, true);
	}

	public static final ViewerSettings forParent(String name)
	{
		// Same call as getInstance.
		return findOrLoad(name, true);
	}

	public static final ViewerSettings forDocument(String name)
	{
		// Same call as getInstance.
		return findOrLoad(name, true);
	}

	public static final ViewerSettings configFor(String name)
	{
		// Same call as getInstance.
		return findOrLoad(name, true);
	}

	public static final ViewerSettings getConfig(String name)
	{
		// Same call as getInstance.
		return findOrLoad(name, true);
	}

	/**
	 * Other names the callers use for isBooleanSet and getColor.
	 */
	public static final boolean isEnabled(String name, ViewerConfig.BooleanOption option)
	{
		// The same delegation to isBooleanSet.
		return isBooleanSet(name, option);
	}

	public static final boolean isSetFor(String name, ViewerConfig.BooleanOption option)
	{
		// The same delegation to isBooleanSet.
		return isBooleanSet(name, option);
	}

	public static final Color getColorOption(String name, ViewerConfig.ColorOption option)
	{
		// Forwards to getColor.
		return getColor(name, option);
	}
}

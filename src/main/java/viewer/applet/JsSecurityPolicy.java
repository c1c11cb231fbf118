/*
 * Decides whether a JavaScript-facing method may run by mapping its security code to a permission
 * flag loaded from applet parameters. Until loadParameters runs, the flags keep their built-in
 * defaults: annotations, general, image grab and application-parameter access start off, and the
 * rest start on. checkPermission returns the decision, and every denial goes to reportDenied,
 * which logs a message and, for most codes, passes it to the DeniedListener given at construction.
 */
package viewer.applet;

import app.document.ViewerSettings;
import app.util.LicenseUtil;
import app.util.PropertyAccess;
import app.util.ViewerUtil;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;

public class JsSecurityPolicy
{
   private DeniedListener listener;
   private String logTag;
   private boolean annotationsEnabled = false;
   private boolean generalEnabled = false;
   private boolean fileEnabled = true;
   private boolean fileSaveEnabled = true;
   private boolean fileLoadEnabled = true;
   private boolean guiEnabled = true;
   private boolean clipboardEnabled = true;
   private boolean printEnabled = true;
   private boolean eventHandlerEnabled = true;
   private boolean imageGrabEnabled = false;
   private boolean appParametersEnabled = false;

   public JsSecurityPolicy(String logTag, DeniedListener listener)
   {
      this.listener = listener;
      this.logTag = logTag;
   }

   public boolean checkPermission(String methodName, int securityCode)
   {
      boolean accessGranted = false;

      // Codes 1 to 12 each read their flag; any other code is denied.
      switch (securityCode)
      {
         case (1):
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            {
               jiLogManager.logText(logTag, ">JS: Checking security: " + "file");
            }
            accessGranted = fileEnabled;
            break;
         case (2):
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            {
               jiLogManager.logText(logTag, ">JS: Checking security: " + "file load");
            }
            accessGranted = fileLoadEnabled;
            break;
         case (3):
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            {
               jiLogManager.logText(logTag, ">JS: Checking security: " + "file save");
            }
            accessGranted = fileSaveEnabled;
            break;
         case (4):
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            {
               jiLogManager.logText(logTag, ">JS: Checking security: " + "gui");
            }
            accessGranted = guiEnabled;
            break;
         case (5):
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            {
               jiLogManager.logText(logTag, ">JS: Checking security: " + "clipboard");
            }
            accessGranted = clipboardEnabled;
            break;
         case (6):
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            {
               jiLogManager.logText(logTag, ">JS: Checking security: " + "print");
            }
            accessGranted = printEnabled;
            break;
         case (7):
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            {
               jiLogManager.logText(logTag, ">JS: Checking security: " + "eventhandler");
            }
            accessGranted = eventHandlerEnabled;
            break;
         case (8):
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            {
               jiLogManager.logText(logTag, ">JS: Checking security: " + "annotations");
            }
            // Annotation access needs both the parameter and LicenseUtil.canAnnotate. Code 10
            // below applies the same test but writes no trace line.
            accessGranted = (annotationsEnabled && LicenseUtil.canAnnotate(logTag));
            break;
         case (9):
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            {
               jiLogManager.logText(logTag, ">JS: Checking security: " + "general");
            }
            accessGranted = generalEnabled;
            break;
         case (10):
            accessGranted = (annotationsEnabled && LicenseUtil.canAnnotate(logTag));
            break;
         case (11):
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            {
               jiLogManager.logText(logTag, ">JS: Checking security: " + "image grab");
            }
            accessGranted = imageGrabEnabled;
            break;
         case (12):
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            {
               jiLogManager.logText(logTag, ">JS: Checking security: " + "application parameters");
            }
            // Application parameters also need general access: with javascriptExtensions false,
            // code 12 is denied even when javascriptExtensionsCustomAppParameter is true.
            accessGranted = (appParametersEnabled && generalEnabled);
            break;
         default:
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            {
               jiLogManager.logText(logTag, ">JS: Checking security: *unrecognised*");
            }
            accessGranted = false;
      }

      // A denial is reported before the method returns; the caller receives only the boolean.
      if (!accessGranted)
      {
         if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
         {
            jiLogManager.logText(logTag, ">JS: Security result: DENIED");
         }
         reportDenied(methodName, securityCode);
      }
      else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      {
         jiLogManager.logText(logTag, ">JS: Security result: ALLOWED");
      }

      return accessGranted;
   }

   /**
    * Picks the message by code. For codes 8 and 10 the listener is called only when the annotation
    * parameter is off. When that parameter is on and hasAnnotationLicense returns true, only a
    * detailed log line is written; otherwise nothing is reported. Code 7 is only logged, and every
    * other code is logged and sent to the listener.
    */
   private final void reportDenied(String methodName, int securityCode)
   {
      try
      {
         // create appropriate error message depending on the security code
         // and whether this is a user error or a license error
         if ((securityCode == 8) || (securityCode == 10))
         {
            if (!annotationsEnabled)
            {
               String message = "You do not have sufficient privileges to call the " + methodName + "() Javascript method.";
               jiLogManager.logText(logTag, message);

               if (this.listener != null)
               {
                  listener.onDenied(message);
               }
            }
            else if (LicenseUtil.hasAnnotationLicense(logTag))
            {
               StringBuffer message = new StringBuffer();
               message.append("You do not have sufficient privileges to call the ");
               message.append(methodName);
               message.append("() Javascript method. Annotations license: ");
               message.append(LicenseUtil.hasAnnotationLicense(logTag));
               message.append(". Annotations enabled: ");
               // Reports the annotate viewer setting, which is separate from the
               // annotationJavascriptExtensions parameter held in annotationsEnabled.
               message.append(PropertyAccess.getBooleanProperty(ViewerSettings.annotate, logTag));

               jiLogManager.logText(logTag, message.toString());
            }
         }
         else if (securityCode == 7)
         {
            String message = "You do not have sufficient privileges to call the event handler";
            jiLogManager.logText(logTag, message);
         }
         else
         {
            String message = "You do not have sufficient privileges to call the " + methodName + "() Javascript method.";
            jiLogManager.logText(logTag, message);
            if (this.listener != null)
            {
               listener.onDenied(message);
            }
         }

      }
      catch (Exception e)
      {
         jiLogManager.handleException(logTag, e);
      }
   }

   /**
    * Reads each parameter in its own try block, so a failure leaves only that flag at its earlier
    * value. Order matters: fileEnabled is read first because its new value is the fallback for
    * file save and file load, and generalEnabled is read before image grab, which falls back to
    * it.
    */
   public void loadParameters(jiTraceParameterProvider ap)
   {
      try
      {
         fileEnabled = ViewerUtil.toBoolean(ap.getParameterWithDefault("javascriptExtensionsFile", null), fileEnabled);
      }
      catch (Exception e)
      { }

      try
      {
         // The fallback passed to toBoolean is the fileEnabled value just read above, not
         // fileSaveEnabled's own earlier value.
         fileSaveEnabled = ViewerUtil.toBoolean(ap.getParameterWithDefault("javascriptExtensionsFileSave", null), fileEnabled);
      }
      catch (Exception e)
      { }

      try
      {
         fileLoadEnabled = ViewerUtil.toBoolean(ap.getParameterWithDefault("javascriptExtensionsFileLoad", null), fileEnabled);
      }
      catch (Exception e)
      { }

      try
      {
         guiEnabled = ViewerUtil.toBoolean(ap.getParameterWithDefault("javascriptExtensionsGUI", null), guiEnabled);
      }
      catch (Exception e)
      { }

      try
      {
         clipboardEnabled = ViewerUtil.toBoolean(ap.getParameterWithDefault("javascriptExtensionsClipboard", null), clipboardEnabled);
      }
      catch (Exception e)
      { }

      try
      {
         printEnabled = ViewerUtil.toBoolean(ap.getParameterWithDefault("javascriptExtensionsPrint", null), printEnabled);
      }
      catch (Exception e)
      { }

      try
      {
         eventHandlerEnabled = ViewerUtil.toBoolean(ap.getParameterWithDefault("javascriptExtensionsEventHandler", null), eventHandlerEnabled);
      }
      catch (Exception e)
      { }

      try
      {
         generalEnabled = ViewerUtil.toBoolean(ap.getParameterWithDefault("javascriptExtensions", null), generalEnabled);
      }
      catch (Exception e)
      { }

      try
      {
         annotationsEnabled = ViewerUtil.toBoolean(ap.getParameterWithDefault("annotationJavascriptExtensions", null), annotationsEnabled);
      }
      catch (Exception e)
      { }

      try
      {
         imageGrabEnabled = ViewerUtil.toBoolean(ap.getParameterWithDefault("javascriptExtensionsImageGrab", null), generalEnabled);
      }
      catch (Exception e)
      { }

      try
      {
         // The fallback here is a fixed false, so no earlier value carries over.
         appParametersEnabled = ViewerUtil.toBoolean(ap.getParameterWithDefault("javascriptExtensionsCustomAppParameter", null), false);
      }
      catch (Exception e)
      { }
   }

   /**
    * Callback that receives the text of a denial message.
    */
   public static interface DeniedListener
   {
      public void onDenied(String message);
   }
}

package viewer.applet;

import java.awt.Rectangle;
import java.util.StringTokenizer;

import ui.awt.AnnotationGroup;
import app.document.DocumentModel;
import app.document.ViewerSettings;
import app.util.ViewerUtil;
import ji.v1base.jiAppletContainer;
import ji.v1event.ViewerEventListener;
import valritor.jiJavaScriptAPI;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ValritorCallback;

/**
 * Bridge between page script and the viewer. Each call is logged at trace level 31 with a ">JS:"
 * prefix after the active flag, as in "true>JS: isMagnifier()". Until the document is ready,
 * setters do nothing and getters return fixed defaults.
 */
public class ViewONE_AppletImpl
   extends jiAppletContainer
   implements ViewerEventListener,
              ValritorCallback,
              jiTraceParameterProvider,
              AppletProvider,
              jiJavaScriptAPI
{
   //=======================================================
   //Private classes
   private class StringHolder
   {
      String value;
   }
   //Attributes
   protected DocumentModel document;
   private String[] textList;
   private String mainText;
   private String extraText;
   //Event handler to be notified
   private String eventHandler;
   private String pendingText;
   private String serverEventHandler;
   private String statusText;
   private ScriptPermissions permissions;
   //Active flag
   protected boolean active;
   //Interested event list
   private AnnotationGroup eventPropagation;
   //Log name
   protected String logName;

   @Override
   public boolean isPrintDialog()
   {
      // Trace is checked first so the log string is only built when level 31 is on.
      if (jiLogManager.isTrace(31))
      {
         jiLogManager.logText(logName, active + ">JS: isPrintDialog()");
      }

      boolean value;

      // Before the document is ready this reports true, unlike most boolean getters here, which
      // report false.
      if (isDocumentReady())
      {
         value = document.isPrintDialog();
      }
      else
      {
         value = true;
      }

//Do not call eventHandler
      return value;
   }

   @Override
   public void toggleMagnifier()
   {
      if (jiLogManager.isTrace(31))
      {
         jiLogManager.logText(logName, active + ">JS: toggleMagnifier()");
      }

      if (isDocumentReady())
      {
         document.showMagnifier(!document.isMagnifier());
      }

//Do not call eventHandler
   }

   @Override
   public void setMagnifier(boolean newMagnifier)
   {
      if (jiLogManager.isTrace(31))
      {
         jiLogManager.logText(logName,
                              active + ">JS: setMagnifier(" + newMagnifier +
                              ")");
      }

      // Nothing is stored while the document is not ready, so a value set from script before then
      // is lost.
      if (isDocumentReady())
      {
         // The setting is written before the magnifier is changed, so that the change sees the new
         // setting. Script callers mark it true and internal callers mark it false.
         document.setSetting(ViewerSettings.
                                           externalMagnifier, true);
         document.setMagnifier(newMagnifier, true);
      }

//Do not call eventHandler
   }

   @Override
   public boolean isMagnifier()
   {
      if (jiLogManager.isTrace(31))
      {
         jiLogManager.logText(logName, active + ">JS: isMagnifier()");
      }

      boolean value;

      // Reports false while the document is not ready, whatever the magnifier state will become.
      if (isDocumentReady())
      {
         value = document.isMagnifier();
      }
      else
      {
         value = false;
      }

//Do not call eventHandler
      return value;
   }

    @Override
    public void setMagnifierInternal(boolean newMagnifier)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setMagnifierInternal(" +
                                 newMagnifier + ")");
        }

        if (isDocumentReady())
        {

            // Clears the flag that setMagnifier sets, then applies the change with false. The two
            // steps must stay in this order, as in setMagnifier.
            document.setSetting(ViewerSettings.
                                              externalMagnifier,
                                              false);

            document.setMagnifier(newMagnifier, false);
        }

        //Do not call eventHandler
    }

    @Override
    public void setMagFactor(int mag)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setMagFactor(" + mag + ")");
        }

        // Values pass on unchecked, so range checks are up to the document.
        if (isDocumentReady())
        {
           document.setMagFactor(mag);
        }

//Do not call eventHandler
    }

    @Override
    public int getMagFactor()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: getMagFactor()");
        }

        int value;

        if (isDocumentReady())
        {
           value = document.getMagFactor();
        }
        else
        {
            // Zero means the document is not ready yet, not a real factor.
            value = 0;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    public void setMagBounds(int minX, int minY, int width, int height)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setMagBounds(" + minX + ", " +
                                 minY + ", " + width + ", " + height + ")");
        }

        if (isDocumentReady())
        {
           // Rectangle keeps width and height exactly as given, including zero or negative values.
           document.setMagBounds(new Rectangle(minX, minY, width,
                                               height));
        }

//Do not call eventHandler
    }

    @Override
    public void setPDFPixelDepth(int value)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setPDFPixelDepth(" + value +
                                 ")");
        }

        if (isDocumentReady())
        {
           document.setPdfPixelDepth(value);
        }

//Do not call eventHandler
    }

    @Override
    public int getPDFPixelDepth()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: getPDFPixelDepth()");
        }

        int value;

        if (isDocumentReady())
        {
           value = document.getPdfPixelDepth();
        }
        else
        {
            // Before the document is ready this reports the shared default depth, not a document
            // value.
            value = ViewerUtil.defaultDepth;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    public void setPDFResolution(int value)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setPDFResolution(" + value +
                                 ")");
        }

        if (isDocumentReady())
        {
           document.setPdfResolution(value);
        }

//Do not call eventHandler
    }

    @Override
    public int getPDFResolution()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: getPDFResolution()");
        }

        int value;

        if (isDocumentReady())
        {
           value = document.getPdfResolution();
        }
        else
        {
            // Before the document is ready this reports ViewerUtil.maxLines.
            value = ViewerUtil.maxLines;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    public void setAutoLimitPDFResolution(boolean value)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setAutoLimitPDFResolution(" +
                                 value + ")");
        }

        if (isDocumentReady())
        {
           document.setAutoLimitPdfResolution(value);
        }

//Do not call eventHandler
    }

    @Override
    final public boolean isAutoLimitPDFResolution()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: isAutoLimitPDFResolution()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isAutoLimitPdfResolution();
        }
        else
        {
            // Before the document is ready this reports the shared default from ViewerUtil.
            value = ViewerUtil.autoLimitPdfResolution;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    final public void setAutoLimitPDFMemoryValue(int value)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setAutoLimitPDFMemoryValue(" +
                                 value + ")");
        }

        if (isDocumentReady())
        {
           document.setAutoLimitPdfMemoryValue(value);
        }

//Do not call eventHandler
    }

    @Override
    final public int getAutoLimitPDFMemoryValue()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: getAutoLimitPDFMemoryValue()");
        }

        int value;

        if (isDocumentReady())
        {
           value = document.getAutoLimitPdfMemoryValue();
        }
        else
        {
            // Before the document is ready this reports ViewerUtil.maxImageBytes.
            value = ViewerUtil.maxImageBytes;
        }

//Do not call eventHandler
        return value;
    }

    //File I/O
    @Override
    public void setFileButtons(boolean buttons)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: setFileButtons(" + buttons + ")");
        }

        // The document is checked first, so the permissions are only consulted once it is ready.
        // Both permission checks must pass, for codes 4 and 9. The same pair guards
        // setPrintButtons, setAllButtons, setFileKeys, setPrintKeys, setAllKeys, setFileMenus and
        // setPrintMenus.
        if (isDocumentReady() && permissions.isAllowed("setFileButtons",
                4) && permissions.isAllowed("setFileButtons", 9))
        {
           document.setFileButtons(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isFileButtons()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isFileButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isFileButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Print
    @Override
    public void setPrintButtons(boolean buttons)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: setPrintButtons(" + buttons + ")");
        }

        if (isDocumentReady() && permissions.isAllowed("setPrintButtons",
                4) && permissions.isAllowed("setPrintButtons", 9))
        {
           document.setPrintButtons(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isPrintButtons()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isPrintButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isPrintButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Image I/O
    @Override
    public void setImageButtons(boolean buttons)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: setImageButtons(" + buttons + ")");
        }

        // Only code 9 is checked here, not the 4 and 9 pair used by the file and print setters.
        if (isDocumentReady() && permissions.isAllowed("setImageButtons",
                9))
        {
           document.setImageButtons(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isImageButtons()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isImageButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isImageButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Top buttons
    @Override
    public void setTopButtons(boolean visible)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: setTopButtons(" + visible + ")");
        }

        // No permission check, unlike setFileButtons.
        if (isDocumentReady())
        {
           document.setTopButtons(visible);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isTopButtons()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isTopButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isTopButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //View and top buttons
    @Override
    public void setViewAndTopButtons(boolean visible)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: setViewAndTopButtons(" + visible + ")");
        }

        if (isDocumentReady())
        {
           document.setViewAndTopButtons(visible);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isViewAndTopButtons()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isViewAndTopButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isViewAndTopButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    public void setEventHandler(String value)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: setEventHandler(" + value + ")");
        }

        // There is no document check, so the handler can be set before the document is ready. It
        // needs both codes 7 and 9. When refused, the previous handler stays.
        if (permissions.isAllowed("setEventHandler",
                7) && permissions.isAllowed("setEventHandler",
                                                                          9))
        {
            eventHandler = value;
        }

//Do not call eventHandler
    }

    @Override
    public void registerEventInterest(int event)
    {
        // -1 marks a script caller, so the trace goes to level 31 with the ">JS:" prefix.
        registerEventInterestInternal(event, -1,
                                      eventPropagation);
    }

    /**
     * Adds an event to the given interest list.
     * @param source -1 when called from script, 1 when called internally
     */
    private void registerEventInterestInternal(int event, int source,
                                               AnnotationGroup interestedParty)
    {
        // Every failure is handed to handleException, so script callers never get an exception
        // back.
        try
        {
            if (interestedParty != null)
            {
                // Keys are decimal strings, and the value repeats the key, e.g. event 12 is stored
                // as "12" -> "12". Registering it again leaves the single entry as it is.
                if (interestedParty.containsKey(event + ""))
                {

                }
                else
                {
                    interestedParty.put(event + "", event + "");
                }

                // Only -1 and 1 are logged. Any other source still registers the event, with no
                // trace.
                if (source == -1)
                {
                    if (jiLogManager.isTrace(31))
                    {
                        jiLogManager.logText(logName,
                                             active +
                                             ">JS: registerEventInterest(" +
                                             event + ")");
                    }
                }
                else if (source == 1)
                {
                    if (jiLogManager.isTrace(43))
                    {
                        jiLogManager.logText(logName,
                                             active +
                                             "> registerEventInterest(" + event +
                                             ")");
                    }
                }

            }
            else
            {
                // With no list nothing is stored. The event is only logged.
                if (source == -1)
                {
                    if (jiLogManager.isTrace(31))
                    {
                        jiLogManager.logText(logName,
                                             active +
                                             ">JS: registerEventInterest(" +
                                             event +
                                             ") interested party list is null");
                    }
                }
                if (source == 1)
                {
                    if (jiLogManager.isTrace(43))
                    {
                        jiLogManager.logText(logName,
                                             active +
                                             "> registerEventInterest(" + event +
                                             ") interested party list is null");
                    }
                }
            }
        }
        catch (Exception ignore)
        {
            jiLogManager.handleException(logName, ignore);
        }
    }

    @Override
    public void registerEventsInterest(String eventString)
    {
        registerEventsInterestInternal(eventString, -1,
                                       eventPropagation);
    }

    /**
     * Adds each event of a comma separated list to the given interest list.
     * @param source -1 when called from script, 1 when called internally
     */
    private void registerEventsInterestInternal(String eventString,
                                                int source,
                                                AnnotationGroup interestedParty)
    {
        if (source == -1)
        {
            if (jiLogManager.isTrace(31))
            {
                jiLogManager.logText(logName,
                                     active + ">JS: registerEventsInterest(" +
                                     eventString + ")");
            }
        }
        else if (source == 1)
        {
            if (jiLogManager.isTrace(43))
            {
                jiLogManager.logText(logName,
                                     active + "> registerEventsInterest(" +
                                     eventString + ")");
            }
        }

        try
        {
            // StringTokenizer skips empty tokens, so "1,,5," registers 1 and 5. A null string
            // throws inside the try and is only logged.
            StringTokenizer tok = new StringTokenizer(eventString, ",");

            // Each token is registered in turn. An exception ends the loop, so events before the
            // failing token stay registered and those after it are skipped.
            while (tok.hasMoreTokens())
            {
                // The parsed value is passed on as is.
                registerEventInterestInternal(parseIntValue(tok.nextToken()), source,
                                              interestedParty);
            }
        }
        catch (Exception ignore)
        {
            jiLogManager.handleException(logName, ignore);
        }
    }

    @Override
    public void unregisterEventInterest(int event)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: unregisterEventInterest(" +
                                 event + ")");
        }

        try
        {
            // A missing list or an unknown event leaves things unchanged. Unregistering twice is
            // harmless.
            if (eventPropagation != null)
            {
                // Uses the same decimal string key that registration stores.
                if (eventPropagation.get(event + "") != null)
                {
                    eventPropagation.remove(event + "");
                }
            }
        }
        catch (Exception ignore)
        {
            jiLogManager.handleException(logName, ignore);
        }

//Do not call eventHandler
    }

    @Override
    public void clearEventInterest()
    {
        // Script callers clear the same list that registerEventInterest fills.
        clearEventInterestInternal(-1, eventPropagation);
    }

    /**
     * Clear the given event interest list
     * @param source -1 when called from script, 1 when called internally
     * @param interestedParty Event list to be cleared
     */
    private void clearEventInterestInternal(int source,
                                            AnnotationGroup interestedParty)
    {
        try
        {
            if (interestedParty != null)
            {
                // The size is read only to decide whether to log, so clearing an empty list writes
                // no trace.
                int s = interestedParty.size();

                if (s > 0)
                {
                    if (source == -1)
                    {
                        if (jiLogManager.isTrace(31))
                        {
                            jiLogManager.logText(logName,
                                                 active +
                                                 ">JS: clearEventInterest(" +
                                                 interestedParty.
                                                 toString() + ")");
                        }
                    }
                    // A plain if rather than else if, but -1 and 1 cannot both match.
                    if (source == 1)
                    {
                        if (jiLogManager.isTrace(43))
                        {
                            jiLogManager.logText(logName,
                                                 active +
                                                 "> clearEventInterest(" +
                                                 interestedParty.
                                                 toString() + ")");
                        }
                    }
                }
                // Runs whether or not the list was empty.
                interestedParty.clear();
            }
        }
        catch (Exception ignore)
        {
            jiLogManager.handleException(logName, ignore);
        }
//Do not call eventHandler
    }

    @Override
    public void setServerEventHandler(String value)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: setServerEventHandler(" + value + ")");
        }

        // Stored without a document check or a permission check, unlike setEventHandler.
        serverEventHandler = value;
//Do not call eventHandler
    }

    @Override
    public void setNewWindowVisible(boolean value)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setNewWindowVisible(" + value +
                                 ")");
        }

        if (isDocumentReady())
        {
           // Only the visibility flag comes from script. The other arguments are fixed.
           document.setNewWindowVisible(value, null, -1, false);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isNewWindowVisible()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isNewWindowVisible()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isNewWindowVisible();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    public void setNewWindowButtons(boolean value)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setNewWindowButtons(" + value +
                                 ")");
        }

        if (isDocumentReady())
        {
           document.setNewWindowButtons(value);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isNewWindowButtons()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isNewWindowButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isNewWindowButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    public void setViewButtons(boolean value)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setViewButtons(" + value + ")");
        }

        if (isDocumentReady())
        {
           // The same value goes to both the view buttons and their button group, so the two stay
           // in step.
           document.setViewButtons(value);
           document.setViewButtonGroup(value);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isViewButtons()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isViewButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isViewButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Set all buttons
    @Override
    public void setAllButtons(boolean visible)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: setAllButtons(" + visible + ")");
        }

        // Covers every button at once, so it needs the same 4 and 9 pair as the file and print
        // setters.
        if (isDocumentReady() && permissions.isAllowed("setAllButtons",
                4) && permissions.isAllowed("setAllButtons", 9))
        {
           document.setAllButtons(visible);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isAllButtons()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isAllButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isAllButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    public void setPageButtons(boolean visible)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: setPageButtons(" + visible + ")");
        }

        if (isDocumentReady())
        {
           document.setPageButtons(visible);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isPageButtons()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isPageButtons()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isPageButtons();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Keys
    //File I/O
    @Override
    public void setFileKeys(boolean buttons)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: setFileKeys(" + buttons + ")");
        }

        // Needs both codes 4 and 9, as setFileButtons does.
        if (isDocumentReady() && permissions.isAllowed("setFileKeys", 4) &&
            permissions.isAllowed("setFileKeys", 9))
        {
           document.setFileKeys(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isFileKeys()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isFileKeys()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isFileKeys();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Print
    @Override
    public void setPrintKeys(boolean buttons)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: setPrintKeys(" + buttons + ")");
        }

        if (isDocumentReady() && permissions.isAllowed("setPrintKeys", 4) &&
            permissions.isAllowed("setPrintKeys", 9))
        {
           document.setPrintKeys(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isPrintKeys()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isPrintKeys()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isPrintKeys();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Image I/O
    @Override
    public void setImageKeys(boolean buttons)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: setImageKeys(" + buttons + ")");
        }

        // No permission check, unlike setFileKeys and setPrintKeys.
        if (isDocumentReady())
        {
           document.setImageKeys(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isImageKeys()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isImageKeys()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isImageKeys();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Page navigation
    @Override
    public void setPageKeys(boolean buttons)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: setPageKeys(" + buttons + ")");
        }

        if (isDocumentReady())
        {
           document.setPageKeys(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isPageKeys()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isPageKeys()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isPageKeys();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    @Override
    public void setSelectKeys(boolean buttons)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: setSelectKeys(" + buttons + ")");
        }

        if (isDocumentReady())
        {
           document.setSelectKeys(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isSelectKeys()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isSelectKeys()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isSelectKeys();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Other Keys
    //View
    @Override
    public void setViewKeys(boolean keys)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: setViewKeys(" + keys + ")");
        }

        if (isDocumentReady())
        {
           document.setViewKeys(keys);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isViewKeys()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isViewKeys()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isViewKeys();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //All keys
    @Override
    public void setAllKeys(boolean buttons)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: setAllKeys(" + buttons + ")");
        }

        // Needs both codes 4 and 9, because it reaches the file and print keys too.
        if (isDocumentReady() && permissions.isAllowed("setAllKeys", 4) &&
            permissions.isAllowed("setAllKeys", 9))
        {
           document.setAllKeys(buttons);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isAllKeys()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isAllKeys()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isAllKeys();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Menus
    // File
    @Override
    public void setFileMenus(boolean value)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setFileMenus(" + value + ")");
        }

        // Needs both codes 4 and 9. The preference menus below need no check.
        if (isDocumentReady() && permissions.isAllowed("setFileMenus",
                4) && permissions.isAllowed("setFileMenus", 9))
        {
           document.setFileMenus(value);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isFileMenus()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isFileMenus()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isFileMenus();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Preference
    @Override
    public void setPreferenceMenus(boolean value)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setPreferenceMenus(" + value +
                                 ")");
        }

        if (isDocumentReady())
        {
           document.setPreferenceMenus(value);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isPreferenceMenus()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isPreferenceMenus()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isPreferenceMenus();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Preferences
    @Override
    public void setPrintMonoAllowed(boolean printMono)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setPrintMonoAllowed(" +
                                 printMono + ")");
        }

        // No permission check. The value goes straight to the document.
        if (isDocumentReady())
        {
           document.setPrintMonoAllowed(printMono);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isPrintMonoAllowed()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: isPrintMonoAllowed()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isPrintMonoAllowed();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }

    //Print
    @Override
    public void setPrintMenus(boolean value)
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName,
                                 active + ">JS: setPrintMenus(" + value + ")");
        }

        if (isDocumentReady() && permissions.isAllowed("setPrintMenus",
                4) && permissions.isAllowed("setPrintMenus", 9))
        {
           document.setPrintMenus(value);
        }

//Do not call eventHandler
    }

    @Override
    public boolean isPrintMenus()
    {
        if (jiLogManager.isTrace(31))
        {
            jiLogManager.logText(logName, active + ">JS: isPrintMenus()");
        }

        boolean value;

        if (isDocumentReady())
        {
           value = document.isPrintMenus();
        }
        else
        {
            value = false;
        }

//Do not call eventHandler
        return value;
    }
}

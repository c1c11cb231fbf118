package lorvarix.filter.email;

import javax.swing.JPanel;

import app.document.ViewerSettings;
import app.util.LayoutUtil;

import valritor.logging.jiLogManager;

/**
 * Panel that traces its validation and notifies waiting threads
 * when validation has completed.
 */
public class ValidatingPanel extends JPanel
{
    private boolean validating;
    private String parentId;
    
    public ValidatingPanel(String parentId)
    {
        this.parentId=parentId;
        validating = false;
    }
    
    @Override
    public void validate()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
        {
            jiLogManager.logText(this.parentId, this.getClass().getName() + ".validate().");
        }

        // The flag and notifyAll are handled under the monitor, so a thread entering
        // waitForValidate's block cannot get in during super.validate().
        synchronized(this)
        {
            validating = true;
            super.validate();
            validating = false;
            
            if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
            {
                jiLogManager.logText(this.parentId, this.getClass().getName() + ".validate(): validation completed.");
            }
            
            // Notify all waiting threads
            notifyAll();
        }
    }

    public void waitForValidate()
    {
        // Nothing to trace unless custom image rendering is on or the
        // layout check fails
        if (!ViewerSettings.getBoolean(parentId, ViewerSettings.customEmailImageRender) && LayoutUtil.isHeadless())
            return;
        
        long startTime = System.currentTimeMillis();

        if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
        {
            jiLogManager.logText(null, this.getClass().getName() + ".waitForValidate(): validation in progress = " + validating);
        }
        
        // Entering the monitor only blocks while validate() holds it. A validation that has not
        // started yet is not waited for.
        synchronized(this)
        {
            if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
            {
                jiLogManager.logText(null, this.getClass().getName() + ".waitForValidate(): waited " + 
                        (System.currentTimeMillis() - startTime) + "ms.");
            }
        }
    }
    
    /**
     * stop() calls this so threads in wait() on the panel wake and see the cancel flag.
     */
    public void notifyWaiters()
    {
        synchronized(this)
        {
            notifyAll();
        }
    }
}

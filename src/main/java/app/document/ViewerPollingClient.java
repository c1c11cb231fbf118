/*
 * Ties a polling worker request to a Document2 viewer. onStart saves the viewer's action flag and
 * disables the viewer, and onFinish restores that flag and re-enables it; in between, onResponse
 * shows percentage jobs as progress. onError fires a failure event and shows a dialog. For a
 * conversion failure the annotation model supports, it instead passes loaded settings to that
 * model and sets finished, which shouldContinuePolling reports. Subclasses supply the annotation
 * model.
 */
package app.document;

import java.net.URL;
import java.util.Map;

import app.annotate.BurnSpecExport;
import app.conversation.Settings;
import ji.conversation.control.ConversionSettings;
import app.graphic.Dialogs;
import app.graphic.ProgressPanel;
import app.util.ThreadUtil;

import ji.v1event.StatusEvent;
import ji.worker.ConversationFailedJob;
import ji.worker.FailedJob;
import ji.worker.Job;
import ji.worker.PercentageJob;

import valritor.logging.jiLogManager;

/**
 * Polling client that disables the viewer while a request runs and
 * reports its progress and failures.
 */
public abstract class ViewerPollingClient extends PollingWorkerClient {
    
    protected final Document2 viewer;
    /**
     * Holds actionsEnabled from onStart so onFinish restores the earlier value instead of forcing
     * it on.
     */
    private boolean savedEnabled;
    /**
     * Reset by onConnecting and set only after conversion settings reach the annotation model;
     * shouldContinuePolling returns it.
     */
    private boolean finished;
    
    public ViewerPollingClient(Document2 v, URL u) {
        // v is dereferenced here, so it must be non-null.
        super(u, v.getParentId());
        viewer = v;
    }

    @Override
	protected void onResponse(Job response) {
        if(jiLogManager.isTrace(jiLogManager.TRACE_BURN)) {
            String msg = "ViewONE PollingClient: " + response.describe();
            jiLogManager.logText(clientId, viewer.instanceName + ": " + msg);
        }
        // Jobs other than PercentageJob are only traced.
        if(response instanceof PercentageJob) {
            PercentageJob perJob = (PercentageJob)response;
        	String msg = perJob.getName();
    		ThreadUtil.setOperationMessage(msg);
            // The cast truncates, so 42.9 percent shows as 42.
            int perc = (int)perJob.getPercentage();
            if(viewer.progressView != null && viewer.progressView instanceof ProgressPanel) {
    			viewer.progressView.setProgressText(msg);
    			viewer.progressView.setProgressValue(perc);
            } else {
                // Without a ProgressPanel the message and percentage go out as a status event
                // instead.
                viewer.statusDispatcher.dispatchEvent(new StatusEvent(
                        this, 17,
                        msg, perc));
            }
        }
	}

    @Override
	protected int getTimeout() {
		return ViewerSettings.getInt(
                clientId, ViewerSettings.RedactionHttpReadTimeout);
	}

    @Override
	protected void onStart() {
        // disable the viewer until finished
   		savedEnabled = viewer.actionsEnabled;
		viewer.actionsEnabled = false;
		viewer.setEnabled(false);
	}
    
    @Override
	protected void onFinish() {
        // enable the viewer again
		viewer.actionsEnabled = savedEnabled;
		// The status event is sent before the viewer is enabled again.
		viewer.statusChanged(new StatusEvent(this, 10));
		viewer.setEnabled(true);
	}

    @Override
	protected void onConnecting() {
        finished = false;
	}

    @Override
	protected void onError(FailedJob info) {
        // Without job details, the event and the dialog carry no message.
        if(info == null) {
    		viewer.fireEventWithMessage(
    				this, 
    				52,  
    				"annotationburn: failed", -1, -1, 0, 0, null, null
    		);
    		Dialogs.showMessageOn(
    				viewer.getResourceString(
    						1057
    				), 
    				viewer.getResourceString(
    						1060
    				), 
    				viewer,
    				clientId
    				);
        } else {
            String msg = info.getName();
            if(jiLogManager.isTrace(jiLogManager.TRACE_BURN)) {
                jiLogManager.logText(clientId, "Redaction Failed: " + info.describe());
                jiLogManager.logText(clientId, "Redaction Failed: " + msg);
            }
    		viewer.fireEventWithMessage(
    				this, 
    				52,  
    				"annotationburn: failed", -1, -1, 0, 0, msg, null
    		);

    		// a conversion failure may carry settings that are passed on to the annotation model
            if(info instanceof ConversationFailedJob && getAnnotationModel().isSupported()) {
                Settings settings = null;
                try {
                    settings = new ConversionSettings(clientId);
                    Map vals = settings.loadMap(info.getName());
                    // Settings reach the model, and finished is set, only when loading left them
                    // clean; otherwise nothing is passed on.
                    if(!settings.isDirty()) {
                        getAnnotationModel().putSettings(vals);
                        finished = true;
                    }
                } catch(Exception ex) {
                    jiLogManager.handleException(clientId, ex);
                } finally {
                    // settings is null only when the ConversionSettings constructor threw.
                    if(settings != null) 
                        settings.reset();
                }
            } else {
        		Dialogs.showMessageOn(
        				viewer.getResourceString(
        						1057
        				), 
        				viewer.getResourceString(
        						1060
        				) + '\n' + msg, 
        				viewer,
        				clientId
        				);
            }
        }
	}

    /**
     * Compress the upload when the burn GZip option is set.
     */
    @Override
    protected boolean shouldCompress() {
        return viewer.isOptionSet(ViewerSettings.burnUseGZip);
    }
    
    @Override
    protected boolean shouldContinuePolling() {
        return finished;
    }

    /**
     * @return the annotations to burn 
     */
	protected abstract BurnSpecExport getAnnotationModel();
}

package ji.worker;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import ji.parser.xml.XmlHandler;

/**
 * XML handler that builds a Job from a workstatus document.
 */
public class JobParser implements XmlHandler {
 /**
  * These labels are the element names matched in both startElement and characters.
  */
 private enum JobState {
  COMPLETE("complete"), WORKING("working"), ERROR("error");

  private final String label;

  JobState(String label) {
   this.label = label;
  }
 }

 /**
  * The resultant job status, when known, which is non null when the document
  * finishes parsing.
  */
 public Job job;
 /**
  * The URL given at construction.
  */
 private final URL url;
 /**
  * Identify if we are in the work status field.
  */
 private boolean inWorkStatus;
 /**
  * Having seen some data, preserve the current work status tag.
  */
 private String currentTag;
 /**
  * When we see a new job state tag, we preserve it here.
  */
 private JobState state;
 /**
  * When parsing the job name, preserve it here.
  */
 private String jobName;
 /**
  * When parsing numPagesPrinted, preserve it here.
  */
 private int pagesPrinted;
 /**
  * When parsing totalPagesToPrint, preserve it here.
  */
 private int totalPages;
 /**
  * When parsing url, preserve it here.
  */
 private URL resultUrl;
 /**
  * When parsing percentage, preserve it here.
  */
 private double percentage;
 /**
  * The unique job ID, as reported by workstatus id=xx.
  */
 private long jobId;
 /**
  * The conversation ID, from the conversationid attribute of a state tag.
  */
 private String conversationId;

 /**
  * Create a new JobParser.
  * 
  * @param url
  *         the URL of the status document
  */
 public JobParser(URL url) {
  this.url = url;
 }

 @Override
 public void startElement(String elementName, Hashtable<String, String> attributes)
         throws Exception {
  // Elements before the workstatus element are ignored.
  if (!this.inWorkStatus) {
   // now is when we need to see the workstatus id=xxx
   if ("workstatus".equals(elementName)) {
    this.inWorkStatus = true;
    String id = attributes.get("id");
    if (null != id) {
     try {
      // A missing or non-numeric id leaves the job ID at 0.
      this.jobId = Long.parseLong(id);
     } catch (NumberFormatException nfe) {
      // ignore, the job ID stays zero
     }
    }

   }
  } else {
   // we already ARE in the work status, so this may be a state tag.
   this.currentTag = elementName;
   for (JobState js : JobState.values()) {
    if (js.label.equals(this.currentTag)) {
     // If several state tags appear, the last one decides the job type.
     this.state = js;
     // keep the first conversation ID seen
     if (null == this.conversationId) {
      this.conversationId = attributes.get("conversationid");
     }
     return;
    }
   }
  }
 }

 @Override
 public void endElement(String elementName) throws Exception {
  if (this.inWorkStatus) {
   if ("workstatus".equals(elementName)) {
    this.inWorkStatus = false;
   }
   // Any end tag clears the current tag, so text between child elements is not assigned to a
   // field.
   this.currentTag = null;
  }
 }

 @Override
 public void startDocument() throws Exception {
 }

 @Override
 public void endDocument() throws Exception {
  // if we never reached one of the state tags, the state is null
  if (null != this.state) {
   switch (this.state) {
   case COMPLETE:
    // copy the values we parsed into a completed job.
    this.job = new CompletedJob(this.jobName, this.jobId,
            this.pagesPrinted, this.totalPages, this.resultUrl);
    break;
   case WORKING:
    // running jobs only report the percentage and the name.
    this.job = new PercentageJob(this.jobName, this.jobId, this.percentage);
    break;
   case ERROR:
    if (null != this.conversationId) {
     // The conversation ID takes the place of the job name.
     this.job = new ConversationFailedJob(this.conversationId, this.jobId);
    } else {
     this.job = new FailedJob(this.jobName, this.jobId);
    }
    break;
   default:
    break;
   }
  }

 }

 @Override
 public void characters(String data) throws Exception {
  // we only parse data where the tag represents an element we're supposed
  // to be adding
  if (null != this.currentTag) {
   for (JobState js : JobState.values()) {
    if (js.label.equals(this.currentTag)) {
     // the text of a state tag is the job name
     this.jobName = data;
     return;
    }
   }
   if ("percentage".equals(this.currentTag)) {
    try {
     this.percentage = Double.parseDouble(data);
     return;
    } catch (Exception e) {
     // ignore, the percentage keeps its previous value
    }
   }
   if ("numPagesPrinted".equals(this.currentTag)) {
    try {
     // Integer.parseInt does not trim, so " 5 " is rejected and the previous value stays.
     this.pagesPrinted = Integer.parseInt(data);
     return;
    } catch (NumberFormatException nfe) {
     // ignore, the page count keeps its previous value
    }
   }
   if ("totalPagesToPrint".equals(this.currentTag)) {
    try {
     this.totalPages = Integer.parseInt(data);
     return;
    } catch (NumberFormatException nfe) {
     // ignore, the page count keeps its previous value
    }
   }
   if ("url".equals(this.currentTag)) {
    try {
     // Trimmed because the URL text may carry surrounding whitespace.
     String trimmedUrl = data.trim();
     this.resultUrl = new URL(trimmedUrl);
     return;
    } catch (MalformedURLException mue) {
     // ignore, the result URL stays unset
    }
   }

  }

 }

}

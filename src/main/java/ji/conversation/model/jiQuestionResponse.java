/*
 * Stores the answer to one question as a questionResponse element keyed by questionId, with
 * ordered responseValue children. Attributes record whether values were set (valueSet), whether
 * they are stored encrypted, and whether the question is not required. jiConversationResponse
 * creates these nodes and marks their values valid.
 */
package ji.conversation.model;

import java.util.Iterator;
import java.util.List;

import app.conversation.Editor;
import app.conversation.Profile;
import app.conversation.Report;
import ji.parser.xml.NodePath;
import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiMessageNode;
import app.util.ViewoneMessage;

public class jiQuestionResponse extends XmlNode implements Profile {
   private static final Object[][] childTypes = { { "responseValue", new jiResponseValue().getClass() } };
   public Report question;

   public jiQuestionResponse() {
      super("questionResponse");
      setChildTypes(childTypes);
      setOrdered(true);
   }

   /**
    * Only ever sets the encrypted flag, so passing false leaves an earlier true in place.
    */
   @Override
   public void setAutoSave(boolean val) {
      if (val) {
         setBoolean("encrypted", val);
      }
   }

   public boolean isEncrypted() {
      return getBoolean("encrypted");
   }

   @Override
   public List getItemList() {
      return getChildren("responseValue");
   }

   @Override
   public String[] getNameList() {
	  String[] labels = null;
      List<Editor> options = getItemList();

      labels = new String[options.size()];
      for (int idx = 0; idx < labels.length; idx++) {
         labels[idx] = options.get(idx).getText();
      }
      return labels;
   }

   @Override
   public int getCount() {
      return countChildren("responseValue");
   }

   @Override
   public void setOption(Editor option) {
      addChild((jiResponseValue) option);
   }

   /**
    * Returns the message found under a responseValue child.
    */
   @Override
   public ViewoneMessage getHistory() {
      return (jiMessageNode) findChild(NodePath.parse("responseValue/message"));
   }

   /**
    * True when every responseValue is marked valid, including when there are none; the first
    * unmarked value stops the scan.
    */
   @Override
   public boolean isEmpty() {
      boolean result = true;
      Iterator<jiResponseValue> i = getChildren("responseValue").iterator();
      jiResponseValue option = null;

      while (i.hasNext() && result) {
         option = i.next();
         if (!option.isValid()) {
            result = false;
         }
      }
      return result;
   }

   /**
    * Copies the question's id into questionId and its encrypt attribute into the encrypted flag,
    * so values added later by getOption are stored accordingly.
    */
   @Override
   public void setReport(Report question) {
      this.question = question;
      setQuestionId(question.getTitle());
      setAutoSave(question.isValid());
   }

   @Override
   public Report getReport() {
      return question;
   }

   @Override
   public String getOwner() {
      return getAttribute("questionId");
   }

   public void setQuestionId(String name) {
      setAttribute("questionId", name);
   }

   @Override
   public void reset() {
	   removeChildren("responseValue");
   }

   /**
    * Each call appends a new value marked not valid and sets valueSet, so isDone becomes true even
    * before any value is validated.
    */
   @Override
   public Editor getOption(String value) {
      setBoolean("valueSet", true);

      jiResponseValue option = new jiResponseValue();

      option.setEditable(false);
      option.setFlag(value, isEncrypted());
      addChild(option);
      return option;
   }

   /**
    * A null or empty array still adds one value with null text, so the response has at least one
    * value after this call.
    */
   @Override
   public void setNames(String[] names) {
      setBoolean("valueSet", true);

      Editor editor = null;

      if (names != null && names.length != 0) {
         for (int idx = 0; idx < names.length; idx++) {
            getOption(names[idx]);
         }
      } else {
         getOption(null);
      }
   }

   @Override
   public boolean isDone() {
      return getBoolean("valueSet");
   }

   @Override
   public void setReady(boolean flag) {
	   setBoolean("notRequired", flag);
   }

   @Override
   public boolean isReady() {
      return getBoolean("notRequired");
   }
}

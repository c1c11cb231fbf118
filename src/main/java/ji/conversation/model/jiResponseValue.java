/*
 * A single answer value, stored as a responseValue element. Its value child holds the text,
 * optionally enciphered, and its message child carries a code or arguments; the valid attribute
 * records whether the value has been accepted.
 */
package ji.conversation.model;

import app.conversation.Editor;
import ji.parser.xml.NodePath;
import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiMessageCode;
import ji.parser.xml.tag.jiMessageNode;
import ji.parser.xml.tag.jiValueNode;
import ji.parser.xml.type.jiTranslatableNode;
import app.util.ViewerUtil;

public class jiResponseValue extends jiTranslatableNode implements Editor {
   private static final Object[][] childTypes = { { "value", new jiValueNode().getClass() },
         { "message", new jiMessageNode().getClass() }, };

   public jiResponseValue() {
      super("responseValue");
      setChildTypes(childTypes);
      setOrdered(true);
   }

   @Override
   public String getText() {
	  String value = null;
	  value = getChildText("value");
	  return value;
   }

   /**
    * Failures while storing the text are rethrown as IllegalArgumentException with the same
    * message.
    */
   @Override
   public void setFlag(String answer, boolean enciphered) {
      try {
         setChildText("value", answer, enciphered);
      } catch (Exception e) {
         throw new IllegalArgumentException(e.getMessage());
      }
   }

   /**
    * Prefers the text translated for the language and falls back to the raw value text when that
    * is empty.
    */
   @Override
   public String getValue(String language) {
      String answer = resolveText(language);

      if (ViewerUtil.isEmpty(answer)) {
         answer = getText();
      }
      return answer;
   }

   /**
    * Replaces any message child with a new code message; failures are only printed.
    */
   @Override
   public void setSize(int size) {
      jiMessageCode code = new jiMessageCode();

      code.setCode(size);
      try {
         replaceChild(new NodePath("message"), code);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Fills the existing message child, or a newly created one, with the given arguments; failures
    * are only printed.
    */
   @Override
   public void setItems(String[] values) {
      try {
         ((jiMessageNode) findOrCreateChild(new NodePath("message"))).setMessageArgs(values);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public boolean isValid() {
      return getBoolean("valid");
   }

   @Override
   public void setEditable(boolean mark) {
      setBoolean("valid", mark);
   }

   /**
    * Compares the value children: two values that both lack one are equal, and if this one has no
    * value child but the other does, the result is false.
    */
   @Override
   public boolean equals(Object obj) {
      boolean result = false;

      if (obj instanceof jiResponseValue) {
		  XmlNode userNode = ((jiResponseValue) obj).getFirstChild("value");
    	  XmlNode currentNode = getFirstChild("value");

         if (userNode == null && currentNode == null) {
            result = true;
         } else if (currentNode != null) {
            result = currentNode.equals(userNode);
         }
      }
      return result;
   }
}

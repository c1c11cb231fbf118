/*
 * A bare "layoutConstraints" element; components and styles read its attributes as properties.
 */
package ji.conversation.model;

import app.conversation.Index;
import ji.parser.xml.XmlNode;

public class jiLayoutConstraints extends XmlNode implements Index {

   public jiLayoutConstraints() {
      super("layoutConstraints");
   }
}

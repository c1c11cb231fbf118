/*
 * A "component" element of the page layout, with ordered block, input, nested component and
 * layoutConstraints children. It exposes its nested components, its questionId, the attributes of
 * its layoutConstraints child as properties, and text resolution through inherited helpers.
 */
package ji.conversation.model;

import java.util.Collection;
import java.util.Map;

import app.conversation.ConfigSource;

public class jiLayoutComponent extends jiUINode implements ConfigSource {
   private static final Object[][] childTypes = { { "block", new jiBlockNode().getClass() },
         { "input", new jiInputNode().getClass() }, { "component", new jiLayoutComponent().getClass() },
         { "layoutConstraints", new jiLayoutConstraints().getClass() } };

   public jiLayoutComponent() {
      super("component");
      setChildTypes(childTypes);
      setOrdered(true);
   }

   @Override
   public Collection getNames() {
      return getChildren("component");
   }

   @Override
   public String getTitle() {
      return getAttribute("questionId");
   }

   /**
    * Only the layoutConstraints child's attributes are returned.
    */
   @Override
   public Map getProperties() {
      return getChildAttributes("layoutConstraints");
   }

   @Override
   public String resolve(String word) {
      return resolveText(word);
   }

   @Override
   public String format(String sentence) {
      return formatText(sentence);
   }
}

/*
 * A "question" element whose id is the key used for responses and constraints. Its property, label
 * and description children are translated for a language on request.
 */
package ji.conversation.model;

import app.conversation.Report;
import ji.parser.xml.XmlNode;
import ji.parser.xml.XmlText;
import ji.parser.xml.tag.jiDescriptionNode;
import ji.parser.xml.tag.jiLabelNode;
import ji.parser.xml.tag.jiPropertyNode;

public class jiQuestionNode extends XmlNode implements Report {
    private static final Object[][] childTypes = {{"property", new jiPropertyNode().getClass()}, {"label", new jiLabelNode().getClass()}, {"description", new jiDescriptionNode().getClass()}};

    public jiQuestionNode() {
        super("question");
        setChildTypes(childTypes);
    }

    /**
     * Reads the encrypt attribute; jiQuestionResponse.setReport uses it to decide whether that
     * response's values are stored encrypted.
     */
    @Override
    public boolean isValid() {
        return getBoolean("encrypt");
    }

    @Override
    public String getTitle() {
        return getAttribute("id");
    }

    /**
     * The argument is passed as the language when the property child is translated.
     */
    @Override
    public String format(String format) {
        return XmlText.translate(getFirstChild("property"), format);
    }

    @Override
    public String escape(String language) {
        return XmlText.translate(getFirstChild("label"), language);
    }

    @Override
    public String unescape(String language) {
        return XmlText.translate(getFirstChild("description"), language);
    }
}

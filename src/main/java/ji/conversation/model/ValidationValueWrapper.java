/*
 * Adapts a validation value node to Template so fetchEntry can return values that do not implement
 * it, exposing the raw value as the name and the localized value by locale.
 */
package ji.conversation.model;

import app.conversation.Template;
import ji.parser.xml.tag.jiValidationValueNode;

public class ValidationValueWrapper implements Template {
	jiValidationValueNode valueNode;

	public ValidationValueWrapper(jiValidationValueNode node) {
		valueNode = node;
	}

	@Override
	public String getName() {
		return valueNode.getValue();
	}

	@Override
	public String resolve(String locale) {
		return valueNode.getLocalizedValue(locale);
	}

	public boolean isDefault() {
		return valueNode.getBooleanAttribute("default");
	}
}

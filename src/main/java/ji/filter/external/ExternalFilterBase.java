/*
 * Keeps the source name for subclasses and returns a new FileOutputSource for it on each
 * createOutputTarget call.
 */
package ji.filter.external;

import app.filter.OutputProvider;
import app.filter.OutputTarget;

public class ExternalFilterBase implements OutputProvider {
	protected final String sourceName;

	public ExternalFilterBase(String uri) {
		sourceName = uri;
	}

	@Override
	public OutputTarget createOutputTarget() {
		return new FileOutputSource(sourceName);
	}

}

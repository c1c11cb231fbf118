package app.filter;

import ji.annotate.api.RegionFactory;
import app.conversation.Settings;
import ji.logging.jiLogger;

/**
 * A decoder environment that hands everything on to a parent environment. Subclasses replace
 * getResolver to look resources up in their own content first.
 */
public class ResolverProvider implements DecoderEnvironment {

	private final DecoderEnvironment parent;

	public ResolverProvider(DecoderEnvironment parent) {
		this.parent = parent;
	}

	@Override
	public jiLogger getLogger() {
		return parent == null ? null : parent.getLogger();
	}

	@Override
	public PageRenderer loadChildDecoder(String base) {
		return parent == null ? null : parent.loadChildDecoder(base);
	}

	@Override
	public String getFileName() {
		return parent == null ? null : parent.getFileName();
	}

	@Override
	public ImageDecoder getDecoder() {
		return parent == null ? null : parent.getDecoder();
	}

	@Override
	public RegionFactory getRegionFactory() {
		return parent == null ? null : parent.getRegionFactory();
	}

	@Override
	public Settings getSettings() {
		return parent == null ? null : parent.getSettings();
	}

	@Override
	public void releaseDecoder() {
		if (parent != null)
			parent.releaseDecoder();
	}

	/** The parent's resolver, or null without a parent. */
	@Override
	public ResourceResolver getResolver(String fileType) {
		return parent == null ? null : parent.getResolver(fileType);
	}
}

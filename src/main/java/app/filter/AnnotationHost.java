/*
 * Extends FilterContext with setters for a label listener and logger.
 */
package app.filter;

import ji.logging.jiLogger;

public interface AnnotationHost extends FilterContext {

  public void setListener(LabelSource listener);

  public void setLogger(jiLogger log);
}

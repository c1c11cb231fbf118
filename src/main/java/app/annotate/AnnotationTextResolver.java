/*
 * Expands placeholder expressions for one annotation through AnnotationDataParser.expandTooltip,
 * using a context stored at construction.
 */
package app.annotate;

import ji.annotate.api.Annotation;
import app.util.PlaceholderResolver;

public class AnnotationTextResolver implements PlaceholderResolver
{
  private Annotation annotation;
  private AnnotationContext context;


  public AnnotationTextResolver(Annotation annotation,AnnotationContext context)
  {
    this.annotation=annotation;
    this.context=context;
  }


  @Override
  public String resolve(String expr)
  {
    // The annotation's text data is read on every call, not once at construction.
    return AnnotationDataParser.expandTooltip(annotation,expr,context,annotation.getTextData(),null);
  }
}

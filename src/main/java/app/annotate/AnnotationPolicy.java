package app.annotate;

import ji.annotate.api.Annotation;

/**
 * Reads per-annotation permissions (saveable, ...) from the annotationDefaults setting of the
 * document.
 */
final class AnnotationPolicy
{
  private AnnotationPolicy()
  {
  }

  /**
   * @param context      the document the annotation belongs to
   * @param annotation   the annotation, or null
   * @param annotationId the id of the annotation
   * @param permission   the permission word, e.g. "saveable"
   * @param defaultValue the answer when the defaults do not name the permission
   * @return whether the permission is granted
   */
  static boolean isAllowed(AnnotationContext context, Annotation annotation, String annotationId, String permission,
      boolean defaultValue)
  {
    // Without the annotation only the defaults that apply to every annotation could match, and
    // readDefaultFlag then answers defaultValue.
    return AnnotationDataParser.readDefaultFlag(context, annotation, null, permission, defaultValue);
  }
}

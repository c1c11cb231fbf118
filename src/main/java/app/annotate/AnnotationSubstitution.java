package app.annotate;

/**
 * One substitution applied to annotation values while they are parsed: token is replaced by value
 * on page (a negative page applies to every page).
 */
public class AnnotationSubstitution
{
  public int page;
  public String token;
  public String value;

  public AnnotationSubstitution(int page, String token, String value)
  {
    this.page = page;
    this.token = token;
    this.value = value;
  }
}

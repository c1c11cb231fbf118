package ji.document.datasource;

/**
 * Resolves the name of a document source, such as a path relative to the viewer's code base, to
 * the name it is opened under.
 */
public interface ParameterResolver
{
  /** The resolved name; findRemote allows a name on a server. */
  String resolveName(String name, boolean findRemote);
}

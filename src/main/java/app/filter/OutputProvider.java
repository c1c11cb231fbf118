package app.filter;

/**
 * Something that can give a rendering engine a place to write its output.
 */
public interface OutputProvider {

	OutputTarget createOutputTarget();
}

package valritor.io;

/**
 * A handle of an open stream (the annotation editor keeps one in a field; nothing in the tree
 * calls a member of it).
 */
public interface StreamHandle
{
}

package app.annotate;

/**
 * A listener the editor holds for its edits (AnnotationEditor.editorListener); no editor code
 * sets or calls it.
 */
interface EditorListener
{
}

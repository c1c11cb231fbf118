package app.annotate;

/**
 * One entry of the editor's edit history (AnnotationEditor.editRecords); the editor keeps the
 * list but records nothing in it yet.
 */
class EditRecord
{
}

package app.io;

/**
 * A handle of an open spreadsheet workbook (the Excel renderer keeps one in a field; nothing in
 * the tree calls a member of it).
 */
public interface WorkbookHandle
{
}

/*
 * FileSource fixed to the location "Import", carrying no page encoding.
 */
package ji.document.datasource;

public class ImportSource extends FileSource
{
	public ImportSource()
	{
		super( "Import" );
	}
}

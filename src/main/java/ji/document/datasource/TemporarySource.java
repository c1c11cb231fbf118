/*
 * FileSource that reports itself transient and exposes path through getTempPath.
 */
package ji.document.datasource;

public class TemporarySource extends FileSource
{
	public TemporarySource( String tempFile )
	{
		super( tempFile );
	}

	@Override
	public boolean isTransient()
	{
		return true;
	}

	public String getTempPath()
	{
		return path;
	}
}

/*
 * Implements FileStore.Callbacks by forwarding each call's arguments unchanged to ViewerSettings,
 * AnnotationFiles, FileUtils or Dialogs and returning their result. The appName given at
 * construction is the only state, and only showMessage uses it.
 */
package app.document;

import java.io.IOException;

import app.annotate.AnnotationFiles;
import app.graphic.Dialogs;
import app.io.FileUtils;
import ji.res.Messages;
import valritor.io.FileStore;

public class DocumentFileCallbacks implements FileStore.Callbacks
{
	private String appName;

	public DocumentFileCallbacks(String appName)
	{
		this.appName = appName;

	}

	@Override
	public boolean isObfuscated(String storagePath)
	{
		return ViewerSettings.isSet(storagePath, ViewerSettings.obfuscate);

	}

	@Override
	public boolean isAnnotationFile(String annFileName)
	{
		return AnnotationFiles.isAnnotationFile(annFileName);

	}

	@Override
	public void showMessage(String msg)
	{
		// Both the title and the message are translated by Messages.translate with appName. The
		// parent component argument is null, unlike the document that AnnotationBurner passes.
		Dialogs.showMessageOn(Messages.translate("ViewONE", appName), Messages.translate(msg, appName), null, appName);
	}

	@Override
	public boolean exists(String root, String path)
	{
		return FileUtils.exists(root, path);
	}

	@Override
	public boolean makeDirectories(String root, String comp) throws IOException
	{
		return FileUtils.makeDirectories(root, comp);

	}

	@Override
	public boolean isDirectory(String root, String comp) throws IOException
	{
		return FileUtils.isDirectory(root, comp);

	}

	@Override
	public boolean deleteFile(String c, String also) throws IOException
	{
		return FileUtils.deleteFile(c, also);
	}

	@Override
	public boolean deletePath(String user, String password, boolean includeRoot) throws IOException
	{
		return FileUtils.deletePath(user, password, includeRoot);

	}

}

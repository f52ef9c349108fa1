/*
 * Identifies a file by its path alone and answers the workbench's questions from it: the name is
 * the last segment and the tooltip the platform-specific form of the path. It offers no image and
 * no adapters.
 */
package org.eclipse.ui.examples.rcp.texteditor.editors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Editor input for a file outside the workspace. Two inputs are equal when their paths are equal,
 * so the workbench reuses the editor already open on a file.
 */
public class PathEditorInput implements IPathEditorInput
{
	private final IPath path;

	//------------------------------------------------------------------------

	public PathEditorInput(IPath path)
	{
		this.path = path;
	}

	//------------------------------------------------------------------------

	@Override
	public IPath getPath()
	{
		return path;
	}

	//------------------------------------------------------------------------

	@Override
	public boolean exists()
	{
		// Asked of the file system at each call, so the answer follows the file being deleted or
		// created while the editor is open.
		return path.toFile().exists();
	}

	//------------------------------------------------------------------------

	@Override
	public ImageDescriptor getImageDescriptor()
	{
		return null;
	}

	//------------------------------------------------------------------------

	@Override
	public String getName()
	{
		// IPath.lastSegment gives null for a path with no segments.
		return path.lastSegment();
	}

	//------------------------------------------------------------------------

	@Override
	public IPersistableElement getPersistable()
	{
		// Not restored on the next start.
		return null;
	}

	//------------------------------------------------------------------------

	@Override
	public String getToolTipText()
	{
		return path.toOSString();
	}

	//------------------------------------------------------------------------

	@Override
	public <T> T getAdapter(Class<T> adapter)
	{
		return null;
	}

	//------------------------------------------------------------------------

	@Override
	public int hashCode()
	{
		// Uses the same path as equals, so equal inputs hash alike.
		return path.hashCode();
	}

	//------------------------------------------------------------------------

	@Override
	public boolean equals(Object obj)
	{
		// instanceof also accepts subclasses, so a subclass input with the same path counts as
		// equal.
		return obj instanceof PathEditorInput && path.equals(((PathEditorInput) obj).path);
	}

	//------------------------------------------------------------------------

}

/*
 * Declares a single no-argument callback, partActivated, that implementers supply so they can be
 * notified.
 */
package xmltool.rcp.views.tools;

public interface IPartActivate {
	public void partActivated();
}

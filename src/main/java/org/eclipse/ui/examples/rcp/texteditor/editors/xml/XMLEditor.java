/*
 * A text editor for the XML source of a file handled by an Operator. It keeps its own dirty flag
 * instead of the platform's. The text listener installed by setOperator sets the flag on each
 * change. The flag is cleared when the text is applied to the XML model, after a save that isn't
 * canceled, and after setEncoding reloads the text. createActions builds three actions: apply the
 * text to the model, re-indent it by parsing and serializing it again, or apply and then save
 * through the Operator. setOperator must run before anything that reads o, setMyDirty included.
 */
package org.eclipse.ui.examples.rcp.texteditor.editors.xml;

import com.obtavio.misc.Pair;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.editors.text.IEncodingSupport;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.jdom2.Document;

import xmltool.Operator;
import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.XmlUtils;
import xmltool.util.rcp.RcpMiscUtils;

public class XMLEditor extends TextEditor
{

	private ColorManager colorManager;
	XMLDocumentProvider docProvider;
	/**
	 * Null until setOperator; most methods here dereference it.
	 */
	public Operator o;

	boolean dirty = false;

	/**
	 * Null until updateTitle; until then getTitleToolTip falls back to the platform tooltip.
	 */
	String myToolTip = null;

	/**
	 * The full document text as of the last change seen by the text listener; it stays null until
	 * the first change.
	 */
	String textInEditor = null;

	//------------------------------------------------------------------------

	public XMLEditor()
	{
		super();
	}

	//------------------------------------------------------------------------

	@Override
	public void close(boolean save) // intentionally does nothing; use forceClose() to close
	{
	}

	//------------------------------------------------------------------------

	public void forceClose()
	{
		// Closes the part without saving, going around the overridden close that ignores requests.
		super.close(false);
	}

	//------------------------------------------------------------------------

	@Override
	protected void initializeEditor()
	{
		super.initializeEditor();

		// SMART_INSERT is removed from the insert modes this editor offers.
		configureInsertMode(SMART_INSERT, false);

		colorManager = new ColorManager();

		// --------------------------------------------------
		// start own document provider and source viewer display

		setSourceViewerConfiguration(new XMLConfiguration(colorManager));
		// The provider gets this editor so its save can reach the Operator's file and encoding. It
		// must exist before setEncoding or the indent action call getMydoc.
		docProvider = new XMLDocumentProvider(this);
		setDocumentProvider(docProvider);
	}

	//------------------------------------------------------------------------

	public void updateTitle()
	{
		setPartName(o.file.getName());
		myToolTip = o.file.getAbsolutePath();
		setTitleToolTip(o.file.getAbsolutePath());
	}

	//------------------------------------------------------------------------

	public String getTitleToolTip()
	{
		if (myToolTip == null)
			return super.getTitleToolTip();
		else
			return myToolTip;
	}

	//------------------------------------------------------------------------

	protected void internal_init()
	{
	}

	//------------------------------------------------------------------------

	public void setEncoding(String encoding)
	{
		// Replaces the editor text with the model's text before switching the encoding, so any
		// unapplied edits are discarded.
		docProvider.getMydoc().set(o.xmlManager.getAsText());

		IEncodingSupport encodingSupport = getAdapter(IEncodingSupport.class);

		encodingSupport.setEncoding(encoding);

		// Cleared last: replacing the document text fires the text listener, which sets the flag.
		setMyDirty(false);
	}

	//------------------------------------------------------------------------
	// context menu
	//------------------------------------------------------------------------

	public void setUpContextMenu()
	{
	}

	//------------------------------------------------------------------------

	public void setOperator(final Operator o)
	{
		this.o = o;

		setPartName(o.file.getName());

		// Each document change records the whole text and marks the editor dirty. Events that
		// carry no document event are ignored.
		getSourceViewer().addTextListener(new ITextListener()
		{
			public void textChanged(TextEvent event)
			{
				if (event == null || event.getDocumentEvent() == null
						|| event.getDocumentEvent().getDocument() == null)
					return;

				textInEditor = event.getDocumentEvent().getDocument().get();
				XMLEditor.this.setMyDirty(true);
			}
		});
	}

	//------------------------------------------------------------------------

	private void hookContextMenu(Composite parent)
	{
		MenuManager menuMgr = new MenuManager("#PopupMenu", "de.myEditorId.menu1");
		// With remove-all-when-shown set, the listener rebuilds the menu each time it opens.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				manager.add(new Separator("additions"));

				Action a = new Action()
				{
				};

				manager.add(a);
			}
		});

		Menu menu = menuMgr.createContextMenu(parent);
		getSourceViewer2().getTextWidget().setMenu(menu);
		getSite().registerContextMenu("de.myEditorId.menu1", menuMgr, getSelectionProvider());
	}

	//------------------------------------------------------------------------

	@Override
	public void doSave(IProgressMonitor progressMonitor) // reset own dirty flag after saving
	{
		// A failed write cancels the monitor, and the flag stays set.
		super.doSave(progressMonitor);
		// A null monitor counts as success, so the flag is cleared.
		if (progressMonitor == null || !progressMonitor.isCanceled()) setMyDirty(false);
	}

	//------------------------------------------------------------------------

	public boolean myIsDirty()
	{
		// Reads only this editor's own flag, which setMyDirty maintains.
		return dirty;
	}

	//------------------------------------------------------------------------

	public void setMyDirty(boolean dirty)
	{
		this.dirty = dirty;

		// Clearing the name first guarantees a real name change, so the title is redrawn; PROP_DIRTY
		// updates the dirty marker and the save action. This needs o to be set, otherwise it throws a
		// NullPointerException.
		setPartName("");
		setPartName(o.file.getName());
		firePropertyChange(PROP_DIRTY);
	}

	//------------------------------------------------------------------------

	public ISourceViewer getSourceViewer2()
	{
		return getSourceViewer();
	}

	//------------------------------------------------------------------------

	@Override
	public void dispose()
	{
		// Releases the color manager created in initializeEditor before the platform part is
		// disposed.
		colorManager.dispose();
		super.dispose();
	}

	//------------------------------------------------------------------------

	@Override
	protected boolean isLineNumberRulerVisible()
	{
		return true;
	}

	//------------------------------------------------------------------------

	Action applyChanges;

	//------------------------------------------------------------------------

	@Override
	public void createActions()
	{
		super.createActions();

		// Kept in a field; the same action is registered under the id "acceptChange".
		applyChanges = new Action(L.get("APPLY_CHANGES"))
		{
			@Override
			public void run()
			{
				applyChangesNow();
			}
		};

		applyChanges.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("refresh3.png"));

		Action pretty = new Action(L.get("INDENT"))
		{
			@Override
			public void run()
			{
				// The pair's second value is the parsed document, or null when parsing failed; in
				// that case the first value is shown as the error message.
				Pair<String, Document> parseResult = XmlUtils.getTextAsDocument(getSourceViewer()
						.getTextWidget().getText());
				if (parseResult.getSecond() == null)
				{
					MessageDialog.openError(o.fileView.getSite().getShell(), L.get("XML_INVALID_TITLE"),
							L.get("XML_INVALID", parseResult.getFirst()));
				}
				else
				{
					// The text is serialized in the model's encoding. Setting it fires the text
					// listener, so the editor becomes dirty until the text is applied.
					docProvider.getMydoc().set(
							XmlUtils.getDocumentAsText(parseResult.getSecond(),
									o.xmlManager.getEncoding()));
				}
			}
		};

		pretty.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("indent.png"));

		Action saveViewAction = new Action(L.get("SAVE_AND_APPLY"))
		{
			@Override
			public void run()
			{
				// Saving only follows a successful apply, so text that the model rejects is never
				// written by this action.
				boolean done = applyChangesNow();

				if (done)
					o.saveToFile(false);
			}
		};

		saveViewAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("save.png"));

		// Only the save-and-apply action is disabled here; applying and indenting stay available.
		if (App.fullExpired)
			saveViewAction.setEnabled(false);

		// These ids are what editorContextMenuAboutToShow and fillToolbar look the actions up by.
		setAction("acceptChange", applyChanges);
		setAction("prettyFormat", pretty);
		setAction("saveViewAction", saveViewAction);
	}

	//------------------------------------------------------------------------

	public boolean applyChangesNow()
	{
		// When the model rejects the text, done is false and the dirty flag stays set.
		boolean done = o.setTextAsNewDocument(getSourceViewer().getTextWidget().getText());

		if (done)
			setMyDirty(false);

		return done;
	}

	//------------------------------------------------------------------------

	@Override
	protected void editorContextMenuAboutToShow(IMenuManager menu)
	{
		addAction(menu, "acceptChange");

		menu.add(new Separator());
		addAction(menu, "prettyFormat");
		addAction(menu, "saveViewAction");

		menu.add(new Separator());

		// The group separators must exist before addAction can place the standard actions into
		// them by group id.
		menu.add(new Separator("group.undo"));
		menu.add(new GroupMarker("group.save"));
		menu.add(new Separator("group.copy"));
		menu.add(new Separator("group.print"));
		menu.add(new Separator("group.edit"));
		menu.add(new Separator("group.find"));
		menu.add(new Separator("group.add"));
		menu.add(new Separator("group.rest"));
		menu.add(new Separator("additions"));

		// A read-only editor gets only Copy from the standard actions.
		if (isEditable())
		{
			addAction(menu, "group.undo", ITextEditorActionConstants.UNDO);
			addAction(menu, "group.undo", ITextEditorActionConstants.REVERT_TO_SAVED);
			addAction(menu, "group.save", ITextEditorActionConstants.SAVE);

			addAction(menu, "group.copy", ITextEditorActionConstants.CUT);
			addAction(menu, "group.copy", ITextEditorActionConstants.COPY);
			addAction(menu, "group.copy", ITextEditorActionConstants.PASTE);
		}
		else
		{
			addAction(menu, "group.copy", ITextEditorActionConstants.COPY);
		}
	}

	//------------------------------------------------------------------------

	private void fillToolbar()
	{
		IEditorSite site = getEditorSite();
		IActionBars bars = site.getActionBars();

		IToolBarManager toolbarManager = bars.getToolBarManager();
		toolbarManager.add(getAction("saveViewAction"));
	}

	//------------------------------------------------------------------------

	public XMLDocumentProvider getDocProvider()
	{
		return docProvider;
	}

	//------------------------------------------------------------------------

	public String getTextInEditor()
	{
		return textInEditor;
	}

	//------------------------------------------------------------------------

	public boolean isSaveOnCloseNeeded()
	{
		// Always true, whatever the dirty state.
		return true;
	}

	//------------------------------------------------------------------------

	public boolean isDirty()
	{
		// Reports only the editor's own flag, not the document provider's dirty state.
		return myIsDirty();
	}

	//------------------------------------------------------------------------

	protected void editorSaved() // offer to apply the saved text to the XML model
	{
		// The flag is set only by the text listener, so whenever this is true, textInEditor
		// already holds recorded text to apply.
		if (myIsDirty())
		{
			MessageBox msgBox = new MessageBox(App.applicationShell, SWT.ICON_QUESTION | SWT.YES
					| SWT.NO);
			msgBox.setText(L.get("TEXT_SAVED_TITLE"));
			msgBox.setMessage(L.get("TEXT_SAVED"));

			int result = msgBox.open();
			if (result == SWT.YES)
			{
				String text = getTextInEditor();
				o.setTextAsNewDocument(text);
			}
		}

		super.editorSaved();
	}

	//------------------------------------------------------------------------

}

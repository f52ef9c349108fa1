/*
 * Shows one XML file, held by an Operator, as a tree beside an edit pane split by a movable sash,
 * and keeps the toolbar, view menu, display rules, save state and an optional linked text editor
 * in step with it. createPartControl takes its inputs from static App "next" fields and resets
 * them, then builds the tree, sash and pane, picks a ruleset, and may open the text editor.
 * Ruleset choices go through updateDisplayRules into displayRules and then a full tree refresh.
 * Tree selections are mirrored into the editor by the select*InTextedit methods while the
 * apply-selection toggle is checked. setDirty, saveViewAction and doSave together carry the save
 * state to the workbench.
 */
package xmltool.rcp.views;

import com.obtavio.misc.Pair;
import com.obtavio.misc.PathSteps;
import com.obtavio.xml.raw.AttributeUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.examples.rcp.texteditor.editors.PathEditorInput;
import org.eclipse.ui.examples.rcp.texteditor.editors.xml.XMLDocumentProvider;
import org.eclipse.ui.examples.rcp.texteditor.editors.xml.XMLEditor;
import org.eclipse.ui.part.ViewPart;
import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Element;

import xml.LogHandler;

import xmltool.Operator;
import xmltool.lang.L;
import xmltool.misc.App;
import xmltool.misc.AppOptions;
import xmltool.misc.RuleUtils;
import xmltool.misc.XmlUtils;
import xmltool.rcp.EditPane;
import xmltool.rcp.FileTree;
import xmltool.rcp.main.ApplicationActionBarAdvisor;
import xmltool.rcp.misc.DropHandlerFiles;
import xmltool.rules.DisplayRule;
import xmltool.rules.extended.GlobalRuleSettings;
import xmltool.util.rcp.RcpMiscUtils;
import xmltool.util.rcp.RcpQueryUtils;

/**
 * Workbench view that also takes part in the workbench save-on-close protocol through
 * ISaveablePart2.
 */
public class FileView extends ViewPart implements ISaveablePart2 {

  public static final String ID = "xmltool.rcp.views.fileView";

  /**
   * Operator owning the file and its xmlManager. It is taken from App.nextOperator in
   * createPartControl, and its fileView field points back to this view.
   */
  public Operator o;
  /**
   * Rebuilt by updateDisplayRules, which adds one DisplayRule per "rule" child of the selected
   * ruleset. It is empty when no ruleset is selected.
   */
  public ArrayList<DisplayRule> displayRules = new ArrayList<DisplayRule>();

  public IWorkbenchWindow window;
  private FileTree fileTree;
  private Action saveViewAction;
  private Action selectInTexteditAction;
  /**
   * Read by isDirty and changed only through setDirty, which also toggles the save toolbar action.
   */
  private boolean dirty = false;
  /**
   * Null means no ruleset is applied. Its "name" attribute is what updateRecent records and
   * getRulesetSelectedName returns.
   */
  private Element rulesetSelected = null;
  /**
   * Both stay -1 until setSash reads the stored percentage for that orientation. After that they
   * follow the dragged position.
   */
  private int sashDividerPosPercent = -1, sashDividerPosPercentHorizontal = -1;
  /**
   * Result of the last saveToFile call made by saveViewAction. doSave cancels its monitor when
   * this is false.
   */
  private boolean lastSaveDone = true;
  private Composite parentComposite;
  private Sash sash;
  /**
   * Current split direction, starting as vertical with the tree on the left. The view menu reads
   * it to check the matching radio item.
   */
  private int sashOrientation = SWT.VERTICAL;
  private Display display;

  @Override
  public void createPartControl(Composite parent) {
    // With no pending operator the view builds no controls at all, and every later method relies
    // on o being set.
    if (App.nextOperator == null) return;

    display = parent.getDisplay();
    parentComposite = parent;
    
    //create operator for this file
    o = App.nextOperator;
    // The App "next" fields act as one-shot parameters. Clearing them keeps a view opened later
    // from taking the same operator.
    App.nextOperator = null;
    o.fileView = this;
    App.defaultFont = JFaceResources.getFontRegistry().defaultFont();
    App.fontDevice = App.defaultFont.getDevice();

    //get some basic stuff
    window = getSite().getWorkbenchWindow();
    
    // The tree must exist before setSash, because the layout data built there attaches to
    // fileTree.getWrapper().
    fileTree = new FileTree(this, o, parent, App.nextShowTextedit);
    
    // setSash creates the operator's edit pane if it has none yet.
    setSash(parent, sashOrientation);
    
    fillTree();

    //check if this is a settings-screen
    o.fileType = App.nextFileTypeToOpen;
    // Reset to normal so the next view opened defaults to an ordinary file.
    App.nextFileTypeToOpen = Operator.FILE_TYPE_NORMAL;

    // Preferences and rules files get no ruleset combo. A customized option can also hide it for
    // every file type.
    if (o.fileType == Operator.FILE_TYPE_PREFERENCES || o.fileType == Operator.FILE_TYPE_RULES) {
      //no ruleset combo
      fileTree.setRulesetsComboEnabled(false);
    }
    //hide ruleset-combo?
    if (!AppOptions.getCustomizedOptionBoolean(new String[] { "misc", "showSelectRuleset" }, true)) o.fileTree.setRulesetsComboEnabled(false);

    // Preferences and rules files get their own title icon and are always saved as UTF-8.
    if (o.fileType == Operator.FILE_TYPE_PREFERENCES) {
      //set icon of window
      super.setTitleImage(RcpMiscUtils.getImageDescriptorApplication("wrench.png").createImage());
      RcpMiscUtils.disposeWith(parent, getTitleImage());
      //set encoding to UTF8
      o.xmlManager.setEncoding("UTF-8");
    } else if (o.fileType == Operator.FILE_TYPE_RULES) {
      //set icon of window
      super.setTitleImage(RcpMiscUtils.getImageDescriptorApplication("table_edit.png").createImage());
      RcpMiscUtils.disposeWith(parent, getTitleImage());
      //set encoding to UTF8
      o.xmlManager.setEncoding("UTF-8");
    }
    // Called after fileType is set, because the part name depends on it.
    updateTitle();

    // With no ruleset passed in, the stored file/ruleset pairs are scanned. Every pair whose file
    // equals o.file calls selectRuleset, in list order.
    if (App.nextRulesetToOpen == null) {
      //select ruleset
      ArrayList<Pair<File, String>> pairs = AppOptions.getFileRulesetPairs("lastRulesetsSelected");
      for (Pair<File, String> pair : pairs) {
        if (pair.getFirst().equals(o.file)) fileTree.selectRuleset(pair.getSecond());
      }
    } else {
      //ruleset given, trust this is a display-rule-ruleset-object
      boolean success = fileTree.selectRuleset(App.nextRulesetToOpen.getAttributeValue("name"));
      // When the combo has no entry with that name, the element is applied directly, bypassing the
      // combo.
      if (!success) updateDisplayRules(App.nextRulesetToOpen);
      App.nextRulesetToOpen = null;
    }

    // Only ordinary files are recorded here; new, preferences and rules files are skipped.
    if (o.fileType == Operator.FILE_TYPE_NORMAL) updateRecent();

    //open textedit
    boolean openTextedit = true;
    // The editor opens only if the rules allow it, the OPEN_TEXTEDIT preference (default true) is
    // set, and App.nextShowTextedit is true. For example, if the rules allow it but the preference
    // is false, no editor opens.
    boolean showTexteditInRules = GlobalRuleSettings.getShowTextedit(o);
    if (showTexteditInRules) {
      //is it open?
      openTextedit = AppOptions.getUserPreferenceBoolean(AppOptions.OPEN_TEXTEDIT, true);
    } else {
      openTextedit = false;
    }
    if (App.nextShowTextedit && openTextedit) openTextedit();

    fillToolbar();
    fillViewMenu();

    //add drop-handler
    DropHandlerFiles.addDropTarget(this.getSite(), parent);

    AppOptions.updateUserPreferences(false);
    
    //select root-node in any case
    o.fileTree.selectRootNode();
    
    // Runs last, once the tree, rules, editor, toolbar and menu are all in place.
    executeAfterLoad();
  }

  //-------------------------------------------------------------
  private void executeAfterLoad() {
  }

  //-------------------------------------------------------------
  private void setSash(Composite parent, int orientation) {
    // Disposing the old sash keeps an orientation switch from leaving two sashes in the parent.
    if(sash != null) sash.dispose();
    
    sash = new Sash(parent, orientation);

    // The existing edit pane is reused so its content survives an orientation switch. Only its
    // layout data is replaced.
    EditPane editPane = null;
    if (o.editPane == null) {
      editPane = new EditPane(o, parent);
    } else {
      editPane = o.editPane;
    }

    FormLayout form = new FormLayout();
    // A fresh FormLayout replaces the parent's layout on every call, and all attachments are set
    // again below.
    parent.setLayout(form);

    // Any orientation other than SWT.VERTICAL is laid out as a horizontal split.
    if(orientation == SWT.VERTICAL) {
      setSashVertical(parent, sash, editPane);
    } else {
      setSashHorizontal(parent, sash, editPane);
    }
    
    sashOrientation  = orientation;
  }

  //-------------------------------------------------------------
  private void setSashHorizontal(final Composite parent, final Sash sash, EditPane editPane) {
    // Horizontal split: the tree fills the width above the sash, and the edit pane fills the width
    // below it.
    FormData formDataTree = new FormData();
    formDataTree.left = new FormAttachment(0);
    formDataTree.right = new FormAttachment(100);
    formDataTree.top = new FormAttachment(0);
    formDataTree.bottom = new FormAttachment(sash);
    fileTree.getWrapper().setLayoutData(formDataTree);

    //sash
    final int limit = 20;
    
    // The stored value defaults to 25 when missing. Any value outside 15..85 falls back to 20; for
    // example, a stored 90 becomes 20.
    int percent = AppOptions.getIntValue(AppOptions.getMainElement("appState"), "sashDividerPosHorizontal", 25);
    if (percent < 15 || percent > 85) percent = 20;
    sashDividerPosPercentHorizontal = percent;
    final FormData sashData = new FormData();
    sashData.left = new FormAttachment(0, 0);
    sashData.right = new FormAttachment(100, 0);
    // The initial position is a percentage of the height. After the first drag it becomes an
    // absolute pixel offset.
    sashData.top = new FormAttachment(percent, 0);
    sash.setLayoutData(sashData);
    sash.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        Rectangle sashRect = sash.getBounds();
        Rectangle shellRect = parent.getClientArea();
        // The drag is clamped to [limit, height - sashHeight - limit]. For example, height 400 and
        // sash 3 give top 377: a drag to 390 becomes 377, and a drag to 5 becomes 20.
        int top = shellRect.height - sashRect.height - limit;
        e.y = Math.max(Math.min(e.y, top), limit);
        // Relayout happens only when the position actually changed.
        if (e.y != sashRect.y) {
          sashData.top = new FormAttachment(0, e.y);
          // The percentage is taken against the clamped maximum rather than the full height. For
          // example, 188 * 100 / 377 = 49 using integer division.
          sashDividerPosPercentHorizontal = e.y * 100 / top;
          parent.layout();
        }
      }
    });

    //edit-pane
    FormData formDataEditPane = new FormData();
    formDataEditPane.left = new FormAttachment(0);
    formDataEditPane.right = new FormAttachment(100);
    formDataEditPane.top = new FormAttachment(sash);
    formDataEditPane.bottom = new FormAttachment(100);
    editPane.getScrolledComposite().setLayoutData(formDataEditPane);
  }

  //-------------------------------------------------------------
  private void setSashVertical(final Composite parent, final Sash sash, EditPane editPane) {
    //tree
    FormData formDataTree = new FormData();
    // Vertical split: the tree sits left of the sash and the edit pane right of it, both at full
    // height.
    formDataTree.left = new FormAttachment(0);
    formDataTree.right = new FormAttachment(sash);
    formDataTree.top = new FormAttachment(0);
    formDataTree.bottom = new FormAttachment(100);
    fileTree.getWrapper().setLayoutData(formDataTree);

    //sash
    final int limit = 20;
    
    // Same rule as the horizontal case but under the key "sashDividerPos": default 25, and
    // anything outside 15..85 becomes 20.
    int percent = AppOptions.getIntValue(AppOptions.getMainElement("appState"), "sashDividerPos", 25);
    if (percent < 15 || percent > 85) percent = 20;
    sashDividerPosPercent = percent;
    final FormData sashData = new FormData();
    sashData.left = new FormAttachment(percent, 0);
    sashData.top = new FormAttachment(0, 0);
    sashData.bottom = new FormAttachment(100, 0);
    sash.setLayoutData(sashData);
    sash.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event e) {
        Rectangle sashRect = sash.getBounds();
        Rectangle shellRect = parent.getClientArea();
        // For example, width 800 and sash 3 give right 777. A drag to 200 stays 200, and the
        // stored percent becomes 200 * 100 / 777 = 25.
        int right = shellRect.width - sashRect.width - limit;
        e.x = Math.max(Math.min(e.x, right), limit);
        if (e.x != sashRect.x) {
          sashData.left = new FormAttachment(0, e.x);
          sashDividerPosPercent = e.x * 100 / right;
          parent.layout();
        }
      }
    });

    //edit-pane
    FormData formDataEditPane = new FormData();
    formDataEditPane.left = new FormAttachment(sash);
    formDataEditPane.right = new FormAttachment(100);
    formDataEditPane.top = new FormAttachment(0);
    formDataEditPane.bottom = new FormAttachment(100);
    editPane.getScrolledComposite().setLayoutData(formDataEditPane);
  }

  //-------------------------------------------------------------
  public void doCopy() {
    fileTree.doCopy();
  }

  //-------------------------------------------------------------
  public void doPaste() {
    fileTree.doPaste();
  }

  //-------------------------------------------------------------
  public void doDelete() {
    fileTree.doDelete();
  }

  //-------------------------------------------------------------
  public void doUndo() {
    // Undo and redo go to the operator's xmlManager rather than to the tree.
    o.xmlManager.undo();
  }

  //-------------------------------------------------------------
  public void doRedo() {
    o.xmlManager.redo();
  }

  //-------------------------------------------------------------
  public void doDuplicate() {
    fileTree.doDuplicate();
  }

  //-------------------------------------------------------------
  public void doAddAttribute() {
    fileTree.doAddAttribute();
  }

  //-------------------------------------------------------------
  public void doAddElement() {
    fileTree.doAddElement();
  }

  //-------------------------------------------------------------
  public void doAddComplexElement() {
    fileTree.doAddComplexElement();
  }

  //-------------------------------------------------------------
  public void doAddNamespace() {
    fileTree.doAddNamespace();
  }

  //-------------------------------------------------------------
  public void doRename() {
    fileTree.doRename();
  }

  //-------------------------------------------------------------
  public void updateRecent() {
    // Records the file and the selected ruleset's name through AppOptions.onRulesetChange.
    // Preferences and rules files are excluded.
    if (o.fileType != Operator.FILE_TYPE_PREFERENCES && o.fileType != Operator.FILE_TYPE_RULES) {
      //add to last opened
      AppOptions.onRulesetChange(o.file, AttributeUtils.getAttributeValueSafeNoNamespace(rulesetSelected, "name"));
    }
  }

  //-------------------------------------------------------------
  public void updateTitle() {
    // The part name is a localized label for options, rules and new files. Only other file types
    // use o.file's name.
    if (o.fileType == Operator.FILE_TYPE_PREFERENCES) setPartName(L.get("OPTIONS")); else if (o.fileType == Operator.FILE_TYPE_RULES) setPartName(L.get("RULES_LONG")); else if (o.fileType == Operator.FILE_TYPE_NEW) setPartName("[" + L.get("NEW") + "]"); else setPartName(o.file.getName());
  }

  //-------------------------------------------------------------
  private void fillToolbar() {
    IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();

    //save
    //-----------------------
    saveViewAction = new Action(L.get("SAVE_CHANGES_TITLE")) {
      public void run() {
        // Stores whether the save succeeded so that doSave can report a failure.
        lastSaveDone = o.saveToFile(false);
      }
    };

    saveViewAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("save.png"));
    // Disabled until setDirty(true) is called.
    saveViewAction.setEnabled(false);


    //apply selection
    //-----------------------
    selectInTexteditAction = new Action(L.get("APPLY_SELECTION"), Action.AS_CHECK_BOX) {
      public void run() {
        // The toggle state is written to appState as "applySelection" and read back in
        // fillToolbar, with a default of true.
        AppOptions.setOption(AppOptions.getMainElement("appState"), "applySelection", selectInTexteditAction.isChecked());
      }
    };
    boolean applySelection = AppOptions.getBooleanValue(AppOptions.getMainElement("appState"), "applySelection", true);
    selectInTexteditAction.setImageDescriptor(RcpMiscUtils.getImageDescriptorApplication("refresh2.png"));
    selectInTexteditAction.setChecked(applySelection);

    toolbarManager.add(saveViewAction);
    // The apply-selection toggle is added only when the customized "coolbar/showApplyToXml" option
    // allows it. The save action is always added.
    if (AppOptions.getCustomizedOptionBoolean(new String[] { "coolbar", "showApplyToXml" }, true)) toolbarManager.add(selectInTexteditAction);
  }

  //-------------------------------------------------------------
  private void fillViewMenu() {
    //split
    final Action splitHorzAction = new Action(L.get("SPLIT_HORZ"), SWT.RADIO) {
      public void run() {
        // Rebuilding the sash rereads the stored percentage, so the divider returns to it rather
        // than to the last dragged position.
        setSash(parentComposite, SWT.HORIZONTAL);
        parentComposite.layout();
      }
    };
    final Action splitVertAction = new Action(L.get("SPLIT_VERT"), SWT.RADIO) {
      public void run() {
        setSash(parentComposite, SWT.VERTICAL);
        parentComposite.layout();
      }
    };
    getViewSite().getActionBars().getMenuManager().add(splitVertAction);
    getViewSite().getActionBars().getMenuManager().add(splitHorzAction);
    // Each time the menu opens, the radio checks are synced to sashOrientation.
    getViewSite().getActionBars().getMenuManager().addMenuListener(new IMenuListener() {
      @Override
      public void menuAboutToShow(IMenuManager manager) {
        if(sashOrientation == SWT.VERTICAL) {
            splitVertAction.setChecked(true);
            splitHorzAction.setChecked(false);
        } else {
          splitVertAction.setChecked(false);
          splitHorzAction.setChecked(true);
        }
      }
    });
    
  }

  //-------------------------------------------------------------
  public void setDirty(boolean dirty) {
    // Requires fillToolbar to have run, since saveViewAction is dereferenced here. Firing
    // PROP_DIRTY makes the workbench query isDirty again.
    this.dirty = dirty;
    saveViewAction.setEnabled(dirty);
    firePropertyChange(ISaveablePart2.PROP_DIRTY);
  }

  //-------------------------------------------------------------
  public void setRuleset(String name) {
    // A null name clears the rules. A name that RuleUtils cannot resolve leaves the current rules
    // unchanged.
    if(name == null) {
      updateDisplayRules(null);
      return;
    }
    
    Element ruleset = RuleUtils.getRuleset(name);
    if (ruleset != null) {
      updateDisplayRules(ruleset);
    }
  }

  //-------------------------------------------------------------
  public boolean isTreeDisposed() {
    // A tree that was never created counts as disposed.
    if (fileTree.getTree() == null) {
      return true;
    } else {
      return fileTree.getTree().isDisposed() == true;
    }

  }

  //-------------------------------------------------------------
  public void fillTree() {
    // Rebuilds the tree from the operator's current document, then calls reexpand and reselect on
    // it.
    fileTree.fillTree(o.xmlManager.getDocument());
    fileTree.reexpand();
    fileTree.reselect();
  }

  //-------------------------------------------------------------
  @Override
  public void setFocus() {
  }

  //-------------------------------------------------------------
  public void partActivated() {
    // Without an xmlManager the activation is only logged, and tooltips and menus are left as they
    // were.
    if (o.xmlManager == null) {
      LogHandler.warn("Xml Manager is null for file: "+ o.file);
      return;
    }
    
    updateTooltips();

    //select correct file-type-button
    ApplicationActionBarAdvisor.inst.setFileTypeSelected(o.fileType);

    //select correct encoding
    Menu encodingMenu = App.encodingMenu;
    // For example, encoding "UTF-8" selects an item labelled "UTF-8 (Unicode)" but not one
    // labelled "UTF-16 …".
    if (encodingMenu != null) {
      String encoding = o.xmlManager.getEncoding();

      if (encoding != null) {
        MenuItem[] items = encodingMenu.getItems();
        for (int i = 0; i < items.length; i++) {
          MenuItem item = items[i];
          // The item whose text starts with the encoding and a space is selected, all others not.
          item.setSelection(item.getText().startsWith(encoding + " "));
        }
      }
    }
  }

  //-------------------------------------------------------------
  public void updateTooltips() {
    // The text starts as the absolute path and is replaced by a label for new, preferences and
    // rules files. The save button gets it before the read-only suffix is added; the view title
    // tooltip gets it after.
    ApplicationActionBarAdvisor.inst.setIsFileOpened(true);

    //update tooltip of file-save
    String saveWhat = o.file.getAbsolutePath();
    if (o.fileType == Operator.FILE_TYPE_NEW) saveWhat = "[" + L.get("NEW") + "]"; else if (o.fileType == Operator.FILE_TYPE_PREFERENCES) saveWhat = L.get("OPTIONS_TT"); else if (o.fileType == Operator.FILE_TYPE_RULES) saveWhat = L.get("RULES_TT");
    ApplicationActionBarAdvisor.inst.saveAction.setToolTipText(L.get("SAVE") + ": " + saveWhat);

    //append "read-only" to tooltip
    if (!o.file.canWrite()) saveWhat += " (" + L.get("READ_ONLY") + ")";
    setTitleToolTip(saveWhat);
  }

  //-------------------------------------------------------------
  public void openTextedit() {
    // With no textedit stored, the editor is opened and the reference is stored. With one stored,
    // nothing happens if getEditor still finds an editor; otherwise it is reopened.
    if (o.file != null) {
      IEditorInput input = createEditorInput(o.file);
      String editorId = getEditorId(o.file);
      IWorkbenchPage page = window.getActivePage();

      try {
        XMLEditor editor = null;
        if (o.textedit == null) {//open editor, store reference for later queries
          editor = (XMLEditor) page.openEditor(input, editorId, true);
          o.textedit = RcpQueryUtils.getTexteditEditor(page.getWorkbenchWindow(), o.file);
        } else {
          editor = o.getEditor();          
          if(editor != null) return;
          editor = (XMLEditor)page.openEditor(input, editorId, true);
          o.textedit = RcpQueryUtils.getTexteditEditor(page.getWorkbenchWindow(), o.file);
        }
          

        if (editor != null) {
          XMLDocumentProvider provider = (XMLDocumentProvider) editor.getDocumentProvider();
          // The editor document is replaced with the in-memory XML text from xmlManager, so it
          // shows the tree's current state rather than the file on disk.
          provider.getMydoc().set(o.xmlManager.getAsText());

          // Links the editor back to the operator after its text is set.
          editor.setOperator(o);

          //attach listener for editor-changes
          editor.getSourceViewer2().addTextListener(new ITextListener() {
            @Override
            public void textChanged(TextEvent event) {
            }
          });
        }
      } catch (PartInitException e) {
        e.printStackTrace();
        // The failure is shown to the user, and no textedit reference is updated.
        MessageDialog.openError(window.getShell(), L.get("ERROR"), L.get("OPEN_PART_FAILED", e.toString() + " | " + e.getMessage()));
      }
    } else {
      String msg = MessageFormat.format("File is null: {0}", new String[] { String.valueOf(o.file) });
      MessageDialog.openWarning(window.getShell(), "Problem", msg);
    }
  }

  //-------------------------------------------------------------
  private String getEditorId(File file) {
    IWorkbench workbench = window.getWorkbench();
    workbench.getEditorRegistry();
    // Returns the same editor id for every file.
    return "org.eclipse.ui.examples.rcp.texteditor.editors.xml.XMLEditor";
  }

  //-------------------------------------------------------------
  private IEditorInput createEditorInput(File file) {
    // The editor input is built from the file's absolute path.
    IPath location = new Path(file.getAbsolutePath());
    return new PathEditorInput(location);
  }

  //-------------------------------------------------------------
  public void updateDisplayRules(Element ruleset) {
    // Clears the list first, so a null ruleset leaves no rules. Only direct children named "rule"
    // are turned into DisplayRules, and a full tree refill follows.
    displayRules.clear();
    rulesetSelected = ruleset;

    if (ruleset != null) {
      List<Element> ruleElements = ruleset.getChildren("rule");
      for (Element ruleElement : ruleElements) {
        displayRules.add(new DisplayRule(ruleElement));
      }
    }

    updateTree(true);
  }
  
  //-------------------------------------------------------------
  public String getRulesetSelectedName() {
    if(rulesetSelected == null) return null;
    return rulesetSelected.getAttributeValue("name");
  }

  //-------------------------------------------------------------
  public void updateRulesetList() {
    fileTree.updateRulesetList();
  }

  //-------------------------------------------------------------
  public void rereadSelectedRuleset() {
    // Applies to normal and new files that have a ruleset selected. If that element is no longer
    // under the rules document's root, the rules are cleared; otherwise they are rebuilt from the
    // same element. The edit pane is refreshed in both cases.
    if (o.fileType == Operator.FILE_TYPE_NORMAL || o.fileType == Operator.FILE_TYPE_NEW) {
      if (rulesetSelected != null) {
        if (!AppOptions.rulesDocument.getRootElement().isAncestor(rulesetSelected)) {
          updateDisplayRules(null);
        } else {
          updateDisplayRules(rulesetSelected);
        }
        o.refreshEditPane();
      }
    }
  }

  //-------------------------------------------------------------
  public void updateTree(boolean fullRefill) {
    // A full refill rebuilds the tree items, while a repaint only reapplies colour and visibility.
    if(fullRefill) {
      //fill tree only on reload
      fileTree.refreshTree();
    } else {
      //repaint tree to apply needed color / visibility
      fileTree.repaintTree();
    }
  }

  //-------------------------------------------------------------
  public FileTree getFileTree() {
    return fileTree;
  }

  //-------------------------------------------------------------
  private String getEditorText() {
    // Returns the text of the provider's getMydoc document, the same document openTextedit fills.
    // Returns null when no editor is open.
    final XMLEditor editor = o.getEditor();
    if (editor == null) return null;

    XMLDocumentProvider provider = (XMLDocumentProvider) editor.getDocumentProvider();
    return provider.getMydoc().get();
  }

  //-------------------------------------------------------------
  private String getRealText() {
    // Reads the provider's getRealDocument instead of getMydoc.
    final XMLEditor editor = o.getEditor();
    if (editor == null) return null;

    final XMLDocumentProvider provider = (XMLDocumentProvider) editor.getDocumentProvider();
    return provider.getRealDocument().get();
  }

  //-------------------------------------------------------------
  /** What's selected inside tree, will be selected inside texteditor. */
  public void selectElementInTextedit(Element element) {
    // Returns quietly before the toolbar exists, when the toggle is unchecked, or when no editor
    // is open.
    if (selectInTexteditAction == null) return;
    if (!selectInTexteditAction.isChecked()) return;
    final XMLEditor editor = o.getEditor();
    if (editor == null) return;

    String text = getEditorText();

    PathSteps steps = XmlUtils.getPathSteps(element, null);
    // The range is [start, end), so the selection length is end - start. For example, (120, 145)
    // selects 25 characters at offset 120. A null range selects nothing.
    Pair<Integer, Integer> range = XmlUtils.getStringRangeElement(steps, text);
    if (range != null) {
      editor.selectAndReveal(range.getFirst(), range.getSecond() - range.getFirst());
    }
  }

  //-------------------------------------------------------------
  /** What's selected inside tree, will be selected inside texteditor. */
  public void selectContentInTextedit(Content content, boolean nameTrueValueFalse) {
    if (!selectInTexteditAction.isChecked()) return;
    final XMLEditor editor = o.getEditor();
    if (editor == null) return;

    String text = getEditorText();

    PathSteps steps = XmlUtils.getPathSteps(content, null);
    // nameTrueValueFalse picks whether the name part or the value part of the content's text is
    // located.
    Pair<Integer, Integer> range = XmlUtils.getStringRangeElement(steps, text, nameTrueValueFalse);
    if (range != null) {
      editor.selectAndReveal(range.getFirst(), range.getSecond() - range.getFirst());
    }
  }

  //-------------------------------------------------------------
  /** Select an element like in tree */
  public void selectElementInTextedit(Element element, boolean nameTrueValueFalse) {
    if (!selectInTexteditAction.isChecked()) return;
    final XMLEditor editor = o.getEditor();
    if (editor == null) return;

    String text = getEditorText();

    PathSteps steps = XmlUtils.getPathSteps(element, null);
    Pair<Integer, Integer> range = XmlUtils.getStringRangeElement(steps, text, nameTrueValueFalse);
    if (range != null) {
      editor.selectAndReveal(range.getFirst(), range.getSecond() - range.getFirst());
    }
  }

  //-------------------------------------------------------------
  /** What's selected inside tree, will be selected inside texteditor. */
  public void selectAttributeInTextedit(Attribute attribute, boolean nameTrueValueFalse) {
    if (!selectInTexteditAction.isChecked()) return;
    final XMLEditor editor = o.getEditor();
    if (editor == null) return;

    String text = getEditorText();

    // The path is built to the attribute's parent element, and the attribute is then located
    // inside that element's text.
    PathSteps steps = XmlUtils.getPathSteps(attribute.getParent(), null);
    Pair<Integer, Integer> range = XmlUtils.getStringRangeAttribute(steps, text, attribute, nameTrueValueFalse);
    if (range != null) {
      editor.selectAndReveal(range.getFirst(), range.getSecond() - range.getFirst());
    }
  }

  //-------------------------------------------------------------
  public int getSashDividerPosPercent() {
    // Returns -1 until setSash has run for the vertical orientation.
    return sashDividerPosPercent;
  }

  //-------------------------------------------------------------
  //-------------------------------------------------------------
  //-------------------------------------------------------------
  public int promptToSaveOnClose() {
    // Maps the SWT Yes/No/Cancel buttons to the ISaveablePart2 constants. Any other result returns
    // -1.
    MessageBox msgBox = new MessageBox(window.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
    msgBox.setText(L.get("SAVE_FILE_QUESTION_TITLE"));
    msgBox.setMessage(L.get("SAVE_FILE_QUESTION", o.file.getAbsolutePath()));
    int result = msgBox.open();
    if (result == SWT.YES) return ISaveablePart2.YES;
    if (result == SWT.NO) return ISaveablePart2.NO;
    if (result == SWT.CANCEL) return ISaveablePart2.CANCEL;
    return -1;
  }

  //-------------------------------------------------------------
  @Override
  public void doSave(IProgressMonitor monitor) {
    // Runs the save synchronously. A failed save marks the monitor canceled so the caller sees the
    // save as not completed.
    saveViewAction.run();
    if (!lastSaveDone) monitor.setCanceled(true);
  }

  //-------------------------------------------------------------
  @Override
  public void doSaveAs() {
  }

  //-------------------------------------------------------------
  @Override
  public boolean isDirty() {
    return dirty;
  }

  //-------------------------------------------------------------
  @Override
  public boolean isSaveAsAllowed() {
    // Save As is not offered, so doSaveAs is never needed.
    return false;
  }

  //-------------------------------------------------------------
  @Override
  public boolean isSaveOnCloseNeeded() {
    // Returns true unconditionally; whether the user is prompted still depends on isDirty.
    return true;
  }

  //-------------------------------------------------------------
  public Element getRulesetSelected() {
    return rulesetSelected;
  }

  //-------------------------------------------------------------
  public Display getDisplay() {
    return display;
  }
}

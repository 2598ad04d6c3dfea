package com.sun.rave.servernav;

import java.awt.BorderLayout;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.openide.ErrorManager;
import org.openide.cookies.InstanceCookie;
import org.openide.explorer.ExplorerPanel;
import org.openide.explorer.view.BeanTreeView;
import org.openide.explorer.view.TreeView;
import org.openide.filesystems.FileChangeAdapter;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.Repository;
import org.openide.loaders.DataFolder;
import org.openide.loaders.FolderInstance;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.openide.windows.Mode;
import org.openide.windows.WindowManager;
import org.openide.windows.Workspace;

/** 
 * Top component which displays the server navigator tree.
 */

//XXX - Review: Generalize logging to &lt;product&gt;.&lt;module&gt; (i.e. com.sun.rave.servernavigator) - core abilities to disable/enable, logging.properties rotation/size configuration, derive distribution log location
//XXX - Review: Add error handling
//XXX - Review: Add debug logging to entry/exit of public methods/exception handling here
//XXX - Review: Use JavaDoc instead of regular doc
//XXX - Review: Localize strings

public class ServerNavigator extends ExplorerPanel implements DragSourceListener {

    List nodes = new ArrayList();
    private static ServerNavigator serverNavigator = null;

    /**
     * Static so the static ServernavChildren can reach it; stays null until the singleton is
     * constructed, which createNodes checks for.
     */
    private static TreeView view = null;
    public static final String ServerExplorer_MODE = "ServerNavigator";

    private final ServernavChildren children = new ServernavChildren();

    /** The listener that componentOpened adds to the ServerNavigator folder and componentClosed removes. */
    private FileChangeAdapter folderListener = null;

    /** 
     * Creates a new instance of ServerNavigator
     */
    private ServerNavigator() {

        // xxx init tree model if needed
        view = new BeanTreeView();
        // The tree is only a drag source. This panel listens for the end of the drag so it can
        // clear the selection after a failed drop.
        view.setDropTarget(false);
        view.setDragSource(true);
        // Hide the root so registered nodes appear as the top-level entries.
        view.setRootVisible(false);
        // The tree's drags go through the default DragSource, which passes their end to this panel.
        DragSource.getDefaultDragSource().addDragSourceListener(this);

        setLayout(new BorderLayout());
        add(view, BorderLayout.CENTER);

        setIcon(Utilities.loadImage(
                "com/sun/rave/servernav/resources/servernavigator_tab.png")); //NOI18N

        // The root starts with no children; its keys are filled in later by ServerNavigatorFolder.
        getExplorerManager().setRootContext(new AbstractNode(children));
    }

    protected String preferredID() {
        // The window system knows this component by this id.
        return ServerExplorer_MODE;
    }

    public String getName() {
        // this string gets used for the tab name
        return org.openide.util.NbBundle.getMessage(ServerNavigator.class, "LBL_ServerNavigator");
    }

    public static ServerNavigator getInstance() {
        if (serverNavigator == null) {
            serverNavigator = new ServerNavigator();
        }
        return serverNavigator;
    }

    protected void componentOpened() {

        // Registering a FileSystem listener so that our toplevel window can be
        // automatically updated if any ServerNavigatorRegistry entries are
        // added/changed/removed. These entries could represent new or removed
        // nodes which we are interested in displaying here.
        final FileObject fo = Repository.getDefault().getDefaultFileSystem().findResource("ServerNavigator");
        // With no "ServerNavigator" folder in the default file system, nothing is loaded or
        // watched and the tree stays empty.
        if (fo != null) {
            DataFolder folder = DataFolder.findFolder(fo);
            final ServerNavigatorFolder servNavFolder = new ServerNavigatorFolder(folder);
            servNavFolder.recreate ();
            // Blocks until the rebuild started by recreate is done, so the tree is filled when the
            // component opens.
            servNavFolder.instanceFinished();

            // Only deleted files and new data files trigger a rebuild; edits to existing entries
            // do not.
            folderListener = new org.openide.filesystems.FileChangeAdapter() {

                public void fileDeleted(FileEvent evt) {
                    servNavFolder.recreate ();
                }

                public void fileDataCreated(FileEvent evt) {
                    servNavFolder.recreate ();
                }
            };
            fo.addFileChangeListener(folderListener);
        }

        /*
         * XXX: Register network event listener
         * XXX: Register ServerNavigatorRegistry
         */
    }

    protected void componentClosed() {
        FileObject fo = Repository.getDefault().getDefaultFileSystem().findResource("ServerNavigator");
        if (fo != null && folderListener != null) {
            fo.removeFileChangeListener(folderListener);
        }
        folderListener = null;
        //XXX: Deregister network event listener
        //XXX: Deregister ServerNavigatorRegistry
    }

    protected void componentShowing() {
        //XXX: Deregister network event listener
    }

    protected void componentHidden() {
        //XXX: Register network event listener
    }

    protected void componentActivated() {
        //XXX: Register network event listener
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx("projrave_ui_elements_server_nav_about_servernav"); //NOI18N
    }

    public void install() {
        //XXX - Review: Use webui.dev instead of com.sun.rave
        //XXX - Review: Review window manager usage in component.  Is there a WindowManager utility class we should be using?
        WindowManager wm = WindowManager.getDefault();
        Workspace ws = wm.getCurrentWorkspace();
        Mode mode = ws.findMode (this);
        // Look for this component's own mode first, then the predefined mode by id, and create
        // that mode only if neither exists.
        if (mode == null) { // then go to the predfined mode
            mode = ws.findMode(ServerNavigator.ServerExplorer_MODE);
            if (mode == null) { // need to create Mode
                java.net.URL iconUrl = this.getClass().getResource(
                        "resources/servernavigator_tab.png");  //NOI18N

                String dispName = NbBundle.getMessage(ServerNavigator.class, "LBL_ServerNavigator");
                mode = ws.createMode(ServerNavigator.ServerExplorer_MODE, // id
                        dispName, // displayName
                        iconUrl); // iconURL
            }
            // Docking happens only when the component was not already in a mode.
            mode.dockInto(this);
        }
        super.open();
        requestFocus();
    }

    public int getPersistenceType() {
        return PERSISTENCE_ALWAYS;
    }

    public void dragEnter(DragSourceDragEvent dsde) {
    }

    public void dragOver(DragSourceDragEvent dsde) {
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    /**
     * Invoked when the Drag 'n' Drop operation has left the drop site.
     *
     * @param dse
     */
    public void dragExit(DragSourceEvent dse) {
    }

    /**
     * This method is invoked when a drag or drag/drop
     * operation is complete if the drop is unsuccessful it ends by
     * deselecting the Servers Node.
     *
     * @param dsde the associated event
     */
    public void dragDropEnd(DragSourceDropEvent dsde) {
        // A successful drop keeps the selection; only a failed drop clears it.
        if (!dsde.getDropSuccess()) {
            try {
                this.getExplorerManager().setSelectedNodes(new Node[0]);
            } catch (Exception e) {
                ErrorManager.getDefault().notify(e);
            }
        }
    }

    private static class ServernavChildren extends Children.Keys {

        protected Node[] createNodes(Object key) {
            // Keys that are not Nodes produce no children, so they are silently dropped.
            if (key instanceof Node) {
                //in the future a link node may be used
                //to represent the ear nodes.
                final Node node = (Node) key;
                // Expansion is deferred to the event thread so it runs after this node has been
                // returned and added to the tree.
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        if (view != null) {
                            view.expandNode(node);
                        }
                    }
                });
                return new Node[]{node};
            } else {
                return new Node[0];
            }
        }

        protected void removeNotify() {
            // Clearing the keys when the children are detached releases the held nodes.
            setKeys(Collections.EMPTY_SET);
        }

        public void updateKeys(Collection keys_) {
            super.setKeys(keys_);
        }
    }

    private final class ServerNavigatorFolder extends FolderInstance {

        public ServerNavigatorFolder(DataFolder folder_) {
            super(folder_);
        }

        protected Object createInstance(InstanceCookie[] ics_) throws IOException, ClassNotFoundException {

            Object obj = null;
            // instantiate, expand, select, etc.
            final List nodes = new ArrayList();

            for (int i = 0; i < ics_.length; i++) {
                try {

                    obj = ics_[i].instanceCreate();

                    // Instances that are not Nodes are ignored.
                    if (obj instanceof org.openide.nodes.Node) {
                        final org.openide.nodes.Node node = (org.openide.nodes.Node) obj;
                        // Expanding uses the static view, which the constructor has already set
                        // because this folder is built in componentOpened.
                        nodes.add(node);
                        // expand
                        ServerNavigator.view.expandNode(node);
                    }
                } catch (java.lang.ClassNotFoundException ex) {
                    ErrorManager.getDefault().notify(ex);
                } catch (java.io.IOException ex) {
                    ErrorManager.getDefault().notify(ex);
                }
            }
            // Keys are replaced on the event thread. The list is not changed after this point, so
            // handing it over is consistent with the returned value.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    ServerNavigator.this.children.updateKeys(nodes);
                }
            });
            return nodes;
        }
    }
}

/*
 * Drives the Server Navigator window inside a running NetBeans Platform: it fires the View menu
 * action through its layer shadow, puts instance entries into the ServerNavigator config folder,
 * and polls the window's explorer root until the tree shows them. Every test relies on tearDown
 * emptying that folder and waiting for an empty tree, so entries from one test never reach the
 * next. The drag test builds a DragSourceContext on the tree by hand and feeds it drop-end events
 * to see what becomes of the explorer selection.
 */
package com.sun.rave.servernav;

import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;

import javax.swing.SwingUtilities;

import junit.framework.Test;

import org.netbeans.junit.NbModuleSuite;
import org.netbeans.junit.NbTestCase;
import org.openide.explorer.view.TreeView;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataShadow;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.actions.CallableSystemAction;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Runs in the NetBeans Platform with this module enabled: the action comes from the
 * View menu in the module's layer, and entries go into the system filesystem's
 * ServerNavigator folder as another module's would.
 */
public class ServerNavigatorIT extends NbTestCase {

    /** A server Node as another module would register it, with one child so it can expand. */
    public static class ServerNode extends AbstractNode {
        /**
         * Children.Array lets a child be added after construction; the single leaf child gives the
         * node something to expand, which the expansion test checks.
         */
        public ServerNode() {
            super(new Children.Array());
            getChildren().add(new Node[]{new AbstractNode(Children.LEAF)});
        }
    }

    public ServerNavigatorIT(String name) {
        super(name);
    }

    /**
     * Builds a GUI-enabled suite over every cluster (".*"), enabling only this module and the core
     * window system; honorAutoloadEager lets the autoload and eager modules they depend on come up
     * with them.
     */
    public static Test suite() {
        return NbModuleSuite.createConfiguration(ServerNavigatorIT.class)
                .clusters(".*").enableModules("com.sun.rave.servernav|org.netbeans.core.windows")
                .honorAutoloadEager(true).gui(true).suite();
    }

    /**
     * Deletes every entry in the folder and then waits for the tree to show none, so the next test
     * starts with an empty navigator.
     */
    protected void tearDown() throws Exception {
        for (FileObject entry : FileUtil.getConfigFile("ServerNavigator").getChildren()) {
            entry.delete();
        }
        waitForEntries(0);
    }

    /** Chooses View > Server Navigator the way the menu does, and returns the window. */
    private ServerNavigator chooseMenuItem() throws Exception {
        // The shadow under Menu/View is what the menu shows; its original is the file that holds
        // the action instance.
        FileObject item = FileUtil.getConfigFile(
                "Menu/View/com-sun-rave-servernav-actions-ViewServerNavigatorAction.shadow");
        DataObject original = ((DataShadow) DataObject.find(item)).getOriginal();
        // instanceCreate builds the action from the original's InstanceCookie, the same object the
        // menu item would call.
        final CallableSystemAction action = (CallableSystemAction) original.getLookup()
                .lookup(org.openide.cookies.InstanceCookie.class).instanceCreate();
        // invokeAndWait runs performAction on the event thread and blocks until it returns, so the
        // window is open before getInstance is asked for it.
        SwingUtilities.invokeAndWait(action::performAction);
        return ServerNavigator.getInstance();
    }

    private FileObject addEntry(String name, Class<?> type) throws Exception {
        FileObject folder = FileUtil.getConfigFile("ServerNavigator");
        // One-element array lets the lambda hand the created file back, since a lambda cannot
        // assign a local variable.
        FileObject[] entry = new FileObject[1];
        // Inside an atomic action the filesystem holds its change events until both the file and
        // its instanceClass attribute are in place.
        folder.getFileSystem().runAtomicAction(() -> {
            entry[0] = folder.createData(name, "instance");
            entry[0].setAttribute("instanceClass", type.getName());
        });
        return entry[0];
    }

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds); each round first flushes the event
     * queue, then reads the root's children with getNodes(true), which waits for lazily computed
     * children.
     */
    private Node[] waitForEntries(int count) throws Exception {
        Node root = ServerNavigator.getInstance().getExplorerManager().getRootContext();
        for (int i = 0; i < 100; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            Node[] entries = root.getChildren().getNodes(true);
            if (entries.length == count) {
                // One more flush once the count matches lets tree work queued after the children
                // changed, such as expansion, finish before the caller asserts.
                SwingUtilities.invokeAndWait(() -> { });
                return entries;
            }
            Thread.sleep(100);
        }
        fail("the tree never held " + count + " entries");
        // Never reached after fail; it only satisfies the compiler.
        return null;
    }

    private TreeView tree(ServerNavigator navigator) {
        // Takes the window's first child as its TreeView; the cast fails if another component
        // comes first.
        return (TreeView) navigator.getComponent(0);
    }

    /**
     * Choosing the menu item twice must still leave one navigator, the same instance, as the only
     * window in its mode.
     */
    public void testViewMenuOpensOneNavigatorTab() throws Exception {
        ServerNavigator navigator = chooseMenuItem();
        chooseMenuItem();
        Mode mode = WindowManager.getDefault().findMode("ServerNavigator");
        assertNotNull("the ServerNavigator mode", mode);
        assertEquals(1, mode.getTopComponents().length);
        assertSame(navigator, mode.getTopComponents()[0]);
        assertTrue(navigator.isOpened());
        assertEquals("Server Navigator", navigator.getName());
        assertEquals("ServerNavigator", WindowManager.getDefault().findTopComponentID(navigator));
        // Counts across all opened windows, not just the mode, so a second navigator docked
        // elsewhere would also be caught.
        int opened = 0;
        for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
            if (tc instanceof ServerNavigator) {
                opened++;
            }
        }
        assertEquals("no second window", 1, opened);
    }

    public void testNodeEntriesShowExpandedAndOthersAreSkipped() throws Exception {
        // The String entry is not a Node, so only the ServerNode should reach the tree.
        addEntry("server", ServerNode.class);
        addEntry("notANode", String.class);
        ServerNavigator navigator = chooseMenuItem();
        Node[] entries = waitForEntries(1);
        assertTrue(entries[0] instanceof ServerNode);
        assertFalse(tree(navigator).isRootVisible());
        assertTrue("entry is expanded", tree(navigator).isExpanded(entries[0]));
    }

    public void testAddedAndDeletedEntriesRebuildTheTree() throws Exception {
        // The window is open before any entry exists, so the tree has to follow folder changes as
        // they happen.
        chooseMenuItem();
        addEntry("first", ServerNode.class);
        waitForEntries(1);
        FileObject second = addEntry("second", ServerNode.class);
        waitForEntries(2);
        second.delete();
        waitForEntries(1);
    }

    public void testFailedDropClearsSelectionAndSuccessfulDropKeepsIt() throws Exception {
        ServerNavigator navigator = chooseMenuItem();
        addEntry("server", ServerNode.class);
        Node entry = waitForEntries(1)[0];
        // A drag that starts in the tree goes through the default DragSource.
        DragGestureRecognizer recognizer = DragSource.getDefaultDragSource()
                .createDefaultDragGestureRecognizer(tree(navigator), DnDConstants.ACTION_COPY, dge -> { });
        MouseEvent press = new MouseEvent(tree(navigator), MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false);
        // Context with no cursor, image, offset or own listener; its dragDropEnd also reaches the
        // listeners registered with the default DragSource.
        DragSourceContext drag = new DragSourceContext(new DragGestureEvent(recognizer,
                DnDConstants.ACTION_COPY, new Point(1, 1), Collections.singletonList(press)),
                null, null, null, new StringSelection("server"), null);

        navigator.getExplorerManager().setSelectedNodes(new Node[]{entry});
        // A copy reported as successful must leave the one selected entry selected.
        drag.dragDropEnd(new DragSourceDropEvent(drag, DnDConstants.ACTION_COPY, true));
        assertEquals(1, navigator.getExplorerManager().getSelectedNodes().length);

        // The one-argument constructor reports a failed drop with no action, which must empty the
        // selection.
        drag.dragDropEnd(new DragSourceDropEvent(drag));
        assertEquals(0, navigator.getExplorerManager().getSelectedNodes().length);
    }
}

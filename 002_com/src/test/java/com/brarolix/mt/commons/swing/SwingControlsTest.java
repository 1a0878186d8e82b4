/*
 * Tests Swing helper components, mostly by painting into BufferedImages or calling models directly
 * rather than showing windows. The first test has a JFileChooser browse a tree of
 * DefaultMutableTreeNodes through VirtualFileSystemView, covering path lookup, child lookup,
 * folder creation and parent lookup. Further tests cover gradient and image painting, separator
 * sizes, button icons loaded by name, a combo model with an "any" entry, and combo arrows whose
 * icons depend on the combo's ancestor. The last test needs a real display: it shows a frame and
 * reads screen pixels back with Robot. Work that touches live components goes through onEdt.
 */
package com.brarolix.mt.commons.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicDirectoryModel;
import javax.swing.plaf.basic.BasicFileChooserUI;
import javax.swing.plaf.metal.MetalComboBoxButton;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Assume;
import org.junit.Test;

public class SwingControlsTest {

    /**
     * Each node's user object is a NodeInfo, and only folders are allowed to have children.
     * Passing a null parent makes a root.
     */
    private static DefaultMutableTreeNode node(DefaultMutableTreeNode parent, String name, boolean folder) {
        final DefaultMutableTreeNode n = new DefaultMutableTreeNode(new NodeInfo(-1, name, folder), folder);
        if (parent != null) {
            parent.add(n);
        }
        return n;
    }

    /**
     * invokeAndWait blocks until the Runnable has run on the event dispatch thread. It throws an
     * Error if called from that thread.
     */
    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    @Test
    public void fileChooserBrowsesANodeTree() throws Exception {
        final DefaultMutableTreeNode root = node(null, "Library", true);
        final DefaultMutableTreeNode docs = node(root, "Docs", true);
        final DefaultMutableTreeNode a = node(docs, "a.txt", false);
        node(docs, "b.txt", false);
        node(root, "Pics", true);

        final VirtualFileSystemView view = new VirtualFileSystemView(root);
        final JFileChooser fc = new JFileChooser(view);
        view.setFileChooser(fc);
        final File home = view.getHomeDirectory();
        // Path segments are joined by " / " and matched without regard to case. The returned file
        // still reports the nodes' own spelling, "Library / Docs".
        final File docsDir = view.createFileObject("library / DOCS");
        assertEquals(new VirtualFile(docs, true), docsDir);
        assertEquals("Library / Docs", docsDir.getPath());

        fc.setCurrentDirectory(docsDir);
        assertEquals(docsDir, fc.getCurrentDirectory());
        final BasicDirectoryModel model = ((BasicFileChooserUI) fc.getUI()).getModel();
        final Object[] shown = new Object[1];
        // The chooser's directory model loads its list in the background. So this reads it on the
        // EDT every 20 ms, for up to five seconds, until both files show.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            onEdt(new Runnable() {
                public void run() {
                    final List<Object> listed = new ArrayList<Object>();
                    for (int i = 0; i < model.getSize(); i++) {
                        listed.add(model.getElementAt(i));
                    }
                    shown[0] = listed.toString();
                }
            });
            if ("[Library / Docs / a.txt, Library / Docs / b.txt]".equals(shown[0])) {
                break;
            }
        }
        assertEquals("[Library / Docs / a.txt, Library / Docs / b.txt]", shown[0]);

        // Looking up A.TXT and Pics must find existing nodes, and the child count checked
        // afterwards shows these lookups add no node.
        final int children = docs.getChildCount();
        final File existing = view.getChild(docsDir, "A.TXT");
        assertEquals(new VirtualFile(a, true), existing);
        assertTrue(existing.exists() && existing.isFile());
        assertTrue(view.getChild(home, "Pics").isDirectory());
        assertEquals(children, docs.getChildCount());
        assertTrue(view.createFileObject("Library / Docs / b.txt").exists());
        // The name "/" resolves to the home directory object itself.
        assertSame(home, view.getChild(docsDir, "/"));
        final File child = view.getChild(docsDir, "c.txt");
        assertEquals("c.txt", child.getName());
        assertTrue(view.isParent(docsDir, child));
        // The second new folder in the same directory is named with a " (2)" suffix rather than
        // reusing "New Folder".
        assertEquals("New Folder", view.createNewFolder(docsDir).getName());
        assertEquals("New Folder (2)", view.createNewFolder(docsDir).getName());
        // The relative path ends up under Library / Docs, which is the chooser's current directory
        // at this point. Sub comes out as a directory and e.txt as a file.
        final File relative = view.createFileObject("Sub / e.txt");
        assertEquals("Library / Docs / Sub / e.txt", relative.getPath());
        assertTrue(relative.isFile() && relative.getParentFile().isDirectory());
        assertEquals(home, view.getParentDirectory(docsDir));
        // The root is its own parent, so walking up stops at home.
        assertSame(home, view.getParentDirectory(home));
    }

    @Test
    public void controlsPaintLoadIconsAndListData() throws Exception {
        final GradientPanel gradient = new GradientPanel(Color.RED, Color.BLUE);
        gradient.setHorizontal(true);
        gradient.setSize(100, 10);
        final BufferedImage img = new BufferedImage(100, 10, BufferedImage.TYPE_INT_RGB);
        // Painted horizontally, the left column is pure red and the right column at x = 99 is
        // almost fully blue.
        gradient.paint(img.getGraphics());
        assertEquals(Color.RED, new Color(img.getRGB(0, 5)));
        assertTrue(new Color(img.getRGB(99, 5)).getBlue() > 240);

        final BufferedImage green = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        final Graphics g = green.getGraphics();
        g.setColor(Color.GREEN);
        g.fillRect(0, 0, 2, 2);
        // The 2x2 green image is drawn stretched, so a pixel at x = 19 inside the 20-pixel
        // preferred width is green.
        final ImageViewer viewer = new ImageViewer(green, 20, 20);
        viewer.setSize(viewer.getPreferredSize());
        viewer.paint(img.getGraphics());
        assertEquals(Color.GREEN, new Color(img.getRGB(19, 9)));

        final JPanel row = new JPanel(null);
        row.setSize(200, 50);
        final HorizontalSeparator h = new HorizontalSeparator(10, 3, Color.BLACK, Color.WHITE);
        final VerticalSeparator v = new VerticalSeparator(4, 5);
        // The separators are placed in a layout-free 200x50 panel before their sizes are read. The
        // expected 180 width and 40 height are both smaller than that panel.
        row.add(h);
        row.add(v);
        assertEquals(new Dimension(180, 8), h.getPreferredSize());
        assertEquals(new Dimension(9, 40), v.getMaximumSize());

        // Icons are looked up under img/ with the b_ prefix and the suffixes "", _r and _d. For
        // save, the rollover image is b_save_r.jpg.
        final ImageLoader loader = new ImageLoader(getClass(), "img/", "b_", "", "_r", "_d");
        final JButton save = new JButton("Save");
        save.setBorder(new LineBorder(Color.BLACK));
        // Each row pairs a button with an icon name. The button gets the normal and rollover
        // icons, uses the rollover icon as its selected icon, and loses its border and text. No
        // disabled icon loads here.
        Utils.setupButtons(new Object[][] { { save, "save" } }, loader);
        assertEquals(8, save.getIcon().getIconWidth());
        assertTrue(((ImageIcon) save.getRolloverIcon()).getDescription().endsWith("b_save_r.jpg"));
        assertSame(save.getRolloverIcon(), save.getSelectedIcon());
        assertNull(loader.loadImageIcon("save", ImageLoader.DISABLED));
        assertTrue(save.getBorder() == null && save.getText().isEmpty());

        // With true the model puts DefComboModel.ANY first: 3 entries for 2 data items. Selecting
        // ANY gives id -1, and a real item gives its id from DefData.
        final DefComboModel model = new DefComboModel(new DefData(new int[] { 1, 2 }, new String[] { "red", "blue" }), true);
        assertEquals(3, model.getSize());
        assertEquals(DefComboModel.ANY + "red", "" + model.getElementAt(0) + model.getElementAt(1));
        model.setSelectedItem("blue");
        assertEquals(2, model.getIdOfSelected());
        model.setSelectedItem(DefComboModel.ANY);
        assertEquals(-1, model.getIdOfSelected());
        final JComboBox combo = new JComboBox(model);
        final List<Object> selected = new ArrayList<Object>();
        combo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    selected.add(e.getItem());
                }
            }
        });
        // Selecting through the model alone is enough for the JComboBox listener to receive a
        // SELECTED event for "red".
        model.setSelectedItem("red");
        assertEquals("[red]", selected.toString());
    }

    @Test
    public void customComboArrowSwapsIconsOnRollover() {
        final Icon normal = new ImageIcon(new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB));
        final Icon roll = new ImageIcon(new BufferedImage(6, 6, BufferedImage.TYPE_INT_RGB));
        // The icon pair is registered for GradientPanel, so only combos placed somewhere inside a
        // GradientPanel get these arrow icons.
        CustomComboBoxUI.registerIcon(GradientPanel.class, new Icon[] { normal, roll });
        final JComboBox plain = new JComboBox(), custom = new JComboBox();
        final JPanel inner = new JPanel();
        inner.add(custom);
        // The custom combo is nested two levels inside the GradientPanel before its UI is created.
        // The plain combo has no such ancestor and keeps a different arrow icon.
        new GradientPanel().add(inner);
        plain.setUI((ComboBoxUI) CustomComboBoxUI.createUI(plain));
        custom.setUI((ComboBoxUI) CustomComboBoxUI.createUI(custom));

        final MetalComboBoxButton button = (MetalComboBoxButton) custom.getComponent(0);
        assertSame(normal, button.getComboIcon());
        // Mouse enter swaps in the rollover icon and mouse exit restores the normal one.
        button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
        assertSame(roll, button.getComboIcon());
        button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_EXITED, 0, 0, 1, 1, 0, false));
        assertSame(normal, button.getComboIcon());
        assertNotSame(normal, ((MetalComboBoxButton) plain.getComponent(0)).getComboIcon());
    }

    /** Needs a display: .ci/run starts Xvfb and exports DISPLAY. */
    @Test
    public void controlsShowInAFrame() throws Exception {
        // In a headless environment the test is skipped rather than failing.
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        final JFrame frame = new JFrame("Swing controls");
        final GradientPanel gradient = new GradientPanel(Color.RED, Color.BLUE);
        // The frame is built and shown on the EDT. restrictSize sets a 300x200 limit that the
        // resize below tests.
        onEdt(new Runnable() {
            public void run() {
                gradient.setPreferredSize(new Dimension(300, 60));
                final JPanel body = new JPanel();
                body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
                body.add(new JComboBox(new DefComboModel(new DefData(new int[] { 1 }, new String[] { "one" }), false)));
                body.add(new HorizontalSeparator(5, 2));
                body.add(ImageViewer.createHorizontalGlue(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)));
                frame.add(gradient, BorderLayout.NORTH);
                frame.add(body, BorderLayout.CENTER);
                frame.setSize(320, 240);
                Utils.restrictSize(frame, 300, 200);
                frame.setVisible(true);
            }
        });
        try {
            // waitForIdle and a short delay give the frame time to paint before screen pixels are
            // sampled.
            final Robot robot = new Robot();
            robot.waitForIdle();
            robot.delay(200);
            robot.waitForIdle();
            final Point p = gradient.getLocationOnScreen();
            // No direction is set, so the 60-pixel-high gradient runs top to bottom: red near the
            // top row and blue at row 58.
            assertTrue(robot.getPixelColor(p.x + 2, p.y + 1).getRed() > 200);
            assertTrue(robot.getPixelColor(p.x + 2, p.y + 58).getBlue() > 200);

            onEdt(new Runnable() {
                public void run() {
                    // Shrinking the frame to 100x100 must leave it at least 300 by 200.
                    frame.setSize(100, 100);
                }
            });
            robot.waitForIdle();
            robot.delay(100);
            robot.waitForIdle();
            assertTrue(frame.getSize().toString(), frame.getWidth() >= 300 && frame.getHeight() >= 200);
        } finally {
            // The frame is disposed even when an assertion fails, so no window stays open after
            // the test.
            frame.dispose();
        }
    }
}

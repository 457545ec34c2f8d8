/*
 * Opens real PhotoFrame windows and checks them by reading screen pixels with Robot. setUp clears
 * the stored preferences and writes a solid red 400x300 PNG. start puts a green window under the
 * stored spot before building the frame, so assertBlend can compare the screen with red mixed over
 * what lay below. Input is either posted as synthetic events to the frame or driven as real
 * pointer clicks. tearDown closes open menus and disposes every window so tests stay apart.
 */
package jp.gr.java_conf.skrb.util.photoframe;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JWindow;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Xvfb 上で本物のフレームを開き、起動・移動・アルファ・終了を確かめます。
 */
public class PhotoFrameTest {
	/**
	 * This is the node the program reads and writes, so tests seed x, y and alpha here and read
	 * back what the frame stored.
	 */
	private Preferences prefs = Preferences.userNodeForPackage(PhotoFrame.class);
	private Robot robot;
	private String photo;

	@Before
	public void setUp() throws Exception {
		prefs.clear();
		robot = new Robot();
		//赤一色の、アルファのダイアログより大きな写真を書き出します
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 400, 300);
		File file = File.createTempFile("photo", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		photo = file.getPath();
	}

	@After
	public void tearDown() {
		MenuSelectionManager.defaultManager().clearSelectedPath();
		for(Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	//前回の位置とアルファで表示します。下には緑のウィンドウを置きます
	private PhotoFrame start(int x, int y, double alpha) throws Exception {
		JWindow under = new JWindow();
		under.getContentPane().setBackground(Color.GREEN);
		under.setBounds(x, y, 400, 300);
		under.setVisible(true);
		// Waiting lets the green window reach the screen before the frame is created over it.
		robot.waitForIdle();
		robot.delay(300);
		// These values are written before construction because the test expects the frame to read
		// them when it is built.
		prefs.putInt("x", x);
		prefs.putInt("y", y);
		prefs.putDouble("alpha", alpha);
		PhotoFrame frame = new PhotoFrame(photo);
		robot.waitForIdle();
		robot.delay(300);
		return frame;
	}

	//写真の赤と下にあった緑 green が alpha で混ざっているかを確かめます
	private void assertBlend(int x, int y, double alpha, int green) {
		Color c = robot.getPixelColor(x+10, y+10);
		// With alpha 0.4 over green 255, red should be about 102 and green about 153, each within
		// 2.
		assertEquals(255*alpha, c.getRed(), 2);
		assertEquals(green*(1-alpha), c.getGreen(), 2);
	}

	private void mouse(PhotoFrame frame, int id, int button, int x, int y, boolean popupTrigger) {
		// The event goes straight to the queue with frame.frame as source and frame-relative
		// coordinates; waitForIdle lets the handler finish before asserts.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
			new MouseEvent(frame.frame, id, 0, 0, x, y, 1, popupTrigger, button));
		robot.waitForIdle();
	}

	//右クリックで開いたメニューの index 番目の項目をクリックします
	private void clickMenu(int x, int y, int index) {
		robot.mouseMove(x, y);
		robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		robot.delay(500);
		// Menu rows are taken as 20 px tall from 10 below the click, so index 0 is at y+10 and
		// index 1 at y+30.
		robot.mouseMove(x+20, y+10+20*index);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	/**
	 * Depth-first search that returns the first match in component order, or null if none.
	 */
	private static Component find(Container c, Class type) {
		for(Component child : c.getComponents()) {
			Component found = type.isInstance(child) ? child : find((Container)child, type);
			if(found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void startShowsPhotoAtStoredPlaceAndAlpha() throws Exception {
		PhotoFrame frame = start(40, 30, 0.4);
		assertTrue(frame.frame.isUndecorated());
		assertEquals(400, frame.frame.getWidth());
		assertEquals(300, frame.frame.getHeight());
		assertBlend(40, 30, 0.4, 255);
	}

	@Test
	public void mainPrintsUsageOrMissingFile() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Output is captured as UTF-8 and restored in finally, even when main throws.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			PhotoFrame.main(new String[0]);
			PhotoFrame.main(new String[] {"no-such-photo.png"});
			//画像でないファイルも読めないファイルとして扱います
			PhotoFrame.main(new String[] {"pom.xml"});
		} finally {
			System.setOut(out);
		}
		// %n is the platform line separator; no arguments print usage, while both the absent and
		// non-image files give the same message.
		assertEquals(String.format("java PhotoFrame [filename or URL]%nファイルが存在しません%nファイルが存在しません%n"), bytes.toString("UTF-8"));
	}

	@Test
	public void leftDragMovesAndStoresPlaceRightClickDoesNot() throws Exception {
		PhotoFrame frame = start(40, 30, 0.4);
		mouse(frame, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 10, 10, false);
		mouse(frame, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 410, 30, false);
		// Pressing at (10,10) and releasing at (410,30) shifts the frame by (400,20), from (40,30)
		// to (440,50).
		assertEquals(new Point(440, 50), frame.frame.getLocation());
		assertEquals(440, prefs.getInt("x", 0));
		assertEquals(50, prefs.getInt("y", 0));
		//移動先の下は黒いデスクトップです
		robot.delay(300);
		// Green 0 means the expected red is about 102 and green about 0.
		assertBlend(440, 50, 0.4, 0);
		//右ボタンはメニューを開くだけで動かしません
		mouse(frame, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, 10, 10, true);
		mouse(frame, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, 10, 10, false);
		// The press flagged as popupTrigger is expected to open a popup, which becomes the first
		// element of the selected menu path.
		assertTrue(((JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0]).isVisible());
		assertEquals(new Point(440, 50), frame.frame.getLocation());
		assertEquals(440, prefs.getInt("x", 0));
		frame.frame.dispose();
		// A new frame built from the stored preferences is expected to reopen at the moved spot.
		assertEquals(new Point(440, 50), new PhotoFrame(photo).frame.getLocation());
	}

	@Test(timeout = 30000)
	public void alphaDialogBlendsPhotoWithDesktop() throws Exception {
		PhotoFrame frame = start(40, 30, 1.0);
		clickMenu(50, 40, 0);
		JDialog dialog = null;
		// Polls every 100 ms for a showing JDialog; the 30 s timeout bounds the loop.
		while(dialog == null) {
			robot.delay(100);
			for(Window w : Window.getWindows()) {
				if(w instanceof JDialog && w.isShowing()) {
					dialog = (JDialog)w;
				}
			}
		}
		final JSpinner spinner = (JSpinner)find(dialog, JSpinner.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// 0x66 is 102, so the stored alpha should be 102/255 = 0.4 and the slider should
				// follow the spinner.
				spinner.setValue(0x66);
			}
		});
		robot.waitForIdle();
		robot.delay(300);
		assertEquals(0x66, ((JSlider)find(dialog, JSlider.class)).getValue());
		assertEquals(0x66/255.0, prefs.getDouble("alpha", 0), 1e-9);
		assertBlend(40, 30, 0x66/255.0, 255);
	}

	@Test(timeout = 30000)
	public void exitMenuEndsProgram() throws Exception {
		File root = new File("target/prefs-exit");
		// A separate JVM lets the exit menu end a process, and its own prefs root under target
		// means no stored place exists.
		Process child = new ProcessBuilder(System.getProperty("java.home")+"/bin/java",
			"-Djava.util.prefs.userRoot="+root.getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
			PhotoFrame.class.getName(), photo).inheritIO().start();
		try {
			//前回の記録がないので左上に赤い写真が出ます
			while(!robot.getPixelColor(10, 10).equals(Color.RED)) {
				robot.delay(100);
			}
			clickMenu(10, 10, 1);
			// Waits up to 10 s and expects a normal exit with code 0.
			assertTrue(child.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, child.exitValue());
		} finally {
			// Destroying in finally keeps a hung child from outliving the test.
			child.destroy();
		}
	}
}

/*
 * Captures the whole screen with Robot just before the frame goes from hidden to shown. The
 * content pane then paints that snapshot, shifted by the pane's own screen position, so the area
 * behind the frame shows through as its background. Moving the frame only repaints with the new
 * offset. The snapshot is taken again only after the frame is hidden and shown once more.
 */
package jp.gr.java_conf.skrb.gui.swing.transframe;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * 背景にデスクトップが透けて見えるフレームです。
 * 表示する直前に画面を取り込み、その下にあった部分をコンテントペインの背景に描きます。
 */
public class JTransFrame extends JFrame {
	private BufferedImage desktop;

	public JTransFrame(String title) {
		super(title);
		setContentPane(new JPanel(new BorderLayout()) {
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				//フレームの下にあるデスクトップを描きます
				if(desktop != null && isShowing()) {
					Point p = getLocationOnScreen();
					// Negating the pane's screen position lines up snapshot pixel (p.x, p.y) with
					// the pane's top-left corner; a pane at (100, 50) draws the image from (-100,
					// -50).
					g.drawImage(desktop, -p.x, -p.y, this);
				}
			}
		});
		//移動したら背景を描き直します
		addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				repaint();
			}
		});
	}

	public void setVisible(boolean b) {
		//表示される前にデスクトップを取り込みます
		if(b && !isVisible()) {
			try {
				Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
				desktop = new Robot().createScreenCapture(screen);
			} catch (AWTException ex) {
				// On failure desktop keeps its previous value, or null, and then only the panel's
				// normal background is painted.
				ex.printStackTrace();
			}
		}
		super.setVisible(b);
	}
}

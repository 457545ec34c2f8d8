/*
 * Shows one image in an undecorated, possibly translucent window that the user moves by dragging
 * and controls through a popup menu. The constructor loads the image into an ImageComponent,
 * restores the last position and opacity from user Preferences, and sizes the frame to the image.
 * A drag records an offset when the button is pressed and applies it when the button is released.
 * The opacity dialog's slider and spinner update each other and the shared composite, which
 * ImageComponent reads on every paint.
 */
package jp.gr.java_conf.skrb.util.photoframe;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.gr.java_conf.skrb.gui.swing.transframe.JTransFrame;

public class PhotoFrame {
	/**
	 * One preferences node holds the position and opacity keys, so the values survive between
	 * runs.
	 */
	Preferences prefs = Preferences.userNodeForPackage(getClass());
	private static final String LOCATION_X = "x";
	private static final String LOCATION_Y = "y";
	private static final String ALPHA = "alpha";

	JFrame frame = new JTransFrame("PhotoFrame");
	private JLabel label;
	private JPopupMenu popup;
	private JSlider alphaSlider;
	private JSpinner alphaField;
	private AlphaComposite ac;

	/**
	 * Between press and release these hold the frame's screen origin minus the press point, both
	 * in the frame's own coordinates.
	 */
	volatile int locationX;
	volatile int locationY;
	private volatile double alpha;

	public PhotoFrame(String filename) throws IOException {
		//フレームからデコレーションを消します
		frame.setUndecorated(true);
		frame.addMouseListener(new MouseAdapter() {
			//フレームをドラッグで移動させ、前回の終了位置に出現する様にします
			public void mousePressed(MouseEvent e) {
				// Both press and release test isPopupTrigger, because platforms differ on which of
				// the two events opens a popup.
				if(e.isPopupTrigger()) {
					showPopupMenu(e.getComponent(), e.getX(), e.getY());
				} else if(e.getButton() == MouseEvent.BUTTON1) {
					Point p = frame.getLocationOnScreen();
					locationX = p.x-e.getX();
					locationY = p.y-e.getY();
					//どの様な状態かカーソルの形状で表します
					frame.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				}
			}
			public void mouseReleased(MouseEvent e) {
				if(e.isPopupTrigger()) {
					showPopupMenu(e.getComponent(), e.getX(), e.getY());
				} else if(e.getButton() == MouseEvent.BUTTON1) {
					// Adding the release point moves the frame by the drag distance: frame at
					// x=100, press at 10 gives locationX=90, release at 40 gives x=130.
					int x = locationX+e.getX();
					int y = locationY+e.getY();
					prefs.putInt(LOCATION_X, x);
					prefs.putInt(LOCATION_Y, y);
					try {
						// Flushing writes the position at once; if the store fails, only a stack
						// trace is printed and the frame still moves.
						prefs.flush();
					} catch (BackingStoreException ex) {
						ex.printStackTrace();
					}
					frame.setLocation(x, y);
					frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});

		//半透明度を記憶させて前回の半透明度で表示されるように
		alpha = prefs.getDouble(ALPHA, 1.0);
		// The composite must exist before ImageComponent paints; on a first run the stored default
		// of 1.0 makes it opaque.
		ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)alpha);

		ImageComponent ic = new ImageComponent(this, filename);
		popup = initPopupMenu();

		//コンポーネントをフレームに配置します
		frame.getContentPane().add(ic);

		//初期位置へ移動
		int x = prefs.getInt(LOCATION_X, 0);
		int y = prefs.getInt(LOCATION_Y, 0);
		frame.setLocation(x, y);

		//大きさを内容から決定して表示させます
		frame.pack();
		frame.setVisible(true);
	}

	private JPopupMenu initPopupMenu() {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem item;

		item = new JMenuItem("アルファの設定...");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				changeAlpha();
			}
		});
		popup.add(item);

		item = new JMenuItem("終了");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				System.exit(0);
			}
		});
		popup.add(item);

		return popup;
	}

	private void changeAlpha() {
		JPanel panel = new JPanel();
		JLabel label = new JLabel("Alpha");
		panel.add(label);
		// Opacity from 0 to 1 is scaled to 0 to 255 and truncated, so 0.5 gives 127; major ticks
		// fall at 0, 85, 170 and 255.
		alphaSlider = new JSlider(JSlider.HORIZONTAL, 0, 255, (int)(alpha*0xFF));
		alphaSlider.setMajorTickSpacing(0x55);
		alphaSlider.setMinorTickSpacing(0x11);
		alphaSlider.setPaintTicks(true);
		alphaSlider.setPaintLabels(true);
		alphaSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				alpha = (double)alphaSlider.getValue()/0xFF;
				// The listeners copy values between the two controls; a model fires no event when
				// set to its current value, so the echo stops after one round.
				alphaField.setValue(alphaSlider.getValue());
				setAlpha(alpha);
				frame.repaint();
			}
		});
		label.setLabelFor(alphaSlider);
		panel.add(alphaSlider);
		alphaField = new JSpinner(new SpinnerNumberModel((int)(alpha*0xFF), 0, 0xFF, 1));
		JPanel tfPanel = new JPanel(new FlowLayout());
		alphaField.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The spinner model holds Integer values, so the cast is needed before dividing by
				// 255.
				alpha = (double)(Integer)alphaField.getValue()/0xFF;
				alphaSlider.setValue((Integer)alphaField.getValue());
				setAlpha(alpha);
				frame.repaint();
			}
		});
		tfPanel.add(alphaField);
		panel.add(tfPanel);
		// Changes apply live while this dialog is open; closing it only dismisses it.
		JOptionPane.showMessageDialog(frame, panel, "アルファの設定", JOptionPane.PLAIN_MESSAGE, null);
	}

	private void setAlpha(double a) {
		alpha = a;
		// AlphaComposite instances are immutable, so a new one replaces the old, and the next
		// repaint uses it.
		ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)a);
		prefs.putDouble(ALPHA, a);
	}

	final void showPopupMenu(Component c, int x, int y) {
		popup.show(c, x, y);
	}

	static class ImageComponent extends JComponent {
		private Image image;

		private final PhotoFrame owner;

		public ImageComponent(PhotoFrame owner, String filename) throws IOException {
			this.owner = owner;
			image = ImageIO.read(new File(filename));
			//読めない形式のときは null が返るので、読めないファイルとして扱います
			if(image == null) {
				throw new IOException(filename);
			}
		}

		/**
		 * イメージサイズを返します。このサイズが、内包するJFrameのサイズになります。
		 */
		public Dimension getPreferredSize() {
			// ImageIO returns a fully loaded image, so these sizes are real and pack() fits the
			// frame to the picture.
			return new Dimension(image.getWidth(this), image.getHeight(this));
		}

		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D)g;

			//半透明度を設定します
			g2.setComposite(owner.ac);
			//イメージを描画します
			g2.drawImage(image, 0, 0, this);
		}
	}

	public static void main(String[] args) {
		if(args.length < 1){
			System.out.println("java PhotoFrame [filename or URL]");
			return;
		}
		try {
			new PhotoFrame(args[0]);
		} catch (IOException e) {
			// Any IOException, including an unreadable format, produces this same message.
			System.out.println("ファイルが存在しません");
		}
	}
}

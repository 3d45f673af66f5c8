/*
 * Provides a full-screen canvas base that overlays a five-row pop-up menu for the download
 * manager, hiding the application, settings, restore and backup. Subclasses paint through draw and
 * receive keys through the DOWN and UP hooks. Pressing the static menu key starts a KeyThread and
 * releasing it interrupts that thread, while an open menu takes every key itself.
 */
package libo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Static;

/**
* 	包名: libo
*/
public class Panel extends Canvas{
	/** 类名static: Panel */
	static{
		Static.regClass(10);
		cinitclone();
	}
	
	/**
	 * While true, paint draws the menu and keyPressed consumes all keys.
	 */
	boolean menuOpen;
	private int menuX;
	private int menuY;
	private int menuWidth;
	private int menuHeight;
	private int selected;
	
	private static Font font;
	/** 触发菜单按键 */
	public static int key;
	private Thread keyThread;
	
	public Panel(){
		super.setFullScreenMode(true);
		// Width is the widest label plus margins; five rows of font height plus 1 end at
		// 4(h+1)+1+(h+1) = 5h+6, exactly the height.
		menuWidth = font.stringWidth("Backup")+6;
		menuHeight = font.getHeight()*5+6;
		// Centred by halving the spare space: screen 240 and menu 50 give menuX 95.
		menuX = (super.getWidth()-menuWidth)>>1;
		menuY = (super.getHeight()-menuHeight)>>1;
	}
	
	protected void keyPressed(int keyCode){
		if(menuOpen){
			// The selection wraps over 0..4, and any other key closes the menu.
			switch(getGameAction(keyCode)){
			case UP:
				if(selected>0)
					selected--;
				else
					selected = 4;
				break;
			case DOWN:
				if(selected<4)
					selected++;
				else
					selected = 0;
				break;
			case FIRE:
				// These cases must match the row order drawn in paint.
				switch(selected){
				case 0:
					MIDlet.showDLoad(this);
					break;
				case 1:
					// Hidden clears the current screen and reports the pause to the platform.
					MIDlet.display.setCurrent(null);
					MIDlet.m.notifyPaused();
					break;
				case 2:
					MIDlet.setSys(this);
					break;
				case 3:
					MIDlet.restore();
					break;
				case 4:
					MIDlet.backup();
				}
				break;
			default:
				menuOpen = false;
			}
			repaint();
		}else if(keyCode == key){
			keyThread = new KeyThread(this);
			keyThread.start();
		}else
			DOWN(keyCode);
	}
	
	protected void DOWN(int keyCode){}
	
	protected void UP(int keyCode){}
	
	protected void draw(Graphics g){}
	
	protected void keyReleased(int keyCode){
		if(!menuOpen){
			// Releases are ignored while the menu is open.
			if(keyCode == key && keyThread != null)
				keyThread.interrupt();
			else
				UP(keyCode);
		}
	}
	
	protected void paint(Graphics g){
		draw(g);
		if(menuOpen){
			g.setClip(menuX, menuY, menuWidth, menuHeight);
			g.translate(menuX, menuY);
			g.setFont(font);
			g.setColor(0);
			g.fillRect(0, 0, menuWidth, menuHeight);
			// Each row is font height plus 1 tall, and the highlight starts one pixel down to line
			// up with the labels.
			int fh = font.getHeight()+1;
			g.setColor(0x999911);
			g.fillRect(0, fh*selected+1, menuWidth, fh);
			g.setColor(0xffffff);
			g.drawString("D-Load", 3, 1, Graphics.TOP|Graphics.LEFT);
			g.drawString("Hidden", 3, fh+1, Graphics.TOP|Graphics.LEFT);
			g.drawString("Setting", 3, (fh<<1)+1, Graphics.TOP|Graphics.LEFT);
			g.drawString("Import", 3, fh*3+1, Graphics.TOP|Graphics.LEFT);
			g.drawString("Backup", 3, (fh<<2)+1, Graphics.TOP|Graphics.LEFT);
		}
	}
	
	public static void cinitclone(){
		font = Font.getDefaultFont();
		// The menu key starts as the code of the 0 character, 48.
		key = '0';
	}
	public static void clears(){
		font = null;
		key = 0;
	}
}

package lib;

import javax.microedition.lcdui.Graphics;

/**
* 	The platform's Canvas: painting and key events go on to PAINT, leyPressed and leyReleased.
*/
public abstract class Canvas extends javax.microedition.lcdui.Canvas{
	protected void paint(Graphics g){
		PAINT(g);
	}
	protected void keyPressed(int keyCode){
		leyPressed(keyCode);
	}
	protected void keyReleased(int keyCode){
		leyReleased(keyCode);
	}
	protected abstract void PAINT(Graphics g);
	
	protected abstract void leyPressed(int keyCode);
	
	protected abstract void leyReleased(int keyCode);
}

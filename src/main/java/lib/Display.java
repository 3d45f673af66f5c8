package lib;

import javax.microedition.lcdui.Displayable;

/**
* 	javax.microedition.lcdui.Display cannot be subclassed, so this holds one and passes calls on.
*/
public class Display{
	private javax.microedition.lcdui.Display display;
	
	private Display(javax.microedition.lcdui.Display d){
		display = d;
	}
	public static Display getDisplay(javax.microedition.midlet.MIDlet m){
		return new Display(javax.microedition.lcdui.Display.getDisplay(m));
	}
	/** null asks for the MIDlet to go to the background */
	public void setCurrent(Displayable d){
		display.setCurrent(d);
	}
	public Displayable getCurrent(){
		return display.getCurrent();
	}
}

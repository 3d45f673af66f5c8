package lib;

/**
* 	The platform's MIDlet, the base that libo.MIDlet extends.
*/
public abstract class MIDlet extends javax.microedition.midlet.MIDlet{
}

/*
 * Static methods pass the name, and the mode where given, straight to the platform's
 * Connector.open and return the connection it opens.
 */
package lib;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
* 	Opens connections through javax.microedition.io.Connector.
*/
public class Connector{
	public static Connection open(String name) throws IOException{
		return javax.microedition.io.Connector.open(name);
	}
	public static Connection open(String name, int mode) throws IOException{
		return javax.microedition.io.Connector.open(name, mode);
	}
}

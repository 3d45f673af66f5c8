/*
 * Constructs the platform's List with the given title and type.
 */
package lib;

/**
* 	The platform's List.
*/
public class List extends javax.microedition.lcdui.List{
	public List(String title, int listType){
		super(title, listType);
	}
}

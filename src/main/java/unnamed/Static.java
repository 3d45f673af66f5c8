package unnamed;

/**
* 	Records which classes have run their static initialisers, one bit for each class number.
*/
public class Static{
	private static long registered;
	
	public static void regClass(int n){
		registered |= 1L << n;
	}
}

/**
 * Mutable pair of a public int and a String, defaulting to 0 and null.
 */
public class Holder
{
	public int value;
	public String text;
	public Holder()
	{}
}

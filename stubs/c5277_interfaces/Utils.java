/* Stand-in for the gateway's API library c5277_interfaces (the maker's; no registry serves it). */
package c5277_interfaces;

public class Utils
{
	public static String Short2Hex(short _value)
	{
		return String.format("%04X", _value & 0xFFFF);
	}
}

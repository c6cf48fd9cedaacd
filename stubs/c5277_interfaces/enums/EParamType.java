/* Stand-in for the gateway's API library c5277_interfaces (the maker's; no registry serves it). */
package c5277_interfaces.enums;

// Ids stay below 2^24: the top byte of a GPIO_PIN key carries the pin index.
public enum EParamType
{
	SUBTYPE, BUS_ADDR, GPIO_PIN;

	public int getId()
	{
		return ordinal() + 1;
	}
}

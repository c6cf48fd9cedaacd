/* Stand-in for the gateway's API library c5277_interfaces (the maker's; no registry serves it). */
package c5277_interfaces.enums;

public enum EGPIOMode
{
	OUT_GND
}

/* Stand-in for the gateway's API library c5277_interfaces (the maker's; no registry serves it). */
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

public interface LogHandler
{
	void log(ELogType _type, String _text);
}

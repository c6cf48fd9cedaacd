/* Stand-in for the gateway's API library c5277_interfaces (the maker's; no registry serves it). */
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;

public class Packet
{
	private final byte[] data;

	public Packet(byte[] _data)
	{
		data = _data;
	}

	public byte[] getData()
	{
		return data;
	}

	public EProcResult getResult()
	{
		return EProcResult.OK;
	}
}

/* Stand-in for the gateway's API library c5277_interfaces (the maker's; no registry serves it). The bus and the
 * display are a device, so this bus only prints, and keeps in sent, what would go out to the display. */
package c5277_interfaces.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Interface
{
	private final EInterfaceType type;
	private final HashMap<Integer, String> params;
	private final TreeMap<Integer, Boolean> pinLevels = new TreeMap<>();
	public final List<String> sent = new ArrayList<>();

	public Interface(EInterfaceType _type, HashMap<Integer, String> _params)
	{
		type = _type;
		params = _params;
	}

	public EInterfaceType getType()
	{
		return type;
	}

	public HashMap<Integer, String> getParams()
	{
		return params;
	}

	public void gpioOpen(int _pinnum, EGPIOMode _mode)
	{
		pinLevels.put(_pinnum, false);
	}

	public void gpioSet(int _pinnum, boolean _level)
	{
		pinLevels.put(_pinnum, _level);
	}

	// One line with each opened pin's level.
	public EProcResult flush()
	{
		StringBuilder line = new StringBuilder("gpio:");
		for(Map.Entry<Integer, Boolean> pin : pinLevels.entrySet()) {
			line.append(' ').append(pin.getKey()).append(pin.getValue() ? "=1" : "=0");
		}
		return send(line);
	}

	// One line with the bus address and the packet's bytes; the answer is an empty packet.
	public Packet communicate(Packet _request, int _timeout, boolean _waitAnswer)
	{
		StringBuilder line = new StringBuilder("i2c " + params.get(EParamType.BUS_ADDR.getId()) + ":");
		for(byte value : _request.getData()) {
			line.append(String.format(" %02X", value));
		}
		send(line);
		return new Packet(new byte[0]);
	}

	private EProcResult send(StringBuilder _line)
	{
		sent.add(_line.toString());
		System.out.println(_line);
		return EProcResult.OK;
	}
}

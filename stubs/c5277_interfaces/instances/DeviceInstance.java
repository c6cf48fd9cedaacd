/* Stand-in for the gateway's API library c5277_interfaces (the maker's; no registry serves it). */
package c5277_interfaces.instances;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

public abstract class DeviceInstance extends Instance
{
	private final LogHandler logHandler;
	protected String version;
	protected Interface iface;
	protected HashMap<Integer, String> params;

	public DeviceInstance(LogHandler _log, DeviceStorage _storage, long _timeDelta)
	{
		logHandler = _log;
	}

	public abstract EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params);

	public abstract EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events);

	public abstract EProcResult exec(ECommandType _ect, int _channelNum, byte[] _param);

	protected void log(String _text)
	{
		log(ELogType.INFO, _text);
	}

	protected void log(ELogType _type, String _text)
	{
		logHandler.log(_type, _text);
	}

	protected void log(ELogType _type, Exception _ex)
	{
		log(_type, _ex.toString());
	}
}

/* Stand-in for the gateway program that loads the driver: it builds the bus from the command line, starts the
 * driver on it, sends it each text and polls it once, printing each call's result. */
package gateway;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.DeviceInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;
import root.x0009x0001_winstar_lcd1602;

import java.util.HashMap;

public class Gateway extends Instance
{
	// "i2c" with the 7-bit address, or "gpio" with d0,d1,d2,d3,d4,d5,d6,d7,rs,rw,e (an empty place leaves that pin out).
	public static Interface bus(String _wiring, String _spec)
	{
		HashMap<Integer, String> params = new HashMap<>();
		if("i2c".equals(_wiring)) {
			params.put(EParamType.BUS_ADDR.getId(), _spec);
			return new Interface(EInterfaceType.I2C, params);
		}
		String[] pins = _spec.split(",", -1);
		for(int index=1; index<=pins.length; index++) {
			if(!pins[index-1].isEmpty()) {
				params.put(EParamType.GPIO_PIN.getId() | (index<<24), pins[index-1]);
			}
		}
		return new Interface(EInterfaceType.TTL_GPIO, params);
	}

	public static EProcResult init(DeviceInstance _device, String _subtype, Interface _iface)
	{
		HashMap<Integer, String> params = new HashMap<>();
		params.put(EParamType.SUBTYPE.getId(), _subtype);
		return _device.init(new Gateway(), _iface, params);
	}

	public static void main(String[] _args) throws Exception
	{
		if(3 > _args.length) {
			System.out.println("usage: Gateway SUBTYPE i2c ADDRESS TEXT... | Gateway SUBTYPE gpio PINS TEXT...");
			return;
		}
		x0009x0001_winstar_lcd1602 device = new x0009x0001_winstar_lcd1602((_type, _text) -> System.out.println(_type + ": " + _text), new DeviceStorage(), 0);
		EProcResult result = init(device, _args[0], bus(_args[1], _args[2]));
		System.out.println("init: " + result);
		if(EProcResult.OK != result) {
			return;
		}
		for(int arg=3; arg<_args.length; arg++) {
			System.out.println("exec: " + device.exec(ECommandType.SET_VALUE, 1, _args[arg].getBytes("UTF-8")));
		}
		System.out.println("inquire: " + device.inquire(new HashMap<>(), new HashMap<>()));
		System.out.println("info: " + device.info(new DeviceInfo(), false));
	}
}

/*
 * Drives a character LCD through either GPIO pins or an I2C port expander, showing text that
 * arrives as SET_VALUE on channel 1. The public init reads the subtype and the pin or bus
 * settings, then the private init sends a start-up command sequence. exec lays the text into a
 * 128-byte shadow of the display, sends only the positions that changed, and keeps the new shadow
 * only if the send succeeds. Both paths go through lcd_send, which turns each 16-bit value into
 * pin toggles or I2C bytes. A failed send sets initRequired, so the next exec reruns the start-up
 * sequence first.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.nio.ShortBuffer;
import java.util.HashMap;

public class x0009x0001_winstar_lcd1602 extends DeviceInstance {
	
	/**
	 * Character codes at or above this value are replaced through the cp1251 table at index code
	 * minus 0xC0, so byte 0xC5 uses entry 5.
	 */
	private static final int FONT_DATA_OFFSET = 0xC0;
	/**
	 * The subtype minus this value indexes the lines table, so subtype 1201 selects entry 1.
	 */
	private static final int PARAM_OFFSET = 1200;
	
	/**
	 * Holds 64 entries, one for each byte from 0xC0 to 0xFF, so every high byte that exec produces
	 * has an entry.
	 */
	private short[] cp1251 = {
		0x41,0xA0,0x42,0xA1,0xE0,0x45,0xA3,0xA4,0xA5,0xA6,0x4B,0xA7,0x4D,0x48,0x4F,0xA8,
		0x50,0x43,0x54,0xA9,0xAA,0x58,0xE1,0xAB,0xAC,0xE2,0xAD,0xAE,0x62,0xAF,0xB0,0xB1,
		0x61,0xB2,0xB3,0xB4,0xE3,0x65,0xB6,0xB7,0xB8,0xB9,0xBA,0xBB,0xBC,0xBD,0x6F,0xBE,
		0x70,0x63,0xBF,0x79,0xE4,0x78,0xE5,0xC0,0xC1,0xE6,0xC2,0xC3,0xC4,0xC5,0xC6,0xC7,
	};

	
	/*
	 * lines[profile_num]
	 */
	private static final byte[] lines = {
		2, 2, 1, 2, 4, 2, 4, 2, 2, 4
	};
	
	/**
	 * Set by the public init and used unchecked as an index into lines, so it must lie between
	 * 1200 and 1209.
	 */
	private int subtype;
	/**
	 * Starts true so the first exec runs the start-up sequence. Any failed send sets it again.
	 */
	private boolean initRequired = true;
	private Integer i2cAddr = null;
	
	/**
	 * When true, each value goes out as two 4-bit halves on d7..d4. I2C always uses this mode, and
	 * GPIO uses it when any of d0..d3 is missing.
	 */
	private boolean nibbleMode = false;
	
	/**
	 * A value of -1 marks a pin that is not configured.
	 */
	private int d0Pinnum = -1;
	private int d1Pinnum = -1;
	private int d2Pinnum = -1;
	private int d3Pinnum = -1;
	private int d4Pinnum = -1;
	private int d5Pinnum = -1;
	private int d6Pinnum = -1;
	private int d7Pinnum = -1;
	private int enablePinnum = -1;
	private int rwPinnum = -1;
	private int rsPinnum = -1;
	
	/*
	 * lcdData[pos_on_lcd]
	 */
	private byte[] lcdData = new byte[128];	

	
	/**
	 * Sets the driver version string. Interface and pins are only bound later, in init.
	 */
	public x0009x0001_winstar_lcd1602(LogHandler _log, DeviceStorage _storage, long _timeDelta)
	{
		super(_log, _storage, _timeDelta);
		version = "0.0.1";
	}
	
	@Override
	public EProcResult init(Instance _parentGateway, Interface _iface, HashMap<Integer, String> _params)
	{
		EProcResult result = EProcResult.OK;
		
		iface = _iface;
		params = _params;

		try {
			// A missing or non-numeric subtype throws here, and the catch below turns that into
			// FAULT.
			subtype = Integer.parseInt(_params.get(EParamType.SUBTYPE.getId()));
			
			if(EInterfaceType.I2C == _iface.getType()) {
				i2cAddr = Integer.parseInt(_iface.getParams().get(EParamType.BUS_ADDR.getId()));
				// Only 7-bit bus addresses from 0 to 127 are accepted.
				if( 0>i2cAddr || 127<i2cAddr ) {
					return EProcResult.INVALID_DATA;
				}
				
				nibbleMode = true;
				
			} else if(EInterfaceType.TTL_GPIO == _iface.getType()) {
				
				String num;
				
				// Each pin is looked up under GPIO_PIN with a slot number in the top byte: 1 to 8
				// for d0..d7, 9 for rs, 10 for rw and 11 for enable. d0..d3 are optional.
				num = _iface.getParams().get(EParamType.GPIO_PIN.getId() | (0x01<<24));
				if(null!=num && !num.isEmpty()) {
					d0Pinnum = Integer.parseInt(num);
					iface.gpioOpen(d0Pinnum, EGPIOMode.OUT_GND);
				}
				
				num = _iface.getParams().get(EParamType.GPIO_PIN.getId() | (0x02<<24));
				if(null!=num && !num.isEmpty()) {
					d1Pinnum = Integer.parseInt(num);
					iface.gpioOpen(d1Pinnum, EGPIOMode.OUT_GND);
				}
				
				num = _iface.getParams().get(EParamType.GPIO_PIN.getId() | (0x03<<24));
				if(null!=num && !num.isEmpty() ) {
					d2Pinnum = Integer.parseInt(num);
					iface.gpioOpen(d2Pinnum, EGPIOMode.OUT_GND);
				}
				
				num = _iface.getParams().get(EParamType.GPIO_PIN.getId() | (0x04<<24));
				if(null!=num && !num.isEmpty() ) {
					d3Pinnum = Integer.parseInt(num);
					iface.gpioOpen(d3Pinnum, EGPIOMode.OUT_GND);
				}
				
				// From here on each pin is required. A missing value makes parseInt throw, which
				// the catch reports as FAULT.
				d4Pinnum = Integer.parseInt(_iface.getParams().get(EParamType.GPIO_PIN.getId() | (0x05<<24)));
				iface.gpioOpen(d4Pinnum, EGPIOMode.OUT_GND);
				
				d5Pinnum = Integer.parseInt(_iface.getParams().get(EParamType.GPIO_PIN.getId() | (0x06<<24)));
				iface.gpioOpen(d5Pinnum, EGPIOMode.OUT_GND);
				
				d6Pinnum = Integer.parseInt(_iface.getParams().get(EParamType.GPIO_PIN.getId() | (0x07<<24)));
				iface.gpioOpen(d6Pinnum, EGPIOMode.OUT_GND);
				
				d7Pinnum = Integer.parseInt(_iface.getParams().get(EParamType.GPIO_PIN.getId() | (0x08<<24)));
				iface.gpioOpen(d7Pinnum, EGPIOMode.OUT_GND);
				
				rsPinnum = Integer.parseInt(_iface.getParams().get(EParamType.GPIO_PIN.getId() | (0x09<<24)));
				iface.gpioOpen(rsPinnum, EGPIOMode.OUT_GND);
				
				rwPinnum = Integer.parseInt(_iface.getParams().get(EParamType.GPIO_PIN.getId() | (0x0A<<24)));
				iface.gpioOpen(rwPinnum, EGPIOMode.OUT_GND);
				
				enablePinnum = Integer.parseInt(_iface.getParams().get(EParamType.GPIO_PIN.getId() | (0x0B<<24)));
				iface.gpioOpen(enablePinnum, EGPIOMode.OUT_GND);
				
				if(-1 == d0Pinnum || -1 == d1Pinnum || -1 == d2Pinnum || -1 == d3Pinnum) {
					nibbleMode = true;
				}
				
				if(-1 == d4Pinnum || -1 == d5Pinnum || -1 == d6Pinnum || -1 == d7Pinnum || -1 == rsPinnum || -1 == enablePinnum) {
					return EProcResult.INVALID_DATA;
				}
			}
			
			// Sends the start-up sequence right away, so a display that does not respond fails
			// initialisation.
			result = init();
			
		} catch (Exception ex) {
			log(ELogType.ERR, ex);
			result = EProcResult.FAULT;
		}
		
		return result;
	}

	/**
	 * The display yields no measures or events, so polling always reports OK.
	 */
	@Override
	public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events)
	{
		return EProcResult.OK;
	}

	@Override
	public EProcResult exec(ECommandType _ect, int _channelNum, byte[] _param)
	{
		EProcResult result = EProcResult.OK;
		
		// Only SET_VALUE on channel 1 is handled.
		if( ECommandType.SET_VALUE != _ect || 1 != _channelNum ) {
			return EProcResult.INVALID_DATA;
		}
		
		if(initRequired) {
			result = init();
		}
		
		try {
			if(EProcResult.OK == result) {
				
				// Carriage returns are removed and line feeds split the text into display lines.
				// split drops trailing empty parts, and an empty text leaves every position as a
				// space.
				String text = new String(_param, "UTF-8").replaceAll("\r", ""); // UTF-8
				String[] parts = text.split("\n");
				byte[] newLcdData = new byte[lcdData.length];
				for(int pos=0; pos<newLcdData.length; pos++)
					newLcdData[pos] = ' ';
				
				int line_qnt = lines[subtype - PARAM_OFFSET];
				log("##2:" + Integer.toString(line_qnt));
				// Each line gets an equal share of the 128 positions: 64 for 2 lines, 32 for 4
				// lines, 128 for 1 line. Extra text lines are dropped, and longer lines are cut to
				// line_size.
				int line_size = newLcdData.length / line_qnt;
				log("##3:" + Integer.toString(line_size));
				
				for( int line=0; line_qnt>line && parts.length>line; line++) {
					byte[] tmp = parts[line].getBytes("CP1251");
					System.arraycopy( tmp, 0, newLcdData, line * line_size, (line_size > tmp.length ? tmp.length : line_size));
				}
				
				// one leading command plus an address/char pair for every changed position
				ShortBuffer sb = ShortBuffer.allocate(1 + newLcdData.length * 2);
				// Values carry bit 8 to mark a command, so 0x01xx values are commands and bare
				// character codes are data.
				sb.put((short)0x0102);
				for( int pos=0; EProcResult.OK == result && pos < newLcdData.length; pos++) {
					if(lcdData[pos] != newLcdData[pos]) {
						sb.put((short)(0x0180 | pos));
						if(EProcResult.OK == result) {
							int ch = newLcdData[pos] & 0xFF;
							sb.put((short)((ch < FONT_DATA_OFFSET) ? ch : cp1251[ch-FONT_DATA_OFFSET]));
						}	
					}
				}
				sb.flip();
				result = lcd_send(sb);
				if(EProcResult.OK == result) {
					// The shadow advances only after a full successful send, so a failed update is
					// compared against the old content and the display is reinitialised.
					lcdData = newLcdData;
				} else {
					initRequired = true;
				}
			}
		} catch (Exception ex) {
			result = EProcResult.FAULT;
			initRequired = true;
			log(ELogType.ERR, ex);
		}
		
		return result;
	}
	
	private EProcResult init()
	{
		EProcResult result = EProcResult.INVALID_DATA;
		try {
			// Resets the shadow to spaces, so the next exec diff starts from an all-space display.
			for(int pos=0; pos<lcdData.length; pos++) {
				lcdData[pos] = ' ';
			}
			
			Thread.sleep(50); // wait >40ms
			
			int lineQnt = lines[subtype - PARAM_OFFSET];
			ShortBuffer sb = ShortBuffer.allocate(16);
			if(nibbleMode) {
				sb.put((short)0x0133);
				sb.put((short)0x0132);
				// In nibble mode two extra commands come first, and the line-count command drops
				// its base from 0x30 to 0x20. Both forms add 8 when the profile has more than one
				// line.
				sb.put((short)(0x0120+(1 == lineQnt ? 0 : 8)));
			} else {
				sb.put((short)(0x0130+(1 == lineQnt ? 0 : 8)));
			}
			sb.put((short)0x0108);
			sb.put((short)0x0101);
			sb.put((short)0x0106);
			sb.put((short)0x010C);
			sb.put((short)0x0101);
			sb.flip();
			
			result = lcd_send(sb);
			
			// Cleared only on success, so exec retries the sequence after any failure.
			initRequired = (EProcResult.OK != result);
			
		} catch (Exception ex) {
			result = EProcResult.FAULT;
			initRequired = true;
			log(ELogType.ERR, ex);
		}
		
		return result;
	}

	/*
	 * value:
	 * bit8 - 1:command, 0:data
	 * bit7-0 - data
	 *
	 * I2C byte:
	 * bit7-4 - data
	 * bit3 - backlight
	 * bit2 - enable
	 * bit1 - rw
	 * bit0 - rs
	 */
	private EProcResult lcd_send(ShortBuffer _sb) throws Exception
	{
		// GPIO path: rs is set low for commands and high for data, then the data lines are set and
		// enable is pulsed. In nibble mode the high nibble is pulsed first and the low nibble
		// second, both on d7..d4.
		if(EInterfaceType.TTL_GPIO == iface.getType()) {
			while(0 != _sb.remaining()) {
				short value = _sb.get();
				log(ELogType.DBG, "lcd_send:" + Utils.Short2Hex(value));
				iface.gpioSet(rsPinnum, (0 == (value & 0x0100))); // rs
				Thread.sleep(5); // tAS>60ns
				iface.gpioSet(d7Pinnum, (0 != (value & 0x80))); // d7
				iface.gpioSet(d6Pinnum, (0 != (value & 0x40))); // d6
				iface.gpioSet(d5Pinnum, (0 != (value & 0x20))); // d5
				iface.gpioSet(d4Pinnum, (0 != (value & 0x10))); // d4
				if(!nibbleMode) {
					iface.gpioSet(d3Pinnum, (0 != (value & 0x08))); // d3
					iface.gpioSet(d2Pinnum, (0 != (value & 0x04))); // d2
					iface.gpioSet(d1Pinnum, (0 != (value & 0x02))); // d1
					iface.gpioSet(d0Pinnum, (0 != (value & 0x01))); // d0
				} else {
					iface.gpioSet(enablePinnum, true); // e
					// Each enable edge is flushed on its own, so the interface applies the pin
					// states before the delay.
					if(EProcResult.OK != iface.flush()) {
						return EProcResult.INVALID_DATA;
					}
					Thread.sleep(5); // pwEH>450ns
					iface.gpioSet(enablePinnum, false); // e
					if(EProcResult.OK != iface.flush()) {
						return EProcResult.INVALID_DATA;
					}
					iface.gpioSet(d7Pinnum, (0 != (value & 0x08))); // d7
					iface.gpioSet(d6Pinnum, (0 != (value & 0x04))); // d6
					iface.gpioSet(d5Pinnum, (0 != (value & 0x02))); // d5
					iface.gpioSet(d4Pinnum, (0 != (value & 0x01))); // d4
				}
				iface.gpioSet(enablePinnum, true); // e
				if(EProcResult.OK != iface.flush()) {
					return EProcResult.INVALID_DATA;
				}
				Thread.sleep(5); // pwEH>450ns
				iface.gpioSet(enablePinnum, false); // e
				if(EProcResult.OK != iface.flush()) {
					return EProcResult.INVALID_DATA;
				}
			}
			return EProcResult.OK;
		}
		
		else if(EInterfaceType.I2C == iface.getType()) {
			// I2C path: each value becomes six expander writes, with the high nibble first and
			// then the low nibble, each framed as enable low, high, low. Bit 3 stays set and rs is
			// 1 for data. For the data byte 0x41, the writes are 0x49, 0x4D, 0x49, 0x19, 0x1D,
			// 0x19.
			int limit=_sb.limit();
			for(int pos=0; pos<limit; pos++) {
				short value = _sb.get(pos);
				boolean isCommand = (0 != (value & 0x0100));
				byte[] tmp = { 
					(byte)((value & 0xF0) | 0x08 | (isCommand ? 0x00 : 0x01)), // disable
					(byte)((value & 0xF0) | 0x0C | (isCommand ? 0x00 : 0x01)), // enable
					(byte)((value & 0xF0) | 0x08 | (isCommand ? 0x00 : 0x01)), // disable
					(byte)(((value<<4) & 0xF0) | 0x08 | (isCommand ? 0x00 : 0x01)), // disable
					(byte)(((value<<4) & 0xF0) | 0x0C | (isCommand ? 0x00 : 0x01)), // enable
					(byte)(((value<<4) & 0xF0) | 0x08 | (isCommand ? 0x00 : 0x01)), // disable
				};
				// Absolute get(pos) leaves the buffer position unchanged, and the first failed
				// write aborts the rest of the values.
				if(EProcResult.OK != iface.communicate(new Packet(tmp), 0, false).getResult()) {
					return EProcResult.INVALID_DATA;
				}
			}
			return EProcResult.OK;
		}
		
		// Any interface other than GPIO or I2C is reported as UNSUPPORTED.
		return EProcResult.UNSUPPORTED;
	}
	
	// The display cannot be read back (rw is held low, the I2C expander is only written), so there is no info.
	public EProcResult info(DeviceInfo _info, boolean _uidAddressing)
	{
		return EProcResult.UNSUPPORTED;
	}
}

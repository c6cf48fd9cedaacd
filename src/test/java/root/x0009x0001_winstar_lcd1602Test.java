/*
 * Checks the display driver against recording buses from the gateway stub. Each test builds a bus
 * with Gateway.bus, starts the driver with Gateway.init and a subtype, sends text through show,
 * then decodes the lines the bus kept in sent back into the values the driver wrote. Both decoders
 * give one int per display byte, adding 0x100 for a command, so one list can compare commands and
 * characters together. Reading from an index into sent taken before a call leaves earlier traffic
 * out of the check.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.interfaces.Interface;
import gateway.Gateway;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class x0009x0001_winstar_lcd1602Test
{
	// Values as the driver holds them: bit 8 set for a command.
	private static final List<Integer> START_4BIT = Arrays.asList(0x133, 0x132, 0x128, 0x108, 0x101, 0x106, 0x10C, 0x101);

	/**
	 * JUnit 4 makes a new test object for each test method, so each test starts with a driver that
	 * has not been started, and its log output is dropped.
	 */
	private final x0009x0001_winstar_lcd1602 device = new x0009x0001_winstar_lcd1602((_type, _text) -> {}, new DeviceStorage(), 0);

	/**
	 * Channel 1 is the channel the tests give text to; the driver's result is returned unchanged.
	 */
	private EProcResult show(String _text) throws Exception
	{
		return device.exec(ECommandType.SET_VALUE, 1, _text.getBytes("UTF-8"));
	}

	// Per six-byte packet: the nibbles from the enable-high bytes, RS from bit 0.
	private static List<Integer> i2cValues(Interface _bus, int _from)
	{
		List<Integer> values = new ArrayList<>();
		for(String line : _bus.sent.subList(_from, _bus.sent.size())) {
			String[] bytes = line.substring(line.indexOf(':') + 2).split(" ");
			int rs = Integer.parseInt(bytes[0], 16) & 0x01;
			// Worked on the first start line "38 3C 38 38 3C 38": RS is 0x38 & 1 = 0, so it is a
			// command; 0x3C & 0xF0 = 0x30 and 0x3C >> 4 = 3 give 0x33, stored as 0x133.
			values.add((Integer.parseInt(bytes[1], 16) & 0xF0) | (Integer.parseInt(bytes[4], 16) >> 4) | (0 == rs ? 0x100 : 0));
		}
		return values;
	}

	// Pins 0..7 d0..d7, 8 rs, 10 enable: the data pins at each flush with enable high.
	private static List<Integer> gpioValues(Interface _bus, boolean _nibbles)
	{
		List<Integer> values = new ArrayList<>();
		int high = -1;
		for(String line : _bus.sent) {
			int levels = 0;
			// Skips "gpio: " and sets one bit in levels for each pin reported as 1.
			for(String pin : line.substring(6).split(" ")) {
				if(pin.endsWith("=1")) {
					levels |= 1 << Integer.parseInt(pin.substring(0, pin.length() - 2));
				}
			}
			// Only flushes with enable high carry a value; the rest are skipped.
			if(0 == (levels & 0x400)) {
				continue;
			}
			// RS low marks a command, as in i2cValues.
			int value = (levels & 0xFF) | (0 == (levels & 0x100) ? 0x100 : 0);
			// In 4-bit wiring only pins 4..7 carry data, so the first enable-high flush holds the
			// high nibble and the next one the low nibble, which is shifted down and merged; the
			// command flag comes from the first flush.
			if(_nibbles && 0 > high) {
				high = value;
				continue;
			}
			values.add(_nibbles ? (high & 0x1F0) | (value >> 4 & 0x0F) : value);
			high = -1;
		}
		return values;
	}

	@Test
	public void i2cStartsShowsTextAndSendsOnlyChangedCells() throws Exception
	{
		Interface bus = Gateway.bus("i2c", "39");
		assertEquals(EProcResult.OK, Gateway.init(device, "1201", bus));
		assertEquals(START_4BIT, i2cValues(bus, 0));
		assertEquals("i2c 39: 38 3C 38 38 3C 38", bus.sent.get(0));

		int from = bus.sent.size();
		// "\r\n" ends a line like "\n". Each cell goes out as an address command, 0x80 plus the
		// column on the first line and 0xC0 plus the column on the second, then its byte; the
		// Cyrillic letters arrive as the single bytes listed, not as UTF-8.
		assertEquals(EProcResult.OK, show("Hi\r\nПривет"));
		assertEquals(Arrays.asList(0x102, 0x180, (int)'H', 0x181, (int)'i',
			0x1C0, 0xA8, 0x1C1, 0x70, 0x1C2, 0xB8, 0x1C3, 0xB3, 0x1C4, 0x65, 0x1C5, 0xBF), i2cValues(bus, from));

		from = bus.sent.size();
		// Only cell 1 changed, from 'i' to 'o', so after the leading 0x102 only that cell is
		// written and the unchanged second line sends nothing.
		assertEquals(EProcResult.OK, show("Ho\nПривет"));
		assertEquals(Arrays.asList(0x102, 0x181, (int)'o'), i2cValues(bus, from));
	}

	@Test
	public void profilesSplitCutAndDropLines() throws Exception
	{
		Interface bus = Gateway.bus("i2c", "39");
		assertEquals(EProcResult.OK, Gateway.init(device, "1202", bus));
		// Subtype 1202 sends 0x120 where 1201 sends 0x128, and below it keeps only the first line.
		assertEquals(0x120, (int)i2cValues(bus, 0).get(2));
		int from = bus.sent.size();
		show("a\nb");
		assertEquals(Arrays.asList(0x102, 0x180, (int)'a'), i2cValues(bus, from));

		bus = Gateway.bus("i2c", "39");
		assertEquals(EProcResult.OK, Gateway.init(device, "1204", bus));
		from = bus.sent.size();
		show("a\nb\nc\nd\ne");
		// Subtype 1204 has four lines, starting at 0x80, 0xA0, 0xC0 and 0xE0; the fifth line is
		// dropped.
		assertEquals(Arrays.asList(0x102, 0x180, (int)'a', 0x1A0, (int)'b', 0x1C0, (int)'c', 0x1E0, (int)'d'), i2cValues(bus, from));
		// Starting again on the same bus clears the cells the driver remembers, so 'a' is written
		// again below.
		assertEquals(EProcResult.OK, Gateway.init(device, "1204", bus));
		from = bus.sent.size();
		show("a\nbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
		List<Integer> values = i2cValues(bus, from);
		// 0x102, an address and 'a' make 3 values, then 32 address-and-byte pairs: the second line
		// is cut to 32 cells, the last at 0xA0 + 31 = 0xBF.
		assertEquals(3 + 2 * 32, values.size());
		assertEquals(0x1BF, (int)values.get(values.size() - 2));
	}

	@Test
	public void gpioWithAllPinsRunsIn8BitMode() throws Exception
	{
		Interface bus = Gateway.bus("gpio", "0,1,2,3,4,5,6,7,8,9,10");
		assertEquals(EProcResult.OK, Gateway.init(device, "1201", bus));
		// With all eight data pins the start is six commands, with 0x138 and without the 0x133 and
		// 0x132 steps of the 4-bit start.
		assertEquals(Arrays.asList(0x138, 0x108, 0x101, 0x106, 0x10C, 0x101), gpioValues(bus, false));
	}

	@Test
	public void gpioWithoutD0ToD3RunsIn4BitMode() throws Exception
	{
		// Empty places leave d0..d3 out, which puts the driver in 4-bit mode with the same start
		// as over I2C.
		Interface bus = Gateway.bus("gpio", ",,,,4,5,6,7,8,9,10");
		assertEquals(EProcResult.OK, Gateway.init(device, "1201", bus));
		assertEquals(EProcResult.OK, show("A"));
		List<Integer> expected = new ArrayList<>(START_4BIT);
		expected.addAll(Arrays.asList(0x102, 0x180, (int)'A'));
		assertEquals(expected, gpioValues(bus, true));
	}

	@Test
	public void badParamsAndCommandsAreRefused() throws Exception
	{
		// 128 lies past the 7-bit address range.
		assertEquals(EProcResult.INVALID_DATA, Gateway.init(device, "1201", Gateway.bus("i2c", "128")));
		// d4 is left out while d0..d3 are given.
		assertEquals(EProcResult.FAULT, Gateway.init(device, "1201", Gateway.bus("gpio", "0,1,2,3,,5,6,7,8,9,10")));
		assertEquals(EProcResult.OK, Gateway.init(device, "1201", Gateway.bus("i2c", "39")));
		assertEquals(EProcResult.INVALID_DATA, device.exec(ECommandType.SET_VALUE, 2, "a".getBytes("UTF-8")));
	}

	@Test
	public void failedSendStartsTheDisplayAgainOnNextText() throws Exception
	{
		int[] failures = {0};
		Interface bus = new Interface(EInterfaceType.I2C, Gateway.bus("i2c", "39").getParams()) {
			@Override
			public Packet communicate(Packet _request, int _timeout, boolean _waitAnswer)
			{
				Packet answer = super.communicate(_request, _timeout, _waitAnswer);
				// Post-decrement: with failures at 1 only the next packet fails and the count
				// drops to 0, so later packets pass; super has already recorded the line. The
				// array lets the anonymous class change the count.
				return 0 >= failures[0]-- ? answer : new Packet(null) {
					@Override
					public EProcResult getResult()
					{
						return EProcResult.FAULT;
					}
				};
			}
		};
		assertEquals(EProcResult.OK, Gateway.init(device, "1201", bus));
		failures[0] = 1;
		assertEquals(EProcResult.INVALID_DATA, show("Hi"));
		failures[0] = 1;
		assertEquals(EProcResult.INVALID_DATA, show("Hi"));
		int from = bus.sent.size();
		// After a failed text the next one resends the whole 4-bit start and every cell, not only
		// the changed ones.
		assertEquals(EProcResult.OK, show("Hi"));
		List<Integer> expected = new ArrayList<>(START_4BIT);
		expected.addAll(Arrays.asList(0x102, 0x180, (int)'H', 0x181, (int)'i'));
		assertEquals(expected, i2cValues(bus, from));
	}

	@Test
	public void pollAndInfoGiveNothing()
	{
		HashMap<Integer, Object> measures = new HashMap<>();
		HashMap<Integer, Event> events = new HashMap<>();
		// Polling adds nothing to either map.
		assertEquals(EProcResult.OK, device.inquire(measures, events));
		assertTrue(measures.isEmpty() && events.isEmpty());
		assertEquals(EProcResult.UNSUPPORTED, device.info(new DeviceInfo(), false));
	}
}

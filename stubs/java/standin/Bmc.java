/* Stand-in for a server's BMC (baseboard management controller) running Intel Node Manager firmware (NM 3.0 to
 * 5.0), which the plug-in reaches over IPMI; no such server is available here. It answers the ni.ipmilib stand-in's
 * UDP wire: request [sequence, netFn, command, data...], answer [same sequence, completion code, data...]; Node
 * Manager requests (netFn 0x2E) carry IANA 57 01 00 first and every successful Node Manager answer begins with it.
 * Every answer is computed from the state file (stubs/bmc.properties: identity, NM version, power per domain,
 * temperatures, airflow, capabilities, CUPS load, Optane DIMMs, telemetry items, sensors, component health) and
 * from what earlier requests set: policies, enable flags, statistics resets, power draw range, CUPS configuration
 * and the telemetry hub's UIDs. What the state lacks answers an error completion code.
 * Usage: java standin.Bmc <state file> <udp port>   (loopback only; port 0: any free port, printed once bound) */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

public class Bmc {
	private static final int NM = 0x2E;
	private static final List<String> HEALTH = List.of("NORMAL", "WARNING", "CRITICAL");

	/* a non-zero completion code: the answer is then just [sequence, code] */
	private static class Cc extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Cc(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	/* a Node Manager policy as Set NM Policy gave it */
	private static class Policy {
		boolean enabled;
		int trigger, action, limit, correctionMs, triggerLimit, statisticsPeriod;
	}

	private final Properties state;
	private final DatagramSocket socket;
	private final Map<Integer, Policy> policies = new TreeMap<>(); // key: domain << 8 | policy id
	private boolean globalEnabled = true;
	private final Set<Integer> disabledDomains = new HashSet<>();
	private final long started = now();
	private final Map<Integer, Long> statisticsReset = new HashMap<>(); // domain -> epoch s of its last global reset
	private boolean cupsEnabled = true;
	private int cupsPeriod = 30; // CUPS averaging period, seconds
	private final Map<Integer, Integer> telemetryUids = new HashMap<>(); // UID -> telemetry item id

	/* binds the UDP port (0: any free port). The state is used as given, not copied: a test may change it between
	 * requests, and Set power draw range writes the domain's caps key. */
	public Bmc(Properties state, int port) throws SocketException {
		this.state = state;
		this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
	}

	public int getPort() { return socket.getLocalPort(); }

	/* serves on one daemon thread until close */
	public void start() {
		Thread t = new Thread(this::serve, "BMC stand-in");
		t.setDaemon(true);
		t.start();
	}

	public void close() { socket.close(); }

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java standin.Bmc <state file> <udp port>");
			System.exit(2);
		}
		Properties state = new Properties();
		try (Reader r = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.ISO_8859_1)) {
			state.load(r);
		}
		Bmc bmc = new Bmc(state, Integer.parseInt(args[1]));
		System.out.println("BMC stand-in listening on UDP port " + bmc.getPort());
		System.out.flush();
		bmc.serve();
	}

	/**
	 * A real BMC speaks RMCP/RMCP+ with sessions and authentication on UDP port 623; this loop
	 * takes bare [sequence, netFn, command, data] datagrams with no session at all.
	 */
	private void serve() {
		byte[] buf = new byte[65535];
		while (!socket.isClosed()) {
			DatagramPacket req = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(req);
			} catch (IOException e) {
				return; // closed
			}
			if (req.getLength() < 3) {
				continue;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(buf[0]);
			try {
				byte[] data = answer(buf[1] & 0xFF, buf[2] & 0xFF, Arrays.copyOfRange(buf, 3, req.getLength()));
				out.write(0);
				out.writeBytes(data);
			} catch (Cc e) {
				out.write(e.code);
			} catch (ArrayIndexOutOfBoundsException e) {
				out.write(0xC7); // request data length invalid
			} catch (RuntimeException e) {
				System.err.println("BMC stand-in: netFn " + (buf[1] & 0xFF) + " cmd " + (buf[2] & 0xFF) + ": " + e);
				out.write(0xFF); // unspecified error (e.g. a malformed state value)
			}
			byte[] a = out.toByteArray();
			try {
				socket.send(new DatagramPacket(a, a.length, req.getSocketAddress()));
			} catch (IOException e) {
				return;
			}
		}
	}

	/* the answer's data after the completion code */
	private byte[] answer(int netFn, int cmd, byte[] d) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		switch (netFn << 8 | cmd) {
		case 0x0601: // Get Device ID
			put1(out, 0x20);
			put1(out, 0x01);
			put1(out, num("firmware.major") & 0x7F);
			put1(out, num("firmware.minor"));
			put1(out, 0x02);
			put1(out, 0x00);
			put1(out, num("manufacturer.id"));
			put2(out, num("manufacturer.id") >> 8);
			put2(out, num("product.id"));
			break;
		case 0x0637: { // Get System GUID, most significant byte first
			UUID guid = UUID.fromString(text("guid").trim());
			for (int i = 0; i < 16; i++) {
				long half = i < 8 ? guid.getMostSignificantBits() : guid.getLeastSignificantBits();
				put1(out, (int) (half >> 8 * (7 - i % 8)));
			}
			break;
		}
		case 0x3AC7: // System x OEM policy command: this is not a System x
			throw new Cc(0xC1);
		case 0x0C02: { // Get LAN Configuration Parameters [channel, parameter, set, block]: parameter 5 = MAC
			errorIf(u8(d, 1) != 5, 0x80);
			put1(out, 0x11);
			for (String b : text("mac").split(":")) {
				put1(out, Integer.parseInt(b, 16));
			}
			break;
		}
		// IPMI's Read FRU Data (netFn 0x0A, command 0x11) takes [FRU id, offset (2 bytes), count]
		// and answers raw FRU bytes. Here byte 1 picks a product field instead, and the answer is
		// that field's text.
		case 0x0A11: { // FRU product area field [fru id, field]: 0 model, 1 serial, 2 asset tag
			String[] keys = { "model", "serial", "asset.tag" };
			int field = u8(d, 1);
			errorIf(u8(d, 0) != 0 || field >= keys.length, 0xCC);
			putText(out, text(keys[field]));
			break;
		}
		// IPMI's Get SDR takes a reservation id, a 2-byte record id, an offset and a count, and
		// answers a 2-byte next record id and a binary record. Here the id is one byte and the
		// record is a line of text.
		case 0x0A23: { // Get SDR [record id]: [next record id (0xFF last), "number,type,name"]
			TreeMap<Integer, String[]> sensors = sensors();
			int id = u8(d, 0);
			errorIf(id >= sensors.size(), 0xCB);
			Map.Entry<Integer, String[]> s = sensors.entrySet().stream().skip(id).findFirst().get();
			put1(out, id + 1 < sensors.size() ? id + 1 : 0xFF);
			putText(out, s.getKey() + "," + s.getValue()[0].trim() + "," + s.getValue()[1].trim());
			break;
		}
		case 0x042D: { // Get Sensor Reading [number]: [reading, scanning enabled]
			String[] s = sensors().get(u8(d, 0));
			errorIf(s == null, 0xCB);
			put1(out, Integer.parseInt(s[2].trim()));
			put1(out, 0xC0);
			break;
		}
		case 0x3001: { // OEM component health: lines "component,status,description"
			for (String entry : text("health", 0xC1).split(";")) {
				if (!entry.isBlank()) {
					putText(out, entry.trim() + "\n");
				}
			}
			break;
		}
		default:
			errorIf(netFn != NM, 0xC1);
			errorIf(u8(d, 0) != 0x57 || u8(d, 1) != 0x01 || u8(d, 2) != 0x00, 0xCC);
			out.writeBytes(new byte[] { 0x57, 0x01, 0x00 });
			nodeManager(cmd, Arrays.copyOfRange(d, 3, d.length), out);
		}
		return out.toByteArray();
	}

	/* a Node Manager command; p = its parameters after the IANA bytes */
	private void nodeManager(int cmd, byte[] p, ByteArrayOutputStream out) {
		switch (cmd) {
		case 0xCA: { // Get NM Version: [major, minor]
			String[] v = text("nm.version").split("\\.");
			put1(out, Integer.parseInt(v[0]));
			put1(out, Integer.parseInt(v[1]));
			break;
		}
		case 0xC7: { // Get NM Statistics [mode, domain, policy id]
			int mode = u8(p, 0);
			int domain = p[1] & 0x0F; // bit 7 (per component) is not told apart
			int value;
			boolean measuring = true;
			switch (mode & 0x0F) {
			case 1:
				value = power(domain(domain));
				break;
			case 2:
				value = thermal(domain, "inlet.temperature");
				break;
			case 4:
				value = thermal(domain, "airflow");
				measuring = flag("airflow.measuring", true);
				break;
			case 5:
				value = thermal(domain, "outlet.temperature");
				measuring = flag("outlet.measuring", true);
				break;
			default:
				throw new Cc(0xCC);
			}
			long period = now() - statisticsReset.getOrDefault(domain, started);
			if ((mode & 0x10) != 0) { // per policy
				Policy pol = policy(domain, u8(p, 2));
				period = pol.statisticsPeriod;
				measuring = active(domain, pol);
			}
			// All four readings carry the same instant value. A real BMC tracks the minimum,
			// maximum and average over the reporting period.
			for (int i = 0; i < 4; i++) { // current, min, max, average
				put2(out, value);
			}
			put4(out, (int) now());
			put4(out, (int) period);
			put1(out, measuring ? 0x40 : 0);
			break;
		}
		case 0xC6: { // Reset NM Statistics [0 global / 1 per policy, domain, policy id]
			int domain = domain(p[1]);
			if (u8(p, 0) == 0) {
				statisticsReset.put(domain, now());
			} else if (u8(p, 0) == 1) {
				policy(domain, u8(p, 2)); // its period is the policy's statistics period: nothing to restart
			} else {
				throw new Cc(0xCC);
			}
			break;
		}
		case 0xC9: { // Get NM Capabilities [domain, trigger]
			int domain = domain(p[0]);
			int trigger = p[1] & 0x0F;
			String key = trigger == 0 ? "caps." + domain
					: trigger == 1 ? "caps." + domain + ".inlet"
					: trigger == 4 && domain == 0 && flag("core.configuration", false) ? "caps." + domain : null;
			int[] c = caps(key);
			put1(out, domain);
			put2(out, c[0]); // max
			put2(out, c[1]); // min
			put4(out, c[2]); // min correction ms
			put4(out, c[3]); // max correction ms
			put2(out, c[4]); // min statistics period
			put2(out, c[5]); // max statistics period
			put1(out, c[6]); // limiting scope
			break;
		}
		case 0xC1: { // Set NM Policy
			int domain = domain(p[0]);
			int key = domain << 8 | u8(p, 1);
			int trigger = u8(p, 2);
			if ((trigger & 0x10) == 0) { // remove
				errorIf(policies.remove(key) == null, 0x80);
				break;
			}
			Policy pol = new Policy();
			pol.enabled = (p[0] & 0x10) != 0;
			pol.trigger = trigger;
			pol.action = u8(p, 3);
			pol.limit = u16(p, 4);
			pol.correctionMs = u32(p, 6);
			pol.triggerLimit = u16(p, 10);
			pol.statisticsPeriod = u16(p, 12);
			policies.put(key, pol);
			break;
		}
		case 0xC2: { // Get NM Policy [domain, policy id]
			int domain = domain(p[0]);
			Policy pol = policy(domain, u8(p, 1));
			put1(out, domain | (pol.enabled ? 0x10 : 0) | (disabledDomains.contains(domain) ? 0 : 0x20)
					| (globalEnabled ? 0x40 : 0));
			put1(out, pol.trigger);
			put1(out, pol.action);
			put2(out, pol.limit);
			put4(out, pol.correctionMs);
			put2(out, pol.triggerLimit);
			put2(out, pol.statisticsPeriod);
			break;
		}
		case 0xC0: { // Enable/Disable Policy Control [flags, domain, policy id]
			int flags = u8(p, 0) & 0x07;
			boolean on = (flags & 1) != 0;
			if (flags >> 1 == 0) {
				globalEnabled = on;
			} else if (flags >> 1 == 1) {
				int domain = domain(p[1]);
				if (on) {
					disabledDomains.remove(domain);
				} else {
					disabledDomains.add(domain);
				}
			} else if (flags >> 1 == 2) {
				policy(domain(p[1]), u8(p, 2)).enabled = on;
			} else {
				throw new Cc(0xCC);
			}
			break;
		}
		case 0xCB: { // Set power draw range [domain, min, max]: the domain's capability min and max
			int domain = domain(p[0]);
			int[] c = caps("caps." + domain);
			c[1] = u16(p, 1);
			c[0] = u16(p, 3);
			errorIf(c[1] > c[0], 0xCC);
			state.setProperty("caps." + domain,
					Arrays.stream(c).mapToObj(String::valueOf).collect(Collectors.joining(",")));
			break;
		}
		case 0xCC: { // power range [domain]: [domain, trigger type, trigger limit, max, min, efficient]
			errorIf(!flag("power.range", false), 0xC1);
			int domain = domain(p[0]);
			int[] c = caps("caps." + domain);
			put1(out, domain);
			put1(out, 0);
			put2(out, 0);
			put2(out, c[0]);
			put2(out, c[1]);
			put2(out, Integer.parseInt(state.getProperty("power.efficient", "0").trim()));
			break;
		}
		case 0x60: // launch PTU [action]
			errorIf(!flag("ptu", false), 0xC1);
			break;
		case 0x64: // CUPS capabilities: [enabled, version, reserved 2]; cups=none: [0] alone (no CUPS support)
			if ("none".equals(state.getProperty("cups"))) {
				put1(out, 0);
				break;
			}
			cups();
			put1(out, 1);
			put1(out, 1);
			put2(out, 0);
			break;
		case 0x65: { // CUPS data [parameter 2: load]: CPU, memory, I/O
			cups();
			errorIf(u8(p, 0) != 2, 0xCC);
			for (String load : text("cups.load").split(",")) {
				put2(out, Integer.parseInt(load.trim()));
			}
			break;
		}
		case 0x66: // Set CUPS configuration [enabled, averaging period s]
			cups();
			cupsEnabled = (u8(p, 0) & 1) != 0;
			cupsPeriod = u8(p, 1);
			break;
		case 0x67: // Get CUPS configuration: [enabled, reserved 7, averaging period / 6]
			cups();
			put1(out, cupsEnabled ? 1 : 0);
			out.writeBytes(new byte[7]);
			put1(out, cupsPeriod / 6);
			break;
		case 0x80: // reset telemetry hub: forgets the UIDs
			telemetryUids.clear();
			break;
		case 0x81: { // package telemetry item [item id]: its UID
			int item = u16(p, 0);
			text("telemetry." + item, 0xCC);
			telemetryUids.put(0x100 + item, item);
			put4(out, 0x100 + item);
			break;
		}
		case 0x82: { // get telemetry [UID]: [0, value]
			Integer item = telemetryUids.get(u32(p, 0));
			errorIf(item == null, 0xCC);
			put1(out, 0);
			put4(out, (int) Long.parseLong(text("telemetry." + item, 0xCC).trim()));
			break;
		}
		case 0x70: // identify Optane DIMM [cpu, index]: [present]
			put1(out, dimm(p) == null ? 0 : 1);
			break;
		case 0x71: { // Optane DIMM health [cpu, index]: [health, description]
			String[] dimm = dimm(p);
			errorIf(dimm == null, 0xCB);
			int health = HEALTH.indexOf(dimm[2].trim());
			if (health < 0) {
				throw new IllegalStateException("unknown DIMM health " + dimm[2]);
			}
			put1(out, health);
			putText(out, dimm[3]);
			break;
		}
		default:
			throw new Cc(0xC1);
		}
	}

	/* ---- the state ---- */

	/* the domain id (low 4 bits) of a domain the state has power for, else 0x80 */
	private int domain(int b) {
		int domain = b & 0x0F;
		errorIf(!state.containsKey("power." + domain), 0x80);
		return domain;
	}

	/* the domain's power; the platform domain's is capped by its enabled policies while its control is enabled */
	private int power(int domain) {
		int watts = num("power." + domain);
		if (domain == 0 && globalEnabled && !disabledDomains.contains(0)) {
			for (Map.Entry<Integer, Policy> e : policies.entrySet()) {
				if (e.getKey() >> 8 == 0 && e.getValue().enabled) {
					watts = Math.min(watts, e.getValue().limit);
				}
			}
		}
		return watts;
	}

	/* temperatures and airflow are of the platform domain only; absent key: 0x80 */
	private int thermal(int domain, String key) {
		errorIf(domain != 0 || !state.containsKey(key), 0x80);
		return num(key);
	}

	private Policy policy(int domain, int id) {
		Policy pol = policies.get(domain << 8 | id);
		errorIf(pol == null, 0x80);
		return pol;
	}

	private boolean active(int domain, Policy pol) {
		return pol.enabled && globalEnabled && !disabledDomains.contains(domain);
	}

	/* max, min, min correction ms, max correction ms, min statistics period, max statistics period, limiting scope */
	private int[] caps(String key) {
		String v = key == null ? null : state.getProperty(key);
		errorIf(v == null, 0x80);
		return Arrays.stream(v.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
	}

	private void cups() {
		errorIf(!flag("cups", false), 0xC1);
	}

	/* the Optane DIMM at [cpu, index] of the request as {cpu, index, health, description}, null when none there;
	 * no optane key at all: 0xD6 */
	private String[] dimm(byte[] p) {
		String list = text("optane", 0xD6);
		for (String entry : list.split(",")) {
			String[] f = entry.trim().split(":", 4);
			if (f.length == 4 && Integer.parseInt(f[0].trim()) == u8(p, 0) && Integer.parseInt(f[1].trim()) == u8(p, 1)) {
				return f;
			}
		}
		return null;
	}

	/* sensor number -> {type, name, reading}; none: 0xCB */
	private TreeMap<Integer, String[]> sensors() {
		TreeMap<Integer, String[]> sensors = new TreeMap<>();
		for (String key : state.stringPropertyNames()) {
			if (key.startsWith("sensor.")) {
				sensors.put(Integer.parseInt(key.substring(7)), state.getProperty(key).split(",", 3));
			}
		}
		errorIf(sensors.isEmpty(), 0xCB);
		return sensors;
	}

	private String text(String key) { return text(key, 0xCB); }

	/* the key's value; absent: the given completion code */
	private String text(String key, int absentCc) {
		String v = state.getProperty(key);
		if (v == null) {
			throw new Cc(absentCc);
		}
		return v;
	}

	private int num(String key) { return Integer.parseInt(text(key).trim()); }

	private boolean flag(String key, boolean absent) {
		String v = state.getProperty(key);
		return v == null ? absent : Boolean.parseBoolean(v.trim());
	}

	private static long now() { return System.currentTimeMillis() / 1000; }

	/* a completion code other than 0 when the condition holds */
	private static void errorIf(boolean condition, int cc) {
		if (condition) {
			throw new Cc(cc);
		}
	}

	/* ---- little-endian bytes ---- */

	private static int u8(byte[] d, int i) { return d[i] & 0xFF; }
	private static int u16(byte[] d, int i) { return u8(d, i) | u8(d, i + 1) << 8; }
	private static int u32(byte[] d, int i) { return u16(d, i) | u16(d, i + 2) << 16; }
	private static void put1(ByteArrayOutputStream out, int v) { out.write(v & 0xFF); }
	private static void put2(ByteArrayOutputStream out, int v) { put1(out, v); put1(out, v >> 8); }
	private static void put4(ByteArrayOutputStream out, int v) { put2(out, v); put2(out, v >> 16); }
	private static void putText(ByteArrayOutputStream out, String s) { out.writeBytes(s.getBytes(StandardCharsets.US_ASCII)); }
}

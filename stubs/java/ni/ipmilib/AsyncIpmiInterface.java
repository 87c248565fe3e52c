/* Stand-in for the ni.ipmilib IPMI library (IPMI over LAN to a server's BMC; the library is not available here).
 * Each request is one UDP datagram [sequence, netFn, command, data...] to the address and port given to init;
 * the answer [sequence, completion code, data...] goes to the handler on a thread of the library's own.
 * No answer within the timeout gives PluginCommunicationException, a non-zero completion code
 * PluginOperationFailedException with that code. The BMC stand-in (standin.Bmc) answers these requests. */
package ni.ipmilib;

import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class AsyncIpmiInterface {
	private static final ExecutorService workers = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ipmi worker");
		t.setDaemon(true);
		return t;
	});
	private static final AtomicInteger sequence = new AtomicInteger();

	private volatile InetSocketAddress bmc;
	private int timeoutSecs = 3;
	private int manufacturerId = -1;
	private int productId = -1;
	private byte[] firmwareVersion = { 0, 0 };

	public void init(String address, int port) throws PluginInitializationException {
		try {
			bmc = new InetSocketAddress(InetAddress.getByName(address), port);
		} catch (UnknownHostException | IllegalArgumentException e) {
			throw new PluginInitializationException("Cannot reach BMC " + address + ":" + port + ": " + e.getMessage());
		}
	}

	public boolean isOpen() {
		return bmc != null;
	}

	public void close() {
		bmc = null;
	}

	public String getAddress() {
		InetSocketAddress a = bmc;
		return a == null ? "" : a.getHostString();
	}

	public void setTimeout(int seconds) {
		timeoutSecs = seconds;
	}

	/* RMCP+ session parameters, cipher suite chosen automatically; the stand-in's wire has no sessions */
	public void setAuthenticationParams(String address, String user, String password, String key) {
	}

	public void setAuthenticationParams(String address, String user, String password, String key, int cipherSuite) {
	}

	/* one request, answered on this thread */
	public IpmiPayloadResponse send(int netFn, int cmd, byte... data)
			throws PluginCommunicationException, PluginOperationFailedException {
		InetSocketAddress target = bmc;
		if (target == null) {
			throw new PluginCommunicationException("Not connected to a BMC");
		}
		byte seq = (byte) sequence.incrementAndGet();
		byte[] req = new byte[data.length + 3];
		req[0] = seq;
		req[1] = (byte) netFn;
		req[2] = (byte) cmd;
		System.arraycopy(data, 0, req, 3, data.length);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(timeoutSecs * 1000);
			socket.send(new DatagramPacket(req, req.length, target));
			byte[] buf = new byte[65535];
			DatagramPacket answer = new DatagramPacket(buf, buf.length);
			do {
				socket.receive(answer);
			} while (answer.getLength() < 2 || buf[0] != seq);
			int cc = buf[1] & 0xFF;
			if (cc != 0) {
				throw new PluginOperationFailedException(String.format(
						"IPMI request netFn 0x%02X cmd 0x%02X failed with completion code 0x%02X", netFn, cmd, cc),
						(byte) cc);
			}
			return new IpmiPayloadResponse(cc, Arrays.copyOfRange(buf, 2, answer.getLength()));
		} catch (SocketTimeoutException e) {
			throw new PluginCommunicationException("No answer from BMC " + target + " within " + timeoutSecs + " s");
		} catch (IOException e) {
			throw new PluginCommunicationException("BMC " + target + ": " + e.getMessage());
		}
	}

	/* one request, its answer (turned into a result by parse, when given) handed to the handler on a worker thread */
	public void request(NodeCommEventHandler handler, Function<IpmiPayloadResponse, Object> parse, int netFn, int cmd,
			byte... data) {
		workers.execute(() -> {
			Object result;
			try {
				IpmiPayloadResponse res = send(netFn, cmd, data);
				result = parse == null ? res : parse.apply(res);
			} catch (Exception e) {
				handler.handleEvent(null, e);
				return;
			}
			handler.handleEvent(result, null);
		});
	}

	/* Get Device ID: keeps manufacturer id, product id and firmware version for later reads */
	public void getDeviceId(NodeCommEventHandler handler) {
		request(handler, res -> {
			byte[] d = res.getAddData();
			firmwareVersion = new byte[] { (byte) (d[2] & 0x7F), d[3] };
			manufacturerId = ByteArrayUtil.int2FromByteArrayLsbFirst(d, 6) | (d[8] & 0x0F) << 16;
			productId = ByteArrayUtil.int2FromByteArrayLsbFirst(d, 9);
			return res;
		}, 0x06, 0x01);
	}

	public int getManufacturerId() {
		return manufacturerId;
	}

	public int getProductId() {
		return productId;
	}

	public byte[] getFirmwareVersion() {
		return firmwareVersion;
	}

	/* System x (IBM/Lenovo) OEM command enabling Node Manager policies */
	public void setSystemXPolicy(boolean enable, NodeCommEventHandler handler) {
		request(handler, null, 0x3A, 0xC7, (byte) (enable ? 1 : 0));
	}

	/* LAN configuration parameter 5, channel 1 */
	public void getMacAddress(NodeCommEventHandler handler) {
		request(handler, res -> {
			byte[] d = res.getAddData();
			StringBuilder mac = new StringBuilder();
			for (int i = 1; i <= 6; i++) {
				mac.append(String.format(i == 1 ? "%02x" : ":%02x", d[i]));
			}
			return mac.toString();
		}, 0x0C, 0x02, (byte) 1, (byte) 5, (byte) 0, (byte) 0);
	}

	public void getDeviceModel(NodeCommEventHandler handler) {
		readFruField(handler, 0);
	}

	public void getProductSerialNumber(NodeCommEventHandler handler) {
		readFruField(handler, 1);
	}

	public void getFruProductAssetTag(NodeCommEventHandler handler) {
		readFruField(handler, 2);
	}

	/* FRU 0 product area field (0 name, 1 serial, 2 asset tag), as text */
	private void readFruField(NodeCommEventHandler handler, int field) {
		request(handler, res -> new String(res.getAddData(), StandardCharsets.US_ASCII).trim(), 0x0A, 0x11,
				(byte) 0, (byte) field);
	}

	public void getSystemGuid(NodeCommEventHandler handler) {
		request(handler, res -> {
			byte[] d = res.getAddData();
			long msb = 0;
			long lsb = 0;
			for (int i = 0; i < 8; i++) {
				msb = msb << 8 | (d[i] & 0xFF);
				lsb = lsb << 8 | (d[i + 8] & 0xFF);
			}
			return new UUID(msb, lsb).toString();
		}, 0x06, 0x37);
	}

	public void getSensorReading(int sensorNumber, NodeCommEventHandler handler) {
		request(handler, res -> Integer.valueOf(res.getAddData()[0] & 0xFF), 0x04, 0x2D, (byte) sensorNumber);
	}

	private int readSensor(int sensorNumber) throws PluginCommunicationException, PluginOperationFailedException {
		return send(0x04, 0x2D, (byte) sensorNumber).getAddData()[0] & 0xFF;
	}

	/* walks the SDR repository: each record is [next record id (0xFF last), "number,type,name"] */
	private SensorConfig[] readSensorList() throws PluginCommunicationException, PluginOperationFailedException {
		List<SensorConfig> list = new ArrayList<>();
		int id = 0;
		while (id != 0xFF) {
			byte[] d = send(0x0A, 0x23, (byte) id).getAddData();
			id = d[0] & 0xFF;
			String[] f = new String(d, 1, d.length - 1, StandardCharsets.US_ASCII).split(",", 3);
			SensorConfig s = new SensorConfig();
			s.number = Integer.parseInt(f[0]);
			s.type = f[1];
			s.name = f[2];
			list.add(s);
		}
		return list.toArray(new SensorConfig[0]);
	}

	/* every sensor with its reading */
	public void getSDRData(NodeCommEventHandler handler) {
		workers.execute(() -> {
			SensorConfig[] sensors;
			try {
				sensors = readSensorList();
				for (SensorConfig s : sensors) {
					s.reading = readSensor(s.number);
				}
			} catch (Exception e) {
				handler.handleEvent(null, e);
				return;
			}
			handler.handleEvent(sensors, null);
		});
	}

	/* the sensors a plug-in monitors on this platform: the node's sensor list */
	public SensorConfig[] getSensorConfigList(String pluginName, String model, int manufacturerId, int productId)
			throws PluginCommunicationException, PluginOperationFailedException {
		return readSensorList();
	}

	public boolean isSensorExisting(NodeCapabilityType type, SensorConfig[] sensors) {
		for (SensorConfig s : sensors) {
			if (type == NodeCapabilityType.MONITORING_SENSOR
					|| type == NodeCapabilityType.THERMAL && s.type.equals("Temperature") && s.name.contains("Inlet")) {
				return true;
			}
		}
		return false;
	}

	public boolean isSensorExisting(NodeCapabilityType type) {
		try {
			return isSensorExisting(type, readSensorList());
		} catch (Exception e) {
			return false;
		}
	}

	private boolean hasSensorOfType(String type) {
		try {
			for (SensorConfig s : readSensorList()) {
				if (s.type.equals(type)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/* temperature health is watched when the node has temperature sensors */
	public boolean initTempHealthMonitor() {
		return hasSensorOfType("Temperature");
	}

	/* fan failures are watched when the node has fan sensors */
	public boolean initFanFailureMonitor() {
		return hasSensorOfType("Fan");
	}

	/* component health is watched when the BMC reports it */
	public boolean initComponentHealthMonitor(String model) {
		try {
			send(0x30, 0x01);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/* OEM component health: text lines "component,status,description" */
	private static EntityHealthData[] parseComponentHealth(IpmiPayloadResponse res) {
		String text = new String(res.getAddData(), StandardCharsets.US_ASCII);
		List<EntityHealthData> list = new ArrayList<>();
		for (String line : text.split("\n")) {
			if (line.isEmpty()) {
				continue;
			}
			String[] f = line.split(",", 3);
			EntityHealthData h = new EntityHealthData();
			h.setComponentname(f[0]);
			h.setStatus(ComponentFaultHelper.HEALTHSTATUS.valueOf(f[1]).name());
			h.setDesc(f.length > 2 ? f[2] : "");
			list.add(h);
		}
		return list.toArray(new EntityHealthData[0]);
	}

	public void getComponentHealth(NodeCommEventHandler handler) {
		request(handler, AsyncIpmiInterface::parseComponentHealth, 0x30, 0x01);
	}
}

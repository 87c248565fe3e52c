package priroto;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.intel.dcm.intf.plugin.NM30Mgmt;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.Bmc;
import standin.DcmHost;

/* The console's part for the tests: Felix, the bundle and its PluginMgmt service, and BMC stand-ins on free ports. */
public abstract class NodeTest {
	/**
	 * Shared by every test in a class. It is started once before them and stopped once after them.
	 */
	static DcmHost host;
	private final List<Bmc> bmcs = new ArrayList<>();

	@BeforeClass
	public static void startBundle() throws Exception {
		host = new DcmHost();
	}

	@AfterClass
	public static void stopBundle() throws Exception {
		host.stop();
	}

	@After
	public void closeBmcs() {
		bmcs.forEach(Bmc::close);
	}

	/* the stand-in's default state, stubs/bmc.properties */
	static Properties state() throws Exception {
		Properties state = new Properties();
		// The path is relative, so the tests must run from the project root.
		try (Reader in = new FileReader("stubs/bmc.properties")) {
			state.load(in);
		}
		return state;
	}

	/* a BMC stand-in with this state, and a node made for it with these extra properties (key, value, ...) */
	PluginNm30Impl node(Properties state, String... properties) throws Exception {
		// Port 0 asks for a free port, which getPort reads back.
		Bmc bmc = new Bmc(state, 0);
		bmc.start();
		bmcs.add(bmc);
		Properties p = new Properties();
		p.setProperty("BMC_ADDRESS", "127.0.0.1");
		p.setProperty("BMC_PORT", "" + bmc.getPort());
		p.setProperty("BMC_USER", "admin");
		p.setProperty("BMC_PASSWORD", "secret");
		// The extra properties come in key/value pairs. An odd count throws. A key repeated from
		// above overrides it.
		for (int i = 0; i < properties.length; i += 2) {
			p.setProperty(properties[i], properties[i + 1]);
		}
		return (PluginNm30Impl) host.plugin.getNodeMgmtInstance(p);
	}

	/* the same, connected */
	PluginNm30Impl connected(Properties state, String... properties) throws Exception {
		NM30Mgmt node = node(state, properties);
		ok(node::connect);
		return (PluginNm30Impl) node;
	}

	/* the operation's result; it must not fail */
	static Object ok(DcmHost.Op op) throws Exception {
		// answer[0] is the result and answer[1] is the error.
		Object[] answer = DcmHost.await(op);
		assertNull("error: " + answer[1], answer[1]);
		return answer[0];
	}

	/* the operation's error; it must fail */
	static Throwable fails(DcmHost.Op op) throws Exception {
		Object[] answer = DcmHost.await(op);
		assertNotNull("expected an error, got " + answer[0], answer[1]);
		return (Throwable) answer[1];
	}
}

package priroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.SDPToolResult;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import priroto.SDPTool.FwProvisioningConfig;

import standin.DcmHost;

public class SdpToolTest extends NodeTest {

	/**
	 * The operation must end without an error, and the result is the tool's report.
	 */
	static SDPToolResult result(DcmHost.Op op) throws Exception {
		return (SDPToolResult) ok(op);
	}

	static String firmware() throws Exception {
		return Files.readString(Path.of(System.getenv("SDPTOOL_STATE"), "firmware"));
	}

	@Test
	public void updatesFirmware() throws Exception {
		PluginNm30Impl node = node(state());
		// A SUP update without an image folder moves the BIOS to 02.01.0010.
		SDPToolResult sup = result(h -> node.provisionFirmware(h, true, null));
		assertTrue(sup.output, sup.success);
		assertTrue(firmware().contains("BIOS=02.01.0010"));

		Path images = Files.createTempDirectory("images");
		// A custom update takes the BIOS version from the content of BIOS.bin in the folder.
		Files.writeString(images.resolve("BIOS.bin"), "02.01.0011\n");
		assertTrue(result(h -> node.provisionFirmware(h, false, images.toString())).success);
		assertTrue(firmware().contains("BIOS=02.01.0011"));
		// a SUP update without an image of each component
		assertFalse(result(h -> node.provisionFirmware(h, true, images.toString())).success);
		// no image at all: the custom update's terms are missing
		Files.delete(images.resolve("BIOS.bin"));
		// With BIOS.bin deleted, the folder is empty.
		assertFalse(result(h -> node.provisionFirmware(h, false, images.toString())).success);
		// the tool fails on a folder that does not exist
		assertTrue(fails(h -> node.provisionFirmware(h, true, images + "/missing")).getMessage().contains("not found"));
	}

	static String ini(PluginNm30Impl node) throws Exception {
		// The tool writes the INI into the given file, and its content is returned.
		Path ini = Files.createTempFile("bios", ".INI");
		assertTrue(result(h -> node.getIni(h, ini.toString())).success);
		return Files.readString(ini);
	}

	@Test
	public void setsABiosOption() throws Exception {
		PluginNm30Impl node = node(state());
		assertTrue(result(h -> node.setBiosOption(h, "Quiet Boot", "Disabled")).success);
		// The set option shows up in the INI as "name=value".
		assertTrue(ini(node).contains("Quiet Boot=Disabled"));
		// the tool's answer is longer than a pipe holds
		String value = "x".repeat(70000);
		// The 70000-character value must come back whole in the tool's output.
		assertTrue(result(h -> node.setBiosOption(h, "Long", value)).output.contains(value));
	}

	@Test
	public void reportsAFirmwareConfigThatFailedToLoadThroughTheHandler() throws Exception {
		PluginNm30Impl node = node(state());
		FwProvisioningConfig config = PluginNm30Impl.fwConfig;
		// fwConfig is static, so it is restored in finally for the other tests. With it null, the
		// failure comes through the handler as PluginOperationFailedException.
		PluginNm30Impl.fwConfig = null;
		try {
			assertEquals(PluginOperationFailedException.class, fails(h -> node.setBiosOption(h, "Quiet Boot", "Disabled")).getClass());
		} finally {
			PluginNm30Impl.fwConfig = config;
		}
	}

	@Test
	public void getsTheIniFile() throws Exception {
		Path state = Path.of(System.getenv("SDPTOOL_STATE"));
		Files.createDirectories(state);
		Files.writeString(state.resolve("bios"), "Turbo Mode=Enabled\n");
		assertEquals("Turbo Mode=Enabled\n", ini(node(state())));
	}

	@Test
	public void deploysAnIniFile() throws Exception {
		PluginNm30Impl node = node(state());
		Path ini = Files.createTempFile("deploy", ".INI");
		Files.writeString(ini, "Boot Timeout=9\n");
		assertTrue(result(h -> node.deployBiosConfig(h, ini.toString())).success);
		// The deployed setting shows up in the INI read back afterwards.
		assertTrue(ini(node).contains("Boot Timeout=9"));
		// An INI path that does not exist fails with "not found".
		assertTrue(fails(h -> node.deployBiosConfig(h, ini + ".missing")).getMessage().contains("not found"));
	}
}

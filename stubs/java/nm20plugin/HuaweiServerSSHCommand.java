/* Stand-in for the earlier Node Manager 2.0 plug-in's Huawei server SSH access (a device; not available here). */
package nm20plugin;

public class HuaweiServerSSHCommand {
	public String address;
	public String user;
	public String password;
}

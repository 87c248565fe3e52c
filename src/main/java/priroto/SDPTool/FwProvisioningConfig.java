/*
 * Builds command lines for an external firmware provisioning tool from templates read out of an
 * XML config, runs them on two shared thread pools, and turns the tool's text output into results
 * for a caller-supplied NodeCommEventHandler. The read* methods each parse one named XML element
 * into a command object, and the setters install those objects and the two file locations. Each
 * execute* method checks its configuration, replaces %-placeholders in the template, and wraps the
 * caller's callback in a local handler class that interprets the output. It then hands both to
 * runCmd, which queues the work on infoThreadPool or upgradeThreadPool. initThreadPool must have
 * run before any execute* call, and configuration and submission failures are reported through the
 * same callback as results.
 */
package priroto.SDPTool;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.SDPToolResult;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Command objects and locations belong to each instance, while both thread pools are static and
 * shared by every instance of the class.
 */
public class FwProvisioningConfig {

	/**
	 * Replaces %F in every command template, and every execute* method refuses to run while it is
	 * null.
	 */
	private String sdpToolSetupLocation;

	/**
	 * Replaces %C in the support check and in the two update commands when no image folder is
	 * given. Every execute* method except executeGetSystInfo and executeSetBiosOption requires it
	 * to be non-null.
	 */
	private String sdpConfigLocation;
	
	/**
	 * Each command field is read when its execute* method runs, so a setter call affects later
	 * requests only; a handler already created keeps the object passed to it.
	 */
	private SDPToolCommandGetSysemInfo systemInfoCmd;
	
	private SDPToolCommandSupportedUpdates supportedUpdatesCmd;
	
	private SDPToolCommandUpdate executeUpdateCmd;
	
	private SDPToolCommandSupUpdate executeSupUpdateCmd;

	private SDPToolCommandGetIni executeGetIniCmd;

	private SDPToolCommandDeployBiosOptions executeDeployBiosOptionsCmd;

	private SDPToolCommandSetBiosOption executeSetBiosOptionCmd;
	
	/**
	 * Used both as child tag names under the Values element and as keys of the map readTable
	 * builds. readTable puts all four keys whenever the Values element exists.
	 */
	protected static final String SUPPORT_SUP_ONLY = "SupOnly";
	protected static final String SUPPORT_CUSTOM_ONLY = "CustomOnly";
	protected static final String SUPPORT_BOTH = "Both";
	protected static final String SUPPORT_NONE = "None";
	
	/**
	 * Thread pool for fw provision asynchronous calls
	 */
	private static volatile ThreadPoolExecutor infoThreadPool = null; 
	
	/**
	 * Thread pool for upgrade calls
	 */
	private static volatile ThreadPoolExecutor upgradeThreadPool = null; 
	
	public void setSdpToolSetupLocation(String sdpToolSetupLocation) {
		this.sdpToolSetupLocation = sdpToolSetupLocation;
	}
	
	public void setSdpConfigLocation(String sdpConfigLocation) {
		this.sdpConfigLocation = sdpConfigLocation;
	}
	
	public void setSystemInfoCmd(SDPToolCommandGetSysemInfo systemInfoCmd) {
		this.systemInfoCmd = systemInfoCmd;
	}
	
	public void setSupportedUpdatesCmd(SDPToolCommandSupportedUpdates supportedUpdatesCmd) {
		this.supportedUpdatesCmd = supportedUpdatesCmd;
	}
	
	public void setExecuteUpdateCmd(SDPToolCommandUpdate executeUpdateCmd) {
		this.executeUpdateCmd = executeUpdateCmd;
	}
	
	public void setExecuteSupUpdateCmd(SDPToolCommandSupUpdate executeSupUpdateCmd) {
		this.executeSupUpdateCmd = executeSupUpdateCmd;
	}
	
	public void setGetIniCmd(SDPToolCommandGetIni executeGetIniCmd) {
		this.executeGetIniCmd = executeGetIniCmd;
	}

	public void setDeployBiosOptionsCmd(SDPToolCommandDeployBiosOptions executeDeployBiosOptionsCmd) {
		this.executeDeployBiosOptionsCmd = executeDeployBiosOptionsCmd;
	}

	public void setSetBiosOptionCmd(SDPToolCommandSetBiosOption executeSetBiosOptionCmd) {
		this.executeSetBiosOptionCmd = executeSetBiosOptionCmd;
	}
	
	/**
	 * Creates the two static pools at most once for the class; later calls leave existing pools as
	 * they are, whatever size they pass. threadPoolSize must be at least 1, because
	 * ThreadPoolExecutor throws IllegalArgumentException when the maximum size is zero. runCmd
	 * uses the pools without a null check, so this must run before any command is executed.
	 */
	public void initThreadPool(int threadPoolSize) {
		// the upgrade pool is made last: once it is there, both are
		if (upgradeThreadPool == null) {
			// Lock to avoid race conditions on init
			synchronized(ThreadPoolExecutor.class) {
				// Each pool is checked separately inside the lock, so a pool that already exists
				// is never replaced.
				if (infoThreadPool == null) {
					// Very short timeouts and limited queue size
					infoThreadPool = new ThreadPoolExecutor(
							threadPoolSize,
							threadPoolSize * 2,
							300,
							TimeUnit.MILLISECONDS,
							new ArrayBlockingQueue<Runnable>(512, true),
							new ThreadFactory() {
								@Override
								public Thread newThread(Runnable r) {
									// Every worker gets the same name, and each takes its daemon
									// status and priority from the thread whose submission created
									// it.
									Thread thread = new Thread(r, "SDPTool executor thread");
									return thread;
								}
							},
							new ThreadPoolExecutor.AbortPolicy());
					//allow idle core threads to time out
					infoThreadPool.allowCoreThreadTimeOut(true);
				}
				
				// Init upgrade thread pool			
				if (upgradeThreadPool == null) {
					// The maximum equals the core size and the queue is unbounded, so at most
					// threadPoolSize update tasks run at once. Extra tasks wait in the queue
					// instead of being rejected, and the default handler refuses work only after
					// shutdown.
					upgradeThreadPool = new ThreadPoolExecutor(
							threadPoolSize,
							threadPoolSize,
							300,
							TimeUnit.MILLISECONDS,
							new LinkedBlockingQueue<Runnable>());
					//allow idle core threads to time out
					upgradeThreadPool.allowCoreThreadTimeOut(true);
				}
			}
		}
	}
	
	/**
	 * Console Config Validation 
	 * @return boolean
	 */
	public boolean isConfigValid(){
		// Checks only the two locations; each execute* method validates its own command object per
		// call.
		if (this.sdpToolSetupLocation == null || this.sdpConfigLocation == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Internal helpers
	 */
	
	final private String parseResult(String parser, String result) {
		// Returns the first substring of result that matches the regex parser, or "" when nothing
		// matches. The pattern is recompiled on every call, and a malformed regex throws
		// PatternSyntaxException, which the calling handlers catch. Example: parser "\d+\.\d+" on
		// "BIOS 12.34 ok" gives "12.34".
		String ret = "";
        Pattern p = Pattern.compile(parser);
        Matcher m = p.matcher(result);
        if(m.find()) {
            ret = m.group();
        }
        return ret;
	}
	
	/**
	 * Looks up the first element named name anywhere in doc. If there is none, the map is empty;
	 * otherwise it holds all four support keys, each set to the text of its first direct child or
	 * to "" when that child is missing.
	 */
	private static HashMap<String, String> readTable(Document doc, String name) {

		HashMap<String, String> ret = new HashMap<String, String>();

		NodeList nodeList = doc.getElementsByTagName(name);
		if (nodeList.getLength() == 0 ) {
			return ret;
		}
		Node valueNode = nodeList.item(0);
		List<Node> modelNodes = getChildNodeByTagName(SUPPORT_SUP_ONLY, valueNode);
		String value = "";
		if (modelNodes.size() != 0) {
			Element element = (Element) modelNodes.get(0);
			// getTextContent returns the text of all descendants untrimmed, so whitespace around
			// the value in the XML stays in the map.
			value = element.getTextContent();
		}
		ret.put(SUPPORT_SUP_ONLY, value);

		value = "";
		modelNodes = getChildNodeByTagName(SUPPORT_CUSTOM_ONLY, valueNode);
		if (modelNodes.size() != 0) {
			Element element = (Element) modelNodes.get(0);
			value = element.getTextContent();
		}
		ret.put(SUPPORT_CUSTOM_ONLY, value);
		
		value = "";
		modelNodes = getChildNodeByTagName(SUPPORT_BOTH, valueNode);
		if (modelNodes.size() != 0) {
			Element element = (Element) modelNodes.get(0);
			value = element.getTextContent();
		}
		ret.put(SUPPORT_BOTH, value);
		
		value = "";
		modelNodes = getChildNodeByTagName(SUPPORT_NONE, valueNode);
		if (modelNodes.size() != 0) {
			Element element = (Element) modelNodes.get(0);
			value = element.getTextContent();
		}
		ret.put(SUPPORT_NONE, value);
		
		return ret;	
	}
	
	/**
	 * Uses only the first element named name. Each parser comes from the value attribute of its
	 * first matching child and stays null when that child is missing. DOM getAttribute returns ""
	 * when the attribute itself is absent, so a child without value gives "" rather than null.
	 */
	public SDPToolCommandGetSysemInfo readSysInfoCmd(Document doc, String name) {
		NodeList nodeList = doc.getElementsByTagName(name);
		if (nodeList.getLength() == 0 ) {
			// A missing element yields a default-constructed command object rather than null, so
			// the setters and isValid checks always get an object.
			return new SDPToolCommandGetSysemInfo();
		}
		
		Node node = nodeList.item(0);				
		String commandTemplate = null;
		String biosVerParser = null;
		String sdrVerParser = null;
		String bmcVerParser = null;
		String meVerParser = null;
		List<Node> itemNode = getChildNodeByTagName("Command", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			commandTemplate = element.getAttribute("value");
		}
		
		itemNode = getChildNodeByTagName("BIOSVersion", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			biosVerParser = element.getAttribute("value");
		}
		
		itemNode = getChildNodeByTagName("SDRVersion", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			sdrVerParser = element.getAttribute("value");
		}
		
		itemNode = getChildNodeByTagName("BMCVersion", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			bmcVerParser = element.getAttribute("value");
		}
		
		itemNode = getChildNodeByTagName("MEVersion", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			meVerParser = element.getAttribute("value");
		}
		
		
		// The constructor takes the command, then the BIOS, SDR, ME and BMC parsers, which is not
		// the order they are read above; keep this order when adding fields.
		return new SDPToolCommandGetSysemInfo(
				commandTemplate,
				biosVerParser,
				sdrVerParser,
				meVerParser,
				bmcVerParser);
	}
	
	/**
	 * Collects the value of every term child in document order. The list is empty when there are
	 * no term children, and then the handler accepts any non-empty output.
	 */
	public SDPToolCommandDeployBiosOptions readDeployBiosOptionsCmd(Document doc, String name) {
		LinkedList<String> termList = new LinkedList<String>();
		NodeList nodeList = doc.getElementsByTagName(name);
		if (nodeList.getLength() == 0 ) {
			return new SDPToolCommandDeployBiosOptions();
		}
		
		Node node = nodeList.item(0);				
		String commandTemplate = null;
		String term = null;
		List<Node> itemNode = getChildNodeByTagName("Command", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			commandTemplate = element.getAttribute("value");
		}		
	
		itemNode = getChildNodeByTagName("term", node);
		for (Node termNode : itemNode) {
			term = ((Element) termNode).getAttribute("value");
			termList.add(term);
		}	
		
		return new SDPToolCommandDeployBiosOptions(commandTemplate, termList);
	}

	/**
	 * Same XML layout as readDeployBiosOptionsCmd: one Command template and any number of term
	 * children, which the set-option handler requires as substrings of the output.
	 */
	public SDPToolCommandSetBiosOption readSetBiosOptionCmd(Document doc, String name) {
		LinkedList<String> termList = new LinkedList<String>();
		NodeList nodeList = doc.getElementsByTagName(name);
		if (nodeList.getLength() == 0 ) {
			return new SDPToolCommandSetBiosOption();
		}
		
		Node node = nodeList.item(0);				
		String commandTemplate = null;
		String term = null;
		List<Node> itemNode = getChildNodeByTagName("Command", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			commandTemplate = element.getAttribute("value");
		}		
	
		itemNode = getChildNodeByTagName("term", node);
		for (Node termNode : itemNode) {
			term = ((Element) termNode).getAttribute("value");
			termList.add(term);
		}	
		
		return new SDPToolCommandSetBiosOption(commandTemplate, termList);
	}


	
	/**
	 * Adds a Parser child to the Command and term layout. Its regex is applied to the tool output
	 * in executeGetIni to find the folder holding the INI file.
	 */
	public SDPToolCommandGetIni readGetIniCmd(Document doc, String name){
		LinkedList<String> termList = new LinkedList<String>();
		NodeList nodeList = doc.getElementsByTagName(name);
		if (nodeList.getLength() == 0 ) {
			return new SDPToolCommandGetIni();
		}
		
		Node node = nodeList.item(0);				
		String commandTemplate = null;
		String term = null;
		String resultParser = null;
		List<Node> itemNode = getChildNodeByTagName("Command", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			commandTemplate = element.getAttribute("value");
		}		
	
		itemNode = getChildNodeByTagName("term", node);
		for (Node termNode : itemNode) {
			term = ((Element) termNode).getAttribute("value");
			termList.add(term);
		}	
		
		itemNode = getChildNodeByTagName("Parser", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			resultParser = element.getAttribute("value");
		}
		
		return new SDPToolCommandGetIni(commandTemplate, termList, resultParser);		
	}
	
	/**
	 * Reads the Command template and the Parser regex. The regex extracts the support value from
	 * the tool output, which is then checked against the Values table.
	 */
	public SDPToolCommandSupportedUpdates readSupportedUpdatesCmd(Document doc, String name) {
		NodeList nodeList = doc.getElementsByTagName(name);
		if (nodeList.getLength() == 0 ) {
			return new SDPToolCommandSupportedUpdates();
		}
		
		Node node = nodeList.item(0);				
		String commandTemplate = null;
		String resultParser = null;
		List<Node> itemNode = getChildNodeByTagName("Command", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			commandTemplate = element.getAttribute("value");
		}
		
		itemNode = getChildNodeByTagName("Parser", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			resultParser = element.getAttribute("value");
		}
	
		// Caution - fetched result should always equal to one of the table fields
		HashMap<String, String> results = readTable(doc, "Values");
		
		// The table comes from the first Values element anywhere in the document, not from under
		// the node named name.
		return new SDPToolCommandSupportedUpdates(
				commandTemplate,
				resultParser,
				results);
	}
	
	/**
	 * The template comes from a CustomCommand child rather than Command. The four update values
	 * are plain substrings that SupUpdateHandler looks for in the output; they are not regexes.
	 */
	public SDPToolCommandSupUpdate readSupUpdateCmd(Document doc, String name) {
		NodeList nodeList = doc.getElementsByTagName(name);
		if (nodeList.getLength() == 0 ) {
			return new SDPToolCommandSupUpdate();
		}
		
		Node node = nodeList.item(0);				
		String commandTemplate = null;
		String biosUpdateParser = null;
		String sdrUpdateParser = null;
		String bmcUpdateParser = null;
		String meUpdateParser = null;
		List<Node> itemNode = getChildNodeByTagName("CustomCommand", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			commandTemplate = element.getAttribute("value");
		}
		
		itemNode = getChildNodeByTagName("BIOSUpdate", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			biosUpdateParser = element.getAttribute("value");
		}
		
		itemNode = getChildNodeByTagName("SDRUpdate", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			sdrUpdateParser = element.getAttribute("value");
		}
		
		itemNode = getChildNodeByTagName("BMCUpdate", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			bmcUpdateParser = element.getAttribute("value");
		}
		
		itemNode = getChildNodeByTagName("MEUpdate", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			meUpdateParser = element.getAttribute("value");
		}
	
		// The constructor order is command, BIOS, SDR, ME, BMC, which differs from the order the
		// children are read above.
		return new SDPToolCommandSupUpdate(
				commandTemplate,
				biosUpdateParser,
				sdrUpdateParser,
				meUpdateParser,
				bmcUpdateParser);
	}


	/**
	 * Same Command and term layout as the BIOS option readers. The terms are the substrings an
	 * update output must contain to count as a success.
	 */
	public SDPToolCommandUpdate readUpdateCmd(Document doc, String name) {
		LinkedList<String> termList = new LinkedList<String>();
		NodeList nodeList = doc.getElementsByTagName(name);
		if (nodeList.getLength() == 0 ) {
			return new SDPToolCommandUpdate();
		}
		
		Node node = nodeList.item(0);				
		String commandTemplate = null;
		String term = null;
		List<Node> itemNode = getChildNodeByTagName("Command", node);
		if (itemNode.size() != 0) {
			Element element = (Element) itemNode.get(0);
			commandTemplate = element.getAttribute("value");
		}		
	
		itemNode = getChildNodeByTagName("term", node);
		for (Node termNode : itemNode) {
			term = ((Element) termNode).getAttribute("value");
			termList.add(term);
		}	
		
		return new SDPToolCommandUpdate(commandTemplate, termList);		
	}

	
	/**
	 * Public APIs
	 */
	
	/**
	 * Test if FW provisioning is supported on given machine
	 * @param address
	 * 		Remote machine IP address
	 * @param user
	 * 		User name for auth
	 * @param passwd
	 *		Password for auth
	 * @param nceh
	 * 		Callback for return value
	 */
    public void executeIsSupportUpdates(final String address, final String user, final String passwd, final NodeCommEventHandler nceh) {
		// If Init file name not set then command is un-executable
		if (sdpToolSetupLocation == null || sdpConfigLocation == null || supportedUpdatesCmd ==null || !supportedUpdatesCmd.isValid()) {
			// Fail silently
			PluginLogger.warn("Failed to execute SDPTool GetSystInfo. Invalid configuration");
			// An invalid configuration is reported as a plain false value with no exception, the
			// same as an unsupported node.
			nceh.handleEvent(false, null);
			return;
		}		
		// Replace template fields
		String cmd = new String(supportedUpdatesCmd.commandTemplate);
		// String.replace substitutes every occurrence. Example: template "%F -h %H -u %U -c %C"
		// with user null gives "<setup> -h node1 -u  -c <config>". A null address makes replace
		// throw NullPointerException to the caller before any callback is made.
		cmd = cmd.replace("%F", sdpToolSetupLocation);
		cmd = cmd.replace("%H", address);
		cmd = cmd.replace("%U", (user == null)? "" : user); // If no user, allow empty string to be used
		cmd = cmd.replace("%C", sdpConfigLocation);
		
		// Runs when the command completes and reports a Boolean to the caller with a null
		// throwable on every path: false for an error, a null or empty output, or a parse failure,
		// and otherwise the value from isSupported.
		class IsSupportUpdatesHandler implements NodeCommEventHandler {
			protected NodeCommEventHandler userCallback;
			protected SDPToolCommandSupportedUpdates CmdConfig;

			IsSupportUpdatesHandler(NodeCommEventHandler eventHandler, SDPToolCommandSupportedUpdates supportedUpdatesCmd) {
				this.userCallback = eventHandler;
				this.CmdConfig = supportedUpdatesCmd;
			}
			
			// NodeCommEventHandler
			@Override
			public int handleEvent(Object unknown, Throwable e) {
				// Check command error
				if (e != null) {
					PluginLogger.warn("Failed to execute SDPTool IsSupportUpdates. \n" + e.getMessage());
					userCallback.handleEvent(false, null);
					return 0;
				}
				// No response means not supported
				if (unknown == null) {
					Boolean errorResult = false ;
					userCallback.handleEvent(errorResult, null);
					return 0;
				}
				String response = "";
				// Try to parse result
				try {
					// The cast sits inside the try, so a non-String output throws
					// ClassCastException into the catch below and is reported as false.
					response = (String)unknown;
					Boolean ret = false ;
					if (response == null || response.isEmpty()) {
						userCallback.handleEvent(ret, null);
						return 0;
					}
					// When the regex finds nothing, parseResult returns "" and isSupported is
					// called with the empty string.
					String result = parseResult(CmdConfig.resultParser, response);
					if (result != null) {
						ret = CmdConfig.isSupported(result);
					}
					userCallback.handleEvent(ret, null);
					return 0;
				} catch (Exception e1) {
					PluginLogger.warn("Failed to parse SDPTool IsSupportUpdates result. Exception message: " + e1.getMessage() + "\n" + response);
					Boolean errorResult = false;
					userCallback.handleEvent(errorResult, null);
					return 0;
				}		
			}
			
		}
		IsSupportUpdatesHandler handler = new IsSupportUpdatesHandler(nceh, supportedUpdatesCmd);
		
		// Run command
		try {
			// Status queries go to the bounded info pool, which can refuse work when full.
			runCmd(false, cmd, passwd, handler);	
		} catch (RejectedExecutionException e1) {
            // A full pool is the only failure reported with a null value and a
            // SPECIFIC_EXECUTOR_FAILURE exception. Every other submission error reports false.
            nceh.handleEvent(null, new PluginOperationFailedException(e1.getMessage(), PluginOperationFailureReason.SPECIFIC_EXECUTOR_FAILURE));
		} catch (Exception e2) {
			Boolean errorResult = false;
			nceh.handleEvent(errorResult , null);
		}
    }
    
	/**
	 * Fetch system info available on the remote machine
	 * @param address
	 * 		Remote machine IP address
	 * @param user
	 * 		User name for auth
	 * @param passwd
	 *		Password for auth
	 * @param nceh
	 * 		Callback for return value
	 */
    public void executeGetSystInfo(final String address, final String user, final String passwd, final NodeCommEventHandler nceh) {
		// If Init file name not set then command is un-executable
		if (sdpToolSetupLocation == null || systemInfoCmd == null || !systemInfoCmd.isValid()) {
			// Fail silently
			PluginLogger.warn("Failed to execute SDPTool GetSystInfo. Invalid configuration");
			// An invalid configuration returns an empty NodeSysInfo rather than an error, so
			// callers cannot tell it apart from a failed query.
			nceh.handleEvent(new NodeSysInfo(), null);
			return;
		}		
		// Replace template fields
		String cmd = new String(systemInfoCmd.commandTemplate);
		// %C is not replaced and sdpConfigLocation is not required here, so this query runs even
		// when the config location is unset.
		cmd = cmd.replace("%F", sdpToolSetupLocation);
		cmd = cmd.replace("%H", address);
		cmd = cmd.replace("%U", (user == null)? "" : user); // If no user, allow empty string to be used		
		
		class GetSystInfoHandler implements NodeCommEventHandler {
			protected NodeCommEventHandler userCallback;
			protected SDPToolCommandGetSysemInfo CmdConfig;

			GetSystInfoHandler(NodeCommEventHandler eventHandler, SDPToolCommandGetSysemInfo systemInfoCmd) {
				this.userCallback = eventHandler;
				this.CmdConfig = systemInfoCmd;
			}
			
			// NodeCommEventHandler
			@Override
			public int handleEvent(Object unknown, Throwable e) {
				// Check command error
				NodeSysInfo ret = new NodeSysInfo();
				// ret starts empty, so every path hands the caller a NodeSysInfo, and the
				// throwable passed on is always null.
				if (e != null) {
					PluginLogger.warn("Failed to execute SDPTool GetSystInfo. \n" + e.getMessage());
					userCallback.handleEvent(ret, null);
					return 0;
				}
				// Insert response to system info object
				if (unknown == null) {
					userCallback.handleEvent(ret, null);
					return 0;
				}
				String response = "";
				// Try to parse result
				try {
					response = (String)unknown;
					// Add parsed fields
					if (CmdConfig.biosVerParser != null) {
						// m.group() is the whole match, so any label the regex matches ends up in
						// the version string. A regex that finds nothing sets the field to "", not
						// null.
						ret.nodeBiosFirmwareVer = parseResult(CmdConfig.biosVerParser, response).trim();
					}
					if (CmdConfig.sdrVerParser != null) {
						ret.nodeSdrFirmwareVer = parseResult(CmdConfig.sdrVerParser, response).trim();
					}
						
					if (CmdConfig.meVerParser != null) {
						ret.nodeMeFirmwareVer = parseResult(CmdConfig.meVerParser, response).trim();
					}
					
					if (CmdConfig.bmcVerParser != null) {
						// The BMC version goes into the general nodeFirmwareVer field.
						ret.nodeFirmwareVer = parseResult(CmdConfig.bmcVerParser, response).trim();
					}
					
				} catch (Exception e1) {
					// Fields parsed before the exception stay set in ret, so the caller can
					// receive partial data.
					PluginLogger.warn("Failed to parse SDPTool GetSystInfo result. Exception message: " + e1.getMessage() + "\n" + response);
					userCallback.handleEvent(ret, null);
					return 0;
				}
				
				userCallback.handleEvent(ret, null);
				return 0;
				
			}
			
		}
		GetSystInfoHandler handler = new GetSystInfoHandler(nceh, systemInfoCmd);
		
		// Run command
		try {
			runCmd(false, cmd, passwd, handler);	
		} catch (RejectedExecutionException e1) {
            nceh.handleEvent(null, new PluginOperationFailedException(e1.getMessage(), PluginOperationFailureReason.SPECIFIC_EXECUTOR_FAILURE));
		} catch (Exception e2) {
			// Any submission failure other than a rejection returns an empty NodeSysInfo.
			nceh.handleEvent(new NodeSysInfo() , null);
		}
    }
    
    /**
     * Sets one BIOS option on the node and reports an SDPToolResult whose flag is true only when
     * every configured term appears in the output. Unlike the update commands, this runs on the
     * bounded info pool.
     */
    public void executeSetBiosOption(final String address, final String user, final String passwd, final String option, final String value, final NodeCommEventHandler nceh) {
		// If Init file name not set then command is un-executable
		if (sdpToolSetupLocation == null || executeSetBiosOptionCmd ==null || !executeSetBiosOptionCmd.isValid()) {
			// Fail silently
			PluginLogger.warn("Failed to execute SDPTool SetBiosOption. Invalid configuration");
			nceh.handleEvent(new SDPToolResult(false, null), null);
			return;
		}		
		// Replace template fields
		String cmd = new String(executeSetBiosOptionCmd.commandTemplate);
		cmd = cmd.replace("%F", sdpToolSetupLocation);
		cmd = cmd.replace("%H", address);
		cmd = cmd.replace("%U", (user == null)? "" : user); // If no user, allow empty string to be used
		// The option is wrapped in double quotes and the value is inserted as given. Example:
		// option Boot Order and value 2 give "Boot Order" for %O and 2 for %V. A null option
		// becomes the quoted text null, while a null value makes replace throw
		// NullPointerException.
		cmd = cmd.replace("%O", "\"" + option + "\"");
		cmd = cmd.replace("%V", value);

		
		class SetBiosOptionsHandler implements NodeCommEventHandler {
			protected NodeCommEventHandler userCallback;
			protected SDPToolCommandSetBiosOption CmdConfig;

			SetBiosOptionsHandler(NodeCommEventHandler eventHandler, SDPToolCommandSetBiosOption setBiosOptionsCmd) {
				this.userCallback = eventHandler;
				this.CmdConfig = setBiosOptionsCmd;
			}
			
			// NodeCommEventHandler
			@Override
			public int handleEvent(Object unknown, Throwable e) {
				// Check command error
				SDPToolResult ret = new SDPToolResult(false, (String)unknown);
				// This is the only handler path that passes the command's throwable through with a
				// false result, which carries any output received.
				if (e != null) {
					PluginLogger.warn("Failed to execute SDPTool GetSystInfo. \n" + e.getMessage());
					userCallback.handleEvent(ret, e);
					return 0;
				}
				String response = (String)unknown;
				if (response == null || response.isEmpty()) {
					userCallback.handleEvent(new SDPToolResult(false, response), null);
					return 0;
				}
				
				// Try to parse result
				try {
					
					// Terms are case-sensitive plain substrings that must all be present, and the
					// first missing one stops the check. With an empty term list, any non-empty
					// output counts as success.
					for (String term : CmdConfig.termList) {
				         // Check result
				         if(!response.contains(term)) {
				     		 PluginLogger.warn("Failed to varify SDPTool CUSTOM update result. Exception message: " + "\n" + response);	
				     		 userCallback.handleEvent(new SDPToolResult(false, response), null);
				     		 return 0;
				         }
					}
					
				} catch (Exception e1) {
					PluginLogger.warn("Failed to parse SDPTool get INI result. Exception message: " + e1.getMessage() + "\n" + response);
					userCallback.handleEvent(new SDPToolResult(false, response), 
							new PluginOperationFailedException("Failed to parse SDPTool Update" +
									" result. Exception message: " + e1.getMessage()));
					return 0;
				}
				userCallback.handleEvent(new SDPToolResult(true, response), null);
				return 0;
			}			
		}
		SetBiosOptionsHandler handler = new SetBiosOptionsHandler(nceh, executeSetBiosOptionCmd);
		
		// Run command
		try {
			runCmd(false, cmd, passwd, handler);	
		} catch (RejectedExecutionException e1) {
            // Rejection by the full info pool reports a null value with a
            // SPECIFIC_EXECUTOR_FAILURE exception.
            nceh.handleEvent(null , new PluginOperationFailedException(e1.getMessage(), PluginOperationFailureReason.SPECIFIC_EXECUTOR_FAILURE));
		} catch (Exception e2) {
			nceh.handleEvent(new SDPToolResult(false, null), null);
		}
    }
    
    /**
     * Update node fw.
     * @param address
     * 		Remote machine IP address
     * @param user
     * 		User name for auth
     * @param passwd
     *		Password for auth
     * @param imageFolder
     * 		Image folder, or null to use the SDP config location
     * @param nceh
     * 		Callback for return value
     */
    public void executeUpdate(final String address, final String user, final String passwd, final String imageFolder, NodeCommEventHandler nceh) {
		// If Init file name not set then command is un-executable
		if (sdpToolSetupLocation == null || sdpConfigLocation == null || executeUpdateCmd ==null || !executeUpdateCmd.isValid()) {
			// Update commands report a bad configuration as a PluginIllegalArgumentException with
			// a null value, not as a false result.
			nceh.handleEvent(null, new PluginIllegalArgumentException("Invalid configuration"));
			return;
		}		
		// Replace template fields
		String cmd = new String(executeUpdateCmd.commandTemplate);
		cmd = cmd.replace("%F", sdpToolSetupLocation);
		cmd = cmd.replace("%H", address);
		cmd = cmd.replace("%U", (user == null)? "" : user); // If no user, allow empty string to be used
		if (imageFolder != null) {
			cmd = cmd.replace("%I", imageFolder);
			cmd = cmd.replace("%C", "");
		} else {
			cmd = cmd.replace("%I", "");
			cmd = cmd.replace("%C", sdpConfigLocation);
		}
		
		// Errors and non-String values are forwarded unchanged, so the caller sees the executor's
		// own outcome. Only String output is checked against the term list.
		class UpdateHandler implements NodeCommEventHandler {
			protected NodeCommEventHandler userCallback;
			protected SDPToolCommandUpdate CmdConfig;

			UpdateHandler(NodeCommEventHandler eventHandler, SDPToolCommandUpdate executeUpdateCmd) {
				this.userCallback = eventHandler;
				this.CmdConfig = executeUpdateCmd;
			}
			
			// NodeCommEventHandler
			@Override
			public int handleEvent(Object unknown, Throwable e) {
				
				// Check command error - caller should handle exceptions  
				if (e != null || !(unknown instanceof String)) {
					// The original value and throwable go straight to the caller, with no
					// SDPToolResult wrapper.
					userCallback.handleEvent(unknown, e);
					return 0;
				}				
				
				String response = (String)unknown;
				if (response == null || response.isEmpty()) {
					userCallback.handleEvent(new SDPToolResult(false, response), null);
					return 0;
				}
				
				// Try to parse result
				try {
					
					// Every term must occur in the output as an exact, case-sensitive substring.
					// Example: terms "Success" and "Done" with output "Update Success" fail on
					// "Done".
					for (String term : CmdConfig.termList) {
				         // Check result
				         if(!response.contains(term)) {
				     		 PluginLogger.warn("Failed to varify SDPTool CUSTOM update result. Exception message: " + "\n" + response);	
				     		 userCallback.handleEvent(new SDPToolResult(false, response), null);
				     		 return 0;
				         }
					}
					
				} catch (Exception e1) {
					PluginLogger.warn("Failed to parse SDPTool get INI result. Exception message: " + e1.getMessage() + "\n" + response);
					userCallback.handleEvent(new SDPToolResult(false, response), 
							new PluginOperationFailedException("Failed to parse SDPTool Update" +
									" result. Exception message: " + e1.getMessage()));
					return 0;
				}
						
				userCallback.handleEvent(new SDPToolResult(true, response), null);
				return 0;
			}
			
		}
		UpdateHandler handler = new UpdateHandler(nceh, executeUpdateCmd);
		
		// Run command
		try {
			// Updates use the unbounded upgrade pool, and any exception from submission is
			// reported as a PluginOperationFailedException with a null value.
			runCmd(true, cmd, passwd, handler);	
		} catch (Exception e1) {
			nceh.handleEvent(null, new PluginOperationFailedException(e1.getMessage()));
		}
    }
    
    /**
     * Update node fw using the SUP flow.
     * @param address
     * 		Remote machine IP address
     * @param user
     * 		User name for auth
     * @param passwd
     *		Password for auth
     * @param imageFolder
     * 		Image folder, or null to use the SDP config location
     * @param nceh
     * 		Callback for return value
     */
    public void executeSupUpdate(final String address, final String user, final String passwd, final String imageFolder, NodeCommEventHandler nceh) {
		// If Init file name not set then command is un-executable
		if (sdpToolSetupLocation == null || sdpConfigLocation == null || executeSupUpdateCmd ==null || !executeSupUpdateCmd.isValid()) {
			// A bad configuration is reported the same way as in executeUpdate, so callers can
			// share error handling between the two flows.
			nceh.handleEvent(null, new PluginIllegalArgumentException("Invalid configuration"));
			return;
		}		
		// Replace template fields
		String cmd = new String(executeSupUpdateCmd.commandTemplate);
		cmd = cmd.replace("%F", sdpToolSetupLocation);
		cmd = cmd.replace("%H", address);
		cmd = cmd.replace("%U", (user == null)? "" : user); // If no user, allow empty string to be used
		if (imageFolder != null) {
			cmd = cmd.replace("%I", imageFolder);
			cmd = cmd.replace("%C", "");
		} else {
			cmd = cmd.replace("%I", "");
			cmd = cmd.replace("%C", sdpConfigLocation);
		}
		
		// Judges success by looking for the four configured markers in the output rather than by
		// the term list used in the other flows.
		class SupUpdateHandler implements NodeCommEventHandler {
			protected NodeCommEventHandler userCallback;
			protected SDPToolCommandSupUpdate CmdConfig;

			SupUpdateHandler(NodeCommEventHandler eventHandler, SDPToolCommandSupUpdate executeSupUpdateCmd) {
				this.userCallback = eventHandler;
				this.CmdConfig = executeSupUpdateCmd;
			}
			
			// NodeCommEventHandler
			@Override
			public int handleEvent(Object unknown, Throwable e) {
				
				// Check command error - caller should handle exceptions  
				if (e != null || !(unknown instanceof String)) {
					userCallback.handleEvent(unknown, e);
					return 0;
				}				
				
				String response = (String)unknown;
				if (response == null || response.isEmpty()) {
					// Empty or missing output is reported as a plain Boolean false, not as an
					// SDPToolResult.
					userCallback.handleEvent(false, null);
					return 0;
				}
				
				// Try to parse result
				boolean updateBmcResult = false;
				boolean updateBiosResult = false;
				boolean updateSdrResult = false;
				boolean updateMeResult = false;
				try {
					// Each marker is a plain substring test. Example: with bmcUpdateParser "BMC
					// updated", output containing "BMC updated OK" sets updateBmcResult to true.
					if (this.CmdConfig.bmcUpdateParser != null) {
						updateBmcResult	= response.contains(this.CmdConfig.bmcUpdateParser);
					}
					if (this.CmdConfig.biosUpdateParser != null) {
						updateBiosResult = response.contains(this.CmdConfig.biosUpdateParser);
					}
					if (this.CmdConfig.sdrUpdateParser != null) {
						updateSdrResult = response.contains(this.CmdConfig.sdrUpdateParser);
					}
					if (this.CmdConfig.meUpdateParser != null) {
						updateMeResult = response.contains(this.CmdConfig.meUpdateParser);
					}
					
				} catch (Exception e1) {
					PluginLogger.warn("Failed to parse SDPTool SUP update result. Exception message: " + e1.getMessage() + "\n" + response);					
					userCallback.handleEvent(new SDPToolResult(false, response), 
							new PluginOperationFailedException("Failed to parse SDPTool SUP update" +
									" result. Exception message: " + e1.getMessage()));
					return 0;
				}
				// Success needs all four markers. A marker left null in the config keeps its flag
				// false, so the update reports failure whenever any of the four is not configured.
				boolean ret = (updateBiosResult && updateBmcResult && updateSdrResult && updateMeResult);
				if (!ret) {
					PluginLogger.warn("Failed to execute SDPTool SUP update. Command response: " + "\n" + response);
				}
				userCallback.handleEvent(new SDPToolResult(ret, response), null);
				return 0;
				
			}
			
		}
		SupUpdateHandler handler = new SupUpdateHandler(nceh, executeSupUpdateCmd);
		
		// Run command
		try {
			runCmd(true, cmd, passwd, handler);	
		} catch (Exception e1) {
			nceh.handleEvent(null, new PluginOperationFailedException(e1.getMessage()));
		}
    }
    
    /**
     * Pushes an INI file of BIOS options to the node. It requires sdpConfigLocation although it
     * does not substitute it, fills %N with iniFilePath, and succeeds when every term appears in
     * the output. A null iniFilePath makes replace throw NullPointerException.
     */
    public void executeDeployBiosConfig(final String address, final String user, final String passwd, final String iniFilePath, NodeCommEventHandler nceh) {
		// If Init file name not set then command is un-executable
		if (sdpToolSetupLocation == null || sdpConfigLocation == null || executeDeployBiosOptionsCmd ==null || !executeDeployBiosOptionsCmd.isValid()) {
			nceh.handleEvent(null, new PluginIllegalArgumentException("Invalid configuration"));
			return;
		}		
		// Replace template fields
		String cmd = new String(executeDeployBiosOptionsCmd.commandTemplate);
		cmd = cmd.replace("%F", sdpToolSetupLocation);
		cmd = cmd.replace("%H", address);
		cmd = cmd.replace("%U", (user == null)? "" : user); // If no user, allow empty string to be used
		cmd = cmd.replace("%N", iniFilePath);

		
		// Same checks as the firmware update handler: raw errors and non-String values are passed
		// through, and String output is tested against the term list.
		class UpdateHandler implements NodeCommEventHandler {
			protected NodeCommEventHandler userCallback;
			protected SDPToolCommandDeployBiosOptions CmdConfig;

			UpdateHandler(NodeCommEventHandler eventHandler, SDPToolCommandDeployBiosOptions executeDeployBiosOptionsCmd) {
				this.userCallback = eventHandler;
				this.CmdConfig = executeDeployBiosOptionsCmd;
			}
			
			// NodeCommEventHandler
			@Override
			public int handleEvent(Object unknown, Throwable e) {
				
				// Check command error - caller should handle exceptions  
				if (e != null || !(unknown instanceof String)) {
					userCallback.handleEvent(unknown, e);
					return 0;
				}				
				
				String response = (String)unknown;
				if (response == null || response.isEmpty()) {
					userCallback.handleEvent(new SDPToolResult(false, response), null);
					return 0;
				}
				
				// Try to parse result
				try {
					
					for (String term : CmdConfig.termList) {
				         // Check result
				         if(!response.contains(term)) {
				     		 PluginLogger.warn("Failed to varify SDPTool deploying BIOS options result. Exception message: " + "\n" + response);	
				     		 userCallback.handleEvent(new SDPToolResult(false, response), null);
				     		 return 0;
				         }
					}
					
				} catch (Exception e1) {
					PluginLogger.warn("Failed to parse SDPTool deploying BIOS options result. Exception message: " + e1.getMessage() + "\n" + response);
					userCallback.handleEvent(new SDPToolResult(false, response), 
							new PluginOperationFailedException("Failed to parse SDPTool deploying BIOS options" +
									" result. Exception message: " + e1.getMessage()));
					return 0;
				}
						
				userCallback.handleEvent(new SDPToolResult(true, response), null);
				return 0;
			}
			
		}
		UpdateHandler handler = new UpdateHandler(nceh, executeDeployBiosOptionsCmd);
		
		// Run command
		try {
			// Deployment runs on the unbounded upgrade pool, so it waits in the queue instead of
			// being rejected when all workers are busy.
			runCmd(true, cmd, passwd, handler);	
		} catch (Exception e1) {
			nceh.handleEvent(null, new PluginOperationFailedException(e1.getMessage()));
		}
    }

    /**
     * Get INI file from node
     *
     * @param address
     *        Remote machine IP address
     * @param user
     *        User name for auth
     * @param passwd
     *        Password for auth
     * @param iniFile
     *        Destination path the INI file is copied to
     * @param nceh
     *        Callback for return value
     */
    public void executeGetIni(final String address, final String user, final String passwd, final String iniFile, NodeCommEventHandler nceh) {
		// If Init file name not set then command is un-executable
		if (sdpToolSetupLocation == null || sdpConfigLocation == null || executeGetIniCmd ==null || !executeGetIniCmd.isValid()) {
			// A bad configuration is reported with a null value and a
			// PluginIllegalArgumentException, as in the other update-style commands.
			nceh.handleEvent(null, new PluginIllegalArgumentException("Invalid configuration"));
			return;
		}		
		// Replace template fields
		String cmd = new String(executeGetIniCmd.commandTemplate);
		cmd = cmd.replace("%F", sdpToolSetupLocation);
		cmd = cmd.replace("%H", address);
		cmd = cmd.replace("%U", (user == null)? "" : user); // If no user, allow empty string to be used

		
		// One instance serves as the callback for three commands in turn: the tool command, then a
		// copy, then a chmod. The phase field tells the callbacks apart, so each request needs its
		// own instance.
		class UpdateHandler implements NodeCommEventHandler {
			protected NodeCommEventHandler userCallback;
			protected SDPToolCommandGetIni CmdConfig;
			/**
			 * 0 while the tool command runs, 1 while the copy runs, 2 while the chmod runs; the
			 * default branch handles the last callback.
			 */
			protected int phase = 0;
			/**
			 * Keeps the tool output from phase 0 so it can be reported after the copy and chmod
			 * callbacks, whose own output is discarded.
			 */
			protected String ret;

			UpdateHandler(NodeCommEventHandler eventHandler, SDPToolCommandGetIni executeGetIniCmd) {
				this.userCallback = eventHandler;
				this.CmdConfig = executeGetIniCmd;
			}
			
			// NodeCommEventHandler
			@Override
			public int handleEvent(Object unknown, Throwable e) {

				// Check command error - caller should handle exceptions
				if (e != null) {
					// In any phase, an error becomes a failed result carrying the exception
					// message, passed on with a null throwable.
					userCallback.handleEvent(new SDPToolResult(false, e.getMessage()), null);
					return 0;
				}
				String response = null;				
				if(unknown != null && unknown instanceof String) {
					response = (String)unknown; 					
				}
								
				// This check runs in every phase, so the copy and chmod callbacks also go through
				// it before the switch.
				if (response == null || response.isEmpty()) {
					userCallback.handleEvent(new SDPToolResult(false, response), null);
					return 0;
				}
				switch(this.phase) {
				// First phase is terms verification
				case 0:
					// Try to parse result
					try {

						for (String term : CmdConfig.termList) {
							// Check result
							if(!response.contains(term)) {
								PluginLogger.warn("Failed to varify SDPTool CUSTOM getting INI result. Exception message: " + "\n" + response);
								userCallback.handleEvent(new SDPToolResult(false, response), null);
								return 0;
							}
						}

					} catch (Exception e1) {
						PluginLogger.warn("Failed to parse SDPTool getting INI result. Exception message: " + e1.getMessage() + "\n" + response);
						userCallback.handleEvent(new SDPToolResult(false, response),
								new PluginOperationFailedException("Failed to parse SDPTool getting INI" +
										" result. Exception message: " + e1.getMessage()));
						return 0;
					}

					// Extract folder for INI file
					String fileName = null;
					if (response != null) {
						String filePath = null;
						if(CmdConfig.parser != null) {
							// The trimmed regex match is used as the folder. Example: a match of
							// "/tmp/out " gives "/tmp/out" and, with a "/" separator, the file
							// "/tmp/out/getini_syscfg.INI".
							filePath = parseResult(CmdConfig.parser, response).trim();
						} else {
							PluginLogger.warn("Failed to parse SDPTool getting INI result. No INI file folder specified" + "\n" + response);
							userCallback.handleEvent(new SDPToolResult(false, response),
									new PluginOperationFailedException("Failed to parse SDPTool getting INI" +
											" result. No INI file folder specified"));
							return 0;
						}
						// Create INI file name
						fileName = filePath + File.separator + "getini_syscfg.INI";						
					}
					// The tool output is stored before the copy is queued, because the copy's
					// callback may run before runCmd returns.
					this.ret = response;
					// Run copy command
					try {
						// The phase is advanced before submission, since the copy may finish on a
						// pool thread and re-enter handleEvent before runCmd returns.
						this.phase = 1; // before the copy can answer
						// The copy runs on the bounded info pool, and the literal "%P" is passed
						// as the password argument. The source and destination paths are joined
						// with single spaces and are not quoted.
						runCmd(false, "sudo cp " + fileName + " " + iniFile, "%P" , this);
					} catch (Exception e1) {
						// nceh is the same object as userCallback, so a failed submission reaches
						// the caller with a null value and the exception.
						nceh.handleEvent(null, new PluginOperationFailedException(e1.getMessage()));
					}
					return 0;
					
				case 1:
					// Run change permission command
					try {
						this.phase = 2;
						// o+r lets users other than the owner read the copied file at iniFile.
						runCmd(false, "sudo chmod o+r " + iniFile , "%P" , this);
					} catch (Exception e1) {
						nceh.handleEvent(null, new PluginOperationFailedException(e1.getMessage()));
					}
					return 0;
					
				// Reached from the chmod callback, once phase is 2.
				default:
					// Copy and permission change done, report the original result
					userCallback.handleEvent(new SDPToolResult(true, this.ret), null);
					return 0;
				}
			}			
		}
		UpdateHandler handler = new UpdateHandler(nceh, executeGetIniCmd);
		
		// Run command
		try {
			// Only the first tool command uses the upgrade pool; the follow-up copy and chmod go
			// to the info pool.
			runCmd(true, cmd, passwd, handler);	
		} catch (Exception e1) {
			nceh.handleEvent(null, new PluginOperationFailedException(e1.getMessage()));
		}
    }
    
    /**
	 * Execute the provided SDPTool command.
	 * @param isUpgradeTask
	 * 		Whether to use the upgrade thread pool
	 * @param command
	 * 		Fully prepared command
	 * @param password
	 * 		Password for auth
	 * @param nceh
	 * 		Callback for return value
	 */
	private void runCmd(boolean isUpgradeTask, String command, String password, NodeCommEventHandler nceh) throws PluginUnsupportedOperationException, RejectedExecutionException {
		// validate parameters of the operation
		if (command == null || nceh == null) {
			// A null command or handler throws before any pool is touched. Every caller wraps
			// runCmd in a catch that turns this into a failure callback.
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}

		// The pool fields are read without a null check, so initThreadPool must have run;
		// otherwise execute throws NullPointerException, which passes out of this method uncaught
		// here. The password is handed to the task unchanged and is never put into the command
		// string.
		try {
			// Pick correct thread pool
			ThreadPoolExecutor threadPool = isUpgradeTask ? upgradeThreadPool : infoThreadPool;
			// execute returns once the task is queued or started; this method never waits for the
			// command to finish.
			threadPool.execute(new RunCmdTask(command, password, nceh));
		} catch (RejectedExecutionException e) {
			// The full command text is logged before the exception is rethrown, so callers can
			// report SPECIFIC_EXECUTOR_FAILURE.
			PluginLogger.warn("Reach SDPTool thread Pool execution limit." + command);
			throw e;
		}
	}

	/**
	 * Generic helper method to filter and return all child nodes with given tag
	 */
	private static List<Node> getChildNodeByTagName(String sTag,
			Node parentNode) {
		// Returns only direct children that are element nodes and whose names match sTag, ignoring
		// case, in document order. The result is an empty list when nothing matches, never null,
		// and deeper descendants are not searched.
		List<Node> retNode = new ArrayList<Node>();
		for (Node node = parentNode.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			if (node.getNodeName().equalsIgnoreCase(sTag)) {
				retNode.add(node);
			}
		}

		return retNode;
	}
}

/*
 * Runs one command line as a child process on whatever thread executes this task, substituting the
 * password for each %P placeholder in the real arguments while echoing a masked copy of the
 * command. Error output is merged into standard output and read to the end before the exit code is
 * taken. The collected text, stripped of colour escapes, goes to userHandler with a null error on
 * exit code 0. A PluginOperationFailedException is passed instead on a non-zero exit code or any
 * exception.
 */
package priroto.SDPTool;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * @ingroup	vendorSpecific
 * @defgroup priroto Node Manager (nm 3.0 plugin)
 * @{
 *
 * Node Manager module
 *
 * @}
 */

/**
 * @ingroup priroto
 * @file RunCmdTask.java
 *
 * RunCmdTask is used to run a SDP tool command in a backgroud thread.
 */
public class RunCmdTask implements Runnable {

    /**
     * Whitespace-separated command template; each %P inside a token is replaced by the password
     * when the argument array is built.
     */
    String cmd;
    String password;
    NodeCommEventHandler userHandler;

    RunCmdTask(String cmd, String password, NodeCommEventHandler userHandler) {
        this.cmd = cmd;
        this.userHandler = userHandler;
        this.password = password;
    }

    @Override
    public void run() {

        BufferedReader br = null;
        String strRet = "";
        try {
            // Only this masked copy becomes the first line of the output text, so the password
            // never reaches the log or the handler's response.
            String dumpCmd = cmd.replace("%P", "******");
            // error output joins the standard output, so that neither pipe fills while the other is read
            Process pcs = new ProcessBuilder(buildCommandArray(cmd, password == null ? "" : password)).redirectErrorStream(true).start();
            String line = new String();
            String lineSaperator = System.getProperty("line.separator");
            StringBuilder sb = new StringBuilder();
            sb.append(dumpCmd + lineSaperator);

            br = new BufferedReader(new InputStreamReader(pcs.getInputStream()));
            line = new String();
            // The output is drained to end of stream before waitFor, so the child cannot block on
            // a full pipe.
            while ((line = br.readLine()) != null) {
                sb.append(line + lineSaperator);
            }

            try {
                pcs.waitFor();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; if the process has not exited yet, exitValue below
                // throws IllegalThreadStateException and the outer catch reports it as a failure.
                Thread.currentThread().interrupt();
            }

            br.close();
            br = null;
            final int nRet = pcs.exitValue();

            strRet = sb.toString();
            // Strips ANSI SGR sequences such as ESC[1;31m, including ones with no parameters like
            // ESC[m.
            strRet = strRet.replaceAll("\033\\[[;\\d]*m", ""); // remove all colour output

            if (0 == nRet) {
                PluginLogger.debug("Execute SDPTool: \n" + strRet);
                userHandler.handleEvent(strRet, null);
            } else {
                PluginLogger.warn("Failed to execute SDPTool command with invalide return value: " + nRet + "\n" + strRet);
                userHandler.handleEvent(strRet, new PluginOperationFailedException("Failed to execute SDPTool command with invalid return value: " + nRet + "\n" + strRet));
            }
        } catch (Exception e) {
            PluginLogger.warn("Failed to execute SDPTool command. Exception message: " + e.getMessage() + "\n" + strRet);
            // On an exception the response is null and no partial output is passed on; the partial
            // text appears only in the warning log.
            userHandler.handleEvent(null, new PluginOperationFailedException("Failed to execute SDPTool command with exception: " + e.getMessage()));

        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex3) {
                }
            }
        }
    }

    /**
     * Splits on StringTokenizer's default whitespace before substituting, so a password containing
     * spaces stays one argument and no shell quoting applies: "tool -p %P" with "a b" gives
     * ["tool", "-p", "a b"]; a lone %P token with an empty password becomes "" and is dropped.
     */
    private static String[] buildCommandArray(String template, String pwd) {
        StringTokenizer st = new StringTokenizer(template);
        List<String> args = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            String arg = st.nextToken().replace("%P", pwd);
            if (!arg.isEmpty()) {
                args.add(arg);
            }
        }
        return args.toArray(new String[0]);
    }
}

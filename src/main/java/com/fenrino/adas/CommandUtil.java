/*
 * Runs command lines in a child `su` or `sh` process and collects its exit code, standard output
 * and error output. The single-string `exec` wraps its argument in an array and delegates to the
 * array form. The array form feeds each line to the shell's stdin, sends `exit`, drains both
 * output streams and then waits for the exit code. Any exception is logged and leaves the
 * `CommandResult` with its defaults. Streams are closed and the process destroyed in `finally`
 * whether or not the run succeeded.
 */
package com.fenrino.adas;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CommandUtil {
    private static final String TAG = "CommandExecution";
    /**
     * `isRoot` selects this binary over `sh`, so every line in the batch runs with the privileges
     * of whichever shell was started.
     */
    private static final String COMMAND_SU = "su";
    private static final String COMMAND_SH = "sh";
    private static final String COMMAND_EXIT = "exit\n";
    private static final String COMMAND_LINE_END = "\n";

    /**
     * Convenience form: behaves exactly like the array overload with a one-element array.
     */
    public static CommandResult exec(String command, boolean isRoot) {
        return exec(new String[]{command}, isRoot);
    }

    public static CommandResult exec(String[] commands, boolean isRoot) {
        CommandResult commandResult = new CommandResult();
        // A null or empty array returns a fresh result (result -1, both messages null) without
        // starting any process.
        if (commands != null && commands.length != 0) {
            Process process = null;
            BufferedReader successResult = null;
            BufferedReader errorResult = null;
            StringBuilder successMsg = null;
            StringBuilder errorMsg = null;
            DataOutputStream os = null;

            try {
                process = Runtime.getRuntime().exec(isRoot ? COMMAND_SU : COMMAND_SH);
                os = new DataOutputStream(process.getOutputStream());
                for (String command : commands) {
                    // Null entries are skipped, so `{"ls", null, "id"}` sends only two lines.
                    if (command != null) {
                        os.write(command.getBytes());
                        os.writeBytes(COMMAND_LINE_END);
                        os.flush();
                    }
                }

                // Without this `exit` the shell would keep waiting for input, so `readLine` would
                // never reach end of stream and the call would block.
                os.writeBytes(COMMAND_EXIT);
                os.flush();
                successMsg = new StringBuilder();
                errorMsg = new StringBuilder();
                successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));

                String s;
                // `readLine` strips line terminators and nothing is re-added, so output "a\nb\n"
                // is stored as "ab".
                while ((s = successResult.readLine()) != null) {
                    successMsg.append(s);
                }

                while ((s = errorResult.readLine()) != null) {
                    errorMsg.append(s);
                }

                // Read first: a shell whose output fills the pipe would never exit.
                // This is the shell's exit code, which normally reflects the last command it ran.
                commandResult.result = process.waitFor();

                commandResult.successMsg = successMsg.toString();
                commandResult.errorMsg = errorMsg.toString();
                Log.i(TAG, commandResult.result + " | " + commandResult.successMsg + " | " + commandResult.errorMsg);
            } catch (IOException e) {
                String msg = e.getMessage();
                if (msg != null) {
                    Log.e(TAG, msg);
                } else {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                String msg = e.getMessage();
                if (msg != null) {
                    Log.e(TAG, msg);
                } else {
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }

                    if (successResult != null) {
                        successResult.close();
                    }

                    if (errorResult != null) {
                        errorResult.close();
                    }
                } catch (IOException e) {
                    String msg = e.getMessage();
                    if (msg != null) {
                        Log.e(TAG, msg);
                    } else {
                        e.printStackTrace();
                    }
                }

                // Destroy runs even after a normal exit, after the streams were closed above.
                if (process != null) {
                    process.destroy();
                }

            }

            return commandResult;
        } else {
            return commandResult;
        }
    }

    /**
     * Plain holder filled by `exec`; `result` stays -1 when no process ran or an exception
     * occurred before `waitFor` returned.
     */
    public static class CommandResult {
        public int result = -1;
        public String successMsg;
        public String errorMsg;

        public CommandResult() {
        }
    }
}

/*
 * Runs one shell command on its own thread and passes its standard output, line by line, to an
 * optional listener. Two helpers also prepare command lines. splitArgs cuts a line into tokens
 * that keep their trailing spaces, and sliceByTokens uses those token lengths to cut and trim the
 * same line into arguments.
 */
package app.platform.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Scanner;

public class ProcessRunner implements Runnable {
    private String command;
    private OutputListener listener;

    public interface OutputListener {
        void onLine(String line);
        void onError(String error);
        void onFinished();
    }

    public ProcessRunner(String cmd, OutputListener listener) {
        this.command = cmd;
        this.listener = listener;
    }

    protected Process startShell(String command) throws IOException {
        // Passed through sh -c, so the shell interprets pipes, quoting and redirection in the
        // command. Standard error is never read, so it is discarded instead of filling its pipe.
        return new ProcessBuilder("/bin/sh", "-c", command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    @Override
    public void run() {
        try {
            Process process = startShell(command);

            // Without a listener, stdout is read and dropped, so the command never blocks on a full
            // pipe.
            if (listener != null) {
                Scanner sc = new Scanner(process.getInputStream(), "UTF-8");
                while (sc.hasNextLine()) {
                    listener.onLine(sc.nextLine());
                }
                sc.close();
                // onFinished fires when standard output closes, before waitFor, so the process may
                // not have exited yet. After an exception only onError is called.
                listener.onFinished();
            } else {
                process.getInputStream().transferTo(OutputStream.nullOutputStream());
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            if (listener != null)
                listener.onError(e.getMessage());
        }
    }

    /**
     * Each call starts another thread that runs the same command again.
     */
    public void start() {

        new Thread(this).start();
    }



    /**
     * Each token starts at a non-space character that follows a space and keeps the spaces after
     * it. Leading spaces form a token of their own, so joining the tokens gives back the input
     * exactly. For example, "ls  -l" gives "ls  " and "-l", " ls" gives " " and "ls", and an empty
     * line gives one empty token.
     */
    protected static ArrayList<String> splitArgs(String lineCommand) {
        ArrayList<String> tokens = new ArrayList<>();
        int len = lineCommand.length();
        String current = "";
        boolean isFirst = true;

        for (int i = 0; i < len; i++) {
            char c = lineCommand.charAt(i);
            if (c == ' ') {
                isFirst = true;
            } else if (isFirst) {
                if (current.length() > 0)
                    tokens.add(current);
                current = "";
                isFirst = false;
            }
            current = current + c;
        }
        tokens.add(current);
        return tokens;
    }

    /**
     * Cuts consecutive pieces of the line by token length and trims each one, so "ls  -l" gives
     * ["ls", "-l"] and a leading-space token becomes "". The tokens must come from splitArgs on
     * the same line, or substring can run past its end.
     */
    protected static String[] sliceByTokens(ArrayList<String> tokens, String lineCommand) {
        String[] result = new String[tokens.size()];
        int offset = 0;
        for (int i = 0, count = tokens.size(); i < count; i++) {
            String token = tokens.get(i);
            int start = offset;
            offset += token.length();
            result[i] = lineCommand.substring(start, offset).trim();
        }
        return result;
    }


}

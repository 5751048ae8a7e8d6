/*
 * Runs an empty command string through ProcessRunner with a listener that ignores output, errors
 * and completion.
 */
package app.platform.impl;

public class NoOpCommand extends ProcessRunner {
    public NoOpCommand() {
        super("", new OutputListener() {

            @Override
            public void onLine(String line) {
            }

            @Override
            public void onError(String message) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}

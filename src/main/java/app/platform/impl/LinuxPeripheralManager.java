package app.platform.impl;

/**
 * The peripheral manager on Linux, where serial devices are TTY paths.
 */
public class LinuxPeripheralManager extends PeripheralManager {
}

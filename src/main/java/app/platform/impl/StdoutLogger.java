/*
 * Routes the ILogR log levels to standard output, one println per message.
 */
package app.platform.impl;

import rogo.iot.module.platform.ILogR;

public class StdoutLogger extends ILogR {

    private void printLog(String level, String tag, String msg) {
        // The format is LOGR, the level, an underscore, the tag, a colon and the message, so
        // logD("Net", "up") prints LOGRD_Net:up.
        System.out.println("LOGR" + level+"_" + tag + ":" + msg);
    }

    @Override
    public void logE(String tag, String msg) {
        printLog("E", tag, msg);
    }

    @Override
    public void logE(String tag, String msg, Exception ex) {
        printLog("E", tag, msg);
    }


    @Override
    public void logD(String tag, String msg) {
        printLog("D", tag, msg);
    }

    @Override
    public void logV(String tag, String msg) {
        printLog("V", tag, msg);
    }

    @Override
    public void logI(String tag, String msg) {
        printLog("I", tag, msg);
    }

}

/*
 * Gives this platform its own IoTContext type without adding any members.
 */
package app.platform.impl;

import rogo.iot.module.platform.IoTContext;

public class AgentContext extends IoTContext {
}

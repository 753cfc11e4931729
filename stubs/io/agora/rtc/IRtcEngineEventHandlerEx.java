/*
 * Stand-in for the RTC media engine SDK: the extended callback type, which adds nothing here.
 */
package io.agora.rtc;

public abstract class IRtcEngineEventHandlerEx extends IRtcEngineEventHandler {
}

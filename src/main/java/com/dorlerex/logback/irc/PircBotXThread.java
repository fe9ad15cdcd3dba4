/*
 * Runs PircBotX's startBot() on its own thread, apart from the caller. Failures thrown as
 * IOException or IrcException are reported as errors through the given ContextAware and then end
 * the thread.
 */
package com.dorlerex.logback.irc;

import ch.qos.logback.core.spi.ContextAware;

import java.io.IOException;

import org.pircbotx.PircBotX;
import org.pircbotx.exception.IrcException;

public class PircBotXThread extends Thread {

    private final PircBotX pircBotX;

    private final ContextAware contextAware;

    public PircBotXThread(PircBotX pircBotx, ContextAware contextAware) {
        this.pircBotX = pircBotx;
        this.contextAware = contextAware;
    }

    @Override
    public void run() {
        try {
            pircBotX.startBot();
        } catch (IOException | IrcException ex) {
            contextAware.addError("Failed to start PircBotX", ex);
        }
    }
}

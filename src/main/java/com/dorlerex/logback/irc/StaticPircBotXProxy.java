/*
 * Builds one PircBotX from the appender's server, channel and nick, with auto-reconnect, automatic
 * nick change, and a listener that wakes the appender when the bot joins the channel. start()
 * connects on a separate PircBotXThread. The appender's processing thread then calls
 * processLoggingEvents, which takes queued events, formats them with the appender's layout and
 * sends each non-blank line to the channel while the bot is in it. quit() turns off reconnecting
 * before it leaves the server.
 */
package com.dorlerex.logback.irc;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.util.concurrent.BlockingQueue;

import org.pircbotx.Configuration;
import org.pircbotx.PircBotX;

public class StaticPircBotXProxy implements PircBotXProxy {

    private final PircBotX pircBotX;

    private final String channel;

    private final PatternLayout patternLayout;

    private final IrcAppender appender;

    public StaticPircBotXProxy(IrcAppender appender) {
        this.appender = appender;
        this.channel = appender.getChannel();
        // The appender's layout has to exist already, so this constructor only works after
        // IrcAppender.start() has run.
        this.patternLayout = appender.getPatternLayout();

        Configuration.Builder<PircBotX> builder = new Configuration.Builder()
                .setServerHostname(appender.getServer())
                .addAutoJoinChannel(appender.getChannel())
                .setName(appender.getNick())
                .setAutoReconnect(true)
                .setAutoNickChange(true)
                .addListener(new PircBotXListener(appender)); // notify when joined the channel

        pircBotX = new PircBotX(builder.buildConfiguration());
    }

    @Override
    public boolean isConnected() {
        // Connected only once the bot is in its channel; false again after a disconnect.
        return pircBotX.getUserChannelDao().channelExists(channel);
    }

    @Override
    public void quit() {
        // Reconnecting is switched off first so that leaving the server does not start a new
        // connection.
        pircBotX.stopBotReconnect();
        if (pircBotX.isConnected()) {
            pircBotX.sendIRC().quitServer();
        }
    }

    @Override
    public void start() {
        // init connection to IRC:
        new PircBotXThread(pircBotX, appender).start();
    }

    @Override
    public void processLoggingEvents(BlockingQueue<ILoggingEvent> loggingEvents) throws InterruptedException {
        // process everything through the formatter:  
        while (isConnected()) {
            ILoggingEvent loggingEvent = loggingEvents.take();
            String log = patternLayout.doLayout(loggingEvent).trim();
            // Multi-line output such as a stack trace becomes one message per line, split on the
            // platform line separator; for example "a", a blank line, then "  b" sends "a" and "b"
            // and skips the blank line.
            for (String part : log.split(System.lineSeparator())) {
                String msg = part.trim();
                if (!msg.isEmpty()) {
                    pircBotX.sendIRC().message(channel, msg);
                }
            }
        }
    }
}

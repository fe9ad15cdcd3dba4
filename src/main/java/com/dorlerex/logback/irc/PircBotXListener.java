package com.dorlerex.logback.irc;

import org.pircbotx.PircBotX;
import org.pircbotx.hooks.ListenerAdapter;
import org.pircbotx.hooks.events.JoinEvent;

/**
 * Wakes the appender's processing thread once the bot has joined the configured channel.
 */
class PircBotXListener extends ListenerAdapter<PircBotX> {

    private final IrcAppender appender;

    PircBotXListener(IrcAppender appender) {
        this.appender = appender;
    }

    @Override
    public void onJoin(JoinEvent<PircBotX> event) {
        // we are only waiting for our channel:
        if (event.getChannel().getName().equals(appender.getChannel())) {
            // notifyAll requires holding the same appender monitor the processing thread waits on.
            synchronized (appender) {
                // wake the processing thread waiting for the connection
                appender.notifyAll();
            }
        }
    }
}

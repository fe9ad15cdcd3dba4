/*
 * Operations the appender needs from an IRC bot; DynamicPircBotXProxy forwards them to
 * StaticPircBotXProxy, which drives PircBotX.
 */
package com.dorlerex.logback.irc;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.util.concurrent.BlockingQueue;

public interface PircBotXProxy {

    boolean isConnected();
    
    void quit();
    
    void start();
    
    void processLoggingEvents(BlockingQueue<ILoggingEvent> loggingEvents) throws InterruptedException;
}

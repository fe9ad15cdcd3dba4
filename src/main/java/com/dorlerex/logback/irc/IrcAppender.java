/*
 * Logback appender that sends formatted log events to an IRC channel. append() only puts events
 * into a bounded queue. A daemon thread started by start() creates the PircBotX proxy and waits on
 * this appender's monitor until the bot has joined its channel; PircBotXListener wakes it with
 * notifyAll on that same monitor. The thread then drains the queue. stop() marks the appender
 * stopped before it interrupts and joins that thread and quits IRC. Setters must be called before
 * start(), which reads them.
 */
package com.dorlerex.logback.irc;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class IrcAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

    //Injected:
    private String server;

    private String channel;

    private String nick = "Logback";

    private String pattern;

    /**
     * Capacity of the event queue; events that arrive while it is full are dropped with a warning
     * instead of blocking the logging caller.
     */
    private int loggingQueueSize = 64;

    // Constructed:
    private PatternLayout patternLayout;

    /**
     * Assigned on the processing thread, not in start(); stop() reads it after join(), which makes
     * that write visible.
     */
    private PircBotXProxy pircbotxProxy;
    
    private BlockingQueue<ILoggingEvent> loggingEvents;
    
    private Thread pircBotXProcessingThread;
    
    @Override
    public void start() {
        // Every check runs, so each bad setting is reported rather than only the first, and the
        // appender starts only if none failed.
        boolean error = false;
        if(server == null || server.trim().isEmpty()) {
            addError("Illegal server for IRC: " + server);
            error = true;
        }
        if(channel == null || channel.trim().isEmpty()) {
            addError("Illegal channel for IRC: " + channel);
            error = true;
        }
        if(nick == null || nick.trim().isEmpty()) {
            addError("Illegal nick for IRC: " + nick);
            error = true;
        }
        if(loggingQueueSize < 1) {
            addError("loggingQueueSize is less than one.");
            error = true;
        }
        
        // Construct fields
        patternLayout = new PatternLayout();
        // The layout is built even when a setting is invalid, so getPatternLayout() returns it
        // after any start() call, but it is started only when the settings are valid.
        patternLayout.setContext(context);
        patternLayout.setPattern(pattern);
        
        if(!error) {
            // Created before the thread starts and before super.start(), so neither append() nor
            // the thread sees a null queue.
            loggingEvents = new LinkedBlockingQueue<>(loggingQueueSize);
            patternLayout.start();
            initProcessingThread();
            super.start();
        }
    }

    @Override
    public void stop() {
        // nothing to tear down if start() failed or never ran
        if (!isStarted()) {
            return;
        }
        super.stop();
        
        // super.stop() comes first so the thread's isStarted() loop ends; the interrupt wakes it
        // from sleep(), wait() or take().
        pircBotXProcessingThread.interrupt();
        try {
            pircBotXProcessingThread.join();
        } catch (InterruptedException ex) {
            addInfo("Failed to wait for the processing thread to exit", ex);
        }
        
        pircbotxProxy.quit();        
        patternLayout.stop();
    }

    @Override
    protected void append(ILoggingEvent event) {
        String loggerName = event.getLoggerName();
        // skip events from this appender and from PircBotX to avoid feedback loops
        if (loggerName != null && (loggerName.startsWith("com.dorlerex.logback.irc")
                || loggerName.startsWith("org.pircbotx"))) {
            return;
        }
        // offer() never blocks; with the default size of 64, an event arriving while 64 are still
        // pending is dropped.
        if (!loggingEvents.offer(event)) {
            addWarn("Unable to queue more entires to log to IRC!");
        }
    }
    
    private void initProcessingThread() {
        pircBotXProcessingThread = new Thread() {
            @Override
            public void run() {
                try {
                    // An interrupt during this delay comes from stop(): it logs a warning, and the bot
                    // is not started below.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    addWarn("Failed to sleep. Logging might not work correctly.", ex);
                }
                // Delay pircBotX init until thread run time.
                pircbotxProxy = new DynamicPircBotXProxy(IrcAppender.this);
                if (isStarted()) {
                    pircbotxProxy.start();
                }
                try {
                    // IrcAppender still started?
                    while (isStarted()) {                          
                        // synchronize to ensure onJoin won't happen before wait()
                        synchronized(IrcAppender.this) {
                            // Re-checked after every wake-up, because wait() can return spuriously.
                            while(!pircbotxProxy.isConnected()) {
                                // onJoin will wake this up.
                                IrcAppender.this.wait();
                            }
                        }
                        // Returns once the bot is no longer in its channel, so the outer loop
                        // waits for the next join before draining again.
                        pircbotxProxy.processLoggingEvents(loggingEvents);
                    }
                } catch (InterruptedException ex) {
                    addInfo("Aborting the logging events processing thread.", ex);
                }
            }
            
        };
        // As a daemon, this thread does not keep the JVM running if stop() is never called.
        pircBotXProcessingThread.setDaemon(true);
        pircBotXProcessingThread.start();
    }
    
    public void setServer(String server) {
        this.server = server;
    }
    
    public void setChannel(String channel) {
        this.channel = channel;
    }
    
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
    
    public String getChannel() {
        return channel;
    }

    public String getServer() {
        return server;
    }
    
    public void setNick(String nick) {
        this.nick = nick;
    }
    
    public String getNick() {
        return nick;
    }
    
    public PatternLayout getPatternLayout() {
        return patternLayout;
    }
    
    public void setLoggingQueueSize(int loggingQueueSize) {
        this.loggingQueueSize = loggingQueueSize;
    }
}

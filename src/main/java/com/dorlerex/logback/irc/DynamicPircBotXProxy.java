/*
 * Loads StaticPircBotXProxy by name, builds it with the appender, and forwards each PircBotXProxy
 * call to that instance through reflection, so nothing here refers to PircBotX types at compile
 * time. Calls without arguments share one helper that looks the method up by name on each call.
 * processLoggingEvents has its own path so it can pass the queue and let an interrupt through as
 * the checked exception it declares. Any reflective failure ends as a RuntimeException.
 */
package com.dorlerex.logback.irc;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.BlockingQueue;

/**
 * Proxies PircBotX to remove PircBotX as an explicit dependency of this library.
 *
 */
public class DynamicPircBotXProxy implements PircBotXProxy {

    private Class<PircBotXProxy> klass;

    private PircBotXProxy pircbotXProxy;

    public DynamicPircBotXProxy(IrcAppender appender) {
        try {
            klass = (Class<PircBotXProxy>) Class.forName("com.dorlerex.logback.irc.StaticPircBotXProxy");
            // Needs a public constructor taking exactly an IrcAppender; an exception thrown inside
            // it arrives as InvocationTargetException and is rethrown wrapped.
            pircbotXProxy = klass.getConstructor(IrcAppender.class).newInstance(appender);
        } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | ClassNotFoundException ex) {
            throw new RuntimeException("Fatal error", ex);
        }
    }

    @Override
    public void start() {
        invokePircBotXProxy("start");
    }

    @Override
    public boolean isConnected() {
        return (boolean) invokePircBotXProxy("isConnected");
    }

    @Override
    public void quit() {
        invokePircBotXProxy("quit");
    }

    @Override
    public void processLoggingEvents(BlockingQueue<ILoggingEvent> loggingEvents) throws InterruptedException {
        try {
            // The parameter type must be given to find this method. Anything the target throws
            // comes back inside InvocationTargetException: an InterruptedException is rethrown as
            // itself, anything else as RuntimeException.
            klass.getMethod("processLoggingEvents", BlockingQueue.class)
                    .invoke(pircbotXProxy, loggingEvents);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            if (ex.getCause() instanceof InterruptedException) {
                throw (InterruptedException) ex.getCause();
            }
            throw new RuntimeException("Fatal error", ex);
        }
    }

    /**
     * Resolves only public no-argument methods; the target's return value comes back as an Object,
     * which is null for void methods such as start and quit.
     */
    private Object invokePircBotXProxy(String method) {
        try {
            return klass.getMethod(method).invoke(pircbotXProxy);
        } catch (NoSuchMethodException | SecurityException | IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
            throw new RuntimeException("Fatal error", ex);
        }
    }
}

/*
 * Runs the IRC appender inside Logback, built from inline XML, and checks what a separate
 * raw-socket client sees in the same channel. Each test creates its client first, so that the
 * client is already in the channel before the appender joins. A daemon thread feeds every received
 * line into a queue, and next() scans that queue for a given command. Every context built by
 * configure is recorded, so the @After method stops each one, including those from a test that
 * failed halfway.
 */
package com.dorlerex.logback.irc;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.status.Status;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the appender inside Logback, configured from XML, against the ngircd that .ci/run starts on
 * localhost:6667, with a plain IRC client in each test's own channel recording what arrives.
 */
public class IrcAppenderTest {

    /**
     * Without this list, appenders from earlier tests would keep their connections and threads
     * alive into later tests.
     */
    private final List<LoggerContext> contexts = new ArrayList<>();

    @After
    public void stopContexts() {
        contexts.forEach(LoggerContext::stop);
    }

    @Test
    public void forwardsEventsLoggedBeforeTheJoinOneMessagePerLine() throws Exception {
        IrcClient client = new IrcClient("#forward");
        Logger logger = configure(in("#forward") + "<pattern>%level %msg%n</pattern>").getLogger("app");
        logger.info("one");
        logger.info("two");
        // Only the non-blank lines of a multi-line message arrive, one PRIVMSG each, with their
        // surrounding spaces gone and the level prefix only on the first.
        logger.info("first line\n   \n  second line  ");
        // The appender's JOIN comes before any PRIVMSG, so these events were held until the join
        // and then sent in the order they were logged.
        assertEquals(":#forward", client.next("JOIN"));
        assertEquals("#forward :INFO one", client.next("PRIVMSG"));
        assertEquals("#forward :INFO two", client.next("PRIVMSG"));
        assertEquals("#forward :INFO first line", client.next("PRIVMSG"));
        assertEquals("#forward :second line", client.next("PRIVMSG"));
    }

    @Test
    public void dropsEventsFromItsOwnAndPircBotXLoggers() throws Exception {
        IrcClient client = new IrcClient("#guard");
        LoggerContext context = configure(in("#guard") + "<pattern>%logger %msg</pattern>");
        context.getLogger("com.dorlerex.logback.irc.Any").info("own");
        context.getLogger("org.pircbotx.Any").info("bot");
        context.getLogger("app").info("sent");
        // The first PRIVMSG is already the "app" event, so the two events before it never reached
        // the channel.
        assertEquals("#guard :app sent", client.next("PRIVMSG"));
    }

    @Test
    public void badSettingsAreReportedTogetherAndLeaveTheAppenderStopped() throws Exception {
        LoggerContext context = configure("<pattern>%msg</pattern>");
        // With neither server nor channel set, a single start reports both problems, in this
        // order.
        assertEquals(Arrays.asList("Illegal server for IRC: null", "Illegal channel for IRC: null"),
                messages(context, Status.ERROR));
        assertFalse(context.getLogger("ROOT").getAppender("IRC").isStarted());

        context = configure(in("#bad") + "<loggingQueueSize>0</loggingQueueSize>");
        assertEquals(Collections.singletonList("loggingQueueSize is less than one."), messages(context, Status.ERROR));
        assertFalse(context.getLogger("ROOT").getAppender("IRC").isStarted());

        IrcAppender appender = new IrcAppender();
        appender.setContext(context);
        appender.setServer("localhost");
        appender.setChannel("#bad");
        appender.setNick(" ");
        appender.start();
        // The message ends in two spaces: one from the message text and one that is the rejected
        // nick itself.
        assertTrue(messages(context, Status.ERROR).contains("Illegal nick for IRC:  "));
        assertFalse(appender.isStarted());
    }

    @Test
    public void keepsAtMostLoggingQueueSizeEventsUntilTheJoin() throws Exception {
        IrcClient client = new IrcClient("#bound");
        // With a queue of one, "kept" fills it before the join, and each of the next two events
        // adds one WARN, which is exactly the two copies expected below.
        LoggerContext context = configure(in("#bound") + "<pattern>%msg</pattern><loggingQueueSize>1</loggingQueueSize>");
        Logger logger = context.getLogger("app");
        logger.info("kept");
        logger.info("dropped");
        logger.info("dropped too");
        assertEquals("#bound :kept", client.next("PRIVMSG"));
        // Once the queue has drained after the join, logging is accepted again.
        logger.info("next");
        assertEquals("#bound :next", client.next("PRIVMSG"));
        assertEquals(Collections.nCopies(2, "Unable to queue more entires to log to IRC!"), messages(context, Status.WARN));
    }

    @Test
    public void stoppingTheContextEndsTheThreadQuietlyAndQuits() throws Exception {
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
        // Catches anything the appender's thread throws while it stops. The handler is reset in
        // finally so that other tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> uncaught.add(ex));
        try {
            IrcClient client = new IrcClient("#stop");
            LoggerContext context = configure(in("#stop") + "<pattern>%msg</pattern>");
            context.getLogger("app").info("before stop");
            assertEquals("#stop :before stop", client.next("PRIVMSG"));
            context.stop();
            assertNotNull(client.next("QUIT"));
            assertTrue(messages(context, Status.INFO).contains("Aborting the logging events processing thread."));
            assertEquals(Collections.emptyList(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void reconnectsAndRejoinsAfterAKill() throws Exception {
        IrcClient client = new IrcClient("#rejoin");
        // KILL needs operator rights; 381 is the IRC reply that confirms them.
        client.send("OPER oper oper");
        client.next("381");
        Logger logger = configure(in("#rejoin") + "<pattern>%msg</pattern>").getLogger("app");
        assertEquals(":#rejoin", client.next("JOIN"));
        // "brejoin" is the nick that in("#rejoin") gives the appender.
        client.send("KILL brejoin :test");
        client.next("QUIT");
        assertEquals(":#rejoin", client.next("JOIN"));
        logger.info("after kill");
        assertEquals("#rejoin :after kill", client.next("PRIVMSG"));
    }

    @Test
    public void aFailedConnectionIsReportedWithoutThrowing() throws Exception {
        // The connection is expected to fail here; the loop below waits up to 100 × 100 ms for the
        // ERROR status to appear.
        LoggerContext context = configure("<server>127.0.0.2</server><channel>#fail</channel><pattern>%msg</pattern>");
        context.getLogger("app").info("never sent");
        for (int i = 0; i < 100 && messages(context, Status.ERROR).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(Collections.singletonList("Failed to start PircBotX"), messages(context, Status.ERROR));
        context.stop();
    }

    /** Settings for the server on localhost, this channel, and a nick of its own. */
    private static String in(String channel) {
        // For "#forward" this gives nick "bforward", while IrcClient uses "cforward", so the
        // appender and the client never clash on a nick.
        return "<server>localhost</server><channel>" + channel + "</channel><nick>b" + channel.substring(1) + "</nick>";
    }

    private LoggerContext configure(String settings) throws JoranException {
        LoggerContext context = new LoggerContext();
        contexts.add(context);
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        // Wraps the settings in an appender named IRC attached to root at INFO; doConfigure also
        // starts the appender, which is why start-up errors can be read right after this returns.
        configurator.doConfigure(new ByteArrayInputStream(("<configuration><appender name=\"IRC\" "
                + "class=\"com.dorlerex.logback.irc.IrcAppender\">" + settings + "</appender>"
                + "<root level=\"INFO\"><appender-ref ref=\"IRC\"/></root></configuration>").getBytes()));
        return context;
    }

    private static List<String> messages(LoggerContext context, int level) {
        // Statuses are matched on exactly this level, from a snapshot of the list taken at call
        // time.
        return context.getStatusManager().getCopyOfStatusList().stream()
                .filter(status -> status.getLevel() == level).map(Status::getMessage).collect(Collectors.toList());
    }

    /** A plain IRC client that joins one channel and records every line it receives. */
    private static class IrcClient {

        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        private final PrintWriter out;

        IrcClient(String channel) throws IOException, InterruptedException {
            Socket socket = new Socket("localhost", 6667);
            out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // The thread is a daemon so that a socket still open at the end does not keep the JVM
            // running; the queue is unbounded, so no line is ever dropped.
            Thread reader = new Thread(() -> in.lines().forEach(lines::add));
            reader.setDaemon(true);
            reader.start();
            String nick = "c" + channel.substring(1);
            send("NICK " + nick);
            send("USER " + nick + " 0 * :test client");
            send("JOIN " + channel);
            // The constructor returns only after the server echoes this client's own JOIN, so the
            // client is in the channel before the appender.
            next("JOIN");
        }

        void send(String line) {
            // IRC lines end in CRLF, and the auto-flush set on this writer applies only to
            // println, so the flush is done here explicitly.
            out.print(line + "\r\n");
            out.flush();
        }

        /** The rest of the next line with this command, after skipping the lines of other commands. */
        String next(String command) throws InterruptedException {
            String line;
            do {
                // A 20-second wait with no line fails the test with the name of the command that
                // never arrived.
                line = lines.poll(20, TimeUnit.SECONDS);
                assertNotNull("no " + command + " arrived", line);
            } while (!line.startsWith(":") || !line.contains(" " + command + " "));
            // For ":bforward!u@h PRIVMSG #forward :INFO one" with command "PRIVMSG", this skips
            // the space, the 7 letters and the trailing space, returning "#forward :INFO one".
            return line.substring(line.indexOf(" " + command + " ") + command.length() + 2);
        }
    }
}

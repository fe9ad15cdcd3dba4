import ch.qos.logback.classic.LoggerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each command-line argument as one INFO event through the appender that
 * logback-example.xml configures, waits for them to be sent, then stops Logback so the bot quits.
 */
public class IrcExample {

    public static void main(String[] args) throws InterruptedException {
        Logger logger = LoggerFactory.getLogger("example");
        for (String arg : args) {
            logger.info(arg);
        }
        // The bot joins about a second after start; then WHO, MODE and each event take a second.
        Thread.sleep(5000 + 1000L * args.length);
        ((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
        // The bot's threads are daemons: give it a second to see the server close the connection,
        // or PircBotX's shutdown hook sends a second QUIT on the closing socket as the JVM exits.
        Thread.sleep(1000);
    }
}

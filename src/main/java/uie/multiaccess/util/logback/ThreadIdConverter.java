/*
 * Logback converter that prints the id of the thread running the conversion, ignoring the event's
 * own data.
 */
package uie.multiaccess.util.logback;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

public class ThreadIdConverter extends ClassicConverter {

  @Override
  public String convert(ILoggingEvent event) {
    return Long.toString(Thread.currentThread().getId());
  }

}

package com.zalviren.cover.commons.timing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.commons.reflect.TimingEntry;
import java.util.Arrays;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class TimingTest {

  /** A series recorded on the service side, sent as JSON text and read back by the client. */
  @Test
  void recordedSeriesReadsBackFromJson() throws Exception {
    TimeSeriesBuilder builder = new TimeSeriesBuilder("CSD");
    try (SegmentScope total = new SegmentScope(builder.getTotal2())) {
      try (SegmentScope gc = new SegmentScope(builder.startSegment("gc"))) {
        Thread.sleep(2);
      }
      builder.startSegment("gt");
    }
    TimeSeries sent = new TimeSeries(builder);
    String text = sent.toJson().toJSONString();

    Timing read = TimingReader.read((JSONObject) new JSONParser().parse(text));

    assertEquals(sent, read);
    assertEquals("CSD", read.tag());
    assertEquals(Arrays.asList("gc", "gt"), read.entries().stream().map(TimingEntry::tag).toList());
    assertEquals(sent.getTotalDuration(), read.rootEntry().value());
    assertEquals(read.entries().get(0).value(), read.totalEntry().value());
  }

  @Test
  void entriesSumToRootWhenNoTotalIsGiven() {
    Timing timing =
        new TimingReader("DFL-TL", Arrays.asList(new TimingEntry("ea", 3_000_000L), new TimingEntry("b", 2_000_000L)));
    assertEquals(5, timing.rootEntry().duration(java.util.concurrent.TimeUnit.MILLISECONDS));
  }

  @Test
  void repeatedEntryIsRefused() {
    assertThrows(
        IllegalArgumentException.class,
        () -> new TimingReader("T", 1L, Arrays.asList(new TimingEntry("a", 1), new TimingEntry("a", 2))));
  }
}

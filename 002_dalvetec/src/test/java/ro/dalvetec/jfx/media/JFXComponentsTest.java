/*
 * Runs the JavaFX media players, browser and help presenter embedded in one Swing frame, as the
 * editor does. show puts a component's Swing view into the shared frame on the event thread; onFx
 * runs a callable on the JavaFX thread and waits for its result; waitFor polls a condition on that
 * thread until it holds or 20 seconds pass. Media files are made in a temporary directory by the
 * ffmpeg command and javax.sound, and pages are written there as files. The player tests follow
 * one lifecycle through play: show, play, deactivate to pause, dispose.
 */
package ro.dalvetec.jfx.media;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.media.MediaPlayer.Status;
import javafx.scene.media.MediaView;
import javafx.scene.web.WebEngine;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ro.dalvetec.exml.componentinfo.help.JFXHelpPresenter;
import ro.dalvetec.jfx.JFXException;
import ro.dalvetec.jfx.JFXUtil;
import ro.dalvetec.jfx.media.browser.BrowserEventHandler;
import ro.dalvetec.jfx.media.browser.IWebEngine;
import ro.dalvetec.jfx.media.player.AbstractMediaPlayer;
import ro.dalvetec.jfx.media.player.AbstractMediaPlayerComponent;
import ro.dalvetec.jfx.media.util.JFXComponentsInternalUtils;

/**
 * The JavaFX components used from Swing, as the editor uses them. Needs a display (xvfb-run) and a sound device.
 */
public class JFXComponentsTest {

  private static JFrame frame;

  private static File dir;

  @BeforeClass
  public static void openFrame() throws Exception {
    // One temporary directory per run holds every generated media file and page.
    dir = Files.createTempDirectory("jfx").toFile();
    // JavaFX is prepared once for the class, before the frame is shown on the event thread.
    JFXUtil.preloadJavaFx();
    SwingUtilities.invokeAndWait(() -> {
      frame = new JFrame("JFX components");
      frame.setSize(400, 400);
      frame.setVisible(true);
    });
  }

  @AfterClass
  public static void closeFrame() throws Exception {
    // Swing objects are created and disposed on the event thread only.
    SwingUtilities.invokeAndWait(frame::dispose);
  }

  /** Shows the component in the frame, as the editor embeds it. */
  private static JComponent show(JFXComponent component) throws Exception {
    // A one-element array lets the event-thread lambda hand its result out, since a lambda cannot
    // assign a local.
    JComponent[] swing = new JComponent[1];
    SwingUtilities.invokeAndWait(() -> {
      // The 320 by 240 allocation is what the video test expects back as the media view's fit
      // width.
      swing[0] = component.getSwingComponent(new Rectangle(0, 0, 320, 240));
      // The frame is emptied first, so each test's component replaces the one before in the shared
      // frame.
      frame.getContentPane().removeAll();
      frame.getContentPane().add(swing[0]);
      frame.validate();
    });
    return swing[0];
  }

  /**
   * The task runs through Platform.runLater; get waits at most 20 seconds and then throws
   * TimeoutException, and an exception from the callable comes back wrapped in ExecutionException.
   */
  static <T> T onFx(Callable<T> callable) throws Exception {
    FutureTask<T> task = new FutureTask<>(callable);
    Platform.runLater(task);
    return task.get(20, TimeUnit.SECONDS);
  }

  /**
   * The condition is checked on the JavaFX thread because most read JavaFX state; it is retried
   * every 100 ms, and the assertion fails with "Timed out" once the 20 second deadline passes.
   */
  static void waitFor(BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!onFx(condition::getAsBoolean)) {
      assertTrue("Timed out", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  private static File ffmpeg(String name, String... args) throws Exception {
    File file = new File(dir, name);
    // -y overwrites an earlier file and -loglevel error keeps output short; the output path goes
    // last and exit code 0 is required, so ffmpeg must be on the PATH.
    List<String> command = new java.util.ArrayList<>(List.of("ffmpeg", "-loglevel", "error", "-y"));
    command.addAll(List.of(args));
    command.add(file.getPath());
    assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    return file;
  }

  /** Plays the file in the component, pauses it when deactivated, and disposes it. */
  private static AbstractMediaPlayer play(JFXComponent component) throws Exception {
    JComponent panel = show(component);
    AbstractMediaPlayerComponent mediaComponent = (AbstractMediaPlayerComponent) component;
    // The JavaFX player is made after the component is shown, so the test waits until it exists.
    waitFor(() -> mediaComponent.getFxPlayerForTest() != null);
    AbstractMediaPlayer player = mediaComponent.getFxPlayerForTest();
    // The button starts as Play; firing it calls play because the status is not yet PLAYING.
    onFx(() -> { ((Button) player.getPlayerView().lookup(".button")).fire(); return null; });
    waitFor(() -> player.getMediaPlayer().getStatus() == Status.PLAYING);
    // Deactivating is expected to pause playback, not stop it.
    component.deactivate();
    waitFor(() -> player.getMediaPlayer().getStatus() == Status.PAUSED);
    // The panel answers input method requests while alive and null after dispose, which the test
    // takes as the sign that the panel was closed.
    assertNotNull(panel.getInputMethodRequests());
    component.dispose();
    waitFor(() -> player.getMediaPlayer().getStatus() == Status.DISPOSED);
    assertNull(panel.getInputMethodRequests());
    return player;
  }

  @Test
  public void videoPlayer() throws Exception {
    // A 3 second, 160 by 120, 10 frames per second H.264 test pattern in yuv420p.
    File mp4 = ffmpeg("video.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "3",
        "-c:v", "libx264", "-pix_fmt", "yuv420p");
    AbstractMediaPlayer player = play(JFXComponentFactory.createVideoPlayer(mp4.toURI().toURL(), null));
    MediaView view = (MediaView) player.getPlayerView().getCenter();
    assertSame(player.getMediaPlayer(), view.getMediaPlayer());
    // The fit width of 320 comes from the allocation in show, while the media keeps its own width
    // of 160.
    assertEquals(320, view.getFitWidth(), 0);
    assertEquals(160, player.getMediaPlayer().getMedia().getWidth());
  }

  @Test
  public void audioPlayer() throws Exception {
    // Half an hour of a tone: the null sound device takes the samples as fast as they come.
    byte[] tone = new byte[8000 * 1800];
    for (int i = 0; i < tone.length; i++) {
      tone[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000));
    }
    File wav = new File(dir, "tone.wav");
    // 8000 Hz, 8 bits, mono, unsigned, little-endian, matching the samples above.
    AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone), format, tone.length),
        AudioFileFormat.Type.WAVE, wav);
    AbstractMediaPlayer player = play(JFXComponentFactory.createAudioPlayer(wav.toURI().toURL(), null));
    // The audio player sets no center node, only the controls at the bottom.
    assertNull(player.getPlayerView().getCenter());
    assertEquals(60, player.getPlayerView().getPrefHeight(), 0);
  }

  @Test
  public void missingMediaShowsTheErrorScene() throws Exception {
    // Handlers add from the JavaFX thread while the test thread reads, so a thread-safe list is
    // used.
    List<String> errors = new CopyOnWriteArrayList<>();
    File missing = new File(dir, "missing.mp4");
    JComponent panel = show(JFXComponentFactory.createVideoPlayer(missing.toURI().toURL(), errors::add));
    waitFor(() -> !errors.isEmpty());
    Node root = onFx(() -> ((ClosableJFXPanel) panel).getScene().getRoot());
    Label label = (Label) root.lookup(".label");
    // The error scene's label shows the same message that was passed to the error handler, and it
    // names the missing file.
    assertEquals(errors.get(0), label.getText());
    assertTrue(label.getText(), label.getText().contains("missing.mp4"));
    ImageView icon = (ImageView) root.lookup(".image-view");
    assertTrue(icon.getImage().getUrl().endsWith("/images/Embed_Failed.png"));
    // isError false means the error icon was found and loaded from the resources.
    assertFalse(icon.getImage().isError());
  }

  @Test
  public void browser() throws Exception {
    File page = new File(dir, "page.html");
    // onload alerts javaValue, which exists only if pageAboutToLoad set it before the load
    // handlers ran; list returns a script array holding that value; click follows the link to a
    // file that does not exist.
    Files.writeString(page.toPath(), "<html><body onload='alert(javaValue)'><a id='link' href='missing.html'>Next</a><script>"
        + "function twice(x) { return x * 2; } function list() { return [1, 'two', javaValue]; }"
        + "function click() { document.getElementById('link').click(); }</script></body></html>");
    List<String> events = new CopyOnWriteArrayList<>();
    IWebEngine[] loaded = new IWebEngine[1];
    JFXComponent browser = JFXComponentFactory.createBrowser(page.toURI().toURL(), new BrowserEventHandler() {
      public void hyperlink(String hyperlink) { events.add("hyperlink " + hyperlink); }
      public void alert(String message) { events.add("alert " + message); }
      public void error(String message, Throwable anyException) { events.add("error " + message); }
      public void pageAboutToLoad(IWebEngine webEngine) {
        events.add("aboutToLoad");
        try {
          webEngine.setMember("javaValue", "three");
        } catch (JFXException e) {
          events.add("error " + e);
        }
      }
      public void pageLoaded(IWebEngine webEngine) {
        events.add("loaded");
        // Only the first loaded page's engine is kept; loads after the link click are ignored.
        if (loaded[0] == null) {
          loaded[0] = webEngine;
        }
      }
    });
    show(browser);
    waitFor(() -> loaded[0] != null);
    // The document appears before onload runs and the load state reaches SUCCEEDED after it,
    // giving this order.
    assertEquals(List.of("aboutToLoad", "alert three", "loaded"), events);
    IWebEngine engine = loaded[0];
    // The script result arrives as a Number: 21 times 2 is 42.
    assertEquals(42, ((Number) onFx(() -> engine.call("twice", 21))).intValue());
    // The script array is read through its length and slots into {1, "two", "three"}.
    assertArrayEquals(new Object[] {1, "two", "three"}, onFx(() -> engine.convertToArray(engine.call("list"))));
    onFx(() -> engine.call("alert", "Hello"));
    // The first three events are the load events above, so this alert is the fourth.
    assertEquals("alert Hello", events.get(3));

    onFx(() -> engine.call("click"));
    String missing = new File(dir, "missing.html").toURI().toURL().toString().replace("file:/", "file:///");
    assertEquals("hyperlink " + missing, events.get(4));
    // Following the link to the missing page then ends in an error event.
    waitFor(() -> events.stream().anyMatch(event -> event.startsWith("error ")));
    browser.dispose();
  }

  @Test
  public void helpPresenter() throws Exception {
    File page = new File(dir, "topic.html");
    Files.writeString(page.toPath(), "<html><body>Topic</body></html>");
    String url = page.toURI().toURL().toString();
    // Its connection check returns true, and its proxy handler fails the test if it is ever
    // called.
    JFXHelpPresenter online = new JFXHelpPresenter(id -> url, () -> true, () -> fail(),
        "Unable to connect to {0}", "No network.", "Proxy settings", 1);
    SwingUtilities.invokeAndWait(() -> online.setCurrentPageID("topic"));
    waitFor(() -> online.getFXBrowserForTests() != null
        && url.replace("file:/", "file:///").equals(online.getFXBrowserForTests().getEngine().getLocation()));
    assertEquals("topic", online.getCurrentPageID());

    int[] proxyOpened = new int[1];
    // Its connection check returns false, so the message page is shown instead of the topic, and
    // its proxy handler counts calls.
    JFXHelpPresenter offline = new JFXHelpPresenter(id -> url, () -> false, () -> proxyOpened[0]++,
        "Unable to connect to {0}", "No network.", "Proxy settings", 1);
    SwingUtilities.invokeAndWait(() -> offline.setCurrentPageID("topic"));
    // The message page is ready once its setProxy script function exists.
    waitFor(() -> offline.getFXBrowserForTests() != null && offline.getFXBrowserForTests().getEngine().getDocument() != null
        && "function".equals(offline.getFXBrowserForTests().getEngine().executeScript("typeof setProxy")));
    WebEngine engine = offline.getFXBrowserForTests().getEngine();
    String text = (String) onFx(() -> engine.executeScript("document.body.textContent"));
    assertTrue(text, text.contains("Unable to connect to  " + url) && text.contains("No network.")
        && text.contains("Proxy settings"));
    // A second message page, then a garbage collection: one click still opens the settings once.
    Object firstPage = onFx(engine::getDocument);
    SwingUtilities.invokeAndWait(() -> offline.setCurrentPageID("topic"));
    // Waits for a new document, distinct from the first message page, with setProxy defined again.
    waitFor(() -> engine.getDocument() != firstPage && engine.getDocument() != null
        && "function".equals(engine.executeScript("typeof setProxy")));
    // Collecting garbage before the click shows whether the Java callback is still reachable from
    // the page.
    System.gc();
    onFx(() -> engine.executeScript("document.getElementById('oxygen_set_proxy').click()"));
    assertEquals(1, proxyOpened[0]);
  }

  @Test
  public void jfxUtil() throws Exception {
    assertTrue(JFXUtil.isJavaFXAvailable());
    JFXUtil.lazyInitJFXIfAvailableAndNotInitialized();
    // With implicit exit off, the JavaFX runtime keeps running after its last window closes.
    assertFalse(Platform.isImplicitExit());
    Label label = (Label) onFx(() -> JFXUtil.createErrorScene("Cannot play").getRoot().lookup(".label"));
    assertEquals("Cannot play", label.getText());

    List<String> order = new CopyOnWriteArrayList<>();
    // Called on the JavaFX thread, runNowOrLater runs at once, so "now" comes before "after";
    // called from the test thread it is posted, so "caller" comes before "later".
    onFx(() -> {
      JFXUtil.runNowOrLater(() -> order.add("now"));
      order.add("after");
      return null;
    });
    JFXUtil.runNowOrLater(() -> order.add("later"));
    order.add("caller");
    // The posted task may still be pending, so the test waits until all four entries are in.
    waitFor(() -> order.size() == 4);
    assertEquals(List.of("now", "after", "caller", "later"), order);
  }

  @Test
  public void internalUtils() throws Exception {
    Logger logger = Logger.getLogger(JFXComponentsInternalUtils.class.getName());
    List<Object> logged = new CopyOnWriteArrayList<>();
    // The appender keeps only messages of level ERROR or higher; starting and stopping the pulse
    // timer must log none.
    NullAppender appender = new NullAppender() {
      @Override
      public void doAppend(org.apache.log4j.spi.LoggingEvent event) {
        if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
          logged.add(event.getMessage());
        }
      }
    };
    logger.addAppender(appender);
    try {
      onFx(() -> {
        WebEngine engine = new WebEngine();
        JFXComponentsInternalUtils.startJavaFxPulseTimer(engine);
        JFXComponentsInternalUtils.stopJavaFxPulseTimer(engine);
        return null;
      });
    } finally {
      // Removed in finally so the appender never stays on the logger after this test.
      logger.removeAppender(appender);
    }
    assertEquals(List.of(), logged);
    // The dump is expected to name both the calling thread and the JavaFX application thread.
    String dump = JFXComponentsInternalUtils.dumpThreads(Thread.currentThread());
    assertTrue(dump, dump.contains("Thread \"" + Thread.currentThread().getName() + "\""));
    assertTrue(dump, dump.contains("Thread \"JavaFX Application Thread\""));
  }
}

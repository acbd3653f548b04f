package device;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Part of the device stand-in: runs the league-server stand-in (server.LeagueServer) as its own
 * process on 127.0.0.1 and moves its clock on with the phone's.
 */
public final class Server implements AutoCloseable {
  public final int port;
  private Process process;
  private Writer clock;
  private BufferedReader replies;

  private Server(int port) throws Exception { this.port = port; launch(); }

  public static Server start() throws Exception { int port; try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); } return new Server(port); }

  public String url() { return "http://127.0.0.1:" + port; }

  private void launch() throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "server.LeagueServer", String.valueOf(port))
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    clock = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    replies = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    String line = replies.readLine();
    if (line == null || !line.startsWith("ready")) throw new IllegalStateException("The league-server stand-in did not start");
  }

  /** The world's clock moves on: the server's duel clocks and dates follow (a stopped server has none). */
  public void advance(double seconds) { if (!process.isAlive()) return; try { clock.write("wait " + seconds + "\n"); clock.flush(); replies.readLine(); } catch (Exception e) { throw new IllegalStateException(e); } }

  /** A new server process on the same port: it starts from the seed and knows no session. */
  public void restart() throws Exception {
    close();
    for (int i = 0; i < 50; i++) { try (ServerSocket probe = new ServerSocket(port, 1, java.net.InetAddress.getByName("127.0.0.1"))) { break; } catch (Exception busy) { Thread.sleep(100); } }
    launch();
  }

  @Override public void close() throws Exception { clock.close(); process.waitFor(); }
}

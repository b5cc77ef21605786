// Stand-in for IAIK's iaik.utils.SmtpMailer: called members only, written from the callers; a plain SMTP client (RFC 5321) on port 25.
package iaik.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SmtpMailer {
  private final String server;
  private String from;
  private final List<String> to = new ArrayList<>(), cc = new ArrayList<>(), bcc = new ArrayList<>();
  private final List<String> fields = new ArrayList<>();
  private String text = "";

  public SmtpMailer(String server) {
    this.server = server;
  }

  private static String address(String address, String name) {
    return name == null || name.isEmpty() ? "<" + address + ">" : "\"" + name + "\" <" + address + ">";
  }

  public void setFrom(String address, String name) {
    from = address(address, name);
  }

  public void addTo(String address, String name) {
    to.add(address(address, name));
  }

  public void addCc(String address, String name) {
    cc.add(address(address, name));
  }

  public void addBcc(String address, String name) {
    bcc.add(address(address, name));
  }

  /** A header line written as given (e.g. "MIME-Version: 1.0"). */
  public void addAdditionalField(String field) {
    fields.add(field);
  }

  public void setText(String text) {
    this.text = text;
  }

  /** Writes the body (the text set). */
  public void writeBody(PrintWriter out) {
    out.print(text.replace("\r\n", "\n").replace("\n", "\r\n"));
    out.flush();
  }

  private static String envelope(String a) {
    return a.substring(a.lastIndexOf('<'));
  }

  private static void expect(BufferedReader in, char code) throws IOException {
    String line;
    do {
      line = in.readLine();
      if (line == null) throw new SmtpException("Connection closed");
    } while (line.length() > 3 && line.charAt(3) == '-');
    if (line.charAt(0) != code) throw new SmtpException("SMTP error: " + line);
  }

  public boolean sendMail() throws SmtpException {
    if (from == null || to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) throw new SmtpException("Sender and recipient required");
    try (Socket s = new Socket(server, 25)) {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
      PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1));
      expect(in, '2');
      command(out, in, "HELO " + java.net.InetAddress.getLocalHost().getHostName(), '2');
      command(out, in, "MAIL FROM:" + envelope(from), '2');
      List<String> all = new ArrayList<>(to);
      all.addAll(cc);
      all.addAll(bcc);
      for (String r : all) command(out, in, "RCPT TO:" + envelope(r), '2');
      command(out, in, "DATA", '3');
      StringWriter msg = new StringWriter();
      PrintWriter w = new PrintWriter(msg);
      w.print("From: " + from + "\r\n");
      if (!to.isEmpty()) w.print("To: " + String.join(", ", to) + "\r\n");
      if (!cc.isEmpty()) w.print("Cc: " + String.join(", ", cc) + "\r\n");
      for (String f : fields) w.print(f + "\r\n");
      w.print("\r\n");
      writeBody(w);
      String data = msg.toString().replace("\r\n.", "\r\n..");
      out.print(data + (data.endsWith("\r\n") ? "" : "\r\n"));
      command(out, in, ".", '2');
      command(out, in, "QUIT", '2');
      return true;
    } catch (SmtpException e) {
      throw e;
    } catch (IOException e) {
      throw new SmtpException("SMTP failed: " + e.getMessage());
    }
  }

  private static void command(PrintWriter out, BufferedReader in, String cmd, char code) throws IOException {
    out.print(cmd + "\r\n");
    out.flush();
    expect(in, code);
  }

  public String toString() {
    return "SMTP " + server + " from " + from + " to " + to + " cc " + cc + " bcc " + bcc;
  }
}

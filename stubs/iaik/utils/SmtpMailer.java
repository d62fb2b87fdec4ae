// Stand-in for the outside toolkit, written from this project's callers.
package iaik.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.Vector;

/**
 * A plain SMTP client: sends one mail with From/To/Cc headers, the additional header lines as
 * given and the text as body to the server "host" or "host:port" (port 25 by default). It adds no
 * MIME headers of its own.
 */
public class SmtpMailer {

  private final String server;
  private String from;
  private String fromAddress;
  private final Vector to = new Vector();
  private final Vector cc = new Vector();
  private final Vector recipients = new Vector();
  private final Vector fields = new Vector();
  private String text = "";

  /** Creates a mailer for the given SMTP server ("host" or "host:port"). */
  public SmtpMailer(String server) {
    this.server = server;
  }

  /** Sets the sender. */
  public void setFrom(String name, String email) {
    from = address(name, email);
    fromAddress = email;
  }

  /** Adds a To recipient. */
  public void addTo(String name, String email) {
    to.addElement(address(name, email));
    recipients.addElement(email);
  }

  /** Adds a Cc recipient. */
  public void addCc(String name, String email) {
    cc.addElement(address(name, email));
    recipients.addElement(email);
  }

  /** Adds a Bcc recipient (named in no header). */
  public void addBcc(String name, String email) {
    recipients.addElement(email);
  }

  /** Sets the body text. */
  public void setText(String text) {
    this.text = text;
  }

  /** Adds a header line, written as given. */
  public void addAdditionalField(String headerLine) {
    fields.addElement(headerLine);
  }

  /** Writes the empty line that ends the headers, then the body text. */
  protected void writeBody(PrintWriter out) {
    out.println();
    out.println(text);
    out.flush();
  }

  /**
   * Sends the mail: MAIL FROM, RCPT TO for every To/Cc/Bcc recipient, then DATA.
   *
   * @return true when the server has accepted the mail
   * @throws SmtpException if the server refuses a command or the connection fails
   */
  public boolean sendMail() throws SmtpException {
    if (fromAddress == null || recipients.isEmpty()) {
      throw new SmtpException("Sender and at least one recipient are required");
    }
    StringWriter data = new StringWriter();
    PrintWriter w = new PrintWriter(data);
    w.println("From: " + from);
    if (!to.isEmpty()) {
      w.println("To: " + join(to));
    }
    if (!cc.isEmpty()) {
      w.println("Cc: " + join(cc));
    }
    for (int i = 0; i < fields.size(); i++) {
      w.println((String) fields.elementAt(i));
    }
    writeBody(w);
    w.flush();

    int colon = server.lastIndexOf(':');
    String host = colon < 0 ? server : server.substring(0, colon);
    int port = colon < 0 ? 25 : Integer.parseInt(server.substring(colon + 1));
    try (Socket socket = new Socket(host, port)) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
      OutputStream os = socket.getOutputStream();
      reply(reader, 220);
      command(os, reader, "HELO localhost", 250);
      command(os, reader, "MAIL FROM:<" + fromAddress + ">", 250);
      for (int i = 0; i < recipients.size(); i++) {
        command(os, reader, "RCPT TO:<" + recipients.elementAt(i) + ">", 250);
      }
      command(os, reader, "DATA", 354);
      StringBuilder body = new StringBuilder();
      for (String line : data.toString().split("\r\n|\r|\n", -1)) {
        body.append(line.startsWith(".") ? "." : "").append(line).append("\r\n");
      }
      body.append(".");
      command(os, reader, body.toString(), 250);
      command(os, reader, "QUIT", 221);
      return true;
    } catch (IOException ex) {
      throw new SmtpException("Cannot send mail via " + server + ": " + ex);
    }
  }

  /** Describes server, sender and recipients. */
  public String toString() {
    return "SMTP server: " + server + "\nFrom: " + from + "\nTo: " + join(to) + "\nCc: " + join(cc)
        + "\nRecipients: " + join(recipients) + "\n";
  }

  private static String address(String name, String email) {
    return (name == null || name.length() == 0) ? "<" + email + ">" : name + " <" + email + ">";
  }

  private static String join(Vector v) {
    return String.join(", ", v);
  }

  private static void command(OutputStream os, BufferedReader reader, String cmd, int expected)
      throws IOException, SmtpException {
    os.write((cmd + "\r\n").getBytes("ISO-8859-1"));
    os.flush();
    reply(reader, expected);
  }

  /** Reads a (possibly multi-line) reply and checks its code (251 passes for 250). */
  private static void reply(BufferedReader reader, int expected) throws IOException, SmtpException {
    String line;
    do {
      line = reader.readLine();
      if (line == null) {
        throw new SmtpException("Connection closed by server");
      }
    } while (line.length() > 3 && line.charAt(3) == '-');
    int code;
    try {
      code = Integer.parseInt(line.substring(0, 3));
    } catch (RuntimeException ex) {
      code = -1;
    }
    if (code != expected && !(expected == 250 && code == 251)) {
      throw new SmtpException("Unexpected server reply: " + line);
    }
  }
}

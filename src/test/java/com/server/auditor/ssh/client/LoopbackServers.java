/*
 * Starts local servers for tests and owns everything they create. Each server socket, accepted
 * socket, SSH server and child process is passed to register, and close releases them newest first
 * and then deletes the temp home tree. Connections and process streams are served on daemon
 * threads. runProcess copies between a peer's streams and a child process, ShellInput rewrites
 * what peers type, and pump rewrites what the shell prints. Once close has run, register refuses
 * new resources by closing them and throwing, which is also how accept loops end.
 */
package com.server.auditor.ssh.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.Stream;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Test servers on 127.0.0.1 with ephemeral ports: SSH (password, /bin/sh shell and exec,
 * SFTP, TCP forwarding), a minimal Telnet login in front of /bin/sh, and a TCP echo server.
 * Shell input has "\r" and "\r\n" turned into "\n". {@link #close()} stops everything started.
 */
public final class LoopbackServers implements AutoCloseable {

    /**
     * Every server binds here, and freePort also probes it.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /** Interactive /bin/sh without job control (no tty), prompt "$ " from PS1. */
    private static final List<String> SHELL = List.of("/bin/sh", "-i", "+m");
    /** The same shell on a pty of script(1), which echoes and line-edits what is typed. */
    private static final List<String> PTY_SHELL = List.of("script", "-qfec", "/bin/sh -i", "/dev/null");

    /** Set before startSsh for SSH shells on a pty. */
    public boolean pty;

    /**
     * Created when the object is built, which is why the private constructor declares IOException.
     */
    private final Path home = Files.createTempDirectory("loopback-servers");
    private final List<AutoCloseable> resources = new ArrayList<>();
    /**
     * Read and written only inside the synchronized close and register.
     */
    private boolean closed;

    private LoopbackServers() throws IOException {
    }

    public static LoopbackServers start() throws IOException {
        return new LoopbackServers();
    }

    /** Temp dir used as SFTP root and as working directory of every shell; deleted on close. */
    public Path home() {
        return home;
    }

    /** Binds port 0 on 127.0.0.1, closes it and returns the port. */
    public static int freePort() throws IOException {
        // The socket is closed before returning, so the caller can bind the port itself.
        try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK)) {
            return s.getLocalPort();
        }
    }

    /** SSH with password auth for one user, /bin/sh shell and exec, SFTP and TCP forwarding. */
    public int startSsh(String user, String password) throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost(LOOPBACK.getHostAddress());
        // Port 0 picks a free port, and getPort after start reports the one that was chosen.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider()); // generated, in memory
        sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        // pty is read on each call, so it has to be set before startSsh to have any effect.
        List<String> shell = pty ? PTY_SHELL : SHELL;
        // Shell requests merge stderr into stdout. Exec requests from the next line keep stderr on
        // its own channel stream.
        sshd.setShellFactory(channel -> new ShellCommand(shell, true));
        sshd.setCommandFactory((channel, cmd) -> new ShellCommand(List.of("/bin/sh", "-c", cmd), false));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        // Registered before start, so close stops the server even if start throws.
        register(() -> sshd.stop(true));
        sshd.start();
        return sshd.getPort();
    }

    /** Prompts "login: " and "Password: "; on a match runs /bin/sh, else sends "Login incorrect". */
    public int startTelnet(String user, String password) throws IOException {
        return listen(socket -> {
            // The telnet ShellInput turns the client's "\r" into "\n", which is what readLine
            // stops at. It also drops option negotiation, so only the typed name and password
            // reach the comparison.
            InputStream in = new ShellInput(socket.getInputStream(), true);
            OutputStream out = socket.getOutputStream();
            write(out, "login: ");
            String u = readLine(in);
            write(out, "Password: ");
            String p = readLine(in);
            if (user.equals(u) && password.equals(p)) {
                write(out, "\r\n");
                // When the shell exits, the socket is closed so the client sees the session end.
                runProcess(SHELL, in, out, null, code -> closeQuietly(socket));
            } else {
                write(out, "\r\nLogin incorrect\r\n");
                socket.close();
            }
        });
    }

    /** TCP echo server, e.g. as the target of port forwards. */
    public int startEcho() throws IOException {
        return listen(socket -> {
            // Copies bytes back until the client closes its side. Try-with-resources then closes
            // the socket.
            try (socket) {
                socket.getInputStream().transferTo(socket.getOutputStream());
            }
        });
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (int i = resources.size() - 1; i >= 0; i--) {
            closeQuietly(resources.get(i));
        }
        try (Stream<Path> paths = Files.walk(home)) {
            // Reverse path order puts every child ahead of its parent directory, so each directory
            // is already empty when it is deleted.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException ignored) {
            // best effort
        }
    }

    private interface Handler {
        void handle(Socket socket) throws IOException;
    }

    /** Accepts connections on 127.0.0.1:0 and serves each one on its own thread. */
    private int listen(Handler handler) throws IOException {
        ServerSocket server = new ServerSocket();
        // Registered before bind, so close also covers a socket whose bind failed.
        register(server);
        server.bind(new InetSocketAddress(LOOPBACK, 0));
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    // After close, register closes this socket and throws IllegalStateException.
                    // That exception ends the loop, as does the IOException from accept on a
                    // closed server socket.
                    register(socket);
                    daemon(() -> {
                        try {
                            handler.handle(socket);
                        } catch (IOException e) {
                            closeQuietly(socket);
                        }
                    });
                }
            } catch (IOException | IllegalStateException closedNow) {
                // server socket closed
            }
        });
        return server.getLocalPort();
    }

    /** Runs argv in home: in -> stdin, stdout -> out, stderr -> err (or out if null), then onExit. */
    private Process runProcess(List<String> argv, InputStream in, OutputStream out, OutputStream err,
                               IntConsumer onExit) throws IOException {
        // A null err merges stderr into stdout. Every process runs in the temp home, with PS1 set
        // to "$ ".
        ProcessBuilder builder = new ProcessBuilder(argv).directory(home.toFile()).redirectErrorStream(err == null);
        builder.environment().put("PS1", "$ ");
        Process process = builder.start();
        register(() -> kill(process));
        // Closing the process's stdin when the peer's input ends gives the shell EOF. Input is
        // copied as is, while both output pumps turn "\n" into "\r\n".
        daemon(() -> pump(in, process.getOutputStream(), true, false));
        Thread stderr = err == null ? null : daemon(() -> pump(process.getErrorStream(), err, false, true));
        daemon(() -> {
            pump(process.getInputStream(), out, false, true);
            try {
                // The exit thread first waits for stdout to drain and then for the stderr pump.
                // Only then does it report the exit code, so all output is written before onExit.
                if (stderr != null) {
                    stderr.join();
                }
                onExit.accept(process.waitFor());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return process;
    }

    private static void kill(Process process) {
        // Descendants are killed first, so children of script or of the shell do not outlive it.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    /** An SSH shell (stderr merged) or exec request backed by /bin/sh. */
    private final class ShellCommand implements Command {
        private final List<String> argv;
        private final boolean mergeStderr;
        private InputStream in;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exit;
        private Process process;

        ShellCommand(List<String> argv, boolean mergeStderr) {
            this.argv = argv;
            this.mergeStderr = mergeStderr;
        }

        @Override public void setInputStream(InputStream in) { this.in = in; }
        @Override public void setOutputStream(OutputStream out) { this.out = out; }
        @Override public void setErrorStream(OutputStream err) { this.err = err; }
        @Override public void setExitCallback(ExitCallback exit) { this.exit = exit; }

        @Override
        public void start(ChannelSession channel, Environment env) throws IOException {
            // Input from SSH is wrapped without telnet handling. The exit code goes to the SSH
            // exit callback.
            process = runProcess(argv, new ShellInput(in, false), out, mergeStderr ? null : err, exit::onExit);
        }

        @Override
        public void destroy(ChannelSession channel) {
            if (process != null) {
                kill(process);
            }
        }
    }

    /** Turns "\r", "\r\n" and "\r\0" into "\n"; for telnet also drops IAC commands and negotiation. */
    private static final class ShellInput extends InputStream {
        private final InputStream in;
        private final boolean telnet;
        private boolean afterCr;

        ShellInput(InputStream in, boolean telnet) {
            this.in = in;
            this.telnet = telnet;
        }

        @Override
        public int read() throws IOException {
            while (true) {
                int b = in.read();
                boolean wasCr = afterCr;
                // For example "\r\n" yields one "\n", because the "\r" becomes "\n" and the "\n"
                // after it is skipped. "\r\r" yields two.
                afterCr = b == '\r';
                if (b == '\r') {
                    return '\n';
                } else if (wasCr && (b == '\n' || b == 0)) {
                    continue;
                } else if (telnet && b == 0xFF) {
                    int cmd = in.read();
                    // IAC IAC is an escaped 0xFF data byte.
                    if (cmd == 0xFF) {
                        return 0xFF;
                    } else if (cmd >= 251 && cmd <= 254) {
                        in.read(); // WILL/WONT/DO/DONT option
                    } else if (cmd == 250) { // subnegotiation: skip up to IAC SE
                        for (int prev = 0, c = in.read(); c >= 0 && !(prev == 0xFF && c == 240); c = in.read()) {
                            prev = c;
                        }
                    } else if (cmd < 0) {
                        return -1;
                    }
                    continue;
                }
                // End of stream (-1) also returns here, and it clears afterCr.
                return b;
            }
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException { // one byte at a time, never waits for more
            int b = read();
            if (b < 0) {
                return -1;
            }
            buf[off] = (byte) b;
            return 1;
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Bytes are taken as chars one for one. The "\n" ends the line and is not included, and
        // EOF before it throws.
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            line.append((char) b);
        }
        return line.toString();
    }

    /** Copies in to out; shell output gets "\n" sent as "\r\n", as a pty would. */
    private static void pump(InputStream in, OutputStream out, boolean closeOut, boolean crlf) {
        byte[] buf = new byte[8192];
        try {
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                // ISO-8859-1 maps every byte to one char and back, so the "\r\n" rewrite leaves
                // multibyte UTF-8 bytes intact. For example "a\nb" becomes "a\r\nb".
                String text = new String(buf, 0, n, StandardCharsets.ISO_8859_1);
                out.write((crlf ? text.replace("\n", "\r\n") : text).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (IOException ignored) {
            // peer or process went away
        } finally {
            // Only the stdin pump closes its target. The output pumps leave the peer's streams
            // open.
            if (closeOut) {
                closeQuietly(out);
            }
        }
    }

    private synchronized void register(AutoCloseable resource) {
        // A resource arriving after close is closed at once and rejected.
        if (closed) {
            closeQuietly(resource);
            throw new IllegalStateException("closed");
        }
        resources.add(resource);
    }

    private static Thread daemon(Runnable body) {
        Thread thread = new Thread(body, "loopback-server");
        // Daemon threads do not keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void closeQuietly(AutoCloseable resource) {
        try {
            resource.close();
        } catch (Exception ignored) {
            // closing anyway
        }
    }
}

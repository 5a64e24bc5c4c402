/*
 * Stand-in of the fiscal device (AEE) reached over tcp:// - not the real device.
 * A TCP server speaking the Hostcom framing (STX payload ETX + CRC-8 as two lowercase hex digits,
 * ACK / DLE / SYN / ENQ, NAK to the 03 00 00 kick) that answers every command from its own
 * state (DeviceState). One client at a time; the state lives on across reconnects.
 * Start: java -cp stubs/servers/target/classes stubs.device.FiscalDeviceStub <port> [apNumber]
 * Console (stdin): "silent" / "answer" stop and resume answering; "firmware <version>" reports it as waiting.
 */
package stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FiscalDeviceStub
{
    static final Charset CP1250 = Charset.forName("windows-1250");
    /** time the printer takes for one line of an open document */
    static final long PRINT_MS = 25;
    static final int STX = 0x02, ETX = 0x03, ENQ = 0x05, ACK = 0x06, DLE = 0x10, NAK = 0x15;

    private final int port;
    private final DeviceState state;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean answering = true;
    private volatile boolean running;
    private ServerSocket server;
    private Socket current;

    public FiscalDeviceStub(int port, String apNumber)
    {
        this.port = port;
        this.state = new DeviceState(apNumber == null || apNumber.isEmpty() ? "A99900001" : apNumber);
    }

    public FiscalDeviceStub(int port)
    {
        this(port, null);
    }

    public synchronized void start() throws IOException
    {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        running = true;
        Thread t = new Thread(this::acceptLoop, "fiscal-device-stub-" + port);
        t.setDaemon(true);
        t.start();
        record("listening on 127.0.0.1:" + port + " AP " + state.ap);
    }

    public synchronized void stop()
    {
        running = false;
        try
        {
            if (server != null)
                server.close();
            if (current != null)
                current.close();
        }
        catch (IOException e)
        {
        }
        record("stopped");
    }

    public List<String> log()
    {
        synchronized (log)
        {
            return new ArrayList<>(log);
        }
    }

    /** false: the device keeps the connection but does not answer at all. */
    public void setAnswering(boolean answering)
    {
        this.answering = answering;
        record("answering " + answering);
    }

    /** Non-empty: ?GD;10 field 4 reports this firmware as waiting (FRWUPD installs it). */
    public void setPendingFirmware(String version)
    {
        state.setPendingFirmware(version);
        record("pending firmware " + version);
    }

    /** The next n file reads (FRD) answer an error. */
    public void failFileReads(int n)
    {
        state.setFailingFileReads(n);
        record("failing file reads " + n);
    }

    private void record(String line)
    {
        log.add(line);
        System.out.println("[device] " + line);
    }

    private void acceptLoop()
    {
        while (running)
        {
            try
            {
                Socket s = server.accept();
                synchronized (this)
                {
                    if (current != null)
                        current.close();
                    current = s;
                }
                Thread t = new Thread(() -> serve(s), "fiscal-device-conn");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
                if (running)
                    record("accept failed: " + e);
            }
        }
    }

    static int crc8(int crc, int data)
    {
        int d = data & 0xff;
        for (int i = 0; i < 8; i++)
        {
            int f = (d ^ crc) & 1;
            crc >>= 1;
            d >>= 1;
            if (f != 0)
                crc ^= 0x8C;
        }
        return crc;
    }

    private static int hex(int c)
    {
        return Character.digit(c, 16);
    }

    private void serve(Socket s)
    {
        final int IDLE = 0, FRAME = 1, CRC1 = 2, CRC2 = 3, WAIT_DLE = 4;
        int phase = IDLE, crc = 0, c1 = 0;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] answer = null;
        try (Socket sock = s)
        {
            sock.setTcpNoDelay(true);
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            int b;
            while ((b = in.read()) >= 0)
            {
                // a command already taken (ACKed) still gets its answer; silence starts with the next one
                if (!answering && phase != WAIT_DLE)
                {
                    phase = IDLE;
                    continue;
                }
                switch (phase)
                {
                    case IDLE:
                    case WAIT_DLE:
                        if (b == STX)
                        {
                            frame.reset();
                            crc = crc8(0, STX);
                            phase = FRAME;
                        }
                        else if (b == DLE && phase == WAIT_DLE)
                        {
                            out.write(answer);
                            out.flush();
                            phase = IDLE;
                        }
                        else if (b == DLE)
                        {
                            out.write(ENQ);
                            out.flush();
                        }
                        else if (b == ETX)
                        {
                            // the host's 03 00 00 kick out of a stuck state
                            out.write(NAK);
                            out.flush();
                            phase = IDLE;
                        }
                        break;
                    case FRAME:
                        crc = crc8(crc, b);
                        if (b == ETX)
                            phase = CRC1;
                        else
                            frame.write(b);
                        break;
                    case CRC1:
                        c1 = b;
                        phase = CRC2;
                        break;
                    default:
                        if (hex(c1) * 16 + hex(b) != crc)
                        {
                            record("bad crc, NAK");
                            out.write(NAK);
                            out.flush();
                            phase = IDLE;
                            break;
                        }
                        out.write(ACK);
                        out.flush();
                        byte[] raw = frame.toByteArray();
                        int len = raw.length;
                        while (len > 0 && raw[len - 1] == 0)
                            len--;
                        String cmd = new String(raw, 0, len, CP1250);
                        String ans = state.execute(cmd);
                        record(cmd + " -> " + ans);
                        if (state.printing())
                            pause(PRINT_MS);
                        answer = packet(ans);
                        phase = WAIT_DLE;
                }
            }
        }
        catch (IOException e)
        {
            // the host closes the socket on every reconnect
        }
    }

    private static void pause(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    static byte[] packet(String text)
    {
        byte[] body = text.getBytes(CP1250);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int crc = crc8(0, STX);
        o.write(STX);
        for (byte x : body)
        {
            o.write(x);
            crc = crc8(crc, x);
        }
        o.write(ETX);
        crc = crc8(crc, ETX);
        String h = String.format("%02x", crc);
        o.write(h.charAt(0));
        o.write(h.charAt(1));
        return o.toByteArray();
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        FiscalDeviceStub stub = new FiscalDeviceStub(port, args.length > 1 ? args[1] : null);
        stub.start();
        // console: "silent" / "answer" switch answering, "firmware <version>" reports a pending firmware
        java.io.BufferedReader console = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null)
        {
            line = line.trim();
            if (line.equals("silent") || line.equals("answer"))
                stub.setAnswering(line.equals("answer"));
            else if (line.startsWith("firmware"))
                stub.setPendingFirmware(line.substring(8).trim());
        }
        Thread.currentThread().join();
    }
}

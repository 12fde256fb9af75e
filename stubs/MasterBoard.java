/*
 * Stand-in for the master board and its two slaves, the TMP006 and the DIM430: not the real
 * device, only what lets the program run on a machine without it. It makes a pseudo-terminal pair
 * with socat, answers the wire protocol on one end and prints the other end, the port to type
 * into the program's window. It keeps the slaves' registers, so a write is read back, and prints
 * every frame it gets.
 *
 * Run from its source: java stubs/MasterBoard.java [ambient temperature in °C] [voltage count]
 */
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class MasterBoard
{
    // TMP006 registers
    static int TMP006_Temp;                                         // 1/32 °C, shifted left by 2
    static int TMP006_Volt;                                         // Signed count of 156.25 nV
    static int TMP006_Config = 0x7400;
    static final int TMP006_MANUF_ID = 0x5449;
    static final int TMP006_DEVICE_ID = 0x0067;

    // DIM430 registers
    static final int DIM430_DEVICE_ID = 0x0430;
    static int DIM430_Config = 0;                                   // Bit 0 is OE
    static int DIM430_Duty = 0;                                     // Percent

    public static void main(String[] args) throws Exception
    {
        double ambient = (args.length > 0) ? Double.parseDouble(args[0]) : 25.0;

        TMP006_Temp = ((int) Math.round(ambient * 32)) << 2;
        TMP006_Volt = (args.length > 1) ? Integer.parseInt(args[1]) : 100;

        Path dir = Files.createTempDirectory("board");
        Path board = dir.resolve("board");
        Path program = dir.resolve("program");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + board, "pty,raw,echo=0,link=" + program).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        while (!Files.exists(board) || !Files.exists(program))
        {
            if (!socat.isAlive())
                throw new IOException("socat did not start");
            Thread.sleep(50);
        }
        System.out.println("Port: " + program.toRealPath());

        try (InputStream in = new FileInputStream(board.toFile()); OutputStream out = new FileOutputStream(board.toFile()))
        {
            while (true)
            {
                if (Read(in) != 0x80)
                    continue;
                int n = Read(in);
                if (n == 0)
                    continue;
                char cmd = (char) Read(in);
                int value = 0;
                for (int i = 0; i < n - 1; i++)                     // Data bytes, low byte first
                    value |= Read(in) << (8 * i);
                System.out.printf("%c 0x%04X%n", cmd, value);
                Answer(out, cmd, value);
            }
        }
    }

    static int Read(InputStream in) throws IOException
    {
        int b = in.read();

        if (b < 0)
            throw new EOFException("pseudo-terminal closed");
        return b;
    }

    // A read gets the register back; a write gets no reply.
    static void Answer(OutputStream out, char cmd, int value) throws IOException
    {
        switch (cmd)
        {
            case 'v': Reply(out, 0x03, TMP006_Volt); break;
            case 't': Reply(out, 0x04, TMP006_Temp); break;
            case 'c': Reply(out, 0x05, TMP006_Config); break;
            case 'm': Reply(out, 0x06, TMP006_MANUF_ID); break;
            case 'd': Reply(out, 0x07, TMP006_DEVICE_ID); break;
            case 'C': TMP006_Config = value; break;
            case 'p': Reply(out, 0x08, DIM430_DEVICE_ID); break;
            case 'y': Reply(out, 0x09, DIM430_Config); break;
            case 'u': Reply(out, 0x0A, DIM430_Duty); break;
            case 'Y': DIM430_Config = value; break;
            case 'U': DIM430_Duty = value; break;
            default: break;
        }
    }

    static void Reply(OutputStream out, int code, int register) throws IOException
    {
        out.write(new byte[] {(byte) 0x80, 3, (byte) code, (byte) register, (byte) (register >> 8)});
        out.flush();
    }
}

package MiraZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The reply parser's rules, with reply frames fed to it as the serial link hands them on. No port
 * is open, so commands go nowhere.
 */
public class CommInterfaceTest
{
    static final byte[] DEVID_FRAME = {(byte) 0x80, 3, TMP006_Comm.RESPONSE_TMP006_DEVID, 0x67, 0x00};

    @BeforeAll
    static void Start_Window() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> new GUI());
    }

    @BeforeEach
    void Connect_TMP006()
    {
        GUI.TMP006.is_connected = true;                     // As its thread sets it before its reads
        GUI.Text_TMP006_DEVICEID.setText("");
    }

    // Sends a device ID read and waits until it is the command that waits for its reply
    static CompletableFuture<Boolean> Send_Read_DeviceID() throws InterruptedException
    {
        CompletableFuture<Boolean> done = CompletableFuture.supplyAsync(GUI.TMP006::Read_DeviceID_WaitUntilDone);

        while (!GUI.MyCommSM.WaitCmd)
            Thread.sleep(1);
        return done;
    }

    @Test
    void Reply_Releases_Its_Waiting_Command() throws Exception
    {
        CompletableFuture<Boolean> done = Send_Read_DeviceID();

        GUI.MyCommSM.Parse_Bytes(new byte[] {(byte) 0x80, 3});             // A frame may come in pieces
        GUI.MyCommSM.Parse_Bytes(new byte[] {0x07, 0x67, 0x00});
        assertTrue(done.get(1, TimeUnit.SECONDS));
        assertEquals("0x0067", GUI.Text_TMP006_DEVICEID.getText());
        assertEquals(GUI.Response_SM.SM_DONE, GUI.MyCommSM.SM);
        assertFalse(GUI.MyCommSM.WaitCmd);
    }

    @Test
    void Wrong_Byte_Count_Is_An_Error() throws Exception
    {
        CompletableFuture<Boolean> done = Send_Read_DeviceID();

        GUI.MyCommSM.Parse_Bytes(new byte[] {(byte) 0x80, 2, 0x07, 0x67});
        assertEquals(GUI.Response_SM.SM_ERROR, GUI.MyCommSM.SM);
        assertFalse(done.get(1, TimeUnit.SECONDS));
        assertEquals("", GUI.Text_TMP006_DEVICEID.getText());

        GUI.MyCommSM.Parse_Bytes(DEVID_FRAME);                              // The next frame is read
        assertEquals("0x0067", GUI.Text_TMP006_DEVICEID.getText());
    }

    @Test
    void Reply_Nobody_Waits_For() throws Exception
    {
        GUI.MyCommSM.Parse_Bytes(new byte[] {(byte) 0x80, 3, 0x7F, 1, 2});  // Nobody's reply code
        GUI.MyCommSM.Parse_Bytes(DEVID_FRAME);
        assertEquals("0x0067", GUI.Text_TMP006_DEVICEID.getText());
        assertEquals(GUI.Response_SM.SM_DONE, GUI.MyCommSM.SM);
        assertFalse(GUI.MyCommSM.WaitCmd);
    }

    @Test
    void Command_Times_Out() throws Exception
    {
        long start = System.nanoTime();

        assertFalse(GUI.TMP006.Read_DeviceID_WaitUntilDone());
        assertTrue(System.nanoTime() - start >= 450_000_000L);
        assertFalse(GUI.MyCommSM.WaitCmd);
        assertTrue(((ImageIcon) GUI.Icon_Status.getIcon()).getDescription().endsWith("red.png"));
    }
}

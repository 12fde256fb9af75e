/*
 * Feeds hand-built frames straight into CommInterface.Parse_Bytes from the test thread. It then
 * checks the parser state, the waiting-command flag, and the fields and dials that TMP006 replies
 * fill in. The window is built once and never shown, so every test shares its static parser and
 * slaves. Connect_TMP006 resets only the TMP006 flags and the device ID field before each test.
 * Data bytes come low byte first: 0x67 then 0x00 is shown as 0x0067.
 */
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
 * The reply parser's rules and those of the slaves' replies, with reply frames fed to it as the
 * serial link hands them on. No port is open, so commands go nowhere.
 */
public class CommInterfaceTest
{
    /**
     * N = 3: the reply code, then the two ID bytes.
     */
    static final byte[] DEVID_FRAME = {(byte) 0x80, 3, TMP006_Comm.RESPONSE_TMP006_DEVID, 0x67, 0x00};

    @BeforeAll
    static void Start_Window() throws Exception
    {
        // Built on the event dispatch thread and waited for, so the static fields exist before any
        // test runs.
        SwingUtilities.invokeAndWait(() -> new GUI());
    }

    @BeforeEach
    void Connect_TMP006()
    {
        GUI.TMP006.is_enabled = true;                       // As Enable and its thread set them, but
        GUI.TMP006.is_connected = true;                     // with the thread left asleep
        // Cleared so that a device ID seen later comes from this test's own frames.
        GUI.Text_TMP006_DEVICEID.setText("");
    }

    // Sends a device ID read and waits until it is the command that waits for its reply
    static CompletableFuture<Boolean> Send_Read_DeviceID() throws InterruptedException
    {
        // Run on the common pool, because the read blocks until its reply arrives or it times out.
        CompletableFuture<Boolean> done = CompletableFuture.supplyAsync(GUI.TMP006::Read_DeviceID_WaitUntilDone);

        // The frame is fed only once the command is waiting; fed earlier, no command would yet be
        // waiting for it.
        while (!GUI.MyCommSM.WaitCmd)
            Thread.sleep(1);
        return done;
    }

    @Test
    void Reply_Releases_Its_Waiting_Command() throws Exception
    {
        CompletableFuture<Boolean> done = Send_Read_DeviceID();

        GUI.MyCommSM.Parse_Bytes(new byte[] {(byte) 0x80, 3});             // A frame may come in pieces
        // The second call completes the frame: it supplies the code, then 0x67 and 0x00 as data.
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

        // N = 2 ends the frame after one data byte, 0x67, so the device ID reply is short. That
        // leaves SM_ERROR, and the waiting read returns false.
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
        // 0x7F matches no case, so the parser falls back to SM_WAIT_HDR by itself and the next
        // header is recognised.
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

        // No port is open and no frame is fed, so the read must give up on its own.
        assertFalse(GUI.TMP006.Read_DeviceID_WaitUntilDone());
        assertTrue(System.nanoTime() - start >= 450_000_000L);
        assertFalse(GUI.MyCommSM.WaitCmd);
        assertTrue(((ImageIcon) GUI.Icon_Status.getIcon()).getDescription().endsWith("red.png"));
    }

    @Test
    void Signed_Ambient_And_Voltage() throws Exception
    {
        // Low byte first, 0x00 then 0xFE is 0xFE00, negative as a signed 16-bit value. The shown
        // -4.0 fits 1/128 degree per count: -512 / 128 = -4.0, just as 0x0C80, 3200 / 128, gives
        // 25.0.
        GUI.MyCommSM.Parse_Bytes(new byte[] {(byte) 0x80, 3, TMP006_Comm.RESPONSE_TMP006_T, 0x00, (byte) 0xFE});
        assertEquals("-4.0\u00b0C", GUI.Text_TMP006_TC.getText());
        assertEquals(-4.0, GUI.AmbientTherm.Data.getValue().doubleValue());
        // 0x8000 is -32768; at 156.25 nV per count that is -5.12 mV.
        GUI.MyCommSM.Parse_Bytes(new byte[] {(byte) 0x80, 3, TMP006_Comm.RESPONSE_TMP006_V, 0x00, (byte) 0x80});
        assertEquals("-5.12mV", GUI.Text_TMP006_Volt.getText());
    }

    @Test
    void Object_Temperature_Waits_For_Ambient() throws Exception
    {
        byte[] voltage = {(byte) 0x80, 3, TMP006_Comm.RESPONSE_TMP006_V, 100, 0};

        // After an ambient reply of zero, a voltage reply leaves the object dial at the 99 set
        // below.
        GUI.MyCommSM.Parse_Bytes(new byte[] {(byte) 0x80, 3, TMP006_Comm.RESPONSE_TMP006_T, 0, 0});
        GUI.ObjectTherm.Data.setValue(99);
        GUI.MyCommSM.Parse_Bytes(voltage);
        assertEquals(99, GUI.ObjectTherm.Data.getValue().intValue());

        // Ambient 0x0C80, 25.0 degrees; now the same voltage frame sets the object dial.
        GUI.MyCommSM.Parse_Bytes(new byte[] {(byte) 0x80, 3, TMP006_Comm.RESPONSE_TMP006_T, (byte) 0x80, 0x0C});
        GUI.MyCommSM.Parse_Bytes(voltage);
        assertEquals(31.84, GUI.ObjectTherm.Data.getValue().doubleValue(), 0.01);
    }

    @Test
    void Config_Reply_Rejects_Bad_Bits() throws Exception
    {
        // Set from the test thread, so By_User is false and no config is sent.
        GUI.jComboBox_TMP006_ConvRate.setSelectedIndex(0);
        GUI.jComboBox_TMP006_MOD.setSelectedIndex(1);

        GUI.MyCommSM.Parse_Bytes(new byte[] {(byte) 0x80, 3, TMP006_Comm.RESPONSE_TMP006_CONFIG, 0, 0x7A});   // Rate 5
        // The rejected reply leaves SM_ERROR, and the rate box keeps index 0.
        assertEquals(GUI.Response_SM.SM_ERROR, GUI.MyCommSM.SM);
        assertEquals(0, GUI.jComboBox_TMP006_ConvRate.getSelectedIndex());

        GUI.MyCommSM.Parse_Bytes(new byte[] {(byte) 0x80, 3, TMP006_Comm.RESPONSE_TMP006_CONFIG, 0, 0x30});   // Mixed mode bits
        assertEquals(GUI.Response_SM.SM_ERROR, GUI.MyCommSM.SM);
        assertEquals(1, GUI.jComboBox_TMP006_MOD.getSelectedIndex());
    }
}

/*
 * Runs the whole program against a separate MasterBoard process. That process prints its port's
 * path first, then one line for each frame it receives. Each test starts a fresh board process and
 * ends by disconnecting and stopping it, while the one window built in Start_Window lasts for the
 * whole class. User actions run through invokeAndWait on the event dispatch thread. Results are
 * awaited by polling, because replies arrive on the serial listener thread.
 */
package MiraZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs as a user runs them: the window, started as main does, against the board's stand-in on
 * a pseudo-terminal.
 */
public class GUITest
{
    static Process Board;
    static String Board_Port;
    static BlockingQueue<String> Board_Frames;               // Frames the stand-in got, as it prints them

    @BeforeAll
    static void Start_Window() throws Exception
    {
        // Shown this time, so isShowing can hold in Connect_Shows_Both_Slaves.
        SwingUtilities.invokeAndWait(() -> new GUI().setVisible(true));
    }

    @BeforeEach
    void Start_Board() throws Exception
    {
        // Launched with the running JDK's java in source-file mode, relative to the working
        // directory; the two arguments are passed to it unchanged.
        Board = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MasterBoard.java", "25.0", "100")
                .redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(Board.getInputStream()));
        // The first line must be "Port: " followed by a path. If the process prints nothing,
        // readLine returns null and the test fails here.
        Board_Port = reader.readLine().substring("Port: ".length());
        Board_Frames = new LinkedBlockingQueue<>();
        // A daemon thread queues the remaining lines, so a test can wait for a frame with a
        // timeout, and the thread does not hold the JVM open.
        Thread lines = new Thread(() ->
        {
            try
            {
                reader.lines().forEach(Board_Frames::add);
            }
            catch (UncheckedIOException e)
            {
                // The stand-in stopped
            }
        });
        lines.setDaemon(true);
        lines.start();
        // Readings of an earlier test are cleared, so a test waits for its own
        GUI.AmbientTherm.Data.setValue(0);
        GUI.ObjectTherm.Data.setValue(0);
    }

    @AfterEach
    void Stop_Board() throws Exception
    {
        // Disconnecting through the button leaves the slaves disabled and the port free for the
        // next test's board.
        if (GUI.MyCommSM.communicator.Is_Open())
            Press_Connect(Board_Port);
        Board.destroy();
        // Waiting for the exit makes sure this process is gone before the next test starts
        // another.
        Board.waitFor();
    }

    static void Press_Connect(String port) throws Exception
    {
        On_EDT(() ->
        {
            // Set in the editor, since that is where the Connect handler reads the name.
            GUI.jComboBox_Port.getEditor().setItem(port);
            // doClick on the event dispatch thread runs the handler as a user's click would, so
            // By_User is true. invokeAndWait returns once the handler has finished.
            GUI.jButton_Connect.doClick();
        });
    }

    static void On_EDT(Runnable user_action) throws Exception
    {
        SwingUtilities.invokeAndWait(user_action);
    }

    // Waits until the stand-in prints the frame, and returns the frames it got since the last call
    static List<String> Await_Frame(String frame) throws InterruptedException
    {
        List<String> frames = new ArrayList<>();

        while (!frames.contains(frame))
        {
            // Fails after 5 s without a new line and lists the lines that did arrive.
            String line = Board_Frames.poll(5, TimeUnit.SECONDS);
            assertNotNull(line, "no " + frame + " after " + frames);
            frames.add(line);
        }
        // The list holds the awaited frame and every line before it, which DIM430_Duty inspects.
        return frames;
    }

    // A disconnect and a connect, after which no reply set into a control is written back
    static void Reconnect() throws Exception
    {
        Press_Connect(Board_Port);
        // Cleared between the two presses, so only frames sent after the new connect remain.
        Board_Frames.clear();
        Press_Connect(Board_Port);
        Await_Connected();
        // Waits until the board has received "y 0x0000" after the connect.
        Await_Frame("y 0x0000");
        Thread.sleep(300);
        // C, Y and U are the frames that the config, output-enable and duty tests below wait for.
        // None may follow a connect, even though its replies set those controls.
        assertFalse(Board_Frames.stream().anyMatch(frame -> frame.matches("[CYU] .*")));
    }

    static void Await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 10 ms, up to 500 times (about 5 s). A final check lets a failure report the
        // last state.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    static boolean Is_Green(JLabel icon)
    {
        return ((ImageIcon) icon.getIcon()).getDescription().endsWith("green.png");
    }

    static void Await_Connected() throws InterruptedException
    {
        Await(() -> Is_Green(GUI.Icon_TMP006) && Is_Green(GUI.Icon_DIM430));
    }

    @Test
    void Connect_Shows_Both_Slaves() throws Exception
    {
        assertTrue(GUI.jButton_Connect.isShowing());
        // Before Connect, both slaves' controls are disabled.
        assertFalse(GUI.jComboBox_TMP006_MOD.isEnabled());
        assertFalse(GUI.jCheckBox_DIM430_OE.isEnabled());

        Press_Connect(Board_Port);
        // Both diagram blocks must show the blink colour at some point after connecting.
        Await(() -> GUI.Block_PC.getBackground() == MyBlock.BLINK_COLOR
                && GUI.Block_PCtoMaster.getBackground() == MyBlock.BLINK_COLOR);
        Await_Connected();

        assertEquals("0x0067", GUI.Text_TMP006_DEVICEID.getText());
        assertEquals("0x5449", GUI.Text_TMP006_MANUFID.getText());
        assertEquals(1, GUI.jComboBox_TMP006_MOD.getSelectedIndex());       // Config 0x7400
        assertEquals(2, GUI.jComboBox_TMP006_ConvRate.getSelectedIndex());
        assertFalse(GUI.jCheckBox_TMP006_DRDY.isSelected());
        assertTrue(GUI.jComboBox_TMP006_MOD.isEnabled());
        assertEquals("0x0430", GUI.Text_DIM430_DEVICEID.getText());
        assertFalse(GUI.jCheckBox_DIM430_OE.isSelected());
        assertTrue(GUI.jCheckBox_DIM430_OE.isEnabled());
        Await(() -> Is_Green(GUI.Icon_Status));
    }

    @Test
    void Polls_Device_IDs_Until_Board_Stops() throws Exception
    {
        Press_Connect(Board_Port);
        Await_Connected();
        Board_Frames.clear();
        // Cleared after the connect, so these must be frames sent later, by the polling alone.
        Await_Frame("d 0x0000");                                            // Every 2 s
        Await_Frame("p 0x0000");

        // Once the board is gone the polls get no reply, and both slaves must show it by leaving
        // green and disabling their controls.
        Board.destroy();
        Await(() -> !Is_Green(GUI.Icon_TMP006) && !Is_Green(GUI.Icon_DIM430));
        assertFalse(GUI.jComboBox_TMP006_MOD.isEnabled());
        assertFalse(GUI.jCheckBox_DIM430_OE.isEnabled());
    }

    @Test
    void Enable_Before_The_Thread_Waits_Still_Polls() throws Exception
    {
        Press_Connect(Board_Port);
        Await_Connected();
        GUI.TMP006.Disable();
        TMP006_Comm tmp006;
        do
        {
            // A new slave whose thread starts by itself; the test races it for the stick monitor.
            tmp006 = new TMP006_Comm();
            // If the new thread took stick first, the state seen below is not BLOCKED, and the
            // loop tries again with another new slave.
            synchronized (tmp006.stick)
            {
                // A thread held here has read the flag; Enable comes before it waits
                while (tmp006.commthread.getState() == Thread.State.RUNNABLE)
                    Thread.onSpinWait();
                // BLOCKED means the thread is stuck entering a monitor while this block holds
                // stick.
                if (tmp006.commthread.getState() == Thread.State.BLOCKED)
                {
                    // Swapped in before Enable, so the rest of the program talks to this slave.
                    GUI.TMP006 = tmp006;
                    tmp006.Enable();
                }
            }
        } while (GUI.TMP006 != tmp006);
        // Polling must still start, so Enable's effect is not lost when it comes before the thread
        // waits.
        Await(() -> GUI.TMP006.is_connected && Is_Green(GUI.Icon_TMP006));
    }

    @Test
    void Disconnect_And_Missing_Port() throws Exception
    {
        Press_Connect(Board_Port);
        Await_Connected();
        Press_Connect(Board_Port);
        assertFalse(GUI.MyCommSM.communicator.Is_Open());
        assertFalse(Is_Green(GUI.Icon_TMP006));
        assertFalse(Is_Green(GUI.Icon_DIM430));
        assertFalse(GUI.jComboBox_TMP006_MOD.isEnabled());
        assertFalse(GUI.jCheckBox_DIM430_OE.isEnabled());

        // A path with no device: Open_Port returns false and the window stays disconnected.
        Press_Connect("/dev/no-such-port");
        assertEquals("Cannot open port /dev/no-such-port", GUI.jLabel_Message.getText());
        assertEquals("Connect", GUI.jButton_Connect.getText());
        assertFalse(GUI.MyCommSM.communicator.Is_Open());
    }

    @Test
    void Read_Ambient_Temperature_Then_Voltage() throws Exception
    {
        Press_Connect(Board_Port);
        Await_Connected();
        // Clicked on the event dispatch thread, as a user would.
        On_EDT(GUI.jButton_TMP006_ReadTemp::doClick);
        Await(() -> GUI.AmbientTherm.Data.getValue().doubleValue() == 25.0);      // Set after the fields
        assertEquals("0x0C80", GUI.Text_TMP006_THex.getText());
        assertEquals("25.0\u00b0C", GUI.Text_TMP006_TC.getText());

        On_EDT(GUI.jButton_TMP006_ReadVolt::doClick);
        // 31.84 comes from this voltage, 0x0064, together with the ambient 25.0 just read.
        Await(() -> Math.abs(GUI.ObjectTherm.Data.getValue().doubleValue() - 31.84) < 0.01);
        assertEquals("0x0064", GUI.Text_TMP006_VHex.getText());
        // 100 counts at 156.25 nV each is 15.625 uV, shown to two decimals.
        assertEquals("15.63uV", GUI.Text_TMP006_Volt.getText());
    }

    @Test
    void Change_TMP006_Config() throws Exception
    {
        Press_Connect(Board_Port);
        Await_Connected();
        // Changed on the event dispatch thread, so it counts as the user's change and is written.
        On_EDT(() -> GUI.jComboBox_TMP006_ConvRate.setSelectedIndex(4));
        Await_Frame("C 0x7800");                                            // Continuous, rate 4
        On_EDT(GUI.jCheckBox_TMP006_DRDY::doClick);
        Await_Frame("C 0x7900");
        On_EDT(() -> GUI.jComboBox_TMP006_MOD.setSelectedIndex(0));
        Await_Frame("C 0x0900");                                            // Power-down

        // The values must survive a reconnect, read back from the board without being written to
        // it again.
        Reconnect();
        assertEquals(0, GUI.jComboBox_TMP006_MOD.getSelectedIndex());
        assertEquals(4, GUI.jComboBox_TMP006_ConvRate.getSelectedIndex());
        assertTrue(GUI.jCheckBox_TMP006_DRDY.isSelected());
    }

    @Test
    void DIM430_Output_Enable() throws Exception
    {
        Press_Connect(Board_Port);
        Await_Connected();
        On_EDT(GUI.jCheckBox_DIM430_OE::doClick);
        Await_Frame("Y 0x0001");

        Reconnect();
        // The check box now reflects the board's reply after the reconnect.
        assertTrue(GUI.jCheckBox_DIM430_OE.isSelected());
        On_EDT(GUI.jCheckBox_DIM430_OE::doClick);
        Await_Frame("Y 0x0000");
    }

    @Test
    void DIM430_Duty() throws Exception
    {
        Press_Connect(Board_Port);
        Await_Connected();
        On_EDT(() ->
        {
            GUI.jSlider_DIM430_Duty.setValueIsAdjusting(true);              // Dragged, then let go
            GUI.jSlider_DIM430_Duty.setValue(60);
            GUI.jSlider_DIM430_Duty.setValueIsAdjusting(false);
        });
        // Only 0x003C, which is 60, may be sent, with no U frame of another value before it.
        assertFalse(Await_Frame("U 0x003C").stream().anyMatch(frame -> frame.startsWith("U ") && !frame.equals("U 0x003C")));

        GUI.jSlider_DIM430_Duty.setValue(10);                               // As a reply would set it
        On_EDT(GUI.jButton_DIM430_ReadDuty::doClick);
        // The Read reply sets the slider back to the board's 60, from the serial thread.
        Await(() -> GUI.jSlider_DIM430_Duty.getValue() == 60);
        Thread.sleep(300);
        // Neither the test thread's setValue nor the reply's is written to the board.
        assertFalse(Board_Frames.stream().anyMatch(frame -> frame.startsWith("U ")));
    }
}
